/*
 * Binds DocItem rows into swipeable list rows that show a type icon and the name, plus format and
 * size for files, with an inline rename box and a swipe menu holding delete, rename and confirm.
 * Row actions go out through OnItemActionListener, and the adapter does not change its data in
 * response. State shared across binds includes select mode, the selected-items map (matched by
 * id), two swipe flags, and a pending rename position that opens the rename box once on that row's
 * next bind. visibleItems holds the non-folder items and follows a new list only after
 * refreshVisibleItems.
 */
package com.bravizo.lib.adapter;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bravizo.doc88lib.diyview.SwipeLayout;
import com.bravizo.doc88lib.util.FileUtils2;
import com.bravizo.doc88lib.util.StringUtils;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.doc88lib.util.ImageLoader;
import com.bravizo.lib.R;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.model.DocItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 类介绍：用于盒子文件获取,列表元素的适配器
 */
public class FileListAdapter2 extends BaseQuickAdapter<DocItem, BaseViewHolder> {

    public static final int TYPE_FOLDER= 1;//类型为文件夹
    public static final int TYPE_FILE = 2;//类型为文件
    public static final int TYPE_OTHER = 3;//其他可支持的文件格式

    /**
     * Selected items mapped to an Integer. getSelectedItems hands out this live map so callers
     * fill it, convert matches rows against its keys, and leaving select mode clears it.
     */
    ArrayMap<DocItem, Integer> selectedItems = new ArrayMap<>();
    /**
     * Items whose type is not "1" (folders are type "1"). Built from the constructor list and
     * rebuilt from dataList only by refreshVisibleItems.
     */
    List<DocItem> visibleItems = new ArrayList<>();
    Activity activity;
    /**
     * When true, non-folder rows show format and size instead of the operation button.
     * setShowDetails rebinds every row.
     */
    boolean showDetails = true;
    private boolean mCanSwipe = true;//是否可以滑动删除
    private boolean mSwipeAllowed = true;//外部设置的是否允许滑动
    /**
     * The list that refreshVisibleItems reads. setDataList replaces it without rebinding any row.
     */
    List<DocItem> dataList;
    /**
     * Layout position whose rename box opens on its next bind. -1 means none, and convert resets
     * it to -1 after opening the box once.
     */
    private int pendingRenamePosition = -1;
    private OnItemActionListener listener;
    /**
     * While true, rows show a selection circle and swiping is off. It is set only through
     * setSelectMode.
     */
    private boolean selectMode;

    public FileListAdapter2(Activity activity, List<DocItem> data) {
        super(R.layout.ite_list_swipe_boxfile, data);
        this.activity = activity;
        this.dataList = data;

        // Folders are left out. For example, items typed "1", "2", "1", "3" keep only the second
        // and fourth.
        for(DocItem it : data){
            if("1".equals(it.getType()) == false){
                visibleItems.add(it);
            }
        }
    }

    public void setShowDetails(boolean showDetails){
        this.showDetails = showDetails;
        notifyDataSetChanged();
    }

    public void setOnItemActionListener(OnItemActionListener l){
        listener = l;
    }

    public void setDataList(List<DocItem> dataList){
        this.dataList = dataList;
    }

