/*
 * Changes the cellphone number bound to the account in two steps: request a verification code for
 * the new number, then submit the number with that code. Sending a code disables its button and
 * starts a 60-second MyTimeCountDown that shows the remaining seconds until onFinish re-enables
 * it. The code request is a PUT to /api/sendRegValid with an empty token. The change request is a
 * PUT to AndroidHttpURL.USER with the remembered token and a body holding cellphone and
 * valid_code. On success the remembered entry is saved with the same token and the new phone, and
 * the screen closes. The timer is created in onCreate and cancelled in onDestroy.
 */
package com.cyritro.haascloudfingerprintlock.activity.account;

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
import com.cyritro.haascloudfingerprintlock.spconfig.MySharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：修改绑定手机的Activity
 */
public class ModifyPhoneActivity extends BaseActivity implements View.OnClickListener {

    private TextView title_cap;
    private ImageButton btn_back;
    private EditText et_new_phone;
    private EditText et_verification;
    private Button btn_send_verification;
    /**
     * One timer is made in onCreate and reused for every send.
     */
    private MyTimeCountDown timeCountDown;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_phone);
        // 60000 ms in total with a tick every 1000 ms, so the label counts down roughly once per
        // second.
        timeCountDown = new MyTimeCountDown(60000,1000);
        initViews();
    }


    private void initViews() {
        title_cap = (TextView) findViewById(R.id.title_cap);
        title_cap.setText(R.string.title_modify_phone);

        btn_back = (ImageButton) findViewById(R.id.btn_left);
        btn_back.setBackgroundResource(R.mipmap.return_back);
        btn_back.setOnClickListener(this);

        et_new_phone = (EditText) findViewById(R.id.et_new_phone);
        et_verification = (EditText) findViewById(R.id.et_verification);

        btn_send_verification = (Button) findViewById(R.id.btn_send_verification);
        btn_send_verification.setOnClickListener(this);

        findViewById(R.id.btn_confirm).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.btn_send_verification:
                httpSendVerification();
                break;
            case R.id.btn_confirm:
                httpModifyPhone();
                break;

        }
    }


    /**
     * 功能：http请求发送手机验证码
     */
    private void httpSendVerification() {
        // Taken as typed with no trimming, so spaces count toward the 11-character length.
        String phone = et_new_phone.getText().toString();

        if (TextUtils.isEmpty(phone)) {
            showToast(R.string.toast_please_input_phone);
        }else if (phone.length() != 11 ) {
            showToast(R.string.toast_phone_length_error);
        }else{

            // The button is locked and the timer started before the request goes out. onSuccess
            // and onAllFinish do nothing here, so only the timer's onFinish unlocks it again, even
            // if the request fails.
            btn_send_verification.setEnabled(false);
            timeCountDown.start();

            String param = phoneToJson(phone);
            String path = "/api".concat("/sendRegValid");
            // An empty token is passed, so this call carries no user token.
            AndroidHttpURL.put(path, "", param, new HttpCallBack() {
                @Override
                public void onSuccess(int code, String result) {

                }

                @Override
                public void onFailure(int code, final HttpErrorBean error) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // A non-empty errors field is preferred over message, as on the other
                            // account screens.
                            String errors = error.getErrors();
                            String message = error.getMessage();
                            if (!TextUtils.isEmpty(errors)) {

                                String errorMessage = HttpMessageUtils.getErrorMessage(errors);
                                showToast(errorMessage);
                            } else {

                                String errorMessage = HttpMessageUtils.getErrorMessage(message);
                                showToast(errorMessage);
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
     * 功能：http请求把绑定手机改为新手机号，成功后记住的用户即为新手机号
     */
    private void httpModifyPhone() {
        // No local check is made here; whatever is in the phone and code fields is sent. phone and
        // http_token are final because the success callback uses them.
        final String phone = et_new_phone.getText().toString();
        final String http_token = MySharedPreferences.getRememberHttpToken();
        String param = "";
        try {
            // Re-parses the cellphone JSON and adds the code, giving for example
            // {"cellphone":"12345678901","valid_code":"1234"}. If parsing throws, param stays
            // empty.
            param = new JSONObject(phoneToJson(phone)).put("valid_code", et_verification.getText().toString()).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AndroidHttpURL.put(AndroidHttpURL.USER, http_token, param, new HttpCallBack() {
            @Override
            public void onSuccess(int code, String result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The token is kept unchanged and paired with the new phone, so the
                        // remembered user becomes the new number.
                        MySharedPreferences.saveRemember(http_token, phone);
                        finish();
                    }
                });
            }

            @Override
            public void onFailure(int code, HttpErrorBean error) {
                String errors = error.getErrors();
                // Shows errors if it is non-empty, otherwise message, each converted by
                // HttpMessageUtils.
                showToast(HttpMessageUtils.getErrorMessage(TextUtils.isEmpty(errors) ? error.getMessage() : errors));
            }

            @Override
            public void onAllFinish() {

            }
        });
    }


    /**
     * 功能：把请求的手机号变为json字符串
     * @param phone  请求的手机号
     */
    private String phoneToJson(String phone) {

        String s = "";
        JSONObject jo = new JSONObject();
        try {
            jo.put("cellphone", phone);
            s = jo.toString();

            // Logs the built JSON through BaseApplication.LogI.
            BaseApplication.LogI(s);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return s;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops any remaining ticks from updating the button after the activity is
        // destroyed.
        timeCountDown.cancel();
    }

    /**
     * An inner class, so its callbacks can reach btn_send_verification and the activity's
     * resources.
     */
    private class MyTimeCountDown extends CountDownTimer {

        public MyTimeCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction, so 59999 ms left shows as 59. The label is that
            // number followed by the resend text.
            long second = millisUntilFinished/1000;
            btn_send_verification.setText(second + getResources().getString(R.string.get_verification_again));
        }

        @Override
        public void onFinish() {

            // Runs when the 60 s are over and puts the button back to its enabled send state.
            btn_send_verification.setEnabled(true);
            btn_send_verification.setText(getString(R.string.send_verification));
        }
    }
}
