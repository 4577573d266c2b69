/*
 * Grid adapter for draggable page thumbnails, each sized to a fixed A4-shaped box derived from
 * half the screen width. Each item shows the page's processed image if one exists, otherwise its
 * source image, under a one-based page number. In select mode, every item shows a check icon whose
 * state comes from the caller's list of selected pages. Both setters redraw all items.
 */
package com.bravizo.pdfscan.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bravizo.pdfscan.R;
import com.bravizo.pdfscan.application.StoragePaths;
import com.bravizo.pdfscan.model.PageResult;
import com.bravizo.doc88lib.util.ScreenUtils;
import com.bravizo.pdfscan.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class PaperMultDraggableAdapter extends BaseItemDraggableAdapter<PageResult, BaseViewHolder> {
    private Context context;
    private boolean selectMode;
    private int itemWidth = 0;
    private int itemHeight = 0;
    /**
     * Compared with contains, so selection follows PageResult equality rather than position.
     */
    private List<PageResult> selectedItems = new ArrayList<>();


    public PaperMultDraggableAdapter(Context context, List<PageResult> items) {
        super(R.layout.list_paper_mult2pdf_rv_item, items);
        this.context = context;
        // Half the screen width minus twice the left margin, using integer division first: a
        // 1080px screen with a 24px margin gives 540 - 48 = 492.
        itemWidth = ScreenUtils.getScreenSize(context).x / 2
                - context.getResources().getDimensionPixelSize(R.dimen.scanner_doc_margin_left) * 2;
        // Height is the width divided by A4_RATIO, then truncated to whole pixels.
        itemHeight = (int) (itemWidth / StoragePaths.A4_RATIO);
    }

    @Override
    protected void convert(final BaseViewHolder helper, PageResult item) {
        ImageView image = (ImageView) helper.getConvertView().findViewById(R.id.paper_mult_pdf_ite_img);
        ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
        layoutParams.width = itemWidth;
        layoutParams.height = itemHeight;
        image.setLayoutParams(layoutParams);
        // Uses the live layout position, so numbers follow the current order after a drag.
        helper.setText(R.id.paper_mult_pdf_ite_txt, "" + (helper.getLayoutPosition() + 1));
        // A null or empty result path counts as no processed image, so the source image is shown
        // instead.
        if (item.getPageResultPath() == null || item.getPageResultPath().length() <= 0) {
            helper.setImageBitmap(R.id.paper_mult_pdf_ite_img, BitmapUtils.getBitmap(item.getImagePath()));
        } else {
            helper.setImageBitmap(R.id.paper_mult_pdf_ite_img, BitmapUtils.getBitmap(item.getPageResultPath()));
        }
        if (selectMode) {
            helper.setVisible(R.id.paper_mult_pdf_ite_choose_btn, true);
            if (selectedItems.contains(item)) {
                helper.setImageResource(R.id.paper_mult_pdf_ite_choose_btn, R.mipmap.icon_choose_circle_blue);
            } else {
                helper.setImageResource(R.id.paper_mult_pdf_ite_choose_btn, R.mipmap.icon_check_circle);
            }
        } else {
            helper.setVisible(R.id.paper_mult_pdf_ite_choose_btn, false);
        }
    }

    public boolean isM_selectMode() {
        return selectMode;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        notifyDataSetChanged();
    }

    public void setSelectedItems(List<PageResult> items) {
        // Keeps the caller's list itself, so later changes to it show up at the next redraw.
        this.selectedItems = items;
        notifyDataSetChanged();
    }
}
