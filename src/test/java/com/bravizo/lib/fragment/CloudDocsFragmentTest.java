package com.bravizo.lib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravizo.lib.R;
import com.bravizo.lib.activity.DirSelectActivity;
import com.bravizo.lib.activity.MainActivity;
import com.bravizo.lib.activity.MyBoughtDocActivity;
import com.bravizo.lib.activity.RecycleBinActivity;
import com.bravizo.lib.application.DeviceApplication;
import com.bravizo.lib.model.db.DocumentRecord;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.core.ReaderActivity;
import com.bravizo.reader.util.db.DbSessionHelper;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.dradabex.server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The cloud box tab, the recycle bin and the bought documents, from the main screen after a
 * WeChat sign-in, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudDocsFragmentTest {
    private StandInServer server;
    private String token;
    private MainActivity main;
    /**
     * The code the server gave report.pdf; opening it or its copy must hand this same code to the
     * reader.
     */
    private String reportCode;

    @Before
    public void setUp() throws Exception {
        // A new server per test, with alice signed in and the three files added before the screen
        // is built.
        server = DeviceApplication.startServer();
        token = server.signIn("alice");
        server.addDocument(token, "0", "notes.txt", "notes".getBytes());
        reportCode = server.addDocument(token, "0", "report.pdf", "report".getBytes());
        server.addDocument(token, "0", "Budget.xls", "budget".getBytes());
        // Set false on the ReaderApp instance before the screen is built, so each test starts with
        // it cleared.
        ReaderApp.getInstance().isClicking = false;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceApplication.settle(30);
        // the answer of the sign-in as the WeChat callback hands it on
        main.sendBroadcast(new Intent("com.bravizo.daoke.WEIXINLOGIN").putExtra("success", 1)
                .putExtra("response", "{\"result\":\"0\",\"m_id\":\"alice\",\"token\":\"" + token + "\"}"));
        // The broadcast above carries result "0", alice's id and the token the server issued, so
        // the cloud tab is opened with that session.
        click(main, R.id.main_tab_cloud);
    }

    /** Each sort tap refetches the folder; a slow machine may need more than one settle for it. */
    private void settleUntilShown(List<String> expected) {
        // At most 20 rounds of settle(30), stopping as soon as the rows match; it never fails by
        // itself, the assert that follows does.
        for (int i = 0; i < 20 && !shown().equals(expected); i++) {
            DeviceApplication.settle(30);
        }
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        DeviceApplication.settle(30);
    }

    /**
     * Serves any list whose adapter is a BaseQuickAdapter of DocItem: the cloud list, the picker,
     * the recycle bin and the bought list.
     */
    private static List<String> names(Activity activity, int listId) {
        List<String> names = new ArrayList<>();
        for (Object item : ((BaseQuickAdapter<?, ?>) ((RecyclerView) activity.findViewById(listId)).getAdapter()).getData()) {
            names.add(((com.bravizo.lib.model.DocItem) item).getName());
        }
        return names;
    }

    private List<String> shown() {
        return names(main, R.id.daokehd_docs_rv);
    }

    /** The rows shown, whatever order equal upload times left them in. */
    private List<String> shownSet() {
        // Case-insensitive, so Books, Budget.xls, notes.txt, Papers, report.pdf, where plain
        // String order would put both capitalised names first.
        List<String> names = shown();
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    private View row(Activity activity, int listId, String name) {
        RecyclerView list = activity.findViewById(listId);
        // Only laid-out children are searched, by the text of their title view; a row off screen
        // is not found, and the error then lists the adapter's names.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.boxfile_ite_title)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(name + " not in " + names(activity, listId));
    }

    private void tapRow(Activity activity, int listId, String name) {
        // The info area opens a file or folder, or toggles the row when select mode is on.
        row(activity, listId, name).findViewById(R.id.boxfile_ite_info_parent).performClick();
        DeviceApplication.settle(30);
    }

    /**
     * Returns the dialog so a test can change a rejected name and confirm again in the same
     * dialog.
     */
    private Dialog newFolder(String name) {
        click(main, R.id.docs_new_folder);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText(name);
        dialog.findViewById(R.id.positiveButton).performClick();
        DeviceApplication.settle(30);
        return dialog;
    }

    /** Moves or copies the rows into the folder through the picker. */
    private void sendTo(int button, String folder, String... names) {
        select(names);
        click(main, button);
        // Robolectric records the started picker rather than launching it, so the picker is built
        // here from that intent.
        Intent pick = shadowOf(main).getNextStartedActivity();
        DirSelectActivity picker = Robolectric.buildActivity(DirSelectActivity.class, pick).setup().get();
        DeviceApplication.settle(30);
        tapRow(picker, R.id.choose_path_list, folder);
        click(picker, R.id.choose_path_confirm);
        // Choosing a folder and confirming must finish the picker.
        assertTrue(picker.isFinishing());
    }

    /** A long press starts select mode with its row, taps add the others. */
    private void select(String... names) {
        // names must hold at least one entry; names[0] is long-pressed to enter select mode.
        row(main, R.id.daokehd_docs_rv, names[0]).findViewById(R.id.boxfile_ite_info_parent).performLongClick();
        DeviceApplication.settle(30);
        for (int i = 1; i < names.length; i++) {
            tapRow(main, R.id.daokehd_docs_rv, names[i]);
        }
    }

    private void delete(String... names) {
        select(names);
        click(main, R.id.daokehd_docs_selected_delete_layout);
        click(main, R.id.daokehd_docs_delete_confir_text);
        // Leaves select mode, so the next select starts again with a long press.
        click(main, R.id.daokehd_docs_select_finish);
    }

    private <T extends Activity> T openFromPersonal(int entry, Class<T> type) {
        // Checks which activity the entry asked for before building it from the same intent.
        click(main, R.id.main_tab_personal);
        click(main, entry);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, next).setup().get();
        DeviceApplication.settle(30);
        return activity;
    }

    @Test
    public void foldersAreMadeFilesRenamedMovedCopiedDeletedAndOpened() {
        // Only the three uploaded files, no folders yet.
        assertEquals(3, shown().size());
        // a name must not be empty nor hold a character a file name can't
        Dialog dialog = newFolder("  ");
        assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
        // A second confirm while the blank name is still in the field, before it is replaced by
        // a/b.
        dialog.findViewById(R.id.positiveButton).performClick();
        ((EditText) dialog.findViewById(R.id.input)).setText("a/b");
        dialog.findViewById(R.id.positiveButton).performClick();
        DeviceApplication.settle(30);
        assertEquals(main.getString(R.string.rename_valid_char), ShadowToast.getTextOfLatestToast());
        // Neither rejected name made a folder.
        assertEquals(3, shown().size());
        newFolder("Papers");
        newFolder("Books");
        // Two folders beside the three files; shownSet ignores the order the rows came back in.
        assertEquals(List.of("Books", "Budget.xls", "notes.txt", "Papers", "report.pdf"), shownSet());

        View notes = row(main, R.id.daokehd_docs_rv, "notes.txt");
        notes.findViewById(R.id.right_menu_ite2_rename).performClick();
        EditText input = notes.findViewById(R.id.recent_doc_list_rename_input);
        // The rename field shows the name without its extension, and the extension is kept, so
        // "summary" becomes summary.txt.
        assertEquals("notes", input.getText().toString());
        input.setText("summary");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        DeviceApplication.settle(30);
        assertTrue(shown().contains("summary.txt"));

        // Moving takes summary.txt out of the top level, copying leaves report.pdf in place, and
        // deleting drops Budget.xls.
        sendTo(R.id.daokehd_docs_selected_move_to, "Papers", "summary.txt");
        sendTo(R.id.daokehd_docs_selected_copy_to, "Books", "report.pdf");
        delete("Budget.xls");
        assertEquals(List.of("Books", "Papers", "report.pdf"), shownSet());
        tapRow(main, R.id.daokehd_docs_rv, "Books");
        // Books holds only the copy of report.pdf.
        assertEquals(List.of("report.pdf"), shown());
        tapRow(main, R.id.daokehd_docs_rv, "report.pdf");
        Intent read = shadowOf(main).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), read.getComponent().getClassName());
        // The copy opens with reportCode, the same code as the original.
        assertEquals(reportCode, read.getStringExtra("p_code"));
        // Back from inside Books returns to the top level, where Papers can be tapped.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        DeviceApplication.settle(30);
        tapRow(main, R.id.daokehd_docs_rv, "Papers");
        assertEquals(List.of("summary.txt"), shown());
    }

    @Test
    public void recycleBinRestoresOneAndPurgesAnother() {
        // Two files go to the bin and one stays in the box.
        delete("notes.txt", "report.pdf");
        assertEquals(List.of("Budget.xls"), shown());
        RecycleBinActivity bin = openFromPersonal(R.id.personal_recycle_bin, RecycleBinActivity.class);
        assertEquals(2, names(bin, R.id.my_recycle_bin_list).size());

        tapRow(bin, R.id.my_recycle_bin_list, "notes.txt");
        // Tapping a bin row and confirming restores it, leaving report.pdf alone in the bin.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        DeviceApplication.settle(30);
        assertEquals(List.of("report.pdf"), names(bin, R.id.my_recycle_bin_list));

        click(bin, R.id.recycle_bin_select);
        tapRow(bin, R.id.my_recycle_bin_list, "report.pdf");
        click(bin, R.id.recycle_bin_delete);
        // After select, tap and delete, the dialog's negative button removes report.pdf from the
        // bin for good, and no_document_view then shows.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        DeviceApplication.settle(30);
        assertEquals(List.of(), names(bin, R.id.my_recycle_bin_list));
        assertEquals(View.VISIBLE, bin.findViewById(R.id.no_document_view).getVisibility());
        // notes.txt is back beside Budget.xls, and report.pdf is in neither list.
        assertEquals(List.of("Budget.xls", "notes.txt"), shownSet());
    }

    @Test
    public void boughtDocumentsAreListedAndOpen() {
        // manual.pdf is uploaded by bob and reaches alice only through the purchase.
        String manual = server.addDocument(server.signIn("bob"), "0", "manual.pdf", "manual".getBytes());
        server.addPurchase(token, manual);
        MyBoughtDocActivity bought = openFromPersonal(R.id.personal_my_bought, MyBoughtDocActivity.class);
        assertEquals(List.of("manual.pdf"), names(bought, R.id.my_bought_doc_list));
        tapRow(bought, R.id.my_bought_doc_list, "manual.pdf");
        Intent read = shadowOf(bought).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), read.getComponent().getClassName());
        // The reader gets the code of bob's upload.
        assertEquals(manual, read.getStringExtra("p_code"));
    }

    @Test
    public void aFilesDetailsOpenItsInfo() {
        View details = row(main, R.id.daokehd_docs_rv, "report.pdf").findViewById(R.id.boxfile_ite_op_parent);
        // A non-zero width shows the details area is laid out on the row before it is clicked.
        assertTrue(details.getWidth() > 0);
        details.performClick();
        // The details open in a popup window, not a dialog, so they are read from the
        // application's latest popup.
        View info = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("report.pdf", ((TextView) info.findViewById(R.id.popup_doc_info_name_txt)).getText().toString());
    }

    @Test
    public void aSearchedFileDeletedFromItsInfoLeavesTheList() {
        // the user searches for Budget, deletes it from its info, then searches again and clears the search
        click(main, R.id.daokehd_docs_search_btn);
        EditText search = main.findViewById(R.id.daokehd_docs_search_input);
        // Bud matches Budget.xls only.
        search.setText("Bud");
        DeviceApplication.settle(30);
        row(main, R.id.daokehd_docs_rv, "Budget.xls").findViewById(R.id.boxfile_ite_op_parent).performClick();
        View info = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        info.findViewById(R.id.popup_doc_info_delete).performClick();
        info.findViewById(R.id.popup_doc_info_delete_confirm).performClick();
        DeviceApplication.settle(30);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // The deleted file leaves the filtered list at once.
        assertEquals(List.of(), shown());
        search.setText("B");
        // B would match Budget.xls and nothing else, so an empty list shows the file is gone.
        assertEquals(List.of(), shown());
        search.setText("");
        DeviceApplication.settle(30);
        // Clearing the search brings back the two remaining files.
        assertEquals(List.of("notes.txt", "report.pdf"), shownSet());
    }

    @Test
    public void sortsByNameWithFoldersFirstEitherWay() throws InterruptedException {
        // A folder named Zeta shows that folders stay first even when their name would sort last.
        newFolder("Zeta");
        click(main, R.id.docs_sort_btn);
        View sort = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        sort.findViewById(R.id.daokehd_docs_sort_by_ci).performClick();
        // Ascending by name without regard to case, Budget.xls, notes.txt, report.pdf, with Zeta
        // kept on top.
        settleUntilShown(List.of("Zeta", "Budget.xls", "notes.txt", "report.pdf"));
        assertEquals(List.of("Zeta", "Budget.xls", "notes.txt", "report.pdf"), shown());
        assertEquals("字母顺序", ((TextView) sort.findViewById(R.id.daokehd_docs_sort_by_ci_state_txt)).getText().toString());
        Thread.sleep(500); // the option drops a repeat tap within 500 ms
        sort.findViewById(R.id.daokehd_docs_sort_by_ci).performClick();
        // The second tap reverses the files only; the folder stays first.
        settleUntilShown(List.of("Zeta", "report.pdf", "notes.txt", "Budget.xls"));
        assertEquals(List.of("Zeta", "report.pdf", "notes.txt", "Budget.xls"), shown());
        assertEquals("字母逆序", ((TextView) sort.findViewById(R.id.daokehd_docs_sort_by_ci_state_txt)).getText().toString());
    }

    @Test
    public void filtersByFormatBySourceAndByName() {
        // report.pdf was opened and kept on this device
        DocumentRecord kept = new DocumentRecord();
        // A record with report.pdf's code and a path on the device makes that cloud file count as
        // kept locally.
        kept.setPaperCodeValue(reportCode);
        kept.setFilePath("/sdcard/report.pdf");
        kept.setFileType("pdf");
        DbSessionHelper.getSessionInstance().getDocumentRecordDao().insert(kept);
        // The folder Papers shows that folders drop out under a format filter.
        newFolder("Papers");

        click(main, R.id.docs_format_btn);
        View format = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        format.findViewById(R.id.daokehd_docs_format_pdf).performClick();
        format.findViewById(R.id.daokehd_docs_format_xls).performClick();
        // Tapping the popup's parent closes it and applies pdf and xls, so notes.txt and Papers
        // leave.
        format.findViewById(R.id.popup_docs_format_parent).performClick();
        assertEquals(List.of("Budget.xls", "report.pdf"), shownSet());

        click(main, R.id.docs_type_filter_btn);
        View type = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        type.findViewById(R.id.daokehd_docs_type_filter_local).performClick();
        DeviceApplication.settle(30);
        // Only report.pdf has a local record.
        assertEquals(List.of("report.pdf"), shown());
        type.findViewById(R.id.daokehd_docs_type_filter_cloud).performClick();
        // With the cloud source the list holds all three files, notes.txt included, and still no
        // folder.
        assertEquals(List.of("Budget.xls", "notes.txt", "report.pdf"), shownSet());

        click(main, R.id.daokehd_docs_search_btn);
        ((EditText) main.findViewById(R.id.daokehd_docs_search_input)).setText("ot");
        // ot matches notes.txt by a part of its name.
        assertEquals(List.of("notes.txt"), shown());
        ((EditText) main.findViewById(R.id.daokehd_docs_search_input)).setText("BUD");
        // The upper-case BUD matches no row, whereas Bud matched Budget.xls in the search test.
        assertEquals(List.of(), shown());
    }
}
