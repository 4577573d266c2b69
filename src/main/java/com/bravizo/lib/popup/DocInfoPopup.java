/*
 * Shows a bottom sheet of details for one DocumentRecord and turns taps on its rows into callbacks
 * that the host registers. The constructor inflates the layout, stores the record and calls
 * bindViews, which fills in the icon, name, state, location, size and format and decides whether
 * the rename and download rows appear. Each tap goes through onViewClicked. Most actions dismiss
 * the popup first, which fires the dismiss listener, and then call their own listener with a null
 * view. Deleting takes two steps: the delete row only reveals a confirmation panel, and only that
 * panel's confirm button reaches the delete listener.
 */
package com.bravizo.lib.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.doc88lib.util.FileUtils2;
import com.bravizo.doc88lib.util.StringUtils;
import com.bravizo.lib.R;
import com.bravizo.lib.model.db.DocumentRecord;
import com.bravizo.lib.utils.DocIconHelper;

import java.io.File;

public class DocInfoPopup extends PopupWindow {
    private Context context;
    private View contentView;

    ImageView iconView;

    TextView nameText;

    TextView stateText;

    TextView fileSizeText;

    TextView formatText;

    TextView locationText;

    DocumentRecord doc;

    View uploadView;

    View downloadView;

    View renameView;

    View deleteConfirmParent;
    private View.OnClickListener openListener;
    private View.OnClickListener shareListener;
    private View.OnClickListener renameListener;
    private View.OnClickListener dismissListener;
    private View.OnClickListener moveToListener;
    private View.OnClickListener downloadListener;
    private View.OnClickListener deleteConfirmListener;

    /**
     * The popup spans the full screen width, and its height follows the inflated content.
     */
    public DocInfoPopup(Activity context, DocumentRecord doc) {

        super(context);

        this.context = context;
        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.popup_doc_info,null);

        this.doc = doc;

        // bindViews reads doc to fill the views, so it must run only after the field is assigned.
        bindViews(contentView);

