/*
 * Shows three cache sizes for the reader's local storage and lets the user delete each part after
 * a confirmation dialog. refreshSizes starts three independent jobs. One measures the whole save
 * directory in an AsyncTask. The other two run greenDAO queries on the RxJava io scheduler, then
 * on the main thread fill thirtyDaysFileNames and readFileNames and sum a size. The two partial
 * clean actions delete exactly the document folders named in those lists, so what they remove is
 * whatever the last refresh found, and every clean ends by calling refreshSizes again.
 */
package com.bravizo.lib.activity;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravizo.doc88lib.dialog.CommonDialog;
import com.bravizo.doc88lib.util.FileUtils;
import com.bravizo.doc88lib.util.FileUtils2;
import com.bravizo.lib.R;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.reader.model.db.DaoSession;
import com.bravizo.reader.model.db.ReadingLog;
import com.bravizo.reader.model.db.ReadingLogDao;
import com.bravizo.reader.util.PageStateCache;
import com.bravizo.reader.util.db.DbSessionHelper;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.Query;

/**
 * 描述：本地缓存-界面
 */
public class PersonalCacheActivity extends BaseActivity{
    /**
     * Filled with the log codes of documents not read in the last thirty days, and rebuilt on every
     * size refresh. The thirty-day clean deletes whatever this list holds at that moment.
     */
    private TextView thirtyDaysSizeText;
    private TextView readedSizeText;
    private TextView allSizeText;
    private DaoSession daoSession;
    /**
     * Set in onCreate before refreshSizes, because both load methods build their queries from this
     * DAO.
     */
    private ReadingLogDao readingLogDao;
    /**
     * Holds the getPCodeValue of each matching ReadingLog, each used as a folder name under
     * doc88/cache; it is appended to on the main thread and iterated by the clean task on a worker
     * thread.
     */
    List<String> thirtyDaysFileNames = new ArrayList<>();
    /**
     * Holds the getP_code of each log judged fully read; cleared and refilled by loadReadSize and
     * iterated by the read-clean task on a worker thread.
     */
    List<String> readFileNames = new ArrayList<>();

