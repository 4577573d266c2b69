package com.bravizo.lib.api.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bravizo.doc88lib.util.Base64Util;
import com.bravizo.lib.application.DeviceApplication;
import com.bravizo.lib.model.DocItem;
import com.bravizo.lib.model.db.DownloadTask;
import com.bravizo.lib.parser.DocumentParser;
import com.bravizo.reader.util.http.ResultCallback;
import com.dradabex.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Request;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cloud box and upload calls as the app makes them, answered by the stand-in server that the
 * daoke.server setting points every request at.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiManagerTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = DeviceApplication.startServer();
        DeviceApplication.signIn(server.signIn("alice"));
    }

    /**
     * Up to 500 rounds of idling the main looper and sleeping 20 ms, about 10 s in all. If no
     * answer comes it returns null, and the caller's JSON parse then fails.
     */
    static String await(AtomicReference<String> answer) throws InterruptedException {
        for (int i = 0; i < 500 && answer.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return answer.get();
    }

    static ApiCallback<String> into(final AtomicReference<String> answer) {
        return new ApiCallback<String>() {
            @Override
            public void onSuccess(String s) {
                answer.set(s);
            }

            @Override
            public void onFailure(Throwable e) {
                // The failure text is not JSON, so a failed call shows up as a parse error in the
                // test that awaited it.
                answer.set("failed: " + e);
            }
        };
    }

    private List<DocItem> listRoot() throws Exception {
        AtomicReference<String> listed = new AtomicReference<>();
        // "0" is the same parent id that insertBoxDir and insertBoxFile are given below, so this
        // lists what they filed.
        ApiManager.getInstance().getBoxFiles("0", into(listed));
        return DocumentParser.parseFolderItems(new String(Base64Util.decode(await(listed))));
    }

    @Test
    public void madeFolderIsListedInTheBox() throws Exception {
        AtomicReference<String> made = new AtomicReference<>();
        ApiManager.getInstance().insertBoxDir("Papers", "0", into(made));
        // A result of 0 is what this test takes as success.
        assertEquals(0, new JSONObject(await(made)).getInt("result"));

        List<DocItem> items = listRoot();
        assertEquals(1, items.size());
        assertEquals("Papers", items.get(0).getName());
        assertEquals("1", items.get(0).getType());
    }

    @Test
    public void uploadedFileIsStoredOnceAndFiledInTheBox() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("quarterly report".getBytes("UTF-8"));
        }
        AtomicReference<String> key = new AtomicReference<>();
        ApiManager.getInstance().getUploadKey(into(key));
        // This one key is passed to both the check and the upload.
        String uploadKey = new JSONObject(await(key)).getString("uploadkey");
        AtomicReference<String> check = new AtomicReference<>();
        ApiManager.getInstance().uploadDocCheck(file, uploadKey, into(check));
        // Type 0 comes back for bytes the server does not hold yet; the same check after the
        // upload gives 1.
        assertEquals(0, new JSONObject(await(check)).getInt("type"));

        DownloadTask task = new DownloadTask();
        // The upload task carries the local file's path in its remote URL field.
        task.setRemoteUrl(file.getPath());
        final AtomicReference<String> uploaded = new AtomicReference<>();
        ApiManager.createUploadCall(task, uploadKey, true, new ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                uploaded.set(response);
            }

            @Override
            public void onFailure(Exception e, Request request) {
                uploaded.set("failed: " + e);
            }
        });
        JSONObject upload = new JSONObject(await(uploaded));
        assertEquals(0, upload.getInt("result"));
        AtomicReference<String> inserted = new AtomicReference<>();
        // The upload's p_code, the extension and the file length as text file the stored bytes
        // into folder "0" under the given name.
        ApiManager.getInstance().insertBoxFile("report.txt", upload.getString("p_code"), "txt", "0", "" + file.length(), into(inserted));
        assertEquals(0, new JSONObject(await(inserted)).getInt("result"));

        List<DocItem> items = listRoot();
        assertEquals(1, items.size());
        assertEquals(upload.getString("p_code"), items.get(0).getP_code());
        // The size comes back as the same string the insert sent.
        assertEquals("" + file.length(), items.get(0).getP_file_size());
        // the same bytes again are already on the server: no second upload
        AtomicReference<String> again = new AtomicReference<>();
        ApiManager.getInstance().uploadDocCheck(file, uploadKey, into(again));
        assertEquals(1, new JSONObject(await(again)).getInt("type"));
    }
}
