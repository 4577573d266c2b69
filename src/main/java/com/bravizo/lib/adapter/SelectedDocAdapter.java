/*
 * Binds MergeItem rows into the ite_list_recent layout, reading every shown value from the item's
 * record. convert first derives a format word from the lowercase suffix of the record's remote
 * URL. It then maps that word to an icon and shows the word after the format label, alongside the
 * name, a page line and the formatted size. On every row swiping is off, the info image is hidden
 * and the delete view is shown.
 */
package com.bravizo.lib.adapter;

import android.content.Context;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bravizo.doc88lib.diyview.SwipeLayout;
import com.bravizo.doc88lib.util.FileUtils2;
import com.bravizo.lib.R;
import com.bravizo.lib.model.MergeItem;

import java.util.List;

public class SelectedDocAdapter extends BaseQuickAdapter<MergeItem, BaseViewHolder> {
    private Context context;

    public SelectedDocAdapter(Context context, List<MergeItem> data) {
        super(R.layout.ite_list_recent, data);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, MergeItem item) {
        SwipeLayout swipeLayout = (SwipeLayout) helper.getView(R.id.swipe_layout);
        swipeLayout.setSwipeEnable(false);

        // The flag passed to setGone means visible: false sets the info image GONE and true shows
        // the delete view.
        helper.setGone(R.id.recent_doc_list_info_img,false);
        helper.setGone(R.id.recent_doc_list_delete,true);

        String remoteUrl = item.getRecord().getRemoteUrlValue();
        // The azw branch below is empty, so a URL ending in "azw" keeps this starting value; every
        // other path overwrites it.
        String f = "azw";
        String tip = "格式：";
        // A null or empty URL gives "unknown". Suffixes are tested with no dot, so any URL ending
        // in these letters matches: "…/a.DOCX" lowercases to a docx ending, fails the doc test and
        // yields "docx".
        if(remoteUrl!=null&&remoteUrl.length()>0){
            if(remoteUrl.toLowerCase().endsWith("mobi")){
                f="mobi";
            }

            else if(remoteUrl.toLowerCase().endsWith("azw")){

            }

            else if(remoteUrl.toLowerCase().endsWith("azw3")){
                // Reached for URLs ending in "azw3", since that ending does not match "azw"; azw4
                // further down works the same way.
                f="azw3";
            }else if(remoteUrl.toLowerCase().endsWith("caj")){
                f="caj";
            }

            else if(remoteUrl.toLowerCase().endsWith("md")){
                f="md";
            } else if(remoteUrl.toLowerCase().endsWith("azw4")){
                f="azw4";
            }

            else if(remoteUrl.toLowerCase().endsWith("pdf")){
                f="pdf";
            }
            else if(remoteUrl.toLowerCase().endsWith("doc")){
                f="doc";
            }

            else if(remoteUrl.toLowerCase().endsWith("docx")){
                f="docx";
            }

            else if(remoteUrl.toLowerCase().endsWith("xls")){
                f="xls";
            }
            else if(remoteUrl.toLowerCase().endsWith("xlsx")){
                f="xlsx";
            }
            else if(remoteUrl.toLowerCase().endsWith("ppt")){
                f="ppt";
            }
            else if(remoteUrl.toLowerCase().endsWith("pptx")){
                f="pptx";
            }
            else if(remoteUrl.toLowerCase().endsWith("txt")){
                f="txt";
            }

            else if(remoteUrl.toLowerCase().endsWith("jpg")){
                f="jpg";
            }
            else if(remoteUrl.toLowerCase().endsWith("jpeg")){
                f="jpeg";
            }
            else if(remoteUrl.toLowerCase().endsWith("png")){
                f="png";
            }else{
                f="unknown";
            }

        }else{
            f="unknown";
        }
        helper.setText(R.id.recent_doc_list_title,item.getRecord().getFileNameValue());
        // The page line places the record's getGenerateTypeValue between the label text and the
        // unit text.
        helper.setText(R.id.recent_doc_list_page,"页数："+item.getRecord().getGenerateTypeValue()+"页");
        helper.setText(R.id.recent_doc_list_size,"大小："+ FileUtils2.formatSize(item.getRecord().getFileSizeValue()));
        if(item.getRecord().getCloudIdValue()!=null){
            if(!item.getRecord().getCloudIdValue().equals("")){
            }
        }
        helper.setText(R.id.recent_doc_list_date,""); // 不显示修改时间
        // The second pass maps the word to an icon. azw, azw3 and azw4 share one icon; doc/docx,
        // xls/xlsx and ppt/pptx share theirs; the three image types share the jpg icon; "unknown"
        // gets the unknown icon.
        int recent_doc_list_image = R.id.recent_doc_list_image;
        if(f.equals("mobi")){
            helper.setImageResource(recent_doc_list_image, R.mipmap.icon_list_mobi);
        }
        else if(f.equals("azw")||f.equals("azw4")||f.equals("azw3")){
            helper.setImageResource(recent_doc_list_image, R.mipmap.icon_list_azw);
        }

        else if(f.equals("pdf")){
            helper.setImageResource(recent_doc_list_image, R.mipmap.icon_list_pdf);
        } else if(f.equals("caj")){
            helper.setImageResource(recent_doc_list_image, R.mipmap.icon_list_caj);
        } else if(f.equals("md")){
            helper.setImageResource(recent_doc_list_image, R.mipmap.icon_list_md);
        }

        else if(f.equals("doc")){
            helper.setImageResource(recent_doc_list_image, R.mipmap.icon_list_word);
        } else if(f.equals("docx")){
            helper.setImageResource(recent_doc_list_image, R.mipmap.icon_list_word);
        }
        else if(f.equals("xls")){
            helper.setImageResource(recent_doc_list_image, R.mipmap.icon_list_xls);
        } else if(f.equals("xlsx")){
            helper.setImageResource(recent_doc_list_image, R.mipmap.icon_list_xls);
        }
        else if(f.equals("ppt")){
            helper.setImageResource(recent_doc_list_image, R.mipmap.icon_list_ppt);
        } else if(f.equals("pptx")){
            helper.setImageResource(recent_doc_list_image, R.mipmap.icon_list_ppt);
        }

        else if(f.equals("txt")){
            helper.setImageResource(recent_doc_list_image, R.mipmap.icon_list_txt);
        }else if(f.equals("jpg")){
            helper.setImageResource(recent_doc_list_image, R.mipmap.icon_lib_middle_jpg);
        }else if(f.equals("jpeg")){
            helper.setImageResource(recent_doc_list_image, R.mipmap.icon_lib_middle_jpg);
        }else if(f.equals("png")){
            helper.setImageResource(recent_doc_list_image, R.mipmap.icon_lib_middle_jpg);
        }
        else{
            helper.setImageResource(recent_doc_list_image, R.mipmap.icon_lib_middle_unknown);
        }
        // The label shows the word itself, so a URL that matched none of the tests reads as the
        // label followed by "unknown".
        helper.setText(R.id.recent_doc_list_format,tip+f);
    }

    /**
     * Clears the held context; convert does not read this field, so rows still bind normally after
     * the call.
     */
    public void releaseContext() {
        context = null;
    }
}
