/*
 * Android service that builds a layout index for an EPUB book, identified by its md5, and runs
 * page tasks once that index is done. Clients bind through LocalBinder and call runPageTask
 * directly on the service object. The first call for a book starts one EpubIndexTask on the shared
 * thread pool and stores it in epubTasks. Page tasks asked for before that task finishes wait in
 * pendingShowTasks, keyed by page number.
 */
package com.bravizo.reader.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import com.bravizo.reader.core.Doc88Core;
import com.bravizo.reader.core.OutlineItem;
import com.bravizo.reader.core.CoreAsyncTask;
import com.bravizo.reader.core.TextLine;
import com.bravizo.reader.model.db.DaoSession;
import com.bravizo.reader.model.db.EpubChapter;
import com.bravizo.reader.model.db.EpubChapterDao;
import com.bravizo.reader.model.db.ReadRecord;
import com.bravizo.reader.model.db.EpubIndexDao;
import com.bravizo.reader.util.InitFileCache;
import com.bravizo.reader.util.db.DbSessionHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.greendao.async.AsyncSession;

public class EpubReaderService extends Service{
	public static final int RETRY_SHOW_PAGE = -1;
    public static final int SHOW_PAGE_NOW = -2;
    public static final int SHOW_PAGE_WAIT = -3;
	private IBinder binder = new LocalBinder();
	private DaoSession daoSession;
	private AsyncSession asyncSession;
	/**
	 * Holds one index task per md5. Entries are only ever added, in runPageTask, so a book's
	 * finished task stays here and later calls for that book run their page task at once.
	 */
	private Map<String, EpubIndexTask> epubTasks = new HashMap<String, EpubIndexTask>();
	public static final String BUILD_EPUB_INDEX_START ="com.bravizo.reader.BUILD_EPUB_INDEX_START";
	public static final String BUILD_EPUB_INDEX_ING ="com.bravizo.reader.BUILD_EPUB_INDEX_ING";
	public static final String BUILD_EPUB_INDEX_FINISH ="com.bravizo.reader.BUILD_EPUB_INDEX_FINISH";
	public static final String BUILD_EPUB_PAGE_FINISH = "com.bravizo.reader.BUILD_EPUB_PAGE_FINISH";
	public static final String BUILD_EPUB_INDEX_NO ="com.bravizo.reader.BUILD_EPUB_INDEX_NO";
	public static final String BUILD_EPUB_INDEX_ERROR = "com.bravizo.reader.BUILD_EPUB_INDEX_ERROR";
	public static final String BUILD_EPUB_SAVING_PAGE = "com.bravizo.reader.BUILD_EPUB_SAVING_PAGE";
	private String curMd5;
	/**
	 * Holds at most one waiting task per page number. A later request for the same page replaces
	 * the earlier one.
	 */
	public Map<Integer, CoreAsyncTask<Void, Void, PointF>> pendingShowTasks = new HashMap<Integer, CoreAsyncTask<Void, Void, PointF>>();
	public Map<Integer, List<Integer>> chapterPages = new HashMap<Integer, List<Integer>>();
    /**
     * 用于语音翻页
     */
    private ArrayList<TextLine[]> curSpeechLines = new ArrayList<TextLine[]>();
    private int chapterCursor;
    private int pageCursor;
    public int curPage = -1;
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Binding clears both maps, so tasks queued under an earlier binding are dropped.
		// epubTasks is kept, so a book whose index is already built does not start a second index
		// task.
		pendingShowTasks.clear();
		chapterPages.clear();
		return binder;
	}
	
	/**
	 * Runs a page task of the book md5 once its chapters are laid out. The first call for a book
	 * starts its EpubIndexTask; tasks asked for before it ends wait in pendingShowTasks and return
	 * false.
	 */
	public boolean runPageTask(String md5, int page, CoreAsyncTask<Void, Void, PointF> task, Doc88Core core) {
		EpubIndexTask indexTask = epubTasks.get(md5);
		if (indexTask == null) {
			indexTask = new EpubIndexTask(this, core);
			epubTasks.put(md5, indexTask);
			indexTask.executeOnExecutor(CoreAsyncTask.THREAD_POOL_EXECUTOR);
		}
		// Any status other than FINISHED, including pending or running, sends the task to the
		// waiting map instead of the executor.
		if (indexTask.getStatus() == AsyncTask.Status.FINISHED) {
			task.executeOnExecutor(CoreAsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		// put overwrites any task already waiting for this page, and the overwritten task is not
		// started here.
		pendingShowTasks.put(page, task);
		return false;
	}

	/**
	 * getService hands back the service instance itself, so a bound client calls its public
	 * methods and reads its public fields directly.
	 */
	public class LocalBinder extends Binder {
		public EpubReaderService getService() {
			return EpubReaderService.this;
		}
	}

	public boolean showPageWhenChapterReady(final String md5, final int page, final CoreAsyncTask<Void, Integer, Integer> unusedMarker, final Doc88Core core){
		return false;
	}
}
