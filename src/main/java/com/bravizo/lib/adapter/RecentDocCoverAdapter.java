/*
 * Binds DocumentRecord rows into the ite_list_recent layout with swiping switched off. Each row
 * shows the record's file name and formatted size, sets the date view visible with empty text, and
 * hides the page view. The icon view is handed to DocIconHelper together with the record's remote
 * URL, user id and author.
 */
package com.bravizo.lib.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bravizo.doc88lib.diyview.SwipeLayout;
import com.bravizo.doc88lib.util.FileUtils2;
import com.bravizo.lib.R;
import com.bravizo.lib.model.db.DocumentRecord;
import com.bravizo.lib.utils.DocIconHelper;

import java.util.List;

public class RecentDocCoverAdapter extends BaseQuickAdapter<DocumentRecord, BaseViewHolder> {

    private Context context;

    public RecentDocCoverAdapter(Context context, List<DocumentRecord> data) {
        super(R.layout.ite_list_recent, data);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, DocumentRecord item) {
        SwipeLayout swipeLayout = (SwipeLayout) helper.getView(R.id.swipe_layout);
        // Swiping is disabled again on every bind, since the same SwipeLayout view is reused
        // across rows.
        swipeLayout.setSwipeEnable(false);

        helper.setText(R.id.recent_doc_list_title, item.getFileNameValue()); // 文件名
        helper.setText(R.id.recent_doc_list_size, "大小：" + FileUtils2.formatSize(item.getFileSizeValue()));  // 文件大小
        if (item.getCloudIdValue() != null) {
            if (!item.getCloudIdValue().equals("")) {
            }
        }
        helper.setText(R.id.recent_doc_list_date, ""); // 不显示修改时间
        helper.setGone(R.id.recent_doc_list_date, true);
        helper.setGone(R.id.recent_doc_list_page, false);
        ImageView iv = (ImageView) helper.getView(R.id.recent_doc_list_image);
        DocIconHelper.setDocIcon(context, iv, item.getRemoteUrlValue(), item.getUserIdValue(), item.getAuthorValue());
    }

    /**
     * After this call the field is null, and any later bind passes null as the context to
     * DocIconHelper.
     */
    public void releaseContext() {
        context = null;
    }
}
