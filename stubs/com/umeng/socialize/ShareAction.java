// Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry serves. The platforms' own
// SDKs are not rebuilt: a share goes to Android's share sheet as text (title, description, link), and
// its start and result are reported to the listener on the main thread.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMShareListener listener;
    private String title;
    private String text;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.title = web.getTitle();
        this.text = join(web.getTitle(), web.getDescription(), web.toUrl());
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        this.title = image.getTitle();
        this.text = join(image.getTitle(), image.getDescription(), null);
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onStart(platform);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                if (title != null) intent.putExtra(Intent.EXTRA_SUBJECT, title);
                intent.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
                try {
                    activity.startActivity(Intent.createChooser(intent, title));
                } catch (RuntimeException e) {
                    if (listener != null) listener.onError(platform, e);
                    return;
                }
                // Here onResult only means the share sheet opened, even if the user backs out, and
                // onCancel is never called; Umeng's SDK reports onResult after the platform
                // confirms the share, and onCancel when the user cancels.
                if (listener != null) listener.onResult(platform);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            new Handler(Looper.getMainLooper()).post(run);
        }
    }

    private static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.length() == 0) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(part);
        }
        return sb.toString();
    }
}
