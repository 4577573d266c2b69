/*
 * Builds a themed prompt from a fixed layout. Builder collects texts, colours, listeners and the
 * HD flag through chained setters. create() then inflates the layout, fills or hides each view
 * through bindText and bindButton, and sets the layout as the new dialog's content. Every create()
 * call inflates a fresh layout and makes a new dialog from the builder's current values, so one
 * builder can produce several dialogs.
 */
package com.bravizo.doc88lib.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bravizo.doc88lib.R;

/**
 * Prompt with a title, a message and up to two buttons, built through Builder. A part that is not
 * set is hidden. Button listeners get the dialog and close it themselves; a button without a
 * listener just closes the dialog.
 */
public class CommonDialog extends BaseDialog {

    public CommonDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String positiveButtonText;
        private String negativeButtonText;
        /**
         * Colour resource ids stay 0 until a setter is called, and bindText reads 0 as "leave the
         * layout's colour".
         */
        private int positiveButtonTextColor;
        private int negativeButtonTextColor;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;
        /**
         * False unless setIsHD is called, so text keeps the layout's sizes by default.
         */
        private boolean isHD;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * HD (tablet) builds show the dialog with larger text.
         */
        public Builder setIsHD(boolean isHD) {
            this.isHD = isHD;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = text;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = text;
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * @param color colour resource id; 0 keeps the layout's colour
         */
        public Builder setPositiveButtonColor(int color) {
            this.positiveButtonTextColor = color;
            return this;
        }

        /**
         * @param color colour resource id; 0 keeps the layout's colour
         */
        public Builder setNegativeButtonColor(int color) {
            this.negativeButtonTextColor = color;
            return this;
        }

        public CommonDialog create() {
            // The dialog is made before the buttons are bound because their click handlers capture
            // it, either to pass it to the listener or to dismiss it.
            final CommonDialog dialog = new CommonDialog(context, R.style.my_dialog);
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_common, null);
            // Title and message pass colour 0, so they always keep the layout's colours.
            bindText(layout.findViewById(R.id.title), title, 0);
            bindText(layout.findViewById(R.id.message), message, 0);
            bindButton(dialog, layout.findViewById(R.id.positiveButton), positiveButtonText,
                    positiveButtonTextColor, positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
            bindButton(dialog, layout.findViewById(R.id.negativeButton), negativeButtonText,
                    negativeButtonTextColor, negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
            dialog.setContentView(layout);
            return dialog;
        }

        /**
         * A null text hides the view with GONE, so it takes no space, and skips colour and size;
         * an empty string still shows the view. The HD scaling multiplies the current pixel size,
         * e.g. 16px becomes 22.4px.
         */
        private void bindText(TextView view, String text, int color) {
            if (text == null) {
                view.setVisibility(View.GONE);
                return;
            }
            view.setText(text);
            if (color != 0) {
                view.setTextColor(ContextCompat.getColor(context, color));
            }
            if (isHD) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() * 1.4f);
            }
        }

        /**
         * The click handler is set even when a null text has hidden the button. which is
         * BUTTON_POSITIVE or BUTTON_NEGATIVE, so one listener shared by both buttons can tell
         * which one was tapped.
         */
        private void bindButton(final CommonDialog dialog, TextView button, String text, int color,
                                final DialogInterface.OnClickListener listener, final int which) {
            bindText(button, text, color);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}
