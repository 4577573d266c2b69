package com.bravizo.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.bravizo.lib.application.DeviceApplication;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.model.db.DocumentRecord;
import com.bravizo.reader.activity.TxtReaderActivity;
import com.bravizo.reader.util.db.DbSessionHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceApplication.class)
public class ViewFileActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private Intent open(Uri uri, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type);
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        System.out.println("RESOLVED " + (info == null ? null : info.activityInfo.name));
        ViewFileActivity activity = Robolectric.buildActivity(ViewFileActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("NEXT " + next + " " + (next == null ? "" : next.getData()));
        System.out.println("DOCS " + Arrays.toString(new File(Doc88Application.getDocPath()).list()));
        for (DocumentRecord r : DbSessionHelper.getSessionInstance().getDocumentRecordDao().loadAll()) {
            System.out.println("REC " + r.getFileNameValue() + " " + r.getAuthorValue() + " " + r.getRemoteUrlValue());
        }
        return next;
    }

    @Test
    public void fileUri() throws IOException {
        File f = new File(Environment.getExternalStorageDirectory(), "Download/notes.txt");
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write("hello");
        }
        open(Uri.fromFile(f), "text/plain");
        open(Uri.fromFile(f), "text/plain");
    }

    @Test
    public void contentUri() {
        Uri uri = Uri.parse("content://com.example.files/shared/memo.txt");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("memo".getBytes()));
        open(uri, "text/plain");
    }
}
