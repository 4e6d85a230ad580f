/*
 * Abstract base for the app's activities that shows short toasts from any thread, a progress
 * dialog, and a scanning dialog for the touch-and-light lock, and tints the status bar green.
 * onCreate registers the activity with ActivityCollector and EventBus, and onDestroy undoes both.
 * The remembered account and HTTP token are read from MySharedPreferences into the instance state
 * in onSaveInstanceState. They are written back in onCreate when the activity is recreated, so
 * both steps must use the ACCOUNT and HTTP_TOKEN keys.
 */
package com.cyritro.haascloudfingerprintlock.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.activity.LockListActivity;
import com.cyritro.haascloudfingerprintlock.eventbus.LoginOutEvent;
import com.cyritro.haascloudfingerprintlock.mywidgetview.IngDialog;
import com.cyritro.haascloudfingerprintlock.spconfig.MySharedPreferences;
import com.cyritro.haascloudfingerprintlock.utils.ActivityCollector;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

/**
 * 描述: 基本Activity
 */
public abstract class BaseActivity extends FragmentActivity
{
    /**
     * Bundle key for the remembered account, written in onSaveInstanceState and read back in
     * onCreate; HTTP_TOKEN below plays the same role for the token.
     */
    public static final String ACCOUNT = "ACCOUNT";

    public static final String HTTP_TOKEN = "HTTP_TOKEN";

    /**
     * Holds the scanning dialog most recently opened by showTouchAndLightLockDialog, so that its
     * cancel button and closeTouchAndLightLockDialog can dismiss it; each new show replaces it.
     */
    protected AlertDialog dialog;

    /**
     * 触碰感应锁的Dialog builder
     */
    protected AlertDialog.Builder touchAndLightLockBuilder;

    /**
     * 正在处理的Dialog
     */
    protected IngDialog ingDialog;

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
        this.showToast(this.getString(resId));
    }

    /**
     * Toasts are built with the application context rather than this activity. Off the main thread
     * the toast is handed to runOnUiThread, so callers on worker threads can use this directly.
     */
    protected void showToast(final String text)
    {
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
        {
            Toast.makeText(BaseApplication.getApplication(), text, Toast.LENGTH_SHORT).show();
        }
        else
        {
            BaseActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(BaseApplication.getApplication(), text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Skips the call when the dialog is already showing, so repeated calls don't stack; before
     * onCreate creates ingDialog it does nothing.
     */
    protected void showIngDialog()
    {
        if (ingDialog != null && !ingDialog.isShowing())
        {
            this.ingDialog.show();
        }
    }

    /**
     * On the main thread the dialog is dismissed at once and any exception is printed and ignored;
     * from other threads the same check and dismissal are posted with runOnUiThread.
     */
    protected void dismissIngDialog()
    {
        if (Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            try
            {
                if (ingDialog != null && ingDialog.isShowing())
                {
                    ingDialog.dismiss();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            this.runOnUiThread(new Runnable()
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

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Order matters: the activity is registered and the status bar is set up before the
        // dialogs exist, so ingDialog and the builder are null until this method returns.
        ActivityCollector.addActivity(this);
        this.initToolBar();

        touchAndLightLockBuilder = new AlertDialog.Builder(this);
        this.ingDialog = new IngDialog(this);

        EventBus.getDefault().register(this);

        // Credentials are restored only when both saved values are non-empty; an absent key yields
        // the default "" and is skipped, so preferences are never overwritten with a half pair.
        if (savedInstanceState != null)
        {
            String account = savedInstanceState.getString(ACCOUNT, "");
            String http_token = savedInstanceState.getString(HTTP_TOKEN, "");
            if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(http_token))
            {
                MySharedPreferences.saveRemember(http_token, account);
            }
        }
    }

    /**
     * Receives LoginOutEvent on the main thread; the body is empty here, so a subclass overrides
     * it to react to the event.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onEventMainThread(LoginOutEvent event)
    {

    }


    /**
     * 初始化ToolBar
     */
    protected void initToolBar()
    {
        // FLAG_TRANSLUCENT_STATUS exists only from API 19, hence the guard; the tint manager then
        // paints the area behind the status bar.
        if (Build.VERSION.SDK_INT >= 19)
        {
            setTranslucentStatus(true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        // enable status bar tint 设置状态栏状态
        tintManager.setStatusBarTintEnabled(true);
        // set a colorful bar
        tintManager.setStatusBarTintResource(R.color.color_green);
    }

    /**
     * Sets or clears only the translucent-status bit, leaving every other window flag as it was;
     * the changed attributes take effect only once they are written back with setAttributes.
     */
    @TargetApi(19)
    protected void setTranslucentStatus(boolean on)
    {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on)
        {
            winParams.flags |= bits;
        }
        else
        {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Takes the current remembered credentials from preferences so that onCreate can put them
        // back if the process is recreated.
        String account = MySharedPreferences.getRememberUserName();
        String http_token = MySharedPreferences.getRememberHttpToken();
        outState.putString(ACCOUNT, account);
        outState.putString(HTTP_TOKEN, http_token);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        ActivityCollector.removeActivity(this);
        // Matches the register call in onCreate, so the bus no longer holds or calls into a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
    }


    /**
     * 触碰感应锁
     */
    protected void showTouchAndLightLockDialog()
    {
        View view = View.inflate(this.getApplicationContext(), R.layout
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
                // Cancel first stops the BLE lock scan and only then closes the dialog.
                BaseApplication.getDevice().stopScanLock();
                if (null != dialog && dialog.isShowing())
                {
                    dialog.dismiss();
                }
            }
        });
        touchAndLightLockBuilder.setView(view);
        // The shared builder gets a fresh view on each call; setCancelable(false) means back
        // presses and outside touches cannot close it, only the cancel button or
        // closeTouchAndLightLockDialog.
        dialog = touchAndLightLockBuilder.show();
        dialog.setCancelable(false);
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
    protected void showSecondLoginPackageFailDialog(final Activity activity)
    {
        // The activity argument only supplies the context for the Intent. The single confirm
        // button opens LockListActivity and finishes this activity, and there is no negative
        // button.
        new AlertDialog.Builder(this).setTitle(R.string.fail)
                .setMessage(R.string.delete_lock_and_reattach_reset_card).setPositiveButton(R.string.yes, new DialogInterface
                .OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent(activity, LockListActivity.class);
                startActivity(intent);
                finish();
            }
        }).show();
    }


}
