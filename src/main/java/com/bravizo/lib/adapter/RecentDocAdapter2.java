/*
 * Binds DocumentRecord entries to the recent-document row layout, with swiping turned off. Each
 * bind picks a format name from the ending of the record's remote URL and fills the title, page,
 * size and blank date labels. It then passes the format to setFormatIcon, which picks the row icon
 * and writes the format label. The Context is held until releaseContext clears it.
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

public class RecentDocAdapter2 extends BaseQuickAdapter<DocumentRecord, BaseViewHolder> {
    private Context context;

    public RecentDocAdapter2(Context context, List<DocumentRecord> data) {
        super(R.layout.ite_list_recent, data);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, DocumentRecord item) {
        SwipeLayout swipeLayout = helper.getView(R.id.swipe_layout);
        // Swiping is switched off on every bind, so this list never reveals the row's swipe menu.
        swipeLayout.setSwipeEnable(false);

        String remoteUrl = item.getRemoteUrlValue();
        // Stays "unknown" when the URL is null or empty, or when it ends with none of the listed
        // suffixes; the first matching suffix wins. For "files/Report.PDF", lowercasing gives
        // "files/report.pdf", which ends with "pdf", so format becomes "pdf".
        String format = "unknown";
        if (remoteUrl != null && remoteUrl.length() > 0) {
            // Suffixes are compared without a dot. The "azw" test cannot catch "azw3" or "azw4"
            // because those end in a digit, and likewise "doc" does not match a URL ending in
            // "docx".
            if (remoteUrl.toLowerCase().endsWith("azw")) {
                format = "azw";
            } else if (remoteUrl.toLowerCase().endsWith("mobi")) {
                format = "mobi";
            } else if (remoteUrl.toLowerCase().endsWith("azw3")) {
                format = "azw3";
            } else if (remoteUrl.toLowerCase().endsWith("md")) {
                format = "md";
            } else if (remoteUrl.toLowerCase().endsWith("caj")) {
                format = "caj";
            } else if (remoteUrl.toLowerCase().endsWith("azw4")) {
                format = "azw4";
            } else if (remoteUrl.toLowerCase().endsWith("pdf")) {
                format = "pdf";
            } else if (remoteUrl.toLowerCase().endsWith("doc")) {
                format = "doc";
            } else if (remoteUrl.toLowerCase().endsWith("docx")) {
                format = "docx";
            } else if (remoteUrl.toLowerCase().endsWith("xls")) {
                format = "xls";
            } else if (remoteUrl.toLowerCase().endsWith("xlsx")) {
                format = "xlsx";
            } else if (remoteUrl.toLowerCase().endsWith("ppt")) {
                format = "ppt";
            } else if (remoteUrl.toLowerCase().endsWith("pptx")) {
                format = "pptx";
            } else if (remoteUrl.toLowerCase().endsWith("txt")) {
                format = "txt";
            }else if (remoteUrl.toLowerCase().endsWith("jpg")) {
                format = "jpg";
            }else if (remoteUrl.toLowerCase().endsWith("jpeg")) {
                format = "jpeg";
            }else if (remoteUrl.toLowerCase().endsWith("png")) {
                format = "png";
            }
        }
        // Hides the info image; this adapter never shows it.
        helper.setGone(R.id.recent_doc_list_info_img, false);
        helper.setText(R.id.recent_doc_list_title, item.getFileNameValue());
        // The page figure comes from the record's generate-type value and is shown as 页数：N页.
        helper.setText(R.id.recent_doc_list_page, "页数：" + item.getGenerateTypeValue() + "页");
        helper.setText(R.id.recent_doc_list_size, "大小：" +
                FileUtils2.formatSize(item.getFileSizeValue()));

        String cloudId = item.getCloudIdValue();
        if (cloudId != null && cloudId.equals("")) {
        }
        // The date label is cleared on every bind, so a recycled row cannot keep text from an
        // earlier record.
        helper.setText(R.id.recent_doc_list_date,"");
        setFormatIcon(helper, format);
    }

    /**
     * Several formats share an icon: doc and docx use the word icon, xls and xlsx the xls icon,
     * ppt and pptx the ppt icon, and the three azw variants the azw icon. The jpg, jpeg and png
     * formats use the middle jpg icon. Anything else, including "unknown", gets the unknown icon.
     */
    private void setFormatIcon(BaseViewHolder helper, String format) {
        int imageRes = R.id.recent_doc_list_image;
        if (format.equals("mobi")) {
            helper.setImageResource(imageRes, R.mipmap.icon_list_mobi);
        } else if (format.equals("azw") || format.equals("azw4") || format.equals("azw3")) {
            helper.setImageResource(imageRes, R.mipmap.icon_list_azw);
        } else if (format.equals("pdf")) {
            helper.setImageResource(imageRes, R.mipmap.icon_list_pdf);
        } else if (format.equals("doc")) {
            helper.setImageResource(imageRes, R.mipmap.icon_list_word);
        } else if (format.equals("docx")) {
            helper.setImageResource(imageRes, R.mipmap.icon_list_word);
        } else if (format.equals("caj")) {
            helper.setImageResource(imageRes, R.mipmap.icon_list_caj);
        } else if (format.equals("md")) {
            helper.setImageResource(imageRes, R.mipmap.icon_list_md);
        } else if (format.equals("xls")) {
            helper.setImageResource(imageRes, R.mipmap.icon_list_xls);
        } else if (format.equals("xlsx")) {
            helper.setImageResource(imageRes, R.mipmap.icon_list_xls);
        } else if (format.equals("ppt")) {
            helper.setImageResource(imageRes, R.mipmap.icon_list_ppt);
        } else if (format.equals("pptx")) {
            helper.setImageResource(imageRes, R.mipmap.icon_list_ppt);
        } else if (format.equals("txt")) {
            helper.setImageResource(imageRes, R.mipmap.icon_list_txt);
        } else if (format.equals("jpg")) {
            helper.setImageResource(imageRes, R.mipmap.icon_lib_middle_jpg);
        } else if (format.equals("jpeg")) {
            helper.setImageResource(imageRes, R.mipmap.icon_lib_middle_jpg);
        } else if (format.equals("png")) {
            helper.setImageResource(imageRes, R.mipmap.icon_lib_middle_jpg);
        } else {
            helper.setImageResource(imageRes, R.mipmap.icon_lib_middle_unknown);
        }
        // The label shows the lowercase format name as it was matched, for example 格式：pdf or
        // 格式：unknown.
        helper.setText(R.id.recent_doc_list_format, "格式：" + format);
    }

    /**
     * Drops the Context reference taken in the constructor; nothing else in the adapter is reset.
     */
    public void releaseContext() {
        this.context = null;
    }
}
