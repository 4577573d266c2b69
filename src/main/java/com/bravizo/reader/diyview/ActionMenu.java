/*
 * Shows a tappable horizontal row of text actions as a popup over an anchor view. The Builder
 * collects the anchor, a point in it, an optional selection rectangle, the items and a listener.
 * create() builds the row and shows it at once. A tap closes the popup and reports the item. Every
 * close, whether from a tap or from outside, also reaches the listener's dismiss().
 */
package com.bravizo.reader.diyview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravizo.reader.model.TipItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of text actions shown at a point of a view, above the selected text when there is room
 * and below it otherwise. A tap reports the item's title and position and closes the row.
 */
public class ActionMenu {

    /**
     * dismiss() runs on every close of the popup, including the close that comes just before
     * onItemClick.
     */
    public interface OnItemClickListener {
        void onItemClick(String item, int position);

        void dismiss();
    }

    private final PopupWindow popup;

    private ActionMenu(final Builder builder) {
        LinearLayout row = new LinearLayout(builder.context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundColor(0xEE333333);
        // Passing true makes the popup focusable. With outside touches enabled and a non-null
        // background, a tap outside the row closes it.
        popup = new PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        for (int i = 0; i < builder.items.size(); i++) {
            final int position = i;
            final String title = builder.items.get(i).getTitle();
            TextView itemView = new TextView(builder.context);
            itemView.setText(title);
            itemView.setTextColor(Color.WHITE);
            itemView.setPadding(30, 20, 30, 20);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing first fires the dismiss listener, so the listener's dismiss() is
                    // called before onItemClick.
                    popup.dismiss();
                    if (builder.listener != null) {
                        builder.listener.onItemClick(title, position);
                    }
                }
            });
            row.addView(itemView);
        }
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (builder.listener != null) {
                    builder.listener.dismiss();
                }
            }
        });
        // The row is measured before it is shown because its width and height are needed to centre
        // it on the point and lift it above the point.
        row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int[] origin = new int[2];
        builder.anchor.getLocationInWindow(origin);
        // Example: anchor at window (0,100), point (200,50) and a 300x80 row give x = 200-150 = 50
        // and y = 100+50-80 = 70. That is above the anchor's top at 100, so with a selection area
        // set, y becomes 100 plus the area's bottom.
        int x = origin[0] + builder.x - row.getMeasuredWidth() / 2;
        int y = origin[1] + builder.y - row.getMeasuredHeight();
        // Without a selection area the row stays above the point even when that is above the
        // anchor.
        if (builder.selectArea != null && y < origin[1]) {
            y = origin[1] + (int) builder.selectArea.bottom;
        }
        // Negative coordinates are clamped to 0 so the row does not start past the window's left
        // or top edge.
        popup.showAtLocation(builder.anchor, Gravity.NO_GRAVITY, Math.max(x, 0), Math.max(y, 0));
    }

    /**
     * All settings must be made before create(), because create() shows the menu right away.
     */
    public static class Builder {
        private final Context context;
        private final View anchor;
        private final int x;
        private final int y;
        private RectF selectArea;
        /**
         * Items appear left to right in the order added, and each item's index is the position
         * that is reported.
         */
        private final List<TipItem> items = new ArrayList<>();
        private OnItemClickListener listener;

        /** x and y are the point in anchor the menu points at. */
        public Builder(Context context, View anchor, int x, int y) {
            this.context = context;
            this.anchor = anchor;
            this.x = x;
            this.y = y;
        }

        public Builder setSelectTextArea(RectF area) {
            selectArea = area;
            return this;
        }

        public Builder addItem(TipItem item) {
            items.add(item);
            return this;
        }

        public Builder setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
            return this;
        }

        /** Builds the menu and shows it. */
        public ActionMenu create() {
            return new ActionMenu(this);
        }
    }
}
