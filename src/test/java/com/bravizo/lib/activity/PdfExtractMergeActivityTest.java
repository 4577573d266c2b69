/*
 * Drives the PDF split and merge screen under Robolectric. setUp clears the document table, writes
 * a.pdf with pages A1 A2 and b.pdf with B1 B2 B3 into the app's files folder, and stores a record
 * for each, a with time 2000 and b with 1000, so a is listed first. Each test opens the screen
 * from the + menu, taps rows in a set order, then checks the new PDF's page texts and the record
 * stored for it.
 */
package com.bravizo.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.bravizo.lib.application.DeviceApplication;
import com.bravizo.lib.R;
import com.bravizo.lib.model.db.DocumentRecord;
import com.bravizo.lib.model.db.DocumentRecordDao;
import com.bravizo.lib.popup.ExtendOperationPopupWindow;
import com.bravizo.reader.util.db.DbSessionHelper;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PdfExtractMergeActivityTest {
    private MainActivity main;
    private DocumentRecordDao dao;
    private String a;
    private String b;

    @Before
    public void setUp() throws Exception {
        dao = DbSessionHelper.getSessionInstance().getDocumentRecordDao();
        dao.deleteAll();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        a = pdf("a.pdf", "A1", "A2");
        b = pdf("b.pdf", "B1", "B2", "B3");
        record(a, 2000);
        record(b, 1000);
    }

    private String pdf(String name, String... pageTexts) throws Exception {
        File file = new File(main.getFilesDir(), name);
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        for (String text : pageTexts) {
            // Each text gets its own page; newPage before the first add leaves no blank page, as
            // the three-page check on b confirms.
            document.newPage();
            document.add(new Paragraph(text));
        }
        document.close();
        return file.getPath();
    }

    private void record(String path, long openTime) {
        DocumentRecord doc = new DocumentRecord();
        // In these records remoteUrl is pdf and the author field holds the file's path; the tests
        // read the output path back from that field.
        doc.setFileNameValue(new File(path).getName());
        doc.setRemoteUrlValue("pdf");
        // The time goes into the modified time. The list shows a (2000) above b (1000), and the
        // taps by index below depend on that order.
        doc.setModifiedTimeValue(openTime);
        doc.setAuthorValue(path);
        dao.insert(doc);
    }

    /**
     * A tap, then the list laid out again.
     */
    private static void tap(android.view.View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * The "+" menu's split/merge entry; waits for the PDFs to be listed (newest opened first).
     */
    private PdfExtractMergeActivity open() {
        new ExtendOperationPopupWindow(main).getContentView().findViewById(R.id.daokehd_recent_pdf_operation).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        PdfExtractMergeActivity activity = Robolectric.buildActivity(PdfExtractMergeActivity.class, intent).setup().get();
        RecyclerView docs = activity.findViewById(R.id.pdf_extract_merge_doc_rv);
        // Waits until both readable PDFs have rows; the third test relies on exactly two rows
        // appearing.
        DeviceApplication.settleUntil(() -> docs.getChildCount() == 2);
        return activity;
    }

    private static String texts(String path) throws Exception {
        PdfReader reader = new PdfReader(path);
        StringBuilder texts = new StringBuilder();
        // PdfReader numbers pages from 1. Each page's text is trimmed and joined with single
        // spaces, so b gives B1 B2 B3.
        for (int i = 1; i <= reader.getNumberOfPages(); i++) {
            texts.append(PdfTextExtractor.getTextFromPage(reader, i).trim()).append(' ');
        }
        return texts.toString().trim();
    }

    /**
     * The newest record: the PDF just made, put on the bookshelf.
     */
    private DocumentRecord newest() {
        return dao.queryBuilder().orderDesc(DocumentRecordDao.Properties.openTime).limit(1).list().get(0);
    }

    @Test
    public void twoPdfsMergeInTheOrderTapped() throws Exception {
        PdfExtractMergeActivity activity = open();
        RecyclerView docs = activity.findViewById(R.id.pdf_extract_merge_doc_rv);
        // Child 1 is b and child 0 is a, so b is picked first.
        tap(docs.getChildAt(1));
        tap(docs.getChildAt(0));
        tap(activity.findViewById(R.id.pdf_extract_merge_ok));
        DeviceApplication.settleUntil(activity::isFinishing);

        DocumentRecord merged = newest();
        assertTrue(merged.getFileNameValue().startsWith("合并文档"));
        // The merged record has generate type 5, and the merged PDF keeps the tap order: b's pages
        // before a's, not the list order.
        assertEquals(5, merged.getGenerateTypeValue());
        assertEquals("B1 B2 B3 A1 A2", texts(merged.getAuthorValue()));
    }

    @Test
    public void pagesTappedSplitOutInTheOrderTapped() throws Exception {
        PdfExtractMergeActivity activity = open();
        // On the extract tab, picking b lists its three pages, then pages 3 and 2 are tapped in
        // that order.
        tap(activity.findViewById(R.id.pdf_extract_merge_tab_extract));
        RecyclerView docs = activity.findViewById(R.id.pdf_extract_merge_doc_rv);
        tap(docs.getChildAt(1));
        RecyclerView pages = activity.findViewById(R.id.pdf_extract_merge_page_rv);
        DeviceApplication.settleUntil(() -> pages.getChildCount() == 3);
        tap(pages.getChildAt(2));
        tap(pages.getChildAt(1));
        tap(activity.findViewById(R.id.pdf_extract_merge_ok));
        DeviceApplication.settleUntil(activity::isFinishing);

        DocumentRecord part = newest();
        // The part's name starts from b's name without its extension.
        assertTrue(part.getFileNameValue().startsWith("b_拆分"));
        // The part holds the tapped pages in tap order, and b itself is left unchanged.
        assertEquals("B3 B2", texts(part.getAuthorValue()));
        assertEquals("B1 B2 B3", texts(b));
    }

    @Test
    public void onlyReadablePdfsAreListedAndOneAloneIsNotMerged() throws Exception {
        String broken = new File(main.getFilesDir(), "broken.pdf").getPath();
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a pdf".getBytes());
        }
        record(broken, 3000);
        // broken.pdf holds plain text and gone.pdf is never written. Both are newer than a and b,
        // yet open still waits for exactly two rows.
        record(new File(main.getFilesDir(), "gone.pdf").getPath(), 4000);
        PdfExtractMergeActivity activity = open();
        RecyclerView docs = activity.findViewById(R.id.pdf_extract_merge_doc_rv);
        // Row 0 is now a, the newest readable PDF; picking one alone is refused with a toast.
        tap(docs.getChildAt(0));
        tap(activity.findViewById(R.id.pdf_extract_merge_ok));
        assertEquals("请至少选择两个PDF文档", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Still four records, so nothing was added.
        assertEquals(4, dao.loadAll().size());
    }
}
