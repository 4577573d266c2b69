/*
 * Relays font download broadcasts to a listener: onReceive matches the intent action against three
 * download actions and passes the "font_style" extra to the matching callback, ignoring any other
 * action.
 */
package com.bravizo.reader.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bravizo.reader.broadcast.DownloadActions;

public class FontDownloadReceiver extends BroadcastReceiver {

    /**
     * Set once by the constructor; it must be non-null before any matching broadcast arrives,
     * since onReceive calls it unchecked.
     */
    FontDownloadListener mListener;
    public FontDownloadReceiver(FontDownloadListener listener){
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling equals on the constant means an intent with a null action falls through every
        // branch instead of throwing.
        if (DownloadActions.SET_DOWNLOAD_FONT_PROGRESS.equals(intent.getAction())) {
            // A missing extra yields null, which is handed to the listener as is.
            String fontStyle = intent.getStringExtra("font_style");
            mListener.onFontDownloadProgress(fontStyle);
        } else if (DownloadActions.DOWNLOAD_FONT_FINISH.equals(intent.getAction())) {
            String fontStyle = intent.getStringExtra("font_style");
            mListener.onFontDownloadFinish(fontStyle);
        } else if (DownloadActions.DOWNLOAD_FONT_ERROR.equals(intent.getAction())) {
            String fontStyle = intent.getStringExtra("font_style");
            mListener.onFontDownloadError(fontStyle);
        }
    }


    public interface FontDownloadListener {
        void onFontDownloadProgress(String fontStyle);

        void onFontDownloadError(String fontStyle);

        void onFontDownloadFinish(String fontStyle);
    }
}
