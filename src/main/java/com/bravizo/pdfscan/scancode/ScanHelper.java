package com.bravizo.pdfscan.scancode;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Simple listener used to finish the activity when a dialog is clicked or cancelled.
 *
 */
public final class ScanHelper implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    private final Activity activityToFinish;

    public ScanHelper(Activity activityToFinish) {
        this.activityToFinish = activityToFinish;
    }

    /**
     * Back press or outside tap cancels the dialog, and this ends the activity the same way a
     * button click does.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        run();
    }

    /**
     * Any button closes the activity; the button index is ignored.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        run();
    }

    private void run() {
        activityToFinish.finish();
    }

}
