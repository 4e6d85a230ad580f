/*
 * Records an unlock gesture by having the user draw the same pattern twice on LockPatternView.
 * patternListener runs a two-stage flow stored in mChosenPattern: null means waiting for the first
 * drawing, and non-null means waiting for the confirming one. Each outcome maps to a Status, whose
 * prompt string and colour updateStatus applies before doing that state's view action. When the
 * second drawing matches the first, the pattern is turned into a string by LockPatternUtil, saved
 * together with a gesture-set flag in MySharedPreferences, and the activity finishes. The reset
 * button clears the first drawing so the flow starts over.
 */
package com.cyritro.haascloudfingerprintlock.activity.account;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.base.BaseActivity;
import com.cyritro.haascloudfingerprintlock.mywidgetview.gesturelock.LockPatternIndicator;
import com.cyritro.haascloudfingerprintlock.mywidgetview.gesturelock.LockPatternUtil;
import com.cyritro.haascloudfingerprintlock.mywidgetview.gesturelock.LockPatternView;
import com.cyritro.haascloudfingerprintlock.spconfig.MySharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class SetGestureLockActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Each constant pairs a prompt string resource with a colour resource; updateStatus shows both
     * in tv_set_gesture_remind.
     */
    private enum Status {
        //默认的状态，刚开始的时候（初始化状态）
        DEFAULT(R.string.draw_gesture, R.color.color_text),

        //第一次记录了
        CORRECT(R.string.draw_gesture_again, R.color.color_text),

        //密码太短，至少4个点
        LESSERROR(R.string.lockpattern_recording_incorrect_too_short, R.color.red_light),

        //与上一次绘制不一致，不能通过
        CONFIRMERROR(R.string.twice_error, R.color.red_light),

        //两次一致，保存密码
        CONFIRMCORRECT(R.string.lockpattern_correct, R.color.color_text);

        private Status(int strId, int colorId) {
            this.strId = strId;
            this.colorId = colorId;
        }

        private int strId;
        private int colorId;
    }


    private TextView title_cap;
    private ImageButton btn_back;
    private Button btn_right;
    private TextView tv_set_gesture_remind;
    private LockPatternIndicator lockPatternIndicator;
    private LockPatternView lockPatternView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_gesture_lock);
        initViews();
        init();
    }

    private void initViews() {
        title_cap = (TextView) findViewById(R.id.title_cap);
        title_cap.setText(R.string.title_set_gesture);

        btn_back = (ImageButton) findViewById(R.id.btn_left);
        btn_back.setBackgroundResource(R.mipmap.return_back);
        btn_back.setOnClickListener(this);

        btn_right = (Button) findViewById(R.id.btn_right);
        btn_right.setText(R.string.reset);
        btn_right.setOnClickListener(this);

        tv_set_gesture_remind = (TextView) findViewById(R.id.tv_set_gesture_remind);
        lockPatternIndicator = (LockPatternIndicator) findViewById(R.id.lockPatterIndicator);
        lockPatternView = (LockPatternView) findViewById(R.id.lockPatternView);
    }

    private void init() {
        // Runs after initViews, because lockPatternView must already be found before the listener
        // is attached.
        lockPatternView.setOnPatternListener(patternListener);
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_right:
                resetGesture();
                break;
            case R.id.btn_left:
                finish();
                break;
        }

    }

    private void resetGesture() {
        // Clearing the stored pattern makes the next drawing count as a first drawing again.
        mChosenPattern = null;
        lockPatternIndicator.setDefaultIndicator();
        updateStatus(Status.DEFAULT, null);
        lockPatternView.setPattern(LockPatternView.DisplayMode.DEFAULT);
    }

    /**
     * 更新状态
     *
     * @param status 状态
     */
    private void updateStatus(Status status, List<LockPatternView.Cell> pattern) {
        tv_set_gesture_remind.setTextColor(getResources().getColor(status.colorId));
        tv_set_gesture_remind.setText(status.strId);

        // The pattern argument is used only by CONFIRMCORRECT; other states act on the view alone.
        switch (status) {
            case DEFAULT:
                //默认状态
                lockPatternView.setPattern(LockPatternView.DisplayMode.DEFAULT);
                break;

            case CORRECT:
                //第一次绘制正确
                updateLockPatternIndicator();
                lockPatternView.setPattern(LockPatternView.DisplayMode.DEFAULT);

                break;

            case LESSERROR:
                //至少连接4个点
                lockPatternView.setPattern(LockPatternView.DisplayMode.DEFAULT);
                break;


            case CONFIRMERROR:
                //与上一次绘制不一致
                lockPatternView.setPattern(LockPatternView.DisplayMode.ERROR);
                // Shows the mismatch in error mode, then asks the view to clear it after DELAYTIME
                // ms. mChosenPattern is kept, so the user only needs to redraw the confirmation.
                lockPatternView.postClearPatternRunnable(DELAYTIME);
                break;

            case CONFIRMCORRECT:
                //两次一致,保存密码
                saveChosenPattern(pattern);
                lockPatternView.setPattern(LockPatternView.DisplayMode.DEFAULT);

                //设置锁屏密码成功，finish掉这个Activity
                setLockPatternSuccess();
                break;


            default:
                break;

        }
    }


    /**
     * 更新headerview
     */
    private void updateLockPatternIndicator() {

        if (mChosenPattern != null)
            lockPatternIndicator.setIndicator(mChosenPattern);
    }

    /**
     * Holds the first accepted drawing, or null while none has been accepted.
     */
    private List<LockPatternView.Cell> mChosenPattern = null;

    /**
     * An 800 ms delay before an error pattern is cleared. onPatternStart cancels it if the user
     * starts drawing sooner.
     */
    public static final long DELAYTIME = 800L;


    /**
     * 设置解锁图案监听器.
     */
    private LockPatternView.OnPatternListener patternListener = new LockPatternView.OnPatternListener() {

        @Override
        public void onPatternStart() {

            // Drops any pending delayed clear so it cannot wipe a drawing that has just started.
            lockPatternView.removePostClearPatternRunnable();
            lockPatternView.setPattern(LockPatternView.DisplayMode.DEFAULT);
        }

        @Override
        public void onPatternComplete(List<LockPatternView.Cell> pattern) {

            // A first drawing with 4 or more cells is accepted. It is copied so the stored pattern
            // does not share the list object the view passed in.
            if (mChosenPattern == null && pattern.size() >= 4) {
                mChosenPattern = new ArrayList<LockPatternView.Cell>(pattern);
                updateStatus(Status.CORRECT, pattern);
                return;
            }

            // A first drawing under 4 cells, for example 3, only shows the too-short prompt and
            // stores nothing.
            if (mChosenPattern == null && pattern.size() < 4) {
                updateStatus(Status.LESSERROR, pattern);
                return;
            }

            if (mChosenPattern != null) {

                // List.equals compares cell by cell in order, so the same cells drawn in a
                // different order, or a different number of cells, lead to CONFIRMERROR.
                if (mChosenPattern.equals(pattern))
                    updateStatus(Status.CONFIRMCORRECT, pattern);

                else
                    updateStatus(Status.CONFIRMERROR, pattern);
            }
        }

    };

    private void setLockPatternSuccess() {

        //把设置手势状态的标识保存到本地
        MySharedPreferences.saveGestureConfig(true);

        finish();

    }

    private void saveChosenPattern(List<LockPatternView.Cell> cells) {
        // The cells are serialized by LockPatternUtil, and that string is what gets stored
        // locally.
        String password = LockPatternUtil.patternToString(cells);

        //把手势保存到本地
        MySharedPreferences.saveGesture(password);


    }

}
