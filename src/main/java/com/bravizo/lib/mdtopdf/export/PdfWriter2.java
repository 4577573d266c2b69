/*
 * Turns a list of MarkdownNode blocks into an A4 pdf with iText. Calls run in order: beginWork
 * creates the output directory, decorate stores the nodes, and afterWork writes on a new thread.
 * The result is posted to the main looper, where the listener present at that moment gets success
 * with the file, or exception. Each block becomes one paragraph styled by its type, and any
 * failure deletes the partial file.
 */
package com.bravizo.lib.mdtopdf.export;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bravizo.lib.mdtopdf.markdown.MarkdownNode;
import com.bravizo.reader.ReaderApp;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * 把解析好的markdown写成pdf
 * afterWork writes dir/name.pdf on a background thread and reports on the main thread, so a
 * listener set right after afterWork returns still gets the result.
 */
public class PdfWriter2 implements PdfExportTask {

    //生成结果回调
    public interface ToPdfInterface {
        void success(File pdf);

        void exception();
    }

    // Fonts with Chinese glyphs, tried in this order; Helvetica when none loads.
    private static final String[] FONTS = {ReaderApp.DroidSansFallback, ReaderApp.DroidSansChinese,
            ReaderApp.NotoSansCJK + ",0"};

    private List<MarkdownNode> nodes;
    private ToPdfInterface listener;

    /**
     * @param filePath directory the pdf is written to; made here when missing
     */
    @Override
    public void beginWork(String filePath) {
        // An existing directory is left as is; a failure here only shows when the pdf cannot be
        // opened for writing.
        new File(filePath).mkdirs();
    }

    @Override
    public void decorate(List<MarkdownNode> list) {
        // Stored as given; write iterates this list, so calling afterWork without decorate fails
        // and reports exception.
        this.nodes = list;
    }

    /**
     * @param filePath directory of the pdf, as given to beginWork
     * @param fileName file name without the ".pdf" extension
     */
    @Override
    public void afterWork(Context context, String filePath, String fileName) {
        // Example: ("/x/out", "notes") writes /x/out/notes.pdf.
        final File pdf = new File(filePath, fileName + ".pdf");
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread; the posted Runnable reads listener only when it runs
                // on the main thread.
                boolean ok = write(pdf);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (ok) {
                            listener.success(pdf);
                        } else {
                            listener.exception();
                        }
                    }
                });
            }
        }).start();
    }

    public void setOnFileToPdfListener(ToPdfInterface listener) {
        this.listener = listener;
    }

    private boolean write(File pdf) {
        // 50-point margins on every side.
        Document document = new Document(PageSize.A4, 50, 50, 50, 50);
        try {
            PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(pdf));
            document.open();
            BaseFont baseFont = loadFont();
            for (MarkdownNode node : nodes) {
                Paragraph p;
                switch (node.type) {
                    case MarkdownNode.HEADING:
                        // Size drops 2 points per level: level 1 gives 22, level 6 gives 12.
                        p = new Paragraph(node.text, new Font(baseFont, 24 - 2 * node.level, Font.BOLD));
                        p.setSpacingBefore(10);
                        break;
                    case MarkdownNode.RULE:
                        // A rule has no text, only a full-width line separator.
                        p = new Paragraph(new Chunk(new LineSeparator()));
                        break;
                    case MarkdownNode.QUOTE:
                        p = new Paragraph(node.text, new Font(baseFont, 12, Font.NORMAL, BaseColor.GRAY));
                        p.setIndentationLeft(20);
                        break;
                    case MarkdownNode.LIST_ITEM:
                        p = new Paragraph(node.text, new Font(baseFont, 12));
                        p.setIndentationLeft(20);
                        break;
                    case MarkdownNode.CODE:
                        p = new Paragraph(node.text, new Font(baseFont, 10, Font.NORMAL, BaseColor.DARK_GRAY));
                        p.setIndentationLeft(20);
                        break;
                    default:
                        p = new Paragraph(node.text, new Font(baseFont, 12));
                        break;
                }
                // Every block gets 6 points after it, headings also 10 before.
                p.setSpacingAfter(6);
                document.add(p);
            }
            // An empty markdown file still gives a one-page pdf.
            writer.setPageEmpty(false);
            document.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // Closing can itself throw once writing failed, so that error is dropped before
                // the partial file is deleted.
                document.close();
            } catch (Exception ignored) {
            }
            pdf.delete();
            return false;
        }
    }

    private static BaseFont loadFont() throws Exception {
        for (String font : FONTS) {
            // Example: an entry ending ",0" checks the path without those two characters but
            // passes the full entry to createFont.
            String path = font.endsWith(",0") ? font.substring(0, font.length() - 2) : font;
            if (new File(path).exists()) {
                try {
                    // Identity-H with embedding lets CJK text render; a font that exists but fails
                    // to load is printed and the next entry is tried.
                    return BaseFont.createFont(font, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return BaseFont.createFont();
    }
}
