/*
 * Checks ViewFileActivity as the target of another app's view intent. open first resolves the
 * intent through the package manager to prove the manifest routes it there, then runs the activity
 * and returns whatever it starts next. setUp grants storage permissions, empties the document
 * record table so dao.count() reflects only the current test, and sets ReaderApp's isClicking flag
 * to false. open sets that flag to false again after every launch, so each launch starts with it
 * cleared. download writes a text file into shared storage's Download folder to play the other
 * app's file.
 */
package com.bravizo.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.bravizo.lib.R;
import com.bravizo.lib.adapter.RecentDocAdapter3;
import com.bravizo.lib.application.DeviceApplication;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.model.db.DocumentRecordDao;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.activity.TxtReaderActivity;
import com.bravizo.reader.util.db.DbSessionHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ViewFileActivityTest {
    private Application app;
    private DocumentRecordDao dao;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Taken from the shared session, so its counts reflect the records the activity wrote.
        dao = DbSessionHelper.getSessionInstance().getDocumentRecordDao();
        dao.deleteAll();
        // cleared by the reader once it has opened a document
        ReaderApp.getInstance().isClicking = false;
    }

    private static File download(String name, String text) throws IOException {
        // Under shared storage, which DeviceApplication mounts before the app starts.
        File f = new File(Environment.getExternalStorageDirectory(), "Download/" + name);
        // Creates the Download folder if it is absent.
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return f;
    }

    /**
     * Another app's "open with": the system picks the activity by the manifest's filter.
     */
    private Intent open(Uri uri, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type);
        // Fails the test if the manifest's filters would route this intent to any other activity.
        assertEquals(ViewFileActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        ViewFileActivity activity = Robolectric.buildActivity(ViewFileActivity.class, intent).setup().get();
        // Runs the work the activity posted to the main looper before its started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ReaderApp.getInstance().isClicking = false;
        // Null if the activity started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void textFileFromAnotherAppIsCopiedAndOpenedInTheReader() throws IOException {
        // Main is created first, so it sits behind the reader and can be checked afterwards.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent reader = open(Uri.fromFile(download("notes.txt", "hello")), "text/plain");
        File copy = new File(Doc88Application.getDocPath(), "notes.txt");
        assertEquals(TxtReaderActivity.class.getName(), reader.getComponent().getClassName());
        // The reader is pointed at the copy in the app's document folder, not at the original in
        // Download.
        assertEquals(copy.getPath(), reader.getData().getPath());
        assertEquals("hello", new String(Files.readAllBytes(copy.toPath())));
        // Exactly one record is stored for the opened document.
        assertEquals(1, dao.count());
        // the main screen behind lists it in 最近 on return
        DeviceApplication.settle(20);
        RecyclerView shelf = main.findViewById(R.id.bookshelf_rv);
        assertEquals("notes.txt", ((RecentDocAdapter3) shelf.getAdapter()).getData().get(0).getFileNameValue());
    }

    @Test
    public void officeFileFromAProviderIsSavedAndShownOnTheBookshelf() throws IOException {
        Uri uri = Uri.parse("content://com.example.files/shared/memo.doc");
        // The shadow resolver serves these bytes for the content URI, playing the providing app.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("memo".getBytes()));
        Intent toMain = open(uri, "application/msword");
        assertEquals("memo", new String(Files.readAllBytes(new File(Doc88Application.getDocPath(), "memo.doc").toPath())));
        // For this office file the started intent carries the do extra that asks main to show
        // recent documents.
        assertEquals(ViewFileActivity.SHOW_RECENT_IN_MAINACTIVITY, toMain.getStringExtra("do"));
        // Main is launched with that very intent, as the system would launch it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView shelf = main.findViewById(R.id.bookshelf_rv);
        assertEquals("memo.doc", ((RecentDocAdapter3) shelf.getAdapter()).getData().get(0).getFileNameValue());
    }

    @Test
    public void fileWithoutExtensionTakesItFromTheTypeAndSameContentIsNotCopiedAgain() throws IOException {
        // The first file has no extension; the text/plain type gives its copy the .txt ending.
        open(Uri.fromFile(download("report", "same")), "text/plain");
        // Same content under a new name: the reader is sent to the earlier copy.
        Intent reader = open(Uri.fromFile(download("again.txt", "same")), "text/plain");
        assertEquals(new File(Doc88Application.getDocPath(), "report.txt").getPath(), reader.getData().getPath());
        // No second copy is written and no second record is stored.
        assertFalse(new File(Doc88Application.getDocPath(), "again.txt").exists());
        assertEquals(1, dao.count());
    }
}
