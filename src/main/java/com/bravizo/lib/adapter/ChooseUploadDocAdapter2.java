/*
 * Binds a list of DownloadTask rows for choosing documents to upload. Each row gets an icon from
 * its folder flag or the ending of its format, plus a selection circle, format and size for files
 * while selection is on. The caller passes in both the items and a shared selectedItems list. The
 * adapter reads selectedItems in convert to draw each circle and rewrites it in toggleSelectAll.
 * Changes the host makes to selectedItems appear only when rows are rebound.
 */
package com.bravizo.lib.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bravizo.doc88lib.util.FileUtils2;
import com.bravizo.lib.R;
import com.bravizo.lib.model.db.DownloadTask;

import java.util.List;

public class ChooseUploadDocAdapter2 extends BaseQuickAdapter<DownloadTask, BaseViewHolder>{
    public final static int TYPE_FILE = 1; // 文件
    public final static int TYPE_FOLDER = 2; // 文件夹
    public final static int TYPE_ROOT = 3; // 根

    private Context context;

    /**
     * The list toggleSelectAll compares against and copies from; it starts as the same list handed
     * to the base adapter.
     */
    private List<DownloadTask> items;
    /**
     * Caller-owned list of chosen tasks, tested with contains, so matching depends on
     * DownloadTask's equals.
     */
    private List<DownloadTask> selectedItems;
    /**
     * When false, every row is drawn like a folder row: arrow shown, file info and circle hidden.
     */
    private boolean selectable = true;

    public ChooseUploadDocAdapter2(Context context, List<DownloadTask> items, List<DownloadTask> selectedItems) {
        super(R.layout.ite_list_choose_upload_doc, items);
        this.context = context;
        this.items = items;
        this.selectedItems = selectedItems;
    }

    /**
     * Rebinds all rows because the flag picks each row's layout branch in convert.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        notifyDataSetChanged();
    }

    /**
     * Replaces only the list toggleSelectAll reads; it does not call notifyDataSetChanged or touch
     * the list given to the base adapter.
     */
    public void setItems(List<DownloadTask> items) {
        this.items = items;
    }

    @Override
    protected void convert(BaseViewHolder helper, final DownloadTask item) {

        // Item type "1" marks a folder, which always gets the folder icon whatever its format.
        // Otherwise the format is lower-cased and tested by ending, and the first match wins. For
        // example "DOCX" becomes "docx", fails the "doc" test because it ends in "x", then matches
        // "docx" for the Word icon. Formats with no match get the unknown icon.
        if("1".equals(item.getItemType())) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.wenjianjia_icon);
        } else if(item.getFormat().toLowerCase().endsWith("pdf")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_pdf);
        } else if(item.getFormat().toLowerCase().endsWith("caj")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_caj);
        }  else if(item.getFormat().toLowerCase().endsWith("md")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_md);
        }  else if(item.getFormat().toLowerCase().endsWith("azw")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_azw);
        } else if(item.getFormat().toLowerCase().endsWith("azw3")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_azw);
        } else if(item.getFormat().toLowerCase().endsWith("azw4")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_azw);
        } else if(item.getFormat().toLowerCase().endsWith("mobi")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_mobi);
        } else if(item.getFormat().toLowerCase().endsWith("epub")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_epub);
        } else if(item.getFormat().toLowerCase().endsWith("xdf")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_xdf);
        } else if(item.getFormat().toLowerCase().endsWith("doc")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_word);
        } else if(item.getFormat().toLowerCase().endsWith("docx")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_word);
        } else if(item.getFormat().toLowerCase().endsWith("xls")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_xls);
        } else if(item.getFormat().toLowerCase().endsWith("xlsx")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_xls);
        } else if(item.getFormat().toLowerCase().endsWith("ppt")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_ppt);
        } else if(item.getFormat().toLowerCase().endsWith("pptx")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_ppt);
        } else if(item.getFormat().toLowerCase().endsWith("txt")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_txt);
        } else if(item.getFormat().toLowerCase().endsWith("jpg")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_lib_middle_jpg);
        }  else if(item.getFormat().toLowerCase().endsWith("jpeg")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_lib_middle_jpg);
        } else if(item.getFormat().toLowerCase().endsWith("png")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_lib_middle_jpg);
        } else {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_lib_middle_unknown);
        }

        helper.setText(R.id.boxfile_ite_title, item.getTitle());

        // Folders and non-selectable mode share one layout: the op view shows a gray right arrow,
        // and file info and the circle are hidden. In this library's BaseViewHolder, a true
        // argument to setGone makes the view visible and false hides it.
        if("1".equals(item.getItemType()) || ! selectable) {
            helper.setGone(R.id.boxfile_ite_op, true);
            helper.setImageResource(R.id.boxfile_ite_op, R.mipmap.icon_goto_arrow_right_gray);
            helper.setGone(R.id.boxfile_ite_file_info, false);
            helper.setGone(R.id.boxfile_ite_info, false);
            helper.setGone(R.id.boxfile_ite_select_box_front_circle, false);
        } else {
            // Selectable files show an info icon in the op slot, the format and size block, and
            // the selection circle.
            helper.setGone(R.id.boxfile_ite_op, true);
            helper.setImageResource(R.id.boxfile_ite_op, R.mipmap.icon_guanyu);
            helper.setGone(R.id.boxfile_ite_file_info, true);
            helper.setGone(R.id.boxfile_ite_info, false);
            helper.setGone(R.id.boxfile_ite_select_box_front_circle, true);

            helper.setText(R.id.boxfile_ite_format,"格式：" + item.getFormat());
            String sizeText = "";
            // A size of zero or less reads as unknown; positive sizes go through
            // FileUtils2.formatSize.
            if(item.getFileSize() > 0) {
                sizeText = "大小：" + FileUtils2.formatSize(item.getFileSize());
            } else {
                sizeText = "大小：" +"未知";
            }
            helper.setText(R.id.boxfile_ite_size, sizeText);
            // The date field is cleared on every bind, so no date is shown for tasks.
            helper.setText(R.id.boxfile_ite_date, "");
            // Blue filled circle when the task is in selectedItems, empty circle otherwise.
            if(selectedItems.contains(item)) {
                helper.setImageResource(R.id.boxfile_ite_select_box_front_circle, R.mipmap.icon_choose_circle_blue);
            } else {
                helper.setImageResource(R.id.boxfile_ite_select_box_front_circle, R.mipmap.icon_choose_circle_not);
            }
            helper.setGone(R.id.boxfile_ite_select_box_front_circle, true);
        }


        // Both ids are registered as child click targets on every row, folders included, so taps
        // reach the host's item-child-click listener; each id must exist in the row layout.
        helper.addOnClickListener(R.id.recent_doc_list_select_front);
        helper.addOnClickListener(R.id.boxfile_ite_info_parent);
    }

    /**
     * Compares only the sizes of the two lists. If selectedItems differs in size from items,
     * everything is selected; otherwise everything is cleared. With 5 items and 3 selected, it
     * copies all 5 and returns true. With 5 of 5 selected, it empties the list and returns false.
     */
    public boolean toggleSelectAll() {
        boolean isSelectAll = selectedItems.size() != items.size();

        if(isSelectAll) {
            selectedItems.clear();
            selectedItems.addAll(items);
        } else {
            selectedItems.clear();
        }

        this.notifyDataSetChanged();

        return isSelectAll;
    }

    /**
     * Uses the position as the id, so ids shift when items are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder
    {
        TextView titleText;
        TextView subtitleText;
        ImageView iconImage;
        ImageView  arrowImage;
    }
}
