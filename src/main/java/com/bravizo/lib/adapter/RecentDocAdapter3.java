/*
 * Binds recent-document records into a scrolling list in one of three display modes (thumbnail
 * grid, list, cover), deriving a format label, size text, page count and read time from each
 * record before filling the views of the chosen mode. Selection is kept in two shared maps:
 * selectedItems decides which rows look checked, and positionMap remembers where each record was
 * last bound so targeted rebinds can be requested. List mode adds a swipe menu with delete, share,
 * rename and remove actions and an inline rename box. startRename marks a position in
 * pendingRenamePosition, and convert opens the box when it binds that row. User actions are
 * forwarded to a RecentActionListener set through setActionListener, and mode or select-state
 * changes trigger a full rebind.
 */
package com.bravizo.lib.adapter;

import android.annotation.SuppressLint;
import android.os.FileObserver;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bravizo.doc88lib.diyview.DrawableTextView;
import com.bravizo.doc88lib.diyview.SwipeLayout;
import com.bravizo.doc88lib.util.FileUtils2;
import com.bravizo.doc88lib.util.StringUtils;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.doc88lib.util.ImageLoader;
import com.bravizo.lib.R;
import com.bravizo.lib.activity.BaseActivity;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.model.db.DocumentRecord;
import com.bravizo.lib.utils.DocIconHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Extends BaseQuickAdapter, so the library creates holders from ite_recent and calls convert for
 * each bound row; every mode's views live in the same holder, and displayMode decides which of
 * them get filled.
 */
public class RecentDocAdapter3 extends BaseQuickAdapter<DocumentRecord, BaseViewHolder> {

    /**
     * Values for displayMode, set at construction or via setDisplayMode; convert switches on them,
     * and any other value binds no mode-specific views.
     */
    public static final int RECENT_MODE_THUMB = 0;
    public static final int RECENT_MODE_LIST = 1; // 列表视角
    public static final int RECENT_MODE_COVER = 2; // 封面视角文件列表类型
    /**
     * Shown when size or read time is unavailable; list mode also compares fileSize against it
     * with equals to decide whether to hide the size line, so it must stay distinct from any
     * formatted size.
     */
    private static final String placeholderText = "未知";
    private RecentActionListener listener;
    private int displayMode = RECENT_MODE_THUMB;
    /**
     * Selection set keyed by record; convert only tests containsKey, and getSelectedItems hands
     * out this same map for callers to fill, so the Integer values are whatever callers store.
     */
    private ArrayMap<DocumentRecord, Integer> selectedItems = new ArrayMap<>();
    /**
     * Last layout position at which each record was bound, written at the start of every convert
     * call; refreshSelection walks it to request targeted rebinds, and both maps are cleared
     * together when select mode ends.
     */
    private ArrayMap<DocumentRecord, Integer> positionMap = new ArrayMap<>();
    private boolean selectMode; // 多选模式
    private BaseActivity context;
    /**
     * One flag for the whole adapter, not per row: each convert overwrites it according to mode
     * and select state, and the list branch applies it to the row's SwipeLayout.
     */
    private boolean mCanSwipe = false;
    private FileObserver fileObserver;
    /**
     * -1 means no row is waiting; startRename sets it, and the list branch of convert opens the
     * rename input at that position and then resets it.
     */
    private int pendingRenamePosition = -1; // 待重命名的位置

    /**
     * One item layout serves all three modes. displayMode is stored as given, without checking it
     * against the three constants.
     */
    public RecentDocAdapter3(BaseActivity context, List<DocumentRecord> data, int displayMode) {
        super(R.layout.ite_recent, data);
        this.context = context;
        this.displayMode = displayMode;
    }

    /**
     * Receives remove, delete, rename and share actions; while it is null those actions are
     * dropped, and a missing file found in convert is not reported.
     */
    public void setActionListener(RecentActionListener listener) {
        this.listener = listener;
    }

