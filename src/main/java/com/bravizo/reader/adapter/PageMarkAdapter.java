/*
 * Feeds a ListView with bookmarks in two modes. Normally a row tap passes the bookmark's page to
 * the listener. A long press switches every row into select mode, where checkboxes appear and taps
 * toggle each bookmark in selectedItems. Text documents label rows with the percent read plus the
 * saved content, and other documents with a one-based page number.
 */
package com.bravizo.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravizo.reader.model.db.Bookmark;
import com.doc88reader.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class PageMarkAdapter extends BaseAdapter {
    private List<Bookmark> items;
    private Context context;
    OnMarkActionListener listener;
    public boolean isSelecter = false;
    /**
     * Bookmarks the user has ticked. With the first constructor this is the caller's list, so
     * additions and removals made here are visible to the caller.
     */
    private List<Bookmark> selectedItems;

    int lastPage = 1;
    int offset;
    /**
     * Divisor for the percent-read label in text mode; it stays 1 unless the text-reader
     * constructor sets it.
     */
    private int totalPages = 1;
    private boolean isTxt = false;

    public interface OnMarkActionListener {
        void onPageClick(int offset);

        void onEnterSelectMode();
    }

    /**
     * Page-document constructor: isTxt stays false, so rows show page numbers.
     */
    public PageMarkAdapter(Context context, List<Bookmark> items,
                           OnMarkActionListener onPageListener,
                           List<Bookmark> selectedItems) {
        this.items = items;
        this.context = context;
        this.listener = onPageListener;
        this.selectedItems = selectedItems;
    }

    /**
     * Text-reader constructor; selectedItems starts as an empty list owned by this adapter.
     */
    public PageMarkAdapter(Context context, List<Bookmark> items,
                           OnMarkActionListener onPageListener, boolean isTxt, int totalPages) {
        this.items = items;
        this.context = context;
        this.listener = onPageListener;
        this.isTxt = isTxt;
        this.totalPages = totalPages;
        this.selectedItems = new ArrayList<>();
    }

    /**
     * Changes only the mode flag; the caller must call notifyDataSetChanged for the checkboxes to
     * appear or hide.
     */
    public void setIsSelecter(boolean isSelecter) {
        this.isSelecter = isSelecter;
    }

    @Override
    public int getCount() {

        // A null list counts as empty, so the ListView shows no rows.
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
    }

    @Override
    public Object getItem(int i) {
        if (items != null && items.size() > 0) {
            items.get(i);
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        final Bookmark item = items.get(position);

        final int page = items.get(position).getPage();

        ViewHolder viewHolder;
        // The holder caches the three child views on first inflation, so recycled rows skip the
        // findViewById lookups.
        if (convertView == null) {
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.list_mark_item, null);
            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.mark_name);
            viewHolder.contentView = (TextView) convertView.findViewById(R.id.mark_content);
            viewHolder.checkedView = (ImageView) convertView.findViewById(R.id.mark_checked);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Listeners are set again on every bind, so a recycled row always acts on the bookmark it
        // currently shows. A long press turns on select mode, redraws every row so all checkboxes
        // appear, and then tells the listener.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                isSelecter = true;
                PageMarkAdapter.this.notifyDataSetChanged();
                listener.onEnterSelectMode();
                return false;
            }
        });
        final ViewHolder finalViewHolder = viewHolder;
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In select mode a tap toggles the bookmark in selectedItems and flips its
                // checkbox image at once. Otherwise the tap passes the zero-based page to
                // onPageClick.
                if (isSelecter) {
                    if (selectedItems.contains(item)) {
                        finalViewHolder.checkedView.setImageResource(R.mipmap.icon_check_box);
                        selectedItems.remove(item);
                    } else {
                        finalViewHolder.checkedView.setImageResource(R.mipmap.icon_check_box_checked);
                        selectedItems.add(item);
                    }
                } else
                    listener.onPageClick(page);
            }
        });
        // Tapping the checkbox toggles selection the same way a row tap does in select mode.
        viewHolder.checkedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedItems.contains(item)) {
                    finalViewHolder.checkedView.setImageResource(R.mipmap.icon_check_box);
                    selectedItems.remove(item);
                } else {
                    finalViewHolder.checkedView.setImageResource(R.mipmap.icon_check_box_checked);
                    selectedItems.add(item);
                }
            }
        });
        // The tick is recomputed from selectedItems on every bind, so a recycled row never shows
        // another bookmark's tick. INVISIBLE keeps the checkbox's space outside select mode, so
        // row layout does not shift between modes.
        if (isSelecter) {
            if (selectedItems.contains(item)) {
                viewHolder.checkedView.setImageResource(R.mipmap.icon_check_box_checked);
            } else {
                viewHolder.checkedView.setImageResource(R.mipmap.icon_check_box);
            }
            viewHolder.checkedView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkedView.setVisibility(View.INVISIBLE);
        }

        if (isTxt) {
            DecimalFormat df = new DecimalFormat("0.00");//格式化小数
            // The percent uses the one-based page: page 4 with totalPages 10 gives (4+1)*100/10 =
            // 50, formatted with two decimals as 50.00.
            viewHolder.nameView.setText("已读" + df.format((items.get(position).getPage()+1) * 100f / totalPages) + "％");
            viewHolder.contentView.setVisibility(View.VISIBLE);
            viewHolder.contentView.setText(items.get(position).getContent());
        } else {
            // Stored pages are zero-based, so page 0 is shown as page 1.
            viewHolder.nameView.setText("第" + (items.get(position).getPage() + 1) + "页");
        }
        return convertView;
    }

    class ViewHolder {
        TextView nameView;
        TextView contentView;
        ImageView checkedView;
    }
}
