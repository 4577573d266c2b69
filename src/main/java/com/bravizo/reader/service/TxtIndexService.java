/*
 * Builds a chapter index and a page table for a text book file in the background, and stores both
 * with greenDAO DAOs, keyed by the file's MD5. Bound clients reach the service through LocalBinder
 * and call startIndexing, which starts or reuses one IndexTask per MD5. Each task builds its own
 * TxtPager copy, scans and saves the chapters, and then in onPostExecute starts a second task.
 * That task splits each chapter into pages, saves them with a TxtState summary and writes each
 * chapter's first page back into its index row. Stage changes and progress go out as broadcasts
 * only for the MD5 held in currentMd5, so only the book the client last named hears them.
 */
package com.bravizo.reader.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import cn.xddai.chardet.CharsetDetector;

import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.FileMd5Utils;
import com.bravizo.reader.model.db.DaoSession;
import com.bravizo.reader.model.db.TxtState;
import com.bravizo.reader.model.db.TxtStateDao;
import com.bravizo.reader.model.db.DocRecord;
import com.bravizo.reader.model.db.TxtPageDao;
import com.bravizo.reader.model.db.TxtIndex;
import com.bravizo.reader.model.db.TxtIndexDao;
import com.bravizo.reader.model.db.ReadingLog;
import com.bravizo.reader.model.eventbus.IntentEventC;
import com.bravizo.reader.txt.TxtPager;
import com.bravizo.reader.util.db.DbSessionHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.greendao.async.AsyncSession;

public class TxtIndexService extends Service {
    private IBinder binder = new LocalBinder();
    /**
     * Keyed by MD5. An entry is removed only after its page run has saved its pages, so a task
     * that failed or produced no pages stays here until the next startIndexing replaces it.
     */
    private Map<String, IndexTask> indexTasks = new HashMap<>();
    /**
     * Broadcast actions in stage order are START, ING, FINISH, SAVING_PAGE and PAGE_FINISH, with
     * ERROR when the pager can't be built. ING carries "progress" (0-100), FINISH carries
     * "index_count", and PAGE_FINISH carries "md5", "page_count" and "fontSize". NO is only the
     * initial task status and is never broadcast here.
     */
    public final static String BUILD_TXT_INDEX_FINISH = "com.bravizo.reader.BUILD_TXT_INDEX_FINISH";
    public final static String BUILD_TXT_INDEX_ING = "com.bravizo.reader.BUILD_TXT_INDEX_ING";
    public final static String BUILD_TXT_INDEX_NO = "com.bravizo.reader.BUILD_TXT_INDEX_NO";
    public final static String BUILD_TXT_INDEX_START = "com.bravizo.reader.BUILD_TXT_INDEX_START";
    public final static String BUILD_TXT_SAVING_PAGE="com.bravizo.reader.BUILD_TXT_SAVING_PAGE";
    public final static String BUILD_TXT_PAGE_FINISH = "com.bravizo.reader.BUILD_TXT_PAGE_FINISH";
    public final static String BUILD_TXT_INDEX_ERROR="com.bravizo.reader.BUILD_TXT_INDEX_ERROR";
    private DaoSession daoSession;
    private AsyncSession asyncSession;
    /**
     * Compared with each task's MD5 before every broadcast. It is set by startIndexing and
     * setCurMd5, and it must be non-null before any task reports, because those equals calls are
     * made on it.
     */
    private String currentMd5;
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    /**
     * Lets clients in the same process call the service's methods directly.
     */
    public class LocalBinder extends Binder {
        public TxtIndexService getService(){
            return TxtIndexService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        daoSession= DbSessionHelper.getSessionInstance();
        asyncSession=DbSessionHelper.getAsyncSessionInstance();
    }

