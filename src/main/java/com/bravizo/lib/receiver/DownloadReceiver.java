/*
 * Turns download and purchase broadcasts into DownloadListener calls, one branch per
 * DownloadActions action. The branches that carry a record read a serializable DocumentRecord
 * under "download_doc" and skip the call when it is absent. The request-download branch also logs
 * an analytics event before it notifies the listener. Every broadcast is dropped when no listener
 * was given.
 */
package com.bravizo.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bravizo.reader.broadcast.DownloadActions;
import com.bravizo.reader.model.db.DocumentRecord;
import com.umeng.analytics.MobclickAgent;

public class DownloadReceiver extends BroadcastReceiver {
    DownloadListener listener;

    public DownloadReceiver(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != listener) {
            if (DownloadActions.SHOW_DIALOG_REQUEST_DOWNLOAD_DOC.equals(intent.getAction())) {
                // The click event is logged with MobclickAgent before the listener runs, and
                // unlike the other branches the record is passed on even when it is null.
                MobclickAgent.onEvent(context, "DOC_DOWNLOAD_CLICK");
                listener.onDownloadClick((DocumentRecord) intent.getSerializableExtra("download_doc"));
            }else if (DownloadActions.HD_PAY_FINISH_DOWNLOAD_DOC.equals(intent.getAction())) {
                 DocumentRecord doc =  (DocumentRecord) intent.getSerializableExtra("download_doc");
                 String download_url=  intent.getStringExtra("download_url");
                if(null!=doc){
                    listener.onDownloadProgress(doc);
                }
            }else if (DownloadActions.SET_DOWNLOAD_DOC_PROGRESS.equals(intent.getAction())) {
                 DocumentRecord doc =  (DocumentRecord) intent.getSerializableExtra("download_doc");
                if(null!=doc){
                    listener.onDownloadProgress(doc);
                }
            }else if (DownloadActions.SET_DOWNLOAD_DOC_START.equals(intent.getAction())) {
                listener.onDownloadStart();
            }else if (DownloadActions.SET_DOWNLOAD_DOC_FINISH.equals(intent.getAction())) {
                DocumentRecord doc =  (DocumentRecord) intent.getSerializableExtra("download_doc");
                if(null!=doc){
                    listener.onDownloadFinish(doc);
                }
            }else if (DownloadActions.BUY_DOC_FINISH.equalsIgnoreCase(intent.getAction())) {
                // The default of -2 is what the listener receives when the broadcast has no
                // "result" extra.
                int result = intent.getIntExtra("result", -2);
                listener.onBuyResult(result);
            }else if (DownloadActions.INIT_DOWNLOAD_DOC_DATA.equalsIgnoreCase(intent.getAction())) {
                listener.onInitDownloadData();
            }else if (DownloadActions.SET_DOWNLOAD_DOC_PAUSE.equalsIgnoreCase(intent.getAction())) {
                DocumentRecord doc =  (DocumentRecord) intent.getSerializableExtra("download_doc");
                if(null!=doc){
                    listener.onDownloadPause(doc);
                }
            }
        }
    }

    /**
     * Each callback runs on the thread that delivers the broadcast.
     */
    public interface DownloadListener {
        void onDownloadProgress(DocumentRecord doc);

        void onBuyResult(int result);

        void onDownloadClick(DocumentRecord doc);
        void onDownloadPause(DocumentRecord doc);

        void onInitDownloadData();


        void onDownloadStart();

        void onDownloadFinish(DocumentRecord doc);

        void onDownloadUrlReady(String download_url, DocumentRecord doc);
    }
}
