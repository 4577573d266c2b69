/*
 * Shows a bubble-shaped popup of document-type checkboxes, keeps the chosen extensions in one
 * list, and hands that list to an OnFormatFilter when the filter button is pressed. Row taps go
 * through onDocFilterMenuViewClicked to toggleFormat, which edits the list and swaps checkbox
 * icons in the same step. setSelectedFormats loads a list from outside, and refreshIcons redraws
 * every icon from it. The empty-string entry belongs to the all row and excludes the specific
 * types: choosing a type drops it, and choosing all while it is unselected clears the types. A
 * release above the menu or a press of the filter button closes the popup, and dismiss() reports
 * to dismissListener.
 */
package com.bravizo.lib.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bravizo.doc88lib.diyview.bubble.BubbleDialog;
import com.bravizo.doc88lib.diyview.bubble.BubbleLayout;
import com.bravizo.doc88lib.util.DensityUtil;
import com.bravizo.doc88lib.util.ImageLoader;
import com.bravizo.lib.R;
import com.bravizo.lib.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class DocFormatFilterDialog extends BubbleDialog {

    /**
     * Set from the constructor's activity and passed to every ImageLoader.setMipmap call that
     * swaps a checkbox icon.
     */
    private Context context;
    // 布局
    private BubbleLayout bubbleLayout;
    // 主菜单
    View menu;
    // 全部
    ImageView allImg;
    // doc
    ImageView docImg;
    // xls
    ImageView xlsImg;
    // ppt
    ImageView pptImg;
    // pdf
    ImageView pdfImg;
    // xdf
    ImageView xdfImg;
    // txt
    ImageView txtImg;

    /**
     * The selected extensions, with "" standing for the all row. The same list object is handed to
     * the filter listener and refilled in place by setSelectedFormats; it is never replaced.
     */
    private List<String> selectedFormats = new ArrayList<String>();

    // 过滤监听事件
    private OnFormatFilter filterListener;
    /**
     * Invoked by dismiss() with null, and also with the touched view for an outside tap, just
     * before that dismiss() call.
     */
    private View.OnClickListener dismissListener;

    public DocFormatFilterDialog(BaseActivity baseActivity) {
        super(baseActivity);
        calBar(true);
        // 背景设置透明
        setTransParentBackground();
        this.context = baseActivity;
        bubbleLayout = new BubbleLayout(baseActivity);
        LayoutInflater layoutInflater = LayoutInflater.from(baseActivity);
        // Inflated without a parent and then added to the bubble layout. That layout is the view
        // given to the dialog and searched by bindViews.
        final View bubbleView = layoutInflater.inflate(R.layout.dialog_docs_format_filter, null);
        bubbleLayout.addView(bubbleView);
        // 设置菜单样式
        bubbleLayout.setLookLength(DensityUtil.dip2px(baseActivity, 12.0F));
        bubbleLayout.setLookWidth(DensityUtil.dip2px(baseActivity, 12.0F));
        bubbleLayout.setmBubblePadding(5);
        addContentView(bubbleLayout);
        // 绑定视图
        bindViews(bubbleLayout);
        // Returning true for every event keeps the gesture delivered here through ACTION_UP. The
        // release's y within the bubble layout is compared against the menu view's top as reported
        // by getTop, and only a release above it closes the popup.
        bubbleLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View mainBar = bubbleLayout.findViewById(R.id.daokehd_docs_format_menu);
                int mainBarTop = mainBar.getTop();
                int touchY = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // 如果不是点击在主功能区域上,则关闭窗口
                    if (touchY < mainBarTop) {
                        // 先通知关闭监听,再关闭窗口
                        if(dismissListener != null) dismissListener.onClick(v);
                        // dismiss() below notifies dismissListener again, with null, so this path
                        // reaches the listener twice: first with the touched view, then with null.
                        DocFormatFilterDialog.this.dismiss();
                    }
                }
                return true;
            }
        });
        // Starts with only the all entry selected. The icons are not redrawn here; a tap or
        // setSelectedFormats does that.
        selectedFormats.add("");
    }

    /**
     * Caches the seven checkbox icons and wires the filter button plus seven rows. Every row
     * funnels into onDocFilterMenuViewClicked, which tells them apart by view id.
     */
    private void bindViews(View bubbleView) {
        // 菜单区域
        this.menu = bubbleView.findViewById(R.id.daokehd_docs_format_menu);
        // 全部
        this.allImg = bubbleView.findViewById(R.id.daokehd_docs_format_all_img);
        // doc
        this.docImg = bubbleView.findViewById(R.id.daokehd_docs_format_doc_img);
        // xls
        this.xlsImg = bubbleView.findViewById(R.id.daokehd_docs_format_xls_img);
        // ppt
        this.pptImg = bubbleView.findViewById(R.id.daokehd_docs_format_ppt_img);
        // pdf
        this.pdfImg = bubbleView.findViewById(R.id.daokehd_docs_format_pdf_img);
        // xdf
        this.xdfImg = bubbleView.findViewById(R.id.daokehd_docs_format_xdf_img);
        // txt
        this.txtImg = bubbleView.findViewById(R.id.daokehd_docs_format_txt_img);

        // 过滤
        bubbleView.findViewById(R.id.daokehd_format_filter_btn).setOnClickListener(v -> {
            // With no filter listener the button does nothing and the popup stays open. With one,
            // it receives the live selection list itself, and the popup then closes, which also
            // fires dismissListener.
            if (filterListener != null) {
                filterListener.onFormatsFiltered(this.selectedFormats);
                DocFormatFilterDialog.this.dismiss();
            }
        });

        // 全部
        bubbleView.findViewById(R.id.daokehd_docs_format_all).setOnClickListener(v -> {
            onDocFilterMenuViewClicked(v);
        });
        // doc
        bubbleView.findViewById(R.id.daokehd_docs_format_doc).setOnClickListener(v -> {
            onDocFilterMenuViewClicked(v);
        });
        // pdf
        bubbleView.findViewById(R.id.daokehd_docs_format_pdf).setOnClickListener(v -> {
            onDocFilterMenuViewClicked(v);
        });
        // xdf
        bubbleView.findViewById(R.id.daokehd_docs_format_xdf).setOnClickListener(v -> {
            onDocFilterMenuViewClicked(v);
        });
        // ppt
        bubbleView.findViewById(R.id.daokehd_docs_format_ppt).setOnClickListener(v -> {
            onDocFilterMenuViewClicked(v);
        });
        // txt
        bubbleView.findViewById(R.id.daokehd_docs_format_txt).setOnClickListener(v -> {
            onDocFilterMenuViewClicked(v);
        });
        // xls
        bubbleView.findViewById(R.id.daokehd_docs_format_xls).setOnClickListener(v -> {
            onDocFilterMenuViewClicked(v);
        });
    }

    // 菜单点击
    public void onDocFilterMenuViewClicked(View view) {
        // An id matching none of the seven rows changes nothing.
        int menuId = view.getId();
        // 全部
        if (menuId == R.id.daokehd_docs_format_all) {
            toggleFormat(selectedFormats, "", allImg);
        }
        // 文档
        else if (menuId == R.id.daokehd_docs_format_doc) {
            // Doc, ppt and xls each toggle two extensions on the same icon, so the icon ends up
            // showing the second extension's state. Example from the initial [""]: tapping doc
            // removes "" and unchecks all, then adds doc and docx, giving [doc, docx] with docImg
            // checked. Tapping doc again removes both and unchecks it.
            toggleFormat(selectedFormats, "doc", docImg);
            toggleFormat(selectedFormats, "docx", docImg);
        }
        // PDF
        else if (menuId == R.id.daokehd_docs_format_pdf) {
            toggleFormat(selectedFormats, "pdf", pdfImg);
        }
        // XDF
        else if (menuId == R.id.daokehd_docs_format_xdf) {
            toggleFormat(selectedFormats, "xdf", xdfImg);
        }
        // PPT
        else if (menuId == R.id.daokehd_docs_format_ppt) {
            toggleFormat(selectedFormats, "ppt", pptImg);
            toggleFormat(selectedFormats, "pptx", pptImg);
        }
        // TXT
        else if (menuId == R.id.daokehd_docs_format_txt) {
            toggleFormat(selectedFormats, "txt", txtImg);
        }
        // XLS
        else if (menuId == R.id.daokehd_docs_format_xls) {
            toggleFormat(selectedFormats, "xls", xlsImg);
            toggleFormat(selectedFormats, "xlsx", xlsImg);
        }
    }

    // 类型切换
    public void toggleFormat(List<String> selectedFormats, String format, ImageView img) {
        // 如果不是选中全部,并且已经包含全部的情况下,删除"全部",并且主动设置"全部"类型为非选中状态
        if (!format.equals("") && selectedFormats.contains("")) {
            // This runs before the add/remove step below, so picking any type while all is
            // selected replaces all with that type.
            selectedFormats.remove("");
            ImageLoader.setMipmap(context, this.allImg, R.mipmap.icon_check_box);
        }
        // 如果要选中全部,将其他的全部取消
        else if (format.equals("")) {
            // 全部选择的时候,删除其他的选项
            ImageLoader.setMipmap(context, this.docImg, R.mipmap.icon_check_box);
            // allImg is not touched in this branch; the add/remove step below decides its icon.
            ImageLoader.setMipmap(context, this.pdfImg, R.mipmap.icon_check_box);
            ImageLoader.setMipmap(context, this.xdfImg, R.mipmap.icon_check_box);
            ImageLoader.setMipmap(context, this.pptImg, R.mipmap.icon_check_box);
            ImageLoader.setMipmap(context, this.txtImg, R.mipmap.icon_check_box);
            ImageLoader.setMipmap(context, this.xlsImg, R.mipmap.icon_check_box);
            // 如果原来就有"全部",只保留"全部",随后会被取消选中
            if (selectedFormats.contains("")) {
                // If all was already selected, the list becomes [""] and the step below removes
                // it, leaving an empty list with every icon unchecked. Otherwise the list is
                // emptied and the step below adds "" and checks allImg.
                selectedFormats.clear();
                selectedFormats.add("");
            } else {
                // 清空其他选项,随后选中"全部"
                selectedFormats.clear();
            }
        }
        // 如果已经选中,将其删除,同时将UI状态改为"非选中"
        if (selectedFormats.contains(format)) {
            // List.remove(Object) drops only the first equal entry.
            selectedFormats.remove(format);
            ImageLoader.setMipmap(context, img, R.mipmap.icon_check_box);
        } else {
            selectedFormats.add(format);
            // Once an add brings the list to ten entries, the list collapses to just the all entry
            // and refreshIcons redraws every icon from it. For comparison, "" plus the nine
            // extensions handled here are exactly ten distinct values.
            if (selectedFormats.size() >= 10) {
                // 选中的格式过多时,改为只选中"全部"
                selectedFormats.clear();
                selectedFormats.add("");
                refreshIcons();
            } else {
                // 改变图标状态
                ImageLoader.setMipmap(context, img, R.mipmap.icon_check_box_checked);
            }
        }
    }

    public void setDismissListener(View.OnClickListener dismissListener) {
        this.dismissListener = dismissListener;
    }


    /**
     * 过滤监听
     */
    public static interface OnFormatFilter {
        /**
         * Receives the dialog's own list, so a caller that keeps the reference sees later taps and
         * setSelectedFormats calls change it.
         */
        void onFormatsFiltered(List<String> selectedFormats);
    }

    /**
     * 设置过滤监听
     *
     * @param listener 监听
     */
    public void setFilterListener(OnFormatFilter listener) {
        this.filterListener = listener;
    }

    /**
     * 设置选中的格式
     *
     * @param formats 格式
     */
    public void setSelectedFormats(List<String> formats) {
        // Clearing and refilling keeps the list object that the filter listener receives
        // unchanged. A null argument makes addAll throw.
        this.selectedFormats.clear();
        this.selectedFormats.addAll(formats);
        refreshIcons();
    }

    /**
     * 设置图标
     */
    private void refreshIcons() {
        // Resets all seven icons, then checks one icon per entry. Doc/docx, ppt/pptx and xls/xlsx
        // share an icon, so either extension checks it, and entries matched by no case stay in the
        // list but check nothing.
        ImageLoader.setMipmap(context, this.allImg, R.mipmap.icon_check_box);
        ImageLoader.setMipmap(context, this.pdfImg, R.mipmap.icon_check_box);
        ImageLoader.setMipmap(context, this.xdfImg, R.mipmap.icon_check_box);
        ImageLoader.setMipmap(context, this.docImg, R.mipmap.icon_check_box);
        ImageLoader.setMipmap(context, this.pptImg, R.mipmap.icon_check_box);
        ImageLoader.setMipmap(context, this.txtImg, R.mipmap.icon_check_box);
        ImageLoader.setMipmap(context, this.xlsImg, R.mipmap.icon_check_box);

        for (String format : selectedFormats) {
            switch (format) {
                case "":
                    ImageLoader.setMipmap(context, allImg, R.mipmap.icon_check_box_checked);
                    break;
                case "doc":
                case "docx":
                    ImageLoader.setMipmap(context, docImg, R.mipmap.icon_check_box_checked);
                    break;
                case "pdf":
                    ImageLoader.setMipmap(context, pdfImg, R.mipmap.icon_check_box_checked);
                    break;
                case "xdf":
                    ImageLoader.setMipmap(context, xdfImg, R.mipmap.icon_check_box_checked);
                    break;
                case "ppt":
                case "pptx":
                    ImageLoader.setMipmap(context, pptImg, R.mipmap.icon_check_box_checked);
                    break;
                case "txt":
                    ImageLoader.setMipmap(context, txtImg, R.mipmap.icon_check_box_checked);
                    break;
                case "xls":
                case "xlsx":
                    ImageLoader.setMipmap(context, xlsImg, R.mipmap.icon_check_box_checked);
                    break;
            }

        }
    }

    @Override
    public void dismiss() {
        // Both close paths in this class end here, so a set dismissListener gets a final call with
        // null after the dialog is dismissed.
        super.dismiss();
        if (dismissListener != null) {
            dismissListener.onClick(null);
        }
    }
}
