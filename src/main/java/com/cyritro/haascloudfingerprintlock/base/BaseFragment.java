/*
 * Abstract base fragment offering the same helpers as the base activity: toasts from any thread, a
 * progress dialog, the touch-and-light lock scanning dialog and an add-failed dialog. It registers
 * with EventBus in onCreate and unregisters in onDestroy, where it also stops the BLE lock scan. A
 * sticky LoginOutEvent finishes the host activity. The progress dialog and scanning builder are
 * created in onCreateView, so the dialog helpers depend on that method having run.
 */
package com.cyritro.haascloudfingerprintlock.base;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.activity.LockListActivity;
import com.cyritro.haascloudfingerprintlock.eventbus.LoginOutEvent;
import com.cyritro.haascloudfingerprintlock.mywidgetview.IngDialog;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.lang.ref.WeakReference;

public abstract class BaseFragment extends Fragment
{
    /**
     * 用于发送消息到主线程
     */
    protected final UIHandler mHandler = new UIHandler(this);

    /**
     * 正在处理的Dialog
     */
    protected IngDialog ingDialog;

    /**
     * The scanning dialog last shown by showTouchAndLightLockDialog, kept so its cancel button and
     * closeTouchAndLightLockDialog can dismiss it.
     */
    protected AlertDialog dialog;

    /**
     * 触碰感应锁的Dialog builder
     */
    protected AlertDialog.Builder touchAndLightLockBuilder;

    protected void showNoNetwork()
    {
        showToast(R.string.error_network);
    }

    protected void showNetworkTimeOut()
    {
        showToast(R.string.network_timeout);
    }

    protected void showToast(int resId)
    {
        showToast(this.getString(resId));
    }

    /**
     * Off the main thread the toast is posted to mHandler. That Handler was built without a Looper
     * argument, so it runs on the thread that constructed the fragment.
     */
    protected void showToast(final String msg)
    {
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
        {
            Toast.makeText(BaseApplication.getApplication(), msg, Toast.LENGTH_SHORT).show();
        }
        else
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(BaseApplication.getApplication(), msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops any BLE lock scan when the fragment is destroyed, so a scan started from it does
        // not continue afterwards; getDevice must already be set by the application's onCreate.
        BaseApplication.getDevice().stopScanLock();
        EventBus.getDefault().unregister(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The dialogs are built here with the host activity, so they are null before the view is
        // created. A subclass overriding onCreateView must call super for them to exist; super
        // returns Fragment's default view.
        ingDialog = new IngDialog(getActivity());
        touchAndLightLockBuilder = new AlertDialog.Builder(getActivity());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Unlike the activity version there is no isShowing check; only a null dialog is skipped.
     */
    protected void showIngDialog()
    {
        if (this.ingDialog != null)
        {
            this.ingDialog.show();
        }
    }

    protected void dismissIngDialog()
    {
        try
        {
            // Dismissal is always posted to mHandler, even on the main thread, so it happens after
            // the current message finishes. The try block covers only the post call, not the later
            // dismiss.
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (ingDialog != null && ingDialog.isShowing())
                    {
                        ingDialog.dismiss();
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Static nested class, so it keeps no implicit reference to the fragment, only the weak
     * reference below.
     */
    static final class UIHandler extends Handler
    {
        private final WeakReference<BaseFragment> fragmentWeakReference;

        public UIHandler(BaseFragment mFragment)
        {
            fragmentWeakReference = new WeakReference<>(mFragment);
        }
    }


    /**
     * sticky = true delivers a LoginOutEvent already posted as sticky as soon as this fragment
     * registers. getActivity is null when the fragment is detached, so finishing is skipped then.
     */
    @Subscribe(threadMode = ThreadMode.MainThread, sticky = true)
    public void onEventMainThread(LoginOutEvent event)
    {
        Activity activity = this.getActivity();

        if (activity != null)
        {
            activity.finish();
        }
    }

    /**
     * 触碰感应锁
     */
    protected void showTouchAndLightLockDialog()
    {
        // Nothing is shown while the fragment is not attached. The view is inflated with the host
        // activity, and the iv_scanning background must be an AnimationDrawable for the cast
        // below.
        Activity activity = this.getActivity();
        if (activity != null)
        {
            View view = View.inflate(activity, R.layout
                    .layout_wake_lock, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.iv_scanning);

            //播放动画
            AnimationDrawable spinner = (AnimationDrawable) imageView.getBackground();
            spinner.start();
            view.findViewById(R.id.btn_cancal).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Cancel stops the BLE lock scan before closing the dialog.
                    BaseApplication.getDevice().stopScanLock();
                    if (null != dialog && dialog.isShowing())
                    {
                        dialog.dismiss();
                    }
                }
            });
            touchAndLightLockBuilder.setView(view);
            // setCancelable(false) leaves only the cancel button or closeTouchAndLightLockDialog
            // able to close the dialog.
            dialog = touchAndLightLockBuilder.show();
            dialog.setCancelable(false);
        }


    }

    /**
     * 关闭触碰感应锁dialog
     */
    protected void closeTouchAndLightLockDialog()
    {
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }
    }

    /**
     * 第一次登陆成功，解重置卡包失败的Dialog
     */
    protected void showSecondLoginPackageFailDialog()
    {
        // Confirming opens LockListActivity from the host activity and then finishes that host.
        new AlertDialog.Builder(this.getActivity()).setTitle
                (R.string.add_fail)
                .setMessage(R.string.add_again).setPositiveButton(R
                .string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent(getActivity(), LockListActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        }).show();
    }
}
