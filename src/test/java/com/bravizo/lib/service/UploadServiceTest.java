/*
 * Robolectric tests that run UploadService and the open listener against the server from
 * DeviceApplication.startServer, signed in as one account before each test. Each test writes a
 * file into the app's files folder or sets the account's numbers, then taps or binds the code
 * under test. It then waits with DeviceApplication.settleUntil until the database row or the
 * DownloadTask shows the outcome, because the server's answers arrive later. The upload tests both
 * wait for a retry count of 2, which they treat as the file being filed, so no late answer reaches
 * the next test.
 */
package com.bravizo.lib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bravizo.doc88lib.util.FileMd5Utils;
import com.bravizo.lib.activity.MainActivity;
import com.bravizo.lib.application.DeviceApplication;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.listener.DocumentOpenListener;
import com.bravizo.lib.model.db.DocumentRecord;
import com.bravizo.lib.model.db.DocumentRecord2;
import com.bravizo.lib.model.db.DocumentRecordDao;
import com.bravizo.lib.model.db.DownloadTask;
import com.bravizo.reader.util.db.DbSessionHelper;
import com.dradabex.server.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = DeviceApplication.startServer();
        app = RuntimeEnvironment.getApplication();
        // Signing in after the server is up gives every test a current user whose token the server
        // accepts.
        DeviceApplication.signIn(server.signIn("alice"));
    }

    /**
     * Writes size zero bytes under name, replacing any earlier file; all-zero content keeps the
     * file's first bytes equal to the zeros the resume test sends by hand.
     */
    private File file(String name, int size) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    @Test
    public void localOfficeFileIsConvertedOnTheServerBeforeItOpens() throws Exception {
        File docx = new File(app.getFilesDir(), "report.docx");
        try (FileOutputStream out = new FileOutputStream(docx)) {
            out.write("PK word document".getBytes(StandardCharsets.UTF_8));
        }
        DocumentRecordDao dao = DbSessionHelper.getSessionInstance().getDocumentRecordDao();
        DocumentRecord record = new DocumentRecord();
        record.setFileNameValue("report.docx");
        // The extension goes into the remote URL value and the file's path into the author value;
        // the user id value stays unset, so the wait below ends only once the conversion has
        // written it.
        record.setRemoteUrlValue("docx");
        record.setAuthorValue(docx.getPath());
        record.setParentIdValue("");
        record.setModifiedTimeValue(System.currentTimeMillis());
        dao.insert(record);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the main screen has fetched the account's space
        DeviceApplication.settleUntil(() -> Doc88Application.getCurrentUser().getTotalSpace() > 0);

        // The tap is simulated by calling onClick directly with a null view.
        new DocumentOpenListener(record, main).onClick(null);
        AtomicReference<DocumentRecord> converted = new AtomicReference<>();
        DeviceApplication.settleUntil(() -> {
            // detachAll drops the entities the DAO session holds, so load rebuilds the record from
            // the row the conversion wrote instead of returning the test's own instance.
            dao.detachAll();
            converted.set(dao.load(record.getRecordIdValue()));
            return converted.get().getUserIdValue() != null && converted.get().getUserIdValue().length() > 0;
        });

        // the record now carries the server's p_code and p_id, so the next tap reads it online
        assertTrue(converted.get().getUserIdValue().length() > 0);
        assertTrue(converted.get().getItemTypeValue().length() > 0);
    }

    @Test
    public void brokenOffUploadResumesFromTheServersOffset() throws Exception {
        File file = file("atlas.txt", 30000);
        // an earlier try of this user broke off after its first 10000 bytes
        String token = Doc88Application.getCurrentUser().readPublisher();
        // A fresh upload key for this token lets the hand-built request below get past the
        // server's key check.
        String key = new JSONObject(new String(new URL(server.getBaseUrl() + "api/client_api2.php?act=get_upload_key&token="
                + token).openStream().readAllBytes())).getString("uploadkey");
        // The md5 covers all 30000 bytes, so the server can tie the later upload of the same file
        // to this broken-off try.
        URL url = new URL(server.getBaseUrl() + "u.do?ce=0&fn=atlas.txt&clientFileSize=30000&token=" + token + "&uploadkey=" + key
                + "&md5=" + FileMd5Utils.getFileMD5String(file));
        // A raw socket lets the request stop part way through its body, which a URL connection
        // would not.
        try (Socket socket = new Socket(url.getHost(), url.getPort())) {
            String part = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"atlas.txt\"\r\n\r\n";
            // The declared Content-Length of 40000 is more than the part header plus the 10000
            // bytes sent, so when output is shut down the server sees the body end early and keeps
            // only what arrived.
            socket.getOutputStream().write(("POST " + url.getFile() + " HTTP/1.1\r\nHost: " + url.getAuthority()
                    + "\r\nContent-Type: multipart/form-data; boundary=b\r\nContent-Length: 40000\r\n\r\n" + part).getBytes());
            socket.getOutputStream().write(new byte[10000]);
            socket.shutdownOutput();
            // Reading one byte blocks until the server answers or closes, so the partial upload is
            // on record before the service starts.
            socket.getInputStream().read();
        }
        // Read the same way as the quota test, this sets the account's space to 100000, enough
        // room for the 30000-byte file.
        Doc88Application.getCurrentUser().writePrice(100000);
        AtomicReference<UploadService> bound = new AtomicReference<>();
        // The service arrives through a callback, so the test polls until it is set.
        Doc88Application.bindUploadService(app, bound::set);
        DeviceApplication.settleUntil(() -> bound.get() != null);
        DownloadTask task = new DownloadTask();
        task.setTitle("atlas.txt");
        task.setCategory("txt");
        task.setThumbnailUrl(""); // the box's top folder
        task.setRemoteUrl(file.getPath());
        task.setFileSize(file.length());

        assertEquals(UploadService.DO_UPLOAD_RESULT_OK, bound.get().uploadFile(task));
        // finished once the box has filed it (its answer comes on the main thread)
        DeviceApplication.settleUntil(() -> task.getRetryCount() == 2);
        assertEquals(100, task.getState());
        // The start time holds the offset the upload resumed from: the 10000 bytes the broken-off
        // try delivered, not 0.
        assertEquals(10000, task.getStartTime());
    }

    @Test
    public void uploadThatWouldPassTheAccountsSpaceIsRefused() throws Exception {
        DocumentRecord2 user = Doc88Application.getCurrentUser();
        user.writeRating(900);
        user.writePrice(1000);
        AtomicReference<UploadService> bound = new AtomicReference<>();
        Doc88Application.bindUploadService(app, bound::set);
        DeviceApplication.settleUntil(() -> bound.get() != null);
        UploadService service = bound.get();
        DownloadTask first = new DownloadTask();
        first.setTitle("first.txt");
        first.setCategory("txt");
        first.setThumbnailUrl("");
        first.setRemoteUrl(file("first.txt", 60).getPath());
        first.setFileSize(60);
        DownloadTask second = new DownloadTask();
        second.setRemoteUrl(file("second.txt", 50).getPath());
        second.setFileSize(50);

        // 900 used + 60 fits in 1000; the queued 60 then counts against the next file
        assertEquals(UploadService.DO_UPLOAD_RESULT_OK, service.uploadFile(first));
        // For the second file 900 + 60 + 50 = 1010, past 1000, so it is refused.
        assertEquals(UploadService.DO_UPLOAD_RESULT_OVERFLOW, service.uploadFile(second));
        // the accepted file is uploaded and filed before the test ends, so no answer of it
        // reaches the start of the next test
        DeviceApplication.settleUntil(() -> first.getRetryCount() == 2);
    }
}
