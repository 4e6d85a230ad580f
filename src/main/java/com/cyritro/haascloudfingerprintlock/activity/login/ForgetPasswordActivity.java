/*
 * Drives the password-reset screen: the user requests an SMS code for a phone number, then submits
 * that phone number, the code and a new password to the server. It reuses the registration layout
 * and swaps the title and the main button text. A shared 60-second MyTimeCountDown locks the "send
 * code" button after each request and unlocks it when it finishes. Both requests are built as JSON
 * by the private helpers and sent through AndroidHttpURL.post. Callback work that touches views is
 * posted back with runOnUiThread.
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

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordActivity extends BaseActivity  implements View.OnClickListener {

    private ImageButton btn_back;
    private TextView title_cap;
    private Button btn_send_verification;
    private Button btn_register;
    private EditText et_phone;
    private EditText et_verification;
    private EditText et_password;
    /**
     * Created once in onCreate and started on each code request. onTick and onFinish write to
     * btn_send_verification, so it must be cancelled before the activity goes away.
     */
    private MyTimeCountDown timeCountDown;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the registration layout on purpose; initViews changes the title and the submit
        // button text so the screen reads as a password reset.
        setContentView(R.layout.activity_register);

        // 60000 ms total with a tick every 1000 ms gives one label update per second for a minute.
        // The timer is built before initViews but only touches views once started, and that
        // happens after initViews has run.
        timeCountDown=new MyTimeCountDown(60000,1000);
        initViews();
    }

    private void initViews() {
        title_cap = (TextView) findViewById(R.id.title_cap);
        title_cap.setText(R.string.title_forget_password);
        btn_back = (ImageButton) findViewById(R.id.btn_left);
        btn_back.setBackgroundResource(R.mipmap.return_back);
        btn_back.setOnClickListener(this);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_verification= (EditText) findViewById(R.id.et_verification);
        et_password= (EditText) findViewById(R.id.et_password);

        btn_send_verification = (Button) findViewById(R.id.btn_send_verification);
        btn_send_verification.setOnClickListener(this);
        btn_register = (Button) findViewById(R.id.tv_register);
        btn_register.setText(R.string.reset_password);
        btn_register.setOnClickListener(this);
    }


    @Override
    protected void onDestroy() {
        // Stops pending ticks so they cannot call setText on the button of a destroyed activity;
        // the null check covers a teardown before onCreate finished.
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
                httpResetPassword();
                break;
        }
    }

    /**
     * Validates the phone field, then locks the send button behind the countdown and asks the
     * server to text a reset code.
     */
    private void httpSendVerification() {
        String phone=et_phone.getText().toString();
        if(TextUtils.isEmpty(phone)){
            showToast(R.string.toast_please_input_phone);
        }else if (phone.length()!=11){
            showToast(R.string.toast_phone_length_error);
        }else {
            // The countdown starts before the request is sent, so the button stays locked for the
            // full minute whether the request succeeds or fails.
            timeCountDown.start();


            btn_send_verification.setEnabled(false);
            String param=phoneToJson(phone);
            String url="/api".concat("/sendPwValid");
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
                            // A non-empty errors key is preferred for the lookup. Only when it is
                            // empty is the message text passed to getErrorMessage, so both paths
                            // end in a localized toast.
                            if(!TextUtils.isEmpty(key)){
                                msg= HttpMessageUtils.getErrorMessage(key);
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
     * Checks phone, code and password in that order and stops at the first missing or invalid
     * field, then posts the reset request.
     */
    private void httpResetPassword() {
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
                    // Disabling the button and showing the in-progress label prevents double
                    // submission; onAllFinish restores both.
                    btn_register.setEnabled(false);
                    btn_register.setText(R.string.resetting);
                    String url="/api".concat("/resetPw");
                    // The confirmation field is filled with the same password, so the user types
                    // it only once.
                    String param=registerInfoToJson(phone,verification,password);
                    AndroidHttpURL.post(url, "", param, new HttpCallBack() {
                        @Override
                        public void onSuccess(int code, String result) {
                            // Shows the success toast and closes the screen, returning to whatever
                            // activity launched it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showToast(R.string.toast_reset_password_success);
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
                            // Restores the button's enabled state and label after the request
                            // ends, so the user can retry after a failure.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btn_register.setEnabled(true);
                                    btn_register.setText(R.string.reset_password);
                                }
                            });

                        }
                    });


                }

            }

        }

    }



    /**
     * Builds {"cellphone": <phone>} and logs it. If a JSONException occurs, the string stays empty
     * and that is what gets posted.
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
     * Builds the reset body with the keys cellphone, valid_code, password and
     * password_confirmation; the last two carry the same value.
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
     * Inner class so its callbacks can reach btn_send_verification and the activity resources
     * directly.
     */
    private class MyTimeCountDown extends CountDownTimer {
        public MyTimeCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59400 ms left shows 59 and the first tick at about
            // 60000 ms shows 60.
            long second=millisUntilFinished/1000;
            btn_send_verification.setText(second+ getResources().getString(R.string.get_verification_again));
        }

        @Override
        public void onFinish() {
            // Re-enables the button and restores its original text once the minute is up.
            btn_send_verification.setEnabled(true);
            btn_send_verification.setText(getString(R.string.send_verification));
        }
    }

}