    /**
     * Binds one row: it records the row's position, drops rows whose local file has vanished, then
     * derives the shared display values (format, size, page count, time) before branching by
     * displayMode. The values computed before the switch are reused by all three branches.
     */
    @SuppressLint("SimpleDateFormat")
    @Override
    protected void convert(BaseViewHolder helper, final DocumentRecord item) {
        // Recorded before the existence check, so a record that is then reported as missing still
        // has an entry here.
        positionMap.put(item, helper.getLayoutPosition());

        // When the author field holds a path and no file exists there, the record is reported
        // through onItemRemove and the method returns before any view of this holder is bound;
        // with no listener the row is skipped silently.
        if (StringUtils.isNotEmpty(item.getAuthorValue())) {
            if (!new File(item.getAuthorValue()).exists()) {
                if (listener != null) {
                    listener.onItemRemove(item);
                }
                return;
            }
        }

        // Format comes from the tail of the lowercased remote URL, tested in this order. For
        // example, a URL ending in "Report.DOCX" lowercases to "...docx", fails every test before
        // the docx one, and yields "docx". A null URL or an unmatched tail leaves "unknown", which
        // both icon helpers map to a fallback icon.
        String formatText = "unknown";
        if (item.getRemoteUrlValue() != null) {
            if (item.getRemoteUrlValue().toLowerCase().endsWith("pdf")) {
                formatText = "pdf";
            } else if (item.getRemoteUrlValue().toLowerCase().endsWith("azw3")) {
                formatText = "azw3";
            } else if (item.getRemoteUrlValue().toLowerCase().endsWith("mobi")) {
                formatText = "mobi";
            } else if (item.getRemoteUrlValue().toLowerCase().endsWith("azw")) {
                formatText = "azw";
            } else if (item.getRemoteUrlValue().toLowerCase().endsWith("azw4")) {
                formatText = "azw4";
            } else if (item.getRemoteUrlValue().toLowerCase().endsWith("caj")) {
                formatText = "caj";
            } else if (item.getRemoteUrlValue().toLowerCase().endsWith("md")) {
                formatText = "md";
            } else if (item.getRemoteUrlValue().toLowerCase().endsWith("xdf")) {
                formatText = "xdf";
            } else if (item.getRemoteUrlValue().toLowerCase().endsWith("epub")) {
                formatText = "epub";
            } else if (item.getRemoteUrlValue().toLowerCase().endsWith("doc")) {
                formatText = "doc";
            } else if (item.getRemoteUrlValue().toLowerCase().endsWith("docx")) {
                formatText = "docx";
            } else if (item.getRemoteUrlValue().toLowerCase().endsWith("xls")) {
                formatText = "xls";
            } else if (item.getRemoteUrlValue().toLowerCase().endsWith("xlsx")) {
                formatText = "xlsx";
            } else if (item.getRemoteUrlValue().toLowerCase().endsWith("ppt")) {
                formatText = "ppt";
            } else if (item.getRemoteUrlValue().toLowerCase().endsWith("pptx")) {
                formatText = "pptx";
            } else if (item.getRemoteUrlValue().toLowerCase().endsWith("txt")) {
                formatText = "txt";
            } else if (item.getRemoteUrlValue().toLowerCase().endsWith("jpg")) {
                formatText = "jpg";
            } else if (item.getRemoteUrlValue().toLowerCase().endsWith("jpeg")) {
                formatText = "jpeg";
            } else if (item.getRemoteUrlValue().toLowerCase().endsWith("png")) {
                formatText = "png";
            }
        }

        String fileName = item.getFileNameValue();
        final String coverUrl = item.getCoverUrlValue();
        // The generate-type field is used here as the page count; every branch treats 0 as
        // unknown.
        final int pageCount = item.getGenerateTypeValue();
        String fileSize = placeholderText;
        // Only a positive size is formatted; zero or a negative value keeps the placeholder, which
        // the list branch later hides.
        if (item.getFileSizeValue() > 0) {
            fileSize = FileUtils2.formatSize(item.getFileSizeValue());
        }
        // The size check skips the map lookup when nothing is selected.
        boolean isSelected = (selectedItems.size() > 0 && selectedItems.containsKey(item));
        // The cloud id field is read as a millisecond timestamp string; null or empty keeps the
        // placeholder. A non-numeric value makes Long.parseLong throw NumberFormatException out of
        // convert.
        String readIdentifier = item.getCloudIdValue();
        String formattedTime = placeholderText;
        if (readIdentifier != null && !readIdentifier.equals("")) {
            // The pattern gives month, day, hour and minute, with no year.
            formattedTime = new SimpleDateFormat("MM-dd hh:mm").format(new Date(Long.parseLong(readIdentifier)));
        }

        switch (displayMode) {
            // Thumbnail grid: the root and its selection border are both sized to the portrait
            // item size held on the application class, so the border covers the whole cell.
            case RECENT_MODE_THUMB:
                ViewGroup.LayoutParams rootParams1 = helper.getView(R.id.recent_doc_thumb_layout).getLayoutParams();
                ViewGroup.LayoutParams borderParams1 = helper.getView(R.id.recent_doc_thumb_select_border).getLayoutParams();
                rootParams1.width = Doc88Application.portraitItemWidth;
                rootParams1.height = Doc88Application.portraitItemHeight;
                borderParams1.width = Doc88Application.portraitItemWidth;
                borderParams1.height = Doc88Application.portraitItemHeight;

                helper.getView(R.id.recent_doc_thumb_layout).setLayoutParams(rootParams1);
                helper.getView(R.id.recent_doc_thumb_select_border).setLayoutParams(borderParams1);
                // Clicks and long clicks on the thumbnail, its container and its info area are
                // routed through the library's child-click callbacks, so the hosting screen
                // handles them; this adapter sets no handler for them.
                helper.addOnClickListener(R.id.recent_doc_thumb);
                helper.addOnClickListener(R.id.recent_doc_thumb_layout);
                helper.addOnClickListener(R.id.recent_doc_thumb_info);
                helper.addOnLongClickListener(R.id.recent_doc_thumb);
                helper.addOnLongClickListener(R.id.recent_doc_thumb_info);
                helper.addOnLongClickListener(R.id.recent_doc_thumb_layout);

                // In this library's BaseViewHolder, setGone(id, true) makes the view visible and
                // false hides it, so the border shows only for selected rows.
                if (isSelected) {
                    helper.setGone(R.id.recent_doc_thumb_select_border, true);
                } else {
                    helper.setGone(R.id.recent_doc_thumb_select_border, false);
                }
                helper.setText(R.id.recent_doc_thumb_title, fileName);
                // A page count of 0 hides the page badge; otherwise it reads, for example, "12P"
                // for 12 pages.
                if (pageCount == 0) {
                    helper.setGone(R.id.recent_doc_thumb_page, false);
                } else {
                    helper.setGone(R.id.recent_doc_thumb_page, true);
                    helper.setText(R.id.recent_doc_thumb_page, pageCount + "P");
                }
                helper.setText(R.id.recent_doc_thumb_size, fileSize);
                // A null or empty cover URL falls back to the default cover mipmap; the same
                // mipmap is passed as the placeholder when a URL is loaded.
                if (coverUrl != null && !coverUrl.equals("")) {
                    ImageLoader.load(context, coverUrl, (ImageView) helper.getView(R.id.recent_doc_thumb_img),R.mipmap.bg_doc_cover);
                } else {
                    ImageLoader.setMipmap(context, (ImageView) helper.getView(R.id.recent_doc_thumb_img), R.mipmap.bg_doc_cover);
                }

                helper.setImageResource(R.id.recent_thumb_doc_info, R.mipmap.icon_guanyu);// 信息图标
                helper.setText(R.id.recent_doc_thumb_date, formattedTime);
                setThumbFormatIcon(helper, formatText);
                // Thumbnail mode clears the shared swipe flag and hides the list menu container.
                mCanSwipe = false;
                setListMenuVisible(helper, false);
                break;
            case RECENT_MODE_LIST:
                // 加载 list view
                if (helper.getView(R.id.recent_doc_include_list_inflate) == null) {
                    // The list layout sits behind a ViewStub. It is inflated only while the
                    // inflated id cannot be found, so each holder inflates it once and later binds
                    // reuse it.
                    ViewStub viewStubList = helper.getView(R.id.recent_doc_include_list);
                    viewStubList.inflate();
                }

                // This applies the flag as the previous bind left it; bindSwipeMenu below applies
                // it again after this row's select state has updated it.
                SwipeLayout swipeLayoutList = (SwipeLayout) helper.getView(R.id.swipe_layout);
                swipeLayoutList.setSwipeEnable(mCanSwipe);

                helper.addOnClickListener(R.id.recent_doc_list);

                // The info icon is always shown in list mode and, like the row and the operation
                // area, reports clicks through the child-click callbacks.
                helper.setGone(R.id.recent_doc_list_info_img, true);
                helper.addOnClickListener(R.id.recent_doc_list_info_img);

                helper.addOnClickListener(R.id.recent_doc_list_operation_area);

                helper.addOnLongClickListener(R.id.recent_doc_list);
                // In select mode swiping is off and a circle shows the checked state; otherwise
                // swiping is allowed except on e-ink builds, and the circle is removed.
                if (selectMode) {
                    mCanSwipe = false;
                    helper.setGone(R.id.recent_doc_list_select_box_front_circle, true);
                    if (isSelected) {
                        helper.setImageResource(R.id.recent_doc_list_select_box_front_circle, R.mipmap.icon_choose_circle_blue);
                    } else {
                        helper.setImageResource(R.id.recent_doc_list_select_box_front_circle, R.mipmap.icon_choose_circle_not);
                    }
                } else {
                    mCanSwipe = !Doc88Application.isEinkBuild;
                    helper.setGone(R.id.recent_doc_list_select_box_front_circle, false);
                }
                helper.setText(R.id.recent_doc_list_title, fileName);
                // For 12 pages the text reads "页数：12页"; a count of 0 shows the unknown text.
                if (pageCount == 0) {
                    helper.setText(R.id.recent_doc_list_page, "页数：未知");
                } else {
                    helper.setText(R.id.recent_doc_list_page, "页数：" + pageCount + "页");
                }
                // The size line is hidden when fileSize still equals the placeholder, meaning the
                // stored size was not positive.
                if (fileSize.equals(placeholderText)) {
                    helper.setGone(R.id.recent_doc_list_size, false);
                } else {
                    helper.setGone(R.id.recent_doc_list_size, true);
                    helper.setText(R.id.recent_doc_list_size, "大小：" + fileSize);
                }
                // The date line is blanked in list mode; the formatted time is only used by the
                // grid and cover modes.
                helper.setText(R.id.recent_doc_list_date, "");
                // Icon choice is delegated, passing the remote URL, the user id and the author
                // path.
                DocIconHelper.setDocIcon(
                        context,
                        (ImageView) helper.getView(R.id.recent_doc_list_image),
                        item.getRemoteUrlValue(),
                        item.getUserIdValue(),
                        item.getAuthorValue()
                );
                // Unlike the icon helpers, this shows the raw format label, including "unknown".
                helper.setText(R.id.recent_doc_list_format, "格式：" + formatText);
                // The swipe menu is shown only outside select mode; its handlers are then rebound
                // for this record.
                setListMenuVisible(helper, !selectMode);
                bindSwipeMenu(helper, item);
                // Opens the inline rename box only for the row marked by startRename. The mark is
                // cleared right away, so a later rebind of the same position closes the box
                // through the else branch.
                if (helper.getLayoutPosition() == pendingRenamePosition) {
                    showRenameInput(helper, item);
                    pendingRenamePosition = -1; // 展示后重置，避免后续重绘复现
                } else {
                    helper.setGone(R.id.recent_doc_list_rename_parent, false);
                }
                break;
            case RECENT_MODE_COVER:
                // 加载 cover view
                ViewGroup.LayoutParams rootParams2 = helper.getView(R.id.recent_doc_cover).getLayoutParams();
                // Cover mode mirrors the grid, but sizes the root and border to the landscape item
                // size.
                ViewGroup.LayoutParams borderParams2 = helper.getView(R.id.recent_doc_cover_select_border).getLayoutParams();
                rootParams2.width = Doc88Application.landscapeItemWidth;
                rootParams2.height = Doc88Application.landscapeItemHeight;
                borderParams2.width = Doc88Application.landscapeItemWidth;
                borderParams2.height = Doc88Application.landscapeItemHeight;
                helper.getView(R.id.recent_doc_cover).setLayoutParams(rootParams2);
                helper.getView(R.id.recent_doc_cover_select_border).setLayoutParams(borderParams2);
                // Only the cover root and the info icon report clicks, and only the root reports
                // long clicks.
                helper.addOnClickListener(R.id.recent_doc_cover);
                helper.addOnClickListener(R.id.recent_doc_cover_info_img);
                helper.addOnLongClickListener(R.id.recent_doc_cover);

                if (isSelected) {
                    helper.setGone(R.id.recent_doc_cover_select_border, true);
                } else {
                    helper.setGone(R.id.recent_doc_cover_select_border, false);
                }

                helper.setText(R.id.recent_doc_cover_title, fileName);
                if (pageCount == 0) {
                    helper.setGone(R.id.recent_doc_cover_page, false);
                } else {
                    helper.setGone(R.id.recent_doc_cover_page, true);
                    helper.setText(R.id.recent_doc_cover_page, pageCount + "P");
                }
                helper.setText(R.id.recent_doc_cover_size, fileSize);
                if (coverUrl != null && !coverUrl.equals("")) {
                    ImageLoader.load(context, coverUrl, (ImageView) helper.getView(R.id.recent_doc_cover_img),R.mipmap.bg_doc_cover);
                } else {
                    ImageLoader.setMipmap(context, (ImageView) helper.getView(R.id.recent_doc_cover_img), R.mipmap.bg_doc_cover);
                }

                // The front image and the info icon get fixed mipmaps on every bind.
                helper.setImageResource(R.id.recent_doc_cover_fro_img, R.mipmap.weizhi_icon);
                helper.setImageResource(R.id.recent_doc_cover_info_img, R.mipmap.icon_guanyu);// 信息图标
                helper.setText(R.id.recent_doc_cover_date, formattedTime);
                setCoverFormatIcon(helper, formatText);
                // As in grid mode, the shared swipe flag is cleared and the list menu container is
                // hidden.
                mCanSwipe = false;
                setListMenuVisible(helper, false);
                break;

        }
    }

