/*
 * Binds DocumentRecord entries to the same recent-document row that RecentDocAdapter2 uses, with
 * swiping off, and also marks records that have no user id. Each bind derives a format name from
 * the ending of the remote URL and fills the title, page, size and blank date labels. It then sets
 * the format icon and label through setFormatIcon and finally sets the info image from the user
 * id. The Context is held until releaseContext clears it.
 */
package com.bravizo.lib.adapter;

import android.content.Context;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bravizo.doc88lib.diyview.SwipeLayout;
import com.bravizo.doc88lib.util.FileUtils2;
import com.bravizo.lib.R;
import com.bravizo.lib.model.db.DocumentRecord;

import java.util.List;

/**
 * 最近上传的文档列表
 */
public class RecentUploadDocAdapter extends BaseQuickAdapter<DocumentRecord, BaseViewHolder> {
    private Context context;
    public RecentUploadDocAdapter(Context context, List<DocumentRecord> data) {
        super(R.layout.ite_list_recent, data);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, DocumentRecord item) {
        SwipeLayout swipeLayout = helper.getView(R.id.swipe_layout);
        // Swiping is disabled on every bind, so the swipe menu in the shared layout stays closed.
        swipeLayout.setSwipeEnable(false);


        // This starting value is never used, because every branch below assigns format, either to
        // a matched suffix or to "unknown".
        String format = "caj";

        String remoteUrl = item.getRemoteUrlValue();
        // A null or empty URL gives "unknown"; otherwise the first listed suffix that the
        // lowercased URL ends with wins. For "a/b.Azw3", the lowercase "a/b.azw3" fails the "azw"
        // test because it ends in "3", and then matches "azw3".
        if(remoteUrl != null && remoteUrl.length() > 0){
            if(remoteUrl.toLowerCase().endsWith("azw")){
                format = "azw";
            }else if(remoteUrl.toLowerCase().endsWith("azw3")){
                format = "azw3";
            }else if(remoteUrl.toLowerCase().endsWith("md")){
                format = "md";
            }else if(remoteUrl.toLowerCase().endsWith("caj")){
                format = "caj";
            }else if(remoteUrl.toLowerCase().endsWith("azw4")){
                format = "azw4";
            }else if(remoteUrl.toLowerCase().endsWith("mobi")){
                format = "mobi";
            }else if(remoteUrl.toLowerCase().endsWith("pdf")){
                format = "pdf";
            }else if(remoteUrl.toLowerCase().endsWith("doc")){
                format = "doc";
            }else if(remoteUrl.toLowerCase().endsWith("docx")){
                format = "docx";
            }else if(remoteUrl.toLowerCase().endsWith("xls")){
                format = "xls";
            }else if(remoteUrl.toLowerCase().endsWith("xlsx")){
                format = "xlsx";
            }else if(remoteUrl.toLowerCase().endsWith("ppt")){
                format = "ppt";
            }else if(remoteUrl.toLowerCase().endsWith("pptx")){
                format = "pptx";
            }else if(remoteUrl.toLowerCase().endsWith("txt")){
                format = "txt";
            }else if(remoteUrl.toLowerCase().endsWith("jpg")){
                format = "jpg";
            }else if(remoteUrl.toLowerCase().endsWith("jpeg")){
                format = "jpeg";
            }else if(remoteUrl.toLowerCase().endsWith("png")){
                format = "png";
            }else{
                // Any other ending, such as ".epub", falls through to "unknown".
                format = "unknown";
            }
        }else{
            format="unknown";
        }
        helper.setText(R.id.recent_doc_list_title, item.getFileNameValue());
        // Page count is read from the generate-type value and shown as 页数：N页.
        helper.setText(R.id.recent_doc_list_page, "页数：" + item.getGenerateTypeValue() + "页");
        helper.setText(R.id.recent_doc_list_size, "大小：" +
                FileUtils2.formatSize(item.getFileSizeValue()));

        String cloudId = item.getCloudIdValue();
        if(cloudId != null && cloudId.equals("")){
        }
        // Cleared on every bind so that a recycled row shows no stale date.
        helper.setText(R.id.recent_doc_list_date,"");


        setFormatIcon(helper, format);

        // Runs after setFormatIcon and sets the info image on every row, so a recycled view always
        // gets an explicit state. A non-empty user id hides the image, while a null or empty one
        // sets the upload icon and shows it.
        if(item.getUserIdValue() != null && item.getUserIdValue().length() > 0){
            helper.setGone(R.id.recent_doc_list_info_img, false);
        }else{
            helper.setImageResource(R.id.recent_doc_list_info_img, R.mipmap.icon_upload);
            helper.setGone(R.id.recent_doc_list_info_img, true);
        }
    }

    /**
     * Only formats with a branch here get their own icon. doc and docx share the word icon, xls
     * and xlsx the xls icon, and ppt and pptx the ppt icon, while jpg, jpeg and png share the
     * middle jpg icon. Every other value, including "unknown", gets the unknown icon.
     */
    private void setFormatIcon(BaseViewHolder helper, String format) {
        int imageRes = R.id.recent_doc_list_image;
        if(format.equals("azw")){
            helper.setImageResource(imageRes, R.mipmap.icon_list_azw);
        }else if(format.equals("mobi")){
            helper.setImageResource(imageRes, R.mipmap.icon_list_mobi);
        }else if(format.equals("caj")){
            helper.setImageResource(imageRes, R.mipmap.icon_list_caj);
        }else if(format.equals("md")){
            helper.setImageResource(imageRes, R.mipmap.icon_list_md);
        }else if(format.equals("pdf")){
            helper.setImageResource(imageRes, R.mipmap.icon_list_pdf);
        }else if(format.equals("doc")){
            helper.setImageResource(imageRes, R.mipmap.icon_list_word);
        }else if(format.equals("docx")){
            helper.setImageResource(imageRes, R.mipmap.icon_list_word);
        }else if(format.equals("xls")){
            helper.setImageResource(imageRes, R.mipmap.icon_list_xls);
        }else if(format.equals("xlsx")){
            helper.setImageResource(imageRes, R.mipmap.icon_list_xls);
        }else if(format.equals("ppt")){
            helper.setImageResource(imageRes, R.mipmap.icon_list_ppt);
        }else if(format.equals("pptx")){
            helper.setImageResource(imageRes, R.mipmap.icon_list_ppt);
        }else if(format.equals("txt")){
            helper.setImageResource(imageRes, R.mipmap.icon_list_txt);
        }else if(format.equals("jpg")){
            helper.setImageResource(imageRes, R.mipmap.icon_lib_middle_jpg);
        }else if(format.equals("jpeg")){
            helper.setImageResource(imageRes, R.mipmap.icon_lib_middle_jpg);
        }else if(format.equals("png")){
            helper.setImageResource(imageRes, R.mipmap.icon_lib_middle_jpg);
        }else{
            helper.setImageResource(imageRes, R.mipmap.icon_lib_middle_unknown);
        }
        // The label shows the lowercase format, for example 格式：md.
        helper.setText(R.id.recent_doc_list_format, "格式：" + format);
    }

    /**
     * Clears the Context reference held since construction.
     */
    public void releaseContext() {
        this.context = null;
    }
}
