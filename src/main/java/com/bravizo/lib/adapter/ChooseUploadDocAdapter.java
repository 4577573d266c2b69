/*
 * Binds DocItem rows for choosing documents to upload, using BaseQuickAdapter. Folders (type "1")
 * get a folder icon and all other rows get an icon chosen from their format. Each row registers a
 * select control and its info area as child-click targets, so the owner tells taps apart by view
 * id through the base adapter's item-child click listener. The select circle flag is set the same
 * way on every row.
 */
package com.bravizo.lib.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bravizo.lib.R;
import com.bravizo.lib.model.DocItem;

import java.util.List;

public class ChooseUploadDocAdapter extends BaseQuickAdapter<DocItem,BaseViewHolder> {

    public static final int TYPE_FOLDER=1;
    public static final int TYPE_DOC=2;
    public static final int TYPE_OTHER=3;

    Context context;
    List<DocItem> dataList;
    List<DocItem> secondList;

    /**
     * Hands the list to the base adapter, which renders it; secondList is not set here and stays
     * null.
     */
    public ChooseUploadDocAdapter(Context context, List<DocItem> dataList) {
        super(R.layout.ite_list_choose_upload_doc, dataList);
        this.context = context;
        this.dataList = dataList;
    }

    /**
     * Replaces only this field; the rendered data and the view stay as they were.
     */
    public void setData(List<DocItem> datalist){
        this.dataList = datalist;
    }


    @Override
    protected void convert(BaseViewHolder baseViewHolder, DocItem docItem) {

        // The literal comes first, so a null type is treated as a file rather than throwing.
        if("1".equals(docItem.getType())){
            baseViewHolder.setImageResource(R.id.boxfile_ite_image, R.mipmap.wenjianjia_icon);
        }
        else if("azw".endsWith(docItem.getFormat().toLowerCase())){
            baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_list_azw);
        }
        else if("azw3".endsWith(docItem.getFormat().toLowerCase())){
            baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_list_azw);
        }
        else if("azw4".endsWith(docItem.getFormat().toLowerCase())){
            baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_list_azw);
        }
        else if("mobi".endsWith(docItem.getFormat().toLowerCase())){
            baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_list_mobi);
        }
        else if("caj".endsWith(docItem.getFormat().toLowerCase())){
            baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_list_caj);
        }
        else if("md".endsWith(docItem.getFormat().toLowerCase())){
            baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_list_md);
        }
        else if("pdf".endsWith(docItem.getFormat().toLowerCase())){
            baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_list_pdf);
        }
        else if("epub".endsWith(docItem.getFormat().toLowerCase())){
            baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_list_epub);
        }
        else if("xdf".endsWith(docItem.getFormat().toLowerCase())){
            baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_list_xdf);
        }
        else if("doc".endsWith(docItem.getFormat().toLowerCase())){
            baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_list_word);
        }
        else if("docx".endsWith(docItem.getFormat().toLowerCase())){
            baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_list_word);
        }
        else if("xls".endsWith(docItem.getFormat().toLowerCase())){
            baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_list_xls);
        }
        else if("xlsx".endsWith(docItem.getFormat().toLowerCase())){
            baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_list_xls);
        }
        else if("ppt".endsWith(docItem.getFormat().toLowerCase())){
            baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_list_ppt);
        }
        else if("pptx".endsWith(docItem.getFormat().toLowerCase())){
            baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_list_ppt);
        }
        else if("txt".endsWith(docItem.getFormat().toLowerCase())){
            baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_list_txt);
        }
        else if("jpg".endsWith(docItem.getFormat().toLowerCase())){
            baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_lib_middle_jpg);
        }
        else if("jpeg".endsWith(docItem.getFormat().toLowerCase())){
            baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_lib_middle_jpg);
        }
        else if("png".endsWith(docItem.getFormat().toLowerCase())){
            baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_lib_middle_jpg);
        }
        else{
            baseViewHolder.setImageResource(R.id.boxfile_ite_image,R.mipmap.icon_lib_middle_unknown);
        }
        baseViewHolder.setText(R.id.boxfile_ite_title,docItem.getName());

        // There is no else branch, so for files these views are not touched in this method.
        if("1".equals(docItem.getType())){
            baseViewHolder.setGone(R.id.boxfile_ite_op,true);
            baseViewHolder.setImageResource(R.id.boxfile_ite_op, R.mipmap.icon_goto_arrow_right_gray);
            baseViewHolder.setGone(R.id.boxfile_ite_file_info,false);
            baseViewHolder.setGone(R.id.boxfile_ite_info,false);
        }

        // Passes false for the select circle on every row, folders included.
        baseViewHolder.setGone(R.id.boxfile_ite_select_box_front_circle,false);
        // Registers both child views so taps on them go to the item-child click listener instead
        // of a plain item click.
        baseViewHolder.addOnClickListener(R.id.recent_doc_list_select_front);
        baseViewHolder.addOnClickListener(R.id.boxfile_ite_info_parent);

    }


    /**
     * The position doubles as the item id.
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
