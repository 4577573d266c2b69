/*
 * Binds a list of bookmarks into list rows, each showing its content, a formatted timestamp, a
 * checkbox and a divider. In normal mode a row tap calls the listener's gotoPage with the
 * bookmark's stored position. A long press switches to select mode, where tapping a row or its
 * checkbox toggles that bookmark in the caller's selectedMarks list. Every getView call rereads
 * isSelecter and selectedMarks, so recycled rows always show the current mode and selection.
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

import java.text.SimpleDateFormat;
import java.util.List;

public class MarkListAdapter extends BaseAdapter {


    /**
     * May be null; getCount then reports zero rows.
     */
    private List<Bookmark> marks;
    private Context context;
    MarkActionListener listener;
    int defaultMode = 1;
    private int flags;
    /**
     * Owned by the caller and changed in place by the click handlers, so the caller sees the
     * selection without a callback. Membership relies on Bookmark equality through contains and
     * remove.
     */
    private List<Bookmark> selectedMarks;
    int lastIndex;

    /**
     * getView reads this on every bind, but setIsSelecter does not refresh the list, so a caller
     * changing it must call notifyDataSetChanged itself.
     */
    public boolean isSelecter = false;

    public MarkListAdapter(Context context, List<Bookmark> marks, MarkActionListener listener, int flags,
                           List<Bookmark> selectedMarks) {
        this.marks = marks;
        this.context = context;
        this.listener = listener;
        this.flags = flags;
        this.selectedMarks = selectedMarks;
    }

    public void setIsSelecter(boolean isSelecter) {
        this.isSelecter = isSelecter;
    }


    @Override
    public int getCount() {
        if (marks == null)
            return 0;
        return marks.size();
    }

    @Override
    public Object getItem(int position) {
        return marks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        // A recycled row is reused, so the listeners below are attached on every call and capture
        // this position's bookmark in place of the previous row's.
        if (contentView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            contentView = inflater.inflate(R.layout.list_mark_ite_txt,
                    null);
        }

        // Rebinding all visible rows makes each checkbox appear before the listener is told that
        // select mode has started.
        contentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                isSelecter = true;
                notifyDataSetChanged();
                listener.onEnterSelectMode();
                return false;
            }
        });

        final int pagePosition = marks.get(position).getPosition();
        final Bookmark bookmark = marks.get(position);
        TextView tiltle = (TextView) contentView.findViewById(R.id.mark_name);
        TextView content = (TextView) contentView
                .findViewById(R.id.mark_content);
        TextView date = (TextView) contentView.findViewById(R.id.mark_date);
        // SimpleDateFormat built from a pattern alone uses the device's default locale.
        date.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                .format(bookmark.getDate()));
        final ImageView selectBtn = contentView.findViewById(R.id.mark_checked);


        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outer field is read when the tap happens, not at bind time, so a row bound
                // before select mode still toggles once the mode is on.
                if (MarkListAdapter.this.isSelecter) {
                    if (selectedMarks.contains(bookmark)){
                        selectBtn.setImageResource(R.mipmap.icon_check_box);
                        selectedMarks.remove(bookmark);
                    }else {
                        selectBtn.setImageResource(R.mipmap.icon_check_box_checked);
                        selectedMarks.add(bookmark);
                    }
                }else {
                    listener.gotoPage(pagePosition);
                }

            }
        });

        // This handler toggles without checking the mode, but the checkbox is only visible in
        // select mode.
        selectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedMarks.contains(bookmark)){
                    selectBtn.setImageResource(R.mipmap.icon_check_box);
                    selectedMarks.remove(bookmark);
                }else {
                    selectBtn.setImageResource(R.mipmap.icon_check_box_checked);
                    selectedMarks.add(bookmark);
                }
            }
        });
        // Both branches set the image explicitly so a recycled row cannot keep the previous
        // bookmark's checked state.
        if (isSelecter){
            if (selectedMarks.contains(bookmark)){
                selectBtn.setImageResource(R.mipmap.icon_check_box_checked);
            }else {
                selectBtn.setImageResource(R.mipmap.icon_check_box);
            }
            selectBtn.setVisibility(View.VISIBLE);
        }else {
            selectBtn.setVisibility(View.GONE);
        }

        content.setText(marks.get(position).getContent());
        content.setVisibility(View.VISIBLE);
        View divView = contentView.findViewById(R.id.mark_ite_div);
        // Only the last row hides its divider; with 5 marks, position 4 hides it and positions 0
        // to 3 show it.
        if (position == marks.size() - 1) {
            divView.setVisibility(View.GONE);
        } else {
            divView.setVisibility(View.VISIBLE);
        }

        return contentView;
    }

    /**
     * Implemented by the host; gotoPage receives the bookmark's getPosition value.
     */
    public interface MarkActionListener {
        public void gotoPage(int position);

        public void onEnterSelectMode();

    }
}
