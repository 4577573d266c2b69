/*
 * Renders DocumentRecord rows with a file-type icon, labelled details and a swipe-out menu, and
 * reports share, rename and delete taps to an optional OnItemActionListener. BaseQuickAdapter
 * calls convert for each bound row; convert picks the icon from the record's remote URL suffix,
 * fills the text views and wires the row's SwipeLayout and its menu buttons. Whether rows can
 * swipe comes from canSwipe, which setCanSwipe changes before rebinding every row so the new value
 * is applied.
 */
package com.bravizo.lib.adapter;

import android.content.Context;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bravizo.doc88lib.diyview.SwipeLayout;
import com.bravizo.doc88lib.util.FileUtils2;
import com.bravizo.lib.R;
import com.bravizo.lib.model.db.DocumentRecord;

import java.util.List;

public class SwipeRecentFileAdapter extends BaseQuickAdapter<DocumentRecord, BaseViewHolder> {
    boolean swipeEnabled = true;
    Context context;
    List<DocumentRecord> items;
    /**
     * May stay null; every callback site checks it, so rows still work without a listener and menu
     * taps then only close the row.
     */
    private OnItemActionListener actionListener;
    /**
     * Read in convert and passed to each row's SwipeLayout; true by default.
     */
    private boolean canSwipe = true;

    public SwipeRecentFileAdapter(Context context, List<DocumentRecord> recentFiles) {
        super(R.layout.ite_list_swipe_extract_merge_recent, recentFiles);
        this.context = context;
        this.items = recentFiles;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
        notifyDataSetChanged();
    }

