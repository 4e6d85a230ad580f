/*
 * Base for activities with a sliding side menu, built on SlidingFragmentActivity. It shares the
 * plain base activity's toast helpers, progress dialog, credential save and restore, and
 * ActivityCollector and EventBus lifecycle, and adds a simple result dialog. Unlike the plain base
 * activity it does not set up the status bar in onCreate. It creates ingDialog only after
 * credentials are restored.
 */
package com.cyritro.haascloudfingerprintlock.base;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.eventbus.LoginOutEvent;
import com.cyritro.haascloudfingerprintlock.mywidgetview.IngDialog;
import com.cyritro.haascloudfingerprintlock.spconfig.MySharedPreferences;
import com.cyritro.haascloudfingerprintlock.utils.ActivityCollector;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

/**
 * 描述: 需要侧滑的Activity
 */
public class BaseSlidingActivity extends SlidingFragmentActivity
{
    /**
     * Private copies using the same key strings as the plain base activity's public constants.
     */
    private static final String ACCOUNT = "ACCOUNT";

    private static final String HTTP_TOKEN = "HTTP_TOKEN";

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
        showToast(this.getString(resId));
    }

    protected void showToast(final String msg)
    {
        // On the main thread the toast shows at once with the application context; otherwise it is
        // handed to runOnUiThread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
        {
            Toast.makeText(BaseApplication.getApplication(), msg, Toast.LENGTH_SHORT).show();
        }
        else
        {
            BaseSlidingActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(BaseApplication.getApplication(), msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Shows whenever the dialog exists, even if it is already showing; before onCreate finishes it
     * is null and the call does nothing.
     */
    protected void showIngDialog()
    {
        if (ingDialog != null)
        {
            ingDialog.show();
        }
    }

    /**
     * Dismisses only a showing dialog; no thread switch is made here.
     */
    protected void dismissIngDialog()
    {
        if (ingDialog != null && ingDialog.isShowing())
        {
            ingDialog.dismiss();
        }
    }

    protected void showResultDialog(int resId)
    {
        showResultDialog(this.getString(resId));
    }

    /**
     * The confirm button has a null listener, so pressing it just closes the dialog.
     */
    protected void showResultDialog(String msg)
    {
        new AlertDialog.Builder(this).setTitle(R.string.result).setMessage(msg).setPositiveButton(R
                .string.button_confirm, null).show();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ActivityCollector.addActivity(this);
        EventBus.getDefault().register(this);

        // Restores the remembered credentials into preferences only when both the account and the
        // token are non-empty.
        if (savedInstanceState != null)
        {
            String account = savedInstanceState.getString(ACCOUNT, "");

            String http_token = savedInstanceState.getString(HTTP_TOKEN, "");
            if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(http_token))
            {
                MySharedPreferences.saveRemember(http_token, account);
            }

        }

        // Created last in onCreate, so showIngDialog and dismissIngDialog are no-ops until this
        // line runs.
        this.ingDialog = new IngDialog(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Copies the remembered credentials into the bundle so they can be restored when the
        // activity is recreated.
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
        // Undoes both registrations made in onCreate.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Sticky subscriber for LoginOutEvent on the main thread; the body is empty, so subclasses
     * override it to respond.
     */
    @Subscribe(threadMode = ThreadMode.MainThread, sticky = true)
    public void onEventMainThread(LoginOutEvent event)
    {

    }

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


}
