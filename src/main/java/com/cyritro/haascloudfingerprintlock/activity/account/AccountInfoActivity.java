/*
 * Account settings screen. It shows the remembered username through StringUtils.cipherDisplay, two
 * switches for fingerprint and gesture verification backed by MySharedPreferences, links to the
 * phone and login-password change screens, and logout. The fingerprint switch is accepted only
 * after device support, permission and an enrolled fingerprint are checked; otherwise it is forced
 * off. Turning gestures on with no saved gesture sends the user to SetGestureLockActivity, and
 * onResume later checks the switch once the gesture config reads true. Logout clears the account
 * and authentication preferences, finishes the collected activities and starts LoginActivity.
 */
package com.cyritro.haascloudfingerprintlock.activity.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.activity.login.LoginActivity;
import com.cyritro.haascloudfingerprintlock.base.BaseActivity;
import com.cyritro.haascloudfingerprintlock.spconfig.MySharedPreferences;
import com.cyritro.haascloudfingerprintlock.utils.ActivityCollector;
import com.cyritro.haascloudfingerprintlock.utils.FingerprintUtils;
import com.cyritro.haascloudfingerprintlock.utils.StringUtils;
import com.kyleduo.switchbutton.SwitchButton;

/**
 * 描述：账户信息
 */
public class AccountInfoActivity extends BaseActivity implements View.OnClickListener {

    private SwitchButton sw_fingerprint_verification,sw_gestures_verification;
    private TextView title_cap,tv_account;
    private ImageButton btn_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_info);
        initViews();
    }

    private void initViews(){

        sw_fingerprint_verification = (SwitchButton) findViewById(R.id.sw_fingerprint_verification);
        sw_gestures_verification = (SwitchButton) findViewById(R.id.sw_gestures_verification);

        // The saved states are applied before the listeners are attached, so loading them does not
        // run the checks below.
        sw_fingerprint_verification.setChecked(MySharedPreferences.getFingerprintConfig());
        sw_gestures_verification.setChecked(MySharedPreferences.getGestureConfig());

        sw_fingerprint_verification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checks run on every change, turning off included. If any check fails, the
                // switch is forced off and nothing is saved.
                if (!FingerprintUtils.isSupportFingerprint()){
                    showToast(R.string.nonsupport_fingerprint);
                    sw_fingerprint_verification.setChecked(false);
                }else if (!FingerprintUtils.hasPermission()){
                    showToast(R.string.non_fingerprint_permission);
                    sw_fingerprint_verification.setChecked(false);
                }else if (!FingerprintUtils.hasFingerprint()){
                    showToast(R.string.no_available_fingerprint);
                    sw_fingerprint_verification.setChecked(false);
                }else {
                    if (isChecked){
                        MySharedPreferences.saveFingerprintConfig(true);
                    }else {
                        MySharedPreferences.saveFingerprintConfig(false);
                    }
                }
            }
        });
        sw_gestures_verification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // With no saved gesture, any toggle opens the gesture setup screen and keeps the
                // switch off. The config is not written here; onResume shows it once setup has
                // saved it.
                String gesture = MySharedPreferences.getGesture();
                if (TextUtils.isEmpty(gesture)){
                    jump(SetGestureLockActivity.class);
                    sw_gestures_verification.setChecked(false);
                }else {
                    if (isChecked){
                        sw_gestures_verification.setChecked(true);
                        MySharedPreferences.saveGestureConfig(true);
                    }else {
                        // Turning the switch off erases the saved gesture as well as the flag, so
                        // turning it on again later goes back through setup.
                        sw_gestures_verification.setChecked(false);
                        MySharedPreferences.saveGesture("");
                        MySharedPreferences.saveGestureConfig(false);
                    }
                }
            }
        });

        title_cap = (TextView) findViewById(R.id.title_cap);
        title_cap.setText(R.string.user_info);
        btn_back = (ImageButton) findViewById(R.id.btn_left);
        btn_back.setBackgroundResource(R.mipmap.return_back);
        btn_back.setOnClickListener(this);
        //登陆账户
        tv_account = (TextView) findViewById(R.id.tv_account);
        String username = MySharedPreferences.getRememberUserName();
        tv_account.setText(StringUtils.cipherDisplay(username));

        findViewById(R.id.tv_modify_phone).setOnClickListener(this);
        findViewById(R.id.tv_modify_login_pwd).setOnClickListener(this);
        findViewById(R.id.btn_loginout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_modify_phone:
                jump(ModifyPhoneActivity.class);
                break;
            case R.id.tv_modify_login_pwd:
                jump(ModifyLoginPasswordActivity.class);
                break;
            case R.id.btn_loginout:
                showLoginOutDialog();
                break;
            case R.id.btn_left:
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The username is re-read on every return, so a value saved while another screen was on
        // top appears here.
        tv_account.setText(StringUtils.cipherDisplay(MySharedPreferences.getRememberUserName()));
        // This only ever turns the switch on. Checking it runs the listener, which, with a saved
        // gesture present, saves the config as true again.
        if (MySharedPreferences.getGestureConfig()){
            sw_gestures_verification.setChecked(true);
        }
    }

    private void jump(Class cls){
        Intent intent = new Intent(this,cls);
        startActivity(intent);
    }

    private void showLoginOutDialog(){
        new AlertDialog.Builder(this).setTitle(R.string.exit)
                .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loginout();
                    }
                })
                .setNegativeButton(R.string.button_cancal,null).show();
    }

    private void loginout(){
        // The preferences are cleared and the collected activities finished before LoginActivity
        // starts, so finishAll cannot close the new login screen.
        MySharedPreferences.clearAccountInfo();
        MySharedPreferences.clearAuthenticationConfig();
        Intent intent = new Intent(this,LoginActivity.class);
        ActivityCollector.finishAll();
        startActivity(intent);
    }
}
