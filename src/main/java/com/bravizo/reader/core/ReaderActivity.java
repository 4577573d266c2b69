/*
 * Opens a document in one of two ways and then drives its page views. onCreate reads the intent. A
 * path ending in doc.ybs goes through openServed, which waits for both the bound DownloadService2
 * and the downloaded doc info before showServed builds the core and PageAdapter. Any other file
 * goes through openLocal, which may ask for a password and binds EpubReaderService for EPUB.
 * showPages puts the adapter in a flipper or a list, and PageView routes its touches back to
 * onPageTouch, so comment mode, drawing and page turns are decided here. Buttons need core and
 * adapter to exist, and onStop and onDestroy hand the adapter, services and core their teardown.
 */
package com.bravizo.reader.core;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.print.PrintManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterViewFlipper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.doc88lib.util.FileUtils2;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.adapter.PdfPrintAdapter;
import com.bravizo.reader.adapter.ReaderPagerAdapter;
import com.bravizo.reader.adapter.ReaderThumbAdapter;
import com.bravizo.reader.broadcast.DownloadActions;
import com.bravizo.reader.fragment.IndexFragment;
import com.bravizo.reader.fragment.MarkFragment;
import com.bravizo.reader.model.PageBitmap;
import com.bravizo.reader.model.db.Bookmark;
import com.bravizo.reader.model.db.BookmarkDao;
import com.bravizo.reader.model.db.ReadRecord;
import com.bravizo.reader.model.docSrc.DocInfo;
import com.bravizo.reader.popup.ReaderCommentMenuPopup;
import com.bravizo.reader.popup.ReaderMoreMenuPopup;
import com.bravizo.reader.popup.ReaderOnlineMenuPopup;
import com.bravizo.reader.popup.SharePopup;
import com.bravizo.reader.service.DownloadService2;
import com.bravizo.reader.service.EpubReaderService;
import com.bravizo.reader.util.DocSrcDownloader;
import com.bravizo.reader.util.InitFileCache;
import com.bravizo.reader.util.PageStateCache;
import com.bravizo.reader.util.db.DbSessionHelper;
import com.bravizo.reader.util.http.HttpManager;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.doc88reader.R;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reader of PDF files, EPUB books (MOBI books converted to EPUB, Markdown converted to PDF) and of
 * online and packaged (XDF) documents, which come as a page list (doc.ybs) in the document's cache
 * folder. Online documents are fetched by DocSrcDownloader (doc info) and DownloadService2 (pages,
 * as they are shown) and end with the closing page, which tells the document's trial state.
 * Pages come from PageAdapter and are shown one at a time (READER_READ_MODE 0) or as a vertical
 * list (1). The bars offer the outline and bookmarks, thumbnails, a bookmark for the page, share,
 * print and the more menu; comment mode marks the text of a page with AnnotationHelper's marks.
 */
public class ReaderActivity extends BaseReaderActivity implements DocSrcDownloader.SrcCallback {
    /**
     * A page an online search asked to show; PageAdapter sends AFTER_READ_SEARCH_ONLINE when it
     * is reached.
     */
    public static boolean searchOnlinePending = false;
    /**
     * -1 while no online search page is pending.
     */
    public static int searchOnlinePage = -1;

    /**
     * null until a document is opened; bindButtons refuses every button but back until both core
     * and adapter exist.
     */
    private Doc88Core core;
    private PageAdapter adapter;
    /**
     * An AdapterViewFlipper or a ListView, rebuilt by showPages on each mode change.
     */
    private AdapterView<?> pages;
    private ViewGroup pagesHost;
    private View topBar;
    private View bottomBar;
    private View markupBar;
    private View indexPanel;
    private TextView pageNumView;
    private TextView loadingView;
    private RecyclerView thumbList;
    /**
     * Built on the first thumbnail toggle.
     */
    private ReaderThumbAdapter thumbAdapter;
    /**
     * The closing page's view, registered through setLastPageView; onShowLastPage assumes it is
     * set.
     */
    private LastPageView lastPageView;
    /**
     * READER_SETTINGS preferences, which hold READER_READ_MODE.
     */
    private SharedPreferences sp;

