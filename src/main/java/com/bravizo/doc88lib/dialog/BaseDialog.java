/*
 * A dialog that keeps its host context so that, on dismiss, a BaseActivity host gets its light
 * status bar restored.
 */
package com.bravizo.doc88lib.dialog;

import android.app.Dialog;
import android.content.Context;

import com.bravizo.doc88lib.BaseActivity;
import com.bravizo.doc88lib.util.StatusBarUtils;

public class BaseDialog extends Dialog {
    protected Context hostContext;
    public BaseDialog(Context context) {
        super(context);
        this.hostContext = context;
    }
    public BaseDialog(Context context, int theme) {
        super(context, theme);
        this.hostContext = context;
    }
    @Override
    public void dismiss() {
        // Any other context, including a wrapper around an activity, skips the status bar step.
        if(hostContext instanceof BaseActivity) {
            StatusBarUtils.setLightStatusBar((BaseActivity)hostContext, true);
        }
        super.dismiss();
    }
}
