/*
 * Binds a list of document records to fixed-size thumbnail cards in a RecyclerView, tracking a set
 * of selected records that are drawn with a border. onCreateViewHolder inflates each card and
 * sizes it from application-wide portrait dimensions, and ThumbViewHolder caches the card's child
 * views. onBindViewHolder derives a file type from the record's remote URL suffix, formats size
 * and date, loads the cover, and hands the type to setTypeIcon. setSelectedDocs, setSelectMode and
 * setNewDatas change shared state and then redraw every row through notifyDataSetChanged.
 */
package com.bravizo.lib.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravizo.doc88lib.diyview.FaceImageView;
import com.bravizo.doc88lib.util.FileUtils2;
import com.bravizo.doc88lib.util.ImageLoader;
import com.bravizo.lib.R;
import com.bravizo.lib.activity.BaseActivity;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.model.db.DocumentRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecentDocThumbAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;  //说明是带有Header的
    private static final int TYPE_BOTTOM = 1;  //说明是带有Footer的
    private static final int TYPE_THUMB = 2;

    /**
     * Held by reference rather than copied, so a caller that mutates this list must also notify
     * the adapter; it must not be null because getItemCount reads its size.
     */
    List<DocumentRecord> docs;
    public BaseActivity activity;
    /**
     * Membership is tested with List.contains, so a record counts as selected when
     * DocumentRecord.equals matches, not only when it is the same instance.
     */
    private List<DocumentRecord> selectedDocs = new ArrayList<>();

    private boolean selectMode;

    private OnItemClickListener mOnItemClickListener;

    /**
     * Stores the activity for inflation and image loading, and keeps the caller's list as the data
     * source.
     */
    public RecentDocThumbAdapter(BaseActivity activity, List<DocumentRecord> docs) {
        super();
        this.docs = docs;
        this.activity = activity;
    }

    /**
     * Swaps in a new list and redraws all rows; no diffing is done, so every visible card is
     * rebound.
     */
    public void setNewDatas(List<DocumentRecord> docs){
        this.docs = docs;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return docs.size();
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_THUMB;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if(viewType == TYPE_THUMB){
            // Inflating with the parent but attachToRoot false lets the RecyclerView add the view
            // itself while the parent's layout params still apply.
            View itemView = LayoutInflater.from(activity).inflate(R.layout.ite_recent_thumb, viewGroup, false);
            View rl = itemView.findViewById(R.id.recent_doc_thumb_layout);
            View bd = itemView.findViewById(R.id.recent_doc_thumb_select_border);
            ViewGroup.LayoutParams params_rl = rl.getLayoutParams();
            ViewGroup.LayoutParams params_bd = bd.getLayoutParams();

            // The card body and its selection border get the same width and height so the border
            // exactly overlays the card on every device.
            params_rl.width = Doc88Application.portraitItemWidth;
            params_rl.height = Doc88Application.portraitItemHeight;
            params_bd.width = Doc88Application.portraitItemWidth;
            params_bd.height = Doc88Application.portraitItemHeight;

            rl.setLayoutParams(params_rl);
            bd.setLayoutParams(params_bd);

            ThumbViewHolder holder = new ThumbViewHolder(itemView);
            return holder;
        }

        // Reached only for a view type other than TYPE_THUMB, which getItemViewType never returns.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vvHolder, int i) {
        int type = getItemViewType(i);

        // Read before the type check because every row maps one-to-one onto docs; position i is
        // the index into the list.
        DocumentRecord rd = docs.get(i);
        if(type == TYPE_THUMB){
            final ThumbViewHolder holder = ((ThumbViewHolder) vvHolder);
            String fileType;

            // Suffixes are matched on the lowercased URL without a dot, so "Report.PDF" gives
            // "pdf"; "azw" is tested before "azw3" and "doc" before "docx", which is harmless
            // because "x.azw3" does not end with "azw" and "x.docx" does not end with "doc".
            if (rd.getRemoteUrlValue().toLowerCase().endsWith("pdf")) {
                fileType = "pdf";
            } else if (rd.getRemoteUrlValue().toLowerCase().endsWith("azw")) {
                fileType = "azw";
            } else if (rd.getRemoteUrlValue().toLowerCase().endsWith("caj")) {
                fileType = "caj";
            } else if (rd.getRemoteUrlValue().toLowerCase().endsWith("md")) {
                fileType = "md";
            } else if (rd.getRemoteUrlValue().toLowerCase().endsWith("azw3")) {
                fileType = "azw3";
            } else if (rd.getRemoteUrlValue().toLowerCase().endsWith("azw4")) {
                fileType = "azw4";
            } else if (rd.getRemoteUrlValue().toLowerCase().endsWith("mobi")) {
                fileType = "mobi";
            } else if (rd.getRemoteUrlValue().toLowerCase().endsWith("xdf")) {
                fileType = "xdf";
            } else if (rd.getRemoteUrlValue().toLowerCase().endsWith("doc")) {
                fileType = "doc";
            } else if (rd.getRemoteUrlValue().toLowerCase().endsWith("docx")) {
                fileType = "docx";
            } else if (rd.getRemoteUrlValue().toLowerCase().endsWith("xls")) {
                fileType = "xls";
            } else if (rd.getRemoteUrlValue().toLowerCase().endsWith("xlsx")) {
                fileType = "xlsx";
            } else if (rd.getRemoteUrlValue().toLowerCase().endsWith("ppt")) {
                fileType = "ppt";
            } else if (rd.getRemoteUrlValue().toLowerCase().endsWith("pptx")) {
                fileType = "pptx";
            } else if (rd.getRemoteUrlValue().toLowerCase().endsWith("txt")) {
                fileType = "txt";
            } else if (rd.getRemoteUrlValue().toLowerCase().endsWith("jpg")) {
                fileType = "jpg";
            } else if (rd.getRemoteUrlValue().toLowerCase().endsWith("jpeg")) {
                fileType = "jpeg";
            } else if (rd.getRemoteUrlValue().toLowerCase().endsWith("png")) {
                fileType = "png";
            } else {
                fileType = "unknown";
            }
            final String coverUrl = rd.getCoverUrlValue();
            // This value is shown on the card as a page count, for example 12 becomes "12P".
            int pages = rd.getGenerateTypeValue();
            long sizeL = rd.getFileSizeValue();
            // A size of zero or below is shown as "未知" (unknown) instead of a formatted size such
            // as the result of FileUtils2.formatSize.
            String size = sizeL > 0 ? FileUtils2.formatSize(rd.getFileSizeValue()) : "未知";
            // The size check skips the linear contains scan when nothing is selected.
            boolean selected = selectedDocs.size() > 0 && selectedDocs.contains(rd);
            // The cloud id is read as epoch milliseconds; it must be digits only when non-empty,
            // otherwise Long.parseLong throws and binding fails.
            String timestamp = rd.getCloudIdValue();
            String date = "未知";
            if (timestamp != null && !timestamp.equals("")) {
                // "hh" is the 12-hour field and the pattern has no AM/PM marker, so 09:30 and
                // 21:30 both print as "09:30"; the formatter uses the device's default time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd hh:mm");
                Date d = new Date(Long.parseLong(timestamp));
                date = dateFormat.format(d);
            }

            // Visibility is set in both branches because holders are recycled, and a border left
            // visible from a previous record would otherwise show on this one.
            if (selected) {
                holder.getSelectBorder().setVisibility(View.VISIBLE);
            } else {
                holder.getSelectBorder().setVisibility(View.GONE);
            }

            holder.getTitleView().setText(rd.getFileNameValue());
            holder.getPageView().setText(pages + "P");
            holder.getSizeView().setText(size);

            // A null or empty cover URL shows the bundled placeholder directly; otherwise the same
            // placeholder is passed to the loader for use while loading or on failure.
            if (coverUrl == null || coverUrl.equals("")) {
                ImageLoader.setMipmap(activity, holder.getThumbImage(), R.mipmap.bg_doc_cover);
            } else {
                ImageLoader.load(activity, coverUrl, holder.getThumbImage(), R.mipmap.bg_doc_cover);
            }

            ImageLoader.setMipmap(activity, holder.getInfoIcon(), R.mipmap.icon_guanyu);

            holder.getDateView().setText(date);
            setTypeIcon(holder, fileType);
        }
    }

    /**
     * Looks up each child view once per inflated card so rebinding a recycled row avoids repeated
     * findViewById calls.
     */
    private class ThumbViewHolder extends RecyclerView.ViewHolder {

        private View rootView;
        private View selectBorder;
        private TextView titleView;
        private TextView pageView;
        private TextView sizeView;
        private TextView dateView;
        private FaceImageView thumbImage;
        private ImageView typeIcon;
        private ImageView infoIcon;

        public ThumbViewHolder(View v) {
            super(v);

            rootView = v;
            selectBorder = v.findViewById(R.id.recent_doc_thumb_select_border);
            titleView = v.findViewById(R.id.recent_doc_thumb_title);
            pageView = v.findViewById(R.id.recent_doc_thumb_page);
            sizeView = v.findViewById(R.id.recent_doc_thumb_size);
            dateView = v.findViewById(R.id.recent_doc_thumb_date);
            thumbImage = v.findViewById(R.id.recent_doc_thumb_img);
            infoIcon = v.findViewById(R.id.recent_thumb_doc_info);
            typeIcon = v.findViewById(R.id.recent_doc_thumb_type_img);
        }

        public View getRootView() {
            return rootView;
        }

        public View getSelectBorder() {
            return selectBorder;
        }

        public TextView getTitleView() {
            return titleView;
        }

        public TextView getPageView() {
            return pageView;
        }

        public TextView getSizeView() {
            return sizeView;
        }

        public TextView getDateView() {
            return dateView;
        }

        public FaceImageView getThumbImage() {
            return thumbImage;
        }

        public ImageView getInfoIcon(){ return infoIcon; }

        public ImageView getTypeIcon() {
            return typeIcon;
        }
    }


    /**
     * Maps the type string from onBindViewHolder to an icon, grouping related formats:
     * azw/azw3/azw4, doc/docx, xls/xlsx and ppt/pptx each share one icon, and jpg/jpeg/png share
     * the image icon.
     */
    private void setTypeIcon(ThumbViewHolder holder, String type) {
        if (type.equals("pdf")) {
            ImageLoader.setMipmap(activity, holder.getTypeIcon(), R.mipmap.tubiao_pdf_icon);
        } else if (type.equals("azw") || type.equals("azw3") || type.equals("azw4")) {
            ImageLoader.setMipmap(activity, holder.getTypeIcon(), R.mipmap.tubiao_azw_icon);
        } else if (type.equals("mobi")) {
            ImageLoader.setMipmap(activity, holder.getTypeIcon(), R.mipmap.tubiao_mobi_icon);
        } else if (type.equals("caj")) {
            ImageLoader.setMipmap(activity, holder.getTypeIcon(), R.mipmap.tubiao_caj_icon);
        } else if (type.equals("md")) {
            ImageLoader.setMipmap(activity, holder.getTypeIcon(), R.mipmap.tubiao_md_icon);
        } else if (type.equals("xdf")) {
            ImageLoader.setMipmap(activity, holder.getTypeIcon(), R.mipmap.tubiao_xdf_icon);
        } else if (type.equals("epub")) {
            ImageLoader.setMipmap(activity, holder.getTypeIcon(), R.mipmap.tubiao_xdf_icon);
        } else if (type.equals("doc")) {
            ImageLoader.setMipmap(activity, holder.getTypeIcon(), R.mipmap.tubiao_doc_icon);
        } else if (type.equals("docx")) {
            ImageLoader.setMipmap(activity, holder.getTypeIcon(), R.mipmap.tubiao_doc_icon);
        } else if (type.equals("xls")) {
            ImageLoader.setMipmap(activity, holder.getTypeIcon(), R.mipmap.tubiao_xls_icon);
        } else if (type.equals("xlsx")) {
            ImageLoader.setMipmap(activity, holder.getTypeIcon(), R.mipmap.tubiao_xls_icon);
        } else if (type.equals("ppt")) {
            ImageLoader.setMipmap(activity, holder.getTypeIcon(), R.mipmap.tubiao_ppt_icon);
        } else if (type.equals("pptx")) {
            ImageLoader.setMipmap(activity, holder.getTypeIcon(), R.mipmap.tubiao_ppt_icon);
        } else if (type.equals("txt")) {
            ImageLoader.setMipmap(activity, holder.getTypeIcon(), R.mipmap.tubiao_txt_icon);
        } else if (type.equals("jpg")) {
            ImageLoader.setMipmap(activity, holder.getTypeIcon(), R.mipmap.icon_lib_middle_jpg);
        } else if (type.equals("jpeg")) {
            ImageLoader.setMipmap(activity, holder.getTypeIcon(), R.mipmap.icon_lib_middle_jpg);
        } else if (type.equals("png")) {
            ImageLoader.setMipmap(activity, holder.getTypeIcon(), R.mipmap.icon_lib_middle_jpg);
        } else {
            ImageLoader.setMipmap(activity, holder.getTypeIcon(), R.mipmap.icon_lib_middle_unknown);
        }
    }

    public List<DocumentRecord> getSelectedDocs() {
        // Returns the live list, so changes a caller makes to it affect which cards show a border
        // on the next rebind.
        return selectedDocs;
    }

    public void setSelectedDocs(List<DocumentRecord> selectedDocuments) {
        // Replaces the selection with the caller's list and redraws all rows so borders match the
        // new selection.
        this.selectedDocs = selectedDocuments;
        notifyDataSetChanged();
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        // With nothing selected no border can change, so the flag is stored without a redraw.
        if (selectedDocs.size() == 0)
            return;
        // Leaving select mode empties the selection in place, so a list previously obtained from
        // getSelectedDocs is emptied too; entering it keeps the current selection and only
        // redraws.
        if (!selectMode) {
            selectedDocs.clear();
        }
        notifyDataSetChanged();
    }

    //define interface
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Stores a single listener, replacing any earlier one; passing null clears it.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }


}
