/*
 * Forwards two kinds of share broadcasts to a ShareListener. The first is an image-and-link share
 * whose extras are unpacked into strings plus a UMImage built from raw bytes. The second is a
 * plain text share with title, content and format. Broadcasts are dropped when there is no
 * listener, and other actions are ignored.
 */
package com.bravizo.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bravizo.reader.broadcast.DownloadActions;
import com.umeng.socialize.media.UMImage;

public class DocShareReceiver extends BroadcastReceiver {
    /**
     * Set once in the constructor; while it is null, onReceive drops every broadcast.
     */
    ShareListener listener;

    public DocShareReceiver(ShareListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != listener) {
            if (DownloadActions.DOC_READER_SHARE.equals(intent.getAction())) {
                String type = intent.getStringExtra("type");
                String platform = intent.getStringExtra("platform");
                String image_url = intent.getStringExtra("image_url");
                String url = intent.getStringExtra("url");
                String content = intent.getStringExtra("content");
                // The image bytes arrive in a nested Bundle under "image_bundle", keyed
                // "image_byte", not as a top-level extra.
                Bundle bundle = intent.getBundleExtra("image_bundle");
                //获取img数据
                byte[] img_data = bundle.getByteArray("image_byte");
                // The UMImage is built here, so the listener receives a ready media object rather
                // than raw bytes.
                UMImage mUMimage = new UMImage(context, img_data);
                String title = intent.getStringExtra("title");
                String private_password = intent.getStringExtra("private_password");
                listener.onShare(type, platform, image_url, url, content, mUMimage, title, private_password);
            }
            // This is a separate if, not an else; both checks run against the same action, and
            // only one matches while the two action constants differ.
            if (DownloadActions.DOC_READER_SHARE_TXT_STRING.equals(intent.getAction())) {
                String title = intent.getStringExtra("title");
                String content = intent.getStringExtra("content");
                String format = intent.getStringExtra("format");
                listener.onTxtShare(title, content, format);
            }
        }
    }

    public interface ShareListener {
        void onShare(String type, String platform, String image_url, String url, String content, UMImage mUMimage, String title, String private_password);

        void onTxtShare(String title, String content, String format);
    }
}
