package com.bravizo.reader.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.xddai.chardet.CharsetDetector;
import com.bravizo.doc88lib.util.FileMd5Utils;
import com.bravizo.doc88lib.util.PermissionUtils;
import com.bravizo.doc88lib.util.ScreenUtils;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.adapter.PageMarkAdapter;
import com.bravizo.reader.core.BaseReaderActivity;
import com.bravizo.reader.dialog.TxtSettingDialog;
import com.bravizo.reader.diyview.ReaderPageView;
import com.bravizo.reader.model.db.DaoSession;
import com.bravizo.reader.model.db.TxtState;
import com.bravizo.reader.model.db.TxtStateDao;
import com.bravizo.reader.model.db.DocRecord;
import com.bravizo.reader.model.db.TxtIndex;
import com.bravizo.reader.model.db.ReadingLog;
import com.bravizo.reader.popup.TtsSettingsPopup2;
import com.bravizo.reader.service.TxtIndexService;
import com.bravizo.reader.txt.TxtPager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

/**
 * Reader screen for plain-text books. Opening is asynchronous: the saved state is looked up off
 * the main thread, then the pager is positioned and opened, and paging is either used from the
 * stored state or built by the download manager's indexing task for this book.
 */
public class TxtReaderActivity extends BaseReaderActivity implements View.OnClickListener, PageMarkAdapter.OnMarkActionListener, ReaderPageView.OnFlipListener, ReaderPageView.OnChooseListener, TxtSettingDialog.OnTxtSettingChangeListener , TtsSettingsPopup2.OnTxtTtsSettingChangeListener,PermissionUtils.PermissionCallback {

