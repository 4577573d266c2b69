/*
 * An Android service that downloads a document's description data, its head files and its page
 * files, and runs page render tasks once both files a page needs are present. Callers queue a
 * document code. A 500 ms RxJava timer pops the next code only when no download thread is alive,
 * and starts a thread running that code's DownloadTask. Per-slot progress lives in the int arrays
 * of an InitFileInfo: 0 means not requested, 1 is set just before a request is issued, and 2 is
 * treated as ready. DocSrcDownloader reports results through srcCallback, which either re-runs
 * parked page tasks or, in cache mode, lets the task loop request the next file. The caches and
 * the task map are shared by the timer thread, the download thread and callers.
 */
package com.bravizo.reader.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.NetworkUtils;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.core.CoreAsyncTask;
import com.bravizo.reader.model.docSrc.PageItem;
import com.bravizo.reader.model.docSrc.HeadItem;
import com.bravizo.reader.model.docSrc.DocInfo;
import com.bravizo.reader.model.initFile.InitFileInfo;
import com.bravizo.reader.util.PageStateCache;
import com.bravizo.reader.util.DocSrcDownloader;
import com.bravizo.reader.util.http.HttpManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class DownloadService2 extends Service implements DocSrcDownloader.SrcCallback {
    /**
     * Document codes waiting for a download thread. The timer removes from the front, and
     * enqueueDoc appends without checking whether the code is already present.
     */
    List<String> pendingCodes = new CopyOnWriteArrayList<>();

    HttpManager requestManager;
    DocSrcDownloader downloader;
    /**
     * Cache of parsed document descriptions, looked up by code. getXml stores whatever the
     * downloader returns, null included, so this list can hold null entries.
     */
    List<DocInfo> xmlCache = new CopyOnWriteArrayList<>();
    /**
     * Cache of per-document slot states, filled by getState and shared with the download thread
     * and the callbacks.
     */
    List<InitFileInfo> stateCache = new CopyOnWriteArrayList<>();
    /**
     * One DownloadTask per document code. An entry is removed when its document finishes, fails or
     * is cancelled. Several public methods recreate a missing entry through enqueueDoc.
     */
    Map<String, DownloadTask> downloadTasks = Collections.synchronizedMap(new HashMap<String, DownloadTask>());
    /**
     * The thread running the current DownloadTask, or null. It is volatile because the timer
     * thread reads it and the download thread clears it when it exits.
     */
    volatile DownloadThread downloadThread;
    private String curDocCode;


    Thread workThread;

    public boolean isM_service_running() {
        return serviceRunning;
    }

    public void setServiceRunning(boolean isRunning) {
        serviceRunning = isRunning;
    }

    /**
     * Set false in onDestroy. After that, downloadNextHead, downloadNextPage and downloadPageAt
     * refuse new requests; downloadHeadAt does not check this flag.
     */
    public boolean serviceRunning;

    private IBinder binder = new DownloadBinder();

    /**
     * Static, so it holds the timer subscription of the most recently created instance. onDestroy
     * disposes it.
     */
    private static Disposable mDisposable;

    //失败次数超过5次时，isDownloadOk 直接视为下载完成
    private int failCount = 0;

    @Override
    public void onCreate() {
        requestManager = HttpManager.newInstance();
        downloader = new DocSrcDownloader(this, requestManager);
        serviceRunning = true;
        //启动发布者，观察者模式
        Observable.interval(500, TimeUnit.MILLISECONDS)//启动计时器，每500ms执行一次
                .observeOn(Schedulers.io())//指定事件操作在IO线程中进行
                .subscribe(new Observer<Long>() {
                    //定义事件订阅方法
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        //当等待下载的任务集合以及非空后，则开始下载
                        if (pendingCodes.size() > 0) {
                            //当线程为null或未运行时则开始下载
                            if (downloadThread == null || !downloadThread.isAlive()) {
                                // Runs on an IO scheduler thread on each 500 ms tick. A code is
                                // taken off the queue only once the previous download thread is
                                // gone, so queued documents download one after another. If the
                                // code's task was removed in the meantime (for example by
                                // cancelDoc), startDownload receives null and the code is dropped.
                                String docCode = pendingCodes.remove(0);
                                if (docCode != null) {
                                    startDownload(downloadTasks.get(docCode));
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }


                });

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 开启下载线程
     */
    public void startDownload(DownloadTask task) {
        // A null task is ignored. The running flag must be set before start, because
        // DownloadTask.run loops only while it is true.
        if (task != null) {
            task.running = true;
            downloadThread = new DownloadThread(task);
            downloadThread.start();
        }
    }

    /**
     * 通过binder机制获取 DownloadBinder
     *
     * @param intent
     * @return
     */
    @Override
    public IBinder onBind(Intent intent) {
        serviceRunning = true;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        serviceRunning = false;
        if (requestManager != null)
            requestManager.cancelAll();

        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }

        super.onDestroy();
    }

    /**
     * 任务入队(下载队)
     *
     * @param docCode
     */
    public void enqueueDoc(String docCode) {
        // The code is appended even if it is already queued, and put replaces any existing task
        // for it, discarding that task's parked page tasks. Stage 2 skips the description-download
        // branch in run. Setting both flags to 1 lets cache mode issue one page request and one
        // head request on its first pass.
        pendingCodes.add(docCode);
        DownloadTask task = new DownloadTask(docCode);
        task.stage = 2;//下个阶段状态为：加载中阶段
        task.headState = 1;
        task.pageState = 1;
        downloadTasks.put(docCode, task);
    }

    /**
     * 下载文档中下一个未下载的头文件
     *
     * @param docState
     */
    public boolean downloadNextHead(InitFileInfo docState) {
        // Issues a background request for the first head slot still at 0, marking it 1 first so a
        // later call moves on to the next slot. Returns true only when a request was issued.
        // Returns false when the service is stopping, no slot is at 0, the description is missing,
        // or the head list is shorter than the state array, which raises the caught
        // IndexOutOfBoundsException.
        if (!serviceRunning) {
            return false;
        }
        int isHeadOk[] = docState.getIsHeadOk();

        try {
            for (int n = 0; n < isHeadOk.length; n++) {
                if (isHeadOk[n] == 0) {
                    // The slot is marked before the description lookup, so a false return below
                    // leaves this slot at 1.
                    docState.setIsHeadOk(n, 1);
                    DocInfo docInfo_d = getXml(docState.getP_code());
                    if (docInfo_d == null)
                        return false;
                    String p_ebthost = docInfo_d.getP_ebthost();
                    String p_swf = docInfo_d.getP_swf();
                    // Head slot n matches entry n of the head list. That entry's n value is passed
                    // both as a string and as an int.
                    HeadItem hs = docInfo_d.getP_struct().getHs().get(n);
                    int p_head_ebt = hs.getN();
                    int content = hs.getContent();

                    downloader.downloadHeadFileInBG(docState.getP_code(), p_ebthost, String.valueOf(p_head_ebt), String.valueOf(content), p_swf, p_head_ebt, docState);

                    return true;
                }
            }
            return false;
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Requests head slot index through downloadHeadFile. Returns true when the slot was 0 and a
     * request was issued, or when the slot is already 2. Returns false when the slot is 1 (in
     * flight), the index is out of range, or the description is missing. Unlike downloadNextHead,
     * it does not check serviceRunning.
     */
    public boolean downloadHeadAt(InitFileInfo docState, int index) {
        int isHeadOk[] = docState.getIsHeadOk();
        try {
            if (index < isHeadOk.length) {
                if (isHeadOk[index] == 0) {
                    //标记当前Head正在下载
                    docState.setIsHeadOk(index, 1);
                    DocInfo docInfo = getXml(docState.getP_code());
                    if (docInfo == null)
                        return false;
                    String p_ebthost = docInfo.getP_ebthost();
                    String p_swf = docInfo.getP_swf();
                    // The page list is indexed here with the head index, and that page item's n
                    // value travels with the head request. A head index past the end of the page
                    // list returns false and leaves the slot at 1.
                    if (index < docInfo.getP_struct().getPs().size()) {
                        PageItem item = docInfo.getP_struct().getPs().get(index);
                        HeadItem hs = docInfo.getP_struct().getHs().get(index);
                        int p_head_ebt = hs.getN();
                        int content = hs.getContent();
                        downloader.downloadHeadFile(docState.getP_code(), p_ebthost, p_head_ebt, content,
                                p_swf, p_head_ebt, item.getN(), docState);
                    } else {
                        return false;
                    }
                } else {
                    if (isHeadOk[index] != 2)
                        return false;
                }
                return true;
            }
        } catch (IndexOutOfBoundsException e) {
        }
        return false;
    }

    /**
     * Page counterpart of downloadNextHead: it marks the first page slot at 0 as 1 and issues a
     * background request built from that slot's page item. If the slot index lies beyond the page
     * list, it returns false without trying later slots, and that slot stays at 1.
     */
    public boolean downloadNextPage(InitFileInfo docState) {
        if (!serviceRunning) {
            return false;
        }
        int isPageOk[] = docState.getIsPageOk();
        try {
            for (int n = 0; n < isPageOk.length; n++) {
                if (isPageOk[n] == 0) {
                    //标记为下载中状态
                    docState.setIsPageOk(n, 1);
                    DocInfo xmlInfo = getXml(docState.getP_code());
                    if (xmlInfo == null)
                        return false;
                    String p_ebthost = xmlInfo.getP_ebthost();
                    String p_swf = xmlInfo.getP_swf();
                    if (n < xmlInfo.getP_struct().getPs().size()) {
                        PageItem item = xmlInfo.getP_struct().getPs().get(n);
                        int img_j = item.getE();
                        downloader.downloadPageFileInBG(docState.getP_code(), p_ebthost, String.valueOf(img_j),
                                String.valueOf(item.getP()), String.valueOf(item.getL()), p_swf, item.getN(),docState);
                        return true;
                    } else {
                        return false;
                    }
                }
            }
            return false;
        } catch (IndexOutOfBoundsException e) {}
        return false;
    }

    /**
     * Same contract as downloadHeadAt, applied to page slot index. Returns true if a request was
     * just issued or the page is already 2. Returns false if the page is in flight, out of range,
     * the service is stopping, or the description is missing.
     */
    public boolean downloadPageAt(InitFileInfo docState, int index) {
        if (!serviceRunning) {
            return false;
        }
        int isPageOk[] = docState.getIsPageOk();
        //加载页面文件
        try {
            if (index < isPageOk.length) {
                if (isPageOk[index] == 0) {
                    docState.setIsPageOk(index, 1);

                    DocInfo docInfo = getXml(docState.getP_code());
                    if (docInfo == null)
                        return false;
                    String p_ebthost = docInfo.getP_ebthost();
                    String p_swf = docInfo.getP_swf();

                    if (index < docInfo.getP_struct().getPs().size()) {
                        PageItem item = docInfo.getP_struct().getPs().get(index);
                        int p_img_j = item.getE();

                        downloader.downloadPageFile(docState.getP_code(), p_ebthost, p_img_j, item.getP(), item.getL(),
                                p_swf, item.getN(),docState);
                    } else {
                        return false;
                    }
                } else {
                    if (isPageOk[index] != 2)
                        return false;
                }
                return true;
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 下页面任务
     *
     * @param docCode
     * @param index
     * @param pageTask
     * @return
     */
    public boolean runPageTask(String docCode, int index, CoreAsyncTask<Void, Void, PointF> pageTask) {
        // Starts pageTask for page index once its head and page files are both at 2 and pass
        // PageStateCache.isCachedFileValid. Otherwise it requests whatever is still at 0 and parks
        // the task, so a later callback or resumePageTask can re-run it. Returns true only when
        // the task was started. A missing DownloadTask is created through enqueueDoc, which also
        // queues the document; docState and docSrc are not null-checked.
        InitFileInfo docState = getState(docCode);
        DocInfo docSrc = getXml(docCode);
        DownloadTask task = downloadTasks.get(docCode);
        if (task == null) {
            enqueueDoc(docCode);
            task = downloadTasks.get(docCode);
        }
        int isHeadOk[] = docState.getIsHeadOk();
        int isPageOk[] = docState.getIsPageOk();

        if (index >= docSrc.getP_struct().getPs().size()) {
            //index超出范围
            return false;
        }
        PageItem item = docSrc.getP_struct().getPs().get(index);

        // Page item fields are 1-based: e picks the head slot and n picks the page slot. For
        // example, index 3 with e = 2 and n = 4 uses isHeadOk[1] and isPageOk[3]. If either number
        // exceeds its array, nothing is requested, parked or run.
        if (item.getE() - 1 < isHeadOk.length &&
                item.getN() - 1 < isPageOk.length) {
            // A page that is already downloaded but waiting for its head is recorded under that
            // head slot, so the DOWNHEAD callback can re-run it when the head arrives.
            if (isHeadOk[item.getE() - 1] != 2 &&
                    isPageOk[item.getN() - 1] == 2) {//页面已下载而头文件未就绪时，记录等待该头文件的页面
                //add to the pending list
                List<Integer> pageIndexList = task.pagesByHead.get(item.getE() - 1);
                if (pageIndexList == null) {
                    pageIndexList = new ArrayList<>();
                    task.pagesByHead.put(item.getE() - 1, pageIndexList);
                }
                pageIndexList.add(item.getN() - 1);
            }

            if (isHeadOk[item.getE() - 1] == 0) {
                downloadHeadAt(docState, item.getE() - 1);
            }
            int ibt = isHeadOk[item.getE() - 1];

            if (isPageOk[item.getN() - 1] == 0) {
                downloadPageAt(docState, index);
            }
            int lbt = isPageOk[item.getN() - 1];

            // If both files are at 2 but validation fails, the task is neither started nor parked,
            // and false is returned.
            if (isHeadOk[item.getE() - 1] == 2 &&
                    isPageOk[item.getN() - 1] == 2) {
                int head = docSrc.getP_struct().getHs().get(item.getE() - 1).getContent();
                //Head&Page 下载完毕，校验文件是否完整
                if (PageStateCache.isCachedFileValid(docCode, item.getN(), item.getE(), item.getL(), head)) {
                    pageTask.executeOnExecutor(CoreAsyncTask.THREAD_POOL_EXECUTOR);
                    return true;
                }
            } else {//判断是页面缩率图异步任务亦或是正常页的数据下载任务
                // Thumbnail tasks and normal tasks are parked in separate maps keyed by page
                // index, so one page can have one of each waiting. Parking a second task of the
                // same kind for an index replaces the first.
                if (pageTask.isThumbTask()) {
                    task.thumbTasks.put(index, pageTask);
                } else {
                    task.pageTasks.put(index, pageTask);
                }
            }
        }
        return false;
    }

    /**
     * 判断当前文件是否下载完成
     *
     * @param docCode
     * @param pageIndex
     * @return
     */
    public boolean isPageReady(String docCode, int pageIndex) {
        // Applies the same readiness test runPageTask uses before starting a task, but requests
        // and parks nothing. docState and the description are not null-checked.
        InitFileInfo docState = getState(docCode);
        DocInfo docInfo = getXml(docCode);
        int isHeadOk[] = docState.getIsHeadOk();
        int isPageOk[] = docState.getIsPageOk();

        if (pageIndex >= docInfo.getP_struct().getPs().size()) {
            return false;
        }
        PageItem item = docInfo.getP_struct().getPs().get(pageIndex);
        if (item.getE() - 1 < isHeadOk.length &&
                item.getN() - 1 < isPageOk.length &&
                isHeadOk[item.getE() - 1] == 2 &&
                isPageOk[item.getN() - 1] == 2) {
            int head = docInfo.getP_struct().getHs().get(item.getE() - 1).getContent();
            if (PageStateCache.isCachedFileValid(docCode, item.getN(), item.getE(), item.getL(), head)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 移除异步任务
     *
     * @param docCode
     * @param pageIndex
     */
    public void removeAsyncTask(String docCode, int pageIndex) {
        // As in the other remove methods, a missing task is created through enqueueDoc, which also
        // queues the document for download. The parked normal task for pageIndex, if any, is then
        // dropped without running.
        DownloadTask task = downloadTasks.get(docCode);
        if (task == null) {
            enqueueDoc(docCode);
            task = downloadTasks.get(docCode);
        }
        if (task.pageTasks != null)
            task.pageTasks.remove(pageIndex);
    }

    /**
     * 移除所有异步任务
     *
     * @param docCode
     */
    public void removeAllAsyncTask(String docCode) {
        // Drops every parked normal page task for the document; parked thumbnail tasks stay.
        DownloadTask task = downloadTasks.get(docCode);
        if (task == null) {
            enqueueDoc(docCode);
            task = downloadTasks.get(docCode);
        }
        if (task.pageTasks != null)
            task.pageTasks.clear();
    }

    /**
     * 移除位图异步任务
     *
     * @param docCode
     * @param pageIndex
     */
    public void removeThumbAsyncTask(String docCode, int pageIndex) {
        // Thumbnail counterpart of removeAsyncTask.
        DownloadTask task = downloadTasks.get(docCode);
        if (task == null) {
            enqueueDoc(docCode);
            task = downloadTasks.get(docCode);
        }
        if (task.thumbTasks != null)
            task.thumbTasks.remove(pageIndex);
    }

    /**
     * 移除所有位图异步任务
     *
     * @param docCode
     */
    public void removeAllThumbAsyncTask(String docCode) {
        // Drops all parked thumbnail tasks and leaves normal page tasks in place.
        DownloadTask task = downloadTasks.get(docCode);
        if (task == null) {
            enqueueDoc(docCode);
            task = downloadTasks.get(docCode);
        }
        if (task.thumbTasks != null)
            task.thumbTasks.clear();
    }
    /**
     * 中止当前文档的所有任务
     */
    public void shutdownCurDoc(String curDoc){
        downloader.stopDownAll();
    }
    /**
     *
     * @param docCode
     * @param pageindex
     */
    public boolean resumePageTask(String docCode, int pageindex) {
        // Takes the parked normal task for pageindex and passes it back through runPageTask, which
        // starts it if its files are ready or parks it again. Returns true whenever a parked task
        // was found, whether or not it started.
        DownloadTask task = downloadTasks.get(docCode);
        if (task == null) {
            enqueueDoc(docCode);
            task = downloadTasks.get(docCode);
        }
        CoreAsyncTask<Void, Void, PointF> pageTask = task.pageTasks.remove(pageindex);
        if (pageTask != null) {
            runPageTask(docCode, pageindex, pageTask);
            return true;
        } else {
            return false;
        }

    }

    /**
     * Returns the cached slot state for the code. On first use it loads the state from
     * PageStateCache and caches that result.
     */
    public InitFileInfo getState(String docCode) {
        for (InitFileInfo d : stateCache) {
            if (d.getP_code().equals(docCode)) {
                return d;
            }
        }
        InitFileInfo docState = PageStateCache.getState(docCode);
        stateCache.add(docState);
        return docState;
    }

    /**
     * 获得实体数据
     *
     * @param docCode
     * @return
     */
    public DocInfo getXml(String docCode) {
        // Looks up the description in xmlCache and falls back to downloader.getSrcXml on a miss.
        // This loop skips the null entries that such fallbacks can leave.
        for (DocInfo d : xmlCache) {
            if (d != null && d.getP_code().equals(docCode)) {
                return d;
            }
        }
        DocInfo xml = downloader.getSrcXml(docCode);
        xmlCache.add(xml);
        return xml;
    }

    /**
     * 删除实体
     *
     * @param docCode
     */
    public void removeXml(String docCode) {
        DocInfo d = null;
        // If several entries match, the last one found is removed.
        for (DocInfo doc : xmlCache) {
            if (doc.getP_code().equals(docCode)) {
                d = doc;
            }
        }
        if (d != null) {
            xmlCache.remove(d);
        }
    }

    /**
     * 移除当前文档缓存
     *
     * @param docCode
     */
    public void removeDocCache(String docCode) {
        // Removes the last matching description and the last matching slot state from the two
        // caches.
        DocInfo d = null;
        for (DocInfo doc : xmlCache) {
            if (doc != null && doc.getP_code().equals(docCode)) {
                d = doc;
            }
        }
        if (d != null) {
            xmlCache.remove(d);
        }
        InitFileInfo s = null;
        for (InitFileInfo st : stateCache) {
            if (st.getP_code().equals(docCode)) {
                s = st;
            }
        }
        if (s != null) {
            stateCache.remove(s);
        }
    }

    /**
     * 判断下载状态
     *
     * @param docState
     * @return
     */
    public boolean isDownloadOk(InitFileInfo docState) {
        //判断失败的次数
        if (failCount > 5) {
            return true;
        }
        // Ready means every head slot and every page slot is 2; a null docState also counts as
        // ready. For example, heads {2,2} with pages {2,1,2} give false.
        boolean isDownOk = true;
        if (docState != null) {
            int[] isHeadOk = docState.getIsHeadOk();
            int[] isPageOk = docState.getIsPageOk();
            for (int n = 0; n < isHeadOk.length; n++) {
                if (isHeadOk[n] != 2) {
                    isDownOk = false;
                }
            }
            for (int n = 0; n < isPageOk.length; n++) {
                if (isPageOk[n] != 2) {
                    isDownOk = false;
                }
            }
        }
        return isDownOk;
    }

    @Override
    public void srcCallback(final String docCode, DocSrcDownloader.State state, int curPage) {
        // Dispatches results from DocSrcDownloader. DOWNDOCINFO fetches and caches the
        // description, then resets the task to stage 2 with both flags at 1. The DOWNPAGE and
        // DOWNHEAD callbacks either advance cache mode or re-run parked tasks. The failure states
        // remove the task and clear its running flag, which ends its thread.
        if (DocSrcDownloader.State.DOWNDOCINFO == state) {
            InitFileInfo docState = getState(docCode);
            DocInfo docSrc = downloader.getSrcXml(docCode);
            xmlCache.add(docSrc);
            DownloadTask task = downloadTasks.get(docCode);
            if (task != null) {
                if (docState != null) {
                    task.docState = docState;
                    task.headState = 1;
                    task.pageState = 1;
                    task.stage = 2;
                }
            }
        } else if (DocSrcDownloader.State.DOWNPAGE == state) {
            //加载文档整页类型回调
            DownloadTask task = downloadTasks.get(docCode);
            if (task != null) {
                // In cache mode, a finished page sets headState, which the task loop reads as the
                // cue to request the next page. The state is saved on each callback. Once every
                // slot is 2, the document's caches and task are released and its loop ends.
                if (task.isCacheMode) {
                    task.headState = 1;
                    InitFileInfo docState = getState(docCode);
                    PageStateCache.saveCurrentState(docState);
                    PageStateCache.currentState = docState;
                    if (isDownloadOk(docState)) {
                        task.headState = 0;
                        task.pageState = 0;
                        task.running = false;
                        stateCache.remove(docState);
                        xmlCache.remove(getXml(docCode));
                        task.docState = null;
                        downloadTasks.remove(docCode);
                    }
                } else {
                    // Outside cache mode, the finished page's parked normal and thumbnail tasks
                    // are re-submitted; runPageTask parks them again if the head is still missing.
                    CoreAsyncTask<Void, Void, PointF> pageTask = task.pageTasks.remove(curPage);
                    if (pageTask != null) {
                        runPageTask(docCode, curPage, pageTask);
                    }
                    pageTask = task.thumbTasks.remove(curPage);
                    if (pageTask != null) {
                        runPageTask(docCode, curPage, pageTask);
                    }
                }
            }
        } else if (DocSrcDownloader.State.DOWNHEAD == state) {
            //加载文档头数据状态类型回调
            DownloadTask task = downloadTasks.get(docCode);
            if (task != null) {
                if (task.isCacheMode) {
                    // A finished head sets pageState, which the cache-mode loop reads as the cue
                    // to request the next head.
                    task.pageState = 1;
                    InitFileInfo docState = getState(docCode);
                    PageStateCache.saveCurrentState(docState);
                    PageStateCache.currentState = docState;
                    if (isDownloadOk(docState)) {
                        task.headState = 0;
                        task.pageState = 0;
                        task.running = false;
                        stateCache.remove(docState);
                        xmlCache.remove(getXml(docCode));
                        task.docState = null;
                        downloadTasks.remove(docCode);
                    }
                } else {
                    CoreAsyncTask<Void, Void, PointF> pageTask = task.pageTasks.remove(curPage);
                    if (pageTask != null) {
                        runPageTask(docCode, curPage, pageTask);
                    }
                    pageTask = task.thumbTasks.remove(curPage);//页面缩率图回调执行
                    if (pageTask != null) {
                        runPageTask(docCode, curPage, pageTask);
                    }
                    // After re-running this page's own tasks, the page's head slot (e - 1) is
                    // found, and the pages runPageTask recorded under it are re-run before the
                    // list is emptied. For example, curPage 3 with e = 2 releases the pages listed
                    // under head slot 1.
                    DocInfo docInfo = downloader.getSrcXml(docCode);
                    if (docInfo == null || curPage >= docInfo.getP_struct().getPs().size()) {
                        return;
                    }
                    PageItem item = docInfo.getP_struct().getPs().get(curPage);
                    int pageCode = item.getE() - 1;
                    List<Integer> pendingPages = task.pagesByHead.get(pageCode);
                    if (pendingPages != null) {
                        if (pendingPages.contains(curPage)) {
                            // The cast to Integer makes remove delete the value, not the element
                            // at position curPage.
                            pendingPages.remove((Integer) curPage);
                        }
                        for (Integer pendingPage : pendingPages) {
                            pageTask = task.pageTasks.remove(pendingPage);//获得页码对应的异步回调任务
                            if (pageTask != null) {
                                runPageTask(docCode, pendingPage, pageTask);//异步执行任务，runPageTask
                            }
                            pageTask = task.thumbTasks.remove(pendingPage);
                            if (pageTask != null) {
                                runPageTask(docCode, pendingPage, pageTask);
                            }
                        }
                        pendingPages.clear();
                    }
                }
            }
        } else if (DocSrcDownloader.State.DOWNLOADFALSE == state) {             //下载失败，无法找到网络资源
            //移除当前下载索引
            DocInfo docInfo = getXml(docCode);
            if (docInfo == null) {
                //在网络连接正常的情况下可能当前文档已经被删除才导致的错误、提示用户
                ReaderApp.getInstance();
                if (NetworkUtils.isNetworkAvailable(ReaderApp.getApplication())) {
                    ToastUtils.showToast(getApplicationContext(), "您所访问的文档可能已被删除，抱歉", Toast.LENGTH_SHORT);
                } else {
                    ToastUtils.showToast(getApplicationContext(), "您当前网络不可用，请联网后再进行此操作", Toast.LENGTH_SHORT);
                }
            }
            // Removing the task and clearing running ends its thread loop, which then sends the
            // finish broadcast.
            DownloadTask task = downloadTasks.remove(docCode);
            if (task != null) {
                task.running = false;
            }
        } else if (DocSrcDownloader.State.DOWNLOADPAGEFALSE == state) {        //下载页面文件失败
            DocInfo docInfo = getXml(docCode);
            // Page and head failures likewise drop the task and stop its thread. A later
            // runPageTask or remove call recreates the task and queues the document again.
            DownloadTask task = downloadTasks.remove(docCode);
            if (task != null) {
                task.running = false;//内部或外部停止下载过程
            }
        } else if (DocSrcDownloader.State.DOWNLOADHEADFALSE == state) {         //下载head文件失败
            DocInfo docInfo = getXml(docCode);
            DownloadTask task = downloadTasks.remove(docCode);
            if (task != null) {
                task.running = false;
            }
        }
    }

    /**
     * 添加下载任务
     * @param docCode
     * @return
     */
    public boolean addDocIfAbsent(String docCode) {

        // Returns true only when a new task was created and queued. An existing task, whether
        // queued or running, is left untouched.
        if (!downloadTasks.containsKey(docCode)) {
            enqueueDoc(docCode);
            return true;
        } else {
            return false;
        }

    }

    /**
     * 缓存整个文档: 以缓存模式依次下载文档的全部页眉和页面
     * @param docCode
     */
    public void cacheDoc(String docCode) {
        // Switches the document's task to cache mode, in which its thread requests every head and
        // page in turn. docState is attached so the loop has slot arrays to work on.
        addDocIfAbsent(docCode);
        DownloadTask task = downloadTasks.get(docCode);
        task.docState = getState(docCode);
        task.isCacheMode = true;
    }

    /**
     * 取消当前下载
     * @param docCode
     * @return
     */
    public boolean cancelDoc(String docCode) {
        // Removes the task and clears its running flag so its thread loop ends. getState and
        // getXml may load or fetch an entry just before it is removed from the caches. Always
        // returns true, even when no task existed.
        DownloadTask task = downloadTasks.get(docCode);
        if (task != null) {
            downloadTasks.remove(docCode);
            task.headState = 0;
            task.pageState = 0;
            task.running = false;
            task.docState = null;
            stateCache.remove(getState(docCode));
            xmlCache.remove(getXml(docCode));
        }
        return true;
    }

    /**
     * Per-document download record holding the run loop's stage and flags, the page tasks parked
     * until their files are ready, and the map from each head slot to the pages waiting for that
     * head.
     */
    class DownloadTask implements Runnable {
        public DownloadTask(String docCode) {
            this.docCode = docCode;
            pageTasks = new HashMap<>();
            thumbTasks = new HashMap<>();
            pagesByHead = new HashMap<>();
        }

        public boolean running = false;
        public String docCode;
        /**
         * Stage 0 requests the description and moves to 1. Stage 1 matches no branch in the loop
         * until a DOWNDOCINFO callback sets 2. Stage 2 is the file-download stage.
         */
        public int stage = 0;

        public Map<Integer, CoreAsyncTask<Void, Void, PointF>> pageTasks;
        public Map<Integer, CoreAsyncTask<Void, Void, PointF>> thumbTasks;
        public Map<Integer, List<Integer>> pagesByHead;

        public boolean isCacheMode = false;

        /**
         * The DOWNPAGE callback sets headState to 1, which makes the cache-mode loop call
         * downloadNextPage. pageState plays the same role for DOWNHEAD and downloadNextHead. The
         * loop resets each flag to 0 after acting on it.
         */
        int headState = 0;
        int pageState = 0;

        Disposable disposable;
        InitFileInfo docState;

        @Override
        public void run() {
            // Prepares a Looper for this thread. After the loop it is quit, and Looper.loop
            // delivers pending messages before run returns.
            Looper.prepare();
            while (running) {
                if (stage == 0) { //当前处于xml加载阶段
                    stage = 1;
                    downloader.downloadDocSrcXML(docCode);
                } else if (stage == 2) { //当前处于加载初始化文件阶段
                    //doc cache mode
                    if (isCacheMode) {
                        // With neither flag set, the loop sleeps 100 ms and checks again for a
                        // completion callback.
                        if (headState == 0 && pageState == 0) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                        //下载下一页
                        if (headState == 1 && docState != null) {
                            downloadNextPage(docState);
                            headState = 0;
                        }
                        if (pageState == 1 && docState != null) {
                            downloadNextHead(docState);
                            pageState = 0;
                        }
                        // Performs the same completion cleanup as the cache-mode callbacks;
                        // whichever sees all slots at 2 ends the loop.
                        InitFileInfo d2 = getState(docCode);
                        if (isDownloadOk(d2)) {
                            headState = 0;
                            pageState = 0;
                            running = false;
                            stateCache.remove(docState);
                            xmlCache.remove(getXml(docCode));
                            docState = null;
                            downloadTasks.remove(docCode);
                        }
                    } else {
                        // Outside cache mode this thread only sleeps, and file requests come from
                        // runPageTask.
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            //发送广播到下载成功的后台缓存服务回调
            Intent intent = new Intent();
            // Sent on every exit from the loop, including after cancelDoc and the failure
            // callbacks, not only after a complete download.
            intent.setAction("com.bravizo.reader.CACHE_DOC_FINISH");
            intent.putExtra("p_code", docCode);
            ReaderApp.getInstance();
            ReaderApp.getApplication().sendBroadcast(intent);

            // Cleared before Looper.loop, which delivers pending messages and then returns because
            // the looper is quit. Without this the timer could see a live thread and not start the
            // next document.
            downloadThread = null;
            Looper.myLooper().quitSafely();
            Looper.loop();
        }


    }

    class DownloadThread extends Thread {
        public DownloadTask task;

        public DownloadThread(DownloadTask task) {
            // Passes the task as the Runnable and keeps a reference so isCurDoc and isDocQueued
            // can read its code.
            super(task);
            this.task = task;
        }
    }

    public boolean isCurDoc(final String doccode) {
        if (downloadThread == null) {
            return false;
        } else if (downloadThread.task == null) {
            return false;
        } else {
            // True when the current download thread's task is for this code.
            return downloadThread.task.docCode.equals(doccode);
        }
    }

    public boolean isDocQueued(String doccode) {
        // Queued means a task exists but is not the one the current download thread runs, so the
        // current document returns false.
        if (downloadThread == null || downloadThread.task == null || !downloadThread.task.docCode.equals(doccode)) {
            return downloadTasks.containsKey(doccode);
        } else {
            return false;
        }
    }

    public boolean hasTasks() {
        // Counts tasks that are queued, running or cache-mode. Entries leave the map on
        // completion, failure or cancel.
        return downloadTasks.size() > 0;
    }

    public class DownloadBinder extends Binder {
        /**
         * Returned from onBind so bound clients can call the service directly.
         */
        public DownloadService2 getService() {
            return DownloadService2.this;
        }
    }
}
