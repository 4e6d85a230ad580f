/*
 * Hosts lib_zxing's CaptureFragment as the whole scanning screen and turns its decode callback
 * into an activity result. initView wires the fragment to analyzeCallback, and both outcomes go
 * through finishWithResult. The page closes on the first outcome, so one launch yields at most one
 * scan.
 */
package com.cyritro.haascloudfingerprintlock.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.base.BaseActivity;
import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;

/**
 * Scans a lock's QR code with the camera and returns what it read to the caller (AddLockFragment,
 * request code 100): extras CodeUtils.RESULT_TYPE ("result_type", RESULT_SUCCESS or
 * RESULT_FAILED) and CodeUtils.RESULT_STRING ("result_string", the text read). Going back
 * returns no data.
 */
public class ScanQRActivity extends BaseActivity implements View.OnClickListener {

    private TextView mTitle_cap;
    private ImageButton mBtn_back;
    private CaptureFragment mCaptureFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr);
        initView();
    }

    private void initView() {
        mTitle_cap = (TextView) findViewById(R.id.title_cap);
        mTitle_cap.setText(R.string.title_scan_qr);
        mBtn_back = (ImageButton) findViewById(R.id.btn_left);
        mBtn_back.setBackgroundResource(R.mipmap.return_back);
        mBtn_back.setOnClickListener(this);

        // The callback is set before the fragment is added, so it is already in place when
        // scanning begins.
        mCaptureFragment = new CaptureFragment();
        mCaptureFragment.setAnalyzeCallback(analyzeCallback);
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_scan_qr, mCaptureFragment).commit();
    }

    /**
     * This is a field initializer, which runs before onCreate, so it is non-null when initView
     * hands it to the fragment.
     */
    private CodeUtils.AnalyzeCallback analyzeCallback = new CodeUtils.AnalyzeCallback() {
        @Override
        public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
            finishWithResult(CodeUtils.RESULT_SUCCESS, result);
        }

        @Override
        public void onAnalyzeFailed() {
            finishWithResult(CodeUtils.RESULT_FAILED, "");
        }
    };

    /**
     * Both decode outcomes come here, and the caller tells them apart by the result-type extra.
     */
    private void finishWithResult(int resultType, String result) {
        Bundle bundle = new Bundle();
        bundle.putInt(CodeUtils.RESULT_TYPE, resultType);
        bundle.putString(CodeUtils.RESULT_STRING, result);
        Intent data = new Intent();
        data.putExtras(bundle);
        // RESULT_OK is sent even when decoding failed, so a caller must read RESULT_TYPE and not
        // just the result code.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                // Finishing without setResult gives the caller RESULT_CANCELED and a null data
                // intent.
                finish();
                break;
            default:
                break;
        }
    }
}
