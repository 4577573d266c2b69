/*
 * Binds DownloadTask entries to swipeable rows that each show an icon, title, format and size.
 * Each bind picks the icon from the task's author flag or category and registers child click ids
 * for the adapter's item-child callback. It then wires the row's swipe menu: opening shows the
 * right menu, the delete entry hides it, and the confirm button closes the row and passes the task
 * to the OnDeleteListener. Swiping on every row follows mCanSwipe, and setCanSwipe changes that
 * flag and then rebinds the rows.
 */
package com.bravizo.lib.adapter;

import android.content.Context;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bravizo.doc88lib.diyview.SwipeLayout;
import com.bravizo.doc88lib.util.FileUtils2;
import com.bravizo.lib.R;
import com.bravizo.lib.model.db.DownloadTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 上传文档
 */
public class UploadDocAdapter extends BaseQuickAdapter<DownloadTask, BaseViewHolder> {
    /**
     * Optional; when it is null, confirming a delete only closes the row.
     */
    private OnDeleteListener deleteListener;
    /**
     * Holds the list from the constructor or from setItems. setItems only replaces this reference
     * and does not trigger a refresh.
     */
    List< DownloadTask > items=new ArrayList<DownloadTask>();
    Context context = null;
    public UploadDocAdapter(Context context, List<DownloadTask> data) {
        super(R.layout.ite_list_swipe_choose_upload_doc, data);
        this.context = context;
        items=data;
    }

    public void setDeleteListener(OnDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void setItems(List<DownloadTask> items) {
        this.items = items;
    }

    /**
     * Called with the task whose confirm button was tapped. The adapter removes nothing itself, so
     * any removal from the list is left to the implementer.
     */
    public interface OnDeleteListener {

        void onDelete(DownloadTask item);
    }

    @Override
    protected void convert(BaseViewHolder helper, DownloadTask item) {

        // These two ids are delivered through the base adapter's item-child click callback, not
        // through listeners set here.
        helper.addOnClickListener(R.id.boxfile_ite_op_parent);

        helper.addOnClickListener(R.id.boxfile_ite_info_parent);
        // An author value of exactly "1" selects the wenjianjia_icon before the category is
        // checked. Otherwise the category must be non-null, because it is lowercased here and
        // uppercased below.
        if ("1".equals(item.getAuthor())) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.wenjianjia_icon);
        } else if("pdf".endsWith(item.getCategory().toLowerCase())){
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_pdf);
        }else if("azw".endsWith(item.getCategory().toLowerCase())){
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_azw);
        }else if("caj".endsWith(item.getCategory().toLowerCase())){
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_caj);
        }else if("md".endsWith(item.getCategory().toLowerCase())){
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_md);
        }else if("azw3".endsWith(item.getCategory().toLowerCase())){
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_azw);
        }else if("azw4".endsWith(item.getCategory().toLowerCase())){
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_azw);
        }else if("mobi".endsWith(item.getCategory().toLowerCase())){
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_mobi);
        }else if("epub".endsWith(item.getCategory().toLowerCase())){
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_epub);
        } else if ("xdf".endsWith(item.getCategory().toLowerCase())) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_xdf);
        }else if ("doc".endsWith(item.getCategory().toLowerCase())) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_word);
        }else if ("docx".endsWith(item.getCategory().toLowerCase())) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_word);
        }else if ("xls".endsWith(item.getCategory().toLowerCase())) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_xls);
        }else if ("xlsx".endsWith(item.getCategory().toLowerCase())) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_xls);
        }else if ("ppt".endsWith(item.getCategory().toLowerCase())) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_ppt);
        }else if ("pptx".endsWith(item.getCategory().toLowerCase())) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_ppt);
        }else if ("txt".endsWith(item.getCategory().toLowerCase())) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_txt);
        }else if ("jpg".endsWith(item.getCategory().toLowerCase())) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_lib_middle_jpg);
        }else if ("jpeg".endsWith(item.getCategory().toLowerCase())) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_lib_middle_jpg);
        }else if ("png".endsWith(item.getCategory().toLowerCase())) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_lib_middle_jpg);
        }else {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_lib_middle_unknown);
        }
        helper.setText(R.id.boxfile_ite_title, item.getTitle());
        // Passing true makes the file-info view visible on every bind.
        helper.setGone(R.id.boxfile_ite_file_info, true);

        // Shown uppercased, so category "pdf" reads 格式：PDF.
        helper.setText(R.id.boxfile_ite_format, "格式：" + item.getCategory().toUpperCase());



        String fileSize = "";
        // Zero or negative sizes are shown as 大小：未知 instead of a formatted value.
        if (item.getFileSize() > 0) {

            fileSize = "大小：" + FileUtils2.formatSize(item.getFileSize());

        } else {

            fileSize = "大小：" + "未知";
        }
        helper.setText(R.id.boxfile_ite_size, fileSize);

        //滑动开关
        final SwipeLayout swipeLayout = helper.getView(R.id.swipe_layout);
        //右侧菜单
        final View rightMenu = helper.getView(R.id.right_menu);
        //右侧菜单界面上删除
        final View tv_delete = helper.getView(R.id.right_menu_ite1_delete);
        //右侧菜单弹起后的删除确定按钮
        final View btn_delete = helper.getView(R.id.right_menu_confirm);

        //设置是否可滑动
        swipeLayout.setSwipeEnable(mCanSwipe);

        // The start of opening reveals the right menu; the close and open callbacks do nothing.
        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onSwipeOpenStart(SwipeLayout view) {
                rightMenu.setVisibility(View.VISIBLE);
            }
            @Override
            public void onSwipeClose(SwipeLayout view) {
            }
            @Override
            public void onSwipeOpen(SwipeLayout view) {
            }

        });
        // The null checks let the row bind even when these menu views are absent.
        // setOnClickListener replaces the previous listener, so a recycled row always acts on the
        // task it was bound to most recently.
        if (tv_delete != null) {
            tv_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // INVISIBLE hides the menu but keeps its space in the layout.
                    rightMenu.setVisibility(View.INVISIBLE);
                }
            });
        }
        if (btn_delete != null) {
            btn_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row closes before the callback runs, so the listener receives the task
                    // with its row already shut.
                    swipeLayout.close();

                    if (deleteListener != null) {
                        deleteListener.onDelete(item);
                    }
                }
            });
        }
        helper.getView(R.id.boxfile_ite_op).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the op view toggles the row: a closed row is opened through clickOpen,
                // and an open one is closed.
                if (!swipeLayout.isOpen()) {
                    swipeLayout.clickOpen(false);
                } else {
                    swipeLayout.close();
                }
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an item's id shifts when rows before it are inserted or
        // removed.
        return position;
    }
    //////////////////////////////是否能滑动/////////////////////////////////////////////////////////
    private boolean mCanSwipe = true;
    public boolean isCanSwipe() {
        return mCanSwipe;
    }
    /**
     * Stores the flag and rebinds every row, because convert is where each SwipeLayout reads it.
     */
    public void setCanSwipe(boolean mCanSwipe) {
        this.mCanSwipe = mCanSwipe;
        notifyDataSetChanged();
    }
    //////////////////////////////是否能滑动/////////////////////////////////////////////////////////

}