    /**
     * One indexing run for one file: doInBackground scans and stores the chapters, and
     * onPostExecute reports the result and starts pageTask for pagination. The status field keeps
     * the last stage reached, so a client that missed the broadcasts can still read it.
     */
    public class IndexTask extends AsyncTask<Void, Integer, List<TxtIndex>> {
        private String filePath,format;
        private TxtPager pageFactory;
        /**
         * Null until onPostExecute runs, which is why startIndexing and canReuseTask check it
         * before use.
         */
        private AsyncTask<Void, Integer, List<DocRecord>> pageTask;
        private String status =BUILD_TXT_INDEX_NO;
        /**
         * font is stored in TxtState and compared by canReuseTask. progress and lastProgress
         * belong to onProgressUpdate, where the starting lastProgress of -1 lets the first 0%
         * report through.
         */
        private int indexCount=0;private int font;public IndexTask(String format,String filePath,TxtPager pageFactory,int font){this.filePath=filePath;this.format=format;this.pageFactory=pageFactory;this.font=font;}int progress=0;int lastProgress=-1;@Override
        protected List<TxtIndex> doInBackground(Void... voids) {try{daoSession.getTxtPageDao().queryBuilder().where(TxtPageDao.Properties.md5.eq(pageFactory.getMd5())).buildDelete().executeDeleteWithoutDetachingEntities();TxtState txtState=daoSession.getTxtStateDao().queryBuilder().where(TxtStateDao.Properties.Md5.eq(pageFactory.getMd5())).unique();if(txtState!=null)
            daoSession.getTxtStateDao().delete(txtState);} catch (Exception e){e.printStackTrace();}builtFactory = buildPageFactory(pageFactory, filePath);
            // By here any stored pages and TxtState for this MD5 have been deleted (failures are
            // only printed), and builtFactory is a fresh pager. Null means the file was missing,
            // and the task ends with a null result that onPostExecute ignores.
            if (builtFactory == null) {
                Intent intent = new Intent();
                intent.setAction(BUILD_TXT_INDEX_ERROR);
                // The ERROR broadcast and the status change happen only when this file is the
                // current one; otherwise the task ends silently with status still NO.
                if(currentMd5.equals(pageFactory.getMd5())) {
                    sendBroadcast(intent);
                    status = BUILD_TXT_INDEX_ERROR;
                }return null;}
            Intent intent = new Intent();
            intent.setAction(BUILD_TXT_INDEX_START);
            if(currentMd5.equals(builtFactory.getMd5())) {
                sendBroadcast(intent);
                status = BUILD_TXT_INDEX_START;
            }
            // The pager calls this callback during its scan, and returning true stops it; each
            // call reports progress with -1 as the stage marker. Afterwards a non-empty list
            // replaces the stored index rows one save at a time, reporting stage 0, and a cancel
            // during saving returns the partly saved list.
            List<TxtIndex> indexList = builtFactory.getTxtIndex(new TxtPager.PageCancelCallback() {
                @Override
                public boolean isCancelled(int i, int i1,int method) {
                    if(IndexTask.this.isCancelled())return true;
                    IndexTask.this.publishProgress(i,i1,-1);
                    return false;
                }
            });if(indexList.size()>0) {try{daoSession.getTxtIndexDao().queryBuilder().where(TxtIndexDao.Properties.md5.eq(builtFactory.getMd5())).buildDelete().executeDeleteWithoutDetachingEntities();for(int i=0;i<indexList.size();i++){publishProgress(indexList.size(),i,0);if(isCancelled())return indexList;daoSession.getTxtIndexDao().save(indexList.get(i));}} catch(Exception e){e.printStackTrace();}}
            // An empty list is still returned, so onPostExecute runs and paginates the whole file
            // as a single entry.
            return indexList;
        }
    @Override
        protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);int newProgress=0;
        // The second value divided by the first gives the share done, so progress rises toward 100
        // as the position reaches the total.
        double value=((double) values[1]/(double)values[0])*100;
        DecimalFormat fnum=new DecimalFormat("0.0");
        fnum.format(value);
        progress=(int)Math.ceil(value);
        // Index scanning fills 0-90%, saving the index fills 90-100%
        if(values[2]!=-1) {
            // Worked numbers: a scanning report (200, 100, -1) gives 50, then ceil(45) = 45. A
            // saving report (10, 5, 0) gives 50, then ceil(5) + 90 = 95.
            if(values[2]==0)
                newProgress=(int)Math.ceil((double)progress*0.1)+90;
        }
        else newProgress=(int)(Math.ceil((double)progress*0.9));
        // Only rising values are broadcast, which drops the many calls that round to the same
        // percent.
        if(newProgress>lastProgress){
            Intent intent=new Intent();
            intent.putExtra("progress",newProgress);intent.setAction(BUILD_TXT_INDEX_ING);
            if(currentMd5.equals(builtFactory.getMd5()))
                sendBroadcast(intent);
            lastProgress=newProgress;
        }
        }
@Override
        protected void onPostExecute(final List<TxtIndex> indexList) {
        super.onPostExecute(indexList);
            // Null comes only from a missing file. AsyncTask calls onCancelled instead of this
            // method for a cancelled task, so no page run starts after a cancel.
            if (indexList == null) return;
            Intent intent = new Intent();
            intent.putExtra("index_count",indexList.size());
            // status and indexCount are set even when the broadcast is skipped, so a client that
            // switches back to this file can read them.
            intent.setAction(BUILD_TXT_INDEX_FINISH);status=BUILD_TXT_INDEX_FINISH;indexCount=indexList.size();
            if(currentMd5.equals(builtFactory.getMd5())) {
                sendBroadcast(intent);
            }
            // Pages are numbered across the whole book, and the indexList passed in is edited in
            // place when entries are added.
            pageTask = new AsyncTask<Void, Integer, List<DocRecord>>() {
                @Override
                protected List<DocRecord> doInBackground(Void... voids) {List<DocRecord> list = new ArrayList<>();
                    // Without chapters the whole file becomes one entry; text before the first chapter gets its own entry
                    if(indexList.size()==0){TxtIndex index = new TxtIndex();index.setStartPositionAlias(0);index.setLengthAlias(0);index.setContentStartPositionAlias(0);index.setContentLengthAlias(builtFactory.loadFileByte().length);indexList.add(0,index);}
                    // Example: if the first chapter starts at byte 500, a leading entry at 0 with
                    // content length 500 is added, so the preface is paged first. When there are
                    // no chapters, the entry added just above starts at 0 and this check is false.
                    if(indexList.size()>0&&indexList.get(0).getStartPositionAlias()>0){TxtIndex index = new TxtIndex();index.setStartPositionAlias(0);index.setLengthAlias(0);index.setContentStartPositionAlias(0);index.setContentLengthAlias(indexList.get(0).getStartPositionAlias());indexList.add(0,index);}
                    // start is the previous page's start value plus one, or 0 for the first entry.
                    // The callback lets a cancelled pageTask stop the pager.
                    for(int i=0;i<indexList.size();i++){int start=list.size()>0?(list.get(list.size()-1).getPageStartValue()+1):0;list.addAll(builtFactory.getTxtPages(indexList.get(i),start, new TxtPager.PageCancelCallback() {
                            @Override
                            public boolean isCancelled(int i, int i1,int method) {return pageTask.isCancelled();}}));}
                            // From here on, when the list is non-empty, the stored pages for this
                            // MD5 are replaced in one transaction. A cancel after that returns
                            // null without writing TxtState.
                            Intent intent = new Intent();
                            intent.setAction(BUILD_TXT_SAVING_PAGE);
                            if(currentMd5.equals(builtFactory.getMd5()))
                                sendBroadcast(intent);status=BUILD_TXT_SAVING_PAGE;if(list.size()>0){try{daoSession.getTxtPageDao().queryBuilder().where(TxtPageDao.Properties.md5.eq(builtFactory.getMd5())).buildDelete().executeDeleteWithoutDetachingEntities();daoSession.getTxtPageDao().saveInTx(list);if(pageTask==null||pageTask.isCancelled())return null;
                                // Paging on builtFactory is enabled only once the pages are
                                // stored.
                                builtFactory.setPagingDisabled(false);
                                // The new TxtState marks both the index and the pages as done and
                                // records the page count and the task's font size. Any older row
                                // for the MD5 is deleted first, so the unique() lookup in
                                // buildPageFactory finds a single row.
                                if (list.size() > 0) {TxtState txtState = new TxtState();txtState.setIndexOk(true);txtState.setPageOk(true);txtState.setMd5(builtFactory.getMd5());int pageCount=list.size();txtState.setPageCount(pageCount);txtState.setFontSize(font);
                                        try {TxtState txtState1 = daoSession.getTxtStateDao().queryBuilder().where(TxtStateDao.Properties.Md5.eq(builtFactory.getMd5())).unique();
                                            if (txtState1 != null)daoSession.getTxtStateDao().delete(txtState1);
                                            daoSession.getTxtStateDao().save(txtState);
                                            // Only the PAGE_FINISH broadcast depends on the
                                            // current file. The status change and the EventBus
                                            // post (md5, file name plus format extension, path and
                                            // page count) happen for every file.
                                            Intent i = new Intent();i.putExtra("md5", builtFactory.getMd5());i.putExtra("page_count", pageCount);i.putExtra("fontSize",font);
                                            i.setAction(BUILD_TXT_PAGE_FINISH);
                                            if(currentMd5.equals(builtFactory.getMd5()))
                                                sendBroadcast(i);status=BUILD_TXT_PAGE_FINISH;
                                            Intent eventIntent=new Intent();
                                            eventIntent.putExtra("md5",builtFactory.getMd5());eventIntent.putExtra("name",builtFactory.getFileName()+"."+format);eventIntent.putExtra("local_path",filePath);
                                            eventIntent.putExtra("pageNum",txtState.getPageCount());
                                            IntentEventC intentEvent=new IntentEventC();intentEvent.intent=eventIntent;
                                            EventBus.getDefault().post(intentEvent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                }
                                // Removing the entry here means the next startIndexing for this
                                // MD5 creates a fresh task.
                                if (indexTasks.containsKey(builtFactory.getMd5()))indexTasks.remove(builtFactory.getMd5());
                                // Each stored chapter gets the start value of the page whose byte
                                // range [startPosition, endPosition) contains the chapter's start.
                                // An exception in any step of this block is only printed, and the
                                // page list is still returned.
                                List<TxtIndex> indeList = daoSession.getTxtIndexDao().queryBuilder().where(TxtIndexDao.Properties.md5.eq(builtFactory.getMd5())).list();
                                for (TxtIndex index : indeList) {
                                    DocRecord item=daoSession.getTxtPageDao().queryBuilder().where(TxtPageDao.Properties.md5.eq(builtFactory.getMd5()), TxtPageDao.Properties.startPosition.le(index.getStartPositionAlias()),TxtPageDao.Properties.endPosition.gt(index.getStartPositionAlias())).unique();
                                    index.setPageAlias(item.getPageStartValue());
                                    daoSession.getTxtIndexDao().save(index);
                                }} catch(Exception e){e.printStackTrace();}
                            }return list;
                }
            };
            // Runs on the thread pool, so page runs for different files can overlap with each
            // other and with new index tasks.
            pageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        public AsyncTask<Void, Integer, List<DocRecord>> getPageTask() {
            return pageTask;
        }

        /**
         * Holds one of the action constants, the last stage this task reached.
         */
        public String getIndexStatus() {
            return status;
        }

        public void setIndexStatus(String status) {
            this.status = status;
        }

        public int getIndexCount() {
            return indexCount;
        }
    /**
     * Assigned in doInBackground before any progress is published, then read by onProgressUpdate,
     * onPostExecute and pageTask.
     */
    private TxtPager builtFactory;
    /**
     * Set only by runIndexTask, and compared with the requested height in canReuseTask.
     */
    private int pageHeight;
    }
/**
 * Changes which file receives broadcasts without starting a task.
 */
public void setCurMd5(String md5){
    currentMd5=md5;
}
    /**
     * Builds a separate pager from the caller's one, so indexing does not share reading state. The
     * copy keeps the same size and layout settings, uses the same or a freshly computed MD5, and
     * gets a detected charset.
     */
    private TxtPager buildPageFactory(TxtPager pageFactory, String filePath) {
        TxtPager dirPageFactory = new TxtPager(pageFactory.getWidth(), pageFactory.getHeight(),0);
        dirPageFactory.setStopped(false);
        // GBK stays the charset when detection fails or returns nothing; otherwise the last
        // charset in the detector's array is used.
        String md5 = pageFactory.getMd5();CharsetDetector cd=new CharsetDetector();String charset = "GBK";
        File file=new File(filePath);
        // A missing file shows a short toast and returns null, which doInBackground turns into an
        // ERROR broadcast.
        if(!file.exists()){ToastUtils.showToast(this,"电子书不存在！可能已经删除",Toast.LENGTH_SHORT);return null;}
        try {
            // The MD5 is computed from the file's contents only when the caller's pager has none.
            if (md5 == null)
                md5 = FileMd5Utils.getFileMD5String(file);

                String[] strings = cd.detectChineseCharset(new FileInputStream(file));
                for (String str : strings) {
                    charset = str;
                }
            } catch (
            FileNotFoundException e)

            {
                e.printStackTrace();
            }catch (IOException e) {
                e.printStackTrace();
            }
            if (filePath != null) {
                TxtState txtState = null;
                try {
                    txtState = daoSession.getTxtStateDao().queryBuilder().where(
                            TxtStateDao.Properties.Md5.eq(md5)
                    ).unique();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dirPageFactory.setMd5(md5);
                dirPageFactory.setCharset(charset);
                dirPageFactory.setFileName(pageFactory.getFileName());
                dirPageFactory.openBook(filePath);
                dirPageFactory.setFontSize(pageFactory.getFontHeight());
                dirPageFactory.setParagraphSpacing(pageFactory.getParagraphSpacing());
                dirPageFactory.setLineSpacing(pageFactory.getLineSpacing());
                // A stored state with both flags set passes its page count to setSelectedLine.
                // doInBackground deletes that row just before calling here, so it is usually
                // absent.
                if(txtState!=null&&txtState.isM_isPageOk()&&txtState.isM_isIndexOk())
                    dirPageFactory.setSelectedLine(txtState.getPageCount());
                return dirPageFactory;
            } else {
                ToastUtils.showToast(this,"电子书不存在！可能已经删除",Toast.LENGTH_SHORT);
                return null;
            }
        }
    /**
     * A file with no task gets a new one. If a task exists, is still running and its font size and
     * page height match, the task is reused and only START is sent again. Otherwise both of its
     * tasks are cancelled and indexing restarts.
     */
    public void startIndexing(String format, String filePath, TxtPager pageFactory,int fontSize,int height) {
        // currentMd5 is updated first, so broadcasts from any earlier file's task stop going out.
        currentMd5=pageFactory.getMd5();
        if(!indexTasks.containsKey(pageFactory.getMd5())) {
            runIndexTask(format, filePath, pageFactory, fontSize, height);
        }else{
            // A successful page run removes its entry, so an entry found here is either still
            // running or ended without pages.
            if(canReuseTask(indexTasks.get(pageFactory.getMd5()),fontSize,height)){
                Intent intent = new Intent();
                intent.setAction(BUILD_TXT_INDEX_START);
                if(currentMd5.equals(pageFactory.getMd5())){
                    sendBroadcast(intent);
                    indexTasks.get(pageFactory.getMd5()).setIndexStatus(BUILD_TXT_INDEX_START);
                }
            }
            else {
                // Both the index task and its page task are cancelled; the page task is still null
                // if the index task hasn't finished.
                AsyncTask asyncTask = indexTasks.get(currentMd5);
                if (asyncTask != null && !asyncTask.isCancelled())
                    asyncTask.cancel(true);
                AsyncTask asyncTask1 = indexTasks.get(currentMd5).getPageTask();
                if (asyncTask1 != null && !asyncTask1.isCancelled()) {
                    asyncTask1.cancel(true);
                }
                runIndexTask(format, filePath, pageFactory, fontSize, height);
            }
        }
    }

    private void runIndexTask(String format, String filePath, TxtPager pageFactory, int fontSize, int height) {
        IndexTask indexTask=new IndexTask(format,filePath,pageFactory, fontSize);
        indexTask.pageHeight=height;
        // The new task replaces any old map entry, so a cancelled old task can no longer be found
        // through the map.
        indexTasks.put(pageFactory.getMd5(), indexTask);
        indexTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * The position is read from pageFactory when the background task runs, not when this method is
     * called. insertOrReplace overwrites an existing log row with the same key.
     */
    public void saveReadingLog(String md5, TxtPager pageFactory, ReadingLog readingLog) {
        new AsyncTask<Void,Integer,Void>(){
            @Override
            protected Void doInBackground(Void... voids) {try{readingLog.setPage(pageFactory.getCurPostionBeg());daoSession.getReadingLogDao().insertOrReplace(readingLog);}catch(Exception e){e.printStackTrace();}return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private boolean canReuseTask(IndexTask task, int fontSize, int height) {
        if (task == null || task.font != fontSize || task.pageHeight != height) return false;
        // Example: an index task that returned null finishes with no page task, so this returns
        // false and the file is indexed again.
        if (task.getStatus() != AsyncTask.Status.FINISHED) return true;
        AsyncTask<Void, Integer, List<DocRecord>> pageTask = task.getPageTask();
        return pageTask != null && pageTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    /**
     * Returns the service's own map, not a copy.
     */
    public Map<String, IndexTask> getIndexTasks() {
        return indexTasks;
    }
}
