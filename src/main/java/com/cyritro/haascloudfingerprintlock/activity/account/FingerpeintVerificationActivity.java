/*
 * Lets a user already remembered on the device into the lock list by matching a fingerprint on the
 * device sensor. Each onResume checks support, permission and enrolled fingerprints. Only when all
 * three pass does it start listening through authenticate. onPause cancels that listening, so
 * every return to the page starts a fresh attempt. Callback outcomes are written into one reminder
 * line through showRemind, and a match jumps to LockListActivity. The switch-account link is the
 * only other way out.
 */
package com.cyritro.haascloudfingerprintlock.activity.account;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.activity.LockListActivity;
import com.cyritro.haascloudfingerprintlock.activity.login.LoginActivity;
import com.cyritro.haascloudfingerprintlock.base.BaseActivity;
import com.cyritro.haascloudfingerprintlock.spconfig.MySharedPreferences;
import com.cyritro.haascloudfingerprintlock.utils.FingerprintUtils;
import com.cyritro.haascloudfingerprintlock.utils.StringUtils;

/**
 * 指纹解锁认证
 */
public class FingerpeintVerificationActivity extends BaseActivity implements View.OnClickListener {
    /**
     * tv_fingerprint_remind is the single status line that every check and sensor callback writes
     * into, and the latest message replaces the one before it.
     */
    private TextView tv_account, tv_switch_account, tv_fingerprint_remind;
    /**
     * This is non-null only between authenticate and the next onPause. A cancelled signal stays
     * cancelled, so authenticate makes a new one each time.
     */
    private CancellationSignal cancellationSignal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_fingerprint_verification);
        initViews();
    }

    /**
     * Left empty so this full-screen page sets up no toolbar.
     */
    @Override
    protected void initToolBar() {

    }

    private void initViews() {
        tv_account = (TextView) findViewById(R.id.tv_account);
        String userName = MySharedPreferences.getRememberUserName();
        // The remembered name is shown as returned by StringUtils.cipherDisplay, not as it is
        // stored.
        tv_account.setText(StringUtils.cipherDisplay(userName));
        tv_switch_account = (TextView) findViewById(R.id.tv_switch_account);
        tv_switch_account.setOnClickListener(this);
        tv_fingerprint_remind = (TextView) findViewById(R.id.tv_fingerprint_remind);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same checks as the switch in AccountInfoActivity; a failed one is shown instead of
        // listening, and only switching account leaves the page.
        if (!FingerprintUtils.isSupportFingerprint()) {
            showRemind(R.string.nonsupport_fingerprint, R.color.red_light);
        } else if (!FingerprintUtils.hasPermission()) {
            showRemind(R.string.non_fingerprint_permission, R.color.red_light);
        } else if (!FingerprintUtils.hasFingerprint()) {
            showRemind(R.string.no_available_fingerprint, R.color.red_light);
        } else {
            // The prompt is set before listening starts, so any sensor message that follows
            // overwrites it.
            showRemind(R.string.fingerprint_verification_remind, R.color.color_text);
            authenticate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The sensor listens only while the page is in front.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    /**
     * The annotation only marks the API level for lint and does not guard the call at runtime. The
     * only caller is onResume, and it calls this only after all three FingerprintUtils checks
     * pass.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void authenticate() {
        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        cancellationSignal = new CancellationSignal();
        // A null crypto object asks only whether an enrolled finger matched, with no key tied to
        // the result. Flags are 0, and a null handler delivers the callbacks on the main thread,
        // so they can update views directly.
        fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Also called after cancel in onPause, when the page is no longer shown.
                tv_fingerprint_remind.setText(errString);
                tv_fingerprint_remind.setTextColor(getResources().getColor(R.color.red_light));
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                // Hints such as a partial or moving finger arrive here while the sensor keeps
                // listening.
                tv_fingerprint_remind.setText(helpString);
                tv_fingerprint_remind.setTextColor(getResources().getColor(R.color.red_light));
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                jump(LockListActivity.class);
            }

            @Override
            public void onAuthenticationFailed() {
                // This is a finger that was read but not recognised. The sensor keeps listening,
                // so the user can simply try again without leaving the page.
                showRemind(R.string.fingerprint_verification_fail, R.color.red_light);
            }
        }, null);
    }

    /**
     * Takes resource ids for both the text and the colour. The colour is resolved here, so callers
     * pass an R.color id and not a colour value.
     */
    private void showRemind(int strId, int colorId) {
        tv_fingerprint_remind.setText(strId);
        tv_fingerprint_remind.setTextColor(getResources().getColor(colorId));
    }

    /**
     * Finishes this page so Back does not return to verification.
     */
    private void jump(Class cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only this link is registered as a click target, and any other id falls through with
            // no action.
            case R.id.tv_switch_account:
                // Switching account clears both the authentication and the account settings before
                // going to login.
                MySharedPreferences.clearAuthenticationConfig();
                MySharedPreferences.clearAccountInfo();
                jump(LoginActivity.class);
                break;
        }
    }
}
