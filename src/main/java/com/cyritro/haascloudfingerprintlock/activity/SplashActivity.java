/*
 * Shows a splash layout for one second, then opens the first real screen and finishes itself.
 * Stored preferences pick the target: a version check comes first, then fingerprint verification,
 * then gesture verification, then the saved login. The back key is swallowed during the wait.
 */
package com.cyritro.haascloudfingerprintlock.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.activity.account.FingerpeintVerificationActivity;
import com.cyritro.haascloudfingerprintlock.activity.account.GestureVerificationActivity;
import com.cyritro.haascloudfingerprintlock.activity.login.LoginActivity;
import com.cyritro.haascloudfingerprintlock.activity.navigation.NavigationActivity;
import com.cyritro.haascloudfingerprintlock.base.BaseApplication;
import com.cyritro.haascloudfingerprintlock.spconfig.MySharedPreferences;

public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The runnable runs on the main thread after 1000 ms, and finish() follows startActivity
        // so the splash does not stay in the back stack.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                jumpVerificationOrLockList();
                finish();
            }
        },1000);
    }

    private void jump(Class cls){
        Intent intent = new Intent(SplashActivity.this, cls);
        startActivity(intent);
    }

    private void jumpVerificationOrLockList(){
        String sharedAppVersion = MySharedPreferences.getAppVersion();
        String currentAppVersion = BaseApplication.getAppCurrentVersion();
        // As long as the stored version lacks "1.2", the current version is saved and the
        // navigation screen is opened.
        if(!sharedAppVersion.contains("1.2")){
            //app版本升级
            MySharedPreferences.updateAppVersion(currentAppVersion);
            jump(NavigationActivity.class);
        }else{
            boolean isFingerprintConfig = MySharedPreferences.getFingerprintConfig();
            boolean isGestureConfig = MySharedPreferences.getGestureConfig();
            // Fingerprint is checked first, so when both methods are set up, fingerprint
            // verification wins.
            if(isFingerprintConfig){
                jump(FingerpeintVerificationActivity.class);
            }else if(isGestureConfig){
                jump(GestureVerificationActivity.class);
            }else if(!isFingerprintConfig && !isGestureConfig){
                String name = MySharedPreferences.getRememberUserName();
                String httpToken = MySharedPreferences.getRememberHttpToken();
                // Login is shown only when both the user name and the token are empty; if either
                // one is stored, the lock list opens.
                if(TextUtils.isEmpty(name) && TextUtils.isEmpty(httpToken)){
                    jump(LoginActivity.class);
                }else{
                    jump(LockListActivity.class);
                }
            }
        }
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Returning true consumes back presses, so the user cannot leave during the one-second
            // delay.
            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
