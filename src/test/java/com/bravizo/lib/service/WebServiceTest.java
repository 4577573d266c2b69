package com.bravizo.lib.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bravizo.lib.R;
import com.bravizo.lib.activity.MainActivity;
import com.bravizo.lib.adapter.RecentDocAdapter3;
import com.bravizo.lib.application.DeviceApplication;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.model.db.DocumentRecord;
import com.bravizo.reader.util.db.DbSessionHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * PC transfer: the computer's browser posts files to the WebService the "+" menu starts.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    /**
     * Held so tearDown can destroy the service the test started; null when a test started none.
     */
    private ServiceController<WebService> service;

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    private void start(Intent intent) {
        // startCommand(0, 1) delivers the intent after create, with no flags and start id 1.
        service = Robolectric.buildService(WebService.class, intent).create().startCommand(0, 1);
    }

    /** Posts the given parts as multipart/form-data; a part is {field name, file name or null, content}. */
    private static String post(Object[]... parts) throws Exception {
        String boundary = "----formboundary7MA4YWxk";
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + WebService.PORT + "/upload").openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = conn.getOutputStream()) {
            for (Object[] part : parts) {
                // A part with a file name gets a filename attribute and an octet-stream content
                // type; a part whose name is null is sent as a plain form field.
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part[0] + "\""
                        + (part[1] != null ? "; filename=\"" + part[1] + "\"\r\nContent-Type: application/octet-stream" : "")
                        + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write((byte[]) part[2]);
                // This CRLF belongs to the next delimiter, not to the content, so a receiver that
                // kept it would add two bytes to every file.
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            // The trailing two dashes mark the closing delimiter that ends the body.
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // Asking for the response code sends the request and waits for the answer; anything but
        // 200 fails the test.
        assertEquals(200, conn.getResponseCode());
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            in.transferTo(page);
        }
        return page.toString("UTF-8");
    }

    @Test
    public void fileSentFromTheComputerJoinsTheShelf() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Emptying the records first makes the received file the only entry the shelf can show.
        DbSessionHelper.getSessionInstance().getDocumentRecordDao().deleteAll();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bookshelf_add_btn).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.daokehd_recent_pc_transfer).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_pc_transfer_open_btn).performClick();
        // The dialog's open button only asks for the service; running the started intent here is
        // what brings the server up.
        start(shadowOf(app).getNextStartedService());

        byte[] content = "%PDF-1.4 minutes of the meeting".getBytes(StandardCharsets.UTF_8);
        post(new Object[]{"file", "minutes.pdf", content});
        // Gives the service and the shelf time to take in the file before the checks.
        DeviceApplication.settle(20);

        File received = new File(Doc88Application.getDocPath(), "minutes.pdf");
        assertArrayEquals(content, Files.readAllBytes(received.toPath()));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_pc_transfer_detail_list_parent).getVisibility());
        List<String> shelf = new ArrayList<>();
        RecyclerView list = main.findViewById(R.id.bookshelf_rv);
        // The shelf's entries keep the file path in their author value, so the collected values
        // are compared with the one saved path.
        for (DocumentRecord doc : ((RecentDocAdapter3) list.getAdapter()).getData()) {
            shelf.add(doc.getAuthorValue());
        }
        assertEquals(List.of(received.getPath()), shelf);
    }

    @Test
    public void eachFilePartIsSavedByteForByteAndOtherFieldsAreSkipped() throws Exception {
        start(new Intent(RuntimeEnvironment.getApplication(), WebService.class));
        // content that starts like the delimiter without being it
        byte[] tricky = "line\r\n--\r\n----formboundary7MA4\r\nend\r".getBytes(StandardCharsets.UTF_8);
        // Byte i*31 cycles through all 256 values, and 70000 exceeds 65536, so the content cannot
        // arrive in a single read of 64 KiB or less.
        byte[] second = new byte[70000];
        for (int i = 0; i < second.length; i++) {
            second[i] = (byte) (i * 31);
        }
        // The first part has no file name, so it is a form field the service must skip.
        String page = post(new Object[]{"note", null, "not a file".getBytes(StandardCharsets.UTF_8)},
                new Object[]{"file", "C:\\Users\\me\\tricky.txt", tricky},
                new Object[]{"file", "data.bin", second});

        // Only the part after the last backslash of the Windows-style name is used as the saved
        // file name.
        assertArrayEquals(tricky, Files.readAllBytes(new File(Doc88Application.getDocPath(), "tricky.txt").toPath()));
        assertArrayEquals(second, Files.readAllBytes(new File(Doc88Application.getDocPath(), "data.bin").toPath()));
        assertFalse(new File(Doc88Application.getDocPath(), "note").exists());
        // the answer is the upload page again, for the next file
        assertTrue(page.contains("multipart/form-data"));
    }
}
