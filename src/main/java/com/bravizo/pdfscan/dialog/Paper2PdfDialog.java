/*
 * Modal dialog offering up to three actions, built through a nested Builder that stores click
 * listeners and wires them to buttons in the dialog_paper2pdf layout when create() is called. Each
 * wired button forwards the click to its listener with the dialog and a distinct button code, then
 * dismisses the dialog.
 */
package com.bravizo.pdfscan.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.bravizo.doc88lib.dialog.BaseDialog;
import com.bravizo.pdfscan.R;

public class Paper2PdfDialog extends BaseDialog {

    public Paper2PdfDialog(Context context) {
        super(context);
    }

    /**
     * Used by Builder.create with R.style.my_dialog.
     */
    public Paper2PdfDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        /**
         * A listener left null means the matching button gets no click handler at all, so tapping
         * it does nothing.
         */
        private DialogInterface.OnClickListener negativeButtonClickListener;
        private DialogInterface.OnClickListener oponVipClickListener;
        private DialogInterface.OnClickListener oponLatterClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Each setter returns the builder, so calls can be chained before create().
         */
        public Builder setNegativeButton(
                DialogInterface.OnClickListener listener) {
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setOpenVipClickListener(DialogInterface.OnClickListener listener) {
            this.oponVipClickListener = listener;
            return this;
        }

        public Builder setOpenLatterClickListener(DialogInterface.OnClickListener listener) {
            this.oponLatterClickListener = listener;
            return this;
        }

        public Paper2PdfDialog create() {
            // Each call to create() builds a new dialog and inflates a fresh layout from the
            // stored listeners, so one builder can produce several dialogs.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final Paper2PdfDialog dialog = new Paper2PdfDialog(context, R.style.my_dialog);
            // create the custom dialog
            View layout = inflater.inflate(R.layout.dialog_paper2pdf, null);
            dialog.setContentView(layout);

            // set the negative button
            if (negativeButtonClickListener != null) {
                layout.findViewById(R.id.negativeButton).setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                // Passes DialogInterface.BUTTON_NEGATIVE as which; the listener
                                // runs before dismiss, so it can still use the dialog.
                                negativeButtonClickListener.onClick(dialog,
                                        DialogInterface.BUTTON_NEGATIVE);
                                dialog.dismiss();
                            }
                        });
            }
            if (oponVipClickListener != null){
                layout.findViewById(R.id.open_vip).setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                // The codes -4 here and -5 below differ from the platform button
                                // constants -1 to -3, which lets one listener shared by several
                                // buttons tell them apart by which.
                                oponVipClickListener.onClick(dialog,
                                        -4);
                                dialog.dismiss();
                            }
                        });
            }

            if (oponLatterClickListener != null){
                layout.findViewById(R.id.open_latter).setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                oponLatterClickListener.onClick(dialog,
                                        -5);
                                dialog.dismiss();
                            }
                        });
            }
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
