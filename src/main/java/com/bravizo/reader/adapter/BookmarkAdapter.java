/*
 * Shows a list of read records as rows of the shared mark-item layout, each labelled with the
 * record's path. The row whose layout position matches the highlight index is tinted grey and
 * every other row is white. The index comes from the constructor and can be changed with
 * setHighlightPosition, which only stores it, so the caller must notify the adapter before the new
 * tint appears.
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
import com.bravizo.reader.model.db.ReadRecord;
import com.doc88reader.R;

import java.util.List;

public class BookmarkAdapter extends BaseQuickAdapter<ReadRecord, BaseViewHolder> {
    private Context context;
    /**
     * Layout position of the tinted row; any negative value means no row is tinted.
     */
    private int highlightPosition;
    public boolean isSelecter = false;


    public BookmarkAdapter(Context context,
                           List<ReadRecord> list,
                           int highlightPosition) {
        super(R.layout.list_mark_item, list);
        this.context = context;
        this.highlightPosition = highlightPosition;
    }

    public void setIsSelecter(boolean isSelecter) {
        this.isSelecter = isSelecter;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, ReadRecord pdfIdx) {
        View convertView = baseViewHolder.convertView;
        if (convertView == null) {
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.list_mark_item, null);
        }

        RelativeLayout mParent = convertView.findViewById(R.id.mark_parent);

        // Both branches set a colour because holders are recycled, so setting only the grey would
        // leave it on a reused row.
        if (highlightPosition >= 0 && baseViewHolder.getLayoutPosition() == highlightPosition) {
            mParent.setBackgroundColor(ContextCompat.getColor(context, R.color.doc88_gray_ee));
        } else {
            mParent.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }

        TextView nameView = (TextView) convertView.findViewById(R.id.mark_name);
        nameView.setText(pdfIdx.getPath());
    }

    public void setHighlightPosition(int highlightPosition) {
        this.highlightPosition = highlightPosition;
    }
}
