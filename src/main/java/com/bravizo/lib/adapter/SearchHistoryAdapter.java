/*
 * Shows saved search keywords as rows. Each row's close button and tappable area are registered as
 * child-click targets, so the owner can tell the two taps apart by view id.
 */
package com.bravizo.lib.adapter;

import android.content.Context;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bravizo.lib.R;
import com.bravizo.lib.model.db.SearchHistory;

import java.util.List;

public class SearchHistoryAdapter extends BaseQuickAdapter<SearchHistory,BaseViewHolder> {

    Context context;

    public SearchHistoryAdapter(Context context, List<SearchHistory> dataList) {
        super(R.layout.ite_search_history, dataList);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, SearchHistory searchHistory) {
        // Binds only the keyword text; both click targets go to the item-child click listener.
        baseViewHolder.setText(R.id.ite_search_history_text,searchHistory.getKeyword());
        baseViewHolder.addOnClickListener(R.id.ite_search_history_close_btn);
        baseViewHolder.addOnClickListener(R.id.ite_search_history_area);
    }
}
