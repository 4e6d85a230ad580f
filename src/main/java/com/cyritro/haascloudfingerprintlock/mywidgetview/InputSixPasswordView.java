/*
 * Shows a six-character password in six EditText boxes inside a row whose width is first set to
 * five eighths of the screen width, and the view itself takes every touch. notifyDataSetChange and
 * setText write characters into the boxes in order, and getValue reads them back as one string.
 * setPwdShow switches all six boxes between masked and plain display, and setParam can override
 * the row size and text size set at inflation. init runs in the constructor and binds every field
 * the other methods use.
 */
package com.cyritro.haascloudfingerprintlock.mywidgetview;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cyritro.haascloudfingerprintlock.R;

/**
 * 六位密码框控件
 * */
public class InputSixPasswordView extends FrameLayout {

    private EditText mEtPwd1, mEtPwd2, mEtPwd3, mEtPwd4, mEtPwd5, mEtPwd6;
    private EditText mEt_hidden_input;
    /**
     * The row holding the boxes; its width is set in init and may be replaced by setParam.
     */
    private LinearLayout mLl_inputbox;
    private OnInputDeviceCodeFinish mInputFinishListener;
    private Context mContext;
    public InputSixPasswordView(Context context) {
        this(context, null);
    }

    public InputSixPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init must run first, because every other method dereferences the boxes and the row it
        // binds.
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
     * Clears all boxes, then writes the characters of a string of length N (1 to 6) into boxes 1
     * to N, so "abc" fills boxes 1 to 3. Unlike the four-box view, this notifies no listener.
     * Strings longer than six leave every box empty, and null throws.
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
            }else if(str.length()==5){
                mEtPwd1.setText(String.valueOf(str.charAt(0)));
                mEtPwd2.setText(String.valueOf(str.charAt(1)));
                mEtPwd3.setText(String.valueOf(str.charAt(2)));
                mEtPwd4.setText(String.valueOf(str.charAt(3)));
                mEtPwd5.setText(String.valueOf(str.charAt(4)));
            }else if(str.length()==6){
                mEtPwd1.setText(String.valueOf(str.charAt(0)));
                mEtPwd2.setText(String.valueOf(str.charAt(1)));
                mEtPwd3.setText(String.valueOf(str.charAt(2)));
                mEtPwd4.setText(String.valueOf(str.charAt(3)));
                mEtPwd5.setText(String.valueOf(str.charAt(4)));
                mEtPwd6.setText(String.valueOf(str.charAt(5)));
            }
        }
    }

    private void init(Context context) {
        this.mContext=context;
        View v = View.inflate(context, R.layout.input_6password_layout, this);
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        mLl_inputbox=(LinearLayout)v.findViewById(R.id.ll_inputbox);
        ViewGroup.LayoutParams paramsView=mLl_inputbox.getLayoutParams();
        // Integer math on the display width: a 1080-pixel display gives 1080*5/8 = 675 pixels for
        // the row.
        paramsView.width=width* 5 / 8;
        mLl_inputbox.setLayoutParams(paramsView);
        mEtPwd1 = (EditText) v.findViewById(R.id.tv_pass1);
        mEtPwd2 = (EditText) v.findViewById(R.id.tv_pass2);
        mEtPwd3 = (EditText) v.findViewById(R.id.tv_pass3);
        mEtPwd4 = (EditText) v.findViewById(R.id.tv_pass4);
        mEtPwd5 = (EditText) v.findViewById(R.id.tv_pass5);
        mEtPwd6 = (EditText) v.findViewById(R.id.tv_pass6);
    }

    /**
     * The null checks let this run even if findViewById found no box with that id in the layout.
     */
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
        if(mEtPwd5!=null){
            mEtPwd5.setText("");
        }
        if(mEtPwd6!=null){
            mEtPwd6.setText("");
        }

    }


    public boolean requestFirstEtFocus() {
        return mEtPwd1.requestFocus();
    }

    public void setOnFinishInput(OnInputDeviceCodeFinish listener) {
        this.mInputFinishListener = listener;
    }

    /**
     * Returns an empty string whenever the first box is empty. Otherwise it joins the six texts in
     * order, so empty later boxes simply drop out: boxes "1", "2", "", "4", "", "" give "124".
     */
    public String getValue(){
        String pword = mEtPwd1.getText().toString();
        if(!TextUtils.isEmpty(pword)){
            String pword2 = mEtPwd2.getText().toString();
            String pword3 = mEtPwd3.getText().toString();
            String pword4 = mEtPwd4.getText().toString();
            String pword5 = mEtPwd5.getText().toString();
            String pword6 = mEtPwd6.getText().toString();
            pword = pword.concat(pword2).concat(pword3).concat(pword4).concat(pword5).concat(pword6);
        }
        return pword;
    }

    /**
     * true swaps in HideReturnsTransformationMethod so the characters appear as typed; false swaps
     * in PasswordTransformationMethod so each box shows a mask dot. All six boxes always get the
     * same method.
     */
    public void setPwdShow(boolean isShow){
        if(isShow) {
            mEtPwd1.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            mEtPwd2.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            mEtPwd3.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            mEtPwd4.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            mEtPwd5.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            mEtPwd6.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }else{
            mEtPwd1.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mEtPwd2.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mEtPwd3.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mEtPwd4.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mEtPwd5.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mEtPwd6.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }


    /**
     * Acts only on a string of exactly six characters: it first unmasks all boxes, then writes one
     * character per box. Other lengths, including empty, change nothing, not even the masking, and
     * null throws.
     */
    public void setText(String pass){
        if(pass.length()==6) {
            setPwdShow(true);
            mEtPwd1.setText(String.valueOf(pass.charAt(0)));
            mEtPwd2.setText(String.valueOf(pass.charAt(1)));
            mEtPwd3.setText(String.valueOf(pass.charAt(2)));
            mEtPwd4.setText(String.valueOf(pass.charAt(3)));
            mEtPwd5.setText(String.valueOf(pass.charAt(4)));
            mEtPwd6.setText(String.valueOf(pass.charAt(5)));
        }
    }

    /**
     * Replaces the five-eighths width from init with the given width and height for the row.
     * txtSize goes to TextView.setTextSize, which treats it as scaled pixels.
     */
    public void setParam(int width,int height,int txtSize){
        ViewGroup.LayoutParams lpv=mLl_inputbox.getLayoutParams();
        lpv.width=width;
        lpv.height=height;
        mLl_inputbox.setLayoutParams(lpv);

        mEtPwd1.setTextSize(txtSize);
        mEtPwd2.setTextSize(txtSize);
        mEtPwd3.setTextSize(txtSize);
        mEtPwd4.setTextSize(txtSize);
        mEtPwd5.setTextSize(txtSize);
        mEtPwd6.setTextSize(txtSize);
    }
}
