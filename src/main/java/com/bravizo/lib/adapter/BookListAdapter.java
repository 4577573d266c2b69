/*
 * Shows each BookInfo as a list row through BaseQuickAdapter, which inflates the ite_list_book
 * layout and calls convert for each bound row. The constructor passes the items list to the base
 * class and also keeps it and a second list as fields; convert fills a fixed folder icon, the
 * title and three labelled values.
 */
package com.bravizo.lib.adapter;

import android.content.Context;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bravizo.lib.R;
import com.bravizo.lib.model.BookInfo;

import java.util.List;

public class BookListAdapter extends BaseQuickAdapter<BookInfo, BaseViewHolder> {
    boolean swipeEnabled = true;
    Context context;
    List<BookInfo> items;
    List<BookInfo> secondaryItems;

    public BookListAdapter(Context context, List<BookInfo> items,List<BookInfo> selectedItems) {
        super(R.layout.ite_list_book, items);
        this.context = context;
        this.items = items;
        this.secondaryItems = selectedItems;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
        notifyDataSetChanged();
    }


    public void setItems(List<BookInfo> items) {
        this.items = items;
    }

    @Override
    protected void convert(BaseViewHolder helper, BookInfo item) {
        helper.setImageResource(R.id.boxfile_ite_image,R.mipmap.wenjianjia_icon);
        helper.setText(R.id.boxfile_ite_title, item.getTitle());
        // The value is joined into a label, so a count of 3 shows as the prefix, then 3, then the
        // unit character.
        helper.setText(R.id.boxfile_ite_doc_count, "文档数：" + item.getDocCount() + "个");
        helper.setText(R.id.boxfile_ite_owner, "创建者：" + item.getOwner());
        helper.setText(R.id.boxfile_ite_view_count, "浏览次数：" + item.getViewCount());

    }


    /**
     * Ids equal row positions, so a book's id changes whenever rows above it are added or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
