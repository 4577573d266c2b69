/*
 * Shows toasts built from the app's view_toast layout and keeps the last one in a static field, so
 * each new toast first cancels the one before. The overloads route through the two full showToast
 * methods, and showCallbackMessageToast picks between a server message and a fallback. The shared
 * toast is not synchronised and toasts need a looper, so calls belong on the main thread.
 */
package com.bravizo.doc88lib.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bravizo.doc88lib.R;

public class ToastUtils {

    /**
     * Only one toast is kept: each new one cancels the previous so rapid calls don't queue up.
     */
    private static Toast currentToast;

    public ToastUtils() {
    }

    /**
     * Created when the class loads, so it binds to the looper of that thread; first use should
     * happen on the main thread.
     */
    private static Handler handler = new Handler();

    public static void showToast(Context ctx, CharSequence msg) {
        ToastUtils.showToast(ctx, msg, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context ctx, CharSequence msg, int duration) {
        // Cancelling comes before the ctx check, so a call with a null ctx still dismisses the
        // previous toast without showing a new one.
        if (currentToast != null) {
            currentToast.cancel();
        }

        if (ctx != null) {

            // makeText sets up the toast and its duration; its default view is then replaced by
            // the inflated layout.
            currentToast = Toast.makeText(ctx, msg, duration);
            LayoutInflater l = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is inflated with no parent, so its root uses default layout parameters.
            View mView = l.inflate(R.layout.view_toast, null);

            currentToast.setView(mView);
            // The custom layout's TextView must use the framework id "message"; otherwise
            // findViewById returns null and setText throws.
            int id = Resources.getSystem().getIdentifier("message", "id", "android");
            TextView text = (TextView) currentToast.getView().findViewById(id);
            text.setText(msg);
            currentToast.show();
        }
    }

    /**
     * Follows the same steps as the overload above and also applies gravity to the text inside the
     * message view.
     */
    public static void showToast(Context ctx, CharSequence msg, int duration, int gravity) {
        if (currentToast != null) {
            currentToast.cancel();
        }

        if (ctx != null) {

            currentToast = Toast.makeText(ctx, msg, duration);
            LayoutInflater l = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View mView = l.inflate(R.layout.view_toast, null);

            currentToast.setView(mView);
            int id = Resources.getSystem().getIdentifier("message", "id", "android");
            TextView text = (TextView) currentToast.getView().findViewById(id);
            text.setGravity(gravity);
            text.setText(msg);
            currentToast.show();
        }
    }

    public static void showToast(Context ctx, int resid, int duration) {
        // ctx must not be null here, unlike the other overloads, which skip showing when it is.
        showToast(ctx, ctx.getResources().getString(resid), duration);
    }

    /**
     * Shows the message a server call returned; nothing is shown when it is empty.
     */
    public static void showCallbackMessageToast(Context ctx, String message) {
        showCallbackMessageToast(ctx, message, null);
    }

    /**
     * Shows the server message, or the fallback text when the message is empty.
     */
    public static void showCallbackMessageToast(Context ctx, String message, String fallback) {
        // For example, an empty message with fallback "Failed" shows "Failed"; when both are empty
        // or null, nothing is shown.
        String text = StringUtils.isNotEmpty(message) ? message : fallback;
        if (StringUtils.isNotEmpty(text)) {
            showToast(ctx, text);
        }
    }

    /**
     * Cancels whatever toast is current when it runs, reading it at run time rather than when
     * posted.
     */
    private static Runnable cancelRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentToast != null) {
                currentToast.cancel();
            }
        }
    };

}
