/*
 * Builds an input dialog from settings collected in Builder: create inflates the layout, fills in
 * the title, initial text and button labels and colours, and hides any button left without text.
 * The positive button runs the typed text through StringUtils.processName and checkName. On
 * success it hides the keyboard and passes the checked name to the DialogInputListener; on failure
 * it shows the error as a toast and puts the trimmed text back in the field. The dialog's own
 * dismiss also hides the keyboard, using the EditText that create registers through
 * setInputEditText.
 */
package com.bravizo.lib.dialog;

import android.app.Dialog;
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

/**
 * Dialog with a text input and confirm / cancel buttons.
 */
public class InputDialog extends Dialog {
    /**
     * Field whose keyboard is hidden on dismiss; it stays null, and dismiss skips the hide, until
     * setInputEditText is called.
     */
    private EditText inputEditText;
    private Context context;

    public InputDialog(Context context, int theme) {
        super( context, theme );
        this.context = context;
    }

    public InputDialog(Context context) {
        super(context);
        this.context = context;
    }

    public void setInputEditText( EditText editText ){
        this.inputEditText = editText;
    }

    /**
     * Hides the keyboard before closing the window when an input field is registered; without one
     * it only closes.
     */
    @Override
    public void dismiss() {
        if( inputEditText != null )
            CommonUtils.hideKeyboard( context , inputEditText );
        super.dismiss();
    }

    /**
     * Collects texts, colours and listeners without touching any view until create, so the setters
     * can be called in any order and a later call replaces an earlier one.
     */
    public static class Builder {
        private String message;
        private String title;
        private String positiveButtonText;
        private String negativeButtonText;
        private String inputText;
        private View contentView;
        /**
         * Colour resource ids, with 0 meaning unset; create resolves them through
         * getResources().getColor, so a raw ARGB value must not be passed.
         */
        private int positiveButtonTextColor;
        private int negativeButtonTextColor;
        private DialogInputListener positiveButtonClickListener;

        private OnClickListener negativeButtonClickListener;

        private Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Set the Dialog message from String
         *
         * @param title
         * @return
         */
        public Builder setMessage(String title) {
            this.message = title;
            return this;
        }

        /**
         * Set the Dialog message from resource
         *
         * @param
         * @return
         */
        public Builder setMessage(int title) {
            // getText returns a CharSequence; the cast to String holds for plain string resources,
            // not for styled ones.
            this.message = (String) context.getText( title );
            return this;
        }

        /**
         * Set the Dialog title from resource
         *
         * @param title
         * @return
         */
        public Builder setTitle(int title) {
            this.title = (String) context.getText( title );
            return this;
        }

        /**
         * Set the Dialog title from String
         *
         * @param title
         * @return
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }


        /**
         * Set the initial input text from resource
         *
         * @param width
         * @return
         */
        public Builder setInput(int width) {
            // The int is a string resource id giving the text placed in the input field when
            // create runs.
            this.inputText = (String) context.getText( width );
            return this;
        }

        public Builder setInput( String text) {
            this.inputText = text;
            return this;
        }

