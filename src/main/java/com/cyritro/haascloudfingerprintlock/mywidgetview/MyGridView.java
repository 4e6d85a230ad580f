/*
 * Adds no behaviour to GridView: each constructor passes straight through, so the view can be
 * built in code or inflated from XML with or without a default style.
 */
package com.cyritro.haascloudfingerprintlock.mywidgetview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView of the lock manager pages. It keeps GridView's own measuring, so it takes the size its
 * layout gives it, and the pages size the cells from that.
 */
public class MyGridView extends GridView {

    public MyGridView(Context context) {
        super(context);
    }

    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
