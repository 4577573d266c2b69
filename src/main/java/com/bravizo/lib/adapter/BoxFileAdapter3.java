/*
 * Renders DocItem rows for a RecyclerView through BaseQuickAdapter, telling folders (type "1")
 * apart from files and choosing each file's icon by the ending of its lower-cased format. For
 * files, when showDetails is on, convert fills a detail area with the format, page count and
 * formatted size, and shows a fixed unknown label for missing values. setShowDetails switches that
 * area for every row by rebinding all items.
 */
package com.bravizo.lib.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bravizo.doc88lib.util.FileUtils2;
import com.bravizo.lib.R;
import com.bravizo.lib.model.DocItem;

import java.util.List;

public class BoxFileAdapter3 extends BaseQuickAdapter<DocItem,BaseViewHolder> {

    public static final int TYPE_FOLDER=1;
    public static final int TYPE_DOC=2;
    public static final int TYPE_OTHER=3;

    Context context;
    List<DocItem> dataList;
    List<DocItem> secondList;

    /**
     * Starts true; when false, every row takes the folder branch for the detail area, so no file
     * info is filled.
     */
    boolean showDetails = true;

    public void setShowDetails(boolean show){
        showDetails = show;
        // Rebinds all rows so the new flag takes effect at once.
        notifyDataSetChanged();
    }

    public BoxFileAdapter3(Context context, List<DocItem> dataList, List<DocItem> secondList) {
        // The base adapter keeps this list as its data, and convert is called with its items.
        super(R.layout.ite_list_boxfile, dataList);
        this.context = context;
        this.dataList = dataList;
        this.secondList = secondList;
    }

    /**
     * Replaces only this field; the base adapter's data and the view are left unchanged.
     */
    public void setData(List<DocItem> datalist){
        this.dataList = datalist;
    }


    @Override
    protected void convert(BaseViewHolder baseViewHolder, DocItem docItem) {

        // The literal comes first, so a null type falls into the file branch instead of throwing.
        if("1".equals(docItem.getType())){
            baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.wenjianjia_icon);
        }
        else{
            // Each test checks the ending of the format in turn, so "book.pdf" still gets the pdf
            // icon. getFormat must not be null for non-folders. An ending that none of these
            // checks match, such as "zip", gets the unknown icon.
            if(docItem.getFormat().toLowerCase().endsWith("azw")){
                baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_list_azw);
            }
            else if(docItem.getFormat().toLowerCase().endsWith("caj")){
                baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_list_caj);
            }
            else if(docItem.getFormat().toLowerCase().endsWith("md")){
                baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_list_md);
            }
            else if(docItem.getFormat().toLowerCase().endsWith("azw3")){
                baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_list_azw);
            }
            else if(docItem.getFormat().toLowerCase().endsWith("azw4")){
                baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_list_azw);
            }
            else if(docItem.getFormat().toLowerCase().endsWith("mobi")){
                baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_list_mobi);
            }
            else if(docItem.getFormat().toLowerCase().endsWith("pdf")){
                baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_list_pdf);
            }
            else if(docItem.getFormat().toLowerCase().endsWith("epub")){
                baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_list_epub);
            }
            else if(docItem.getFormat().toLowerCase().endsWith("xdf")){
                baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_list_xdf);
            }
            else if(docItem.getFormat().toLowerCase().endsWith("doc")){
                baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_list_word);
            }
            else if(docItem.getFormat().toLowerCase().endsWith("docx")){
                baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_list_word);
            }
            else if(docItem.getFormat().toLowerCase().endsWith("xls")){
                baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_list_xls);
            }
            else if(docItem.getFormat().toLowerCase().endsWith("xlsx")){
                baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_list_xls);
            }
            else if(docItem.getFormat().toLowerCase().endsWith("ppt")){
                baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_list_ppt);
            }
            else if(docItem.getFormat().toLowerCase().endsWith("pptx")){
                baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_list_ppt);
            }
            else if(docItem.getFormat().toLowerCase().endsWith("txt")){
                baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_list_txt);
            }
            else if(docItem.getFormat().toLowerCase().endsWith("jpg")){
                baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_lib_middle_jpg);
            }
            else if(docItem.getFormat().toLowerCase().endsWith("jpeg")){
                baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_lib_middle_jpg);
            }
            else if(docItem.getFormat().toLowerCase().endsWith("png")){
                baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_lib_middle_jpg);
            }
            else{
                baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_lib_middle_unknown);
            }
        }
        baseViewHolder.setText(R.id.boxfile_ite_title,docItem.getName());

        // Both branches pass the same setGone flag for the op view. They differ in the image set
        // on it and in the file-info flag.
        if("1".equals(docItem.getType()) || !showDetails){
            baseViewHolder.setGone(R.id.boxfile_ite_op,true);
            baseViewHolder.setImageResource(R.id.boxfile_ite_op, R.mipmap.icon_goto_arrow_right_gray);
            baseViewHolder.setGone(R.id.boxfile_ite_file_info,false);
            baseViewHolder.setGone(R.id.boxfile_ite_info,false);
        }
        else{
            baseViewHolder.setGone(R.id.boxfile_ite_op,true);
            baseViewHolder.setImageResource(R.id.boxfile_ite_op, R.mipmap.icon_guanyu);
            baseViewHolder.setGone(R.id.boxfile_ite_file_info,true);
            baseViewHolder.setGone(R.id.boxfile_ite_info,false);

            baseViewHolder.setText(R.id.boxfile_ite_format, "格式："+docItem.getFormat());
            String p_count = "页数："+"未知";
            // A null or empty page count shows the unknown label; for example, "12" shows the
            // label followed by 12.
            if(docItem.getP_pagecount()!=null && docItem.getP_pagecount().length()>0){
                p_count = "页数："+docItem.getP_pagecount();
            }
            baseViewHolder.setText(R.id.boxfile_ite_page, p_count);

            String file_size = "大小："+"未知";
            if(docItem.getP_file_size()!=null && docItem.getP_file_size().length()>0){
                // The size string must be a decimal long such as "2048". Anything else makes
                // Long.parseLong throw NumberFormatException, which this method does not catch.
                // FileUtils2.formatSize turns the parsed number into the displayed text.
                file_size = "大小："+ FileUtils2.formatSize(Long.parseLong(docItem.getP_file_size()));
            }
            baseViewHolder.setText(R.id.boxfile_ite_size, file_size);
            // The date field is always cleared, so a recycled row shows no leftover value.
            baseViewHolder.setText(R.id.boxfile_ite_date,"");
        }
    }


    /**
     * Uses the position as the id, so ids follow position rather than item identity.
     */
    @Override
    public long getItemId(int position) {
        return  position;
    }


    class ViewHolder {
        TextView title;
        TextView subtitle;
        ImageView image;
        ImageView icon;
    }

}