        //设置contentView
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.botto_popup_animation_style);
        // The fully transparent background drawable lets the layout's own background show through.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    private void bindViews(View targetView) {
        iconView = (ImageView) targetView.findViewById(R.id.popup_doc_info_icon);
        nameText = (TextView)targetView.findViewById(R.id.popup_doc_info_name_txt);
        stateText = (TextView)targetView.findViewById(R.id.popup_doc_info_state_txt);
        fileSizeText = (TextView)targetView.findViewById(R.id.popup_doc_info_file_size);
        formatText = (TextView)targetView.findViewById(R.id.popup_doc_info_format);
        locationText = (TextView)targetView.findViewById(R.id.popup_doc_info_location);
        uploadView = targetView.findViewById(R.id.popup_doc_info_upload);
        downloadView = targetView.findViewById(R.id.popup_doc_info_download);
        renameView = targetView.findViewById(R.id.popup_doc_info_rename);
        deleteConfirmParent = targetView.findViewById(R.id.popup_delete_confir_parent);

        // Every action row, the confirmation panel and the outer board all route to onViewClicked,
        // which tells them apart by view id.
        ViewHelper.setOnClick(targetView, R.id.popup_open_doc, this::onViewClicked);
        ViewHelper.setOnClick(targetView, R.id.popup_doc_info_share, this::onViewClicked);
        ViewHelper.setOnClick(targetView, R.id.popup_doc_info_rename, this::onViewClicked);
        ViewHelper.setOnClick(targetView, R.id.popup_doc_info_move_to, this::onViewClicked);
        ViewHelper.setOnClick(targetView, R.id.popup_doc_info_upload, this::onViewClicked);
        ViewHelper.setOnClick(targetView, R.id.popup_doc_info_download, this::onViewClicked);
        ViewHelper.setOnClick(targetView, R.id.popup_doc_info_delete, this::onViewClicked);
        ViewHelper.setOnClick(targetView, R.id.popup_doc_info_delete_confirm, this::onViewClicked);
        ViewHelper.setOnClick(targetView, R.id.popup_doc_info_delete_cancel, this::onViewClicked);
        ViewHelper.setOnClick(targetView, R.id.popup_delete_confir_parent, this::onViewClicked);
        ViewHelper.setOnClick(targetView, R.id.popup_doc_info_board_parent, this::onViewClicked);

        DocIconHelper.setDocIcon(context, iconView, doc.getRemoteUrlValue(), doc.getUserIdValue(), doc.getAuthorValue());
        nameText.setText(doc.getFileNameValue());
        // Rename is offered only when the local path has no text and the author value does. A
        // record with any local path text never shows rename.
        if (StringUtils.hasText(doc.getLocalPathValue())) {
            renameView.setVisibility(View.GONE);
        } else {
            if (StringUtils.hasText(doc.getAuthorValue())) {
                renameView.setVisibility(View.VISIBLE);
            } else {
                renameView.setVisibility(View.GONE);
            }

        }
        String storeValue;
        // A record counts as local only when its author value names a file that exists. A null,
        // empty or missing path shows the download row and the fixed cloud location instead. For
        // example, an author value of "/sdcard/a.pdf" with that file present shows the second
        // state text and uses that path as the location.
        if(doc.getAuthorValue() == null || doc.getAuthorValue().equals("") || !new File(doc.getAuthorValue()).exists()){
            stateText.setText("未缓存");
            downloadView.setVisibility(View.VISIBLE);
            storeValue = "示例云库";
        }else{
            stateText.setText("本机文档");
            storeValue = doc.getAuthorValue();
            downloadView.setVisibility(View.GONE);
        }
        locationText.setText(storeValue);
        fileSizeText.setText(FileUtils2.formatSize(doc.getFileSizeValue()));
        // The format label is the remote-url value upper-cased, so that value must be non-null
        // when the popup is built.
        formatText.setText(doc.getRemoteUrlValue().toUpperCase());

    }

    /**
     * Listeners are read at tap time, so they may be set any time before the user acts. Each
     * setter replaces the previous listener.
     */
    public void setOpenListener(View.OnClickListener listener) {
        openListener = listener;
    }

    public void setShareListener(View.OnClickListener listener) {
        this.shareListener = listener;
    }

    public void setRenameListener(View.OnClickListener listener) {
        renameListener = listener;
    }

    public void setMoveToListener(View.OnClickListener listener) {
        moveToListener = listener;
    }

    public void setDeleteConfirmListener(View.OnClickListener listener) {
        deleteConfirmListener = listener;
    }

    public void setDismissListener(View.OnClickListener listener) {
        dismissListener = listener;
    }

    public void setDownloadListener(View.OnClickListener listener) {
        downloadListener = listener;
    }

    /**
     *  Notifies the dismiss listener after the popup is closed.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        // The listener receives a null view, like every callback here. It also fires when an
        // action tap closes the popup, before that action's own listener runs.
        if (dismissListener != null) {
            dismissListener.onClick(null);
        }
    }

    /**
     * Dispatches on the tapped view's id. Each closing action calls dismiss before its listener,
     * so the dismiss listener always runs first. Ids that match no branch do nothing.
     */
    public void onViewClicked(View view) {
        int vid = view.getId();
        if (vid == R.id.popup_open_doc) {
            dismiss();
            if (openListener != null) {
                openListener.onClick(null);
            }
        } else if (vid == R.id.popup_doc_info_share) {
            dismiss();
            if (shareListener != null) {
                shareListener.onClick(null);
            }
        } else if (vid == R.id.popup_doc_info_rename) {
            dismiss();
            if(renameListener!=null){
                renameListener.onClick(null);
            }
        } else if (vid == R.id.popup_doc_info_move_to || vid == R.id.popup_doc_info_upload) {
            // no action
        } else if (vid == R.id.popup_doc_info_download) {
            dismiss();
            if (downloadListener != null) {
                downloadListener.onClick(null);
            }
        } else if (vid == R.id.popup_doc_info_delete_confirm) {
            dismiss();
            if (deleteConfirmListener != null) {
                deleteConfirmListener.onClick(null);
            }
        } else if (vid == R.id.popup_doc_info_delete_cancel || vid == R.id.popup_delete_confir_parent) {
            // Cancel, or a tap on the confirmation panel itself, hides the panel without deleting
            // and leaves the popup open.
            deleteConfirmParent.setVisibility(View.GONE);
        } else if (vid == R.id.popup_doc_info_delete) {
            // Delete only reveals the confirmation panel. The deletion callback waits for the
            // confirm button.
            deleteConfirmParent.setVisibility(View.VISIBLE);
        } else if (vid == R.id.popup_doc_info_board_parent) {
            dismiss();
        }
    }
}
