/*
 * A PDF page event that stamps a gray credit line, with the time the event object was created, at
 * the bottom of each page as the writer finishes it.
 */
package com.bravizo.pdfscan.utils;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WatermarkPageEvent extends PdfPageEventHelper {
    protected String time;
    protected SimpleDateFormat format ;
    protected  Phrase watermark;


    public WatermarkPageEvent(){
        format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Formatted once here, so every page stamped by one instance shows the same minute.
        time = format.format(new Date(System.currentTimeMillis()));
        watermark = new Phrase("Created by Acme "+time, new Font(Font.FontFamily.UNDEFINED, 20, Font.NORMAL, new BaseColor(102,102,102)));
    }



    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Positions by A4 width whatever the page size: 595 minus 190 centres the text at x 405,
        // 10 points above the bottom edge, unrotated.
        ColumnText.showTextAligned(writer.getDirectContent(),
                Element.ALIGN_CENTER, watermark,
                PageSize.A4.getWidth() - 190, 10, 0);
    }
}
