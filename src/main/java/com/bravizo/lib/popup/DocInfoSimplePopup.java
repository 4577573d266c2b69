/*
 * Shows the same detail bottom sheet for a DocItem in a reduced form and forwards taps to host
 * callbacks. The constructor inflates the shared layout, stores the item and calls bindViews.
 * bindViews hides the share, download and move rows, picks an icon from the item's format, and
 * fills in the name, size, format and a fixed location. Taps reach onViewClicked, where open,
 * share, rename and delete confirmation first dismiss the popup, firing the dismiss listener, and
 * then call their own listener with a null view. The delete row only reveals a confirmation panel,
 * and upload, move and download taps do nothing.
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
import com.bravizo.lib.R;
import com.bravizo.lib.model.DocItem;

public class DocInfoSimplePopup extends PopupWindow {
    private Context context;
    private View contentView;

    ImageView iconView;

    TextView nameText;

    TextView stateText;

    TextView fileSizeText;

    TextView formatText;

    TextView locationText;

    DocItem doc;

    View uploadView;

    View downloadView;

    View renameView;

    View deleteConfirmParent;
    private View.OnClickListener openListener;
    private View.OnClickListener shareListener;
    private View.OnClickListener renameListener;
    private View.OnClickListener dismissListener;

    private View.OnClickListener deleteConfirmListener;

    /**
     * Reuses the popup_doc_info layout of the full popup. doc is assigned before bindViews because
     * bindViews reads it.
     */
    public DocInfoSimplePopup(Activity context, DocItem doc, int flag) {

        super(context);

        this.context = context;
        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.popup_doc_info,null);

        this.doc = doc;

        bindViews(contentView);

        //设置contentView
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.botto_popup_animation_style);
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

        ViewHelper.setOnClick(targetView, R.id.popup_open_doc, this::onViewClicked);
        // A hidden row cannot be tapped, even though click handlers are still attached to these
        // rows below. Upload keeps its layout visibility, and rename is forced visible further
        // down.
        targetView.findViewById(R.id.popup_doc_info_share).setVisibility(View.GONE);
                targetView.findViewById(R.id.popup_doc_info_download).setVisibility(View.GONE);
        targetView.findViewById(R.id.popup_doc_info_move_to).setVisibility(View.GONE);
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
        // Picks the list icon from the format string. Matching is exact and case-sensitive, so
        // "PDF" or "Pdf" get the unknown icon. getFormat must be non-null, since switching on a
        // null String throws NullPointerException. Several extensions share one icon; for example,
        // "azw3" and "azw4" both use the azw icon.
        switch (doc.getFormat()) {
            case "pdf":
                iconView.setImageResource(R.mipmap.icon_list_pdf);
                break;
            case "txt":
                iconView.setImageResource(R.mipmap.icon_list_txt);
                break;
            case "epub":
                iconView.setImageResource(R.mipmap.icon_list_epub);
                break;
            case "md":
                iconView.setImageResource(R.mipmap.icon_list_md);
                break;
            case "mobi":
                iconView.setImageResource(R.mipmap.icon_list_mobi);
                break;
            case "azw":
            case "azw3":
            case "azw4":
                iconView.setImageResource(R.mipmap.icon_list_azw);
                break;
            case "xls":
            case "xlsx":
                iconView.setImageResource(R.mipmap.icon_list_xls);
                break;
            case "doc":
            case "docx":
                iconView.setImageResource(R.mipmap.icon_list_word);
                break;
            case "ppt":
            case "pptx":
                iconView.setImageResource(R.mipmap.icon_list_ppt);
                break;
            case "caj":
                iconView.setImageResource(R.mipmap.icon_list_caj);
                break;
            case "xdf":
                iconView.setImageResource(R.mipmap.icon_list_xdf);
                break;
            // All three image extensions map to the same middle-size image icon.
            case "png":
            case "jpg":
            case "jpeg":
                iconView.setImageResource(R.mipmap.icon_lib_middle_jpg);
                break;
            // Any format not listed above gets the unknown icon.
            default:
                iconView.setImageResource(R.mipmap.icon_lib_middle_unknown);
                break;
        }
        nameText.setText(doc.getName());

        // Unlike DocInfoPopup, there is no local-path or author check here. Rename shows for every
        // item, and the location is always the fixed cloud string.
        renameView.setVisibility(View.VISIBLE);
        String storeValue = "示例云库";
        locationText.setText(storeValue);
        // The size arrives as a string and must parse as a decimal long; otherwise Long.parseLong
        // throws NumberFormatException. For example, "2048" parses to 2048 before FileUtils2
        // formats it.
        fileSizeText.setText(FileUtils2.formatSize(Long.parseLong(doc.getP_file_size())));
        // Shows the same format string that chose the icon, upper-cased; for example, "docx"
        // becomes "DOCX".
        formatText.setText(doc.getFormat().toUpperCase());

    }

    /**
     * Listeners are read at tap time, and each setter replaces the previous one. There is no move
     * or download setter, since those taps do nothing here.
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


    public void setDeleteConfirmListener(View.OnClickListener listener) {
        deleteConfirmListener = listener;
    }

    public void setDismissListener(View.OnClickListener listener) {
        dismissListener = listener;
    }



    /**
     *  Notifies the dismiss listener after the popup is closed.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        // The callback gets a null view. It also runs when an action tap closes the popup, before
        // that action's own listener.
        if (dismissListener != null) {
            dismissListener.onClick(null);
        }
    }

    /**
     * Dispatches by view id. Every action that closes the popup calls dismiss first, so the
     * dismiss listener runs before the action listener. Ids that match no branch are ignored.
     */
    public void onViewClicked(View view) {
        int vid = view.getId();
        if (vid == R.id.popup_open_doc) {
            dismiss();
            if (openListener != null) {
                openListener.onClick(null);
            }
        } else if (vid == R.id.popup_doc_info_share) {
            // Share is still handled, but bindViews hides its row, so this branch is reached only
            // if the row is made visible again.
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
            // no action
        } else if (vid == R.id.popup_doc_info_delete_confirm) {
            dismiss();
            if (deleteConfirmListener != null) {
                deleteConfirmListener.onClick(null);
            }
        } else if (vid == R.id.popup_doc_info_delete_cancel || vid == R.id.popup_delete_confir_parent) {
            // Cancel, or a tap on the confirmation panel itself, hides the confirmation without
            // deleting and keeps the popup open.
            deleteConfirmParent.setVisibility(View.GONE);
        } else if (vid == R.id.popup_doc_info_delete) {
            // Reveals the confirmation panel. Deletion waits for the confirm button.
            deleteConfirmParent.setVisibility(View.VISIBLE);
        } else if (vid == R.id.popup_doc_info_board_parent) {
            dismiss();
        }
    }
}
