/*
 * Runs a bound Android service that queues document downloads, runs several at once on worker
 * threads, and streams each document's URL into a file under the app's download directory while it
 * publishes progress, speed and state. addDownload registers a record in docList, taskMap,
 * pendingDocList and docKeyMap. A 500 ms RxJava ticker on the io scheduler takes the head of
 * pendingDocList and starts a DownloadThread for the DownloadTask with the same key.
 * DownloadTask.run picks a file path, calls downloadFile, checks xdf files, stores an MD5 tag,
 * broadcasts completion and drops its keys. Clients reach the service through DownloadBinder and
 * read the shared synchronized maps.
 */
package com.bravizo.reader.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bravizo.doc88lib.util.FileUtils;
import com.bravizo.doc88lib.util.StringUtils;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.FileMd5Utils;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.api.DocumentApi;
import com.bravizo.reader.broadcast.DownloadActions;
import com.bravizo.reader.model.db.DocumentRecord;
import com.bravizo.reader.model.db.DocDownloadDao;
import com.bravizo.reader.util.db.DbSessionHelper;
import com.bravizo.reader.util.http.ResultCallback;
import com.bravizo.reader.util.http.HttpManager;
import com.bravizo.xdflib.XdfCore;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;

public class DownloadDocService extends Service {
    public int pendingCount=0;
    /**
     * Builds the path from the download directory and the name, and resolves both through
     * isInsideDir, so a name such as "../x.pdf" that lands outside the directory throws
     * IllegalArgumentException. The checked path is passed to FileUtils.makeFileDir, and its
     * result is wrapped in a File.
     */
    public static File createDownloadFile(String filename)
    {
        String downloadPath = ReaderApp.getInstance().getDownloadPath();
        String path = downloadPath + File.separator + filename;
        if (!isInsideDir(new File(downloadPath + File.separator), new File(path)))
            throw new IllegalArgumentException("invalid file name: " + filename);
        return new File(FileUtils.makeFileDir(path));
    }

