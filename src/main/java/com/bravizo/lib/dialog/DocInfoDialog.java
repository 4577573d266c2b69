/*
 * The popup is built in two steps: initLayout inflates it and looks up its views, and one bind
 * method then fills those views, so initLayout must run first. bindDoc takes a DocItem and checks
 * the database for a local copy. It also deletes older duplicate records. bindDocCache reads the
 * same facts straight from a stored record. Clicks flip the clean and delete panels between
 * visible and gone, and confirm buttons dismiss before they call the caller's listener.
 */
package com.bravizo.lib.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravizo.doc88lib.diyview.bubble.BubbleDialog;
import com.bravizo.doc88lib.diyview.bubble.BubbleLayout;
import com.bravizo.doc88lib.util.DensityUtil;
import com.bravizo.doc88lib.util.FileUtils2;
import com.bravizo.lib.R;
import com.bravizo.lib.model.DocItem;
import com.bravizo.lib.model.db.DocumentRecord;
import com.bravizo.lib.model.db.DocumentRecordDao;
import com.bravizo.reader.util.db.DbSessionHelper;

import java.util.List;

/**
 * Bubble-style popup showing one document's icon, name, cache state, size, format and location,
 * bound from either a DocumentRecord row or a Doc; actions are handed to the listeners set by the
 * caller.
 */
public class DocInfoDialog extends BubbleDialog implements View.OnClickListener {
    /**
     * Root of the popup; every view lookup in this class goes through it.
     */
    private BubbleLayout bubbleLayout;
    private Context context;

    /**
     * Each listener is called with a null View, so implementations must not use their argument; an
     * unset listener makes its confirm button only dismiss.
     */
    private View.OnClickListener openListener;
    private View.OnClickListener openDocListener;
    private View.OnClickListener cleanListener;
    private View.OnClickListener deleteListener;

    ImageView iconView;
    TextView nameText;
    TextView stateText;
    TextView fileSizeText;
    TextView formatText;
    TextView locationText;

    View localDocView;
    View cacheInfoView;
    View onlineDocView;

    /**
     * Shows an already stored record, so no database query runs.
     */
    public DocInfoDialog(Context context, DocumentRecord docCache) {
        super(context);
        initLayout(context);
        bindDocCache(docCache);
    }

    /**
     * Shows a document item; binding it queries the database and may delete rows.
     */
    public DocInfoDialog(Context context, DocItem doc) {
        super(context);
        initLayout(context);
        bindDoc(doc);
    }

