package com.bravizo.lib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceApplication.class)
public class UploadServiceTest {
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        System.setProperty("daoke.server", server.getBaseUrl());
        app = RuntimeEnvironment.getApplication();
        DocumentRecord2 user = Doc88Application.getCurrentUser();
        user.writePublisher(server.signIn("alice"));
        Doc88Application.applyUser(user);
        app.getSharedPreferences("READER_SETTINGS", 0).edit().putBoolean("READER_LOGIN_STATE", true).commit();
    }

    @After
    public void tearDown() {
        System.clearProperty("daoke.server");
        server.stop();
    }

    private static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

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
        record.setRemoteUrlValue("docx");
        record.setAuthorValue(docx.getPath());
        record.setParentIdValue("");
        record.setModifiedTimeValue(System.currentTimeMillis());
        dao.insert(record);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the main screen has fetched the account's space
        settle(() -> Doc88Application.getCurrentUser().getTotalSpace() > 0);

        new DocumentOpenListener(record, main).onClick(null);
        AtomicReference<DocumentRecord> converted = new AtomicReference<>();
        settle(() -> {
            dao.detachAll();
            converted.set(dao.load(record.getRecordIdValue()));
            return converted.get().getUserIdValue() != null && converted.get().getUserIdValue().length() > 0;
        });

        // the record now carries the server's p_code and p_id, so the next tap reads it online
        assertTrue(converted.get().getUserIdValue().length() > 0);
        assertTrue(converted.get().getItemTypeValue().length() > 0);
    }

    @Test
    public void uploadThatWouldPassTheAccountsSpaceIsRefused() throws Exception {
        DocumentRecord2 user = Doc88Application.getCurrentUser();
        user.writeRating(900);
        user.writePrice(1000);
        AtomicReference<UploadService> bound = new AtomicReference<>();
        Doc88Application.bindUploadService(app, bound::set);
        settle(() -> bound.get() != null);
        UploadService service = bound.get();
        DownloadTask first = new DownloadTask();
        first.setRemoteUrl(file("first.txt", 60).getPath());
        first.setFileSize(60);
        DownloadTask second = new DownloadTask();
        second.setRemoteUrl(file("second.txt", 50).getPath());
        second.setFileSize(50);

        // 900 used + 60 fits in 1000; the queued 60 then counts against the next file
        assertEquals(UploadService.DO_UPLOAD_RESULT_OK, service.uploadFile(first));
        assertEquals(UploadService.DO_UPLOAD_RESULT_OVERFLOW, service.uploadFile(second));
    }
}