    /**
     * Compares canonical paths, with a separator appended to the base, so "/dl" does not accept
     * "/dl2/a.pdf" as inside it. If resolution throws, this returns false, which makes
     * createDownloadFile reject the name.
     */
    private static boolean isInsideDir(File dir, File file)
    {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator))
                base += File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
    HttpManager configManager;
    private final String TAG                         = "DownloadDocService";
    /**
     * Message codes for downloadHandler; DOWN_MESSAGE_NAME_TOO_LONG only shows a toast, while the
     * other two also log an analytics event.
     */
    private final static int           DOWN_ERROR                = 0;
    private final static int           DOWN_OK                   = 1;
    private final static int           DOWN_MESSAGE_NAME_TOO_LONG= 20;
    /**
     * Used for both the connect timeout and the read timeout in downloadFile, in milliseconds.
     */
    private final static int           TIMEOUT                   = 10 * 1000;// 超时

    private IBinder binder=new DownloadBinder();
    /**
     * Every known download record, whether loaded from the database or added later; a plain list,
     * unlike the synchronized collections below.
     */
    private List<DocumentRecord> docList = new ArrayList<>();
    /**
     * FIFO queue read by the ticker; pendingDocList.remove(doc) and contains() rely on
     * DocumentRecord equality.
     */
    private List<DocumentRecord> pendingDocList = Collections.synchronizedList(new ArrayList<>());
    private Map<String,DocumentRecord> docKeyMap = Collections.synchronizedMap(new HashMap<>());//key is p_code+title
    /**
     * Threads counted by the ticker; a new thread starts only while this holds fewer than five.
     */
    private List<DownloadThread> runningThreads = Collections.synchronizedList(new ArrayList<>());
    private DocDownloadDao docDao;
    private boolean serviceRunning;
    private Intent statusIntent;
    private PendingIntent pendingIntent;
    private NotificationManager notificationManager;
    private final String STATUS_BAR_COVER_CLICK_ACTION = "doc88_doc_download";
    /**
     * Looked up by p_code+title during a download; when no entry is found, the notification step
     * is skipped.
     */
    private Map<String, DownloadNotification> notificationMap = new HashMap<>();

    Thread workThread;
    BroadcastReceiver onClickReceiver;

    public boolean isM_service_running() {
        return serviceRunning;
    }

    public void setServiceRunning(boolean m_service_running) {
        this.serviceRunning = m_service_running;
    }

    /**
     * Bound to the main looper, so download threads can post here and the toasts still run on the
     * UI thread.
     */
    private static final Handler downloadHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case DOWN_ERROR:
                    MobclickAgent.onEvent(ReaderApp.getApplication(),"DOC_DOWNLOAD_FAILED");
                    ToastUtils.showToast(ReaderApp.getApplication(), "下载失败，请重试", Toast.LENGTH_SHORT);
                    break;
                case DOWN_OK:
                    MobclickAgent.onEvent(ReaderApp.getApplication(),"DOC_DOWNLOAD_SUCCESS");
                    ToastUtils.showToast(ReaderApp.getApplication(), "下载完毕", Toast.LENGTH_SHORT);
                    break;
                case DOWN_MESSAGE_NAME_TOO_LONG:
                    ToastUtils.showToast(ReaderApp.getApplication(), "文件名过长，请下载后自行修改名称", Toast.LENGTH_SHORT);
                    break;
            }
        }
    };

    /**
     * Keeps its task so that pauseDownload and removeDoc can reach the thread through task.thread.
     */
    class DownloadThread  extends  Thread{
        public DownloadTask  task;
        public DownloadThread(DownloadTask target) {
            super(target);
            task=target;
        }
    }
    /**
     * One download of one record; run is executed on a DownloadThread started by the ticker.
     */
    public class DownloadTask implements Runnable{
        DownloadThread  thread;
        DocumentRecord doc;
        DownloadTask(DocumentRecord doc){
            this.doc=doc;
        }
        @Override
        public void run() {
            // Computed before the title may be trimmed, so the cleanup at the end removes the keys
            // the task was registered under even after a rename.
            final String taskKey = doc.getP_code() + doc.getTitle();
            Message msg = new Message();
            try {
                //判断名字是否超过长度限制

                //若超过，更改数据库里面的title名字


                final int toastLength=160;


                // A title that fails StringUtils.isWithinLength against 160 triggers a toast and
                // is replaced by StringUtils.trimTitle, and the new title is saved before any path
                // is built from it.
                if(!StringUtils.isWithinLength(doc.getTitle(),toastLength))
                {
                    downloadHandler.sendEmptyMessage(DOWN_MESSAGE_NAME_TOO_LONG);
                    doc.setTitle(StringUtils.trimTitle(doc.getTitle(),doc.getDocFormatAlt()));
                    if (docDao == null) {
                        docDao = DbSessionHelper.getSessionInstance().getDocDownloadDao();
                    }
                    docDao.update(doc);
                }


                // createDownloadFile may throw for a title that escapes the download directory;
                // the catch below turns that into the failure toast.
                File file = createDownloadFile(doc.getTitle());
                String filePath = FileUtils.makeFileDir(file.getPath());
                // If another file already holds this path, "_" plus the PCode goes before the last
                // dot. For example, "report.pdf" with PCode "A1" becomes "report_A1.pdf",
                // "a.b.pdf" becomes "a.b_A1.pdf", and "notes" becomes "notes_A1".
                if((new File(filePath)).exists()&& !filePath.equals(doc.getFileName()))
                {
                    String title=doc.getTitle();
                    if(title.lastIndexOf('.')>=0)
                    {
                        title=title.substring(0, title.lastIndexOf('.')) + "_" + doc.getPCode()  +title.substring(title.lastIndexOf('.'));
                    }
                    else
                        title+="_"+doc.getPCode();
                    filePath=FileUtils.makeFileDir(createDownloadFile(title).getPath());
                }
                doc.setFileName(filePath);
                // State 1 means downloading; downloadFile's read loop runs only while the state
                // stays 1, which is how pause and remove stop it.
                doc.setDownloadState(1);
                // Success needs both a positive byte count and state 2; downloadFile sets 0
                // instead when the stream ended early or was stopped.
                long time= downloadFile(doc,filePath);
                if(time>0&&doc.getDownloadState()==2) {
                    // For xdf documents the file is loaded through XdfCore, and an invalid result
                    // is thrown so that the catch reports failure.
                    if(doc.getDocformat().equalsIgnoreCase("xdf"))
                    {
                        if(StringUtils.isXdfInvalid(XdfCore.loadXdfInfo(doc.getFileName())))
                        {
                            throw new Exception("load xdf fail");
                        }
                    }
                    doc.setTag(FileMd5Utils.getFileMD5String(new File(filePath)));
                    msg.what = DOWN_OK;
                    Bundle b = new Bundle();
                    b.putSerializable("doc", doc);
                    msg.setData(b);
                    downloadHandler.sendMessage(msg);
                    if (doc != null) {
                        // The result of the report is ignored, since both callbacks are empty.
                        DocumentApi.reportDownload(doc.getDocKeyAlt(), new ResultCallback<String>() {
                            @Override
                            public void onSuccess(String response) {
                            }

                            @Override
                            public void onFailure(Exception e, Request request) {
                            }
                        });
                        docKeyMap.remove(taskKey);
                        // The finish broadcast carries the file path and p_code; a second one
                        // follows with the whole record.
                        Intent statusIntent = new Intent();
                        statusIntent.setAction("com.bravizo.reader.DOWNLOAD_DOC_FINISH");
                        statusIntent.putExtra("file_path", Uri.decode(Uri.encode(doc.getFileName())));
                        statusIntent.putExtra("p_code", Uri.decode(Uri.encode(doc.getP_code())));
                        ReaderApp.getInstance().getApplication().sendBroadcast(statusIntent);  //发送通知告知页面
                        Intent intent = new Intent();
                        intent.setAction(DownloadActions.SET_DOWNLOAD_DOC_FINISH);
                        intent.putExtra("download_doc", doc);
                        ReaderApp.getInstance().getApplication().sendBroadcast(intent);
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
                downloadHandler.sendEmptyMessage(DOWN_ERROR);
            }
            // Runs after both success and failure, freeing a slot in runningThreads and removing
            // the task from taskMap and docKeyMap.
            if(thread!=null){
                runningThreads.remove(thread);
                thread=null;
            }
            taskMap.remove(taskKey);
            docKeyMap.remove(taskKey);
        }

        public DocumentRecord   getDoc()
        {
            return doc;
        }
    }

    /**
     * Key is p_code+title, as in docKeyMap; the ticker needs the entry to find the task, and pause
     * and remove delete it.
     */
    Map<String,DownloadTask>    taskMap=Collections.synchronizedMap(new HashMap<>());

    /**
     * Static, so it is shared by every instance of the service; onRebind checks it, and onDestroy
     * disposes it.
     */
    private static Disposable mDisposable;

    @Override
    public void onCreate() {

        configManager = HttpManager.newInstance();
        serviceRunning=true;
        loadDocsFromDb();

        // Starts at most one thread per 500 ms tick, so five queued documents need about 2.5 s
        // before all are running.
        Observable.interval(500, TimeUnit.MILLISECONDS).observeOn(Schedulers.io()).subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable=d;
                    }

                    @Override
                    public void onNext(Long value) {
                        if(pendingDocList.size()>0) {
                            if(runningThreads==null||runningThreads.size()<5) {
                                DocumentRecord doc;
                                // Checking and removing inside one synchronized block keeps
                                // another thread from emptying the list between isEmpty and
                                // remove.
                                synchronized (pendingDocList) {
                                    doc = pendingDocList.isEmpty() ? null : pendingDocList.remove(0);
                                }
                                if(doc!=null) {
                                    onDocQueued(doc);

                                    // If a pause or remove has already deleted the task, the
                                    // document popped from the queue is dropped without a
                                    // download.
                                    DownloadTask  task=taskMap.get(doc.getP_code() + doc.getTitle());
                                    if(task!=null) {
                                        DownloadThread thread= createTaskThread(task);
                                        runningThreads.add(thread);
                                        // Set before start so that the task's cleanup can find and
                                        // remove its own thread.
                                        task.thread=thread;
                                        thread.start();
                                    }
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

    /**
     * Queries the DAO on the io scheduler; forCurrentThread gives a query bound to that thread.
     * The result is then applied on the main thread, which replaces docList and broadcasts
     * INIT_DOWNLOAD_DOC_DATA. The broadcast is also sent when the result is null or empty.
     */
    private void loadDocsFromDb() {
        Observable.create((ObservableOnSubscribe<List<DocumentRecord>>) e -> {
            docDao = DbSessionHelper.getSessionInstance().getDocDownloadDao();
            List<DocumentRecord> docs = docDao.queryBuilder().build().forCurrentThread().list();
            e.onNext(docs);
            e.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(docDocuments -> {
            docList.clear();
            if (docDocuments != null && docDocuments.size() > 0)
                docList.addAll(docDocuments);
            Intent intent = new Intent();
            intent.setAction(DownloadActions.INIT_DOWNLOAD_DOC_DATA);
            sendBroadcast(intent);
        });

    }

    /**
     * Returns the live list, not a copy.
     */
    public List<DocumentRecord> getDocList() {
        if(docList == null)
            docList = new ArrayList<>();
        return docList;
    }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
                return super.onStartCommand(intent, flags, startId);
  }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Returning true makes the system call onRebind for later binds, which restarts the ticker if
     * it was disposed.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        serviceRunning=true;
        // A 500 ms scheduler like the one in onCreate is started only when none is running, so
        // mDisposable always holds the live subscription that onDestroy disposes.
        if(mDisposable!=null&&!mDisposable.isDisposed())
            return;
        // Same ticker body as in onCreate.
        Observable.interval(500, TimeUnit.MILLISECONDS).observeOn(Schedulers.io()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                mDisposable=d;
            }

            @Override
            public void onNext(Long value) {
                if(pendingDocList.size()>0)
                {
                    if(runningThreads==null||runningThreads.size()<5) {
                        DocumentRecord doc;
                        synchronized (pendingDocList) {
                            doc = pendingDocList.isEmpty() ? null : pendingDocList.remove(0);
                        }
                        if(doc!=null) {
                            onDocQueued(doc);

                            DownloadTask  task=taskMap.get(doc.getP_code() + doc.getTitle());
                            if(task!=null) {
                               DownloadThread thread= createTaskThread(task);
                                runningThreads.add(thread);
                                task.thread=thread;
                                thread.start();
                            }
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
    }


    @Override
    public void onDestroy() {
        // Disposes only the ticker, so no new downloads start after this.
        serviceRunning=false;

        if(mDisposable!=null&&!mDisposable.isDisposed())
            mDisposable.dispose();
        super.onDestroy();
    }

    /**
     * The duplicate check uses getPCode() plus getTitleAlt(), while the maps are filled with
     * getP_code() plus getTitle(). It returns false when the check matches and true once the
     * record is queued.
     */
    public boolean addDownload(DocumentRecord doc) {
        if(docKeyMap.containsKey(doc.getPCode() + doc.getTitleAlt()))
        {
            return false;
        }
        else
        {
            if(docDao == null)
                docDao = DbSessionHelper.getSessionInstance().getDocDownloadDao();
            DocumentRecord d = null;
            // Finds an earlier record with the same p_code and title, the last match winning, so a
            // repeat download reuses it and takes the new memo, which downloadFile opens as the
            // URL, and the new docKeyAlt.
            for(DocumentRecord docTemp : docList)
            {
                if(docTemp.getP_code().equals(doc.getP_code()) && docTemp.getTitle().equals(doc.getTitle()))
                {
                    d = docTemp;
                }
            }
            if(d != null)
            {
                d.setMemo(doc.getMemo());
                d.setDocKeyAlt(doc.getDocKeyAlt());
                DownloadTask  task=new DownloadTask(d);
                taskMap.put(d.getP_code() + d.getTitle(),task);
                pendingDocList.add(d);
                docKeyMap.put(d.getP_code() + d.getTitle(),d);
            }
            else
            {
                // A new record is saved to the database first, then added to docList and the
                // queue.
                docDao.save(doc);
                docList.add(doc);
                DownloadTask  task=new DownloadTask(doc);
                taskMap.put(doc.getP_code() + doc.getTitle(),task);
                pendingDocList.add(doc);
                docKeyMap.put(doc.getP_code() + doc.getTitle(),doc);
            }
            Intent intent = new Intent();
            intent.setAction(DownloadActions.SET_DOWNLOAD_DOC_START);
            ReaderApp.getInstance().getApplication().sendBroadcast(intent);
            return true;
        }
    }

    /**
     * Takes the record out of the queue and the key map. If a task exists, its record's state
     * becomes 0, which ends a running read loop after its current read, and the state is saved.
     * Returns false when no task is found, for example after a finished download.
     */
    public boolean pauseDownload(DocumentRecord doc)
    {
        if(docDao == null)
            docDao = DbSessionHelper.getSessionInstance().getDocDownloadDao();

        if(pendingDocList.contains(doc)){
            pendingDocList.remove(doc);
        }
        if(docKeyMap.containsKey(doc.getP_code() + doc.getTitle())){
            docKeyMap.remove(doc.getP_code() + doc.getTitle());
        }

        DownloadTask  task= taskMap.get(doc.getP_code() + doc.getTitle());
        if(task!=null) {
            runningThreads.remove(task.thread);
            task.doc.setDownloadState(0);
            doc.setDownloadState(0);
            docDao.update(doc);
            taskMap.remove(doc.getP_code() + doc.getTitle());
            Intent intent = new Intent();
            intent.setAction(DownloadActions.SET_DOWNLOAD_DOC_PAUSE);
            intent.putExtra("download_doc", doc);
            sendBroadcast(intent);
            return true;
        }
        return  false;
    }

    public void removeDocs(List<DocumentRecord> selectedBooks) {
        for (DocumentRecord doc : selectedBooks) {
            removeDoc(doc);
        }
    }

    /**
     * Like pauseDownload, it also drops the record from docList and deletes it from the database;
     * a running loop stops through the same state-0 check.
     */
    public void removeDoc(DocumentRecord doc)
    {
        if(docDao == null)
            docDao = DbSessionHelper.getSessionInstance().getDocDownloadDao();

        if(pendingDocList.contains(doc)){
            pendingDocList.remove(doc);
        }
        if(docKeyMap.containsKey(doc.getP_code() + doc.getTitle())){
            docKeyMap.remove(doc.getP_code() + doc.getTitle());
        }
        if(docList.contains(doc)) {
            docList.remove(doc);
        }

        DownloadTask  task= taskMap.get(doc.getP_code() + doc.getTitle());
        if(task!=null) {
            runningThreads.remove(task.thread);
            task.doc.setDownloadState(0);
            taskMap.remove(doc.getP_code() + doc.getTitle());
        }

        docDao.delete(doc);
    }
    public DownloadThread createTaskThread(DownloadTask task)
    {
        return new DownloadThread(task);
    }

    /**
     * Per-p_code baseline bytes and time for the speed sample taken in downloadFile.
     */
    private Map<String,Long>    lastBytesMap=Collections.synchronizedMap(new HashMap<>());
    private Map<String,Long>    lastTimeMap=Collections.synchronizedMap(new HashMap<>());

    /**
     * Opens the record's memo as the URL and writes the response body to filePath. It returns the
     * bytes written in this call, or the existing length when the file is already complete. The
     * record's state is set to 2 on success and to 0 when the transfer stops short.
     */
    public long downloadFile(DocumentRecord doc,String filePath) throws Exception{

        HttpURLConnection conn = (HttpURLConnection) new URL(doc.getMemo()).openConnection();
        File file = new File(filePath);
        long start = 0;
        if(file.exists())
            start = file.length();

        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        long fileSize = 0;
        // offsetStart stores the total size. The first time it comes from Content-Length, which
        // HttpURLConnection reports as -1 when unknown, falling back to the existing file's
        // length; when both are zero or less, the call fails.
        if(doc.getOffsetStart()<=0) {
            fileSize = conn.getContentLength();// 根据响应获取文件大小
            if(fileSize <= 0)
                fileSize = file.length();
            if(fileSize <= 0)
                throw new Exception("fail!");

            doc.setOffsetStart(fileSize);
        }else{
            fileSize = doc.getOffsetStart();
        }
        // A file longer than the expected size is treated as not started; for example, a 120-byte
        // file with a size of 100 gives start 0.
        start = fileSize >= start ? start : 0 ;

        if (conn.getResponseCode() == 404)
            throw new Exception("fail!");

        // The existing file already matches the size, so the record is marked complete without
        // reading the body; the return value is positive because fileSize is.
        if(start == fileSize)
        {
            doc.setDownloadState(2);
            doc.setProgress(0);
            if(docDao == null)
                docDao = DbSessionHelper.getSessionInstance().getDocDownloadDao();
            docDao.update(doc);
            if (conn != null) {
                conn.disconnect();
            }
            return start;
        }
        else {
            InputStream inStream = conn.getInputStream();
            // Opens with append false, so the file is truncated and written from byte 0.
            OutputStream outStream = new FileOutputStream(filePath, false);
            byte[] buffer = new byte[1024];
            int length = 0;
            int progress = 0;
            // no range is asked for and the file is rewritten from its start, so a resumed
            // download counts the whole body again
            long down = 0;
            while ((doc.getDownloadState() == 1)&&(length = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, length);

                down += length;

                // Fraction from 0 to 1 keyed by p_code, for example 2500 of 10000 bytes gives
                // 0.25.
                progressMap.put(doc.getP_code(),(float)down / (float)fileSize);
                // Speed is sampled at most once a second as new bytes divided by elapsed seconds;
                // 300000 bytes over 1.5 s gives 200000 bytes per second.
                if(lastBytesMap.containsKey(doc.getP_code())) {
                    if(System.currentTimeMillis()-lastTimeMap.get(doc.getP_code())>1000)
                    {
                        float duration=(System.currentTimeMillis()-lastTimeMap.get(doc.getP_code()))/1000f;
                        long size=lastBytesMap.get(doc.getP_code());
                        long speed=(long)((down-size)/duration);
                        speedMap.put(doc.getP_code(),speed);
                        lastBytesMap.put(doc.getP_code(),(long)down);
                        lastTimeMap.put(doc.getP_code(),System.currentTimeMillis());
                    }
                }
                else {
                    lastBytesMap.put(doc.getP_code(),(long)down);
                    lastTimeMap.put(doc.getP_code(),System.currentTimeMillis());
                }

                // 只有当下载进度达到1%的时候，才发送广播到页面上
                if (progress == 0 || ((down * 100 / fileSize) - 1) >= progress) {
                    // progress counts broadcasts and can trail the real percentage. With fileSize
                    // 10000 and 1024-byte reads, the first read sets it to 1, and each later read
                    // adds one while down*100/fileSize minus 1 is at least progress.
                    progress++;
                    Intent intent = new Intent();
                    intent.setAction(DownloadActions.SET_DOWNLOAD_DOC_PROGRESS);
                    doc.setProgress(progress);
                    doc.setDownloadState(1);
                    intent.putExtra("download_doc", doc);
                    ReaderApp.getInstance().getApplication().sendBroadcast(intent);
                    //notification
                    final DownloadNotification downloadNotification = notificationMap.get(doc.getP_code() + doc.getTitle());//key is Pcode+Title
                    if (downloadNotification != null){
                        notificationManager.notify(downloadNotification.notificationId, downloadNotification.notification);
                    }
                }
            }

            // A further read that still returns data means the loop was stopped by a state change,
            // and a byte count unlike fileSize means the stream ended short; both leave state 0 so
            // DownloadTask skips its success steps.
            if(inStream.read(buffer) != -1 || fileSize != down)
            {
                doc.setDownloadState(0);
                if(docDao == null)
                    docDao = DbSessionHelper.getSessionInstance().getDocDownloadDao();
                docDao.update(doc);
                DownloadNotification downloadNotification = notificationMap.get(doc.getP_code() + doc.getTitle());//key is Pcode+Title
                if (downloadNotification != null) {
                    notificationManager.cancel(downloadNotification.notificationId);
                }

            }
            else
            {
                // Complete: state 2 is saved with the final progress count.
                doc.setDownloadState(2);
                doc.setProgress(progress);
                if(docDao == null)
                    docDao = DbSessionHelper.getSessionInstance().getDocDownloadDao();
                docDao.update(doc);
                DownloadNotification downloadNotification = notificationMap.get(doc.getP_code() + doc.getTitle());//key is Pcode+Title
                if (downloadNotification != null) {
                    notificationManager.notify(downloadNotification.notificationId, downloadNotification.notification);
                }

            }
            if (conn != null) {
                conn.disconnect();
            }
            inStream.close();
            outStream.close();

            return down;
        }
    }
    /**
     * Read by clients through getProgressMap; values are the fractions written in downloadFile.
     */
    Map<String,Float>    progressMap=Collections.synchronizedMap(new HashMap<>());

    class DownloadNotification {
        public Notification notification;
        public RemoteViews remoteViews;
        public int notificationId = 0;
    }

    /**
     * Lets a client in the same process call the service's methods directly.
     */
    public class DownloadBinder extends Binder
    {
        public DownloadDocService getService()
        {
            return DownloadDocService.this;
        }
    }

    /**
     * Returns the live synchronized map; a client iterating it must synchronize on the map, as
     * Collections.synchronizedMap requires.
     */
    public  Map<String,DownloadTask>    getTaskMap(){
        return taskMap;
    }

    public  Map<String,DocumentRecord>    getDocMap(){
        return docKeyMap;
    }
    public  Map<String,Long>    getSpeedMap(){
        return  speedMap;
    }

    /**
     * Bytes per second per p_code, written at most once a second by each download.
     */
    Map<String,Long>    speedMap=Collections.synchronizedMap(new HashMap<>());

    public Map<String,Float>    getProgressMap(){
        return progressMap;
    }
    /**
     * Called on the ticker's io thread for each document taken from the queue, before its task is
     * looked up; empty here.
     */
    public void onDocQueued(DocumentRecord  documentRecord){

    }
}
