/*
 * Builds a themed update prompt from the dialog_update layout. The Builder collects a message, a
 * version text and a size text, plus positive and negative listeners. create() inflates the
 * layout, fills only the text views whose values were given and wires only the buttons that have
 * listeners. Each wired button calls its listener with the dialog and the matching DialogInterface
 * button constant, then dismisses.
 */
package com.bravizo.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bravizo.lib.R;

public class UpdateDialog extends Dialog {

    public UpdateDialog(Context context) {
        super(context);
    }

    public UpdateDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Helper class for creating a custom dialog
     */
    public  static class Builder {

        private Context context;
        /**
         * update_version and update_size are filled only by setVersion and setSize, which return
         * void, so they must be called as separate statements before create().
         */
        private String update_version;
        private String update_size;
        private String message;
        private String title;
        private View contentView;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Set the Dialog message from String
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Set the Dialog message from resource
         */
        public Builder setMessage(int message) {
            // The resource is resolved to a plain String at call time through the builder's
            // context, so any styling in the resource text is dropped.
            this.message = context.getText(message).toString();
            return this;
        }

        /**
         * Set the Dialog title from resource
         */
        public Builder setTitle(int title) {
            this.title = context.getText(title).toString();
            return this;
        }

        /**
         * Set the Dialog title from String
         */

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Set a custom content view for the Dialog
         */
        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        /**
         * Set the positive button listener
         */
        public Builder setPositiveButton(
                DialogInterface.OnClickListener listener) {
            this.positiveButtonClickListener = listener;
            return this;
        }

        /**
         * Set the negative button listener
         */
        public Builder setNegativeButton(
                DialogInterface.OnClickListener listener) {
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * Create the custom dialog
         */
        public UpdateDialog create() {
            // Each call builds a new dialog and inflates a fresh layout, so one Builder can
            // produce several independent dialogs that share the same listeners.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final UpdateDialog dialog = new UpdateDialog(context, R.style.my_dialog);
            View layout = inflater.inflate(R.layout.dialog_update, null);
            dialog.setContentView(layout);
            // set the confirm button

            if (positiveButtonClickListener != null) {

                // Without a positive listener the button gets no click handler at all, so tapping
                // it neither notifies anyone nor dismisses the dialog.
                layout.findViewById(R.id.positiveButton).setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                // The listener runs before dismiss(), so it still sees the dialog
                                // showing.
                                positiveButtonClickListener.onClick(dialog,
                                        DialogInterface.BUTTON_POSITIVE);
                                dialog.dismiss();
                            }
                        });
            }

            // The same rule as the positive button applies: with no listener the negative button
            // stays inert.
            if (negativeButtonClickListener != null) {
                layout.findViewById(R.id.negativeButton).setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                negativeButtonClickListener.onClick(dialog,
                                        DialogInterface.BUTTON_NEGATIVE);
                                dialog.dismiss();
                            }
                        });
            }
            // set the content message
            if (message != null) {
                ((TextView) layout.findViewById(R.id.message)).setText(message);
            }

            // Null fields leave the layout's own text in place, so a builder without setVersion or
            // setSize shows whatever dialog_update defines.
            if (update_version != null) {
                ((TextView) layout.findViewById(R.id.update_version)).setText(update_version);
            }

            if (update_size != null) {
                ((TextView) layout.findViewById(R.id.update_size)).setText(update_size);
            }

            dialog.setContentView(layout);
            return dialog;
        }

        /**
         * Must run before create(); values set afterwards do not reach a dialog that is already
         * built.
         */
        public void setVersion(String version) {
            this.update_version = version;
        }

        public void setSize(String size) {
            this.update_size = size;
        }
    }
}
