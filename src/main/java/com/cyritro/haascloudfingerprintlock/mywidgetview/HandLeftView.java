/*
 * Shows five tappable finger labels from a left-hand layout and remembers which one was tapped,
 * marking it with a select icon. onClick clears every mark before setting the new one, so at most
 * one finger is marked at a time. getSelectFinger turns the remembered choice into the text name
 * of that left-hand finger.
 */
package com.cyritro.haascloudfingerprintlock.mywidgetview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyritro.haascloudfingerprintlock.R;

public class HandLeftView extends FrameLayout implements View.OnClickListener {
    private static final String TAG = "handview";
    private static final boolean DEBUG = false;
    
    public HandLeftView(Context context) {
        this(context, null);
    }
    
    public HandLeftView(Context context, AttributeSet attrs ){
        super(context,attrs);
        init(context);
    }
    
    
    private TextView tv_one, tv_two, tv_three, tv_four, tv_five;
    /**
     * 0 means no finger; 1 to 5 match the views one to five, from thumb to little finger by the
     * names getSelectFinger returns.
     */
    private int selected_finger = 0;
    private void init(Context c) {        
        // Attaches the layout to this view, so the five ids are found among its children.
        View v = View.inflate(c, R.layout.layout_left_handview, this);
        
        tv_one = (TextView)v.findViewById(R.id.one);
        tv_two = (TextView)v.findViewById(R.id.two);
        tv_three = (TextView)v.findViewById(R.id.three);
        tv_four = (TextView)v.findViewById(R.id.four);
        tv_five = (TextView)v.findViewById(R.id.five);   
        
        tv_one.setOnClickListener(this);
        tv_two.setOnClickListener(this); 
        tv_three.setOnClickListener(this); 
        tv_four.setOnClickListener(this); 
        tv_five.setOnClickListener(this);
        
        
    }
    

    @Override
    public void onClick(View v) {    
        // Clearing first removes the previous mark and resets the choice, so only the tapped
        // finger ends up with the icon.
        clearSelectFinger();
        switch (v.getId()) {
            case R.id.one:
                // The icon goes in the top drawable slot, above the label text.
                tv_one.setCompoundDrawablesWithIntrinsicBounds(
                        null,this.getResources().getDrawable(R.mipmap.ic_select),null,null );
                selected_finger = 1;
                break;
            case R.id.two:
                tv_two.setCompoundDrawablesWithIntrinsicBounds(
                        null,this.getResources().getDrawable(R.mipmap.ic_select),null,null );
                selected_finger = 2;
                break;
            case R.id.three:
                tv_three.setCompoundDrawablesWithIntrinsicBounds(
                        null,this.getResources().getDrawable(R.mipmap.ic_select),null,null );
                selected_finger = 3;
                break;
            case R.id.four:
                tv_four.setCompoundDrawablesWithIntrinsicBounds(
                        null,this.getResources().getDrawable(R.mipmap.ic_select),null,null );
                selected_finger = 4;
                break;
            case R.id.five:
                tv_five.setCompoundDrawablesWithIntrinsicBounds(
                        null,this.getResources().getDrawable(R.mipmap.ic_select),null,null );
                selected_finger = 5;
                break;
            default:
                break;
        }
    }
    
    public String getSelectFinger() {
        String sf = "";
        // Returns "" while the choice is 0, as after clearSelectFinger or before any tap.
        switch (selected_finger) {
            case 1:
                sf = "左手大拇指";
                break;
            case 2:
                sf = "左手食指";
                break;
            case 3:
                sf = "左手中指";
                break;
            case 4:
                sf = "左手无名指";
                break;
            case 5:
                sf = "左手小拇指";
                break;
         
        }
        return sf;
    }
    
    
    public void clearSelectFinger() {
        // Resource id 0 removes each drawable, and the choice then goes back to 0, so the view
        // reads as unselected.
        tv_one.setCompoundDrawablesWithIntrinsicBounds(0,0, 0,0 );
        tv_two.setCompoundDrawablesWithIntrinsicBounds(0,0, 0,0);
        tv_three.setCompoundDrawablesWithIntrinsicBounds(0,0, 0,0);
        tv_four.setCompoundDrawablesWithIntrinsicBounds(0,0, 0,0);
        tv_five.setCompoundDrawablesWithIntrinsicBounds(0,0, 0,0);     
        selected_finger = 0;
    }
    
    
   
}
