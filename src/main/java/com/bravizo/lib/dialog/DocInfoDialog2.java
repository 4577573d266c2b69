/*
 * Shows a document's price, an optional VIP sale price, title, format, page count and uploader in
 * a dialog whose layout is built by the nested Builder. create() inflates the layout, stores it in
 * contentView and attaches the download and close clicks to caller listeners that receive the
 * dialog itself. showLoading() shows the waiting view and hides the main panel, and bindDocInfo()
 * fills the fields and switches back, so a caller can show loading first and bind when data is
 * ready. Both methods read contentView, which only create() assigns, so instances made with the
 * bare constructor cannot use them. The record and tag are plain holders that the dialog itself
 * never reads.
 */
package com.bravizo.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bravizo.lib.R;
import com.bravizo.reader.model.db.DocumentRecord;

import java.text.DecimalFormat;

public class DocInfoDialog2 extends Dialog {
    private String tag;

    public View contentView;

    private Context context;
    public DocInfoDialog2(Context context, int themeId) {
        super(context, themeId);

    }
    // prices are in hundredths; a salePrice of -1 hides the VIP price
    public void bindDocInfo(int price, int salePrice, String title, String type, String pageCount, String uper){
        // The 0.00 pattern always prints two decimals, and dividing by 100.0 rather than 100 keeps
        // the cents, so a price of 1999 shows as 19.99 and 5 as 0.05, each followed by 元.
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
            TextView priceView = (TextView) contentView.findViewById(R.id.doc_info_price);
            priceView.setText(decimalFormat.format(price/100.0)+"元");

            View priceSaleView = contentView.findViewById(R.id.doc_info_price_vip_layout);
            TextView priceSaleTxtView = (TextView) contentView.findViewById(R.id.doc_info_price_vip);
            // Any value other than -1, including 0, shows the VIP row; for example a salePrice of
            // 1500 shows 15.00元 and strikes through the regular price.
            if(salePrice!=-1) {
                priceSaleView.setVisibility(View.VISIBLE);
                priceSaleTxtView.setVisibility(View.VISIBLE);
                priceSaleTxtView.setText(decimalFormat.format(salePrice / 100.0) + "元");

                // The strike-through is set here and cleared in the else branch, keeping the
                // other paint flags.
                priceView.setPaintFlags(priceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }else {
                priceSaleView.setVisibility(View.GONE);
                priceSaleTxtView.setVisibility(View.GONE);
                priceSaleTxtView.setText("0.00");
                priceView.setPaintFlags(priceView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
        TextView titleTxt = (TextView) contentView.findViewById(R.id.doc_info_title);
        // Concatenating with an empty string turns each value into text, so a null title, page
        // count or uploader shows as the word null.
        titleTxt.setText(""+title);

        TextView formatTxt = (TextView) contentView.findViewById(R.id.doc_info_format);
        // Unlike the other fields, type must not be null, because toUpperCase is called on it
        // directly.
        formatTxt.setText(""+type.toUpperCase());

        TextView pagecountTxt = (TextView) contentView.findViewById(R.id.doc_info_page);
        pagecountTxt.setText(""+pageCount);

        TextView uperTxt = (TextView) contentView.findViewById(R.id.doc_info_uploader);
        uperTxt.setText(""+uper);

        // These two lines undo showLoading(), so the bound data replaces the waiting view.
        contentView.findViewById(R.id.dialog_share_waiting).setVisibility(View.GONE);
        contentView.findViewById(R.id.dialog_share).setVisibility(View.VISIBLE);
    }
    public void showLoading(){
        contentView.findViewById(R.id.dialog_share_waiting).setVisibility(View.VISIBLE);
        contentView.findViewById(R.id.dialog_share).setVisibility(View.GONE);
    }
    private DocumentRecord docInfo;

    public DocumentRecord getDocInfo() {
        return docInfo;
    }

    public void setDocInfo(DocumentRecord docInfo) {
        this.docInfo = docInfo;
    }
    public void setTag(String tag){
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
    /**
     * Each setter returns the builder, so calls can be chained before create().
     */
    public static class Builder {
        private Context context;
        private String positiveButtonText;
        private String negativeButtonText;
        private int negativeButtonTextColor;
        private int positiveButtonTextColor;
        private String message;
        private View contentView;
        private DialogInterface.OnClickListener downloadListener;
        private DialogInterface.OnClickListener closeListener;
        public Builder(Context context) {
            this.context = context;

        }

        /**
         * Set the Dialog message from String
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Set the Dialog message from resource
         */
        public Builder setMessage(int message) {
            this.message = (String) context.getText(message);
            return this;
        }

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        public Builder setNegativeButtonColor(int color){
            this.negativeButtonTextColor = color;
            return this;
        }
        public Builder setPositiveButtonColor(int color){
            this.positiveButtonTextColor = color;
            return this;
        }
        public Builder setDownloadListener(DialogInterface.OnClickListener listener){
            this.downloadListener = listener;
            return this;
        }

        public Builder setCloseListener(DialogInterface.OnClickListener listener){
            this.closeListener = listener;
            return this;
        }

        public DocInfoDialog2 create() {
            // With a null parent, the inflated root gets no layout params from a parent view, and
            // setContentView then attaches it to the dialog window.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final DocInfoDialog2 dialog = new DocInfoDialog2(context, R.style.my_dialog);

            View layout = inflater.inflate(R.layout.dialog_doc_info, null);
            // The dialog constructor sets neither contentView nor context, so they are assigned
            // here; bindDocInfo and showLoading find their views through contentView.
            dialog.contentView = layout;
            dialog.context = context;

            dialog.setContentView(layout);

            // set the download button
            if (downloadListener != null) {
                ((View) layout.findViewById(R.id.doc_info_download)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadListener.onClick(dialog,0);
                    }
                });
            }

            // set the close button
            if (closeListener != null) {
                ((View) layout.findViewById(R.id.negativeButton))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                closeListener.onClick(dialog,0);
                            }
                        });
            }

            return dialog;
        }

    }
}
