/*
 * Lists text-to-speech setting options as strings and colours the row at selectedPosition in the
 * accent colour, with every other row grey. A value of -1 means no row is picked.
 */
package com.bravizo.reader.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.doc88reader.R;

import java.util.List;

public class TtsSettingAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    private Context context;
    private int selectedPosition = -1;
    public TtsSettingAdapter(Context context, List<String> data) {
        super(R.layout.list_txt_tts_setting_rv_item, data);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, String s) {

        View convertView = baseViewHolder.convertView;
        baseViewHolder.setText(R.id.tts_setting_rv_ite_txt, s);
        TextView t = (TextView) convertView.findViewById(R.id.tts_setting_rv_ite_txt);
        // Compares against the adapter position, and sets a colour in both branches so recycled
        // rows lose an old highlight.
        if (!(selectedPosition == -1) && selectedPosition == baseViewHolder.getAdapterPosition()) {
            t.setTextColor(ContextCompat.getColor(context, R.color.daoke_color));
        } else {
            t.setTextColor(ContextCompat.getColor(context, R.color.doc88_gray_99));
        }
    }

    /**
     * Redraws every row, because the previous selection is not kept, so the old highlighted row
     * cannot be refreshed on its own.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }
}
