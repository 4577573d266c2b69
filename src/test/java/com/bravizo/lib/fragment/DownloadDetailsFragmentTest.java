package com.bravizo.lib.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravizo.lib.R;
import com.bravizo.lib.activity.DownloadUploadManagerActivity;
import com.bravizo.lib.activity.MainActivity;
import com.bravizo.lib.adapter.DocDownloadAdapter;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.application.DeviceApplication;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.api.DocumentApi;
import com.bravizo.reader.core.ReaderActivity;
import com.bravizo.reader.model.db.DocumentRecord;
import com.bravizo.reader.service.DownloadDocService;
import com.bravizo.reader.util.db.DbSessionHelper;
import com.bravizo.reader.util.http.ResultCallback;
import com.dradabex.server.StandInServer;

import okhttp3.Request;

import org.json.JSONObject;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Download for offline reading: a cloud document that needs a local copy is downloaded by the
 * download service and managed in the transfer list.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadDetailsFragmentTest {
    private StandInServer server;
    private String token;
    private Application app;
    private DownloadDocService downloads;
    /**
     * Filled by open(); tearDown pauses, stops and destroys each controller in turn.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = DeviceApplication.startServer();
        app = RuntimeEnvironment.getApplication();
        token = server.signIn("alice");
        DeviceApplication.signIn(token);
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        ReaderApp.getInstance().isClicking = false;
        // The callback stores the bound service; the wait gives up after 50 rounds, leaving
        // downloads null if binding never happens.
        Doc88Application.bindDownloadService(app, service -> downloads = service);
        settle(() -> downloads != null, 50);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private static void settle(BooleanSupplier done, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            // Each round moves the main looper on by 50 ms of simulated time and sleeps 20 ms of
            // real time, so work on other threads can progress; it stops early once done is true
            // and never fails by itself.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static View row(RecyclerView list, int titleId, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(titleId)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(title + " not listed");
    }

    /**
     * Linear search of the service's list by title; null when no record has it.
     */
    private DocumentRecord downloaded(String title) {
        for (DocumentRecord doc : downloads.getDocList()) {
            if (title.equals(doc.getTitle())) {
                return doc;
            }
        }
        return null;
    }

    private boolean finished(String title) {
        // A record counts as finished once it exists and its state equals 2; the list is searched
        // twice.
        return downloaded(title) != null && downloaded(title).getDownloadState() == 2;
    }

    @Test
    public void cloudDocumentsDownloadAndAreManagedInTheTransferList() throws Exception {
        byte[] novel = "PK epub chapters".getBytes(StandardCharsets.UTF_8);
        byte[] guide = "# Guide\n\nfirst steps".getBytes(StandardCharsets.UTF_8);
        server.addDocument(token, "0", "novel.epub", novel);
        server.addDocument(token, "0", "guide.md", guide);
        MainActivity main = open(MainActivity.class, null);
        main.findViewById(R.id.main_tab_cloud).performClick();
        RecyclerView box = main.findViewById(R.id.daokehd_docs_rv);
        // Waits up to 300 rounds for both uploaded files to appear in the cloud list.
        settle(() -> box.getChildCount() == 2, 300);
        for (String name : Arrays.asList("novel.epub", "guide.md")) {
            row(box, R.id.boxfile_ite_title, name).findViewById(R.id.boxfile_ite_info_parent).performClick();
            settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 100);
            // Each tap asks in a dialog before downloading, and the loop waits for the service to
            // list the document before tapping the next one.
            ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
            settle(() -> downloaded(name) != null, 100);
        }
        settle(() -> finished("novel.epub") && finished("guide.md"), 300);
        // The file at each record's file name must hold exactly the bytes uploaded.
        assertArrayEquals(novel, Files.readAllBytes(new File(downloaded("novel.epub").getFileName()).toPath()));
        assertArrayEquals(guide, Files.readAllBytes(new File(downloaded("guide.md").getFileName()).toPath()));

        DownloadUploadManagerActivity manager = open(DownloadUploadManagerActivity.class, new Intent(app, DownloadUploadManagerActivity.class));
        RecyclerView list = manager.findViewById(R.id.doc_download_list);
        settle(() -> list.getChildCount() == 2, 100);
        // a finished document opens in the reader
        row(list, R.id.doc_download_list_ite_title, "novel.epub").findViewById(R.id.doc_download_list_ite_main_area).performClick();
        // A condition that is never true turns settle into a fixed wait of 20 rounds.
        settle(() -> false, 20);
        Intent reader = shadowOf(app).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        // selecting one and deleting it leaves the other
        manager.findViewById(R.id.manage_select).performClick();
        settle(() -> false, 5);
        // In select mode a tap on the row selects it instead of opening it.
        row(list, R.id.doc_download_list_ite_title, "guide.md").performClick();
        manager.findViewById(R.id.doc_download_operation_btn_delete).performClick();
        settle(() -> list.getChildCount() == 1, 100);
        // Deleting removes the record from the service's list as well as from the screen.
        assertEquals(null, downloaded("guide.md"));
        assertEquals("novel.epub", ((DocDownloadAdapter) list.getAdapter()).getData().get(0).getTitle());
    }

    private DocumentRecord record(String pCode, String title, String url) {
        DocumentRecord doc = new DocumentRecord();
        doc.setTitle(title);
        // The format is the text after the last dot, epub for atlas.epub; a title without a dot
        // keeps the whole title, since lastIndexOf gives -1 and substring(0) follows.
        doc.setDocformat(title.substring(title.lastIndexOf('.') + 1));
        doc.setP_code(pCode);
        // The download URL goes into memo.
        doc.setMemo(url);
        return doc;
    }

    @Test
    public void pausedDownloadResumesToTheServersBytes() throws Exception {
        byte[] content = new byte[40000];
        Arrays.fill(content, (byte) 'x');
        String pCode = server.addDocument(token, "0", "atlas.epub", content);
        AtomicReference<String> answer = new AtomicReference<>();
        // The server's answer holds the download URL under data; on failure "{}" ends the wait,
        // and getString below then throws, failing the test.
        DocumentApi.requestDownload(pCode, new ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                answer.set(response);
            }

            @Override
            public void onFailure(Exception e, Request request) {
                answer.set("{}");
            }
        });
        settle(() -> answer.get() != null, 300);
        // as a pause in the middle leaves it: part of the file on disk, the full size recorded
        DocumentRecord doc = record(pCode, "atlas.epub", new JSONObject(answer.get()).getString("data"));
        File file = DownloadDocService.createDownloadFile("atlas.epub");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 15000 of the 40000 bytes are on disk, so 25000 remain for the resume to fetch.
            out.write(content, 0, 15000);
        }
        doc.setFileName(file.getPath());
        // offsetStart is set to 40000, the full length, not to the 15000 bytes written.
        doc.setOffsetStart(content.length);
        DbSessionHelper.getSessionInstance().getDocDownloadDao().save(doc);
        // Saved to the table and added to the service's list, so both the transfer list and
        // finished() see it.
        downloads.getDocList().add(doc);
        // "start all" in the transfer list takes it up again
        DownloadUploadManagerActivity manager = open(DownloadUploadManagerActivity.class, new Intent(app, DownloadUploadManagerActivity.class));
        settle(() -> ((RecyclerView) manager.findViewById(R.id.doc_download_list)).getChildCount() == 1, 100);
        manager.findViewById(R.id.doc_download_operation_all_start).performClick();
        settle(() -> finished("atlas.epub"), 300);

        assertEquals(2, downloaded("atlas.epub").getDownloadState());
        // The resumed file equals the server's 40000 bytes, with nothing doubled or lost.
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void failedDownloadTellsTheUserAndStaysUnfinished() throws Exception {
        // No document was added under the code "missing", so fetching this URL fails.
        downloads.addDownload(record("missing", "lost.epub", server.getBaseUrl() + "file/missing/lost.epub"));
        settle(() -> "下载失败，请重试".equals(ShadowToast.getTextOfLatestToast()), 300);

        assertEquals("下载失败，请重试", ShadowToast.getTextOfLatestToast());
        // The record must still be in the service's list, or this call would throw, and its state
        // must not be 2.
        assertNotEquals(2, downloaded("lost.epub").getDownloadState());
    }
}
