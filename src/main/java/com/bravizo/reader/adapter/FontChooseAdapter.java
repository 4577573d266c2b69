/*
 * Shows font choices with one action per row. Installed fonts and the system-font entry get a use
 * button, drawn as in use on the selected row, while fonts not yet present show either a download
 * button or a progress bar. Download state lives on each FontConfig, and progress lives in a map
 * keyed by font name. setItemStatus and the two-argument setDownloadProgress refresh a single row,
 * while setSelectedPosition refreshes the old and new selected rows. Button taps reach the caller
 * through the library's child-click listener.
 */
package com.bravizo.reader.adapter;

import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.diyview.DownloadProgressView;
import com.bravizo.reader.model.FontConfig;
import com.doc88reader.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FontChooseAdapter extends BaseQuickAdapter<FontConfig, BaseViewHolder> {

    /**
     * Chosen once when the class is first loaded: the HD layout when debug or test mode is on, the
     * normal one otherwise. Later changes to those flags do not switch layouts.
     */
    private static int layoutId;

    static {
        if (!ReaderApp.debugMode && !ReaderApp.testMode) {
            layoutId = R.layout.ite_choose_font_style;
        } else {
            layoutId = R.layout.ite_choose_font_style_hd;
        }
    }

    /**
     * Layout position of the font in use; starts at the first row.
     */
    private int selectedPosition = 0;

    /**
     * Download fraction per font name, multiplied by 100 when shown.
     */
    private Map<String, Float> downloadProgress = new HashMap<>();

    private void updateButtons(BaseViewHolder holder, FontConfig font) {
        if ((font.fontFile != null
                && font.fontFile.length() > 0)
                || font.fontName.equals("系统字体")) {
            // In this library setGone(id, true) shows the view and false hides it with GONE.
            holder.setGone(R.id.ite_choose_font_use_btn, true);
            holder.setGone(R.id.ite_choose_font_download_btn, false);
            holder.setGone(R.id.ite_choose_font_download_progress, false);

            // Only the selected row gets the grey in-use label and background, and the others get
            // the blue use label. Both are set on every bind because holders are recycled.
            if (holder.getLayoutPosition() == selectedPosition) {
                holder.setText(R.id.ite_choose_font_use_btn, "使用中");
                holder.setTextColor(R.id.ite_choose_font_use_btn, ContextCompat.getColor(mContext, R.color.doc88_gray_99));
                holder.getView(R.id.ite_choose_font_use_btn).setBackgroundResource(R.drawable.bg_choose_font_used_btn);
            } else {
                holder.setText(R.id.ite_choose_font_use_btn, "使用");
                holder.setTextColor(R.id.ite_choose_font_use_btn, ContextCompat.getColor(mContext, R.color.doc88_blue));
                holder.getView(R.id.ite_choose_font_use_btn).setBackgroundResource(R.drawable.bg_choose_font_use_btn);
            }

        } else {
            holder.setGone(R.id.ite_choose_font_use_btn, false);
            // State 1 means downloading, so only the progress view shows. Its value changes only
            // if the map has an entry for this font; for example, 0.5 becomes 50.
            if (font.downloadState == 1) {//下载
                holder.setGone(R.id.ite_choose_font_download_btn, false);
                holder.setGone(R.id.ite_choose_font_download_progress, true);
                if (downloadProgress.containsKey(font.fontName)) {
                    DownloadProgressView progressView = (DownloadProgressView) holder.getView(R.id.ite_choose_font_download_progress);
                    progressView.setCurrent((int) (downloadProgress.get(font.fontName) * 100));
                }
            } else if (font.downloadState == 0) {
                holder.setGone(R.id.ite_choose_font_download_btn, true);
                holder.setGone(R.id.ite_choose_font_use_btn, false);
                holder.setGone(R.id.ite_choose_font_download_progress, false);
            }
        }
    }

    public FontChooseAdapter(List<FontConfig> data) {
        super(layoutId, data);

    }

    @Override
    protected void convert(BaseViewHolder holder, FontConfig font) {
        // Registering these child views lets the adapter's child-click listener receive their taps
        // together with the row position.
        holder.addOnClickListener(R.id.ite_choose_font_use_btn);
        holder.addOnClickListener(R.id.ite_choose_font_download_btn);
        holder.addOnClickListener(R.id.ite_choose_font_download_progress);

        holder.setText(R.id.ite_choose_font_style_txt, font.fontName);

        updateButtons(holder, font);

    }


    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Notifies the previous and new rows with a payload so only those two rows rebind.
     */
    public void setSelectedPosition(int selectedPosition) {
        int oldPosition = this.selectedPosition;
        this.selectedPosition = selectedPosition;
        notifyItemChanged(oldPosition, "doc88");
        notifyItemChanged(selectedPosition, "doc88");
    }


    /**
     * Replaces the progress map without redrawing; the new values show on each row's next bind.
     */
    public void setDownloadProgress(Map<String, Float> downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public void setDownloadProgress(Map<String, Float> downloadProgress, int position) {
        this.downloadProgress = downloadProgress;
        notifyItemChanged(position, "doc88");
    }

    /**
     * Writes the new state into the data item itself, so it survives rebinding; position must be a
     * valid index into getData().
     */
    public void setItemStatus(int status, int position) {
        FontConfig font = getData().get(position);
        font.downloadState = status;
        notifyItemChanged(position, "doc88");
    }

    public void refresh() {

    }


}
