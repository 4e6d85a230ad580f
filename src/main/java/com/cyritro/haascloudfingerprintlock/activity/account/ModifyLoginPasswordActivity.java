/*
 * Lets the signed-in user change their login password. The user fills old, new and confirmation
 * fields, which are checked locally and then sent as a JSON body in a PUT to the user resetPw
 * endpoint, authorized with the remembered HTTP token. While that request runs, the confirm button
 * is disabled and relabelled, and onAllFinish restores it. Each callback moves its work onto the
 * UI thread with runOnUiThread before touching views. Success shows a result dialog that closes
 * the screen, and failure shows a toast built from the server error.
 */
package com.cyritro.haascloudfingerprintlock.activity.account;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.base.BaseActivity;
import com.cyritro.haascloudfingerprintlock.http.AndroidHttpURL;
import com.cyritro.haascloudfingerprintlock.http.HttpCallBack;
import com.cyritro.haascloudfingerprintlock.http.HttpErrorBean;
import com.cyritro.haascloudfingerprintlock.http.HttpMessageUtils;
import com.cyritro.haascloudfingerprintlock.http.NetUtils;
import com.cyritro.haascloudfingerprintlock.spconfig.MySharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功 能：修改登录密码的Activity
 */
public class ModifyLoginPasswordActivity extends BaseActivity implements View.OnClickListener {

    private TextView title_cap;
    private ImageButton btn_back;
    private EditText et_old_pwd;
    private EditText et_new_pwd;
    private EditText et_confirm_pwd;
    /**
     * Kept as a field, unlike the other buttons, because its label and enabled state are changed
     * while a request is in progress.
     */
    private Button btn_confirm;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_login_password);

        // Must run after setContentView, because findViewById only finds views once the layout is
        // inflated.
        initViews();
    }

    private void initViews() {
        title_cap = (TextView) findViewById(R.id.title_cap);
        title_cap.setText(R.string.title_modify_login_pwd);

        btn_back = (ImageButton) findViewById(R.id.btn_left);
        btn_back.setBackgroundResource(R.mipmap.return_back);
        btn_back.setOnClickListener(this);

        et_old_pwd = (EditText) findViewById(R.id.et_old_pwd);
        et_new_pwd = (EditText) findViewById(R.id.et_new_pwd);
        et_confirm_pwd = (EditText) findViewById(R.id.et_confirm_pwd);

        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Only the confirm and back buttons are registered with this listener, so any other id
        // falls through and does nothing.
        switch (v.getId()) {
            case R.id.btn_confirm:
                httpEditPassword();
                break;
            case R.id.btn_left:
                finish();
                break;
        }
    }


    /**
     *   功 能：HTTP请求修改登录密码
     */
    private void httpEditPassword() {

        // Offline check comes first, so when there is no network nothing is read from the fields
        // and no request is built.
        boolean canNetworking = NetUtils.canNetworking();
        if (!canNetworking) {
            showNoNetwork();
        }else {
                // Values are trimmed before both the checks and the request, so " abc123 " is
                // validated and sent as "abc123".
                String old_pwd = et_old_pwd.getText().toString().trim();
                String new_pwd = et_new_pwd.getText().toString().trim();
                String confirm_pwd = et_confirm_pwd.getText().toString().trim();

                // Checks run in order: all three fields filled, then length, then match. Each
                // failing check shows its own toast and sends nothing.
                if (!TextUtils.isEmpty(old_pwd) && !TextUtils.isEmpty(new_pwd) && !TextUtils.isEmpty(confirm_pwd)) {
                    // Only the new and confirmation passwords need at least 6 characters after
                    // trimming; the old password has no length rule here. For example "12345" is
                    // rejected and "123456" passes.
                    if (new_pwd.length() >= 6 && confirm_pwd.length() >= 6) {
                        if (confirm_pwd.equals(new_pwd)) {
                            // Disabling the button stops repeated taps from sending a second
                            // request until onAllFinish re-enables it.
                            btn_confirm.setText(R.string.modifying);
                            btn_confirm.setEnabled(false);

                            // modifyPasswordJson returns an empty string if building the JSON
                            // throws.
                            String param = modifyPasswordJson(old_pwd, new_pwd, confirm_pwd);
                            String path = AndroidHttpURL.USER.concat("/resetPw");

                            // The token saved at login is what identifies the user to the server
                            // for this call.
                            String rememberHttpToken = MySharedPreferences.getRememberHttpToken();
                            AndroidHttpURL.put(path, rememberHttpToken, param, new HttpCallBack() {
                                @Override
                                public void onSuccess(final int code, String result) {
                                    // code and result are ignored; reaching onSuccess alone counts
                                    // as a successful change.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showResultDialog();
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(int code, final HttpErrorBean error) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // A non-empty errors field wins over message, and
                                            // either one is passed through HttpMessageUtils to get
                                            // the text shown.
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
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Undoes the disabling done before the request,
                                            // putting back the normal modify label.
                                            btn_confirm.setEnabled(true);
                                            btn_confirm.setText(R.string.xml_button_modify);
                                        }
                                    });

                                }
                            });

                        } else {
                            showToast(R.string.pwd_twice_error);
                        }
                    } else {
                        showToast(R.string.toast_password_length_error);
                    }
                } else {
                    showToast(R.string.toast_complete_info);
                }
            }



    }

    /**
     * 功       能：修改密码json
     *
     * @param old_pwd      原密码
     * @param new_pwd      新密码
     * @param confirm_pwd  重复新密码
     */
    private String modifyPasswordJson(String old_pwd, String new_pwd, String confirm_pwd) {
        // Stays empty and is returned as is if any put throws.
        String s = "";
        JSONObject jo = new JSONObject();
        try {
            // Produces a body such as
            // {"old_password":"a","password":"123456","password_confirmation":"123456"}.
            jo.put("old_password", old_pwd);
            jo.put("password", new_pwd);
            jo.put("password_confirmation", confirm_pwd);
            s = jo.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return s;
    }


    /**
     * 功能：显示修改密码的结果
     */
    private void showResultDialog() {
        // Pressing the confirm button finishes the activity. The dialog keeps the builder's
        // default cancelable setting, so dismissing it with Back leaves the screen open.
        new AlertDialog.Builder(this).setTitle(R.string.result).setMessage(R.string.toast_mdify_login_pwd_success).setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        }).show();
    }

}
