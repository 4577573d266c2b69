package com.bravizo.lib.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bravizo.lib.R;
import com.bravizo.lib.adapter.DocUploadAdapter;
import com.bravizo.lib.adapter.FileListAdapter2;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.application.DeviceApplication;
import com.bravizo.lib.model.DocItem;
import com.bravizo.lib.model.db.DownloadTask;
import com.bravizo.reader.api.DocumentApi;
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
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Upload from the cloud box's upload button: local files are chosen, a folder is picked and the
 * upload service sends them to the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadWaitingListActivityTest {
    private StandInServer server;
    private Application app;
    /**
     * Every controller built by open, in opening order; tearDown walks it so no activity is left
     * running into the next test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private MainActivity main;
    /**
     * The intent main started for a result, kept so the same intent can be passed to receiveResult
     * when the upload screen finishes.
     */
    private Intent uploadIntent;

    @Before
    public void setUp() throws Exception {
        // The server must be running before signing in, because the token passed to signIn is the
        // one it issues.
        server = DeviceApplication.startServer();
        app = RuntimeEnvironment.getApplication();
        DeviceApplication.signIn(server.signIn("alice"));
        // the user has given the app access to all its files
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs the create, start, resume and visible steps, so the returned activity
        // already has its views laid out.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            // Each activity is taken back down through pause, stop and destroy so its lifecycle is
            // completed before the next test.
            controller.pause().stop().destroy();
        }
    }

    private static File sdFile(String name, byte[] content) throws Exception {
        // Written to the directory the app's storage helper reports, which is where the local file
        // page is expected to list it.
        File file = new File(Doc88Application.getSDDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    /** Opens the upload screen from the cloud tab and its local file list. */
    private UploadWaitingListActivity openLocalFiles() throws Exception {
        main = open(MainActivity.class, null);
        main.findViewById(R.id.main_tab_cloud).performClick();
        main.findViewById(R.id.daokehd_upload_btn).performClick();
        // The upload button starts the upload screen for a result; Robolectric only records that
        // intent, so it is taken from the shadow and opened by hand.
        uploadIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        UploadWaitingListActivity upload = open(UploadWaitingListActivity.class, uploadIntent);
        upload.findViewById(R.id.waiting_for_uploading_add_layout).performClick();
        // The chooser's pager appears only after the add layout's click is handled, so the test
        // waits for it before using it.
        DeviceApplication.settleUntil(() -> upload.findViewById(R.id.choose_upload_doc_pager) != null);
        ((ViewPager) upload.findViewById(R.id.choose_upload_doc_pager)).setCurrentItem(1);
        // 20 rounds of 50 ms give the list time to load and lay out its rows.
        DeviceApplication.settle(20);
        return upload;
    }

    private static void tapFile(UploadWaitingListActivity upload, String name) {
        RecyclerView list = upload.findViewById(R.id.add_doc_fro_local_index_list);
        // Only rows currently laid out are children, so a file below the visible rows would not be
        // found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.boxfile_ite_title)).getText().toString())) {
                row.findViewById(R.id.recent_doc_list_select_front).performClick();
                return;
            }
        }
        // Reaching here means no laid-out row showed that title.
        throw new AssertionError(name + " not listed");
    }

    private static byte[] download(String pCode) throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        // On failure the reference gets "failed", which is not JSON, so the parse below throws and
        // the test fails there.
        DocumentApi.requestDownload(pCode, new ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                answer.set(response);
            }

            @Override
            public void onFailure(Exception e, Request request) {
                answer.set("failed");
            }
        });
        DeviceApplication.settleUntil(() -> answer.get() != null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The answer is JSON whose data field is a URL; the document's bytes are read straight
        // from it.
        try (InputStream in = new URL(new JSONObject(answer.get()).getString("data")).openStream()) {
            in.transferTo(bytes);
        }
        return bytes.toByteArray();
    }

    @Test
    public void chosenFilesAreUploadedIntoTheBoxAndListedAsFinished() throws Exception {
        // Two small files with different contents, so the byte comparison below can tell them
        // apart.
        byte[] notes = "notes of the first lecture".getBytes(StandardCharsets.UTF_8);
        byte[] slides = "%PDF-1.4 slides".getBytes(StandardCharsets.UTF_8);
        sdFile("notes.txt", notes);
        sdFile("slides.pdf", slides);
        UploadWaitingListActivity upload = openLocalFiles();
        tapFile(upload, "notes.txt");
        tapFile(upload, "slides.pdf");
        upload.findViewById(R.id.add_doc_fro_local_add_btn).performClick();
        // The add button hands both selections to the waiting list; the count reaches 2 only once
        // both are taken.
        DeviceApplication.settleUntil(() -> upload.getDocuments().size() == 2);
        // With documents waiting, the add prompt is hidden.
        assertEquals(View.GONE, upload.findViewById(R.id.waiting_for_uploading_add_layout).getVisibility());
        upload.findViewById(R.id.upload_waiting_list_choose_path_btn).performClick();
        DeviceApplication.settle(20);
        // Confirming the path starts the upload; the files are then looked for in the box list
        // that main shows.
        upload.findViewById(R.id.choose_path_confir_000OOO0O00OO0O0O).performClick();
        RecyclerView box = main.findViewById(R.id.daokehd_docs_rv);
        List<String> listed = new ArrayList<>();
        // The list is rebuilt on each round because the adapter's data changes as the uploads
        // finish; the wait ends at two entries.
        DeviceApplication.settleUntil(() -> {
            listed.clear();
            for (DocItem item : ((FileListAdapter2) box.getAdapter()).getData()) {
                listed.add(item.getName());
            }
            return listed.size() == 2;
        });
        assertTrue(listed.toString(), listed.contains("notes.txt") && listed.contains("slides.pdf"));
        for (DocItem item : ((FileListAdapter2) box.getAdapter()).getData()) {
            // Each listed item's p_code is downloaded, and its bytes must equal those of the local
            // file with the same name.
            assertArrayEquals(item.getName().equals("notes.txt") ? notes : slides, download(item.getP_code()));
        }

        // the result screen lists each file
        DeviceApplication.settle(5);
        assertEquals(2, ((RecyclerView) upload.findViewById(R.id.upload_result_list)).getChildCount());
        // "view" on the result leads to the transfer list, whose upload tab lists both as finished
        upload.findViewById(R.id.upload_result_botto_view).performClick();
        // The result code is asserted and then handed to main unchanged, and main is expected to
        // start the transfer manager in response.
        assertEquals(108, shadowOf(upload).getResultCode());
        shadowOf(main).receiveResult(uploadIntent, 108, null);
        DownloadUploadManagerActivity manager = open(DownloadUploadManagerActivity.class, shadowOf(main).getNextStartedActivity());
        DeviceApplication.settleUntil(() -> ((RecyclerView) manager.findViewById(R.id.doc_upload_list)).getAdapter() != null);
        List<String> finished = new ArrayList<>();
        for (DownloadTask task : ((DocUploadAdapter) ((RecyclerView) manager.findViewById(R.id.doc_upload_list)).getAdapter()).getData()) {
            // Only tasks whose retry count is 2 are counted as finished here.
            if (task.getRetryCount() == 2) {
                // The task's remote URL holds the local path, so its last name part is the file
                // name.
                finished.add(new File(task.getRemoteUrl()).getName());
            }
        }
        assertTrue(finished.toString(), finished.contains("notes.txt") && finished.contains("slides.pdf"));
    }

    @Test
    public void fileOverTheSizeLimitIsNotTaken() throws Exception {
        File big = new File(Doc88Application.getSDDir(), "scan.pdf");
        try (RandomAccessFile out = new RandomAccessFile(big, "rw")) {
            // setLength makes a file of 62,914,560 bytes without writing any content.
            out.setLength(60L * 1024 * 1024);
        }
        UploadWaitingListActivity upload = openLocalFiles();
        tapFile(upload, "scan.pdf");
        // Tapping it shows a toast that starts with the app's size-limit message instead of
        // selecting the file.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("上传文件大小不能超过"));
        upload.findViewById(R.id.add_doc_fro_local_add_btn).performClick();
        DeviceApplication.settle(20);
        // Nothing was selected, so the add button leaves the waiting list empty.
        assertEquals(0, upload.getDocuments().size());
    }
}