    /**
     * 设置菜单
     * @param helper 从 adapter 传入
     * @param visible 是否显示
     */
    private void setListMenuVisible(BaseViewHolder helper, boolean visible) {
        if (visible) {
            helper.setGone(R.id.recent_doc_list_menu_parent, true);
        } else {
            helper.setGone(R.id.recent_doc_list_menu_parent, false);
        }
    }

    /**
     * 绑定滑动菜单
     * @param helper
     * @param item
     */
    private void bindSwipeMenu(BaseViewHolder helper, final DocumentRecord item) {
        // Called only from list mode, after the stub has been inflated. It sizes the swipe menu
        // for this record and rebinds every click, editor and swipe handler on each call, so the
        // handlers capture the current item and holder.
        SwipeLayout swipeLayout = helper.getView(R.id.swipe_layout);
        final View menuParent = helper.getView(R.id.recent_doc_list_menu_parent);
        final LinearLayout rightMenu = helper.getView(R.id.right_menu);
        View confirmView = helper.getView(R.id.right_menu_confirm);
        View deleteView = helper.getView(R.id.right_menu_ite1_delete);
        final View shareView = helper.getView(R.id.right_menu_ite2_share);
        final View renameView = helper.getView(R.id.right_menu_ite3_rename);

        swipeLayout.setSwipeEnable(mCanSwipe);

        // Menu width and weight sum follow the number of visible actions, and a record with a
        // local path and a blank author path gets rename as an extra action. On a non-e-ink build
        // such a record gets the triple width and weight 3; others get the double width and weight
        // 2, with rename gone. E-ink builds use double width with weight 2, or single width with
        // weight 1.
        if (Doc88Application.isEinkBuild) {
            if (!StringUtils.isBlank(item.getLocalPathValue()) &&
                    StringUtils.isBlank(item.getAuthorValue())) {
                ViewGroup.LayoutParams params = menuParent.getLayoutParams();
                params.width = (int) context.getResources().getDimension(R.dimen.ink_ite_menu_width_double);
                menuParent.setLayoutParams(params);
                rightMenu.setWeightSum(2);
                renameView.setVisibility(View.VISIBLE);
            } else {
                ViewGroup.LayoutParams params = menuParent.getLayoutParams();
                params.width = (int) context.getResources().getDimension(R.dimen.ink_ite_menu_width);
                menuParent.setLayoutParams(params);
                rightMenu.setWeightSum(1);
                renameView.setVisibility(View.GONE);
            }
        } else {
            if (!StringUtils.isBlank(item.getLocalPathValue()) &&
                    StringUtils.isBlank(item.getAuthorValue())) {
                ViewGroup.LayoutParams params = menuParent.getLayoutParams();
                params.width = (int) context.getResources().getDimension(R.dimen.swipe_ite_menu_width_triple);
                menuParent.setLayoutParams(params);
                rightMenu.setWeightSum(3);
                renameView.setVisibility(View.VISIBLE);
            } else {
                ViewGroup.LayoutParams params = menuParent.getLayoutParams();
                params.width = (int) context.getResources().getDimension(R.dimen.swipe_ite_menu_width_double);
                menuParent.setLayoutParams(params);
                rightMenu.setWeightSum(2);
                renameView.setVisibility(View.GONE);
            }
        }

        // 重命名视图管理
        helper.getView(R.id.recent_doc_list_rename_input_clean).setOnClickListener(v -> {
            // The clear button empties the rename field; the cancel button hides the box and its
            // keyboard and re-enables swiping.
            helper.setText(R.id.recent_doc_list_rename_input, "");
        });
        helper.getView(R.id.recent_doc_list_rename_cancel).setOnClickListener(v -> {
            hideRenameInput(helper);
        });

        ((EditText) helper.getView(R.id.recent_doc_list_rename_input)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                // Accepts either the IME done action or an Enter key event; event can be null for
                // IME actions, so it is checked before its key code is read.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // The typed name is normalized, then validated against the allowed-characters
                    // string; the result arrives through one of the two callbacks.
                    String inputText = StringUtils.normalizeName(((EditText) helper.getView(R.id.recent_doc_list_rename_input)).getText().toString());

                    StringUtils.checkName(inputText, context.getString(R.string.rename_valid_char), new StringUtils.OnCheckNameCallback() {
                        @Override
                        public void onSuccess(String renameText) {
                            // The new name and the holder's current layout position go to the
                            // listener; the box stays open when no listener is set.
                            if (listener != null) {
                                listener.onItemRename(renameText, helper.getLayoutPosition());
                                hideRenameInput(helper);
                            }
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            // 提示结果
                            ToastUtils.showToast(context, errorMessage);
                            // On rejection, the field is reset to the trimmed input and the cursor
                            // is moved to its end, so the user can correct the name.
                            String trimmedText = inputText.trim();
                            ((EditText) helper.getView(R.id.recent_doc_list_rename_input)).setText(trimmedText);
                            ((EditText) helper.getView(R.id.recent_doc_list_rename_input)).setSelection(trimmedText.length());
                        }
                    });
                    // Returning true consumes the action so default IME handling does not run; any
                    // other action returns false.
                    return true;
                }
                return false;
            }
        });

        // A listener is added on each bind. When a swipe starts opening, the right menu is made
        // visible again, undoing the hide done by a non-e-ink delete click.
        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onSwipeOpenStart(SwipeLayout layout) {
                rightMenu.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSwipeClose(SwipeLayout layout) {

            }

            @Override
            public void onSwipeOpen(SwipeLayout layout) {

            }
        });

        // On e-ink builds, delete goes straight to the listener with the current position;
        // elsewhere it only hides the right menu, without calling the listener.
        if (deleteView != null) {
            deleteView.setOnClickListener(v -> {
                if (Doc88Application.isEinkBuild) {
                    if (listener != null) {
                        listener.onItemDelete(helper.getLayoutPosition(), item);
                    }
                } else {
                    rightMenu.setVisibility(View.INVISIBLE);
                }
            });
        }

        // Share, rename and confirm each close the swipe first; the null checks let a layout leave
        // any of these views out.
        if (shareView != null) {
            shareView.setOnClickListener(v -> {
                swipeLayout.close();
                if (listener != null) {
                    listener.onItemShare(item);
                }
            });
        }

        if (renameView != null) {
            renameView.setOnClickListener(v -> {
                swipeLayout.close();
                // Rename opens the inline editor directly for this holder, without going through
                // startRename or pendingRenamePosition.
                showRenameInput(helper, item);
            });
        }

        if (confirmView != null) {
            confirmView.setOnClickListener(v -> {
                swipeLayout.close();
                if (listener != null) {
                    // Confirm reports removal of the record through the same callback used when
                    // its file is missing.
                    listener.onItemRemove(item);
                }
            });
        }
    }

    /**
     * Clears loaded images from the views of the current displayMode, so a recycled holder does
     * not carry old pictures into its next bind. Any exception is printed and ignored, and the
     * library's recycle handling runs afterwards in every case.
     */
    @Override
    public void onViewRecycled(BaseViewHolder holder) {
        try {
            if (holder != null) {
                switch (displayMode) {
                    case RecentDocAdapter3.RECENT_MODE_THUMB:
                        // 清除图片内容
                        View view1 = holder.getView(R.id.recent_doc_thumb_img);
                        View view2 = holder.getView(R.id.recent_doc_thumb_type_img);
                        if (view1 != null) {
                            ImageLoader.clearImage(context, view1);
                        }
                        if (view2 != null) {
                            ImageLoader.clearImage(context, view2);
                        }
                        break;
                    case RecentDocAdapter3.RECENT_MODE_LIST:
                        View view3 = holder.getView(R.id.recent_doc_list_image);
                        if (view3 != null) {
                            ImageLoader.clearImage(context, view3);
                        }
                        break;
                    case RecentDocAdapter3.RECENT_MODE_COVER:
                        View view4 = holder.getView(R.id.recent_doc_cover_img);
                        View view5 = holder.getView(R.id.recent_doc_cover_format);
                        if (view4 != null) {
                            ImageLoader.clearImage(context, view4);
                        }
                        if (view5 != null) {
                            ImageLoader.clearImage(context, view5);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onViewRecycled(holder);
    }

    /**
     * Picks the drawable shown on the thumbnail title by format label, case-insensitively.
     * doc/docx, xls/xlsx and ppt/pptx share icons, and jpg, jpeg and png share one image icon. Any
     * other label, such as "unknown", gets the unknown icon.
     */
    private void setThumbFormatIcon(BaseViewHolder helper, String formatText) {
        DrawableTextView titleView = helper.getView(R.id.recent_doc_thumb_title);
        if (formatText.equalsIgnoreCase("azw") || formatText.equalsIgnoreCase("azw3") || formatText.equalsIgnoreCase("azw4")) {
            titleView.setDrawableIcon(ContextCompat.getDrawable(context, R.mipmap.tubiao_azw_icon),
                    null, null, null);
        } else if (formatText.equalsIgnoreCase("mobi")) {
            titleView.setDrawableIcon(ContextCompat.getDrawable(context, R.mipmap.tubiao_mobi_icon),
                    null, null, null);
        } else if (formatText.equalsIgnoreCase("caj")) {
            titleView.setDrawableIcon(ContextCompat.getDrawable(context, R.mipmap.tubiao_caj_icon),
                    null, null, null);
        } else if (formatText.equalsIgnoreCase("md")) {
            titleView.setDrawableIcon(ContextCompat.getDrawable(context, R.mipmap.tubiao_md_icon),
                    null, null, null);
        } else if (formatText.equalsIgnoreCase("pdf")) {
            titleView.setDrawableIcon(ContextCompat.getDrawable(context, R.mipmap.tubiao_pdf_icon),
                    null, null, null);
        } else if (formatText.equalsIgnoreCase("xdf")) {
            titleView.setDrawableIcon(ContextCompat.getDrawable(context, R.mipmap.tubiao_xdf_icon),
                    null, null, null);
        } else if (formatText.equalsIgnoreCase("epub")) {
            titleView.setDrawableIcon(ContextCompat.getDrawable(context, R.mipmap.tubiao_epub_icon),
                    null, null, null);
        } else if (formatText.equalsIgnoreCase("doc")) {
            titleView.setDrawableIcon(ContextCompat.getDrawable(context, R.mipmap.tubiao_doc_icon),
                    null, null, null);
        } else if (formatText.equalsIgnoreCase("docx")) {
            titleView.setDrawableIcon(ContextCompat.getDrawable(context, R.mipmap.tubiao_doc_icon),
                    null, null, null);
        } else if (formatText.equalsIgnoreCase("xls")) {
            titleView.setDrawableIcon(ContextCompat.getDrawable(context, R.mipmap.tubiao_xls_icon),
                    null, null, null);
        } else if (formatText.equalsIgnoreCase("xlsx")) {
            titleView.setDrawableIcon(ContextCompat.getDrawable(context, R.mipmap.tubiao_xls_icon),
                    null, null, null);
        } else if (formatText.equalsIgnoreCase("ppt")) {
            titleView.setDrawableIcon(ContextCompat.getDrawable(context, R.mipmap.tubiao_ppt_icon),
                    null, null, null);
        } else if (formatText.equalsIgnoreCase("pptx")) {
            titleView.setDrawableIcon(ContextCompat.getDrawable(context, R.mipmap.tubiao_ppt_icon),
                    null, null, null);
        } else if (formatText.equalsIgnoreCase("txt")) {
            titleView.setDrawableIcon(ContextCompat.getDrawable(context, R.mipmap.tubiao_txt_icon),
                    null, null, null);
        } else if (formatText.equalsIgnoreCase("jpg")) {
            titleView.setDrawableIcon(ContextCompat.getDrawable(context, R.mipmap.icon_lib_middle_jpg),
                    null, null, null);
        } else if (formatText.equalsIgnoreCase("jpeg")) {
            titleView.setDrawableIcon(ContextCompat.getDrawable(context, R.mipmap.icon_lib_middle_jpg),
                    null, null, null);
        } else if (formatText.equalsIgnoreCase("png")) {
            titleView.setDrawableIcon(ContextCompat.getDrawable(context, R.mipmap.icon_lib_middle_jpg),
                    null, null, null);
        } else {
            titleView.setDrawableIcon(ContextCompat.getDrawable(context, R.mipmap.icon_lib_middle_unknown),
                    null, null, null);
        }
    }

    /**
     * Same lookup for the cover's format badge, set through ImageLoader; the three image formats
     * and any unmatched label all receive the txt badge.
     */
    private void setCoverFormatIcon(BaseViewHolder helper, String formatText) {
        if (formatText.equalsIgnoreCase("azw") || formatText.equalsIgnoreCase("azw3") || formatText.equalsIgnoreCase("azw4")) {
            ImageLoader.setMipmap(context, (ImageView) helper.getView(R.id.recent_doc_cover_format), R.mipmap.icon_recent_ite_azw);
        } else if (formatText.equalsIgnoreCase("mobi")) {
            ImageLoader.setMipmap(context, (ImageView) helper.getView(R.id.recent_doc_cover_format), R.mipmap.icon_recent_ite_mobi);
        } else if (formatText.equalsIgnoreCase("caj")) {
            ImageLoader.setMipmap(context, (ImageView) helper.getView(R.id.recent_doc_cover_format), R.mipmap.icon_recent_ite_caj);
        } else if (formatText.equalsIgnoreCase("md")) {
            ImageLoader.setMipmap(context, (ImageView) helper.getView(R.id.recent_doc_cover_format), R.mipmap.icon_recent_ite_md);
        } else if (formatText.equalsIgnoreCase("pdf")) {
            ImageLoader.setMipmap(context, (ImageView) helper.getView(R.id.recent_doc_cover_format), R.mipmap.icon_recent_ite_pdf);
        } else if (formatText.equalsIgnoreCase("xdf")) {
            ImageLoader.setMipmap(context, (ImageView) helper.getView(R.id.recent_doc_cover_format), R.mipmap.icon_recent_ite_xdf);
        } else if (formatText.equalsIgnoreCase("epub")) {
            ImageLoader.setMipmap(context, (ImageView) helper.getView(R.id.recent_doc_cover_format), R.mipmap.icon_recent_ite_epub);
        } else if (formatText.equalsIgnoreCase("doc")) {
            ImageLoader.setMipmap(context, (ImageView) helper.getView(R.id.recent_doc_cover_format), R.mipmap.icon_recent_ite_doc);
        } else if (formatText.equalsIgnoreCase("docx")) {
            ImageLoader.setMipmap(context, (ImageView) helper.getView(R.id.recent_doc_cover_format), R.mipmap.icon_recent_ite_doc);
        } else if (formatText.equalsIgnoreCase("xls")) {
            ImageLoader.setMipmap(context, (ImageView) helper.getView(R.id.recent_doc_cover_format), R.mipmap.icon_recent_ite_xls);
        } else if (formatText.equalsIgnoreCase("xlsx")) {
            ImageLoader.setMipmap(context, (ImageView) helper.getView(R.id.recent_doc_cover_format), R.mipmap.icon_recent_ite_xls);
        } else if (formatText.equalsIgnoreCase("ppt")) {
            ImageLoader.setMipmap(context, (ImageView) helper.getView(R.id.recent_doc_cover_format), R.mipmap.icon_recent_ite_ppt);
        } else if (formatText.equalsIgnoreCase("pptx")) {
            ImageLoader.setMipmap(context, (ImageView) helper.getView(R.id.recent_doc_cover_format), R.mipmap.icon_recent_ite_ppt);
        } else if (formatText.equalsIgnoreCase("txt")) {
            ImageLoader.setMipmap(context, (ImageView) helper.getView(R.id.recent_doc_cover_format), R.mipmap.icon_recent_ite_txt);
        } else if (formatText.equalsIgnoreCase("jpg")) {
            ImageLoader.setMipmap(context, (ImageView) helper.getView(R.id.recent_doc_cover_format), R.mipmap.icon_recent_ite_txt);
        } else if (formatText.equalsIgnoreCase("jpeg")) {
            ImageLoader.setMipmap(context, (ImageView) helper.getView(R.id.recent_doc_cover_format), R.mipmap.icon_recent_ite_txt);
        } else if (formatText.equalsIgnoreCase("png")) {
            ImageLoader.setMipmap(context, (ImageView) helper.getView(R.id.recent_doc_cover_format), R.mipmap.icon_recent_ite_txt);
        } else {
            ImageLoader.setMipmap(context, (ImageView) helper.getView(R.id.recent_doc_cover_format), R.mipmap.icon_recent_ite_txt);
        }
    }

    /**
     * 切换样式
     *
     * @param mode 样式序号
     */
    public void setDisplayMode(int mode) {
        // Changing mode rebinds all rows, since each mode fills different views of the holder.
        displayMode = mode;
        notifyDataSetChanged();
    }

    /**
     * Returns the live map, so callers' additions or removals change which rows convert shows as
     * selected after the next rebind.
     */
    public ArrayMap<DocumentRecord, Integer> getSelectedItems() {
        return this.selectedItems;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    /**
     * Leaving select mode drops all selections and recorded positions before the full rebind, so
     * no row keeps a checked circle or border.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        if (!selectMode) {
            selectedItems.clear();
            positionMap.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * 标记指定位置的项为重命名状态并刷新该项
     * @param position 位置下标
     */
    public void startRename(int position) {
        // Must be set before the notify call, because convert reads it when it next binds that
        // position. The payload requests an update of that row only.
        pendingRenamePosition = position;
        notifyItemChanged(position, "daoke");
    }

    private void showRenameInput(BaseViewHolder helper, DocumentRecord item) {
        helper.setGone(R.id.recent_doc_list_rename_parent, true);

        EditText renameInput = helper.getView(R.id.recent_doc_list_rename_input);
        renameInput.requestFocus();
        helper.setText(R.id.recent_doc_list_rename_input, StringUtils.toDisplayName(item.getFileNameValue()));
        renameInput.setSelection(0, renameInput.getText().length());
        ((SwipeLayout) helper.getView(R.id.swipe_layout)).setSwipeEnable(false);
        CommonUtils.showKeyboard(context, renameInput);
    }

    private void hideRenameInput(BaseViewHolder helper) {
        CommonUtils.hideKeyboard(context, (EditText) helper.getView(R.id.recent_doc_list_rename_input));
        helper.setGone(R.id.recent_doc_list_rename_parent, false);
        ((SwipeLayout) helper.getView(R.id.swipe_layout)).setSwipeEnable(true);
    }

    /**
     * 刷新选中状态
     */
    private void refreshSelection() {
        // Requests a payload rebind for every recorded position, skipping null entries, then
        // clears both maps if select mode is off. Nothing happens when no positions are recorded.
        if (positionMap.size() > 0) {
            for (DocumentRecord item : positionMap.keySet()) {
                Integer pInteger = positionMap.get(item);
                int pos = pInteger == null ? -1 : pInteger;
                if (pos == -1) {
                    continue;
                }
                notifyItemChanged(pos, "doc88"); // 发有效载荷
            }
            if (!selectMode) {
                selectedItems.clear();
                positionMap.clear();
            }
        }
    }

    /**
     * Clears the stored activity; every helper above that receives context gets null after this
     * call.
     */
    public void detachContext() {
        context = null;
    }

    /**
     * Callbacks through which the adapter reports row actions to the hosting screen; the positions
     * passed are holder layout positions at the time of the action.
     */
    public interface RecentActionListener {
        void onItemRemove(DocumentRecord item);

        void onItemDelete(int position, DocumentRecord item);

        void onItemRename(String newName, int position);

        void onItemObserve(int position, DocumentRecord item, FileObserver fileObserver);

        void onItemShare(DocumentRecord item);
    }
}