    private SeekBar mPageSlider;
    private TxtPager pagefactory;
    private TextView currentPageText;
    private QueryBuilder<TxtState> bookQuery;
    private TxtState txtState;
    String bookId;
    String filePath;
    private boolean progressLoaded;
    private SeekBar buildingPageSlider;
    private TextView loadingHint;
    private ProgressBar loadingBar;
    private DaoSession daoSession;
    private List<TxtIndex> catalogItems = new ArrayList<>();
    private int currentChapterIndex = 0;
    final String[] font = {"40","46", "50", "56","60", "66", "70", "74","78"};
    final String[] paragraph_gap = {"32", "48", "72"};
    final String[] line_gap = {"16", "24", "36"};
    private int fontNum = 4;
    private int pageWidth = 400;
    private int pageHeight = 800;
    private int paragraphMode = 0;
    private int colorMode = 1;
    private boolean pendingBuild;
    private boolean indexReady = false;
    private boolean bookReady = false;
    private boolean isSavingPages = false;
    private int lastProgress = 0;
    private ReadingLog readingLog;
    private List<DocRecord> bookmarks = new ArrayList<>();
    private String mFileName;
    public  void init_txt_reader(){
        int arcHeight = ScreenUtils.getArcHeight(TxtReaderActivity.this);
        pagefactory = new TxtPager(pageWidth, pageHeight, arcHeight);
        pagefactory.setStopped(false);
        setColorMode(colorMode);
        Intent intent = getIntent();
        final String path = Uri.decode(intent.getData().getEncodedPath());
        bookId = intent.getStringExtra("md5");
        filePath = path;
        CharsetDetector charsetDetector = new CharsetDetector();
        File file = new File(path);
        if (file.exists()) {
            // GBK unless the detector reports a charset
            String charset = "GBK";
            try {

                // The md5 extra is preferred; hashing the whole file is the fallback, and the
                // result is the key for the stored state, the index task map and the pager.
                if (bookId == null) {
                    bookId = FileMd5Utils.getFileMD5String(file);
                }
                // Every charset the detector returns overwrites the previous one, so the last
                // entry wins; an empty result leaves GBK. A read failure is only printed, and the
                // book still opens with whatever charset was set so far.
                final String[] chineseCharset = charsetDetector.detectChineseCharset(new FileInputStream(file));
                for (String c : chineseCharset) {
                    charset = c;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(path != null){
                pagefactory.setMd5(bookId);
                if (ReaderApp.getInstance().downloadManager != null) {
                    ReaderApp.getInstance().downloadManager.setCurMd5(bookId);
                }
                pagefactory.setCharset(charset);
                //加载进来，首先获取当前读到那一页   然后触发真正加载 然后跳转
                new AsyncTask<Void, Integer, DocRecord>() {
                    @Override
                    protected DocRecord doInBackground(Void... voids) {
                        try { //查询该数据是否存在
                            bookQuery = daoSession.getTxtStateDao().queryBuilder().where(TxtStateDao.Properties.Md5.eq(bookId));
                            txtState = bookQuery.unique();
                            loadChapters();
                            // When paging is not yet usable, the chapter is derived from the
                            // reading log's position: the last chapter whose start alias is at or
                            // below that position wins. For example, starts 0, 500, 1200 and a
                            // logged position of 900 give chapter index 1.
                            if (isPageInvalid()) {
                                if (catalogItems.size() > 0 && readingLog.getPage() > 0) {
                                    for (int i = 0; i < catalogItems.size(); i ++ ) {
                                        if (readingLog.getPage() >= catalogItems.get(i).getStartPositionAlias()) {
                                            currentChapterIndex = i;
                                        }
                                    }
                                } else {
                                    currentChapterIndex = 0;
                                }
                                // Paging stays disabled until indexing reports pages saved;
                                // positioning then goes by raw reader position instead of page
                                // number.
                                pagefactory.setPagingDisabled(true);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // This runs even if the query above threw, so readingLog must already be
                        // set before this task starts.
                        return getReadRecord(readingLog.getPage());
                    }
                    @Override
                    protected void onPostExecute(DocRecord docRecord) {
                        super.onPostExecute(docRecord);
                        // Positioning is done before openBook, so the pager already knows where to
                        // start when the file is loaded.
                        if (isPageInvalid()) {
                            pagefactory.setReaderPosition(readingLog.getPage());
                        } else {
                            if (docRecord != null) {
                                // In portrait the record's start page is used as a page number; in
                                // landscape its end value is used as a reader position.
                                if (!isLandscape()) {
                                    pagefactory.gotoPage(docRecord.getPageStartValue());
                                } else {
                                    pagefactory.setReaderPosition(docRecord.getPageEndValue());
                                }
                            } else {
                                pagefactory.gotoPage(0);
                            }
                        }
                        pagefactory.setFileName(mFileName);
                        pagefactory.openBook(path);
                        pagefactory.setFontSize(Integer.parseInt(font[fontNum]));
                        pagefactory.setParagraphSpacing(Integer.parseInt(paragraph_gap[paragraphMode]));
                        pagefactory.setLineSpacing(Integer.parseInt(line_gap[paragraphMode]));
                        if (isPageInvalid()) {
                            loadingHint.setVisibility(View.GONE);
                            currentPageText.setVisibility(View.GONE);
                            if (ReaderApp.getInstance().downloadManager != null) {
                                final TxtIndexService.IndexTask indexTask = ReaderApp.getInstance().downloadManager.getIndexTasks().get(bookId);
                                if (indexTask != null) {
                                    // The status strings must match those the indexing service
                                    // publishes; an unknown status changes nothing here.
                                    switch (indexTask.getIndexStatus()) {
                                        case "com.bravizo.reader.BUILD_TXT_INDEX_START":
                                        case "com.bravizo.reader.BUILD_TXT_INDEX_ING":
                                            mPageSlider.setVisibility(View.GONE);
                                            loadingBar.setVisibility(View.VISIBLE);
                                            indexReady = false;
                                            break;
                                        case "com.bravizo.reader.BUILD_TXT_INDEX_FINISH":
                                            // Indexing is done but pages are not yet loaded;
                                            // startPageIndexLoad takes over from the index count.
                                            startPageIndexLoad(indexTask.getIndexCount());
                                            break;
                                        case "com.bravizo.reader.BUILD_TXT_SAVING_PAGE":
                                            // While pages are being saved, underlining is turned
                                            // off, and it is turned back on only at
                                            // BUILD_TXT_PAGE_FINISH.
                                            isSavingPages = true;
                                            pagefactory.setNoUnderline(true);
                                            break;
                                        case "com.bravizo.reader.BUILD_TXT_PAGE_FINISH":
                                            isSavingPages = false;
                                            pagefactory.setNoUnderline(false);
                                            mPageSlider.setVisibility(View.VISIBLE);
                                            loadingBar.setVisibility(View.GONE);
                                            loadingBar.setProgress(0);
                                            indexReady = true;
                                            bookReady = true;
                                            break;
                                    }
                                } else {
                                    // No task exists for this book yet, so one is started with the
                                    // current font size and paragraph mode, which are the values
                                    // the pages are built for.
                                    ReaderApp.getInstance().downloadManager.startIndexing(
                                            getIntent().getStringExtra("format"),
                                            filePath,
                                            pagefactory,
                                            Integer.parseInt(font[fontNum]),
                                            paragraphMode
                                    );
                                }
                            } else {
                                // The service is not bound yet; pendingBuild marks that indexing
                                // still has to be started once the connection exists.
                                bindReaderService();
                                pendingBuild = true;
                            }
                        } else {
                            mPageSlider.setVisibility(View.VISIBLE);
                            loadingBar.setVisibility(View.GONE);
                            loadingBar.setProgress(0);
                            // Valid stored paging: the page count from the saved state is handed
                            // to the pager, and the page slider replaces the progress bar.
                            pagefactory.setSelectedLine(txtState.getPageCount());
                            indexReady = true;
                            bookReady = true;
                            loadingHint.setVisibility(View.VISIBLE);
                            currentPageText.setVisibility(View.VISIBLE);
                        }
                        //下面我要做是 设置缓存章节页 接下来 的章节页
                        initCurPreNextPage();
                        applyTxtModeFromPrefs();
                        updateSliderProgress();
                        if (isLandscape()) {
                            // Searches from the last chapter down, so the first match is the
                            // chapter that contains the current start position.
                            for (int i = catalogItems.size() - 1; i >= 0; i--) {
                                if (pagefactory.getCurPostionBeg() >= catalogItems.get(i).getStartPositionAlias()) {
                                    currentChapterIndex = i;
                                    break;
                                }

                            }
                            buildingPageSlider.setProgress(currentChapterIndex);
                        }
                        // In landscape the chapter progress has just been set, so only then does
                        // progress count as loaded.
                        progressLoaded = isLandscape();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else{
                ToastUtils.showToast(this, "电子书不存在！可能已经删除", Toast.LENGTH_SHORT);
                finish();
            }
        }else{
            ToastUtils.showToast(this, "电子书不存在！可能已经删除", Toast.LENGTH_SHORT);
            finish();

        }
    }

    /**
     * Rebuilds the pager for a new page size or layout and jumps to the given page. Paging is
     * disabled from the start, unlike init_txt_reader. Unlike init_txt_reader, a missing file
     * shows nothing and does not finish.
     */
    public  void updata_txt_reader(final int page){
        int arcHeight = ScreenUtils.getArcHeight(TxtReaderActivity.this);
        pagefactory = new TxtPager(pageWidth,pageHeight, arcHeight);
        pagefactory.setStopped(false);
        pagefactory.setPagingDisabled(true);
        Intent intent = getIntent();
        final String path = Uri.decode(intent.getData().getEncodedPath());
        bookId = intent.getStringExtra("md5");
        filePath = path;
        CharsetDetector charsetDetector = new CharsetDetector();
        File file = new File(path);
        if (file.exists()) {
            // GBK unless the detector reports a charset
            String charset = "GBK";
            try {

                if(bookId==null){
                    bookId = FileMd5Utils.getFileMD5String(file);
                }
                final String[] chineseCharset = charsetDetector.detectChineseCharset(new FileInputStream(file));
                for(String c:chineseCharset){
                    charset = c;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(path != null){
                pagefactory.setMd5(bookId);
                pagefactory.setCharset(charset);
                pagefactory.setFileName(mFileName);
                pagefactory.openBook(path);
                pagefactory.setFontSize(Integer.parseInt(font[fontNum]));
                pagefactory.setParagraphSpacing(Integer.parseInt(paragraph_gap[paragraphMode]));
                pagefactory.setLineSpacing(Integer.parseInt(line_gap[paragraphMode]));
                if (isPageInvalid()) {
                    mPageSlider.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.VISIBLE);
                    indexReady = false;
                    // Binds only when needed; if the manager is still null right after binding,
                    // indexing is deferred through pendingBuild instead of started.
                    if (ReaderApp.getInstance().downloadManager == null) {
                        bindReaderService();
                    }
                    if (ReaderApp.getInstance().downloadManager != null) {
                        ReaderApp.getInstance().downloadManager.startIndexing(
                                getIntent().getStringExtra("format"),
                                filePath,
                                pagefactory,
                                Integer.parseInt(font[fontNum]),
                                paragraphMode
                        );
                    } else {
                        pendingBuild = true;
                    }
                }
                jumpToPage(page);
                applyPageMode(colorMode);
            }else{
                ToastUtils.showToast(this, "电子书不存在！可能已经删除", Toast.LENGTH_SHORT);
                finish();
            }
        }
    }


    /**
     * In portrait with valid paging the slider follows either the visible bookmark list or the
     * page number. Otherwise it shows chapters, and only while the building slider is visible.
     */
    public void updateSliderProgress() {
        if (!isPageInvalid() && !isLandscape()) {
            if (isRecyclerVisible()) {
                // When the list is showing, the slider range is bookmark indices, so for example
                // 10 bookmarks give a 0..9 range.
                mPageSlider.setMax(bookmarks.size() - 1);
                final DocRecord firstVisible = getFirstVisiblePage();
                if (firstVisible == null || firstVisible.getPageStartValue() == 0) {
                    mPageSlider.setProgress(0);
                    return;
                }
                final DocRecord lastVisible = getLastVisiblePage();
                if (lastVisible.getPageStartValue() == bookmarks.size() - 1) {
                    mPageSlider.setProgress(bookmarks.size() - 1);
                } else {
                    // Moving past the previous progress selects the last visible item, otherwise
                    // the first, so the slider tracks the direction of scrolling.
                    if (firstVisible.getPageStartValue() > lastProgress) {
                        mPageSlider.setProgress(lastVisible.getPageStartValue());
                    } else {
                        mPageSlider.setProgress(firstVisible.getPageStartValue());
                    }
                }
                lastProgress = mPageSlider.getProgress();
            } else {
                // With 120 pages this gives a 0..119 range.
                mPageSlider.setMax(txtState.getPageCount() - 1);
                mPageSlider.setProgress(pagefactory.getPageNum());
            }
        } else {
            if (buildingPageSlider.getVisibility() == View.VISIBLE) {
                loadChapters();
                // Max is the chapter count, not count minus one, unlike the page slider.
                buildingPageSlider.setMax(catalogItems.size());
                buildingPageSlider.setProgress(currentChapterIndex);
            }
        }
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }


    /**
     * The index must be in range 0..8 for the font array. The current start position is kept so
     * the same text stays on screen after reflow, and the choice is saved to preferences
     * synchronously with commit.
     */
    private void setFontSize(int i) {
        fontNum = i;
        pagefactory.setFontSize(Integer.parseInt(font[fontNum]));
        pagefactory.getBufLen();
        readingLog.getPage();
        jumpToPage(pagefactory.getCurPostionBeg());
        SharedPreferences preferences = getSharedPreferences("READER_SETTINGS",MODE_PRIVATE);
        SharedPreferences.Editor editor= preferences.edit();
        editor.putInt("READER_TXT_FONT_SIZE",i);
        editor.commit();
    }

}
