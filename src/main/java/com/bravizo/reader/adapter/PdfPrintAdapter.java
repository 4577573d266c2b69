/*
 * Feeds the Android print framework a document drawn by Doc88Core. onLayout creates the
 * PrintedPdfDocument and reports the page count: one page when a single page was chosen at
 * construction, otherwise the core's page count. onWrite then either copies a PDF file from disk
 * straight to the print destination, or renders each requested page on a background thread into a
 * large bitmap and scales it onto a PDF page. The PDF document and the cached bitmap are shared
 * between these calls and released in onFinish.
 */
package com.bravizo.reader.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;

import com.bravizo.doc88lib.util.BitmapUtils;
import com.bravizo.doc88lib.util.FileFormats;
import com.bravizo.reader.core.Doc88Core;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PdfPrintAdapter extends PrintDocumentAdapter {
    /**
     * Both sizes are in points (1/72 inch), derived from A4 in onLayout.
     */
    private int pageHeight;
    private int pageWidth;
    private String documentName;
    private String mFilePath;
    private PrintedPdfDocument mPdfDocument;
    private Activity activity;
    /**
     * Replaced in onLayout; onWrite's loop and branch choice read it.
     */
    private int totalpages = 1;
    /**
     * -1 means the whole document; any other value is the core page printed as the single output
     * page.
     */
    private int selectedPage = -1;
    /**
     * Replaced for each rendered page and recycled in onFinish.
     */
    Bitmap cachedBitmap;//缓存位图
    private Doc88Core core;

    /**
     * Single-page mode: mFilePath stays null, but totalpages is 1, so onWrite's file-copy test
     * stops before isPdf is reached.
     */
    public PdfPrintAdapter(Activity activity, Doc88Core core, String documentName, int selectedpage) {
        this.activity = activity;
        this.core = core;
        this.documentName = documentName;
        this.selectedPage = selectedpage;
    }

    /**
     * Whole-document mode; selectedPage stays -1, so the page count comes from the core.
     */
    public PdfPrintAdapter(Activity activity, Doc88Core core, String documentName, String mFilePath) {
        this.activity = activity;
        this.core = core;
        this.documentName = documentName;
        this.mFilePath = mFilePath;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes,
                         PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal,
                         LayoutResultCallback callback,
                         Bundle extras) {
        // Built from the framework's new attributes on every layout pass, replacing the previous
        // document.
        mPdfDocument = new PrintedPdfDocument(activity, newAttributes);
        // A4 is 8268 by 11693 mils, so integer math gives 595 by 841 points.
        pageHeight =
                PrintAttributes.MediaSize.ISO_A4.getHeightMils() * 72 / 1000;
        pageWidth =
                PrintAttributes.MediaSize.ISO_A4.getWidthMils() * 72 / 1000;
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        // Math.max turns a negative count into 0, which then takes the failure branch.
        if (selectedPage == -1) {
            this.totalpages = Math.max(this.core.countPages(), 0);
        } else {
            this.totalpages = 1;
        }
        if (totalpages > 0) {
            PrintDocumentInfo info = new PrintDocumentInfo
                    .Builder(documentName)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(totalpages)
                    .build();
            // Passing true tells the framework that the content changed with this layout.
            callback.onLayoutFinished(info, true);
        } else {
            callback.onLayoutFailed("Page count is zero.");
        }
    }

    @Override
    public void onWrite(final PageRange[] pageRanges,
                        final ParcelFileDescriptor destination,
                        final CancellationSignal cancellationSignal,
                        final WriteResultCallback callback) {
        // The raw copy is used only when more than one page is printed and the path is a PDF. It
        // runs on the calling thread and ignores pageRanges, reporting ALL_PAGES instead.
        if (totalpages > 1 && FileFormats.isPdf(mFilePath)) {//pdf文件全本打印
            //直接读取文件流打印输出
            InputStream in = null;
            OutputStream out = null;
            try
            {
                in = new FileInputStream(mFilePath);
                out = new FileOutputStream(destination.getFileDescriptor());
                byte[] buf = new byte[1024];
                int len = 0;
                // read returns -1 at end of stream, so the loop ends there.
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                callback.onWriteFailed(e.toString());
            } catch (Exception e) {
                e.printStackTrace();
                callback.onWriteFailed(e.toString());
            }
            finally
            {
                // Each stream is closed in its own try, so a failure closing one still closes the
                // other.
                if(out != null)
                {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (in != null)
                {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else{
            // Rendering runs on the thread pool so that onWrite returns at once; the callbacks are
            // made from that thread.
            new AsyncTask<Void, Integer, Object>() {
                @Override
                protected Object doInBackground(Void... arg0) {
                    // The loop also stops when mPdfDocument has become null.
                    for (int pageNumber = 0; pageNumber < totalpages
                            && null != mPdfDocument; pageNumber++) {
                        // Page numbers are zero-based and matched against the requested ranges.
                        if (pageInRange(pageRanges, pageNumber)) {

                            PdfDocument.Page page =
                                    mPdfDocument.startPage(pageNumber);
                            // A page that was started is finished before the document is closed on
                            // cancel.
                            if (cancellationSignal.isCanceled()) {
                                callback.onWriteCancelled();
                                if (null != mPdfDocument) {
                                    mPdfDocument.finishPage(page);
                                    mPdfDocument.close();
                                    mPdfDocument = null;
                                }
                                return null;
                            }

                            // In single-page mode, output page 0 holds the chosen core page; for
                            // example, selectedPage 7 is drawn onto PDF page 0.
                            if (selectedPage != -1) {
                                drawPage(page, selectedPage);
                            } else {
                                drawPage(page, pageNumber);
                            }

                            if (null != mPdfDocument) {
                                mPdfDocument.finishPage(page);
                            }
                        }
                    }
                    // The document is written once and closed here after the loop.
                    if (null != mPdfDocument) {
                        try {
                            mPdfDocument.writeTo(
                                    new FileOutputStream(
                                            destination
                                                    .getFileDescriptor()));
                        } catch (IOException e) {
                            callback.onWriteFailed(e.toString());
                            mPdfDocument.close();
                            mPdfDocument = null;
                            return null;
                        }
                        mPdfDocument.close();
                        mPdfDocument = null;
                    }
                    // Reports the same ranges it was asked to write.
                    callback.onWriteFinished(pageRanges);
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();
        // Closes a document that onWrite did not already write and close.
        if (null != mPdfDocument) {
            mPdfDocument.close();
            mPdfDocument = null;
        }
        BitmapUtils.recycleBitmaps(cachedBitmap);
    }

    /**
     * Both ends of each range are inclusive, so a range from 2 to 4 matches pages 2, 3 and 4. An
     * empty array matches nothing.
     */
    private boolean pageInRange(PageRange[] pageRanges, int page) {
        for (int i = 0; i < pageRanges.length; i++) {
            if ((page >= pageRanges[i].getStart()) &&
                    (page <= pageRanges[i].getEnd())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The page is scaled so that its longer side becomes 3508 pixels. A 600 by 800 page gives lv =
     * 3508/800 = 4.385 and a bitmap of 2631 by 3508. That bitmap is then scaled by 595/2631, about
     * 0.226, to fill the PDF width, giving a height of about 793 points, which fits in 841.
     */
    private void drawPage(PdfDocument.Page page, int pagenum) {
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();
        PointF pageSizeF = this.core.getPageSize(pagenum);
        float a4pixwidth = 3508;
        float maxsize = pageSizeF.x < pageSizeF.y ? pageSizeF.y : pageSizeF.x;
        float lv = a4pixwidth / maxsize;
        Point pageSize = new Point((int) (pageSizeF.x * lv), (int) (pageSizeF.y * lv));
        Doc88Core.Cookie cookie;

        System.currentTimeMillis();
        // A new ARGB_8888 bitmap of the computed size is allocated for every page; a previous
        // bitmap of the same size is recycled first.
        if (cachedBitmap != null && cachedBitmap.getWidth() == pageSize.x && cachedBitmap.getHeight() == pageSize.y) {
            BitmapUtils.recycleBitmaps(cachedBitmap);
            cachedBitmap = Bitmap.createBitmap(pageSize.x, pageSize.y, Bitmap.Config.ARGB_8888);
        } else {
            cachedBitmap = Bitmap.createBitmap(pageSize.x, pageSize.y, Bitmap.Config.ARGB_8888);
        }

        // Cookie is an inner class of Doc88Core, so it must be created through the core instance.
        cookie = this.core.new Cookie();
        // Renders the whole page into the full bitmap, with the patch at origin 0,0 and the same
        // size as the page.
        core.drawPage(cachedBitmap, pagenum, pageSize.x, pageSize.y, 0, 0, pageSize.x, pageSize.y, cookie);

        int bw = cachedBitmap.getWidth();
        cachedBitmap.getHeight();
        // Uses width alone, so the scale keeps the aspect ratio and the bitmap spans the page
        // width.
        float bilv = pageWidth / (float) bw;
        Matrix matrix = new Matrix();
        matrix.postScale(bilv, bilv);
        canvas.drawBitmap(cachedBitmap, matrix, paint);
    }

    /**
     * Uses the same sizing as drawPage. A same-size cached bitmap is copied with
     * createBitmap(Bitmap) before drawing; the result is also stored in the cachedBitmap field.
     */
    private Bitmap getBm(int pagenum) {
        PointF pageSizeF = this.core.getPageSize(pagenum);
        float a4pixwidth = 3508;
        float maxsize = pageSizeF.x < pageSizeF.y ? pageSizeF.y : pageSizeF.x;
        float lv = a4pixwidth / maxsize;
        Point pageSize = new Point((int) (pageSizeF.x * lv), (int) (pageSizeF.y * lv));
        Doc88Core.Cookie cookie;

        System.currentTimeMillis();
        if (cachedBitmap != null && cachedBitmap.getWidth() == pageSize.x && cachedBitmap.getHeight() == pageSize.y) {
            cachedBitmap = Bitmap.createBitmap(cachedBitmap);
        } else {
            cachedBitmap = Bitmap.createBitmap(pageSize.x, pageSize.y, Bitmap.Config.ARGB_8888);
        }

        cookie = this.core.new Cookie();
        core.drawPage(cachedBitmap, pagenum, pageSize.x, pageSize.y, 0, 0, pageSize.x, pageSize.y, cookie);
        return cachedBitmap;
    }
}
