/*
 * Shows a full-width bottom popup with five document actions and routes each tap to its action.
 * The constructor inflates the layout and binds every entry to onViewClicked. That handler logs an
 * analytics event through MobclickAgent. It then starts the matching activity from the stored
 * Activity, or hands the computer-transfer choice to the OnOperationListener. Every click ends in
 * dismiss(), which closes the window and then notifies the optional dismiss callback.
 */
package com.bravizo.lib.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.lib.R;
import com.bravizo.lib.activity.DaokeSearchActivity;
import com.bravizo.lib.activity.ImportDocActivity;
import com.bravizo.lib.activity.PdfExtractMergeActivity;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.pdfscan.activity.MultiPdfActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * @description 导入扫描操作对话框
 */
public class ExtendOperationPopupWindow extends PopupWindow {


    /**
     * 上下文
     */
    private Activity activity;

    /**
     * 关闭回调
     */
    private View.OnClickListener dismissListener;

    /**
     * 内容视图
     */
    private View contentView;

    /**
     * Receives the computer-transfer choice, the only entry this popup hands back to its host
     * instead of starting a screen itself; when null, that entry only logs the event and closes.
     */
    private OnOperationListener operationListener;

    public void setOperationListener(OnOperationListener o) {
        this.operationListener = o;
    }

    /**
     * The activity serves both as the popup's context and as the starter of every launched screen;
     * the content view is built here, so the popup is ready to show once constructed.
     */
    public ExtendOperationPopupWindow(Activity context) {
        super(context);
        this.activity = context;
        initContentView();
    }

    /**
     * 初始化内容视图
     */
    private void initContentView() {
        this.contentView = ((LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.popup_extand_operation, null);
        bindViews(this.contentView);
        setContentView(this.contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.botto_popup_animation_style);
        // A fully transparent background, so only the inflated layout is visible.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    /**
     * 绑定视图
     */
    private void bindViews(View parentView) {

        // All five entries share one handler, which tells them apart by view id.
        ViewHelper.setOnClick(parentView, R.id.daokehd_recent_import_local_doc, this::onViewClicked);//导入本地文档
        ViewHelper.setOnClick(parentView, R.id.daokehd_recent_doc88, this::onViewClicked);//导入在线文档
        ViewHelper.setOnClick(parentView, R.id.daokehd_recent_pc_transfer, this::onViewClicked);//电脑传输
        ViewHelper.setOnClick(parentView, R.id.daokehd_recent_pdf_operation, this::onViewClicked);//PDF文档拆分/合并
        ViewHelper.setOnClick(parentView, R.id.daokehd_recent_scan_pdf, this::onViewClicked);//转成PDF文档

    }

    public void setDismissCallback(View.OnClickListener dismiss) {
        this.dismissListener = dismiss;
    }


    /**
     * Runs the platform dismissal first, then notifies the host; the callback always receives a
     * null view, so it must not read its argument.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (dismissListener != null) {
            dismissListener.onClick(null);
        }
    }

    public void onViewClicked(View view) {

        int i = view.getId();
        if (i == R.id.daokehd_recent_import_local_doc) {
            //导入本地文档
            MobclickAgent.onEvent(activity, "RECENT_OPERATION_LOCAL_CLICK");//友盟
            // The column count picks the mode: a value of 3 passes isHD false, and any other
            // value, such as 4, passes true.
            if (Doc88Application.portraitColumns == 3) {
                Intent intent = new Intent(activity, ImportDocActivity.class);
                intent.putExtra("isHD", false);
                activity.startActivity(intent);
            } else {
                Intent intent = new Intent(activity, ImportDocActivity.class);
                intent.putExtra("isHD", true);
                activity.startActivity(intent);
            }
        } else if (i == R.id.daokehd_recent_doc88) {
            //从网站下载资源
            MobclickAgent.onEvent(activity, "RECENT_OPERATION_DOC88_CLICK");//友盟
            Intent intent = new Intent(activity, DaokeSearchActivity.class);
            activity.startActivity(intent);
        } else if (i == R.id.daokehd_recent_pc_transfer) {
            //电脑传输文档
            MobclickAgent.onEvent(activity, "RECENT_OPERATION_PC_TRANSFER_CLICK");//友盟
            //进入传输页面
            if (operationListener != null) {
                operationListener.onPcTransferClick();
            }
        } else if (i == R.id.daokehd_recent_pdf_operation) {
            //PDF文档拆分合并
            MobclickAgent.onEvent(activity, "RECENT_OPERATION_PDF_EXTRACT_MERGE_CLICK");//友盟
            // Same column rule as the local-import branch: 3 gives isHD false, anything else gives
            // true.
            if (Doc88Application.portraitColumns == 3) {
                Intent intent = new Intent(activity, PdfExtractMergeActivity.class);
                intent.putExtra("isHD", false);
                activity.startActivity(intent);
            } else {
                Intent intent = new Intent(activity, PdfExtractMergeActivity.class);
                intent.putExtra("isHD", true);
                activity.startActivity(intent);
            }
        } else if (i == R.id.daokehd_recent_scan_pdf) {
            //转成PDF
            if (activity != null) {
                MobclickAgent.onEvent(activity, "RECENT_OPERATION_PDF_SCAN_CLICK");//友盟
                Intent intent = new Intent(activity, MultiPdfActivity.class);
                intent.putExtra("is_hd", false);
                intent.putExtra("is_daoke", true);
                intent.putExtra("what2do", 1);
                // The VIP flag comes from the READER_SETTINGS preferences and is false when never
                // stored; the result returns to the hosting activity's onActivityResult under
                // request code 713.
                intent.putExtra("is_doc88_vip", activity.getSharedPreferences("READER_SETTINGS", 0).getBoolean("VIP_STATE", false));
                activity.startActivityForResult(intent, 713);
            }
        }
        // Reached for every id, including any not matched above, so each click closes the popup
        // and fires the dismiss callback.
        dismiss();
    }

    public interface OnOperationListener {
        void onPcTransferClick();
    }
}
