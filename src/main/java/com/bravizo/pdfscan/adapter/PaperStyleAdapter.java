/*
 * Adapter for a list of style previews, each an image captioned with its path. One selected
 * position is highlighted with the theme colour and the rest with the hide_50p colour. Tapping an
 * item moves the highlight, redraws every item and then notifies the listener. The item layout is
 * chosen by the StoragePaths.isDaokeVersion flag, and both layouts must contain the same two view
 * ids.
 */
package com.bravizo.pdfscan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravizo.pdfscan.R;
import com.bravizo.pdfscan.application.StoragePaths;
import com.bravizo.pdfscan.model.PageBitmap;

import java.util.List;

public class PaperStyleAdapter extends RecyclerView.Adapter<PaperStyleAdapter.StyleViewHolder> {
    private List<PageBitmap> items;
    /**
     * Index of the highlighted item; starts at the first item and is not reset by setNewData.
     */
    private int selectedPosition;
    private Context context;
    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public PaperStyleAdapter(Context context, List<PageBitmap> items) {
        this.items = items;
        this.context = context;
        selectedPosition = 0;
    }

    /**
     * If the new list is shorter than selectedPosition, no item is highlighted until one is
     * tapped.
     */
    public void setNewData(List<PageBitmap> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public StyleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Picks one of two item layouts once per holder; both must provide the caption and image
        // ids looked up in StyleViewHolder.
        if (StoragePaths.isDaokeVersion) {
            view = LayoutInflater.from(context).inflate(R.layout.list_paper2pdf_rv_ite_daoke, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.list_paper2pdf_rv_item, parent, false);
        }
        StyleViewHolder viewHolder = new StyleViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(StyleViewHolder holder, final int position) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Updated before the redraw and the callback, so the listener already sees the new
                // highlight. With items 0 to 3 and item 2 tapped, item 2 turns theme-coloured and
                // the old selection goes back to hide_50p.
                selectedPosition = position;
                notifyDataSetChanged();
                mOnItemClickListener.onItemClick(view, position);
            }
        });
        holder.getImageView().setImageBitmap(items.get(position).getBitmap());
        // The caption is the PageBitmap path value, not a separate title.
        holder.getTitleView().setText(items.get(position).getPath());
        // Both colours are set on every bind so that a recycled view never keeps an old highlight.
        if (position == selectedPosition) {
            holder.getTitleView().setBackgroundColor(ContextCompat.getColor(context, R.color.pdf_scan_theme_color));
        } else {
            holder.getTitleView().setBackgroundColor(ContextCompat.getColor(context, R.color.hide_50p));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class StyleViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private ImageView imageView;

        public StyleViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.paper_pdf_ite_style_txt);
            imageView = (ImageView) itemView.findViewById(R.id.paper_pdf_ite_style_img);
        }

        public TextView getTitleView() {
            return titleView;
        }

        public ImageView getImageView() {
            return imageView;
        }
    }

    public void setOnItemClickListener(OnItemClickListener moOnItemClickListener) {
        this.mOnItemClickListener = moOnItemClickListener;
    }
}
