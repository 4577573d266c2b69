/*
 * Passes upload and Wi-Fi transfer broadcasts to UploadListener calls. The three upload actions
 * read a serializable DownloadTask under "boxFileUpload" and skip the call when it is missing. The
 * Wi-Fi action forwards its "uploadFile" string without a check. Nothing is dispatched when there
 * is no listener.
 */
package com.bravizo.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bravizo.lib.model.db.DownloadTask;

public class UploadReceiver extends BroadcastReceiver {
    /**
     * Assigned only by the constructor; while it is null, every broadcast is ignored.
     */
    UploadListener listener;

    public UploadReceiver(UploadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != listener) {
            // Actions are literal strings matched case-sensitively, so senders must use exactly
            // these spellings, including the mixed-case "Failure" suffix.
            if ("com.bravizo.lib.LOCAL_DOC_UPLOADING_PROGRESS".equals(intent.getAction())) {
                DownloadTask doc = (DownloadTask)intent.getSerializableExtra("boxFileUpload");
                if(null != doc){
                    listener.onUploadFinished(doc);
                }
            }else  if ("com.bravizo.lib.LOCAL_DOC_UPLOADING_FINISH".equals(intent.getAction())) {
                DownloadTask doc = (DownloadTask)intent.getSerializableExtra("boxFileUpload");
                if(null != doc){
                    listener.onUploadFailed(doc);
                }
            }else  if ("com.bravizo.lib.LOCAL_DOC_UPLOADING_Failure".equals(intent.getAction())) {
                DownloadTask doc = (DownloadTask)intent.getSerializableExtra("boxFileUpload");
                if(null != doc){
                    listener.onUploadProgress(doc);
                }
            }else if ("com.bravizo.lib.WIFI_UPLOAD_FILE_RECEIVE_FINISH".equals(intent.getAction())) {
                String uploadFile = intent.getStringExtra("uploadFile");
                // The string is forwarded as received and is null when the broadcast has no
                // "uploadFile" extra.
                listener.onWifiFileReceived(uploadFile);
            }
        }
    }

    public interface UploadListener {
        void onWifiFileReceived(String uploadFile);
        void onUploadProgress(DownloadTask boxFileUpload);
        void onUploadFinished(DownloadTask boxFileUpload);
        void onUploadFailed(DownloadTask boxFileUpload);
    }
}
