/*
 * Builds a one-field text input dialog on top of BaseDialog. Builder collects the title, preset
 * text, button labels, colors and listeners, and create inflates the layout, fills it and wires
 * the buttons. The confirm button runs the current text through StringUtils.checkName: on success
 * it hides the keyboard and calls DialogInputListener, and on failure it shows the message and
 * puts back the trimmed text. Neither button closes the dialog by itself, so listeners call
 * dismiss, which hides the keyboard for the field registered with setInputView.
 */
package com.bravizo.doc88lib.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravizo.doc88lib.R;
import com.bravizo.doc88lib.util.StringUtils;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.CommonUtils;

public class InputDialog extends BaseDialog {

    /**
     * create sets this to the layout's input field; when it is null, dismiss skips hiding the
     * keyboard.
     */
    private EditText inputView;
    public InputDialog(Context context) {
        super(context);
    }

    public InputDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setInputView(EditText editText) {
        this.inputView = editText;
    }
    /**
     * The keyboard is hidden before the base dismiss, which then restores the status bar and
     * closes the window.
     */
    @Override
    public void dismiss() {
        if(inputView != null) {
            CommonUtils.hideKeyboard(this.hostContext, inputView);
        }
        super.dismiss();
    }
    /**
     * The callback for the confirm button. From create, which is DialogInterface.BUTTON_POSITIVE
     * and inputValue is the field text as read when the button was tapped.
     */
    public interface DialogInputListener {
        public void onClick(DialogInterface dialog, int which, String inputValue);
    }
    /**
     * Only stores settings. Nothing is inflated until create, and each create call builds a new
     * dialog from the current settings.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String positiveButtonText;
        private String negativeButtonText;
        private String inputContent;
        private View contentView;
        /**
         * These are color resource ids; 0 means no override, and create passes any non-zero value
         * to Resources.getColor.
         */
        private int negativeButtonTextColor;
        private int positiveButtonTextColor;
        private DialogInputListener positiveButtonClickListener;
        private DialogInterface.OnClickListener
                negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }
        public Builder setMessage(int message) {
            this.message = (String) context.getText(message);
            return this;
        }
        public Builder setTitle(int title) {
            this.title = (String) context.getText(title);
            return this;
        }
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }
        public Builder setInputContent(String content) {
            this.inputContent = content;
            return this;
        }
        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }
        /**
         * The int overloads resolve the label from a string resource through the builder's context
         * at the moment they are called.
         */
        public Builder setPositiveButton(int positiveButtonText,
                                         DialogInputListener listener) {
            this.positiveButtonText = (String) context
                    .getText(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }
        public Builder setPositiveButton(String positiveButtonText,
                                         DialogInputListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }
        public Builder setNegativeButton(int negativeButtonText,
                                         android.content.DialogInterface.OnClickListener listener) {
            this.negativeButtonText = (String) context
                    .getText(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }
        public Builder setNegativeButton(String negativeButtonText,
                                         android.content.DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }
        public Builder setNegativeButtonColor(int color) {
            negativeButtonTextColor = color;
            return this;
        }
        public Builder setPositiveButtonColor(int color) {
            positiveButtonTextColor = color;
            return this;
        }
        /**
         * Returns the dialog without showing it, so the caller still has to call show.
         */
        public InputDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final InputDialog dialog = new InputDialog(context,
                    R.style.my_dialog);
            final View layout = inflater.inflate(R.layout.dialog_input_confir,
                    null);
            dialog.setContentView(layout);
            // Registering the field lets dismiss hide the keyboard no matter which path closes the
            // dialog.
            final EditText inputView = layout.findViewById(R.id.input);
            dialog.setInputView(inputView);
            // set the dialog title
            if (title != null) {
                ((TextView) layout.findViewById(R.id.title)).setText(title);
            }
            // Preset text fills the field; with no preset, the layout's own content stays.
            if(inputContent != null) {
                ((EditText) layout.findViewById(R.id.input)).setText(inputContent);
            }
            // set the confirm button
            if (positiveButtonText != null) {
                ((TextView) layout.findViewById(R.id.positiveButton))
                        .setText(positiveButtonText);
                // Zero skips the override, so the layout's default text color stays.
                if (positiveButtonTextColor != 0) {
                    ((TextView) layout.findViewById(R.id.positiveButton))
                            .setTextColor(context.getResources().getColor(
                                    positiveButtonTextColor));
                }
                // With a label but no listener, the button is visible but does nothing when
                // tapped.
                if (positiveButtonClickListener != null) {
                    layout.findViewById(R.id.positiveButton)
                            .setOnClickListener(
                                    new View.OnClickListener() {
                                        public void onClick(View v) {
                                            // The text is read at tap time, so any edits made
                                            // after create are what gets validated.
                                            final String inputValue = ((EditText) layout.findViewById(R.id.input)).getText().toString();
                                            // The dialog stays open in both branches, so closing
                                            // it is up to the listener.
                                            StringUtils.checkName(inputValue, new StringUtils.OnCheckNameCallback() {
                                                @Override
                                                public void onSuccess(String newName) {
                                                    CommonUtils.hideKeyboard(context, (EditText) layout.findViewById(R.id.input));
                                                    // The keyboard is hidden first, then the listener
                                                    // receives the dialog itself so it can dismiss it.
                                                    positiveButtonClickListener
                                                            .onClick(
                                                                    dialog,
                                                                    DialogInterface.BUTTON_POSITIVE, inputValue);
                                                }

                                                @Override
                                                public void onFailure(String message) {
                                                    ToastUtils.showToast(context, message);
                                                    // Example: a rejected "  notes  " becomes "notes" in
                                                    // the field with the cursor placed after its fifth
                                                    // character.
                                                    String trim = inputValue.trim();
                                                    ((EditText) layout.findViewById(R.id.input)).setText(trim);
                                                    ((EditText) layout.findViewById(R.id.input)).setSelection(trim.length());
                                                }
                                            });
                                        }
                                    });
                }
            } else {
                // if no confirm button just set the visibility to GONE
                layout.findViewById(R.id.positiveButton).setVisibility(
                        View.GONE);
            }
            // set the cancel button
            if (negativeButtonText != null) {
                ((TextView) layout.findViewById(R.id.negativeButton))
                        .setText(negativeButtonText);
                if (negativeButtonTextColor != 0) {
                    ((TextView) layout.findViewById(R.id.negativeButton))
                            .setTextColor(context.getResources().getColor(
                                    negativeButtonTextColor));
                }
                // As with confirm, a label without a listener gives a visible button with no click
                // action.
                if (negativeButtonClickListener != null) {
                    layout.findViewById(R.id.negativeButton)
                            .setOnClickListener(
                                    new View.OnClickListener() {
                                        public void onClick(View v) {
                                            // The keyboard is hidden before the listener runs, so
                                            // it is gone even if the listener leaves the dialog
                                            // open.
                                            CommonUtils.hideKeyboard(context, (EditText) layout.findViewById(R.id.input));
                                            negativeButtonClickListener
                                                    .onClick(
                                                            dialog,
                                                            DialogInterface.BUTTON_NEGATIVE);
                                        }
                                    });
                }
            } else {
                // if no cancel button just set the visibility to GONE
                layout.findViewById(R.id.negativeButton).setVisibility(
                        View.GONE);
            }
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
