/*
 * Lists document outline entries as rows of the shared mark-item layout, each labelled with the
 * entry's title. The row whose layout position equals the highlight index is drawn grey, marking
 * one entry, and the others are white. The index can be changed later through
 * setHighlightPosition, but only a notify from the caller redraws the rows.
 */
package com.bravizo.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bravizo.reader.core.OutlineItem;
import com.doc88reader.R;

import java.util.List;

public class OutlineAdapter extends BaseQuickAdapter<OutlineItem, BaseViewHolder> {
    private Context context;
    /**
     * Layout position of the grey row; a negative value leaves every row white.
     */
    private int highlightPosition;
    public boolean isSelecter = false;


    public OutlineAdapter(Context context,
                          List<OutlineItem> list,
                          int highlightPosition) {
        super(R.layout.list_mark_item, list);
        this.context = context;
        this.highlightPosition = highlightPosition;
    }

    public void setIsSelecter(boolean isSelecter) {
        this.isSelecter = isSelecter;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, OutlineItem outlineItem) {
        View convertView = baseViewHolder.convertView;
        if (convertView == null) {
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.list_mark_item, null);
        }

        RelativeLayout mParent = convertView.findViewById(R.id.mark_parent);

        // Setting white in the else branch matters because holders are reused, and a recycled row
        // would otherwise keep the grey.
        if (highlightPosition >= 0 && baseViewHolder.getLayoutPosition() == highlightPosition) {
            mParent.setBackgroundColor(ContextCompat.getColor(context, R.color.doc88_gray_ee));
        } else {
            mParent.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }

        TextView nameView = (TextView) convertView.findViewById(R.id.mark_name);
        // The title is shown as stored, without trimming.
        nameView.setText(outlineItem.title);
    }

    public void setHighlightPosition(int highlightPosition) {
        this.highlightPosition = highlightPosition;
    }
}
