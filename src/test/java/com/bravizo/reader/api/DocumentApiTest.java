/*
 * Calls each DocumentApi method directly, as one signed-in user. call() selects the method by a
 * word, routes its ResultCallback into an AtomicReference, and parses the answer as JSON once
 * await() has seen it arrive. await() idles the main looper between short sleeps so that callbacks
 * posted there can run. Documents and purchases are arranged on the server first; downloads and
 * page files are then checked against the files the app writes under its save path.
 */
package com.bravizo.reader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bravizo.lib.application.DeviceApplication;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.model.db.Postil;
import com.bravizo.reader.model.docSrc.DocInfo;
import com.bravizo.reader.model.docSrc.PageItem;
import com.bravizo.reader.util.DocSrcDownloader;
import com.bravizo.reader.util.http.ResultCallback;
import com.dradabex.server.StandInServer;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The reader's calls (annotations, download, online document info and pages) as the app makes
 * them, answered by the stand-in server that the daoke.server setting points every request at.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentApiTest {
    private StandInServer server;
    private String token;

    @Before
    public void setUp() throws Exception {
        server = DeviceApplication.startServer();
        // The token the server hands out is applied to the app, so every call below is made as
        // this user.
        token = server.signIn("alice");
        DeviceApplication.signIn(token);
    }

    /**
     * Polls up to 500 times with a 20 ms sleep, about ten seconds, idling the main looper each
     * time; it returns null if nothing arrived.
     */
    private static <T> T await(AtomicReference<T> answer) throws InterruptedException {
        for (int i = 0; i < 500 && answer.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return answer.get();
    }

    private static ResultCallback<String> into(final AtomicReference<String> answer) {
        return new ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                answer.set(response);
            }

            @Override
            public void onFailure(Exception e, Request request) {
                // A failure is kept as plain text, so the JSON parse in call() throws and the test
                // fails with that text.
                answer.set("failed: " + e);
            }
        };
    }

    /**
     * Push and remove use only the postil, fetch always asks for chapter 1 of pCode, and any other
     * word requests a download of pCode.
     */
    private JSONObject call(String what, String pCode, Postil postil) throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        if (what.equals("push")) {
            DocumentApi.pushAnnotation(postil, into(answer));
        } else if (what.equals("remove")) {
            DocumentApi.removeAnnotation(postil, into(answer));
        } else if (what.equals("fetch")) {
            DocumentApi.fetchPageAnnotations("1", pCode, into(answer));
        } else {
            DocumentApi.requestDownload(pCode, into(answer));
        }
        return new JSONObject(await(answer));
    }

    @Test
    public void annotationPushedIsFetchedUntilRemoved() throws Exception {
        // The signed-in user adds the document, so these marks are on one of the user's own
        // documents.
        String pCode = server.addDocument(token, "0", "notes.txt", "some notes".getBytes("UTF-8"));
        Postil postil = new Postil();
        postil.setUuidValue("mark-1");
        postil.setChapterValue("1");
        // The title carries the document's code, and a fetch by that code must find the mark.
        postil.setTitleValue(pCode);
        postil.setNoteValue("underline");
        postil.setContentValue("#ff6565");
        postil.setQuoteValue("10,50,80,70");
        postil.setCreateTimeValue("1700000000000");
        postil.setUpdateTimeValue("1700000000000");
        assertEquals(1, call("push", pCode, postil).getInt("result"));

        JSONArray marks = call("fetch", pCode, null).getJSONArray("data");
        assertEquals(1, marks.length());
        assertEquals("mark-1", marks.getJSONObject(0).getString("uuid"));
        // The fetched item holds its note inside a JSON string in content, under the key st.
        assertEquals("underline", new JSONObject(marks.getJSONObject(0).getString("content")).getString("st"));

        assertEquals(1, call("remove", pCode, postil).getInt("result"));
        assertEquals(0, call("fetch", pCode, null).getJSONArray("data").length());
        // A second removal of the same mark answers 0.
        assertEquals(0, call("remove", pCode, postil).getInt("result"));
    }

    @Test
    public void downloadOfAnotherUsersDocumentNeedsAPurchase() throws Exception {
        byte[] content = "chapter one".getBytes("UTF-8");
        // A second user adds this document, so the first user's download request answers 0 until a
        // purchase exists.
        String pCode = server.addDocument(server.signIn("bob"), "0", "book.txt", content);
        assertEquals(0, call("download", pCode, null).getInt("result"));

        server.addPurchase(token, pCode);
        JSONObject answer = call("download", pCode, null);
        assertEquals(1, answer.getInt("result"));
        File dir = new File(ReaderApp.getInstance().getSavePath(), "dl");
        final AtomicReference<File> saved = new AtomicReference<>();
        // The answer's data is used as the download address, and the file is saved as book.txt in
        // a dl folder under the save path.
        ReaderApp.getInstance().getOkHelper().download(answer.getString("data"), dir.getPath(), "book.txt", new ResultCallback<File>() {
            @Override
            public void onSuccess(File file) {
                saved.set(file);
            }

            @Override
            public void onFailure(Exception e, Request request) {
            }
        });
        assertEquals("chapter one", new String(Files.readAllBytes(await(saved).toPath()), "UTF-8"));
    }

    @Test
    public void onlineDocumentOfAnotherUserOffersTrialPages() throws Exception {
        // iText writes a five-page PDF into memory; each page holds its own number.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, pdf);
        document.open();
        for (int i = 1; i <= 5; i++) {
            document.newPage();
            document.add(new Paragraph("page " + i));
        }
        document.close();
        String pCode = server.addDocument(server.signIn("bob"), "0", "five.pdf", pdf.toByteArray());

        final AtomicReference<DocSrcDownloader.State> state = new AtomicReference<>();
        // Toast states are skipped, so only download progress reaches the reference.
        DocSrcDownloader downloader = new DocSrcDownloader(new DocSrcDownloader.SrcCallback() {
            @Override
            public void srcCallback(String p_code, DocSrcDownloader.State s, int page) {
                if (s != DocSrcDownloader.State.Toast) {
                    state.set(s);
                }
            }
        }, ReaderApp.getInstance().getOkHelper());
        downloader.downloadDocSrcXML(pCode);
        assertEquals(DocSrcDownloader.State.DOWNDOCINFO, await(state));
        DocInfo info = downloader.getSrcXml(pCode);
        // A reader who is not the owner is offered three of the five pages, with two reported as
        // remaining.
        assertEquals(3, info.getP_pagecount());
        assertEquals(2, info.getP_remain_page_count());

        // The reference is cleared, so the next await waits for the page download's own state.
        state.set(null);
        // Index 1 is the second page; its e, p and l values are passed on unchanged.
        PageItem second = info.getP_struct().getPs().get(1);
        downloader.downloadPageFile(pCode, info.getP_ebthost(), second.getE(), second.getP(), second.getL(), info.getP_swf(), 2, null);
        assertEquals(DocSrcDownloader.State.DOWNPAGE, await(state));
        // The page is cached under the code and subfolder 1 as 2.ebt, and its body is just the
        // digit 2 here.
        File page = new File(ReaderApp.getInstance().getSavePath(), "doc88/cache/" + pCode + "/1/2.ebt");
        assertTrue(page.exists());
        assertEquals("2", new String(Files.readAllBytes(page.toPath()), "US-ASCII"));
    }
}