    @Override
    protected void convert(final BaseViewHolder holder, final DocItem item) {

        // These clicks go to the quick adapter's child-click callbacks, not to
        // OnItemActionListener.
        holder.addOnClickListener(R.id.boxfile_ite_op_parent);
        holder.addOnClickListener(R.id.boxfile_ite_info_parent);
        holder.addOnLongClickListener(R.id.boxfile_ite_info_parent);

        if("1".equals(item.getType())){

            ImageLoader.setMipmap(activity, (ImageView) holder.getView(R.id.boxfile_ite_image), R.mipmap.wenjianjia_icon);

        } else {

            // The format is lowercased and matched by suffix in this order. "DOCX" becomes "docx",
            // fails the "doc" test and takes the Word icon at the "docx" branch. Anything
            // unmatched gets the unknown icon.
            if(item.getFormat().toLowerCase().endsWith("pdf")){

                ImageLoader.setMipmap(activity, (ImageView) holder.getView(R.id.boxfile_ite_image), R.mipmap.icon_list_pdf);

            } else if(item.getFormat().toLowerCase().endsWith("caj")){

                ImageLoader.setMipmap(activity, (ImageView) holder.getView(R.id.boxfile_ite_image), R.mipmap.icon_list_caj);

            } else if(item.getFormat().toLowerCase().endsWith("md")){

                ImageLoader.setMipmap(activity, (ImageView) holder.getView(R.id.boxfile_ite_image), R.mipmap.icon_list_md);

            } else if(item.getFormat().toLowerCase().endsWith("azw")){

                ImageLoader.setMipmap(activity, (ImageView) holder.getView(R.id.boxfile_ite_image), R.mipmap.icon_list_azw);

            } else if(item.getFormat().toLowerCase().endsWith("azw3")){

                ImageLoader.setMipmap(activity, (ImageView) holder.getView(R.id.boxfile_ite_image), R.mipmap.icon_list_azw);

            } else if(item.getFormat().toLowerCase().endsWith("azw4")){

                ImageLoader.setMipmap(activity, (ImageView) holder.getView(R.id.boxfile_ite_image), R.mipmap.icon_list_azw);

            } else if(item.getFormat().toLowerCase().endsWith("mobi")){

                ImageLoader.setMipmap(activity, (ImageView) holder.getView(R.id.boxfile_ite_image), R.mipmap.icon_list_mobi);

            } else if(item.getFormat().toLowerCase().endsWith("epub")){

                ImageLoader.setMipmap(activity, (ImageView) holder.getView(R.id.boxfile_ite_image), R.mipmap.icon_list_epub);

            } else if(item.getFormat().toLowerCase().endsWith("xdf")){

                ImageLoader.setMipmap(activity, (ImageView) holder.getView(R.id.boxfile_ite_image), R.mipmap.icon_list_xdf);

            } else if(item.getFormat().toLowerCase().endsWith("doc")){

                ImageLoader.setMipmap(activity, (ImageView) holder.getView(R.id.boxfile_ite_image), R.mipmap.icon_list_word);

            } else if(item.getFormat().toLowerCase().endsWith("docx")){

                ImageLoader.setMipmap(activity, (ImageView) holder.getView(R.id.boxfile_ite_image), R.mipmap.icon_list_word);

            } else if(item.getFormat().toLowerCase().endsWith("xls")){//表格类型

                ImageLoader.setMipmap(activity, (ImageView) holder.getView(R.id.boxfile_ite_image), R.mipmap.icon_list_xls);

            } else if(item.getFormat().toLowerCase().endsWith("xlsx")){

                ImageLoader.setMipmap(activity, (ImageView) holder.getView(R.id.boxfile_ite_image), R.mipmap.icon_list_xls);

            } else if(item.getFormat().toLowerCase().endsWith("ppt")){//PPT类型

                ImageLoader.setMipmap(activity, (ImageView) holder.getView(R.id.boxfile_ite_image), R.mipmap.icon_list_ppt);

            } else if(item.getFormat().toLowerCase().endsWith("pptx")){

                ImageLoader.setMipmap(activity, (ImageView) holder.getView(R.id.boxfile_ite_image), R.mipmap.icon_list_ppt);

            } else if(item.getFormat().toLowerCase().endsWith("txt")){//文本类型

                ImageLoader.setMipmap(activity, (ImageView) holder.getView(R.id.boxfile_ite_image), R.mipmap.icon_list_txt);

            } else if(item.getFormat().toLowerCase().endsWith("jpg")){//图片类型格式

                ImageLoader.setMipmap(activity, (ImageView) holder.getView(R.id.boxfile_ite_image), R.mipmap.icon_lib_middle_jpg);

            } else if(item.getFormat().toLowerCase().endsWith("jpeg")){

                ImageLoader.setMipmap(activity, (ImageView) holder.getView(R.id.boxfile_ite_image), R.mipmap.icon_lib_middle_jpg);

            } else if(item.getFormat().toLowerCase().endsWith("png")){

                ImageLoader.setMipmap(activity, (ImageView) holder.getView(R.id.boxfile_ite_image), R.mipmap.icon_lib_middle_jpg);

            } else {

                ImageLoader.setMipmap(activity, (ImageView) holder.getView(R.id.boxfile_ite_image), R.mipmap.icon_lib_middle_unknown);
            }
        }

        holder.setText(R.id.boxfile_ite_title, item.getName());

        // Files with details on show format and size and hide the operation button. Folders, and
        // every row when details are off, show the button and hide all detail areas.
        if("1".equals(item.getType()) == false && showDetails) {
            holder.setGone(R.id.boxfile_ite_about, true);//显示格式，时间，大小等细节
            holder.setGone(R.id.boxfile_ite_op, false);//不显示操作按键
            holder.setGone(R.id.boxfile_ite_file_info, true);
            holder.setGone(R.id.boxfile_ite_info, false);

            //设置文件格式，日期
            String format = "格式：" + item.getFormat().toUpperCase();
            holder.setText(R.id.boxfile_ite_format, format);
            // The date and page views are set explicitly so a recycled row keeps nothing from its
            // previous item.
            holder.setText(R.id.boxfile_ite_date,  "");
            holder.setGone(R.id.boxfile_ite_page,  false);//不显示页数

            //获取文件的大小，并转换单位
            String sizeText = "";
            // A null or empty size shows as unknown. Otherwise the text must be a whole number:
            // "2048" parses to 2048 and goes to FileUtils2.formatSize, while other text makes
            // Long.parseLong throw NumberFormatException.
            if(item.getP_file_size() != null && item.getP_file_size().length() > 0){
                long size = Long.parseLong(item.getP_file_size());
                String sizeStr = FileUtils2.formatSize(size);
                sizeText = "大小：" + sizeStr;
            } else {
                sizeText = "大小：未知";
            }

            holder.setText(R.id.boxfile_ite_size, sizeText);//设置文件大小

        } else {

            holder.setGone(R.id.boxfile_ite_op, true);//显示操作按键
            holder.setGone(R.id.boxfile_ite_about, false);
            holder.setGone(R.id.boxfile_ite_file_info, false);
            holder.setGone(R.id.boxfile_ite_info, false);
        }

        // Selection is matched by id rather than by key identity, so another DocItem instance with
        // the same id still shows as selected.
        boolean isSelected = false;
        if(selectedItems.size() > 0){
            for(DocItem i : selectedItems.keySet()){
                if(i.getId().equals(item.getId())){
                    isSelected = true;
                    break;
                }
            }
        }

        // Swiping stays off while selecting. Outside select mode it is enabled except on e-ink
        // builds or when setCanSwipe turned it off. Binding rewrites the adapter-wide flag, so the
        // last row bound decides what getCanSwipe reports.
        if(selectMode){
            mCanSwipe = false;
            // The circle is shown in select mode, blue for a selected row and empty otherwise.
            holder.setGone(R.id.recent_doc_list_select_box_front_circle, true);
            if(isSelected){
                holder.setImageResource(R.id.recent_doc_list_select_box_front_circle, R.mipmap.icon_choose_circle_blue);
            } else {
                holder.setImageResource(R.id.recent_doc_list_select_box_front_circle, R.mipmap.icon_choose_circle_not);
            }
        } else {
            mCanSwipe = !Doc88Application.isEinkBuild && mSwipeAllowed;
            holder.setGone(R.id.recent_doc_list_select_box_front_circle, false);
        }

        // On e-ink builds the item menu layout is hidden while selecting and shown otherwise.
        if(Doc88Application.isEinkBuild){
            setMenuVisible(holder, !selectMode);
        }

        final SwipeLayout swipeLayout = holder.getView(R.id.swipe_layout);
        final View rightMenu = holder.getView(R.id.right_menu);
        final View rightMenuConfirm = holder.getView(R.id.right_menu_confirm);
        final View rightMenuDelete = holder.getView(R.id.right_menu_ite1_delete);
        final View rightMenuRename = holder.getView(R.id.right_menu_ite2_rename);
        // Applies the flag just computed, so this row follows the current select mode and
        // allowance.
        swipeLayout.setSwipeEnable(mCanSwipe);

        //重命名弹出层，点击清除按钮
        holder.getView(R.id.recent_doc_list_rename_input_clean).setOnClickListener(v -> {
            holder.setText(R.id.recent_doc_list_rename_input, "");
        });

        //点击取消
        holder.getView(R.id.recent_doc_list_rename_cancel).setOnClickListener(v->{
            hideRenameInput(holder);
        });

        //重命名弹出层，点击确认按钮
        ((EditText) holder.getView(R.id.recent_doc_list_rename_input)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int i, KeyEvent event) {
                // Acts on the keyboard's Done action or an Enter key event. Anything else returns
                // false so the view handles it as usual.
                if (i != EditorInfo.IME_ACTION_DONE && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) return false;

                //规则检查
                String newName = StringUtils.cleanInput((((EditText) holder.getView(R.id.recent_doc_list_rename_input)).getText()).toString());
                StringUtils.checkName(newName, activity.getString(R.string.rename_valid_char), new StringUtils.OnCheckNameCallback() {
                    @Override
                    public void onSuccess(String newName) {
                        // The name and the row's current layout position go to the listener. The
                        // box closes only when a listener is set.
                        if(listener != null){
                            listener.onItemRename(newName, holder.getLayoutPosition());
                            hideRenameInput(holder);
                        }
                    }
                    @Override
                    public void onFailure(String msg) {
                        ToastUtils.showToast(activity, msg);
                        // A rejected name is toasted, and the field is refilled with the cleaned
                        // input trimmed, with the caret at its end, for further editing.
                        String fixedName = newName.trim();
                        ((EditText) holder.getView(R.id.recent_doc_list_rename_input)).setText(fixedName);
                        ((EditText) holder.getView(R.id.recent_doc_list_rename_input)).setSelection(fixedName.length());
                    }
                });

                // The action is consumed whether the check passes or fails.
                return true;
            }
        });

        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onSwipeOpenStart(SwipeLayout layout) {
                // Showing the menu at swipe start undoes the INVISIBLE set by a delete tap on
                // non-e-ink builds.
                rightMenu.setVisibility(View.VISIBLE);
            }
            @Override
            public void onSwipeClose(SwipeLayout layout) {}
            @Override
            public void onSwipeOpen(SwipeLayout layout) {}
        });

        //点击删除
        if(null != rightMenuDelete){
            rightMenuDelete.setOnClickListener(v->{
                // Only e-ink builds report the delete, with the current layout position. Other
                // builds just hide the menu.
                if(Doc88Application.isEinkBuild){
                    if(listener != null){
                        listener.onItemDelete(holder.getLayoutPosition(), item);
                    }
                } else {
                    rightMenu.setVisibility(View.INVISIBLE);
                }
            });
        }

        //点击重命名
        if(null != rightMenuRename){
            rightMenuRename.setOnClickListener(v->{
                // The row closes before the rename box opens. showRenameInput then turns swiping
                // off until hideRenameInput turns it back on.
                swipeLayout.close();
                showRenameInput(holder, item);
            });
        }

        //点击确定
        if(null != rightMenuConfirm){
            rightMenuConfirm.setOnClickListener(v->{
                swipeLayout.close();
                if(listener != null){
                    listener.onItemConfirm(item);
                }
            });
        }

        // A pending rename opens here once and is then cleared. Every other row has its rename box
        // hidden, so a recycled view keeps no box opened for another item.
        if(holder.getLayoutPosition() == pendingRenamePosition){
            showRenameInput(holder, item);
            pendingRenamePosition = -1;
        } else {
            holder.setGone(R.id.recent_doc_list_rename_parent, false);
        }
    }

    //设置右边菜单的显示和隐藏
    private void setMenuVisible(BaseViewHolder vh, boolean visible){
        if(visible){
            vh.setGone(R.id.ite_menu_layout, true);
        } else {
            vh.setGone(R.id.ite_menu_layout, false);
        }
    }

    //显示弹出层
    private void showRenameInput(BaseViewHolder holder, DocItem item){
        String name = item.getName();
        holder.setGone(R.id.recent_doc_list_rename_parent, true);
        EditText inputView = holder.getView(R.id.recent_doc_list_rename_input);
        inputView.requestFocus();
        // The field gets StringUtils.getDisplayName of the name, fully selected, so typing
        // replaces it.
        holder.setText(R.id.recent_doc_list_rename_input, StringUtils.getDisplayName(name));
        inputView.setSelection(0, inputView.getText().length());
        ((SwipeLayout)holder.getView(R.id.swipe_layout)).setSwipeEnable(false);

        // The keyboard opens after focus was requested on the input above.
        CommonUtils.showKeyboard(activity, inputView);
    }

    //隐藏弹出层
    private void hideRenameInput(BaseViewHolder holder){
        // Hides the keyboard, closes the box and sets swiping on with true.
        CommonUtils.hideKeyboard(activity, (EditText) holder.getView(R.id.recent_doc_list_rename_input));
        holder.setGone(R.id.recent_doc_list_rename_parent, false);
        ((SwipeLayout)holder.getView(R.id.swipe_layout)).setSwipeEnable(true);
    }

    /**
     * Reports the flag last written by convert, setCanSwipe or setSelectMode.
     */
    public boolean getCanSwipe(){
        return mCanSwipe;
    }

    public void setCanSwipe(boolean berLeft){
        // mSwipeAllowed persists and is used by every later bind outside select mode. mCanSwipe
        // holds only until the next bind overwrites it.
        mSwipeAllowed = berLeft;
        mCanSwipe = berLeft;
        notifyDataSetChanged();
    }

    public boolean isSelectMode(){
        return selectMode;
    }

    public void setSelectMode(boolean selectMode){
        this.selectMode = selectMode;
        // Leaving select mode drops all selections. The rebind then recomputes mCanSwipe per row,
        // this time including mSwipeAllowed.
        if(selectMode == false){
            selectedItems.clear();
            mCanSwipe = !Doc88Application.isEinkBuild;
        } else {
            mCanSwipe = false;
        }
        notifyDataSetChanged();
    }

    public ArrayMap<DocItem, Integer> getSelectedItems(){
        return selectedItems;
    }

    //获取可以看见的条目
    public List<DocItem> getVisibleItems(){
        return visibleItems;
    }

    //刷新可见元素
    public void refreshVisibleItems(){

        // Rebuilt in place, so a list obtained earlier from getVisibleItems sees the new contents.
        visibleItems.clear();
        for(DocItem it : dataList){
            if("1".equals(it.getType()) == false){
                visibleItems.add(it);
            }
        }
    }

    public void setPendingRenamePosition(int pendingRenamePosition){
        this.pendingRenamePosition = pendingRenamePosition;
        // Rebinds only that row, with a "rename" payload, so convert can open its box.
        notifyItemChanged(pendingRenamePosition, "rename");
    }

    @Override
    public long getItemId(int i) {
        // Row ids are positions, so an item's id changes when rows move.
        return i;
    }

    /**
     * Callbacks for row actions. The adapter calls them only when a listener is set.
     */
    public static interface OnItemActionListener{
        public void onItemDelete(int pos, DocItem item);//删除
        public void onItemConfirm(DocItem item);//确定
        /**
         * Receives the checked new name and the row's layout position at the moment of confirming.
         */
        public void onItemRename(String name, int pos);
    }
}
