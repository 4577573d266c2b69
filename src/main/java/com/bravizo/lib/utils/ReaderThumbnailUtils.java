/*
 * Renders a small PNG thumbnail of a document's first page or an EPUB cover and saves it under the
 * app's local image path. getDocumentImageFile opens a core from a record, writes the page count
 * back to it and passes on to getImageFile. getImageFile unlocks with a stored password, sets
 * fonts, draws page 0 and saves the bitmap. getEpubImageFile tries the cover first and otherwise
 * lays out chapter 0 of a new core and renders it through getImageFile. Cores are destroyed once
 * drawn, so callers must not reuse them.
 */
package com.bravizo.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;

import com.bravizo.doc88lib.util.BitmapUtils;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.model.db.DocumentRecord;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.core.Doc88Core;
import com.bravizo.reader.util.FontUtil;

import java.io.File;
import java.lang.ref.SoftReference;

public class ReaderThumbnailUtils {

    public static File getImageFile(Doc88Core core) {
        return getImageFile(core, "");
    }

    public static File getImageFile(Doc88Core core, String paswd) {
        File file = null;
        // saved document passwords are looked up by the given key
        SharedPreferences preferences = ReaderApp.getInstance().getApplication().getSharedPreferences("READER_PASSWORD_RECODE", Context.MODE_PRIVATE);
        // Returns null when the document needs a password and the value stored under the paswd key
        // fails to authenticate.
        if(core.needsPassword() && !core.authenticatePassword(preferences.getString(paswd, ""))) {
            return file;
        }
        core.useAndroidSystemFontAndroid();
        String fallbackFont = FontUtil.getDefaultCjkFontPath();
        if(null != fallbackFont) {
            core.setFallbackFontAndroid(fallbackFont);
        }
        if(core.countPages() > 0) {
            int width = 160;
            int height = 240;
            PointF pageSize = core.getPageSize(0);
            // ph is 160 times the page's height-to-width ratio, so both terms of the min equal
            // 160/x and the page is scaled to 160 wide. For example, a 600x800 page gives 160x213.
            float ph = width / (pageSize.x / pageSize.y);
            float factor = Math.min(width/pageSize.x, ph/pageSize.y);
            Point orignal = new Point((int)(pageSize.x * factor), (int)(pageSize.y * factor));
            Point output = null;
            // Pages more than twice as tall as wide are cut to a 2:3 frame. For example, 500x1200
            // scales to 160x384, but the output is 160x240.
            if(pageSize.y > 2.0f*pageSize.x) {
                output = new Point(orignal.x, (int)(orignal.x/(double)width*(double)height));
            }
            else {
                output = new Point(orignal.x, orignal.y);
            }
            Doc88Core.Cookie cookie = core.new Cookie();
            Bitmap bitmap = Bitmap.createBitmap(output.x, output.y, Bitmap.Config.ARGB_8888);
            core.drawPage(bitmap, 0, orignal.x, orignal.y, 0, 0, output.x, output.y, cookie);

            if(null != core) {
                // The page is already drawn into the bitmap, so the core can be released before
                // saving.
                core.onDestroy();
            }
            file = saveBitmapToFile(bitmap);
        }
        return file;
    }

    public static File getEpubImageFile(Doc88Core core) {
        return getEpubImageFile(core, null);
    }

    public static File getEpubImageFile(Doc88Core core, String path) {
        File file = null;
        if(core != null) {
            int width = 160;
            int height = 240;
            Point output = new Point(width, height);
            Doc88Core.Cookie cookie = core.new Cookie();
            Bitmap bitmap = Bitmap.createBitmap(output.x, output.y, Bitmap.Config.ARGB_8888);
            if (core.drawEpubCover(bitmap, output.x, output.y, cookie)){
                core.onDestroy();
                file = saveBitmapToFile(bitmap);
            }
            else{
                // If no cover can be drawn, the given core is still destroyed, and the fallback
                // needs a path to reopen the book.
                core.onDestroy();
                Doc88Core tmpCore = null;
                if(path != null) {
                    try{
                        tmpCore = new Doc88Core(path);
                        tmpCore.useAndroidSystemFontAndroid();
                        String fallbackFont = FontUtil.getDefaultCjkFontPath();
                        if (null != fallbackFont) {
                            tmpCore.setFallbackFontAndroid(fallbackFont);
                        }
                        if (tmpCore.countChapterAndroid() > 0) {
                            tmpCore.epubLayoutChapterAndroid(0, 0);
                            // The password lookup uses the empty key here.
                            file = getImageFile(tmpCore);
                        }
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return file;
    }

    public static File saveBitmapToFile(Bitmap bitmap) {
        if(null == bitmap) {
            return null;
        }
        File file = null;
        String fileName = Doc88Application.getLocalImagePath() + (System.currentTimeMillis() + ".png");
        file = BitmapUtils.saveBitmap(new SoftReference<Bitmap>(bitmap), fileName);
        return file;
    }

    public static File getDocumentImageFile(DocumentRecord document) {
        // The record's author value is used as the path to open.
        String path = document.getAuthorValue();
        try {
            Doc88Core core = new Doc88Core(path);
            int pageCount = core.countPages();
            if (pageCount > 0) {
                // The page count is stored only for documents that have pages.
                document.setGenerateTypeValue(pageCount);
            }
            // The record's save path is used as the password lookup key.
            return getImageFile(core, document.getSavePathValue());
        } catch (Exception e) {
            return null;
        }
    }
}
