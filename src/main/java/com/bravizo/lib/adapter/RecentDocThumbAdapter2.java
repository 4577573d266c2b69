/*
 * Binds recently opened DocumentRecord entries into fixed-size thumbnail cards that show a cover,
 * title, page count, size, date and a type badge. convert derives a type string from the remote
 * URL's suffix, formats the size and date, and passes the type to setTypeIcon for the badge.
 * Selection lives in a list of records, and a card shows its selection border when its record is
 * in that list. setSelectedItems and setSelectMode replace or clear that list and redraw.
 * onViewRecycled clears covers from recycled holders, and detachContext drops the held context.
 */
package com.bravizo.lib.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bravizo.doc88lib.util.FileUtils2;
import com.bravizo.doc88lib.util.ImageLoader;
import com.bravizo.lib.R;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.model.db.DocumentRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecentDocThumbAdapter2 extends BaseQuickAdapter<DocumentRecord, BaseViewHolder>
{

    private Context context;

    private boolean selectMode;

    public RecentDocThumbAdapter2(Context ctx, List<DocumentRecord> list)
    {
        super(R.layout.ite_recent_thumb, list);
        context = ctx;
    }

    @Override
    protected void convert(BaseViewHolder helper, DocumentRecord item)
    {

        // Taps on the thumbnail and on the info area are reported as separate child clicks, so the
        // host can handle each one on its own.
        helper.addOnClickListener(R.id.recent_doc_thumb);
        helper.addOnClickListener(R.id.recent_doc_thumb_info);

        ViewGroup.LayoutParams itemParams = helper.getView(R.id.recent_doc_thumb_layout).getLayoutParams();

        ViewGroup.LayoutParams selectBorderParams = helper.getView(R.id.recent_doc_thumb_select_border).getLayoutParams();

        // The card and its selection border get the same width and height, so the border exactly
        // overlays the card. The size is applied on every bind, so a recycled view always ends up
        // at these values.
        itemParams.width = Doc88Application.portraitItemWidth;
        itemParams.height = Doc88Application.portraitItemHeight;

        selectBorderParams.width = Doc88Application.portraitItemWidth;
        selectBorderParams.height = Doc88Application.portraitItemHeight;

        helper.getView(R.id.recent_doc_thumb_layout).setLayoutParams(itemParams);

        helper.getView(R.id.recent_doc_thumb_select_border).setLayoutParams(selectBorderParams);

        // Classification uses the lowercased remote URL, which must be non-null. This starting
        // value is always replaced because the final else sets "unknown". endsWith tests the exact
        // ending, so "book.azw3" skips the "azw" test and yields "azw3".
        String fileType = "azw3";

        if (item.getRemoteUrlValue().toLowerCase().endsWith("pdf"))
            fileType = "pdf";
        else if (item.getRemoteUrlValue().toLowerCase().endsWith("azw"))
            fileType = "azw";
        else if (item.getRemoteUrlValue().toLowerCase().endsWith("caj"))
            fileType = "caj";
        else if (item.getRemoteUrlValue().toLowerCase().endsWith("md"))
            fileType = "md";
        else if (item.getRemoteUrlValue().toLowerCase().endsWith("azw3"))
            fileType = "azw3";
        else if (item.getRemoteUrlValue().toLowerCase().endsWith("azw4"))
            fileType = "azw4";
        else if (item.getRemoteUrlValue().toLowerCase().endsWith("mobi"))
            fileType = "mobi";
        else if (item.getRemoteUrlValue().toLowerCase().endsWith("xdf"))
            fileType = "xdf";
        else if (item.getRemoteUrlValue().toLowerCase().endsWith("doc"))
            fileType = "doc";
        else if (item.getRemoteUrlValue().toLowerCase().endsWith("docx"))
            fileType = "docx";
        else if (item.getRemoteUrlValue().toLowerCase().endsWith("xls"))
            fileType = "xls";
        else if (item.getRemoteUrlValue().toLowerCase().endsWith("xlsx"))
            fileType = "xlsx";
        else if (item.getRemoteUrlValue().toLowerCase().endsWith("ppt"))
            fileType = "ppt";
        else if (item.getRemoteUrlValue().toLowerCase().endsWith("pptx"))
            fileType = "pptx";
        else if (item.getRemoteUrlValue().toLowerCase().endsWith("txt"))
            fileType = "txt";
        else if (item.getRemoteUrlValue().toLowerCase().endsWith("jpg"))
            fileType = "jpg";
        else if (item.getRemoteUrlValue().toLowerCase().endsWith("jpeg"))
            fileType = "jpeg";
        else if (item.getRemoteUrlValue().toLowerCase().endsWith("png"))
            fileType = "png";
        else
            fileType = "unknown";

        String docTitle = item.getFileNameValue();
        String imgUrl = item.getCoverUrlValue();

        // The page label is this value followed by "P", so 12 shows as "12P".
        int page = item.getGenerateTypeValue();

        String size = "未知";

        // A size of zero or less leaves the unknown text in place.
        if (item.getFileSizeValue() > 0)
            size = FileUtils2.formatSize(item.getFileSizeValue());
        String date = "未知";

        // Checked state depends only on whether selectedItems contains the record, matched by
        // equals; selectMode is not read anywhere in convert.
        boolean isChecked = false;
        if (selectedItems.size() > 0 && selectedItems.contains(item))
            isChecked = true;

        // The cloud id is parsed as epoch milliseconds in the default time zone. A non-numeric
        // value throws NumberFormatException, while a null or empty one keeps the unknown text.
        // The hh pattern is a 12-hour clock with no AM/PM marker, so a time of 14:05 prints as
        // 02:05.
        String timeString = item.getCloudIdValue();
        if (timeString != null && !timeString.equals(""))
            date = new SimpleDateFormat("MM-dd hh:mm")
                    .format(new Date(Long.parseLong(timeString)));

        if (isChecked)
            helper.setGone(R.id.recent_doc_thumb_select_border, true);
        else
            helper.setGone(R.id.recent_doc_thumb_select_border, false);

        helper.setText(R.id.recent_doc_thumb_title, docTitle);

        helper.setText(R.id.recent_doc_thumb_page, page + "P");

        helper.setText(R.id.recent_doc_thumb_size, size);

        // Without a cover URL the default cover is set directly. With a URL, the same default
        // image is passed along with it to the load.
        if (imgUrl != null && !imgUrl.equals(""))
            ImageLoader.load(context, imgUrl, (ImageView)helper.getView(R.id.recent_doc_thumb_img), R.mipmap.bg_doc_cover);
        else
            ImageLoader.setMipmap(context, (ImageView)helper.getView(R.id.recent_doc_thumb_img), R.mipmap.bg_doc_cover);

        ImageLoader.setMipmap(context, (ImageView)helper.getView(R.id.recent_thumb_doc_info), R.mipmap.icon_guanyu);

        helper.setText(R.id.recent_doc_thumb_date, date);

        setTypeIcon(helper, fileType);
    }

    /**
     * Clears the cover image before the holder is reused, so the old cover is dropped before the
     * card binds another record.
     */
    @Override
    public void onViewRecycled(BaseViewHolder holder)
    {

        if (holder != null)
        {
            View view = holder.getView(R.id.recent_doc_thumb_img);
            if (view != null)
                ImageLoader.clearImage(context, view);
        }
        super.onViewRecycled(holder);
    }

    /**
     * Maps the type string from convert to a badge icon. azw, azw3 and azw4 share one icon, as do
     * doc and docx, xls and xlsx, ppt and pptx, and the three image types. Any other string,
     * including "unknown", gets the unknown icon.
     */
    private void setTypeIcon(BaseViewHolder holder, String type)
    {
        int iconId = R.id.recent_doc_thumb_type_img;
        if (type.equals("azw") || type.equals("azw3") || type.equals("azw4"))
        {
            ImageLoader.setMipmap(context, (ImageView)holder.getView(iconId), R.mipmap.tubiao_azw_icon);
        } else if (type.equals("mobi"))
        {
            ImageLoader.setMipmap(context, (ImageView)holder.getView(iconId), R.mipmap.tubiao_mobi_icon);
        } else if (type.equals("pdf"))
        {
            ImageLoader.setMipmap(context, (ImageView)holder.getView(iconId), R.mipmap.tubiao_pdf_icon);
        } else if (type.equals("xdf"))
        {
            ImageLoader.setMipmap(context, (ImageView)holder.getView(iconId), R.mipmap.tubiao_xdf_icon);
        } else if (type.equals("caj"))
        {
            ImageLoader.setMipmap(context, (ImageView)holder.getView(iconId), R.mipmap.tubiao_caj_icon);
        } else if (type.equals("md"))
        {
            ImageLoader.setMipmap(context, (ImageView)holder.getView(iconId), R.mipmap.tubiao_md_icon);
        } else if (type.equals("epub"))
        {
            ImageLoader.setMipmap(context, (ImageView)holder.getView(iconId), R.mipmap.tubiao_epub_icon);
        } else if (type.equals("doc"))
        {
            ImageLoader.setMipmap(context, (ImageView)holder.getView(iconId), R.mipmap.tubiao_doc_icon);
        } else if (type.equals("docx"))
        {
            ImageLoader.setMipmap(context, (ImageView)holder.getView(iconId), R.mipmap.tubiao_doc_icon);
        } else if (type.equals("xls"))
        {
            ImageLoader.setMipmap(context, (ImageView)holder.getView(iconId), R.mipmap.tubiao_xls_icon);
        } else if (type.equals("xlsx"))
        {
            ImageLoader.setMipmap(context, (ImageView)holder.getView(iconId), R.mipmap.tubiao_xls_icon);
        } else if (type.equals("ppt"))
        {
            ImageLoader.setMipmap(context, (ImageView)holder.getView(iconId), R.mipmap.tubiao_ppt_icon);
        } else if (type.equals("pptx"))
        {
            ImageLoader.setMipmap(context, (ImageView)holder.getView(iconId), R.mipmap.tubiao_ppt_icon);
        } else if (type.equals("txt"))
        {
            ImageLoader.setMipmap(context, (ImageView)holder.getView(iconId), R.mipmap.tubiao_txt_icon);
        } else if (type.equals("jpg"))
        {
            ImageLoader.setMipmap(context, (ImageView)holder.getView(iconId), R.mipmap.icon_lib_middle_jpg);
        } else if (type.equals("jpeg"))
        {
            ImageLoader.setMipmap(context, (ImageView)holder.getView(iconId), R.mipmap.icon_lib_middle_jpg);
        } else if (type.equals("png"))
        {
            ImageLoader.setMipmap(context, (ImageView)holder.getView(iconId), R.mipmap.icon_lib_middle_jpg);
        } else
            ImageLoader.setMipmap(context, (ImageView)holder.getView(iconId), R.mipmap.icon_lib_middle_unknown);
    }

    /**
     * Handed out and replaced by reference, so outside changes to this list appear on the next
     * redraw.
     */
    private List<DocumentRecord> selectedItems = new ArrayList<>();

    public List<DocumentRecord> getSelectedItems()
    {
        return selectedItems;
    }

    /**
     * Stores the caller's list as is, so the caller's later changes affect what convert shows. The
     * list must not be null, since convert and setSelectMode call size() on it.
     */
    public void setSelectedItems(List<DocumentRecord> selectedItems)
    {
        this.selectedItems = selectedItems;
        notifyDataSetChanged();
    }

    public boolean isSelectMode()
    {
        return selectMode;
    }

    /**
     * The flag is always stored, but with nothing selected the method returns before clearing or
     * redrawing. Because convert draws the border from selectedItems alone, an empty list needs no
     * redraw. Leaving select mode with records selected clears them and redraws every card.
     */
    public void setSelectMode(boolean selectMode)
    {
        this.selectMode = selectMode;

        if (selectedItems.size() == 0)
            return;

        if (!selectMode)
            selectedItems.clear();

        notifyDataSetChanged();
    }

    /**
     * Releases the held context; any bind or recycle after this passes null to ImageLoader.
     */
    public void detachContext()
    {
        this.context = null;
    }
}
