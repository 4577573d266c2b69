/*
 * A password prompt built through its Builder. create() inflates the layout, sets the title when
 * one was given, and makes the close button dismiss. It wires the confirm button only if a confirm
 * listener was set. On confirm the dialog is dismissed, the typed text goes to the submit
 * listener, and then the confirm listener receives the clicked view.
 */
package com.bravizo.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravizo.lib.R;

public class PasswordDialog extends Dialog {

    public PasswordDialog(Context context) {
        super(context);
    }

    public PasswordDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;

        private String title;
        private String book_list_id;
        private OnSubmitListener submitListener;
        private View.OnClickListener confirmListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setBookListId(String bid){
            this.book_list_id = bid;
            return this;
        }

        public Builder setOnConfirmClickListener(View.OnClickListener listener) {
            confirmListener = listener;
            return this;
        }

        public Builder setSpi(OnSubmitListener spi) {
            this.submitListener = spi;
            return this;
        }

        public PasswordDialog create() {
            // The dialog uses the my_dialog theme rather than the default.
            final PasswordDialog dialog = new PasswordDialog(context, R.style.my_dialog);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View finalLayout = inflater.inflate(R.layout.dialog_book_list_password, null);
            // Without a title the layout's own text stays.
            if(null != title)   ((TextView)finalLayout.findViewById(R.id.dialog_book_list_password_title)).setText(title);
            finalLayout.findViewById(R.id.dialog_book_list_password_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // Without a confirm listener the button gets no handler from here; with one, a submit
            // listener must also be set, since it is called without a null check.
            if(null != confirmListener) {
                finalLayout.findViewById(R.id.dialog_book_list_password_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The EditText is read after dismiss, through the captured layout, and its
                        // text may be empty.
                        submitListener.onSubmit(((EditText)finalLayout.findViewById(R.id.dialog_book_list_password_input)).getText().toString());
                        confirmListener.onClick(v);
                    }
                });
            }
            dialog.setContentView(finalLayout);

            return dialog;
        }
    }

    /**
     * Receives the typed text exactly as entered, before the confirm listener runs.
     */
    public interface OnSubmitListener{
        public void onSubmit(String result);
    }
}