    public void setActionListener(OnItemActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setItems(List<DocumentRecord> items) {
        this.items = items;
    }

    @Override
    protected void convert(BaseViewHolder helper, DocumentRecord item) {
        // Registers the info view as a child-click target, so taps on it go to the base adapter's
        // item-child click listener rather than to this class.
        helper.addOnClickListener(R.id.ite_extract_merge_recent_info);
        // Branches are tested in order and the first matching suffix wins, so a suffix must come
        // before any shorter suffix it ends with. "azw3", "azw4", "docx", "xlsx", "pptx" and
        // "jpeg" already fall through to their own icons because no earlier test matches them. The
        // check is on the remote URL, not the file name, and a null URL gets the unknown icon.
        if (item.getRemoteUrlValue() == null) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_lib_middle_unknown);
        } else if (item.getRemoteUrlValue().toLowerCase().endsWith("mobi")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_mobi);
        } else if (item.getRemoteUrlValue().toLowerCase().endsWith("azw")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_azw);
        } else if (item.getRemoteUrlValue().toLowerCase().endsWith("caj")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_caj);
        } else if (item.getRemoteUrlValue().toLowerCase().endsWith("md")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_md);
        } else if (item.getRemoteUrlValue().toLowerCase().endsWith("azw3")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_azw);
        }  else if (item.getRemoteUrlValue().toLowerCase().endsWith("azw4")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_azw);
        } else if (item.getRemoteUrlValue().toLowerCase().endsWith("pdf")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_pdf);
        } else if (item.getRemoteUrlValue().toLowerCase().endsWith("doc")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_word);
        } else if (item.getRemoteUrlValue().toLowerCase().endsWith("docx")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_word);
        } else if (item.getRemoteUrlValue().toLowerCase().endsWith("xls")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_xls);
        } else if (item.getRemoteUrlValue().toLowerCase().endsWith("xlsx")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_xls);
        } else if (item.getRemoteUrlValue().toLowerCase().endsWith("ppt")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_ppt);
        } else if (item.getRemoteUrlValue().toLowerCase().endsWith("pptx")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_ppt);
        } else if (item.getRemoteUrlValue().toLowerCase().endsWith("txt")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_txt);
        } else if (item.getRemoteUrlValue().toLowerCase().endsWith("jpg")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_lib_middle_jpg);
        } else if (item.getRemoteUrlValue().toLowerCase().endsWith("jpeg")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_lib_middle_jpg);
        } else if (item.getRemoteUrlValue().toLowerCase().endsWith("png")) {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_lib_middle_jpg);
        } else {
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_lib_middle_unknown);
        }

        // setGone(id, true) hides a view, so the file_info view is hidden and the boxfile_ite_info
        // view is shown for every record.
        helper.setText(R.id.boxfile_ite_title, item.getFileNameValue());
        helper.setGone(R.id.boxfile_ite_file_info, true);
        helper.setGone(R.id.boxfile_ite_info, false);

        //格式
        helper.setText(R.id.boxfile_ite_format, "格式：" + item.getRemoteUrlValue());
        //页数
        helper.setText(R.id.boxfile_ite_page, "页数：" + item.getGenerateTypeValue());
        //大小
        helper.setText(R.id.boxfile_ite_size, "大小：" + FileUtils2.formatSize(item.getFileSizeValue()));
        String cloudId = item.getCloudIdValue();
        if(cloudId!=null){
            if(cloudId.equals("")){

            }
        }
        // The date text is cleared on every bind, which overwrites whatever a recycled holder last
        // showed in that view.
        helper.setText(R.id.boxfile_ite_date, "");

        //swipe
        final SwipeLayout swipeLayout = (SwipeLayout) helper.getView(R.id.swipe_layout);
        View rightMenu = helper.getView(R.id.right_menu);
        View rightMenuConfirm = helper.getView(R.id.right_menu_confirm);
        View rightMenuDelete = helper.getView(R.id.right_menu_ite1_delete);
        View rightMenuShare = helper.getView(R.id.right_menu_ite2_share);
        View rightMenuRename = helper.getView(R.id.right_menu_ite3_rename);
        // Applied on every bind, so a row recycled after setCanSwipe picks up the current value.
        swipeLayout.setSwipeEnable(canSwipe);

        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onSwipeOpenStart(SwipeLayout swipeLayout) {
                // Starting to open a row makes the right menu visible again, undoing the INVISIBLE
                // state left by a delete tap.
                rightMenu.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSwipeClose(SwipeLayout swipeLayout) {

            }

            @Override
            public void onSwipeOpen(SwipeLayout swipeLayout) {

            }
        });


        if (rightMenuDelete != null) {
            // A delete tap only hides the right menu; onDelete is sent solely from the confirm
            // view's listener below.
            rightMenuDelete.setOnClickListener((v) -> {
                rightMenu.setVisibility(View.INVISIBLE);
            });
        }

        if (rightMenuShare != null) {
            rightMenuShare.setOnClickListener((v) -> {
                // Each menu action closes the row before calling the listener, and the call is
                // skipped when no listener is set.
                swipeLayout.close();
                if(actionListener != null) actionListener.onShare(item);
            });
        }

        if (rightMenuRename != null) {
            rightMenuRename.setOnClickListener((v) -> {
                swipeLayout.close();
                // The position is read when the tap happens, not when the row was bound, so it
                // matches the row's place after earlier inserts or removals.
                if(actionListener != null) actionListener.onRename(item,helper.getLayoutPosition());
            });
        }

        if (rightMenuConfirm != null) {
            rightMenuConfirm.setOnClickListener((v) -> {
                swipeLayout.close();
                if(actionListener != null) actionListener.onDelete(item);
            });
        }

        // The op button toggles the swipe menu: it opens a closed row and closes an open one.
        helper.getView(R.id.boxfile_ite_op).setOnClickListener((view) -> {
            if (!swipeLayout.isOpen()) {
                swipeLayout.clickOpen(false);
            } else {
                swipeLayout.close();
            }
        });

    }

    public boolean getCanSwipe() {
        return canSwipe;
    }

    /**
     * notifyDataSetChanged rebinds all rows, so convert passes the new value to every SwipeLayout.
     */
    public void setCanSwipe(boolean canSwipe) {
        this.canSwipe = canSwipe;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so a record's id changes whenever rows above it are added or
        // removed.
        return position;
    }

    /**
     * Callbacks for the row menu: share and rename come from their own buttons, delete from the
     * confirm view, and rename also receives the row's layout position at tap time.
     */
    public interface OnItemActionListener {
        void onDelete(DocumentRecord item);

        void onRename(DocumentRecord item,int position);

        void onShare(DocumentRecord item);
    }
}
