/*
 * Binds DocItem rows into the ite_list_boxfile layout of a BaseQuickAdapter list. convert first
 * picks the row icon: a folder icon when the type is "1", otherwise an icon chosen by the
 * lowercase suffix of the format string. It then fills either a folder row with a right arrow or a
 * file row with format and size text. Every row registers a child click on the info parent, and
 * row ids are plain positions.
 */
package com.bravizo.lib.adapter;

import android.content.Context;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bravizo.doc88lib.util.FileUtils2;
import com.bravizo.lib.R;
import com.bravizo.lib.model.DocItem;

import java.util.List;

public class BoxFileAdapter2 extends BaseQuickAdapter<DocItem, BaseViewHolder> {
    public static final int TYPE_FILE=1;
    public static final int TYPE_FOLDER=2;
    public static final int TYPE_OTHER=3;

    Context context;



    /**
     * Holds the list given to the constructor or to setItems; convert reads each row from the item
     * the base adapter passes in, not from this field.
     */
    List<DocItem> items;



    public BoxFileAdapter2(Context context,List<DocItem> items){
        super(R.layout.ite_list_boxfile,items);
        this.context=context;

        this.items=items;
    }

    /**
     * Replaces only this field: it neither hands the list to the base adapter nor calls
     * notifyDataSetChanged, so this call alone does not change the rows on screen.
     */
    public void setItems(List<DocItem> items) {
        this.items = items;
    }

    @Override
    protected void convert(final BaseViewHolder helper, final DocItem item) {
         // A type of exactly "1" marks a folder and takes priority over any format; every other
         // type falls through to the format checks, null included, since equals is called on the
         // literal.
         if("1".equals(item.getType())){
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.wenjianjia_icon);
        }
        else if(item.getFormat().toLowerCase().endsWith("pdf")){

            // The format is lowercased and matched by suffix with no dot, so both "PDF" and
            // "x.pdf" pick the PDF icon; a null format would throw at the first suffix test.
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_pdf);
        }
        else if(item.getFormat().toLowerCase().endsWith("azw")){
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_azw);
        }  else if(item.getFormat().toLowerCase().endsWith("caj")){
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_caj);
        } else if(item.getFormat().toLowerCase().endsWith("md")){
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_md);
        }   else if(item.getFormat().toLowerCase().endsWith("azw3")){
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_azw);
        }
        else if(item.getFormat().toLowerCase().endsWith("azw4")){
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_azw);
        }  else if(item.getFormat().toLowerCase().endsWith("mobi")){
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_mobi);
        }
        else if(item.getFormat().toLowerCase().endsWith("epub")){
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_epub);
        }
        else if(item.getFormat().toLowerCase().endsWith("xdf")){
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_xdf);
        }
        else  if(item.getFormat().toLowerCase().endsWith("doc")){
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_word);
        }
        else if(item.getFormat().toLowerCase().endsWith("docx")){
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_word);
        }
        else  if(item.getFormat().toLowerCase().endsWith("xls")){
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_xls);
        }
        else if(item.getFormat().toLowerCase().endsWith("xlsx")){
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_xls);
        }
        else  if(item.getFormat().toLowerCase().endsWith("ppt")){
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_ppt);
        }
        else if(item.getFormat().toLowerCase().endsWith("pptx")){
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_ppt);
        }
        else  if(item.getFormat().toLowerCase().endsWith("txt")){
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_list_txt);
        }
        else  if(item.getFormat().toLowerCase().endsWith("jpg")){
            // jpg, jpeg and png all share one image icon, and a format that matches none of the
            // tests gets the unknown icon in the final branch.
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_lib_middle_jpg);
        }else if(item.getFormat().toLowerCase().endsWith("jpeg")){
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_lib_middle_jpg);
        }  else if(item.getFormat().toLowerCase().endsWith("png")){
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_lib_middle_jpg);
        }
        else{
            helper.setImageResource(R.id.boxfile_ite_image, R.mipmap.icon_lib_middle_unknown);
        }

        helper.setText(R.id.boxfile_ite_title,item.getName() );
        if("1".equals(item.getType())){
            // The flag passed to setGone means visible: true shows the view and false sets it
            // GONE. Folder rows show the op view as a right arrow and hide the file info, the info
            // line and the selection circle.
            helper.setGone(R.id.boxfile_ite_op,true);
            helper.setImageResource(R.id.boxfile_ite_op, R.mipmap.icon_goto_arrow_right_gray);
            helper.setGone(R.id.boxfile_ite_file_info,false);
            helper.setGone(R.id.boxfile_ite_info,false);
            helper.setGone(R.id.boxfile_ite_select_box_front_circle,false);

        }else{
            // File rows reuse the same op view with a different icon and show the file info block
            // instead of hiding it.
            helper.setGone(R.id.boxfile_ite_op,true);
            helper.setImageResource(R.id.boxfile_ite_op, R.mipmap.icon_guanyu);
            helper.setGone(R.id.boxfile_ite_file_info,true);
            helper.setGone(R.id.boxfile_ite_info,false);
            helper.setText(R.id.boxfile_ite_format, "格式："+item.getFormat()  );

            String sz_d = "大小：未知";
            // A missing or empty size shows as unknown. A value that is not a whole number, or
            // that is beyond the long range, makes parseLong throw.
            if(item.getP_file_size()!=null&&item.getP_file_size().length()>0){
                // For example "2048" is parsed to 2048L and handed to FileUtils2.formatSize; the
                // size label prefix is the same in the known and unknown cases.
                sz_d="大小："+ FileUtils2.formatSize(Long.parseLong(item.getP_file_size()));
            }
            helper.setText(R.id.boxfile_ite_size, sz_d);
            helper.setText(R.id.boxfile_ite_date,""); // 不显示修改时间

        }

        // Registered for folder and file rows alike, so the adapter's child-click listener
        // receives taps on this view together with the row position.
        helper.addOnClickListener(R.id.boxfile_ite_info_parent);

    }

    /**
     * The id equals the position, so it identifies a slot, not a DocItem; after an insert or move
     * the same id can refer to a different item.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }
}