    /**
     * Static, so every instance of this screen shares it; clear() disposes every subscription in
     * it, including any added by another instance, and leaves the container usable for later adds.
     */
    private static CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_personal_cache);
        daoSession = DbSessionHelper.getSessionInstance();
        readingLogDao = daoSession.getReadingLogDao();
        bindViews();
        refreshSizes();
    }

    private void bindViews() {
        thirtyDaysSizeText = (TextView) findViewById(R.id.personal_cache_30days_size);
        readedSizeText = (TextView) findViewById(R.id.personal_cache_readed_size);
        allSizeText = (TextView) findViewById(R.id.personal_cache_all_size);

        findViewById(R.id.back).setOnClickListener(this::onBackClick);
        findViewById(R.id.personal_cache_all_clean).setOnClickListener(this::onCleanAllClick);
        findViewById(R.id.personal_cache_30days_clean).setOnClickListener(this::onCleanThirtyDaysClick);
        findViewById(R.id.personal_cache_readed_clean).setOnClickListener(this::onCleanReadClick);
    }

    /**
     * The three loads run at the same time and finish in any order; each writes only its own
     * TextView and its own list, so the call order here does not matter.
     */
    private void refreshSizes() {
        showAllCacheSize();
        loadThirtyDaysSize();
        loadReadSize();
    }

    /**
     * Measures the whole save directory, not only doc88/cache, which is the same root the
     * all-clean deletes.
     */
    private void showAllCacheSize() {
        new AsyncTask<String, Long, String>() {
            @Override
            protected String doInBackground(String... strings) {
                // Runs on an AsyncTask worker thread; the returned text is shown as is by
                // onPostExecute on the main thread.
                return FileUtils2.formatFileSize(Doc88Application.getSavePath());
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                allSizeText.setText(s);
            }
        }.execute();
    }

    private void loadThirtyDaysSize() {
        // Emptied before the query so a repeated refresh does not add the same codes twice; the
        // list stays empty until the subscriber below runs.
        thirtyDaysFileNames.clear();

        // The leading 24L makes this long arithmetic: the product is -2,592,000,000 ms (thirty
        // days back), which would overflow a 32-bit int whose limit is 2,147,483,647.
        long day30 = 24L * 60 * 60 * 1000 * -30;
        // The cutoff is now plus a negative offset. Only logs with Date before it are matched,
        // newest first.
        long date = System.currentTimeMillis() + day30;
        // Built on the main thread; greenDAO binds a Query to the thread that built it, which is
        // why the io-thread code below calls forCurrentThread before list().
        Query readQuery = readingLogDao.queryBuilder().
                orderDesc(ReadingLogDao.Properties.Date).
                where(ReadingLogDao.Properties.Date.lt(date)).build();

        Disposable disposable = io.reactivex.Observable.create((ObservableEmitter<List> emitter)->{
            List list = readQuery.forCurrentThread().list();
            emitter.onNext(list);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((list)->{
                    // Runs on the main thread after observeOn; each row is cast to ReadingLog
                    // because the emitter carries a raw List.
                    for(Object obj : list) {
                        ReadingLog readingLog = (ReadingLog) obj;
                        thirtyDaysFileNames.add(readingLog.getPCodeValue());
                    }
                    // Sizes are summed per document folder here in the subscriber, on the main
                    // thread. A code abc maps to <save path>/doc88/cache/abc, the same path the
                    // thirty-day clean builds for deletion.
                    long sizeBytes = 0;
                    for(String pcode : thirtyDaysFileNames) {
                        sizeBytes += FileUtils2.computeSizeBytes(new File(Doc88Application.getSavePath() +
                                File.separator + "doc88/cache" + File.separator + pcode));
                    }
                    String sizeString = FileUtils2.formatSize(sizeBytes);
                    thirtyDaysSizeText.setText(sizeString);
                });
        // Tracked so onDestroy can dispose the subscription before it writes to a destroyed
        // screen's view.
        disposables.add(disposable);
    }

    private void loadReadSize() {
        // Cleared for the same reason as thirtyDaysFileNames before its reload.
        readFileNames.clear();

        // No filter: every reading log is loaded and the read-to-end test runs in the subscriber.
        Query readQuery = readingLogDao.queryBuilder().build();

        Disposable disposable = io.reactivex.Observable.create((ObservableEmitter<List> emitter)->{
            List list1 = readQuery.forCurrentThread().list();
            emitter.onNext(list1);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((list)->{
                    List<ReadingLog> list1 = new ArrayList<ReadingLog>();
                    for(Object obj : list) {
                        ReadingLog readingLog = (ReadingLog) obj;
                        // A log counts as fully read when page + 1 reaches pagecount: with
                        // pagecount 10, page 9 gives 10 >= 10 and is kept, page 8 gives 9 and is
                        // not. A log with pagecount 0 is kept at any page of 0 or above.
                        if(readingLog.getPage() + 1 >= readingLog.getPagecount()) {
                            list1.add(readingLog);
                        }
                    }

                    for(ReadingLog readingLog : list1) {
                        // This list takes getP_code, while the thirty-day list takes
                        // getPCodeValue; both are used as the folder name under doc88/cache.
                        readFileNames.add(readingLog.getP_code());
                    }
                    long sizeBytes = 0;
                    for(String pcode : readFileNames) {
                        sizeBytes += FileUtils2.computeSizeBytes(new File(Doc88Application.getSavePath() +
                                File.separator + "doc88/cache" + File.separator + pcode));
                    }
                    String sizeString = FileUtils2.formatSize(sizeBytes);
                    readedSizeText.setText(sizeString);
                });
        disposables.add(disposable);
    }

    private void onCleanAllClick(View view) {
        // Returns early when the inherited isFastClick reports true, before any event is logged or
        // a dialog built.
        if(isFastClick()) {
            return;
        }
        String str = "PERSONAL_SETTING_CACHE_MANAGEMENT_CLICK";
        MobclickAgent.onEvent(this, str);
        CommonDialog.Builder builder = new CommonDialog.Builder(PersonalCacheActivity.this);
        builder.setMessage("清除全部文档缓存").
                setPositiveButton("清除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showWaitingView();

                        // Deletes the entire save directory and then clears PageStateCache; the
                        // emitted empty string only signals completion to the main-thread
                        // subscriber, which hides the waiting view and recomputes all three sizes.
                        Disposable disposable = io.reactivex.Observable.create((ObservableEmitter<String> emitter)->{
                            FileUtils.delete(Doc88Application.getSavePath());
                            PageStateCache.clearCache();
                            emitter.onNext("");
                            emitter.onComplete();
                        }).subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe((msg)->{
                                    hideWaitingView();
                                    refreshSizes();
                                });
                        // Added to BaseActivity's disposables rather than this class's static set,
                        // so onDestroy here does not dispose it.
                        BaseActivity.getDisposables().add(disposable);

                        dialog.dismiss();
                    }
                }).setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        CommonDialog dialog = builder.create();
        dialog.show();
    }

    private void onCleanThirtyDaysClick(View view) {
        if(isFastClick()) {
            return;
        }
        String str = "PERSONAL_SETTING_CACHE_MANAGEMENT_CLICK";
        MobclickAgent.onEvent(this, str);
        CommonDialog.Builder builder = new CommonDialog.Builder(PersonalCacheActivity.this);
        builder.setMessage("清除30天未读文档缓存").
                setPositiveButton("清除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showWaitingView();
                        // The delete loop reads thirtyDaysFileNames on the worker thread;
                        // onPostExecute then calls refreshSizes, which clears and rebuilds the
                        // list from the database. An empty list deletes nothing but still hides
                        // the waiting view and refreshes.
                        new AsyncTask<String, Integer, String>() {
                            @Override
                            protected String doInBackground(String... strings) {
                                for(String name : thirtyDaysFileNames) {
                                    String savePath = Doc88Application.getSavePath() +
                                            File.separator + "doc88/cache" + File.separator + name;
                                    // Only the cache folder is deleted; the ReadingLog rows stay
                                    // in the database, so the next refresh lists the same codes
                                    // again.
                                    FileUtils.delete(new File(savePath));
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(String s) {
                                hideWaitingView();
                                refreshSizes();
                                super.onPostExecute(s);
                            }
                        }.execute();
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        CommonDialog dialog = builder.create();
        dialog.show();
    }

    private void onCleanReadClick(View view) {
        if(isFastClick()) {
            return;
        }
        String str = "PERSONAL_SETTING_CACHE_MANAGEMENT_READ_CLICK";
        MobclickAgent.onEvent(this, str);
        CommonDialog.Builder builder = new CommonDialog.Builder(PersonalCacheActivity.this);
        builder.setMessage("清除已读完文档缓存").
                setPositiveButton("清除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showWaitingView();
                        // Same flow as the thirty-day clean, driven by readFileNames as the last
                        // refresh left it; reading logs stay in the database and only their cache
                        // folders are removed.
                        new AsyncTask<String, Integer, String>() {
                            @Override
                            protected String doInBackground(String... strings) {
                                for(String name : readFileNames) {
                                    String savePath = Doc88Application.getSavePath() +
                                            File.separator + "doc88/cache" + File.separator + name;
                                    FileUtils.delete(new File(savePath));
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(String s) {
                                hideWaitingView();
                                refreshSizes();
                                super.onPostExecute(s);
                            }
                        }.execute();
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        CommonDialog dialog = builder.create();
        dialog.show();
    }

    private void onBackClick(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Disposes pending size queries so their subscribers do not set text on this destroyed
        // screen's views.
        disposables.clear();
    }
}
