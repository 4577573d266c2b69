/*
 * Exercises the main screen's search tab, the screens it opens and the plus-menu search screen
 * under Robolectric, against a server seeded in setUp with one menu document and twelve reports.
 * setUp also empties the search history and document records, builds the main screen and switches
 * to the search tab, and tearDown destroys it. Searches are typed into the input and fired with
 * the keyboard's search action; results arrive later, so each step waits with settle on a
 * condition before asserting. Helpers read found documents and stored history straight from the
 * adapters and the database.
 */
package com.bravizo.lib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravizo.doc88lib.diyview.DocListView;
import com.bravizo.lib.R;
import com.bravizo.lib.activity.BookListDetailActivity;
import com.bravizo.lib.activity.DaokeSearchActivity;
import com.bravizo.lib.activity.MainActivity;
import com.bravizo.lib.application.DeviceApplication;
import com.bravizo.lib.model.BookInfo;
import com.bravizo.lib.model.DocItem;
import com.bravizo.lib.model.db.SearchHistory;
import com.bravizo.lib.model.db.SearchHistoryDao;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.broadcast.DownloadActions;
import com.bravizo.reader.core.LastPageView;
import com.bravizo.reader.core.ReaderActivity;
import com.bravizo.reader.util.db.DbSessionHelper;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.dradabex.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The search tab of the main screen against the stand-in server: documents page by page, the
 * history kept in the database, opening a found document online, book lists with and without a
 * password, and sharing through the share stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {
    private StandInServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private SearchHistoryDao history;
    /**
     * Code of the twelfth report, added last; it is the first result for the reports and goes into
     * the book lists.
     */
    private String newest;
    /**
     * Code of the menu document, used as the second member of the open book list.
     */
    private String menu;

    @Before
    public void setUp() throws Exception {
        server = DeviceApplication.startServer();
        // All documents are added under this token; the reports go in from 1 to 12, so newest ends
        // holding the code of report 12.
        String token = server.signIn("作者");
        menu = server.addDocument(token, "0", "菜谱.txt", "蒸鱼".getBytes(StandardCharsets.UTF_8));
        for (int i = 1; i <= 12; i++) {
            newest = server.addDocument(token, "0", "年度报告" + i + ".txt", ("第" + i + "份报告").getBytes(StandardCharsets.UTF_8));
        }
        history = DbSessionHelper.getSessionInstance().getSearchHistoryDao();
        // Emptied before the main screen loads them, so each test starts with no history and no
        // document records.
        history.deleteAll();
        DbSessionHelper.getSessionInstance().getDocumentRecordDao().deleteAll();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.findViewById(R.id.main_tab_search).performClick();
        // An always-true condition makes settle run exactly its minimum of five rounds.
        settle(() -> true);
    }

    @After
    public void tearDown() {
        // Takes the main screen through its full shutdown after each test.
        controller.pause().stop().destroy();
    }

    /**
     * Each round idles the main looper by 50 ms and sleeps 20 ms of real time, so work on other
     * threads can finish and its posted results run. The condition reads as (i < 100 && !done) ||
     * i < 5: always five rounds, then until done or 100 rounds, which is 5 s of looper time and
     * about 2 s of real time. It never fails on timeout; the assert after it does.
     */
    static void settle(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean() || i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as an unchecked exception, so callers need no throws
                // clause.
                throw new RuntimeException(e);
            }
        }
    }

    private List<String> found() {
        return found(main);
    }

    private static List<String> found(Activity screen) {
        List<String> names = new ArrayList<>();
        RecyclerView list = screen.findViewById(R.id.daoke_search_doc_list);
        // A screen without the result list gives an empty list, so conditions on it just stay
        // false.
        if (list == null) return names;
        for (Object doc : ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData()) {
            names.add(((DocItem) doc).getName());
        }
        return names;
    }

    private List<String> stored() {
        List<String> texts = new ArrayList<>();
        for (SearchHistory h : history.loadAll()) {
            texts.add(h.getText());
        }
        return texts;
    }

    private void search(String keyword) {
        search(main, keyword);
    }

    /**
     * Sets the keyword and fires the search action on the input itself, as the keyboard's search
     * key would; nothing waits here, so callers settle afterwards.
     */
    private static void search(Activity screen, String keyword) {
        EditText input = screen.findViewById(R.id.search_doc_input);
        input.setText(keyword);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void keywordFindsDocumentsPageByPageKeepsHistoryAndOpensOnline() {
        // A blank keyword stores no history and leaves the book view hidden.
        search("   ");
        assertEquals(List.of(), stored());
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.daoke_search_doc_book_view).getVisibility());

        // Twelve reports match; the first page holds ten, newest first, and the keyword is stored
        // once.
        search("报告");
        settle(() -> found().size() == 10);
        assertEquals(10, found().size());
        assertEquals("年度报告12", found().get(0));
        assertEquals(List.of("报告"), stored());
        // each result is a row of its own height, so several show at once
        RecyclerView list = main.findViewById(R.id.daoke_search_doc_list);
        assertTrue(list.getChildCount() > 1);
        // scrolling to the end of the list loads page two
        list.scrollToPosition(10);
        // Page two adds the remaining two, 12 in all, including report 1.
        settle(() -> found().size() == 12);
        assertEquals(12, found().size());
        assertTrue(found().contains("年度报告1"));

        // The first row has to be laid out again after scrolling back before it can be tapped; it
        // opens the reader with the newest report's code as p_code.
        list.scrollToPosition(0);
        settle(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(newest, reader.getStringExtra("p_code"));

        // a repeated keyword moves to the top of the history instead of standing twice
        search("菜谱");
        // 菜谱 matches only the menu document.
        settle(() -> found().size() == 1);
        search("报告");
        settle(() -> found().size() == 10);
        // cancel goes back to the history, which clearing empties
        main.findViewById(R.id.search_doc_cancel).performClick();
        RecyclerView shown = main.findViewById(R.id.search_doc_history_list);
        List<String> listed = new ArrayList<>();
        for (Object h : ((BaseQuickAdapter<?, ?>) shown.getAdapter()).getData()) {
            listed.add(((SearchHistory) h).getText());
        }
        assertEquals(List.of("报告", "菜谱"), listed);
        // The adapter holds both entries at once, but the rows need a settle to be laid out.
        settle(() -> shown.getChildCount() == 2);
        assertEquals(2, shown.getChildCount());
        // Delete all empties the database and the shown list together.
        main.findViewById(R.id.search_doc_history_delete_all).performClick();
        assertEquals(List.of(), stored());
        assertEquals(0, shown.getAdapter().getItemCount());
    }

    /** Finds book lists by keyword on the book tab and opens the first. */
    private BookListDetailActivity openBookList(String keyword) {
        search(keyword);
        // The search runs on the document tab first; the book tab then shows the book lists for
        // the same keyword.
        main.findViewById(R.id.daoke_search_tab_book_btn).performClick();
        RecyclerView books = main.findViewById(R.id.daoke_search_book_list);
        List<?> found = ((BaseQuickAdapter<?, ?>) books.getAdapter()).getData();
        // Waits until the first book's title contains this keyword, so results of an earlier
        // search don't count, and until a row exists to tap.
        settle(() -> !found.isEmpty() && ((BookInfo) found.get(0)).getTitle().contains(keyword) && books.getChildCount() > 0);
        books.getChildAt(0).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // Built from the intent the tapped row started.
        BookListDetailActivity detail = Robolectric.buildActivity(BookListDetailActivity.class, open).setup().get();
        // A locked list shows a password dialog instead of documents, so either one ends the wait.
        settle(() -> ShadowDialog.getLatestDialog() != null || docCount(detail) > 0);
        return detail;
    }

    private static int docCount(BookListDetailActivity detail) {
        DocListView docs = detail.findViewById(R.id.book_list_detail_doc_list);
        // Zero until the list has an adapter.
        return docs.getAdapter() == null ? 0 : docs.getAdapter().getCount();
    }

    private static void enter(Dialog prompt, String password) {
        ((EditText) prompt.findViewById(R.id.dialog_book_list_password_input)).setText(password);
        prompt.findViewById(R.id.dialog_book_list_password_btn).performClick();
    }

    @Test
    public void bookListsOpenWithTheirPasswordOnly() {
        String token = server.signIn("编者");
        // After the token come the title, the description, the password and the member documents;
        // a null password leaves the list open.
        server.addBookList(token, "公开报告集", "", null, newest, menu);
        // a found document's row lists the other documents of its book list with their page counts
        search("菜谱");
        RecyclerView list = main.findViewById(R.id.daoke_search_doc_list);
        settle(() -> list.findViewHolderForAdapterPosition(0) != null);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // The menu's row names the newest report, the other member of the book list, with its page
        // count of 1.
        assertEquals("年度报告12", ((TextView) row.findViewById(R.id.list_search_side_doc_title_1)).getText().toString());
        assertEquals("1页", ((TextView) row.findViewById(R.id.list_search_side_doc_page_1)).getText().toString());
        // The open list shows both documents without any dialog.
        BookListDetailActivity open = openBookList("公开");
        assertEquals(2, docCount(open));
        assertEquals(null, ShadowDialog.getLatestDialog());

        // A list locked with 1234 holding only the newest report.
        server.addBookList(token, "私密报告集", "内部", "1234", newest);
        BookListDetailActivity locked = openBookList("私密");
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(0, docCount(locked));
        // A wrong password gives the error toast and a new dialog in place of the first, still
        // with no documents; the right one is then typed into that newest dialog.
        enter(prompt, "0000");
        settle(() -> ShadowDialog.getLatestDialog() != prompt);
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(0, docCount(locked));
        enter(ShadowDialog.getLatestDialog(), "1234");
        settle(() -> docCount(locked) > 0);
        assertEquals(1, docCount(locked));
        assertEquals("私密报告集", ((TextView) locked.findViewById(R.id.book_list_detail_title)).getText().toString());
    }

    private String sharedText(Activity from) {
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share goes through the system chooser; the text sits in the intent the chooser
        // wraps.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void bookListAndReaderPageShareThroughTheShareSheet() {
        // The id returned here is part of the page link that is shared.
        String id = server.addBookList(server.signIn("编者"), "公开报告集", "各年的报告", null, newest);
        BookListDetailActivity detail = openBookList("公开");
        detail.findViewById(R.id.book_list_detail_share).performClick();
        // The share options open in a popup window, and its WeChat entry is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_share_weixin).performClick();
        settle(() -> "WEIXIN 分享成功啦".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("WEIXIN 分享成功啦", ShadowToast.getTextOfLatestToast());
        // The text is title, description and link on three lines.
        assertEquals("公开报告集\n各年的报告\nhttps://www.reader.example/b-" + id + ".html", sharedText(detail));

        // the reader's last page hands its share to the main screen, with the document's code
        LastPageView last = new LastPageView(main);
        // The arguments are the link, the page text, null, the title and the extraction code; the
        // shared text puts the title first, then the code, two spaces and the page text, then the
        // link.
        last.showShareLink("https://www.bookshare.example/app/book-7", "第一页", null, "年度报告", "8888");
        last.findViewById(com.doc88reader.R.id.popup_share_qq).performClick();
        settle(() -> "QQ 分享成功啦".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("年度报告\n提取密码：8888  第一页\nhttps://www.bookshare.example/app/book-7", sharedText(main));

        // a passage chosen in the text reader is shared as a card drawn over that reader
        ReaderApp.getInstance().setCallback(main);
        main.sendBroadcast(new Intent(DownloadActions.DOC_READER_SHARE_TXT_STRING)
                .putExtra("title", "菜谱").putExtra("content", "清蒸鱼").putExtra("format", "txt"));
        settle(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_share_weixin).performClick();
        settle(() -> "WEIXIN 分享成功啦".equals(ShadowToast.getTextOfLatestToast()));
        // A txt passage is shared as its title and content on two lines.
        assertEquals("菜谱\n清蒸鱼", sharedText(main));
    }

    @Test
    public void plusMenuWebSearchHasItsOwnResults() {
        // Ten results are left on the main screen first, to check that the other search screen
        // keeps its own.
        search("报告");
        settle(() -> found().size() == 10);
        main.findViewById(R.id.main_tab_bookshelf).performClick();
        main.findViewById(R.id.bookshelf_add_btn).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.daokehd_recent_doc88).performClick();
        // The main screen is paused and stopped before the search screen is built, as it would be
        // when covered.
        controller.pause().stop();
        ActivityController<DaokeSearchActivity> web = Robolectric.buildActivity(DaokeSearchActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        search(web.get(), "菜谱");
        settle(() -> found(web.get()).size() == 1);
        assertEquals(List.of("菜谱"), found(web.get()));
        // The main screen still holds its ten results.
        assertEquals(10, found().size());

        // back on the main screen its search tab takes the searches again
        web.get().findViewById(R.id.search_doc_cancel).performClick();
        web.pause().stop().destroy();
        // The main screen is restarted only after the search screen is destroyed, then its search
        // tab is selected again.
        controller.restart().resume();
        main.findViewById(R.id.main_tab_search).performClick();
        search("年度报告1");
        // 年度报告1 matches reports 1, 10, 11 and 12 by substring, so four results.
        settle(() -> found().size() == 4);
        assertEquals(4, found().size());
    }
}
