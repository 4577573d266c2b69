package com.bravizo.reader.activity;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import androidx.recyclerview.widget.RecyclerView;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.doc88lib.util.RecyclerViewPositionHelper;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.reader.adapter.ReaderListAdapter;
import com.bravizo.reader.adapter.TxtPageAdapter;
import com.bravizo.reader.core.BaseActivity;
import com.bravizo.reader.dialog.TxtSettingDialog;
import com.bravizo.reader.diyview.TxtReaderView;
import com.bravizo.reader.model.db.DaoSession;
import com.bravizo.reader.model.db.TxtChapter;
import com.bravizo.reader.model.db.TxtChapterDao;
import com.bravizo.reader.model.db.TxtPage;
import com.bravizo.reader.model.db.TxtPageDao;
import com.bravizo.reader.popup.TxtTtsSettingPopup;
import com.bravizo.reader.txt.TxtPageFactory;
import com.doc88reader.R;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class TxtReaderActivity extends BaseActivity
        implements ReaderListAdapter.Listener,
        TxtReaderView.OnReaderActionListener,
        TxtReaderView.OnReaderStateListener,
        View.OnClickListener,
        TxtSettingDialog.OnTxtSettingChangeListener,
        TxtTtsSettingPopup.OnTxtTtsSettingChangeListener,
        CommonUtils.Callback {

    private static final String ACTION_INDEX_START       = "com.bravizo.reader.BUILD_TXT_INDEX_START";
    private static final String ACTION_INDEX_ING         = "com.bravizo.reader.BUILD_TXT_INDEX_ING";
    private static final String ACTION_INDEX_FINISH      = "com.bravizo.reader.BUILD_TXT_INDEX_FINISH";
    private static final String ACTION_INDEX_SAVING      = "com.bravizo.reader.BUILD_TXT_SAVING_PAGE";
    private static final String ACTION_BUILD_FINISH      = "com.bravizo.reader.BUILD_TXT_PAGE_FINISH";
    private static final String ACTION_INDEX_ERROR       = "com.bravizo.reader.BUILD_TXT_INDEX_ERROR";

    // ── core state ────────────────────────────────────────────────────
    String bookId;

    private TxtPageAdapter adapter;
    private List<TxtChapter> catalogItems = new ArrayList<>();
    private boolean bookReady = false;
    private TxtPageFactory pagefactory;
    private RecyclerView recyclerView;
    private RecyclerViewPositionHelper positionHelper;
    private ImageView doc_reader_change_text_direction_image;

    private boolean isSavingPages = false;

    // Async job tracking
    private AsyncTask loadTask;
    private boolean isLoading2;

    private List<TxtPage> pagesFromDb = new ArrayList<>();
    private DaoSession daoSession;
    private List<TxtChapter> pageIndexes = new ArrayList<>();
    private TreeMap<Integer, TxtChapter> chapterPageMap = new TreeMap<>();
    private List<TxtPage> adapterPages = new ArrayList<>();

    // ── listeners ─────────────────────────────────────────────────────
    public interface ReaderCallback { void onDone(); }

    enum TopBarMode {
        Main,
        Search
    }

    private boolean isAutoSpeak = true;

    private void loadPagesAt(final int page) {
        // Work runs on THREAD_POOL_EXECUTOR, so doInBackground may overlap other tasks;
        // pageIndexes, chapterPageMap and adapterPages are fields shared with the UI thread, not
        // locals.
        loadTask = new AsyncTask<Void, Void, List<TxtPage>>() {
            int pageTarget;
            int curPosition;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                isAutoSpeak = false;

                // -1 means "use the factory's current page / position"
                if (!isPageInvalid() && !isLoading2) {
                    pageTarget = page == -1 ? pagefactory.getPageNum() : page;
                } else {
                    curPosition = page == -1 ? pagefactory.getCurPostionBeg() : page;
                }
            }

            @Override
            protected List<TxtPage> doInBackground(Void... avoid) {
                List<TxtPage> pages = new ArrayList<>();
                if (isPageInvalid()) {
                    if (bookReady) {
                        try {
                            if (catalogItems == null || catalogItems.size() == 0) {
                                pageIndexes = daoSession.getTable06Dao().queryBuilder().where(TxtChapterDao.Properties.md5.eq(bookId)).list();
                            } else {
                                // catalogItems is copied into pageIndexes so that the synthetic
                                // chapters inserted below are added to the copy and never to
                                // catalogItems.
                                pageIndexes.clear();
                                pageIndexes.addAll(catalogItems);
                            }

                            // No catalog: treat the whole file as one chapter
                            if (pageIndexes.size() == 0) {
                                TxtChapter pageIndex = new TxtChapter();
                                pageIndex.setStartPositionAlias(0);
                                pageIndex.setLengthAlias(0);
                                pageIndex.setContentStartPositionAlias(0);
                                pageIndex.setContentLengthAlias(pagefactory.loadFileByte().length);
                                pageIndexes.add(0, pageIndex);
                            }

                            // Cover the text that comes before the first chapter
                            if (pageIndexes.size() > 0 && pageIndexes.get(0).getStartPositionAlias() > 0) {
                                TxtChapter pageIndex = new TxtChapter();
                                pageIndex.setStartPositionAlias(0);
                                pageIndex.setLengthAlias(0);
                                pageIndex.setContentStartPositionAlias(0);
                                pageIndex.setContentLengthAlias(pageIndexes.get(0).getStartPositionAlias());
                                pageIndexes.add(0, pageIndex );
                            }

                            // Keep the chapter holding curPosition together with its neighbours
                            chapterPageMap.clear();
                            for (int i = 0; i < pageIndexes.size(); i++) {
                                // Picks chapter i when curPosition lies in [start of i, start of
                                // i+1). The last chapter has no upper bound, so it is handled by
                                // the else branch below.
                                if (curPosition >= pageIndexes.get(i).getStartPositionAlias() && i < pageIndexes.size() - 1 && curPosition < pageIndexes.get(i + 1).getStartPositionAlias()) {
                                    if (i > 0) {
                                        chapterPageMap.put(i - 1, pageIndexes.get(i - 1));
                                    }

                                    chapterPageMap.put(i, pageIndexes.get(i));

                                    if (i < pageIndexes.size() - 1) {
                                        chapterPageMap.put(i + 1, pageIndexes.get(i + 1));
                                    }
                                } else if (i == pageIndexes.size() - 1) {

                                    chapterPageMap.put(i, pageIndexes.get(i));

                                    if (i < pageIndexes.size() - 1) {
                                        chapterPageMap.put(i + 1, pageIndexes.get(i + 1));
                                    }
                                }

                                // Stops at the first match, so the map holds at most three
                                // consecutive chapters: previous, current and next.
                                if (chapterPageMap.size() > 0) {
                                    break;
                                }
                            }

                            adapterPages.clear();
                            // TreeMap keys iterate in ascending chapter order, so pages are
                            // appended in reading order.
                            for (Integer id : chapterPageMap.keySet()) {
                                int start = 0;
                                if (adapterPages.size() > 0) {
                                    // Each chapter's pages continue numbering from the last page's
                                    // start value plus one, so page start values stay increasing
                                    // across chapter boundaries.
                                    start =  adapterPages.get(adapterPages.size() - 1).getPageStartValue() + 1;
                                }
                                List<TxtPage> pagesSub = pagefactory.getTxtPages(chapterPageMap.get(id), start, new TxtPageFactory.CancelChecker() {
                                    @Override
                                    public boolean isCancelled(int position, int start, int count) {
                                        // Cancelling loadTask lets the factory stop paging early;
                                        // what it returns in that case depends on the factory.
                                        return loadTask.isCancelled();
                                    }
                                });
                                adapterPages.addAll(pagesSub);
                            }
                            return adapterPages;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        // When pages are not invalid, the stored pages for this book are read from
                        // the database instead of being rebuilt from chapters.
                        pagesFromDb = daoSession.getTable03Dao().queryBuilder().where(TxtPageDao.Properties.md5.eq(bookId)).list();
                        return pagesFromDb;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return pages;
            }
            @Override
            protected void onPostExecute(List<TxtPage> pages) {
                super.onPostExecute(pages);
                doc_reader_change_text_direction_image.setImageResource(R.mipmap.icon_reader_to_horizontal);
                if (bookReady) {
                    adapter.setPageFactory(pagefactory);
                    adapter.setNewData(pages);
                    // The page is found by byte position: the first page whose end value is at or
                    // beyond curPosition. If none qualifies, the scroll position is left
                    // unchanged.
                    if (isPageInvalid() || isLoading2) {
                        for (int i = 0; i < pages.size(); i++) {
                            if (curPosition <= pages.get(i).getPageEndValue()) {
                                recyclerView.scrollToPosition(i);
                                break;
                            }
                        }
                        // isLoading2 is cleared only after a database load, so a position-based
                        // load stays pending until the stored pages are used.
                        if (!isPageInvalid()) {
                            isLoading2 = false;
                        }
                    } else {
                        // pageTarget is an adapter index, used directly in database mode.
                        recyclerView.scrollToPosition(pageTarget);
                    }
                    updateSliderProgress();
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    // When bookReady is false no pages are built, and the user is told the catalog
                    // is still being generated.
                    ToastUtils.showToast(getApplicationContext(), "正在生成目录，请稍候", 0);
                }
                // isAutoSpeak is off for the whole load, from onPreExecute until here, and
                // switched back on only after the list has been updated.
                isAutoSpeak = true;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // ── UI helpers ────────────────────────────────────────────────────
    private boolean isRecyclerVisible() {
        return recyclerView.getVisibility() == View.VISIBLE;
    }

    // ── current page helpers ──────────────────────────────────────────

    //获取当前显示的第一页
    private TxtPage getFirstVisiblePage() {
        // Returns null when the adapter is empty. getLastVisiblePage has no such guard.
        return adapter.getData().size() > 0 ? adapter.getItem(positionHelper.findFirstVisibleItemPosition()) : null;
    }

    //获取当前显示的终页

    private TxtPage getLastVisiblePage() {
        new TxtPage();
        return adapter.getItem(positionHelper.findLastVisibleItemPosition());
    }

    private void onCatalogReady() {

    }

    private void onSeekChanged(SeekBar sb) {

    }

    private void onPageSelected(int page) {

    }

    private void registerPhoneStateListener() {

    }

    @Override public void onPitchChanged(int newPitch) {

    }

    public void onTxtThemeChanged() {

    }

    @Override public void onVolumeChanged(int newVolume) {

    }

    public void onTtsStateChanged() {

    }

    @Override public void onEnterSelectMode() {

    }

    @Override
    public void onClick(View v) {

    }

    public void onUploadClick(View v) {

    }

    // ── BroadcastReceivers ────────────────────────────────────────────
    public class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (ACTION_BUILD_FINISH.equals(intent.getAction())) {
                // A page_count of -1 means the extra was missing from the intent.
                enterPageMode(intent.getIntExtra("page_count", -1));
            } else if (ACTION_INDEX_ING.equals(intent.getAction())) {
                showLoadingProgress(intent.getIntExtra("progress", 0));
            } else if (ACTION_INDEX_START.equals(intent.getAction())) {
                showLoadingState();
            } else if (ACTION_INDEX_FINISH.equals(intent.getAction())) {
                final int totalPages = intent.getIntExtra("index_count", 0);
                startPageIndexLoad(totalPages);
            } else if (ACTION_INDEX_SAVING.equals(intent.getAction())) {
                // Marks that pages are being saved and tells the factory to stop drawing
                // underlines while that is in progress.
                isSavingPages = true;
                pagefactory.setNoUnderline(true);
            } else if (ACTION_INDEX_ERROR.equals(intent.getAction())) {
                // An indexing error closes the reader.
                finish();
            }
        }
    }

    public class ConfigReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                // This comes down to stopping TTS only when the headset reports
                // STATE_DISCONNECTED; intermediate states such as connecting or disconnecting are
                // ignored.
                if (state != BluetoothProfile.STATE_CONNECTED && state == BluetoothProfile.STATE_DISCONNECTED) {
                    stopTts();
                }
            }

            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // Stops TTS only for an explicit unplug (state 0). A broadcast that carries no
                // state extra is ignored.
                if (intent.hasExtra("state") && intent.getIntExtra("state", 0) != 1) {
                    if (intent.getIntExtra("state", 0) == 0) {
                        stopTts();
                    }
                }
            }

            // Sent when audio output is about to move back to the speaker, so speech is stopped
            // before it would play aloud.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                stopTts();
            }
        }
    }
}
