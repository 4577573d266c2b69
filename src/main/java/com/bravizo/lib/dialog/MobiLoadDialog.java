/*
 * Shows a centered loading dialog that the user can neither cancel with back nor dismiss by
 * touching outside, so whatever code shows it must also dismiss it.
 */
package com.bravizo.lib.dialog;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;

import com.bravizo.lib.R;

public class MobiLoadDialog extends BaseBottomDialogFragment {
    @Override
    protected void initDialog(Dialog dialog) {
        super.initDialog(dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_mobi_load;
    }

    @Override
    public int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    public void initView(View view) {
    }
}
