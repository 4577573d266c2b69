/*
 * Adapter that shows each page's source image in a crop view with its corner points. When a page
 * already has corners, they are drawn as stored. Otherwise the crop view fills in its own points,
 * which are written back into the page, so later binds reuse them. An edit mode flag shows or
 * hides the draggable points on every item, and guide lines are always off.
 */
package com.bravizo.pdfscan.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bravizo.pdfscan.R;
import com.bravizo.pdfscan.model.PageResult;
import com.bravizo.pdfscan.utils.BitmapUtils;
import com.bravizo.pdfscan.view.CropImageView;

import java.util.List;

public class PaperResultAdapter extends RecyclerView.Adapter<PaperResultAdapter.ResultViewHolder> {
    private List<PageResult> items;
    private Context context;
    private OnItemClickListener mOnItemClickListener;
    private OnRVCanScrollListener mOnRVCanScrollListener;
    /**
     * When true, each bound crop view shows its corner handles; toggled through
     * setEditCurrentPageMode.
     */
    private boolean editCurrentPageMode;
    private int currentPage;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnRVCanScrollListener {
        void onCanScroll(boolean isCan);
    }

    public PaperResultAdapter(Context context, List<PageResult> items) {
        this.items = items;
        this.context = context;
    }

    public void setNewData(List<PageResult> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_paper_mutl_result_rv_item, parent, false);
        ResultViewHolder viewHolder = new ResultViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ResultViewHolder holder, final int position) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOnItemClickListener.onItemClick(view, position);
            }
        });
        // Decodes the image again from its path on every bind; nothing here caches the bitmap.
        Bitmap bitmap = BitmapUtils.getBitmap(items.get(position).getImagePath());
        // A null or zero-length corner array counts as no stored corners.
        if (items.get(position).getCorners() != null && items.get(position).getCorners().length > 0) {
            holder.getCropView().setImageBitmap(bitmap);
            // Stored corners are applied after the image so they overwrite any points the view
            // holds.
            holder.getCropView().setCropPoints(items.get(position).getCorners());
        } else {
            // setImageToCrop lets the crop view choose starting points for the new image, unlike
            // setImageBitmap above.
            holder.getCropView().setImageToCrop(bitmap);
            // Saves those points into the page model, so the else branch runs at most once per
            // page unless its corners are cleared.
            items.get(position).setCorners(holder.getCropView().getCropPoints());
        }
        // Set on every bind because recycled holders may carry state from another page.
        holder.getCropView().setShowGuideLine(false);

        if (editCurrentPageMode) {
            holder.getCropView().setShowPoints(true);
        } else {
            holder.getCropView().setShowPoints(false);
        }
    }

    public boolean isEditCurrentPageMode() {
        return editCurrentPageMode;
    }

    /**
     * Redraws all items so every crop view picks up the new handle visibility.
     */
    public void setEditCurrentPageMode(boolean editCurrentPageMode) {
        this.editCurrentPageMode = editCurrentPageMode;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class ResultViewHolder extends RecyclerView.ViewHolder {
        private CropImageView cropView;

        public ResultViewHolder(View itemView) {
            super(itemView);
            cropView = (CropImageView) itemView.findViewById(R.id.paper_mutl_result_ite_img);
        }

        public CropImageView getCropView() {
            return cropView;
        }
    }

    public void setOnItemClickListener(OnItemClickListener moOnItemClickListener) {
        this.mOnItemClickListener = moOnItemClickListener;
    }

    public void setOnRVCanScrollListener(OnRVCanScrollListener mOnRVCanScrollListener) {
        this.mOnRVCanScrollListener = mOnRVCanScrollListener;
    }
}
