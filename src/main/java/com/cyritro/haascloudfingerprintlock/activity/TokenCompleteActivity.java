/*
 * Shows a token's value, remark and type, taken from a TokenBean passed in the intent, and offers
 * three ways to share one combined text: the clipboard, the SMS composer or the WeChat share
 * manager. readIntent builds that text once, initView puts the fields on screen, and initShare
 * obtains the clipboard and share manager that onClick uses. Each share button sends the same
 * prebuilt string.
 */
package com.cyritro.haascloudfingerprintlock.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.base.BaseActivity;
import com.cyritro.haascloudfingerprintlock.bean.TokenBean;
import com.cyritro.haascloudfingerprintlock.wechatshare.WechatShareManager;

public class TokenCompleteActivity extends BaseActivity implements View.OnClickListener {
    private String mValue;
    private String mRemark;
    private String mType;
    private TokenBean mExtraTokenBean;
    private String mCopyString;

    private TextView mTv_tokencomplete_value;
    private TextView mTv_tokencomplete_remark;
    private TextView mTv_tokencomplete_type;

    private ImageButton mBtn_back;
    private TextView mTitle_cap;
    private WechatShareManager mShareManager;
    private ClipboardManager mCmb;
    private TextView mTv_copyshare;
    private TextView mTv_messageshare;
    private TextView mTv_wechatshare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tokencomplete);
        // readIntent must run before initView, because the views display the fields it reads.
        readIntent();
        initView();
        initShare();
    }

    private void readIntent() {
        // The caller must put a TokenBean under "EXTRA_TOKENBEAN"; without it getSerializableExtra
        // returns null and the next line throws.
        mExtraTokenBean = (TokenBean) getIntent().getSerializableExtra("EXTRA_TOKENBEAN");
        mValue = mExtraTokenBean.getValue();
        mRemark = mExtraTokenBean.getRemark();
        mType = mExtraTokenBean.getType();

        // Builds the token label, value, user label, remark, type label and type in that order.
        // String.concat rejects null, so all three fields must be non-null.
        mCopyString = getResources().getString(R.string.token).concat(mValue).concat(getResources().getString(R.string.token_user))
                .concat(mRemark).concat(getResources().getString(R.string.token_type)).concat(mType);
    }

    private void initView() {
        mTitle_cap = (TextView) findViewById(R.id.title_cap);
        mTitle_cap.setText(R.string.title_tokencomplete);
        mBtn_back = (ImageButton) findViewById(R.id.btn_left);
        mBtn_back.setBackgroundResource(R.mipmap.return_back);
        mBtn_back.setOnClickListener(this);

        mTv_tokencomplete_value = (TextView) findViewById(R.id.tv_tokencomplete_value);
        mTv_tokencomplete_value.setText(mValue);
        mTv_tokencomplete_remark = (TextView) findViewById(R.id.tv_tokencomplete_remark);
        mTv_tokencomplete_remark.setText(mRemark);
        mTv_tokencomplete_type = (TextView) findViewById(R.id.tv_tokencomplete_type);
        mTv_tokencomplete_type.setText(mType);

        mTv_copyshare = (TextView) findViewById(R.id.tv_copyshare);
        mTv_messageshare = (TextView) findViewById(R.id.tv_messageshare);
        mTv_wechatshare = (TextView) findViewById(R.id.tv_wechatshare);
        mTv_copyshare.setOnClickListener(this);
        mTv_messageshare.setOnClickListener(this);
        mTv_wechatshare.setOnClickListener(this);
    }

    private void initShare() {
        // The android.content ClipboardManager, used by the copy button.
        mCmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        mShareManager = WechatShareManager.getInstance(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.tv_wechatshare:
                // A share is attempted only when the package check passes; otherwise a toast
                // explains that the app is not installed.
                if(isWebchatAvaliable()){
                    // The share content is built from the same text that the copy and SMS buttons
                    // use.
                    mShareManager.shareByWebchat(mShareManager.getShareContentText(mCopyString), 0);
                }else {
                    showToast(R.string.not_install_wechat);
                }
                break;
            case R.id.tv_messageshare:
                sendSMS(mCopyString);
                break;
            case R.id.tv_copyshare:
                // Replaces the clipboard contents with the full combined text.
                mCmb.setText(mCopyString);
                showToast(R.string.toast_copy_token_complete);
                break;

            default:
                break;
        }
    }

    /**
     * 发送短信
     *
     * @param message
     */
    private void sendSMS(String message) {
        // With no number after "smsto:", the composer opens without a recipient, and the user
        // picks one.
        Uri smsToUri = Uri.parse("smsto:");
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        // The "sms_body" extra pre-fills the message in the composer.
        intent.putExtra("sms_body", message);
        startActivity(intent);
    }

    private boolean isWebchatAvaliable() {
        // getPackageInfo throws when the package is not installed, and any exception is treated as
        // not available.
        try {
            getPackageManager().getPackageInfo("com.tencent.mm",
                    PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
