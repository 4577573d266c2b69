/*
 * Binds DownloadTask rows into the upload-result list layout. It picks an icon from a folder flag
 * or from the category's ending, then sets the title. For non-folders it also fills format, size
 * and a progress bar driven by the task state. The list given to the constructor goes to the base
 * adapter and is also kept in a field. setItems replaces only that field.
 */
package com.bravizo.lib.adapter;

import android.content.Context;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bravizo.doc88lib.util.FileUtils2;
import com.bravizo.lib.R;
import com.bravizo.lib.model.db.DownloadTask;

import java.util.List;

public class UploadDocResultAdapter extends BaseQuickAdapter<DownloadTask, BaseViewHolder> {

    Context context;

    public static final int TYPE_FOLDER = 1;

    public static final int TYPE_FILE = 2;

    public static final int TYPE_UNKNOWN = 3;

    /**
     * Reference kept beside the base adapter's data; replacing it through setItems does not pass
     * the new list to the base class.
     */
    List<DownloadTask> items;

    public UploadDocResultAdapter(Context context, List<DownloadTask> items) {
        super(R.layout.ite_list_upload_doc_result, items);
        this.context = context;
        this.items = items;
    }

    /**
     * Swaps only the local reference; rows are still bound from whatever data the base adapter
     * holds.
     */
    public void setItems(List<DownloadTask> items) {
        this.items = items;
    }

    @Override
    protected void convert(BaseViewHolder helper, final DownloadTask item) {
        // An author value of exactly "1" marks a folder; the same test below decides which views
        // are shown. A null author counts as a file.
        if ("1".equals(item.getAuthor())) {//目录
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.wenjianjia_icon);
        } else {
            // The category is lowercased and tested against suffixes in order, first match wins,
            // so getCategory must not be null. For example, "Report.PDF" becomes "report.pdf" and
            // gets the pdf icon. No suffix here is an ending of another (e.g. "docx" does not end
            // with "doc"), so the order does not change the result.
            if (item.getCategory().toLowerCase().endsWith("pdf")) {
                helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_pdf);
            } else if (item.getCategory().toLowerCase().endsWith("azw")) {
                helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_azw);
            } else if (item.getCategory().toLowerCase().endsWith("caj")) {
                helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_caj);
            } else if (item.getCategory().toLowerCase().endsWith("md")) {
                helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_md);
            } else if (item.getCategory().toLowerCase().endsWith("azw3")) {
                helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_azw);
            } else if (item.getCategory().toLowerCase().endsWith("azw4")) {
                helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_azw);
            } else if (item.getCategory().toLowerCase().endsWith("mobi")) {
                helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_mobi);
            } else if (item.getCategory().toLowerCase().endsWith("epub")) {
                helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_epub);
            } else if (item.getCategory().toLowerCase().endsWith("xdf")) {
                helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_xdf);
            } else if (item.getCategory().toLowerCase().endsWith("doc")) {
                helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_word);
            } else if (item.getCategory().toLowerCase().endsWith("docx")) {
                helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_word);
            } else if (item.getCategory().toLowerCase().endsWith("xls")) {
                helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_xls);
            } else if (item.getCategory().toLowerCase().endsWith("xlsx")) {
                helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_xls);
            } else if (item.getCategory().toLowerCase().endsWith("ppt")) {
                helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_ppt);
            } else if (item.getCategory().toLowerCase().endsWith("pptx")) {
                helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_ppt);
            } else if (item.getCategory().toLowerCase().endsWith("txt")) {
                helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_txt);
            } else if (item.getCategory().toLowerCase().endsWith("jpg")) {
                helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_lib_middle_jpg);
            } else if (item.getCategory().toLowerCase().endsWith("jpeg")) {
                helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_lib_middle_jpg);
            } else if (item.getCategory().toLowerCase().endsWith("png")) {
                helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_lib_middle_jpg);
            } else {
                helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_lib_middle_unknown);
            }
        }
        helper.setText(R.id.boxfile_ite_title, item.getTitle());
        if ("1".equals(item.getAuthor())) {//如果是文件夹
            // In this holder setGone(id, true) makes the view visible and false makes it gone.
            // Folders show the op view as a gray right arrow and hide the file info, info and
            // selection circle.
            helper.setGone(R.id.boxfile_ite_op, true);
            helper.setImageResource(R.id.boxfile_ite_op, R.mipmap.icon_goto_arrow_right_gray);
            helper.setGone(R.id.boxfile_ite_file_info, false);
            helper.setGone(R.id.boxfile_ite_info, false);
            helper.setGone(R.id.boxfile_ite_select_box_front_circle, false);
        } else {
            // Files show the op view with the about icon and the file-info block, while the info
            // view stays hidden.
            helper.setGone(R.id.boxfile_ite_op, true);
            helper.setImageResource(R.id.boxfile_ite_op, R.mipmap.icon_guanyu);
            helper.setGone(R.id.boxfile_ite_file_info, true);
            helper.setGone(R.id.boxfile_ite_info, false);
            helper.setText(R.id.boxfile_ite_format, "格式：" + item.getCategory());
            String size;
            // Only a positive size is formatted; zero or a negative value shows the unknown-size
            // text.
            if (item.getFileSize() > 0) {
                size = "大小：" + FileUtils2.formatSize(item.getFileSize());
            } else {
                size = "大小：未知";
            }
            helper.setText(R.id.boxfile_ite_size, size);
            // The date is always set to empty text so a reused row never keeps an earlier value.
            helper.setText(R.id.boxfile_ite_date, "");
            // The task's state value is fed straight in as the progress amount.
            helper.setProgress(R.id.boxfile_ite_progress, item.getState());
        }
    }


    /**
     * IDs follow the row position, not the item, so the same task gets a new ID when it moves.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
