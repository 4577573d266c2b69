/*
 * Binds each hot-word string straight into the text view of the ite_search_hot_word row, with the
 * list handed to BaseQuickAdapter as its data.
 */
package com.bravizo.lib.adapter;

import android.content.Context;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bravizo.lib.R;

import java.util.List;

public class SearchHotWordAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    Context context;

    public SearchHotWordAdapter(Context context, List<String> data) {
        super(R.layout.ite_search_hot_word, data);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        helper.setText(R.id.ite_search_hot_word_text,item);
    }
}
