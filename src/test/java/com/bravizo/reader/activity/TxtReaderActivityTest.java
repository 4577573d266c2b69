/*
 * Drives TxtReaderActivity the way the app does. setUp starts the server through
 * DeviceApplication, grants permissions and builds a MainActivity. open() stores a DocumentRecord,
 * taps it through DocumentOpenListener, builds the reader from the intent that MainActivity
 * started, and waits until lines are shown and page states are saved. The helpers read the
 * reader's curLines and fields directly. Work runs on background threads and as posted tasks, so
 * settle() alternates real sleeps with idling the main looper. Only one reader may be open at a
 * time: each test destroys it before reopening, and clears the field once it is destroyed so
 * tearDown skips it.
 */
package com.bravizo.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravizo.lib.activity.MainActivity;
import com.bravizo.lib.application.DeviceApplication;
import com.bravizo.lib.listener.DocumentOpenListener;
import com.bravizo.lib.model.db.DocumentRecord;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.broadcast.DownloadActions;
import com.bravizo.reader.diyview.TextLineView;
import com.bravizo.reader.model.PageBlock;
import com.bravizo.reader.model.ReaderState;
import com.bravizo.reader.model.db.TxtStateDao;
import com.bravizo.reader.util.db.DbSessionHelper;
import com.doc88reader.R;
import com.dradabex.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Reading a TXT book as the lists open it: its charset found, its chapters and pages built by the
 * index service, then paging, the chapter list, bookmarks, search, font size, reading aloud,
 * sharing a selection, the menu, and the vertical list with its auto scroll.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TxtReaderActivityTest {
    private StandInServer server;
    private Application app;
    private MainActivity main;
    /**
     * The reader now open; a test sets this to null after destroying the reader itself, so that
     * tearDown does not destroy it a second time.
     */
    private ActivityController<TxtReaderActivity> reader;

    @Before
    public void setUp() throws Exception {
        server = DeviceApplication.startServer();
        app = RuntimeEnvironment.getApplication();
        // With these granted up front the reader asks for nothing on opening; the second test
        // refuses one of them and gets a permission prompt instead.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        // The activity DocumentOpenListener starts the reader from; open() reads the intents it
        // started.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (reader != null) {
            reader.pause().stop().destroy();
        }
    }

    @Test
    public void readsATxtBook() throws Exception {
        // a GBK book shows its own text
        open(book("gbk.txt", "GBK"));
        // The first line is the same as that of the UTF-8 book below, so the text must have been
        // read in its actual charset.
        assertEquals("第1章 山行", shown().get(0));
        // The first reader is closed before the second opens, so only one is ever live.
        reader.pause().stop().destroy();
        settle();

        File book = book("utf8.txt", "UTF-8");
        open(book);
        TxtReaderActivity txt = reader.get();
        assertEquals("第1章 山行", shown().get(0));
        assertTrue(shown().get(1).startsWith("正文1段0"));

        // paging forward and back
        String firstPage = String.join("", shown());
        txt.findViewById(R.id.pageNext).performClick();
        settle();
        String secondPage = String.join("", shown());
        assertNotEquals(firstPage, secondPage);
        txt.findViewById(R.id.pagePrevious).performClick();
        settle();
        // Going back gives exactly the same lines, so page breaks are rebuilt the same way each
        // time.
        assertEquals(firstPage, String.join("", shown()));

        // the chapter list turns to the chosen chapter
        click(txt, "目录");
        // The chapter list is started for a result. Robolectric only records the intent, so the
        // list activity is built from that intent by hand.
        Intent marks = shadowOf(txt).getNextStartedActivityForResult().intent;
        ActivityController<MarkTxtPagerActivity> list = Robolectric.buildActivity(MarkTxtPagerActivity.class, marks).setup();
        settle();
        RecyclerView chapters = list.get().findViewById(R.id.reader_index_list);
        // One item per chapter, three in all, as book() writes them.
        assertEquals(3, chapters.getAdapter().getItemCount());
        chapters.findViewHolderForAdapterPosition(2).itemView.performClick();
        // This delivers the list's result code and intent to the reader, as the system would on
        // returning; position 2 was the third chapter.
        shadowOf(txt).receiveResult(marks, shadowOf(list.get()).getResultCode(), shadowOf(list.get()).getResultIntent());
        settle();
        assertEquals("第3章 江流", shown().get(0));

        // a bookmark is kept and found again after reopening
        txt.findViewById(R.id.doc_reader_mark_daoke).performClick();
        assertEquals("添加书签", ShadowToast.getTextOfLatestToast());
        reader.pause().stop().destroy();
        // The new activity replaces txt, and it must find both the saved position and the
        // bookmark.
        open(book);
        txt = reader.get();
        assertEquals("第3章 江流", shown().get(0));
        assertTrue(txt.isMarked());

        // search finds a word in another chapter; a blank keyword finds nothing
        View pages = txt.findViewById(R.id.txt_reader_container);
        // A down and an up at the same centre point make a tap on the page area before the search
        // entry is looked for.
        touch(pages, MotionEvent.ACTION_DOWN, pages.getWidth() / 2f, pages.getHeight() / 2f);
        touch(pages, MotionEvent.ACTION_UP, pages.getWidth() / 2f, pages.getHeight() / 2f);
        settle();
        click(txt, "搜索");
        EditText keyword = txt.findViewById(R.id.searchText);
        keyword.setText("正文2段7");
        // The keyword is in chapter 2 while the reader shows chapter 3, so the search has to move
        // to another chapter.
        txt.findViewById(R.id.searchForward).performClick();
        settle();
        assertTrue(String.join("", shown()).contains("正文2段7"));
        ViewGroup layers = (ViewGroup) pages;
        // The last child of the page container is expected to be a TextLineView holding at least
        // one line after a hit.
        assertTrue(((TextLineView) layers.getChildAt(layers.getChildCount() - 1)).getLines().size() > 0);
        String found = String.join("", shown());
        keyword.setText("  ");
        // the keyboard's key sends the action the field asks for
        keyword.onEditorAction(keyword.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
        settle();
        assertEquals("请输入关键字后，再进行查询", ShadowToast.getTextOfLatestToast());
        // A blank keyword leaves the pages exactly as the previous hit left them.
        assertEquals(found, String.join("", shown()));

        // a bigger font lays the same text out in shorter lines
        int lineLength = longest();
        txt.onSizeChanged(8);
        settle();
        assertTrue(longest() < lineLength);

        // reading aloud goes from one paragraph to the next, and on over the pages it has read
        txt.findViewById(R.id.doc_reader_tts).performClick();
        settle();
        String spoken = reading(txt).text;
        // The wait grows with the passage: one second of looper time per five characters, plus
        // one; a 50-character block waits 11 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(spoken.length() / 5 + 1));
        assertNotEquals(spoken, reading(txt).text);
        java.util.Set<String> read = new java.util.HashSet<>();
        // Sixty rounds of a short real sleep and one second of looper time let reading go on for a
        // while. The set keeps distinct page texts, so more than two of them means the page turned
        // at least twice.
        for (int i = 0; i < 60; i++) {
            read.add(String.join("", shown()));
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(read.size() > 2);
        // A second click on the same button stops reading aloud before the selection gesture.
        txt.findViewById(R.id.doc_reader_tts).performClick();

        // text chosen by a long press and a drag is shared
        touch(pages, MotionEvent.ACTION_DOWN, 50, 200);
        // Holding the press while the looper advances one second makes it a long press; the move
        // then drags the end of the selection to (600, 400).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(pages, MotionEvent.ACTION_MOVE, 600, 400);
        touch(pages, MotionEvent.ACTION_UP, 600, 400);
        // selectedText is read straight from the activity's field.
        String chosen = txt.selectedText.text;
        assertTrue(chosen.length() > 0);
        ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(2).performClick();
        // The share goes out as a broadcast, so the newest broadcast intent carries it, with the
        // chosen text in the extra named content.
        Intent share = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(DownloadActions.DOC_READER_SHARE_TXT_STRING, share.getAction());
        assertEquals(chosen, share.getStringExtra("content"));

        // the menu's group entry opens the groups bar
        txt.findViewById(R.id.doc_reader_more).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_txt_reader_more_menu_add_to_group).performClick();
        assertEquals(View.VISIBLE, txt.findViewById(R.id.doc_reader_groups_operation_bar).getVisibility());

        // in the vertical list, auto scroll moves on until the reader closes, and reading aloud
        // goes on to the next page
        txt.findViewById(R.id.doc_reader_change_text_direction).performClick();
        settle();
        RecyclerView rows = txt.findViewById(R.id.txt_reader_vertical_rv);
        int offset = rows.computeVerticalScrollOffset();
        // The same call with null starts the auto scroll and, the second time, stops it.
        txt.toggleAutoScroll(null);
        settle();
        assertTrue(rows.computeVerticalScrollOffset() > offset);
        txt.toggleAutoScroll(null);
        settle();
        int first = ((LinearLayoutManager) rows.getLayoutManager()).findFirstVisibleItemPosition();
        txt.findViewById(R.id.doc_reader_tts).performClick();
        // Thirty seconds of looper time let reading aloud run past the first visible row, so the
        // list must have moved on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(((LinearLayoutManager) rows.getLayoutManager()).findFirstVisibleItemPosition() > first);
        txt.findViewById(R.id.doc_reader_tts).performClick();
        // on the last page the next button says so
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        settle();
        txt.findViewById(R.id.pageNext).performClick();
        assertEquals("亲~已经是最后一页了", ShadowToast.getTextOfLatestToast());
        // The field is cleared right after destroying, so tearDown skips it. The join then waits
        // up to one second for the auto scroll thread, which must have ended.
        reader.pause().stop().destroy();
        reader = null;
        txt.autoScrollThread.join(1000);
        assertFalse(txt.autoScrollThread.isAlive());
    }

    @Test
    public void refusedReadingAloudPermissionsStillLeaveTheReader() throws Exception {
        // the user refuses the reader's permission prompt, taps read aloud, then goes back
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        open(book("utf8.txt", "UTF-8"));
        TxtReaderActivity txt = reader.get();
        // The permission prompt shows up as a started activity with the request action; its result
        // is fed back with the permission denied, as after a refusal.
        Intent prompt = shadowOf(txt).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", prompt.getAction());
        shadowOf(txt).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.READ_PHONE_STATE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED}));
        settle();
        txt.findViewById(R.id.doc_reader_tts).performClick();
        // With the permission refused, the read-aloud button gives a toast instead of reading.
        assertEquals("请联网后重试", ShadowToast.getTextOfLatestToast());
        txt.onBackPressed();
        // Back still finishes the reader after the refusal.
        assertTrue(txt.isFinishing());
        reader.pause().stop().destroy();
        reader = null;
    }

    /** Three chapters of twenty paragraphs each, in the given charset. */
    private File book(String name, String charset) throws Exception {
        // Each paragraph starts with a marker built from its chapter and paragraph numbers;
        // chapter 2, paragraph 7 gives the keyword that the search step looks for. Lines end in
        // CRLF.
        String[] titles = {"山行", "林间", "江流"};
        StringBuilder text = new StringBuilder();
        for (int c = 1; c <= 3; c++) {
            text.append("第").append(c).append("章 ").append(titles[c - 1]).append("\r\n");
            for (int p = 0; p < 20; p++) {
                text.append("正文").append(c).append("段").append(p).append("，风吹过山岗，水流过平原，行人走过长长的路，一直走到天黑。\r\n");
            }
        }
        // The file goes in the app's files directory and replaces any earlier file of the same
        // name.
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.toString().getBytes(charset));
        }
        return file;
    }

    /** Taps the book as the lists do, starts the reader it asks for and waits for its pages. */
    private void open(File book) throws Exception {
        DocumentRecord record = new DocumentRecord();
        // The path goes in the author field and txt in the remote URL field; the record is stored
        // before the listener runs.
        record.setAuthorValue(book.getPath());
        record.setRemoteUrlValue("txt");
        record.setFileNameValue(book.getName());
        record.setFileSizeValue(book.length());
        DbSessionHelper.getSessionInstance().getDocumentRecordDao().insert(record);
        // This is cleared so that a guard left set by an earlier tap cannot swallow this one.
        ReaderApp.getInstance().isClicking = false;
        new DocumentOpenListener(record, main).onClick(null);
        settle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(TxtReaderActivity.class.getName(), next.getComponent().getClassName());
        reader = Robolectric.buildActivity(TxtReaderActivity.class, next).setup();
        // Waits until lines are shown and a TxtState row exists for the book, for at most 200
        // rounds: each round is 400 ms of sleep, so about 80 seconds in all.
        for (int i = 0; i < 200 && (reader.get().curLines.isEmpty() || !pagesSaved(reader.get())); i++) {
            settle();
        }
        // One more round lets work posted after the last check run.
        settle();
    }

    private boolean pagesSaved(TxtReaderActivity txt) {
        // A null bookId counts as not saved; otherwise a TxtState row with a matching Md5 must
        // exist.
        return txt.bookId != null && DbSessionHelper.getSessionInstance().getTxtStateDao().queryBuilder()
                .where(TxtStateDao.Properties.Md5.eq(txt.bookId)).count() > 0;
    }

    private java.util.List<String> shown() {
        java.util.List<String> lines = new java.util.ArrayList<>();
        for (ReaderState line : reader.get().curLines) {
            lines.add(line.text);
        }
        return lines;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now; only the action and the position change from call
        // to call.
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Taps the view of the activity that shows this text. */
    private static void click(TxtReaderActivity txt, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // The search covers the whole window and the first match is clicked; a text that is not
        // found makes get(0) throw.
        txt.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private int longest() {
        int longest = 0;
        for (String line : shown()) {
            longest = Math.max(longest, line.length());
        }
        return longest;
    }

    /** The block the reader is reading aloud. */
    private static PageBlock reading(TxtReaderActivity txt) throws Exception {
        // chapterInfo is private, so it is read by reflection, and renaming that field breaks this
        // helper.
        Field field = TxtReaderActivity.class.getDeclaredField("chapterInfo");
        field.setAccessible(true);
        return (PageBlock) field.get(txt);
    }

    /** Lets background work finish and the main thread run, past the reader's 300 ms click guard. */
    private void settle() throws InterruptedException {
        // Each of the eight rounds gives 50 ms of real sleep for background threads and 50 ms of
        // looper time for posted and delayed tasks, 400 ms of each in all.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
