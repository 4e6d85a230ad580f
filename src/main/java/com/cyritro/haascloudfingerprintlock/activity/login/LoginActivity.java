/*
 * Handles sign-in: it checks connectivity and the input, posts the phone number and password,
 * stores the returned access token with the username, and opens the lock list. It also links to
 * the register and forgot-password screens. Two EventBus handlers run on the main thread. One
 * reacts to a sticky logout event by wiping stored account, fingerprint and gesture settings and
 * then showing a dialog. The other shows the network-timeout notice.
 */
package com.cyritro.haascloudfingerprintlock.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.activity.LockListActivity;
import com.cyritro.haascloudfingerprintlock.base.BaseActivity;
import com.cyritro.haascloudfingerprintlock.base.BaseApplication;
import com.cyritro.haascloudfingerprintlock.bean.HttpToken;
import com.cyritro.haascloudfingerprintlock.eventbus.LoginOutEvent;
import com.cyritro.haascloudfingerprintlock.eventbus.TimeOutEvent;
import com.cyritro.haascloudfingerprintlock.http.AndroidHttpURL;
import com.cyritro.haascloudfingerprintlock.http.HttpCallBack;
import com.cyritro.haascloudfingerprintlock.http.HttpErrorBean;
import com.cyritro.haascloudfingerprintlock.http.HttpMessageUtils;
import com.cyritro.haascloudfingerprintlock.http.HttpUtil;
import com.cyritro.haascloudfingerprintlock.http.NetUtils;
import com.cyritro.haascloudfingerprintlock.spconfig.MySharedPreferences;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText et_username;
    private EditText et_password;
    private Button btn_login;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag is set before setContentView, so the layout is laid out without the
        // status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);
        initViews();
    }

    @Override
    protected void initToolBar() {

    }

    private void initViews() {
        et_username=(EditText)findViewById(R.id.et_username);
        et_password=(EditText)findViewById(R.id.et_password);
        btn_login=(Button)findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);
        findViewById(R.id.tv_register).setOnClickListener(this);
        findViewById(R.id.tv_forget_pwd).setOnClickListener(this);
    }

    @Override
    public void onClick(View view){
        switch (view.getId()){
            case R.id.btn_login:
                login();
                break;
            case R.id.tv_forget_pwd:
                jump(ForgetPasswordActivity.class);
                break;
            case R.id.tv_register:
                jump(RegisterActivity.class);
                break;

        }

    }

    /**
     * Starts the target activity without finishing this one, so back returns to the login screen.
     */
    private void jump(Class cl) {
        Intent intent=new Intent(this,cl);
        startActivity(intent);
    }

    /**
     * Each check stops at the first failure with its own toast: network, then empty fields, then
     * field lengths. The request is sent only after all of them pass.
     */
    private void login() {
        if(!NetUtils.canNetworking()){
            showNoNetwork();
        }
        else {
            final String username=et_username.getText().toString();
            final String pwd=et_password.getText().toString();
            if(TextUtils.isEmpty(username)||TextUtils.isEmpty(pwd)){
                showToast(R.string.toast_complete_info);
            }
            else {
                // Usernames shorter than 11 characters are rejected and longer ones pass;
                // passwords need at least 6 characters.
                if (username.length()<11)
                    showToast(R.string.toast_phone_length_error);
                else if (pwd.length()<6)
                    showToast(R.string.toast_password_length_error);
                else {
                    // The button is locked and relabelled while the request runs; onAllFinish puts
                    // it back.
                    btn_login.setText(R.string.logining);
                    btn_login.setEnabled(false);
                    String url= AndroidHttpURL.LOGIN_URL;
                    String jsonResult=accountToJson(username,pwd);
                    AndroidHttpURL.post(url, null, jsonResult, new HttpCallBack() {
                        @Override
                        public void onSuccess(int loginResultCode, final String loginResultString) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    HttpToken httpToken=null;
                                    try {
                                        // A response that cannot be parsed counts as a wrong
                                        // password: the toast is shown and the return keeps the
                                        // user on this screen.
                                        httpToken= HttpUtil.parseJsonGetHttpToken(loginResultString);
                                    }catch (Exception e){
                                        showToast(R.string.pwd_error);
                                        return;
                                    }

                                    // The token is saved together with the username only when
                                    // parsing returned one. A null token skips saving but still
                                    // goes on to the lock list.
                                    if(httpToken!=null){
                                        MySharedPreferences.saveRemember(httpToken.getAccess_token(),username);
                                        // The authentication config is cleared after the new token
                                        // is saved, so settings tied to the previous session are
                                        // not carried over.
                                        MySharedPreferences.clearAuthenticationConfig();
                                    }
                                    jump(LockListActivity.class);
                                    // Finishing removes the login screen, so back from the lock
                                    // list does not return here.
                                    finish();
                                }
                            });
                        }

                        @Override
                        public void onFailure(int loginResultCode, final HttpErrorBean errorBean) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The errors key is mapped when it is present; otherwise the
                                    // raw message text is mapped instead.
                                    String key=errorBean.getErrors();
                                    String msg=errorBean.getMessage();
                                    if(!TextUtils.isEmpty(key)){
                                        msg=HttpMessageUtils.getErrorMessage(key);
                                        showToast(msg);
                                    }
                                    else {
                                        msg=HttpMessageUtils.getErrorMessage(msg);
                                        showToast(msg);
                                    }
                                }
                            });

                        }

                        @Override
                        public void onAllFinish() {
                            // Restores the login button after any outcome, so a failed attempt can
                            // be retried.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btn_login.setText(R.string.login);
                                    btn_login.setEnabled(true);
                                }
                            });


                        }
                    });

                }

            }
        }

    }


    /**
     * Produces {"cellphone": userName, "password": pwd}. On a JSONException the empty string is
     * returned and posted as the body.
     */
    public String accountToJson(String userName,String pwd) {

        String jsonresult = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cellphone", userName);
            jsonObject.put("password", pwd);
            jsonresult = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonresult;

    }

    @Override
    @Subscribe(threadMode = ThreadMode.MainThread, sticky = true)
    public void onEventMainThread(LoginOutEvent event) {
        // Removing the sticky event stops it from being delivered again to later subscribers,
        // which would wipe the account and show the dialog a second time.
        EventBus.getDefault().removeStickyEvent(event);
        BaseApplication.LogI("LoginActivity LoginOutEvent");
        // Clears the saved account and turns off the fingerprint and gesture settings, so the next
        // start needs a full password login.
        MySharedPreferences.clearAccountInfo();
        MySharedPreferences.saveFingerprintConfig(false);
        MySharedPreferences.saveGestureConfig(false);


        // The dialog is posted 100 ms later on the main thread instead of being shown inside the
        // event callback; the confirm button has no listener and only closes it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(LoginActivity.this)
                        .setTitle(R.string.login_failure)
                        .setMessage(R.string.login_failure_message)
                        .setPositiveButton(R.string.button_confirm,null
                        )
                        .show();
            }
        },100);


    }

    /**
     * Delivered on the main thread, so the timeout notice can be shown directly.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onEventMainThread(TimeOutEvent event){
        showNetworkTimeOut();
    }


}
