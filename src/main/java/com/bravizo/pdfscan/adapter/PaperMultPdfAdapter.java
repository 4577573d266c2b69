/*
 * Adapter that shows a list of bitmaps, each captioned with its index, and passes taps on an item
 * to a registered listener along with that item's position. setNewData swaps in a new list and
 * redraws every row. The holder looks up the caption and image views once, so binding only sets
 * their contents.
 */
package com.bravizo.pdfscan.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravizo.pdfscan.R;

import java.util.List;

public class PaperMultPdfAdapter extends RecyclerView.Adapter<PaperMultPdfAdapter.MultViewHolder> {
    private List<Bitmap> bitmaps;
    private Context context;
    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public PaperMultPdfAdapter(Context context, List<Bitmap> bitmaps) {
        this.bitmaps = bitmaps;
        this.context = context;
    }

    /**
     * Replaces the list reference and redraws all rows, since no finer change is known.
     */
    public void setNewData(List<Bitmap> items) {
        this.bitmaps = items;
        notifyDataSetChanged();
    }

    @Override
    public MultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_paper_mult2pdf_rv_item, parent, false);
        MultViewHolder viewHolder = new MultViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MultViewHolder holder, final int position) {
        // A new listener is attached on every bind, and it captures the position given at bind
        // time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOnItemClickListener.onItemClick(view, position);
            }
        });
        // Zero-based, so the first bitmap is captioned 0.
        holder.getTitleView().setText("" + position);
        holder.getImageView().setImageBitmap(bitmaps.get(position));
    }

    @Override
    public int getItemCount() {
        return bitmaps.size();
    }

    /**
     * Caches the caption and image views so each bind skips the findViewById lookups.
     */
    class MultViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private ImageView imageView;

        public MultViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.paper_mult_pdf_ite_txt);
            imageView = (ImageView) itemView.findViewById(R.id.paper_mult_pdf_ite_img);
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
