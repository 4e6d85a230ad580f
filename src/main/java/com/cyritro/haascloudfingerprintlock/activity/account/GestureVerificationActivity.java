/*
 * A full-screen gesture unlock check. It compares the pattern the user draws with the gesture
 * saved in MySharedPreferences and moves on to LockListActivity on a match. On a mismatch it shows
 * the error state and clears the drawing after 800 ms. With no saved gesture it finishes at once
 * without loading a layout. Every outcome goes through updateStatus, which sets the prompt text
 * and color from the Status enum and the pattern view's display mode. The switch-account link
 * clears the saved account and authentication data and opens LoginActivity.
 */
package com.cyritro.haascloudfingerprintlock.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.activity.LockListActivity;
import com.cyritro.haascloudfingerprintlock.activity.login.LoginActivity;
import com.cyritro.haascloudfingerprintlock.base.BaseActivity;
import com.cyritro.haascloudfingerprintlock.mywidgetview.gesturelock.LockPatternUtil;
import com.cyritro.haascloudfingerprintlock.mywidgetview.gesturelock.LockPatternView;
import com.cyritro.haascloudfingerprintlock.spconfig.MySharedPreferences;
import com.cyritro.haascloudfingerprintlock.utils.StringUtils;

import java.util.List;

/**
 * 手势解锁认证
 */
public class GestureVerificationActivity extends BaseActivity implements View.OnClickListener {
    private LockPatternView lockPatternView;
    private TextView tv_account, tv_switch_account, tv_set_gesture_remind;
    /**
     * Starting a new stroke cancels a pending clear, so the timer left by a previous wrong attempt
     * cannot wipe the pattern being drawn.
     */
    private LockPatternView.OnPatternListener patternListener = new LockPatternView.OnPatternListener() {
        @Override
        public void onPatternStart() {
            lockPatternView.removePostClearPatternRunnable();
        }

        @Override
        public void onPatternComplete(List<LockPatternView.Cell> pattern) {
            // A null pattern counts as wrong. Otherwise the cells are turned into a string by
            // LockPatternUtil and compared with the saved gesture string.
            if (pattern != null) {
                String patternToString = LockPatternUtil.patternToString(pattern);
                if (patternToString.equals(gesturePassword)) {
                    updateStatus(Status.CORRECT);
                } else {
                    updateStatus(Status.ERROR);
                }
            } else {
                updateStatus(Status.ERROR);
            }
        }
    };
    private String gesturePassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        String patternString = MySharedPreferences.getGesture();
        // Finishing before setContentView means initViews and init never run for a missing
        // gesture.
        if (TextUtils.isEmpty(patternString)) {
            finish();
        } else {
            setContentView(R.layout.activity_gesture_lock);
            initViews();
            init();
        }
    }

    @Override
    protected void initToolBar() {

    }

    private void initViews() {
        tv_account = (TextView) findViewById(R.id.tv_account);
        String userName = MySharedPreferences.getRememberUserName();
        tv_account.setText(StringUtils.cipherDisplay(userName));
        tv_switch_account = (TextView) findViewById(R.id.tv_switch_account);
        tv_switch_account.setOnClickListener(this);
        tv_set_gesture_remind = (TextView) findViewById(R.id.tv_set_gesture_remind);
        lockPatternView = (LockPatternView) findViewById(R.id.lockPatternView);
    }

    private void init() {
        // This must be set before the listener is attached, since onPatternComplete compares
        // against it.
        gesturePassword = MySharedPreferences.getGesture();
        lockPatternView.setOnPatternListener(patternListener);
        updateStatus(Status.DEFAULT);
    }

    /**
     * Finishes this screen after starting the next one, so Back does not return to the unlock
     * check.
     */
    private void jump(Class cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_switch_account:
                MySharedPreferences.clearAuthenticationConfig();
                MySharedPreferences.clearAccountInfo();
                jump(LoginActivity.class);
                break;
        }
    }


    /**
     * Pairs each state with a prompt string and a text color resource. DEFAULT and CORRECT share
     * the same color.
     */
    private enum Status {
        DEFAULT(R.string.draw_gesture, R.color.color_text),
        ERROR(R.string.lockpattern_error, R.color.red_light),
        CORRECT(R.string.lockpattern_correct, R.color.color_text);

        private Status(int strId, int colorId) {
            this.strId = strId;
            this.colorId = colorId;
        }

        private int strId;
        private int colorId;
    }

    /**
     * The delay, in milliseconds, before a wrong pattern is cleared from the view.
     */
    private static final long DELAYTIME = 800L;

    private void updateStatus(Status status) {
        tv_set_gesture_remind.setText(status.strId);
        tv_set_gesture_remind.setTextColor(getResources().getColor(status.colorId));
        switch (status) {
            case DEFAULT:
                lockPatternView.setPattern(LockPatternView.DisplayMode.DEFAULT);
                break;
            case ERROR:
                lockPatternView.setPattern(LockPatternView.DisplayMode.ERROR);
                lockPatternView.postClearPatternRunnable(DELAYTIME);
                break;
            case CORRECT:
                // On a match the view returns to default mode and the app goes straight on to the
                // lock list.
                lockPatternView.setPattern(LockPatternView.DisplayMode.DEFAULT);
                loginGestureSuccess();
                break;
        }
    }

    //解锁手势成功
    private void loginGestureSuccess() {
        jump(LockListActivity.class);
    }
}