        /**
         * Set a custom content view for the Dialog.
         *
         * @param v
         * @return
         */
        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        /**
         * Set the positive button resource and it's listener
         *
         * @param positiveButtonText
         * @return
         */
        public Builder setPositiveButton(int positiveButtonText, DialogInputListener listener) {
            this.positiveButtonText = (String) context.getText( positiveButtonText );
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setPositiveButton( String positiveButtonText, DialogInputListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        /**
         * Set the negative button resource and it's listener
         *
         * @param negativeButtonText
         * @return
         */
        public Builder setNegativeButton(int negativeButtonText,
                                         OnClickListener listener) {
            this.negativeButtonText = (String) context.getText( negativeButtonText );
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton( String negativeButtonText,
                                         OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButtonColor( int color ) {
            this.negativeButtonTextColor = color;
            return this;
        }

        public Builder setPositiveButtonColor( int color ) {
            this.positiveButtonTextColor = color;
            return this;
        }

        public InputDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            // instantiate the dialog with the custom Theme
            final InputDialog dialog = new InputDialog( context, R.style.my_dialog );
            final View layout = inflater.inflate( R.layout.dialog_input_confir, null );
            dialog.setContentView( layout );
            // Registers the field so the dialog's dismiss can hide the keyboard for it.
            dialog.setInputEditText(layout.findViewById( R.id.input ));
            if (this.title != null) {
                ((TextView) layout.findViewById( R.id.title ))
                        .setText( this.title );
            }
            // A null inputText leaves the field with whatever text the layout defines.
            if( inputText != null ){
                ((EditText) layout.findViewById( R.id.input ))
                        .setText( this.inputText );
            }

            if (positiveButtonText != null) {
                ((TextView) layout.findViewById( R.id.positiveButton ))
                        .setText( positiveButtonText );
                // 0 keeps the layout's own colour; resource ids are never 0, so any colour set
                // through the builder passes this test.
                if( positiveButtonTextColor != 0 ){
                    ((TextView) layout.findViewById( R.id.positiveButton ))
                            .setTextColor( context.getResources().getColor( positiveButtonTextColor ) );
                }
                // Without a positive listener the button still shows its label but gets no click
                // handler.
                if (positiveButtonClickListener != null) {
                    layout.findViewById( R.id.positiveButton )
                            .setOnClickListener( new View.OnClickListener() {
                                public void onClick(View v) {
                                    // The raw text is first normalised by processName, and
                                    // checkName then validates it, using the allowed-characters
                                    // message from resources as its error text.
                                    String newName = StringUtils.processName(((EditText) layout.findViewById( R.id.input )).getText().toString());
                                    StringUtils.checkName(newName,  context.getString(R.string.rename_valid_char), new StringUtils.OnCheckNameCallback() {
                                        @Override
                                        public void onSuccess(String newName) {
                                            CommonUtils.hideKeyboard( context , ((EditText) layout.findViewById( R.id.input )));
                                            if( positiveButtonClickListener != null )
                                                positiveButtonClickListener.onClick( dialog, DialogInterface.BUTTON_POSITIVE, newName );
                                        }

                                        @Override
                                        public void onFailure(String errInfo) {
                                            ToastUtils.showToast( context, errInfo );
                                            // Rewrites the field with the trimmed name and moves
                                            // the cursor to its end, so " ab " becomes "ab" with
                                            // the cursor at 2.
                                            String trimed = newName.trim();
                                            ((EditText) layout.findViewById( R.id.input )).setText( trimed );
                                            ((EditText) layout.findViewById( R.id.input )).setSelection( trimed.length() );
                                        }

                                    });
                                }
                            } );
                }
            } else {
                // if no confirm button just set the visibility to GONE
                layout.findViewById( R.id.positiveButton ).setVisibility(
                        View.GONE );
            }
            // set the cancel button
            if ( negativeButtonText != null  ) {
                ((TextView) layout.findViewById( R.id.negativeButton ))
                        .setText( negativeButtonText );
                if( negativeButtonTextColor != 0 ){
                    ((TextView) layout.findViewById( R.id.negativeButton ))
                            .setTextColor( context.getResources().getColor( negativeButtonTextColor ) );
                }
                // Without a negative listener the button shows its label but has no click handler;
                // with one, the keyboard is hidden and the listener gets BUTTON_NEGATIVE, while
                // closing the dialog is left to it.
                if (negativeButtonClickListener != null ) {
                    layout.findViewById( R.id.negativeButton )
                            .setOnClickListener( new View.OnClickListener() {
                                public void onClick(View v) {
                                    CommonUtils.hideKeyboard( context , ((EditText) layout.findViewById( R.id.input )));
                                    negativeButtonClickListener.onClick( dialog, DialogInterface.BUTTON_NEGATIVE );
                                }
                            } );
                }
            } else {
                // if no cancel button just set the visibility to GONE
                layout.findViewById( R.id.negativeButton ).setVisibility(
                        View.GONE );
            }


            dialog.setContentView( layout );
            return dialog;
        }
    }

    /**
     * Positive-button callback: receives the dialog, DialogInterface.BUTTON_POSITIVE and the name
     * that passed checkName.
     */
    public interface DialogInputListener{
        void onClick(DialogInterface dialog, int which, String input);
    }
}
