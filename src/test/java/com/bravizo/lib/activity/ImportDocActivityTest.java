/*
 * Drives the local-document import screen end to end under Robolectric. Each test opens the
 * bookshelf, taps its "+" menu's import entry and starts the screen from the intent that tap
 * recorded. setUp clears the document table and the shared scan cache, then lays down a fixed tree
 * on emulated external storage: a text file, a hidden text file, an epub, a picture and a two-page
 * PDF. Tests tap views, let the main looper run through DeviceApplication.settleUntil, and check
 * the rows shown, the bookshelf adapter's data and the DocumentRecord rows. tearDown destroys
 * whichever controller the field holds, so a test that replaces the screen must keep the field
 * pointing at the live one.
 */
package com.bravizo.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravizo.doc88lib.util.FileMd5Utils;
import com.bravizo.lib.application.DeviceApplication;
import com.bravizo.lib.R;
import com.bravizo.lib.adapter.FileListAdapter;
import com.bravizo.lib.adapter.RecentDocAdapter3;
import com.bravizo.lib.fragment.AutoScanFragment;
import com.bravizo.lib.listener.DocumentOpenListener;
import com.bravizo.lib.model.ScanCache;
import com.bravizo.lib.model.db.DocumentRecord;
import com.bravizo.lib.model.db.DocumentRecordDao;
import com.bravizo.lib.popup.ExtendOperationPopupWindow;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.util.db.DbSessionHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import org.greenrobot.greendao.database.Database;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ImportDocActivityTest {
    private MainActivity main;
    /**
     * Replaced by openImporter and by tests that reopen the screen; tearDown destroys only the
     * controller held here.
     */
    private ActivityController<ImportDocActivity> controller;
    private ImportDocActivity importer;
    private DocumentRecordDao dao;
    private File sd;

    @Before
    public void setUp() throws Exception {
        // Both storage permissions are granted before any activity is built, so the screens start
        // with access to the files made below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dao = DbSessionHelper.getSessionInstance().getDocumentRecordDao();
        // Emptied so that the shelf and the record counts asserted later reflect only what each
        // test imports.
        dao.deleteAll();
        // what the scan has seen lives as long as the app's process; each test starts afresh
        AutoScanFragment.scanCache = new ScanCache();
        sd = Environment.getExternalStorageDirectory();
        file("Documents/a.txt");
        // A dot-prefixed name, which the scan test expects to be left out.
        file("Documents/.hidden.txt");
        file("Download/c.epub");
        // A picture, which the scan test also expects to be left out.
        file("Pictures/d.jpg");
        // A real two-page PDF written with iText; the scan test later expects its record to have
        // generate type 2 and a cover file on disk.
        Document pdf = new Document();
        PdfWriter.getInstance(pdf, new FileOutputStream(file("Documents/b.pdf")));
        pdf.open();
        pdf.add(new Paragraph("page 1"));
        pdf.newPage();
        pdf.add(new Paragraph("page 2"));
        pdf.close();
        // The bookshelf must exist first, because the import entry is reached from its menu and
        // shelf() reads its list.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openImporter();
    }

    private void openImporter() {
        controller = importerAsked().setup();
        importer = controller.get();
    }

    /** The bookshelf's "+" menu asks for the import screen. */
    private ActivityController<ImportDocActivity> importerAsked() {
        // The click records a started intent on main's shadow, and the screen is built from
        // exactly that intent rather than a hand-made one.
        new ExtendOperationPopupWindow(main).getContentView().findViewById(R.id.daokehd_recent_import_local_doc).performClick();
        // getNextStartedActivity consumes the intent, so every new screen needs a fresh click.
        return Robolectric.buildActivity(ImportDocActivity.class, shadowOf(main).getNextStartedActivity());
    }

    @After
    public void tearDown() {
        // leaving the screen drops its tab fragments
        controller.pause().stop().destroy();
    }

    /**
     * Creates an empty file at name under external storage, making any missing parent folders, and
     * returns it so a caller can write into it.
     */
    private File file(String name) throws Exception {
        File f = new File(sd, name);
        f.getParentFile().mkdirs();
        new FileOutputStream(f).close();
        return f;
    }

    /**
     * Titles of the rows currently laid out, in screen order; only attached children are counted,
     * so a row scrolled off screen would not appear.
     */
    private static List<String> rows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.boxfile_ite_title)).getText().toString());
        }
        return names;
    }

    /**
     * For a name that is not shown, indexOf gives -1, getChildAt returns null and the click
     * throws; otherwise 100 ms of main-looper time is allowed to pass after the click.
     */
    private void tapRow(RecyclerView list, String name) {
        list.getChildAt(rows(list).indexOf(name)).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Sorted into a TreeSet so list order does not matter; two records with the same name collapse
     * into one entry.
     */
    private TreeSet<String> shelf() {
        RecyclerView list = main.findViewById(R.id.bookshelf_rv);
        TreeSet<String> names = new TreeSet<>();
        for (DocumentRecord doc : ((RecentDocAdapter3) list.getAdapter()).getData()) {
            names.add(doc.getFileNameValue());
        }
        return names;
    }

    @Test
    public void scanListsDocumentsByExtensionAndImportsTheChosenOnes() {
        // The scan runs asynchronously, so the wait polls until the list is visible and holds
        // three rows.
        importer.findViewById(R.id.add_doc_fro_local_auto_scan_btn).performClick();
        RecyclerView list = importer.findViewById(R.id.add_doc_fro_local_scan_list);
        DeviceApplication.settleUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 3);
        // no picture, no hidden file; pdf before epub before txt
        assertEquals(List.of("b.pdf", "c.epub", "a.txt"), rows(list));
        // These two taps select two of the three files, which the button's label then counts.
        tapRow(list, "b.pdf");
        tapRow(list, "a.txt");
        TextView importButton = importer.findViewById(R.id.add_doc_fro_local_import_btn);
        assertTrue(importButton.isShown());
        assertEquals("开始导入（已选2）", importButton.getText().toString());
        importButton.performClick();
        // The screen finishes first and the shelf reloads afterwards, so there are two separate
        // waits.
        DeviceApplication.settleUntil(importer::isFinishing);
        DeviceApplication.settleUntil(() -> shelf().size() == 2);
        assertEquals(new TreeSet<>(List.of("a.txt", "b.pdf")), shelf());
        // unique() throws if the import wrote more than one record for b.pdf.
        DocumentRecord pdf = dao.queryBuilder().where(DocumentRecordDao.Properties.fileName.eq("b.pdf")).unique();
        // The PDF's record must carry generate type 2 and a cover path that names an existing
        // file.
        assertEquals(2, pdf.getGenerateTypeValue());
        assertTrue(new File(pdf.getCoverUrlValue()).isFile());
    }

    @Test
    public void scanTappedBeforeItsAnimationHasLoadedStillScans() {
        // The screen from setUp is destroyed and rebuilt without visible(), so image loading can
        // be paused before the view is shown.
        controller.pause().stop().destroy();
        controller = importerAsked().create().start().postCreate(null).resume();
        importer = controller.get();
        // the animated image is still loading when the user taps
        RequestManager images = Glide.with(importer);
        // Idling lets the pending work of creating the screen run before requests are paused.
        shadowOf(Looper.getMainLooper()).idle();
        images.pauseRequests();
        // The view is attached only now, while Glide's requests are paused, so the animated image
        // cannot arrive.
        controller.visible();
        ImageView image = importer.findViewById(R.id.add_doc_fro_local_auto_scan_img);
        // This checks the precondition that the image view does not yet hold a GifDrawable when
        // the scan button is tapped.
        assertFalse(image.getDrawable() instanceof GifDrawable);
        importer.findViewById(R.id.add_doc_fro_local_auto_scan_btn).performClick();
        // Requests resume only after the tap; the test passes only if the scan still fills the
        // list with the three files.
        images.resumeRequests();
        RecyclerView list = importer.findViewById(R.id.add_doc_fro_local_scan_list);
        DeviceApplication.settleUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 3);
    }

    @Test
    public void aRescanFindsANewFileInAKnownSubfolderAndKeepsTheEarlierOnes() throws Exception {
        // A file one folder below Documents is scanned along with the others, which makes four
        // items.
        file("Documents/notes/e.md");
        importer.findViewById(R.id.add_doc_fro_local_auto_scan_btn).performClick();
        RecyclerView list = importer.findViewById(R.id.add_doc_fro_local_scan_list);
        DeviceApplication.settleUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 4);
        // Closing the screen keeps AutoScanFragment.scanCache, which is reset only in setUp, so
        // the second scan runs over the first scan's cache.
        controller.pause().stop().destroy();
        // saved later into the subfolder, which changes that folder and not its parent
        file("Documents/notes/f.txt");
        openImporter();
        RecyclerView again = importer.findViewById(R.id.add_doc_fro_local_scan_list);
        // Two settle rounds let the new screen finish starting before the scan button is tapped.
        DeviceApplication.settle(2);
        importer.findViewById(R.id.add_doc_fro_local_auto_scan_btn).performClick();
        DeviceApplication.settleUntil(() -> again.getVisibility() == View.VISIBLE);
        TreeSet<String> found = new TreeSet<>();
        // Reads the adapter's data rather than the laid-out rows, so files off screen are counted
        // too.
        for (File f : ((FileListAdapter) again.getAdapter()).getData()) {
            found.add(f.getName());
        }
        // Five names: the four from the first scan plus f.txt, which is found even though only the
        // subfolder changed.
        assertEquals(new TreeSet<>(List.of("a.txt", "b.pdf", "c.epub", "e.md", "f.txt")), found);
    }

    @Test
    public void aCancelledImportLeavesTheRemainingFilesOut() throws Exception {
        // With five more text files there are 3 + 5 = 8 scannable documents, the item count waited
        // for below.
        for (int i = 0; i < 5; i++) {
            file("Documents/more" + i + ".txt");
        }
        importer.findViewById(R.id.add_doc_fro_local_auto_scan_btn).performClick();
        RecyclerView list = importer.findViewById(R.id.add_doc_fro_local_scan_list);
        DeviceApplication.settleUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 8);
        importer.findViewById(R.id.import_doc_select_all).performClick();
        // the database is busy, so the import waits at its first file while the user cancels
        Database db = DbSessionHelper.getSessionInstance().getDatabase();
        // The transaction is ended only after the cancel is confirmed, so at most the file waiting
        // at the database can still be written.
        db.beginTransaction();
        importer.findViewById(R.id.add_doc_fro_local_import_btn).performClick();
        importer.findViewById(R.id.import_doc_progressing_layout).performClick();
        importer.findViewById(R.id.import_doc_cancel_confir_O000000O0O000OO0).performClick();
        db.endTransaction();
        // Twenty settle rounds give the import time to stop; one record is allowed for the file
        // that was already waiting.
        DeviceApplication.settle(20);
        assertTrue(dao.count() <= 1);
    }

    @Test
    public void aPermissionRequestCancelledWithEmptyAnswersClosesTheScreen() {
        // Request code 1 with empty permission and result arrays; the screen must finish rather
        // than fail on the empty arrays.
        importer.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(importer.isFinishing());
    }

    @Test
    public void folderBrowserShowsEmptyFoldersAndImportsAChosenFile() {
        TextView selectAll = importer.findViewById(R.id.import_doc_select_all);
        ((android.view.ViewGroup) importer.findViewById(R.id.import_doc_sliding_tab)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = importer.findViewById(R.id.add_doc_fro_local_index_list);
        // The root lists all three folders in name order, including Pictures.
        assertEquals(List.of("Documents", "Download", "Pictures"), rows(list));
        tapRow(list, "Pictures");
        // Pictures holds only d.jpg, which is not listed, so the folder opens with no rows.
        assertEquals(List.of(), rows(list));
        // With nothing to choose, select-all is hidden; back then returns to the root.
        assertEquals(View.GONE, selectAll.getVisibility());
        importer.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tapRow(list, "Documents");
        assertEquals(List.of("a.txt", "b.pdf"), rows(list));
        assertEquals(View.VISIBLE, selectAll.getVisibility());
        // A single tap on a file in the browser shows a confirm dialog instead of just selecting
        // the file.
        tapRow(list, "a.txt");
        View confirm = importer.findViewById(R.id.dialog_import_doc_confirm);
        assertTrue(confirm.isShown());
        confirm.performClick();
        DeviceApplication.settleUntil(importer::isFinishing);
        DeviceApplication.settleUntil(() -> shelf().size() == 1);
        assertEquals(new TreeSet<>(List.of("a.txt")), shelf());
    }

    @Test
    public void importingAFileAgainKeepsOneRecord() throws Exception {
        File txt = new File(sd, "Documents/a.txt");
        // The same File is imported twice directly, without the UI.
        importer.importFile(txt);
        importer.importFile(txt);
        // The count is by path, so a second import must not have added a row.
        assertEquals(1, dao.queryBuilder().where(DocumentRecordDao.Properties.filePath.eq(txt.getPath())).count());
        // opened, the book is keyed by its file's md5
        ReaderApp.getInstance().isClicking = false;
        new DocumentOpenListener(dao.queryBuilder().where(DocumentRecordDao.Properties.filePath.eq(txt.getPath())).unique(), main).onClick(null);
        // The md5 extra on the reader intent must equal FileMd5Utils' digest of the file.
        assertEquals(FileMd5Utils.getFileMD5String(txt), shadowOf(main).getNextStartedActivity().getStringExtra("md5"));
    }
}