    private void initLayout(Context context) {
        this.context = context;
        calBar(true);
        setTransParentBackground();

        this.bubbleLayout = new BubbleLayout(context);

        View view = LayoutInflater.from(context).inflate(R.layout.popup_doc_info, null);
        this.bubbleLayout.addView(view);

        // Arrow length and width are both 12 dp, converted to pixels for this context.
        this.bubbleLayout.setLookLength(DensityUtil.dip2px(context, 12.0F));
        this.bubbleLayout.setLookWidth(DensityUtil.dip2px(context, 12.0F));
        this.bubbleLayout.setmBubblePadding(5);
        addContentView(this.bubbleLayout);

        this.bubbleLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //点击信息面板上方区域时关闭弹窗
                int board_top = bubbleLayout.findViewById(R.id.popup_doc_info_board).getTop();
                int touch_pos = (int) event.getY();
                // The listener returns true for every event, so the layout consumes the whole
                // gesture and the ACTION_UP reaches this check.
                if(event.getAction() == MotionEvent.ACTION_UP
                        && touch_pos < board_top){
                    dismiss();
                }
                return true;
            }
        });

        this.iconView = (ImageView) this.bubbleLayout.findViewById(R.id.popup_doc_info_icon);
        this.nameText = (TextView) this.bubbleLayout.findViewById(R.id.popup_doc_info_name_txt);
        this.stateText = (TextView) this.bubbleLayout.findViewById(R.id.popup_doc_info_state_txt);
        this.fileSizeText = (TextView) this.bubbleLayout.findViewById(R.id.popup_doc_info_file_size);
        this.formatText = (TextView) this.bubbleLayout.findViewById(R.id.popup_doc_info_format);
        this.locationText = (TextView) this.bubbleLayout.findViewById(R.id.popup_doc_info_location);

        this.bubbleLayout.findViewById(R.id.popup_open_doc).setOnClickListener(this);
        this.localDocView.setOnClickListener(this);
        this.cacheInfoView.setOnClickListener(this);
        this.onlineDocView.setOnClickListener(this);
        this.bubbleLayout.findViewById(R.id.popup_doc_info_clean_confirm).setOnClickListener(this);
        this.bubbleLayout.findViewById(R.id.popup_doc_info_clean_cancel).setOnClickListener(this);
        this.bubbleLayout.findViewById(R.id.popup_doc_info_clean).setOnClickListener(this);
        this.bubbleLayout.findViewById(R.id.popup_doc_info_delete_confirm).setOnClickListener(this);
        this.bubbleLayout.findViewById(R.id.popup_doc_info_delete_cancel).setOnClickListener(this);
        this.bubbleLayout.findViewById(R.id.popup_doc_info_delete).setOnClickListener(this);
    }

    /**
     * The switch is case-sensitive and exact, so "PDF" or "epub" fall to the unknown icon, while
     * "jpeg" and "png" share the jpg icon; a null format throws before any text is set.
     */
    private void bindDoc(DocItem doc){
        this.localDocView.setVisibility(View.GONE);
        switch (doc.getFormat()) {
            case "jpg":
            case "jpeg":
            case "png":
                this.iconView.setImageResource(R.mipmap.icon_lib_middle_jpg);
                break;
            case "pdf":
                this.iconView.setImageResource(R.mipmap.icon_list_pdf);
                break;
            case "xls":
            case "xlsx":
                this.iconView.setImageResource(R.mipmap.icon_list_xls);
                break;
            case "azw":
            case "azw3":
            case "azw4":
                this.iconView.setImageResource(R.mipmap.icon_list_azw);
                break;
            case "ppt":
            case "pptx":
                this.iconView.setImageResource(R.mipmap.icon_list_ppt);
                break;
            case "doc":
            case "docx":
                this.iconView.setImageResource(R.mipmap.icon_list_word);
                break;
            case "caj":
                this.iconView.setImageResource(R.mipmap.icon_list_caj);
                break;
            case "mobi":
                this.iconView.setImageResource(R.mipmap.icon_list_mobi);
                break;
            case "md":
                this.iconView.setImageResource(R.mipmap.icon_list_md);
                break;
            case "txt":
                this.iconView.setImageResource(R.mipmap.icon_list_txt);
                break;
            case "xdf":
                this.iconView.setImageResource(R.mipmap.icon_list_xdf);
                break;
            default:
                this.iconView.setImageResource(R.mipmap.icon_lib_middle_unknown);
                break;
        }
        this.nameText.setText(doc.getName());

        DocumentRecord docCache = null;
        try {
            // Matches rows with this p_code and a non-empty author whose remote URL contains the
            // format anywhere, newest cache time first; since LIKE is a substring match, format
            // "doc" also matches a URL containing "docx".
            List<DocumentRecord> list = DbSessionHelper.getSessionInstance().getDocumentRecordDao().queryBuilder().where(
                    DocumentRecordDao.Properties.PCode.eq(doc.getP_code())
                    , DocumentRecordDao.Properties.Author.isNotNull()
                    , DocumentRecordDao.Properties.Author.notEq("")
                    , DocumentRecordDao.Properties.RemoteUrl.like("%"+doc.getFormat() + "%"))
                    .orderDesc(DocumentRecordDao.Properties.CacheTime)
                    .build().forCurrentThread().list();
            if(null != list && list.size() > 0){
                docCache = list.get(0);
                // With three matches the newest is kept as docCache and the other two are deleted
                // in one transaction, so opening the popup changes the database.
                if(list.size() > 1){
                    list.remove(0);
                    DbSessionHelper.getSessionInstance().getDocumentRecordDao().deleteInTx(list);
                }
            }
        }catch (Exception ex){
            // Any query or delete failure leaves docCache null, so the document is shown as not
            // cached.
            ex.printStackTrace();
        }

        // The online view is only made visible here; with an empty or null id it keeps the
        // visibility it had.
        if(null != doc.getId() && doc.getId().length() > 0){
            this.onlineDocView.setVisibility(View.VISIBLE);
        }

        String location, state;
        if(null != docCache) {
            state = "本机文档";
            // For a cached copy the location shown is the record's author value.
            location = docCache.getAuthorValue();
        } else {
            state = "未缓存";
            location = "稻壳盒子";
        }

        this.stateText.setText(state);
        this.locationText.setText(location);
        String size = "未知";
        // p_file_size must be a decimal byte count; this parse is outside the try, so non-numeric
        // text throws NumberFormatException.
        if(null != doc.getP_file_size() && doc.getP_file_size().length() > 0)
            size = FileUtils2.formatSize(Long.parseLong(doc.getP_file_size()));
        this.fileSizeText.setText(size);
        // Shown upper-cased, e.g. "pdf" becomes "PDF".
        this.formatText.setText(doc.getFormat().toUpperCase());

    }
    /**
     * Binds a DocumentRecord. Here RemoteUrlValue is used as the format string, so it must be non-null
     * for the switch and toUpperCase.
     */
    private void bindDocCache(DocumentRecord docCache){
        // This switch has no "caj" or "md" cases, so those formats get the unknown icon here,
        // unlike bindDoc.
        switch (docCache.getRemoteUrlValue()) {
            case "jpg":
            case "jpeg":
            case "png":
                this.iconView.setImageResource(R.mipmap.icon_lib_middle_jpg);
                break;
            case "pdf":
                this.iconView.setImageResource(R.mipmap.icon_list_pdf);
                break;
            case "xls":
            case "xlsx":
                this.iconView.setImageResource(R.mipmap.icon_list_xls);
                break;
            case "azw":
            case "azw3":
            case "azw4":
                this.iconView.setImageResource(R.mipmap.icon_list_azw);
                break;
            case "ppt":
            case "pptx":
                this.iconView.setImageResource(R.mipmap.icon_list_ppt);
                break;
            case "doc":
            case "docx":
                this.iconView.setImageResource(R.mipmap.icon_list_word);
                break;
            case "mobi":
                this.iconView.setImageResource(R.mipmap.icon_list_mobi);
                break;
            case "txt":
                this.iconView.setImageResource(R.mipmap.icon_list_txt);
                break;
            case "xdf":
                this.iconView.setImageResource(R.mipmap.icon_list_xdf);
                break;
            default:
                this.iconView.setImageResource(R.mipmap.icon_lib_middle_unknown);
                break;
        }
        this.nameText.setText(docCache.getFileNameValue());
        this.cacheInfoView.setVisibility(View.VISIBLE);

        String location, state;
        // The cache state comes from the record's own author value rather than from a query, using
        // the same non-empty test as the local-doc view below.
        if(null != docCache.getAuthorValue() && !docCache.getAuthorValue().equals("")) {
            state = "本机文档";
            location = docCache.getAuthorValue();
        } else {
            state = "未缓存";
            location = "稻壳盒子";
        }

        this.stateText.setText(state);
        this.locationText.setText(location);
        String size = "未知";
        // Zero or negative sizes keep the placeholder text.
        if(docCache.getFileSizeValue() > 0)
            size = FileUtils2.formatSize(docCache.getFileSizeValue());
        this.fileSizeText.setText(size);
        this.formatText.setText(docCache.getRemoteUrlValue().toUpperCase());

        if(null != docCache.getAuthorValue() && docCache.getAuthorValue().length() > 0){
            this.localDocView.setVisibility(View.VISIBLE);
        }else{
            this.localDocView.setVisibility(View.GONE);
        }

    }

    public void setOpenListener(View.OnClickListener l){
        this.openListener = l;
    }

    public void setOpenDocListener(View.OnClickListener l){
        this.openDocListener = l;
    }

    public void setCleanListener(View.OnClickListener l){
        this.cleanListener = l;
    }

    public void setDeleteListener(View.OnClickListener l){
        this.deleteListener = l;
    }

    /**
     * Open calls openListener and then openDocListener, each after a dismiss. The clean button
     * hides itself and reveals the delete view. Confirm buttons dismiss and then call their
     * listener, and cancel buttons only hide their view.
     */
    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if(vid == R.id.popup_open_doc){
            dismiss();
            if(null != this.openListener)
                this.openListener.onClick(null);

            dismiss();
            if(this.openDocListener != null)  this.openDocListener.onClick(null);
            // After both open callbacks the clean view is made visible again.
            this.bubbleLayout.findViewById(R.id.popup_doc_info_clean).setVisibility(View.VISIBLE);

        } else if(vid == R.id.popup_doc_info_clean_confirm){
            dismiss();
            if(this.cleanListener != null)
                this.cleanListener.onClick(null);

        } else if(vid == R.id.popup_doc_info_clean_cancel){
            this.bubbleLayout.findViewById(R.id.popup_doc_info_clean).setVisibility(View.GONE);

        } else if(vid == R.id.popup_doc_info_clean){
            //管理本地缓存
            this.bubbleLayout.findViewById(R.id.popup_doc_info_clean).setVisibility(View.GONE);
            this.bubbleLayout.findViewById(R.id.popup_doc_info_delete).setVisibility(View.VISIBLE);

        } else if(vid == R.id.popup_doc_info_delete_confirm){
            dismiss();
            if(this.deleteListener != null)
                this.deleteListener.onClick(null);

        } else if(vid == R.id.popup_doc_info_delete_cancel){
            this.bubbleLayout.findViewById(R.id.popup_doc_info_delete).setVisibility(View.GONE);
        } else if(vid == R.id.popup_doc_info_delete){
            this.bubbleLayout.findViewById(R.id.popup_doc_info_delete).setVisibility(View.GONE);
        }

    }
}
