/*
 * Drives the bookshelf screen of MainActivity under Robolectric, with records written straight
 * into the DocumentRecord table and checked against the names in the list's adapter. setUp empties
 * the table, writes three records with distinct open times, posts a RecentDocsEvent and settles,
 * so every test starts from the same three rows. Each test then taps buttons and dialog options
 * through tap and compares shown() after each step.
 */
package com.bravizo.lib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bravizo.lib.R;
import com.bravizo.lib.activity.MainActivity;
import com.bravizo.lib.adapter.RecentDocAdapter3;
import com.bravizo.lib.application.DeviceApplication;
import com.bravizo.lib.model.db.DocumentRecord;
import com.bravizo.lib.model.db.DocumentRecordDao;
import com.bravizo.lib.model.eventbus.RecentDocsEvent;
import com.bravizo.reader.util.db.DbSessionHelper;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookshelfFragmentTest {
    private MainActivity main;
    private DocumentRecordDao dao;
    /**
     * The file behind c.pdf, kept so the delete test can check that it is still on disk.
     */
    private File local;

    @Before
    public void setUp() throws IOException {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dao = DbSessionHelper.getSessionInstance().getDocumentRecordDao();
        // Only the three records below may be on the shelf; a row left by another test would
        // change every expected list.
        dao.deleteAll();
        // recorded as opened, as the import and the document opener do: a.txt last, c.pdf first,
        // b.doc only in the cloud box (no file on the device)
        record("a.txt", "txt", 3000, file("a.txt"), "");
        // An empty path with a cloud id; recordWhoseFileIsGoneLeavesTheShelf expects this row to
        // stay although it has no file.
        record("b.doc", "doc", 2000, "", "42");
        local = new File(file("c.pdf"));
        record("c.pdf", "pdf", 1000, local.getPath(), "");
        // The shelf learns of the new rows through the event bus, and the settle lets them reach
        // the adapter before any test reads shown().
        EventBus.getDefault().post(new RecentDocsEvent(RecentDocsEvent.RECENT_INSERT, null));
        DeviceApplication.settle(20);
    }

    /**
     * Creates an empty file of that name in the app's files directory and returns its path; the
     * file's content plays no part in the checks.
     */
    private String file(String name) throws IOException {
        File f = new File(main.getFilesDir(), name);
        new FileOutputStream(f).close();
        return f.getPath();
    }

    /**
     * The values go through these setters: format through setRemoteUrlValue, open time through
     * setModifiedTimeValue, path through setAuthorValue and cloud id through setLocalPathValue;
     * the order and filters the tests expect follow from these fields.
     */
    private void record(String name, String format, long openTime, String path, String cloudId) {
        DocumentRecord doc = new DocumentRecord();
        doc.setFileNameValue(name);
        doc.setRemoteUrlValue(format);
        doc.setModifiedTimeValue(openTime);
        doc.setAuthorValue(path);
        doc.setLocalPathValue(cloudId);
        dao.insert(doc);
    }

    /**
     * Reads names from the adapter's data rather than the laid-out rows, so rows off screen count
     * too; the cast fails if the list holds another adapter type.
     */
    private List<String> shown() {
        RecyclerView list = main.findViewById(R.id.bookshelf_rv);
        List<String> names = new ArrayList<>();
        for (DocumentRecord doc : ((RecentDocAdapter3) list.getAdapter()).getData()) {
            names.add(doc.getFileNameValue());
        }
        return names;
    }

    /**
     * Returns Robolectric's latest dialog, which is one from an earlier tap if this click opened
     * none.
     */
    private Dialog tap(int buttonId) {
        main.findViewById(buttonId).performClick();
        DeviceApplication.settle(20);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void openedDocumentsShowNewestFirstAndSortByName() {
        // Open times 3000, 2000 and 1000 put a.txt first and c.pdf last before any sort is chosen.
        assertEquals(List.of("a.txt", "b.doc", "c.pdf"), shown());
        Dialog sort = tap(R.id.bookshelf_sort_btn);
        // The first tap on the name option gives reverse name order and the second gives a to c;
        // the date option likewise starts newest first, then flips to oldest first.
        sort.findViewById(R.id.daokehd_docs_sort_by_ci).performClick();
        assertEquals(List.of("c.pdf", "b.doc", "a.txt"), shown());
        sort.findViewById(R.id.daokehd_docs_sort_by_ci).performClick();
        assertEquals(List.of("a.txt", "b.doc", "c.pdf"), shown());
        sort.findViewById(R.id.daokehd_docs_sort_by_date).performClick();
        assertEquals(List.of("a.txt", "b.doc", "c.pdf"), shown());
        sort.findViewById(R.id.daokehd_docs_sort_by_date).performClick();
        assertEquals(List.of("c.pdf", "b.doc", "a.txt"), shown());
    }

    @Test
    public void eachViewModeShowsOnlyItsOwnPartOfTheRows() {
        for (int mode : new int[]{R.id.daokehd_mode_list, R.id.daokehd_mode_cover, R.id.daokehd_mode_thumb}) {
            tap(R.id.bookshelf_mode_btn).findViewById(mode).performClick();
            DeviceApplication.settle(5);
            RecyclerView list = main.findViewById(R.id.bookshelf_rv);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                View listPart = row.findViewById(R.id.recent_doc_include_list_inflate);
                // A part counts as visible by a non-zero laid-out width, and each row must show
                // only the part of the chosen mode.
                assertEquals(mode == R.id.daokehd_mode_thumb, row.findViewById(R.id.recent_doc_thumb_layout).getWidth() > 0);
                assertEquals(mode == R.id.daokehd_mode_cover, row.findViewById(R.id.recent_doc_cover).getWidth() > 0);
                // The list part may be absent from a row, so null counts as not shown.
                assertEquals(mode == R.id.daokehd_mode_list, listPart != null && listPart.isShown());
            }
        }
    }

    @Test
    public void openingADocumentRecordsTheReadTime() {
        RecyclerView list = main.findViewById(R.id.bookshelf_rv);
        // Child 2 is c.pdf, the oldest; opening it gives it a read time newer than 3000, so it
        // moves to the front while the other two keep their order.
        list.getChildAt(2).findViewById(R.id.recent_doc_thumb).performClick();
        DeviceApplication.settle(20);
        assertEquals(List.of("c.pdf", "a.txt", "b.doc"), shown());
    }

    @Test
    public void filtersByFormatAndBySource() {
        Dialog format = tap(R.id.bookshelf_format_btn);
        format.findViewById(R.id.daokehd_docs_format_pdf).performClick();
        // pdf and txt are chosen together and applied with the filter button, which drops b.doc.
        format.findViewById(R.id.daokehd_docs_format_txt).performClick();
        format.findViewById(R.id.daokehd_format_filter_btn).performClick();
        assertEquals(List.of("a.txt", "c.pdf"), shown());

        Dialog type = tap(R.id.bookshelf_type_filter_btn);
        type.findViewById(R.id.daokehd_docs_type_filter_local).performClick();
        assertEquals(List.of("a.txt", "c.pdf"), shown());
        type = tap(R.id.bookshelf_type_filter_btn);
        type.findViewById(R.id.daokehd_docs_type_filter_cloud).performClick();
        // The cloud source would leave only b.doc, which the pdf and txt filter has already
        // removed, so the list is empty.
        assertEquals(List.of(), shown());

        format = tap(R.id.bookshelf_format_btn);
        // Widening the format to all while the cloud source stays chosen brings back b.doc alone.
        format.findViewById(R.id.daokehd_docs_format_all).performClick();
        format.findViewById(R.id.daokehd_format_filter_btn).performClick();
        assertEquals(List.of("b.doc"), shown());
    }

    @Test
    public void selectedDocumentsAreRemovedFromShelfButNotFromDevice() {
        tap(R.id.bookshelf_select_btn);
        RecyclerView list = main.findViewById(R.id.bookshelf_rv);
        // Child 2 is c.pdf, the record with a file on disk.
        list.getChildAt(2).findViewById(R.id.recent_doc_thumb).performClick();
        Dialog confirm = tap(R.id.bookshelf_selected_delete);
        confirm.findViewById(R.id.daokehd_docs_delete_confir).performClick();
        DeviceApplication.settle(20);
        assertEquals(List.of("a.txt", "b.doc"), shown());
        // The record is removed from the table as well, leaving two, while the file checked next
        // stays on the device.
        assertEquals(2, dao.queryBuilder().list().size());
        assertTrue(local.exists());
    }

    @Test
    public void recordWhoseFileIsGoneLeavesTheShelf() {
        // Removing a.txt's file leaves its record behind; refreshData then drops the record whose
        // path no longer exists, while b.doc, which never had a file, stays.
        new File(main.getFilesDir(), "a.txt").delete();
        BookshelfFragment.getInstance().refreshData();
        DeviceApplication.settle(20);
        assertEquals(List.of("b.doc", "c.pdf"), shown());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bookshelf_rv).getVisibility());
    }
}
