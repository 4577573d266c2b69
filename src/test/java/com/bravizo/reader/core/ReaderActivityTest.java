/*
 * Each test builds a document file in the app's files folder (PDFs with iText, epubs and packages
 * as hand-written zips) or uploads one to the test server. It then inserts a DocumentRecord and
 * opens the record through DocumentOpenListener on the bookshelf, as open() does, and builds the
 * reader from the intent the listener started. Pages render and download off the main thread, so
 * checks go through await, which alternates main-looper idling with real sleeps. shownPage finds
 * the view of the reader's current page, and assertions read the page counter, files in the page
 * cache under the save path, toasts and the chooser intents of shares. tearDown destroys a reader
 * only if the field still holds one, which is why tests that close it set the field to null.
 */
package com.bravizo.reader.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bravizo.doc88lib.util.FileUtils;
import com.bravizo.lib.activity.MainActivity;
import com.bravizo.lib.application.DeviceApplication;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.listener.DocumentOpenListener;
import com.bravizo.lib.model.db.DocumentRecord;
import com.bravizo.lib.model.db.DocumentRecord2;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.api.DocumentApi;
import com.bravizo.reader.util.PageStateCache;
import com.bravizo.reader.util.db.DbSessionHelper;
import com.bravizo.reader.util.http.ResultCallback;
import com.doc88reader.R;
import com.dradabex.server.StandInServer;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Opening documents as the app's lists do (DocumentOpenListener), reading them in ReaderActivity
 * with its page core, and the annotation marks synced with the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {
    private StandInServer server;
    private MainActivity main;
    private Application app;
    /**
     * The controller of the open reader, or null when none is open; open sets it, and
     * reopenFromServer and the tests clear it after destroying.
     */
    private ActivityController<ReaderActivity> reader;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test; the tests that sign in or upload talk to it.
        server = DeviceApplication.startServer();
        app = RuntimeEnvironment.getApplication();
        // the user has given the app access to all its files; no documents are listed yet
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        DbSessionHelper.getSessionInstance().getDocumentRecordDao().deleteAll();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Cleared here and again before each click in open, so no simulated click starts with the
        // flag set.
        ReaderApp.getInstance().isClicking = false;
    }

    @After
    public void tearDown() {
        if (reader != null) {
            reader.pause().stop().destroy();
        }
    }

    @Test
    public void localPdfOpensWithItsPagesAndTurns() throws Exception {
        File pdf = pdf("two.pdf", null, "first page", "second page");
        open(record(pdf.getPath(), "pdf", "two.pdf", null));
        // Waits until the view for the current page exists and reports isShow.
        await(() -> shownPage() != null && shownPage().isShow);
        assertEquals("1/2", text(R.id.reader_page_num));

        reader.get().findViewById(R.id.reader_next_btn).performClick();
        await(() -> shownPage() != null && shownPage().isShow);
        // getPage counts from 0, so the second page is 1 while the counter reads 2/2.
        assertEquals(1, shownPage().getPage());
        assertEquals("2/2", text(R.id.reader_page_num));
        // past the last page it stays there
        reader.get().findViewById(R.id.reader_next_btn).performClick();
        // Checked without waiting, because the counter is not expected to change.
        assertEquals("2/2", text(R.id.reader_page_num));
    }

    @Test
    public void epubOpensWithOnePagePerChapterAndItsChapterList() throws Exception {
        // A minimal epub: a mimetype entry, a container pointing at content.opf, and a spine of
        // three chapters in the order one, two, three.
        File epub = new File(app.getFilesDir(), "book.epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub))) {
            entry(zip, "mimetype", "application/epub+zip");
            entry(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>");
            entry(zip, "OEBPS/content.opf", "<package><manifest><item id=\"a\" href=\"one.xhtml\"/><item id=\"b\" href=\"two.xhtml\"/>"
                    + "<item id=\"c\" href=\"three.xhtml\"/></manifest><spine><itemref idref=\"a\"/><itemref idref=\"b\"/>"
                    + "<itemref idref=\"c\"/></spine></package>");
            // The chapters carry their names in different places: a title in the head, or an h1 in
            // the body.
            entry(zip, "OEBPS/one.xhtml", "<html><head><title>Spring</title></head><body/></html>");
            entry(zip, "OEBPS/two.xhtml", "<html><body><h1>Summer</h1></body></html>");
            entry(zip, "OEBPS/three.xhtml", "<html><body><h1>Autumn</h1></body></html>");
        }
        open(record(epub.getPath(), "epub", "book.epub", null));
        await(() -> shownPage() != null && shownPage().isShow);
        assertEquals("1/3", text(R.id.reader_page_num));

        // the chapter list turns the reader to the chapter's page
        reader.get().findViewById(R.id.reader_index_btn).performClick();
        DeviceApplication.settle(20);
        // The panel must list Autumn before it is tapped.
        assertTrue(visibleTexts(reader.get().findViewById(R.id.reader_index_panel)).contains("Autumn"));
        tap(reader.get().findViewById(R.id.reader_index_panel), "Autumn");
        // Autumn is the third spine entry, so it is page index 2 and the counter reads 3/3.
        await(() -> shownPage() != null && shownPage().isShow && shownPage().getPage() == 2);
        assertEquals("3/3", text(R.id.reader_page_num));
    }

    @Test
    public void markdownBecomesAPdfThatOpens() throws Exception {
        File md = new File(app.getFilesDir(), "notes.md");
        try (FileOutputStream out = new FileOutputStream(md)) {
            out.write("# Notes\n\nsome text\n".getBytes(StandardCharsets.UTF_8));
        }
        open(record(md.getPath(), "md", "notes.md", null));
        await(() -> shownPage() != null && shownPage().isShow);
        // The reader's intent points at notes.pdf, so the markdown was converted before it opened.
        assertTrue(reader.get().getIntent().getData().getPath().endsWith("notes.pdf"));
        // Only the first page is checked, since the page count depends on the conversion.
        assertTrue(text(R.id.reader_page_num).startsWith("1/"));
    }

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneOpens() throws Exception {
        // The user password is secret, and the owner password is a separate one.
        File pdf = pdf("locked.pdf", "secret", "hidden page");
        open(record(pdf.getPath(), "pdf", "locked.pdf", null));
        DeviceApplication.settle(20);
        // A wrong password shows the toast and no page view appears.
        answerPassword("guess");
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(shownPage());

        answerPassword("secret");
        await(() -> shownPage() != null && shownPage().isShow);
        assertEquals("1/1", text(R.id.reader_page_num));
    }

    @Test
    public void onlineDocumentStreamsItsPagesAndEndsWithTheTrialState() throws Exception {
        // One account uploads a five-page PDF, and a second account, signed in on the device,
        // reads it.
        String owner = server.signIn("alice");
        String pCode = server.addDocument(owner, "0", "five.pdf",
                Files.readAllBytes(pdf("five.pdf", null, "1", "2", "3", "4", "5").toPath()));
        signIn(server.signIn("bob"));

        // An empty path with a p code makes this an online record; record() stores size 0 for the
        // empty path.
        DocumentRecord record = record("", "pdf", "five.pdf", pCode);
        open(record);
        await(() -> shownPage() != null && shownPage().isShow);
        // a reader who is not VIP gets the trial's three pages, downloaded as they are shown
        assertEquals("1/3", text(R.id.reader_page_num));
        // Online pages are cached under the save path in doc88/cache/<p code>, with page n in
        // 1/n.ebt.
        File cache = new File(ReaderApp.getInstance().getSavePath(), "doc88/cache/" + pCode);
        assertTrue(new File(cache, "1/1.ebt").isFile());
        // Page 3 is not fetched until it is shown.
        assertFalse(new File(cache, "1/3.ebt").exists());

        // Two turns reach page 3, which is then downloaded; one more turn goes past the end of the
        // trial.
        reader.get().findViewById(R.id.reader_next_btn).performClick();
        reader.get().findViewById(R.id.reader_next_btn).performClick();
        await(() -> shownPage() != null && shownPage().isShow);
        assertTrue(new File(cache, "1/3.ebt").isFile());
        reader.get().findViewById(R.id.reader_next_btn).performClick();
        DeviceApplication.settle(20);
        // The counter shows the end marker, and the pages area shows the trial-end prompt counting
        // 5 − 3 = 2 pages left.
        assertEquals("完", text(R.id.reader_page_num));
        assertTrue(visibleTexts(reader.get().findViewById(R.id.reader_pages)).contains("试读结束，还剩2页未读，是否继续阅读？"));

        // the closing page and the share button share the document's page on the site
        String shared = "five.pdf\n" + ReaderApp.getInstance().getSiteUrl() + "p-" + pCode + ".html";
        // The share from the trial-end page sends its chooser through the bookshelf activity given
        // to the listener; the toolbar's share sends it through the reader.
        find(reader.get().findViewById(R.id.reader_pages), v -> v.getId() == R.id.popup_share_qq).performClick();
        DeviceApplication.settle(20);
        assertEquals(shared, sharedText(main));
        reader.get().findViewById(R.id.reader_share_btn).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_share_weixin).performClick();
        DeviceApplication.settle(20);
        assertEquals(shared, sharedText(reader.get()));
    }

    @Test
    public void annotationIsKeptOnTheServerChangedAndItsDeletionSticks() throws Exception {
        String owner = server.signIn("alice");
        // The uploader is also the account signed in for this test.
        signIn(owner);
        String pCode = server.addDocument(owner, "0", "marks.pdf",
                Files.readAllBytes(pdf("marks.pdf", null, "one").toPath()));
        DocumentRecord record = record("", "pdf", "marks.pdf", pCode);

        open(record);
        await(() -> shownPage() != null && shownPage().isShow);
        // openComment turns on marking before the text is selected.
        reader.get().openComment();
        PageView page = shownPage();
        // For an 800 × 1000 page, the point (200, 125) lies inside the selection, which runs from
        // (10, 10) to (390, 240).
        float x = page.getWidth() / 4f;
        float y = page.getHeight() / 8f;
        page.selectText(10, 10, 2 * x - 10, 2 * y - 10);
        reader.get().findViewById(R.id.reader_markup_highlight).performClick();
        DeviceApplication.settle(20);
        // A tap at that point now hits an annotation.
        assertEquals(Hit.Annotation, page.passClickEvent(x, y));

        // reopened with nothing kept on the device, the mark comes from the server
        reopenFromServer(record, pCode);
        // The mark must come back once the page loads, with only the server to supply it.
        await(() -> shownPage() != null && shownPage().passClickEvent(x, y) == Hit.Annotation);
        // the picked mark becomes an underline there
        reader.get().openComment();
        reader.get().findViewById(R.id.reader_markup_underline).performClick();
        DeviceApplication.settle(20);
        AtomicReference<String> marks = new AtomicReference<>();
        // Asks the server directly for page 1's marks; on failure, marks holds a message, so await
        // ends and the assertion prints it.
        DocumentApi.fetchPageAnnotations("1", pCode, new ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                marks.set(response);
            }

            @Override
            public void onFailure(Exception e, Request request) {
                marks.set("failed: " + e);
            }
        });
        await(() -> marks.get() != null);
        // The stored mark must now be an underline.
        assertTrue(marks.get(), marks.get().contains("underline"));

        reader.get().findViewById(R.id.reader_markup_delete).performClick();
        DeviceApplication.settle(20);
        // Delete clears the mark on the device at once.
        assertEquals(Hit.Nothing, shownPage().passClickEvent(x, y));

        // Reopened with nothing kept locally, the mark must stay gone, so the deletion reached the
        // server.
        reopenFromServer(record, pCode);
        await(() -> shownPage() != null && shownPage().isShow);
        DeviceApplication.settle(20);
        assertEquals(Hit.Nothing, shownPage().passClickEvent(x, y));
    }

    @Test
    public void expiredPackageIsRefusedAndACurrentOneOpensOffline() throws Exception {
        // the reading settings the app starts with turn the package checks on
        File expired = xdf("old.xdf", "aaaaaa000001", 1000L, "0");
        // Passing false lets open return without a reader once no activity has started.
        open(record(expired.getPath(), "xdf", "old.xdf", "aaaaaa000001"), false);
        assertEquals("当前文档已过期", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        File current = xdf("new.xdf", "bbbbbb000002", 0L, "0");
        // With t 0 and u 0 the package opens offline, showing the two pages its structure
        // describes.
        open(record(current.getPath(), "xdf", "new.xdf", "bbbbbb000002"));
        await(() -> shownPage() != null && shownPage().isShow);
        assertEquals("1/2", text(R.id.reader_page_num));

        // one bound to another member is not unpacked: it is read online
        reader.pause().stop().destroy();
        reader = null;
        File bound = xdf("bound.xdf", "cccccc000003", 0L, "99999");
        open(record(bound.getPath(), "xdf", "bound.xdf", "cccccc000003"));
        // Read online, the package leaves no doc.ybs in its cache folder.
        assertFalse(new File(ReaderApp.getInstance().getSavePath(), "doc88/cache/cccccc000003/doc.ybs").exists());
    }

    @Test
    public void packageWithoutAVersionIsRefusedAndTheNextTapStillOpens() throws Exception {
        // the user taps a package whose header has no version, then a pdf
        File broken = new File(app.getFilesDir(), "broken.xdf");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(broken))) {
            // The header has a p code but no version key.
            entry(zip, "xdf.json", "{\"p_code\":\"dddddd000004\"}");
        }
        open(record(broken.getPath(), "xdf", "broken.xdf", "dddddd000004"), false);
        assertEquals("当前文档解析失败", ShadowToast.getTextOfLatestToast());
        // A tap right after the refusal must still start an activity.
        new DocumentOpenListener(record(pdf("next.pdf", null, "page").getPath(), "pdf", "next.pdf", null), main).onClick(null);
        DeviceApplication.settle(20);
        assertNotNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void onlineDocumentWhoseServerIsUnreachableShowsTheLoadFailure() throws Exception {
        // the device is online but the server is down when the user opens an online document
        server.stop();
        // The p code exists nowhere, and with the server stopped the loading text must show the
        // load failure.
        open(record("", "pdf", "gone.pdf", "zzzzzz999999"));
        await(() -> "文档加载失败".equals(text(R.id.reader_loading)));
    }

    @Test
    public void onlineDocumentWhoseCachedStructureNoLongerParsesIsDroppedOffline() throws Exception {
        String owner = server.signIn("alice");
        String pCode = server.addDocument(owner, "0", "two.pdf",
                Files.readAllBytes(pdf("two.pdf", null, "1", "2").toPath()));
        signIn(owner);
        DocumentRecord record = record("", "pdf", "two.pdf", pCode);
        open(record);
        await(() -> shownPage() != null && shownPage().isShow);
        // The reader is closed and settled before the cached files are touched.
        reader.pause().stop().destroy();
        DeviceApplication.settle(20);
        // offline, the page structure stays cached beside a damaged structure file
        File cache = new File(ReaderApp.getInstance().getSavePath(), "doc88/cache/" + pCode);
        // The first open left doc.ybs in the cache.
        assertTrue(new File(cache, "doc.ybs").isFile());
        // The file is overwritten with an unclosed tag, so it no longer parses.
        Files.write(new File(cache, "docSrc.xml").toPath(), "<doc".getBytes());
        // Every network is marked disconnected.
        for (NetworkInfo network : app.getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        open(record);
        // Offline, the reader shows the network error and the damaged file has been deleted.
        await(() -> app.getString(R.string.network_error).equals(text(R.id.reader_loading)));
        assertFalse(new File(cache, "docSrc.xml").exists());
    }

    @Test
    public void selectionTakesTheWordsUnderTheDrag() throws Exception {
        File pdf = pdf("words.pdf", null, "alpha beta gamma");
        open(record(pdf.getPath(), "pdf", "words.pdf", null));
        await(() -> shownPage() != null && shownPage().isShow);
        PageView page = shownPage();
        // Selecting the whole page takes every word.
        page.selectText(0, 0, page.getWidth(), page.getHeight());
        assertTrue(page.copySelection());
        assertEquals("alpha beta gamma", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        // shared, the passage becomes a card over the reader, under the document's name
        assertTrue(page.shareSelection(null, null, null, reader.get()));
        DeviceApplication.settle(20);
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_share_weixin).performClick();
        DeviceApplication.settle(20);
        assertEquals("words.pdf\nalpha beta gamma", sharedText(reader.get()));
        page.deselectText();
        // After deselectText, copySelection reports false.
        assertFalse(page.copySelection());
    }

    // ---- helpers ----

    private static void entry(ZipOutputStream zip, String name, String text) throws Exception {
        // Each entry is written as UTF-8 and closed before the next one.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * Writes one Paragraph per page and starts a new page before each one after the first.
     */
    private File pdf(String name, String password, String... pages) throws Exception {
        File file = new File(app.getFilesDir(), name);
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
        // With a password, 128-bit standard encryption allows printing and uses a fixed owner
        // password.
        if (password != null) {
            writer.setEncryption(password.getBytes(), "owner".getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.STANDARD_ENCRYPTION_128);
        }
        document.open();
        for (int i = 0; i < pages.length; i++) {
            if (i > 0) {
                document.newPage();
            }
            document.add(new Paragraph(pages[i]));
        }
        document.close();
        return file;
    }

    /** A package as the stand-in library reads it: its info and a two-page document's cache files. */
    private File xdf(String name, String pCode, long expiry, String user) throws Exception {
        File file = new File(app.getFilesDir(), name);
        String src = "<doc><p_code>" + pCode + "</p_code><annotate_time>0</annotate_time><p_name>pack</p_name><p_pagecount>2</p_pagecount>"
                + "<p_swfcount>1</p_swfcount><p_converted>1</p_converted><p_struct><h n=\"1\">4</h>"
                + "<p n=\"1\"><e>1</e><w>595</w><h>842</h><p>4</p><l>1</l></p><p n=\"2\"><e>1</e><w>595</w><h>842</h><p>5</p><l>1</l></p>"
                + "</p_struct></doc>";
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            entry(zip, "xdf.json", "{\"version\":1,\"p_code\":\"" + pCode + "\",\"xdf_ext\":{\"p\":{\"t\":" + expiry + ",\"u\":\"" + user + "\"}}}");
            entry(zip, "docSrc.xml", src);
            entry(zip, "doc.ybs", "<doc>\n\t<subdoc hdir=\"1/h.ebt\" size=\"4\" pn=\"2\">\n"
                    + "\t\t<page p=\"1\" w=\"595\" h=\"842\" l=\"1\" dir=\"1/1.ebt\"/>\n\t\t<page p=\"2\" w=\"595\" h=\"842\" l=\"1\" dir=\"1/2.ebt\"/>\n"
                    + "\t</subdoc>\n</doc>\n");
            entry(zip, "state.ini", "2;2,2");
            entry(zip, "1/h.ebt", "head");
            entry(zip, "1/1.ebt", "1");
            entry(zip, "1/2.ebt", "2");
        }
        return file;
    }

    /**
     * The path goes into the author value, the format into the remote URL value and the p code
     * into the user id value; the size is the file's length, or 0 for an empty path. The record is
     * inserted before it is returned.
     */
    private DocumentRecord record(String path, String format, String name, String pCode) throws Exception {
        DocumentRecord record = new DocumentRecord();
        record.setAuthorValue(path);
        record.setRemoteUrlValue(format);
        record.setFileNameValue(name);
        record.setUserIdValue(pCode);
        record.setFileSizeValue(path.isEmpty() ? 0 : new File(path).length());
        DbSessionHelper.getSessionInstance().getDocumentRecordDao().insert(record);
        return record;
    }

    /**
     * Writes the token into the current user with writePublisher and applies that user, making the
     * token's account the signed-in one.
     */
    private void signIn(String token) {
        DocumentRecord2 user = Doc88Application.getCurrentUser();
        user.writePublisher(token);
        Doc88Application.applyUser(user);
    }

    private void open(DocumentRecord record) throws Exception {
        open(record, true);
    }

    /** Taps the listed document as the lists do and starts the reader it asks for. */
    private void open(DocumentRecord record, boolean expectReader) throws Exception {
        ReaderApp.getInstance().isClicking = false;
        new DocumentOpenListener(record, main).onClick(null);
        Intent next = null;
        for (int i = 0; i < 300 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
            next = shadowOf(main).getNextStartedActivity();
            if (next == null && !expectReader && i > 50) {
                return;
            }
        }
        assertNotNull(next);
        assertEquals(ReaderActivity.class.getName(), next.getComponent().getClassName());
        // The reader is built from the listener's intent and fully set up.
        reader = Robolectric.buildActivity(ReaderActivity.class, next).setup();
    }

    /**
     * Closes the reader and reopens the document with its cache folder (cleaned as the app's cache
     * settings do) and local marks gone; the page service starts afresh, as after the last reader
     * left it.
     */
    private void reopenFromServer(DocumentRecord record, String pCode) throws Exception {
        reader.pause().stop().destroy();
        reader = null;
        // Settles after destroy so the closing reader's work has run before its files are removed.
        DeviceApplication.settle(20);
        FileUtils.delete(new File(ReaderApp.getInstance().getSavePath(), "doc88/cache/" + pCode));
        // Local state is cleared at every level: the cache folder, the page-state cache, the
        // Postil table and the DocumentRecord2 table.
        PageStateCache.clearCache();
        DbSessionHelper.getSessionInstance().getPostilDao().deleteAll();
        DbSessionHelper.getSessionInstance().getDocumentRecord2Dao().deleteAll();
        open(record);
    }

    private void answerPassword(String password) {
        // The password prompt is the latest dialog, and its first shown EditText takes the text.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DeviceApplication.settle(20);
    }

    /** The view of the page the reader shows (a page turned away from may still be fading out). */
    private PageView shownPage() {
        // getCurPage and getPage use the same index, so the match picks the current page.
        int number = reader.get().getCurPage();
        return (PageView) find(reader.get().findViewById(R.id.reader_pages),
                v -> v instanceof PageView && ((PageView) v).getPage() == number);
    }

    private static String sharedText(android.app.Activity from) {
        // The share starts a chooser, and the text is read from the EXTRA_TEXT of the intent it
        // wraps.
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private String text(int id) {
        return ((TextView) reader.get().findViewById(id)).getText().toString();
    }

    /** Taps the shown view that holds the text, as the user would. */
    private void tap(View root, String text) {
        View view = find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
        assertNotNull(text, view);
        // Climbs to the nearest clickable ancestor, since the text view itself may not accept
        // clicks.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        DeviceApplication.settle(20);
    }

    /** The first shown view that matches. */
    private static View find(View view, Predicate<View> match) {
        // Views that are not VISIBLE are skipped with their whole subtree; the search is
        // depth-first, so the first match in child order wins.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Texts of the visible TextViews under view, one per line, depth-first; a view that is not
     * visible yields nothing, not even for its children.
     */
    private static String visibleTexts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /**
     * Lets a condition throw, so it can touch files or views freely.
     */
    private interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Up to 400 rounds of 20 ms looper time and 10 ms sleep, about 4 s of real sleep in all,
     * followed by one last check that fails with a message.
     */
    private void await(Condition condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            if (condition.holds()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.holds());
    }
}
