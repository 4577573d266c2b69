/*
 * Builds a themed login dialog from the dialog_login layout. The Builder keeps a context and a
 * caller listener. create() inflates the layout and wires two buttons: a cancel button that only
 * dismisses, and a weixin button that logs an analytics event, notifies the listener and then
 * dismisses.
 */
package com.bravizo.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.bravizo.lib.R;
import com.umeng.analytics.MobclickAgent;

public class LoginDialog extends Dialog {

    public LoginDialog(Context context) {
        super(context);
    }

    /**
     * 微信登录dialog
     */

    public LoginDialog(Context context, int theme) {
        super(context, theme);
    }

    public  static class Builder {
        private Context context;
        private DialogInterface.OnClickListener wxLoginButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The listener is required, because the weixin click handler calls it unconditionally, so
         * set it before the dialog is shown.
         */
        public Builder setWxLoginListener(DialogInterface.OnClickListener listener) {
            this.wxLoginButtonClickListener = listener;
            return this;
        }

        public LoginDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final LoginDialog dialog = new LoginDialog(context, R.style.my_dialog);
            View layout = inflater.inflate(R.layout.dialog_login, null);
            dialog.setContentView(layout);

            //取消按钮
            layout.findViewById(R.id.negativeButton).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

            //微信登录
            layout.findViewById(R.id.dialog_login_weixin_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(context, "LOGIN_WEIXIN_BTN_CLICK");
                    // The listener receives a null dialog and a which of 0, so it must not rely on
                    // either argument; dismissal happens only after it returns.
                    wxLoginButtonClickListener.onClick(null, 0);
                    dialog.dismiss();
                }
            });

            dialog.setContentView(layout);
            return dialog;
        }
    }
}
