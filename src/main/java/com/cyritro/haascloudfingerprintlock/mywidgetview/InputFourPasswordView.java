/*
 * Shows a code of up to four characters, one per box, in four EditText fields inflated from a
 * layout, while the view itself takes every touch. Callers push the whole string through
 * notifyDataSetChange, which clears the boxes, refills them in order and notifies the stored
 * listener once all four are filled. getDeviceCode joins the boxes back into one string.
 */
package com.cyritro.haascloudfingerprintlock.mywidgetview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.cyritro.haascloudfingerprintlock.R;

/**
 * 四位密码框控件
 * */
public final class InputFourPasswordView extends FrameLayout {

    public static final int PASSWORD_VIEWS_COUNT = 4;

    private EditText mEtPwd1, mEtPwd2, mEtPwd3, mEtPwd4;

    /**
     * Called by notifyDataSetChange only when a four-character string fills every box; may stay
     * null.
     */
    private OnInputDeviceCodeFinish mInputFinishListener;

    public InputFourPasswordView(Context context) {
        this(context, null);
    }

    public InputFourPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init must come first: it inflates the layout and binds the four boxes that every other
        // method reads.
        init(context);
        initContent();
    }

    private void initContent(){
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 返回true，不分发Touch事件给子控件
        return true;
    }

    /**
     * Each call redraws from scratch. After clearing, a string of length N (1 to 4) puts its
     * characters into the first N boxes, so "12" fills boxes 1 and 2 and leaves 3 and 4 empty. A
     * string longer than four matches no branch and leaves every box empty, and a null string
     * throws.
     */
    public void notifyDataSetChange(String str){
        clearValue();
        if(str.length()>0){
            if(str.length()==1){
                mEtPwd1.setText(String.valueOf(str.charAt(0)));
            }else if(str.length()==2){
                mEtPwd1.setText(String.valueOf(str.charAt(0)));
                mEtPwd2.setText(String.valueOf(str.charAt(1)));
            }else if(str.length()==3){
                mEtPwd1.setText(String.valueOf(str.charAt(0)));
                mEtPwd2.setText(String.valueOf(str.charAt(1)));
                mEtPwd3.setText(String.valueOf(str.charAt(2)));
            }else if(str.length()==4){
                mEtPwd1.setText(String.valueOf(str.charAt(0)));
                mEtPwd2.setText(String.valueOf(str.charAt(1)));
                mEtPwd3.setText(String.valueOf(str.charAt(2)));
                mEtPwd4.setText(String.valueOf(str.charAt(3)));

                if(mInputFinishListener!=null){
                    mInputFinishListener.inputFinish();
                }
            }
        }
    }

    public void clearValue(){
        if(mEtPwd1!=null){
            mEtPwd1.setText("");
        }
        if(mEtPwd2!=null){
            mEtPwd2.setText("");
        }
        if(mEtPwd3!=null){
            mEtPwd3.setText("");
        }
        if(mEtPwd4!=null){
            mEtPwd4.setText("");
        }
    }

    private void init(Context context) {
        View v = View.inflate(context, R.layout.input_4password_layout, this);

        mEtPwd1 = (EditText) v.findViewById(R.id.tv_pass1);
        mEtPwd2 = (EditText) v.findViewById(R.id.tv_pass2);
        mEtPwd3 = (EditText) v.findViewById(R.id.tv_pass3);
        mEtPwd4 = (EditText) v.findViewById(R.id.tv_pass4);
    }

    public boolean requestFirstEtFocus() {
        return mEtPwd1.requestFocus();
    }

    public void setOnFinishInput(OnInputDeviceCodeFinish listener) {
        this.mInputFinishListener = listener;
    }

    /**
     * Returns an empty string whenever the first box is empty, whatever the others hold. Otherwise
     * it returns the four texts concatenated in order, so boxes "1", "2", "", "" give "12".
     */
    public String getDeviceCode(){
        String pword = mEtPwd1.getText().toString();
        if(!TextUtils.isEmpty(pword)){
            String pword2 = mEtPwd2.getText().toString();
            String pword3 = mEtPwd3.getText().toString();
            String pword4 = mEtPwd4.getText().toString();
            pword = pword.concat(pword2).concat(pword3).concat(pword4);
        }
        return pword;
    }
}
