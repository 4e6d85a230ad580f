/*
 * Runs the sign-up screen. The user asks for an SMS code for an 11-character phone number, then
 * submits phone, code and password to create the account. A 60-second MyTimeCountDown disables the
 * "send code" button after each request and re-enables it when it ends. JSON bodies come from the
 * two private helpers and go out through AndroidHttpURL.post. Callback work that touches views is
 * posted back with runOnUiThread. On success the response is passed to the token parser, a toast
 * is shown and the screen closes back to its caller.
 */
package com.cyritro.haascloudfingerprintlock.activity.login;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.base.BaseActivity;
import com.cyritro.haascloudfingerprintlock.base.BaseApplication;
import com.cyritro.haascloudfingerprintlock.http.AndroidHttpURL;
import com.cyritro.haascloudfingerprintlock.http.HttpCallBack;
import com.cyritro.haascloudfingerprintlock.http.HttpErrorBean;
import com.cyritro.haascloudfingerprintlock.http.HttpMessageUtils;
import com.cyritro.haascloudfingerprintlock.http.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private ImageButton btn_back;
    private TextView title_cap;
    private Button btn_send_verification;
    private Button btn_register;
    private EditText et_phone;
    private EditText et_verification;
    private EditText et_password;
    /**
     * Built in onCreate and started per code request; its callbacks write to
     * btn_send_verification, so onDestroy cancels it.
     */
    private MyTimeCountDown timeCountDown;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // One minute in one-second steps; the timer is only started from a click, so
        // btn_send_verification is already assigned when ticks arrive.
        timeCountDown=new MyTimeCountDown(60000,1000);
        initViews();
    }

    private void initViews() {
        title_cap = (TextView) findViewById(R.id.title_cap);
        // Shares activity_register with the password-reset screen; the title and button label set
        // here mark it as sign-up.
        title_cap.setText(R.string.title_register);
        btn_back = (ImageButton) findViewById(R.id.btn_left);
        btn_back.setBackgroundResource(R.mipmap.return_back);
        btn_back.setOnClickListener(this);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_verification= (EditText) findViewById(R.id.et_verification);
        et_password= (EditText) findViewById(R.id.et_password);

        btn_send_verification = (Button) findViewById(R.id.btn_send_verification);
        btn_send_verification.setOnClickListener(this);
        btn_register = (Button) findViewById(R.id.tv_register);
        btn_register.setText(R.string.reigster);
        btn_register.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Cancels outstanding ticks so they do not update the button after the activity is
        // destroyed; the null check tolerates a teardown before onCreate completed.
        if(timeCountDown!=null)
            timeCountDown.cancel();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.btn_send_verification:
                httpSendVerification();
                break;
            case R.id.tv_register:
                httpRegister();
                break;
        }
    }

    /**
     * Rejects an empty phone or one that is not exactly 11 characters, then locks the button and
     * requests a registration code.
     */
    private void httpSendVerification() {
        String phone=et_phone.getText().toString();
        if(TextUtils.isEmpty(phone)){
            showToast(R.string.toast_please_input_phone);
        }else if(phone.length()!=11)
            showToast(R.string.toast_phone_length_error);
        else {
            // The button is disabled before the countdown starts and stays disabled until
            // onFinish, whatever the server answers.
            btn_send_verification.setEnabled(false);
            timeCountDown.start();

            String param=phoneToJson(phone);
            String url="/api".concat("/sendRegValid");
            AndroidHttpURL.post(url, "", param, new HttpCallBack() {
                @Override
                public void onSuccess(int code, String result) {
                }

                @Override
                public void onFailure(int code, final HttpErrorBean errorBean) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String key=errorBean.getErrors();
                            String msg=errorBean.getMessage();
                            // The errors key wins when it is non-empty; otherwise the message text
                            // is looked up, so every failure ends in a mapped toast.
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
                }
            });
        }
    }

    /**
     * Stops at the first empty or invalid field (phone, then code, then password), then posts the
     * registration.
     */
    private void httpRegister() {
        String phone=et_phone.getText().toString();
        if(TextUtils.isEmpty(phone))
            showToast(R.string.toast_please_input_phone);
        else {
            final String verification=et_verification.getText().toString();
            if(TextUtils.isEmpty(verification))
                showToast(R.string.toast_please_input_verification);
            else {
                final String password=et_password.getText().toString();
                if(TextUtils.isEmpty(password))
                    showToast(R.string.toast_please_input_password);
                else if(password.length()<6)
                    showToast(R.string.toast_password_length_error);
                else {
                    // Locking the button with a "registering" label blocks duplicate submissions
                    // until onAllFinish.
                    btn_register.setEnabled(false);
                    btn_register.setText(R.string.reigsting);

                    String url="/api".concat("/register");
                    // The password is also sent as its own confirmation, so the form has a single
                    // password field.
                    String param=registerInfoToJson(phone,verification,password);
                    AndroidHttpURL.post(url, "", param, new HttpCallBack() {
                        @Override
                        public void onSuccess(int code, final String result) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The token parser is called on the response but its return
                                    // value is not kept. The user is only told registration
                                    // succeeded and is returned to the previous screen.
                                    HttpUtil.parseJsonGetHttpToken(result);
                                    showToast(R.string.toast_register_success);
                                    finish();
                                }
                            });
                        }

                        @Override
                        public void onFailure(int code, final HttpErrorBean errorBean) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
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
                            // Restores the button after every outcome so a failed registration can
                            // be retried.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btn_register.setEnabled(true);
                                    btn_register.setText(R.string.reigster);
                                }
                            });

                        }
                    });


                }

            }

        }
    }

    /**
     * Returns {"cellphone": <phone>} and logs it. If a JSONException is thrown, an empty body is
     * sent.
     */
    private String phoneToJson(String phoneNumber) {
        String jsonresult = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cellphone", phoneNumber);
            jsonresult = jsonObject.toString();
            BaseApplication.LogI(jsonresult);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonresult;
    }

    /**
     * Builds the sign-up body with cellphone, valid_code, password and password_confirmation; the
     * last two hold the same value.
     */
    private String registerInfoToJson(String phoneNumber, String code,String password ) {
        String jsonresult = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cellphone", phoneNumber);
            jsonObject.put("valid_code", code);
            jsonObject.put("password", password);
            jsonObject.put("password_confirmation", password);
            jsonresult = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonresult;
    }

    /**
     * Inner class so its ticks can update btn_send_verification and read the activity's string
     * resources.
     */
    private class MyTimeCountDown extends CountDownTimer {
        public MyTimeCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds are shown with the remainder dropped: 1800 ms left shows 1, and the
            // last tick under 1000 ms would show 0.
            long second=millisUntilFinished/1000;
            btn_send_verification.setText(second+ getResources().getString(R.string.get_verification_again));
        }

        @Override
        public void onFinish() {
            // At the end of the minute the button is clickable again and shows its original label.
            btn_send_verification.setEnabled(true);
            btn_send_verification.setText(getString(R.string.send_verification));
        }
    }

}
