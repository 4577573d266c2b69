/*
 * Sets a document's list icon in an ImageView from two inputs: a format taken from the end of the
 * file name, and a storage state derived from the cloud path and upload suffix. The format picks
 * an icon family and the state picks its local, cloud or finished variant. Image formats share one
 * icon whatever the state, and anything unrecognised gets the unknown icon. Each call ends in
 * exactly one ImageLoader.setMipmap call.
 */
package com.bravizo.lib.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bravizo.doc88lib.util.StringUtils;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.doc88lib.util.ImageLoader;
import com.bravizo.lib.R;

public class DocIconHelper {

    /**
     * State used when the cloudPath check does not mark the file as a cloud entry; selects the
     * icon variant ending in _local.
     */
    public static final int DOC_STATE_LOCAL = 1;
    /**
     * Cloud entry with an empty uploadSuffix; selects the plain icon variant with no suffix.
     */
    public static final int DOC_STATE_YUN = 2;
    /**
     * Cloud entry with a non-empty uploadSuffix; selects the icon variant ending in _finish.
     */
    public static final int DOC_STATE_YUN_LOCAL = 3;

    /**
     * context and imageView go straight to ImageLoader. A null fileName leaves type as unknown, so
     * the unknown icon is set; cloudPath and uploadSuffix only affect the formats that have three
     * icon variants.
     */
    public static void setDocIcon(Context context, ImageView imageView, String fileName, String cloudPath, String uploadSuffix) {
        // Stays unknown when fileName is null or ends with none of the listed suffixes, which
        // routes to the fallback icon at the end.
        String type = "unknown";
        if (fileName != null) {
            // Suffixes are compared case-insensitively and without a dot, so both Report.PDF and
            // notes_pdf give pdf. No listed suffix is the tail of another (report.docx does not
            // end with doc, book.azw3 does not end with azw), so the order of this chain does not
            // change the result for any listed suffix.
            if (fileName.toLowerCase().endsWith("pdf")) {
                type = "pdf";
            } else if (fileName.toLowerCase().endsWith("azw")) {
                type = "azw";
            } else if (fileName.toLowerCase().endsWith("caj")) {
                type = "caj";
            } else if (fileName.toLowerCase().endsWith("md")) {
                // With no dot required, any name whose last two letters are md matches; a name
                // ending in cmd also maps to md.
                type = "md";
            } else if (fileName.toLowerCase().endsWith("azw3")) {
                type = "azw3";
            } else if (fileName.toLowerCase().endsWith("azw4")) {
                type = "azw4";
            } else if (fileName.toLowerCase().endsWith("mobi")) {
                type = "mobi";
            } else if (fileName.toLowerCase().endsWith("xdf")) {
                type = "xdf";
            } else if (fileName.toLowerCase().endsWith("epub")) {
                type = "epub";
            } else if (fileName.toLowerCase().endsWith("doc")) {
                type = "doc";
            } else if (fileName.toLowerCase().endsWith("docx")) {
                type = "docx";
            } else if (fileName.toLowerCase().endsWith("xls")) {
                type = "xls";
            } else if (fileName.toLowerCase().endsWith("xlsx")) {
                type = "xlsx";
            } else if (fileName.toLowerCase().endsWith("ppt")) {
                type = "ppt";
            } else if (fileName.toLowerCase().endsWith("pptx")) {
                type = "pptx";
            } else if (fileName.toLowerCase().endsWith("txt")) {
                type = "txt";
            } else if (fileName.toLowerCase().endsWith("jpg")) {
                type = "jpg";
            } else if (fileName.toLowerCase().endsWith("jpeg")) {
                type = "jpeg";
            } else if (fileName.toLowerCase().endsWith("png")) {
                type = "png";
            }
        }

        // Only when CommonUtils.isNameWithoutDot(cloudPath) is true is the file treated as a cloud
        // entry, and uploadSuffix then decides between the two cloud states. For example, a true
        // check with uploadSuffix "pdf" gives DOC_STATE_YUN_LOCAL, a true check with an empty
        // suffix gives DOC_STATE_YUN, and a false check gives DOC_STATE_LOCAL whatever the suffix.
        int state;
        if (CommonUtils.isNameWithoutDot(cloudPath)) {
            if (StringUtils.isNotEmpty(uploadSuffix)) {
                state = DOC_STATE_YUN_LOCAL;
            } else {
                state = DOC_STATE_YUN;
            }
        } else {
            state = DOC_STATE_LOCAL;
        }

        // Each document family switches on state. Because state is always one of the three
        // constants, every switch sets an icon; a new state value without a case here would leave
        // the view showing its previous image.
        if (type.equals("pdf")) {
            switch (state) {
                case DOC_STATE_LOCAL:
                    ImageLoader.setMipmap(context, imageView, R.mipmap.icon_list_pdf_local);
                    break;
                case DOC_STATE_YUN:
                    ImageLoader.setMipmap(context, imageView, R.mipmap.icon_list_pdf);
                    break;
                case DOC_STATE_YUN_LOCAL:
                    ImageLoader.setMipmap(context, imageView, R.mipmap.icon_list_pdf_finish);
                    break;
            }
        } else if (type.equals("mobi")) {
            switch (state) {
                case DOC_STATE_LOCAL:
                    ImageLoader.setMipmap(context, imageView, R.mipmap.icon_list_mobi_local);
                    break;
                case DOC_STATE_YUN:
                    ImageLoader.setMipmap(context, imageView, R.mipmap.icon_list_mobi);
                    break;
                case DOC_STATE_YUN_LOCAL:
                    ImageLoader.setMipmap(context, imageView, R.mipmap.icon_list_mobi_finish);
                    break;
            }
        } else if (type.equals("azw") || type.equals("azw4") || type.equals("azw3")) {
            switch (state) {
                case DOC_STATE_LOCAL:
                    ImageLoader.setMipmap(context, imageView, R.mipmap.icon_list_azw_local);
                    break;
                case DOC_STATE_YUN:
                    ImageLoader.setMipmap(context, imageView, R.mipmap.icon_list_azw);
                    break;
                case DOC_STATE_YUN_LOCAL:
                    ImageLoader.setMipmap(context, imageView, R.mipmap.icon_list_azw_finish);
                    break;
            }
        } else if (type.equals("xdf")) {
            switch (state) {
                case DOC_STATE_LOCAL:
                    ImageLoader.setMipmap(context, imageView, R.mipmap.icon_list_xdf_local);
                    break;
                case DOC_STATE_YUN:
                    ImageLoader.setMipmap(context, imageView, R.mipmap.icon_list_xdf);
                    break;
                case DOC_STATE_YUN_LOCAL:
                    ImageLoader.setMipmap(context, imageView, R.mipmap.icon_list_xdf_finish);
                    break;
            }
        } else if (type.equals("caj")) {
            switch (state) {
                case DOC_STATE_LOCAL:
                    ImageLoader.setMipmap(context, imageView, R.mipmap.icon_list_caj_local);
                    break;
                case DOC_STATE_YUN:
                    ImageLoader.setMipmap(context, imageView, R.mipmap.icon_list_caj);
                    break;
                case DOC_STATE_YUN_LOCAL:
                    ImageLoader.setMipmap(context, imageView, R.mipmap.icon_list_caj_finish);
                    break;
            }
        } else if (type.equals("md")) {
            switch (state) {
                case DOC_STATE_LOCAL:
                    ImageLoader.setMipmap(context, imageView, R.mipmap.icon_list_md_local);
                    break;
                case DOC_STATE_YUN:
                    ImageLoader.setMipmap(context, imageView, R.mipmap.icon_list_md);
                    break;
                case DOC_STATE_YUN_LOCAL:
                    ImageLoader.setMipmap(context, imageView, R.mipmap.icon_list_md_finish);
                    break;
            }
        } else if (type.equals("epub")) {
            switch (state) {
                case DOC_STATE_LOCAL:
                    ImageLoader.setMipmap(context, imageView, R.mipmap.icon_list_epub_local);
                    break;
                case DOC_STATE_YUN:
                    ImageLoader.setMipmap(context, imageView, R.mipmap.icon_list_epub);
                    break;
                case DOC_STATE_YUN_LOCAL:
                    ImageLoader.setMipmap(context, imageView, R.mipmap.icon_list_epub_finish);
                    break;
            }
        } else if (type.equals("doc") || type.equals("docx")) {
            switch (state) {
                case DOC_STATE_LOCAL:
                    ImageLoader.setMipmap(context, imageView, R.mipmap.icon_list_word_local);
                    break;
                case DOC_STATE_YUN:
                    ImageLoader.setMipmap(context, imageView, R.mipmap.icon_list_word);
                    break;
                case DOC_STATE_YUN_LOCAL:
                    ImageLoader.setMipmap(context, imageView, R.mipmap.icon_list_word_finish);
                    break;
            }
        } else if (type.equals("xls") || type.equals("xlsx")) {
            switch (state) {
                case DOC_STATE_LOCAL:
                    ImageLoader.setMipmap(context, imageView, R.mipmap.icon_list_xls_local);
                    break;
                case DOC_STATE_YUN:
                    ImageLoader.setMipmap(context, imageView, R.mipmap.icon_list_xls);
                    break;
                case DOC_STATE_YUN_LOCAL:
                    ImageLoader.setMipmap(context, imageView, R.mipmap.icon_list_xls_finish);
                    break;
            }
        } else if (type.equals("ppt") || type.equals("pptx")) {
            switch (state) {
                case DOC_STATE_LOCAL:
                    ImageLoader.setMipmap(context, imageView, R.mipmap.icon_list_ppt_local);
                    break;
                case DOC_STATE_YUN:
                    ImageLoader.setMipmap(context, imageView, R.mipmap.icon_list_ppt);
                    break;
                case DOC_STATE_YUN_LOCAL:
                    ImageLoader.setMipmap(context, imageView, R.mipmap.icon_list_ppt_finish);
                    break;
            }
        } else if (type.equals("txt")) {
            switch (state) {
                case DOC_STATE_LOCAL:
                    ImageLoader.setMipmap(context, imageView, R.mipmap.icon_list_txt_local);
                    break;
                case DOC_STATE_YUN:
                    ImageLoader.setMipmap(context, imageView, R.mipmap.icon_list_txt);
                    break;
                case DOC_STATE_YUN_LOCAL:
                    ImageLoader.setMipmap(context, imageView, R.mipmap.icon_list_txt_finish);
                    break;
            }
        } else if (type.equals("jpg")) {
            ImageLoader.setMipmap(context, imageView, R.mipmap.icon_lib_middle_jpg);
        } else if (type.equals("jpeg")) {
            ImageLoader.setMipmap(context, imageView, R.mipmap.icon_lib_middle_jpg);
        } else if (type.equals("png")) {
            ImageLoader.setMipmap(context, imageView, R.mipmap.icon_lib_middle_jpg);
        } else {
            // Reached for the unknown type, which covers a null fileName and any unlisted suffix
            // such as zip.
            ImageLoader.setMipmap(context, imageView, R.mipmap.icon_lib_middle_unknown);
        }
    }
}
