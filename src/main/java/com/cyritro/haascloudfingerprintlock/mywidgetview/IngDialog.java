/*
 * A title-less dialog whose only content is an indeterminate ProgressBar built in code.
 */
package com.cyritro.haascloudfingerprintlock.mywidgetview;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * 正在处理的Dialog: a plain dialog showing a spinning ProgressBar while the lock or the server is
 * being waited for. The base classes show and dismiss it.
 */
public class IngDialog extends Dialog {

    public IngDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
        // Only touches outside are blocked here; the back key follows Dialog's own cancelable
        // setting.
        setCanceledOnTouchOutside(false);
    }
}