    private String filePath;
    private String pCode;
    private String md5;
    private String format;
    private String fileName;
    private String localPath;
    /**
     * true for a document read through its cache folder (doc.ybs): online or unpacked from XDF.
     */
    private boolean served;
    /**
     * Set once the doc info has arrived; showServed needs this and a bound DownloadService2.
     */
    private boolean docInfoReady;
    private DocInfo docInfo;
    private DownloadService2 bgds;
    private EpubReaderService epubService;
    /**
     * Connection to whichever service was bound, DownloadService2 or EpubReaderService; onDestroy
     * unbinds it.
     */
    private ServiceConnection connection;
    private BroadcastReceiver receiver;
    /**
     * Comment mode sends drags to text selection; drawMode, which only matters inside comment
     * mode, sends them to the pencil instead.
     */
    private boolean commentMode;
    private boolean drawMode;
    /**
     * Point of the last ACTION_DOWN, used for the tap test and as the fixed corner of a text
     * selection.
     */
    private float downX;
    private float downY;
    /**
     * The index fragments and tabs are set up only once, on the first showIndex.
     */
    private boolean indexReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader);
        pagesHost = findViewById(R.id.reader_pages);
        topBar = findViewById(R.id.reader_top_bar);
        bottomBar = findViewById(R.id.reader_bottom_bar);
        markupBar = findViewById(R.id.reader_markup_bar);
        indexPanel = findViewById(R.id.reader_index_panel);
        pageNumView = findViewById(R.id.reader_page_num);
        loadingView = findViewById(R.id.reader_loading);
        thumbList = findViewById(R.id.reader_thumb_list);
        sp = getSharedPreferences("READER_SETTINGS", MODE_PRIVATE);
        // The opening list left its click guard set for the reader to clear.
        ReaderApp.getInstance().isClicking = false;

        Intent intent = getIntent();
        Uri uri = intent.getData();
        // The document path comes from the intent's data URI; it is null without one, and
        // openLocal rejects that.
        filePath = uri == null ? null : uri.getPath();
        pCode = intent.getStringExtra("p_code");
        md5 = intent.getStringExtra("md5");
        format = intent.getStringExtra("format");
        fileName = intent.getStringExtra("file_name");
        localPath = intent.getStringExtra("local_path");
        ((TextView) findViewById(R.id.reader_title)).setText(fileName);
        bindButtons();

        // A turn-to-page broadcast hides the index panel and shows the position it carries, or
        // page 0 when none is given.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                indexPanel.setVisibility(View.GONE);
                goToPage(intent.getIntExtra("position", 0));
            }
        };
        IntentFilter filter = new IntentFilter(DownloadActions.DOC_READER_TURN_TO_PAGE);
        registerReceiver(receiver, filter);

        // A page list inside a cache folder marks a served document; everything else is opened as
        // a file.
        if (filePath != null && filePath.endsWith("doc.ybs")) {
            served = true;
            // Thumbnails are drawn as the page service delivers the pages.
            findViewById(R.id.reader_thumb_btn).setVisibility(View.VISIBLE);
            if (pCode == null) {
                // Without a p_code, the cache folder's name is used as the code.
                pCode = new File(filePath).getParentFile().getName();
            }
            openServed(intent.getStringExtra("book_id"), intent.getStringExtra("password"));
        } else {
            openLocal();
        }
    }

    /**
     * Fetches the document's info (or finds it in the cache folder) while DownloadService2 is
     * bound; the pages open once both are there.
     */
    private void openServed(String bookId, String password) {
        loadingView.setVisibility(View.VISIBLE);
        // Binding and fetching run in parallel; showServed is called after each one and only goes
        // on once both are done.
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service instanceof DownloadService2.DownloadBinder) {
                    bgds = ((DownloadService2.DownloadBinder) service).getService();
                    showServed();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                bgds = null;
            }
        };
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(new Intent(this, DownloadService2.class), connection, BIND_AUTO_CREATE);
        // The info of a document read online carries the reader's own state (pages open to them,
        // time of their last annotation), so it is fetched again whenever the network allows.
        if (!"xdf".equalsIgnoreCase(format) && CommonUtils.isNetworkAvailable(this)) {
            new File(new File(filePath).getParentFile(), "docSrc.xml").delete();
        }
        DocSrcDownloader loader = new DocSrcDownloader(this, HttpManager.getInstance());
        // A book id selects the overload that also passes the password.
        if (bookId != null) {
            loader.downloadDocSrcXML(pCode, bookId, password);
        } else {
            loader.downloadDocSrcXML(pCode);
        }
    }

    @Override
    public void srcCallback(String docCode, DocSrcDownloader.State state, int curPage) {
        // Only the doc-info state unlocks showServed. Failures just change the loading text, and a
        // network error is shown there only when curPage is 0.
        if (state == DocSrcDownloader.State.DOWNDOCINFO) {
            docInfoReady = true;
            showServed();
        } else if (state == DocSrcDownloader.State.DOWNLOADFALSE) {
            loadingView.setText("文档加载失败");
        } else if (state == DocSrcDownloader.State.Toast && curPage == 0) {
            loadingView.setText(getString(R.string.network_error));
        }
    }

    private void showServed() {
        // Runs once: it waits for both info and service, and an existing adapter means it has
        // already run.
        if (!docInfoReady || bgds == null || adapter != null) {
            return;
        }
        try {
            // The core is built from the doc.ybs page list path.
            core = new Doc88Core(filePath);
        } catch (Exception e) {
            loadingView.setText("文档加载失败");
            return;
        }
        loadingView.setVisibility(View.GONE);
        docInfo = bgds.getXml(pCode);
        Long annotateTime = docInfo == null ? null : docInfo.getAnnotate_time();
        // Without doc info the annotation time is 0.
        adapter = new PageAdapter(this, null, core, pCode, pCode, true, annotateTime == null ? 0 : annotateTime);
        adapter.setBgds(bgds);
        // Only documents read online end with the closing page; an unpacked XDF is complete.
        adapter.setFooterEnabled(!"xdf".equalsIgnoreCase(format));
        showPages(0);
    }

    private void openLocal() {
        if (filePath == null || !new File(filePath).isFile()) {
            ToastUtils.showToast(this, "该文档不存在或者已损坏");
            finish();
            return;
        }
        try {
            // EPUB is recognised by the format extra or by the file extension; other files use the
            // default core.
            boolean epub = "epub".equalsIgnoreCase(format) || filePath.toLowerCase().endsWith(".epub");
            core = epub ? new Doc88Core(filePath, true) : new Doc88Core(filePath);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToast(this, "当前文档解析失败");
            finish();
            return;
        }
        if (core.needsPassword()) {
            askPassword();
        } else {
            showLocal();
        }
    }

    /**
     * Asks for the document's password until it opens the document or the user gives up.
     */
    private void askPassword() {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle("请输入文档密码")
                .setView(input)
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A wrong password shows a new dialog, so the user retries until the
                        // document opens or they cancel; setCancelable(false) means there is no
                        // other way out.
                        if (core.authenticatePassword(input.getText().toString())) {
                            showLocal();
                        } else {
                            ToastUtils.showToast(ReaderActivity.this, "密码错误");
                            askPassword();
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    private void showLocal() {
        adapter = new PageAdapter(this, null, core, null, getDocKey(), true, 0);
        // Doc type 2 is the EPUB core. Its service connects later, and the adapter is then handed
        // the service and refreshed.
        if (core.getDocType() == 2) {
            InitFileCache.currentDocId = getDocKey();
            connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    if (service instanceof EpubReaderService.LocalBinder) {
                        epubService = ((EpubReaderService.LocalBinder) service).getService();
                        adapter.setEpubs(epubService);
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    epubService = null;
                }
            };
            bindService(new Intent(this, EpubReaderService.class), connection, BIND_AUTO_CREATE);
        }
        showPages(0);
    }

    /**
     * Shows the pages from page on, one at a time or as a list after READER_READ_MODE.
     */
    private void showPages(int page) {
        // The old page container is discarded, and each call builds a new one for the current
        // mode.
        pagesHost.removeAllViews();
        // Mode 0 shows one page at a time in a flipper; any other value uses a scrolling list.
        if (sp.getInt("READER_READ_MODE", 0) == 0) {
            AdapterViewFlipper flipper = new AdapterViewFlipper(this);
            flipper.setAdapter(adapter);
            pages = flipper;
        } else {
            ListView list = new ListView(this);
            list.setDividerHeight(8);
            list.setAdapter(adapter);
            list.setOnScrollListener(new ListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(android.widget.AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(android.widget.AbsListView view, int first, int visible, int total) {
                    // The list has no page-turn calls, so the page counter follows the scroll
                    // instead.
                    updatePageNumber();
                }
            });
            pages = list;
        }
        pagesHost.addView(pages, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        goToPage(page);
    }

    public int getCurPage() {
        // In a flipper this is the child displayed; in a list it is the first visible position,
        // which bookmarks, printing and markup then use. It is 0 before any pages exist.
        if (pages instanceof AdapterViewFlipper) {
            return ((AdapterViewFlipper) pages).getDisplayedChild();
        }
        return pages == null ? 0 : pages.getFirstVisiblePosition();
    }

    public PointF loadPageSize(int page) {
        return core.getPageSize(page);
    }

    /**
     * The key the document's annotations and bookmarks are kept under: its p_code, else the md5
     * of the file, else its path.
     */
    public String getDocKey() {
        if (pCode != null && pCode.length() > 0) {
            return pCode;
        }
        return md5 != null && md5.length() > 0 ? md5 : filePath;
    }

    public void goToPage(int page) {
        if (adapter == null || pages == null) {
            return;
        }
        // Clamped into the adapter's range. Example: with 10 items, 12 becomes 9 and -1 becomes 0;
        // an empty adapter gives 0.
        page = Math.max(0, Math.min(page, adapter.getCount() - 1));
        if (pages instanceof AdapterViewFlipper) {
            ((AdapterViewFlipper) pages).setDisplayedChild(page);
        } else {
            ((ListView) pages).setSelection(page);
        }
        updatePageNumber();
    }

    public void nextPage() {
        // goToPage clamps past either end, so nextPage and prevPage stay in range.
        goToPage(getCurPage() + 1);
    }

    public void prevPage() {
        goToPage(getCurPage() - 1);
    }

    private void updatePageNumber() {
        int page = getCurPage();
        // An index past the core's pages is the closing page, shown as 完. Example: page index 4 of
        // 20 shows 5/20.
        pageNumView.setText(page < core.countPages() ? (page + 1) + "/" + core.countPages() : "完");
        if (thumbAdapter != null) {
            thumbAdapter.setSelectedPage(page);
        }
    }

    /**
     * Touches on a page: in comment mode a drag selects text (or draws with the pencil) and a tap
     * picks a mark; otherwise a tap on the left or right third turns the page and one in the
     * middle shows or hides the bars.
     */
    public boolean onPageTouch(PageView view, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // A tap is a point within the touch slop of the last down point on both axes.
        boolean tap = Math.abs(x - downX) < ViewConfiguration.get(this).getScaledTouchSlop()
                && Math.abs(y - downY) < ViewConfiguration.get(this).getScaledTouchSlop();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                if (commentMode && view.getParent() != null) {
                    // Keeps the parent container from intercepting the drag while text is being
                    // selected or drawn.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (commentMode && drawMode) {
                    view.startDraw(x, y);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (commentMode && drawMode) {
                    view.continueDraw(x, y);
                } else if (commentMode) {
                    // The selection always runs from the down point to the current point, so each
                    // move rebuilds it from scratch.
                    view.selectText(downX, downY, x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                // In comment mode a tap clears the text selection and tries to pick a mark; in
                // draw mode the tap is just part of the stroke.
                if (commentMode && !drawMode && tap) {
                    view.deselectText();
                    view.passClickEvent(x, y);
                } else if (!commentMode && tap) {
                    // Splits the page view's width into thirds. Example: for a width of 900, a tap
                    // below 300 turns back, one above 600 turns forward, and one in between
                    // toggles the bars.
                    if (x < view.getWidth() / 3f) {
                        prevPage();
                    } else if (x > view.getWidth() * 2 / 3f) {
                        nextPage();
                    } else {
                        // The bottom bar's state decides for both bars, which keeps them in step.
                        boolean shown = bottomBar.getVisibility() == View.VISIBLE;
                        topBar.setVisibility(shown ? View.GONE : View.VISIBLE);
                        bottomBar.setVisibility(shown ? View.GONE : View.VISIBLE);
                    }
                }
                break;
        }
        // Every event is consumed, so the move and up events that follow a down keep arriving.
        return true;
    }

    /**
     * The view of the page shown, or of the first page of the list.
     */
    private ReaderPageView currentPageView() {
        return findPageView(pages, getCurPage());
    }

    private static ReaderPageView findPageView(View view, int page) {
        // Depth-first search for a view whose page index matches; it returns null when none is
        // attached, such as for the closing page or a page not built yet.
        if (view instanceof ReaderPageView && ((ReaderPageView) view).getPage() == page) {
            return (ReaderPageView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ReaderPageView found = findPageView(((ViewGroup) view).getChildAt(i), page);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void bindButtons() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.reader_back_btn) {
                    finish();
                } else if (core == null || adapter == null) {
                    ToastUtils.showToast(ReaderActivity.this, "文档正在加载，请稍候");
                } else if (id == R.id.reader_prev_btn) {
                    prevPage();
                } else if (id == R.id.reader_next_btn) {
                    nextPage();
                } else if (id == R.id.reader_bookmark_btn) {
                    toggleBookmark();
                } else if (id == R.id.reader_index_btn) {
                    showIndex();
                } else if (id == R.id.reader_thumb_btn) {
                    toggleThumbnails();
                } else if (id == R.id.reader_share_btn) {
                    SharePopup popup = new SharePopup(ReaderActivity.this);
                    popup.setShareTexts(docUrl(), "", null, fileName);
                    popup.showAtLocation(pagesHost, Gravity.BOTTOM, 0, 0);
                } else if (id == R.id.reader_more_btn) {
                    showMoreMenu();
                } else {
                    // The remaining ids are the markup bar's buttons.
                    onMarkupClick(id);
                }
            }
        };
        int[] ids = {R.id.reader_back_btn, R.id.reader_prev_btn, R.id.reader_next_btn, R.id.reader_bookmark_btn,
                R.id.reader_index_btn, R.id.reader_thumb_btn, R.id.reader_share_btn, R.id.reader_more_btn,
                R.id.reader_markup_highlight, R.id.reader_markup_underline, R.id.reader_markup_strikeout,
                R.id.reader_markup_squiggly, R.id.reader_markup_pencil, R.id.reader_markup_delete, R.id.reader_markup_exit};
        for (int id : ids) {
            findViewById(id).setOnClickListener(listener);
        }
        findViewById(R.id.reader_index_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                indexPanel.setVisibility(View.GONE);
            }
        });
    }

    private void onMarkupClick(int id) {
        ReaderPageView view = currentPageView();
        // Exit works even without a page view: it clears whatever it can and leaves both modes.
        if (id == R.id.reader_markup_exit) {
            if (view != null) {
                view.deselectText();
                view.deselectAnnotation();
                view.cancelDraw();
            }
            commentMode = false;
            drawMode = false;
            markupBar.setVisibility(View.GONE);
            return;
        }
        if (view == null) {
            return;
        }
        if (id == R.id.reader_markup_pencil) {
            // The second press of the pencil ends drawing and saves the stroke.
            if (drawMode) {
                view.saveDraw();
            }
            drawMode = !drawMode;
            ((TextView) findViewById(R.id.reader_markup_pencil)).setText(drawMode ? "完成" : "画笔");
        } else if (id == R.id.reader_markup_delete) {
            view.deleteSelectedAnnotation();
        } else {
            // Any other markup button falls through to squiggly.
            Annotation.Type type = id == R.id.reader_markup_highlight ? Annotation.Type.HIGHLIGHT
                    : id == R.id.reader_markup_underline ? Annotation.Type.UNDERLINE
                    : id == R.id.reader_markup_strikeout ? Annotation.Type.STRIKEOUT : Annotation.Type.SQUIGGLY;
            if (!view.markupSelection(type)) {
                ToastUtils.showToast(this, "请先选择文字或批注");
            }
        }
    }

    private void toggleBookmark() {
        int page = getCurPage();
        BookmarkDao dao = DbSessionHelper.getSessionInstance().getBookmarkDao();
        // Bookmarks are keyed by the document key and the 0-based page; any match means the page
        // is bookmarked, and all matches are removed.
        List<Bookmark> marks = dao.queryBuilder().where(BookmarkDao.Properties.pCode.eq(getDocKey()), BookmarkDao.Properties.Page.eq(page)).list();
        if (marks.size() > 0) {
            dao.deleteInTx(marks);
            ToastUtils.showToast(this, "已删除书签");
        } else {
            Bookmark mark = new Bookmark();
            mark.setPCode(getDocKey());
            mark.setMd5(md5);
            // A served document's filePath is its page list, not the document itself, so only an
            // explicit local path is stored for it.
            mark.setLocalPath(localPath != null ? localPath : served ? null : filePath);
            mark.setUsername(ReaderApp.getInstance().getUserInfo().getUsername());
            mark.setDate(new Date());
            mark.setPage(page);
            mark.setContent(fileName);
            dao.insert(mark);
            ToastUtils.showToast(this, "已添加书签");
        }
        // Refreshes the bookmark list only while its fragment has a view.
        if (MarkFragment.instance != null && MarkFragment.instance.getView() != null) {
            MarkFragment.instance.initMarks();
        }
    }

    /**
     * Shows the outline (PDF) or chapters (EPUB) and the bookmarks of the document in two tabs.
     */
    private void showIndex() {
        int page = getCurPage();
        if (!indexReady) {
            indexReady = true;
            Bundle args = new Bundle();
            args.putString("md5", getDocKey());
            args.putInt("doc_type", core.getDocType() == 2 ? 2 : 0);
            // The fragments get 1-based page numbers.
            args.putInt("pagePosition", page + 1);
            args.putString("p_code", getDocKey());
            args.putString("local_path", served ? localPath : filePath);
            args.putInt("total", core.countPages());
            IndexFragment.getNewInstance().setArguments(args);
            MarkFragment.getNewInstance().setArguments(args);
            ViewPager pager = findViewById(R.id.reader_index_pager);
            pager.setAdapter(new ReaderPagerAdapter(getSupportFragmentManager()));
            ((TabLayout) findViewById(R.id.reader_index_tabs)).setupWithViewPager(pager);
        }
        OutlineItem[] outline = core.getOutline();
        // EPUB chapters go in as records whose label and path are the title and whose start and
        // end page are the chapter's page; a null outline gives an empty list. Other documents
        // pass the outline as it is.
        if (core.getDocType() == 2) {
            List<ReadRecord> chapters = new ArrayList<>();
            for (OutlineItem item : outline == null ? new OutlineItem[0] : outline) {
                ReadRecord record = new ReadRecord();
                record.setLabel(item.title.toString());
                record.setPath(item.title.toString());
                record.setStartPage(item.page);
                record.setEndPage(item.page);
                chapters.add(record);
            }
            IndexFragment.getInstance().updateBookmarks(chapters, page + 1);
        } else {
            IndexFragment.getInstance().updateOutline(outline, page + 1);
        }
        indexPanel.setVisibility(View.VISIBLE);
    }

    private void toggleThumbnails() {
        if (thumbAdapter == null) {
            // Built once, with one item per core page; bgds is null here for local documents.
            List<PageBitmap> items = new ArrayList<>();
            for (int i = 0; i < core.countPages(); i++) {
                PageBitmap item = new PageBitmap();
                item.pageIndex = i;
                items.add(item);
            }
            thumbAdapter = new ReaderThumbAdapter(this, core, pCode, bgds, items);
            thumbAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter quickAdapter, View view, int position) {
                    goToPage(position);
                }
            });
            thumbList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
            thumbList.setAdapter(thumbAdapter);
            thumbAdapter.setSelectedPage(getCurPage());
        }
        // Each press flips the strip's visibility.
        thumbList.setVisibility(thumbList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    private void showMoreMenu() {
        // Chooses among three menus: the comment menu in comment mode, the online menu for served
        // documents other than XDF, and the general menu otherwise, which is told whether the
        // document is doc type 0.
        if (commentMode) {
            ReaderCommentMenuPopup popup = new ReaderCommentMenuPopup(this, false);
            popup.showPrintImage(pCode);
            popup.showAtLocation(pagesHost, Gravity.BOTTOM, 0, 0);
        } else if (served && !"xdf".equalsIgnoreCase(format)) {
            ReaderOnlineMenuPopup popup = new ReaderOnlineMenuPopup(this, false);
            popup.setCacheStatus(pCode);
            popup.setUploadVisible(false);
            // Printing an online document is up to the server's reading settings.
            if (ReaderApp.getReadSettings().allowPrintYbs == 1) {
                popup.showPrintImage(pCode);
            } else {
                popup.hidePrintImage();
            }
            popup.showAtLocation(pagesHost, Gravity.BOTTOM, 0, 0);
        } else {
            new ReaderMoreMenuPopup(this, core.getDocType() == 0).showAtLocation(pagesHost, Gravity.BOTTOM, 0, 0);
        }
    }

    public void setLastPageView(LastPageView view) {
        lastPageView = view;
    }

    public void onShowLastPage() {
        // Assumes setLastPageView has already run.
        lastPageView.setDocTitle(fileName);
        lastPageView.showShareLink(docUrl(), "", null, fileName);
        updatePageNumber();
    }

    /**
     * A document read on trial tells how many of its pages are left unread.
     */
    public void updateLastPageState() {
        // Needs both the closing page's view and the doc info; otherwise nothing is shown.
        if (lastPageView != null && docInfo != null) {
            lastPageView.setPriceState(3, 0, false, docInfo.getP_remain_page_count());
        }
    }

    /**
     * Prints the page shown as an image.
     */
    public void printImage() {
        // The closing page has no core page to print.
        if (core == null || getCurPage() >= core.countPages()) {
            return;
        }
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        printManager.print(fileName == null ? "document" : fileName, new PdfPrintAdapter(this, core, fileName, getCurPage()), null);
    }

    public void onPrintImage() {
        printImage();
    }

    public void changeScreenOrientation() {
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Switches between showing one page at a time and the vertical list, at the same page.
     */
    public void toggleReadMode() {
        // The page is read before the rebuild so the new container opens at it.
        int page = getCurPage();
        sp.edit().putInt("READER_READ_MODE", sp.getInt("READER_READ_MODE", 0) == 0 ? 1 : 0).commit();
        if (adapter != null) {
            showPages(page);
        }
    }

    /**
     * Comment mode: a drag on a page selects its text, which the markup bar then marks.
     */
    public void openComment() {
        commentMode = true;
        markupBar.setVisibility(View.VISIBLE);
    }

    public void addToGroup() {
        ToastUtils.showToast(this, "暂不支持该功能");
    }

    public void addToBooklist() {
        ToastUtils.showToast(this, "暂不支持该功能");
    }

    public void reportDocument() {
        ToastUtils.showToast(this, "暂不支持该功能");
    }

    public void uploadDocument() {
        upload();
    }

    /**
     * Checks the local file for upload as the text reader does.
     */
    public void upload() {
        // A served document's only file is its local_path. The checks run in order: file present,
        // network available, size limit, then the mobile-network confirmation.
        String path = served ? localPath : filePath;
        if (path == null || !new File(path).isFile()) {
            ToastUtils.showToast(this, "该文档没有本地文件");
            return;
        }
        if (!CommonUtils.isNetworkAvailable(this)) {
            showToast(getString(R.string.network_error));
            return;
        }
        File file = new File(path);
        // Files over ReaderApp.MAX_FILE_SIZE are refused, and the message includes the formatted
        // limit.
        if (file.length() > ReaderApp.MAX_FILE_SIZE) {
            ToastUtils.showToast(this, file.getName() + "大于" + FileUtils2.formatSize(ReaderApp.MAX_FILE_SIZE) + "，无法上传", Toast.LENGTH_SHORT);
            return;
        }
        CommonUtils.runWithNetworkConfirm(this, ReaderApp.debugMode, "当前为移动网络，是否上传？", "上传", "再想想", new CommonUtils.DoNetworkListener() {
            @Override
            public void todo() {
            }
        });
    }

    /**
     * Downloads every page of the online document into its cache folder.
     */
    public void onCacheButtonClick() {
        // Needs the bound page service and a code, so for local documents this does nothing.
        if (bgds != null && pCode != null) {
            bgds.cacheDoc(pCode);
            ToastUtils.showToast(this, "开始缓存", Toast.LENGTH_SHORT);
        }
    }

    public void onDoc88Share() {
        openDoc88Page();
    }

    public void shareToDoc88() {
        openDoc88Page();
    }

    /**
     * Opens the document's page on the site.
     */
    public void openDoc88Page() {
        if (pCode == null || pCode.length() == 0) {
            ToastUtils.showToast(this, "该文档暂不支持分享");
            return;
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(docUrl())));
    }

    /**
     * The document's page on the site, which its shares link to; none for a file without a code.
     */
    private String docUrl() {
        // Example: the code abc gives the site URL followed by p-abc.html.
        return pCode == null || pCode.length() == 0 ? null : ReaderApp.getInstance().getSiteUrl() + "p-" + pCode + ".html";
    }

    public void onTransferShare() {
        transferDocument();
    }

    public void openTransferPage() {
        transferDocument();
    }

    /**
     * Sends the document's file to another app.
     */
    public void transferDocument() {
        String path = served ? localPath : filePath;
        if (path == null || !new File(path).isFile()) {
            ToastUtils.showToast(this, "该文档没有本地文件");
            return;
        }
        // The authority, the package name plus .provider, must match a FileProvider declared for
        // the app; the read grant lets the receiving app open the URI.
        Uri uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, "发送源文件"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only served documents have a page service for the adapter to resume with.
        if (adapter != null && bgds != null) {
            adapter.onResume(pCode);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (adapter != null) {
            adapter.onStop();
            // Served documents keep their page state under their code.
            if (served) {
                PageStateCache.saveCurrentState(PageStateCache.getState(pCode));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is registered unconditionally in onCreate, so it is always unregistered
        // here. The core is destroyed last, after the adapter and the service are released.
        unregisterReceiver(receiver);
        if (adapter != null) {
            adapter.release();
        }
        if (connection != null) {
            unbindService(connection);
        }
        if (core != null) {
            core.onDestroy();
        }
        super.onDestroy();
    }
}
