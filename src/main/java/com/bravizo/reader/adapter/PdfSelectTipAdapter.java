/*
 * Binds tip items to the tip row layout, writing each item's title into the tip name view.
 */
package com.bravizo.reader.adapter;

import android.content.Context;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bravizo.reader.model.TipItem;
import com.doc88reader.R;

import java.util.List;

public class PdfSelectTipAdapter extends BaseQuickAdapter<TipItem, BaseViewHolder> {
    private Context context;
    private int position;

    public PdfSelectTipAdapter(Context ctx, List<TipItem> list) {
        super(R.layout.list_pdf_select_tip_ite, list);
        this.context = ctx;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, TipItem item) {
        // The holder finds the view by id inside the row, so no inflation or casting is needed.
        baseViewHolder.setText(R.id.tip_name, item.getTitle());
    }
}
