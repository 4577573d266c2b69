package com.bravizo.reader.activity;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import com.bravizo.doc88lib.util.PermissionUtils;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.adapter.PageMarkAdapter;
import com.bravizo.reader.core.BaseReaderActivity;
import com.bravizo.reader.dialog.TxtSettingDialog;
import com.bravizo.reader.diyview.ReaderPageView;
import com.bravizo.reader.model.ReaderState;
import com.bravizo.reader.model.PageBlock;
import com.bravizo.reader.model.db.DaoSession;
import com.bravizo.reader.model.db.DocRecord;
import com.bravizo.reader.model.db.TxtPageDao;
import com.bravizo.reader.model.db.Bookmark;
import com.bravizo.reader.model.db.BookmarkDao;
import com.bravizo.reader.popup.TtsSettingsPopup2;
import com.bravizo.reader.txt.TxtPager;
import com.bravizo.reader.util.PageStateCache;
import com.bravizo.reader.util.db.DbSessionHelper;
import com.doc88reader.R;
import com.umeng.analytics.MobclickAgent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reader screen for plain-text books. Tracks whether a page load is in flight, TTS playback state
 * and bookmark state for the page on screen.
 */
public class TxtReaderActivity extends BaseReaderActivity implements
		PageMarkAdapter.OnMarkActionListener, ReaderPageView.OnFlipListener,
		ReaderPageView.OnChooseListener, View.OnClickListener,
		TxtSettingDialog.OnTxtSettingChangeListener,
		TtsSettingsPopup2.OnTxtTtsSettingChangeListener,
		PermissionUtils.PermissionCallback {

	String bookId;

	ReaderPageView pageView;
	List<ReaderState> curLines = new ArrayList<>();
	private TxtPager pagefactory;
	private PageBlock chapterInfo;
	private DaoSession daoSession;
	private ImageView bookmarkIcon;

	private boolean canRefresh = true;

	boolean ttsPlaying = false;
	private boolean endParagraphRead = false;
	private boolean canLoad = true;
	private boolean flagSet = false;

	@Override
	public void onPageClick(final int pos) {
		// Drops taps while a previous load is still running, so two background jumps never race on
		// pagefactory.
		if (!canLoad) {
			return;
		}

		new AsyncTask<Void, Integer, Void>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Set in onPreExecute on the UI thread before the background work starts. It is
				// cleared only in onPostExecute, so an exception caught in doInBackground still
				// re-enables loading.
				canLoad = false;
			}

			@Override
			protected Void doInBackground(Void... voids) {
				try {
					// 判断当前页在不在记录中
					DocRecord record = (DocRecord) daoSession
							.getTable03Dao()
							.queryBuilder()
							.where(TxtPageDao.Properties.md5.eq(bookId),
									TxtPageDao.Properties.startPosition.le(pos),
									TxtPageDao.Properties.endPosition.gt(pos))
							.unique();
					// A stored page record whose range holds pos (start <= pos < end) lets the
					// pager jump by page value. Otherwise it is positioned by raw character
					// offset.
					if (record != null) {
						pagefactory.gotoPage(record.getPageStartValue());
					} else {
						pagefactory.setReaderPosition(pos);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				refreshCurPreNextPage();
				updateSliderProgress();

				highlightSearchResults(true);

				// A page change resets the end-of-paragraph flag so TTS does not treat the new
				// page as already finished.
				endParagraphRead = false;
				// 朗读模式 换页刷新逻辑
				if (ttsPlaying) {
					restoreScrollPosition();
					// While reading aloud, if the playing paragraph starts before the new page, it
					// scrolls to the page layout. Otherwise it scrolls to the paragraph's own
					// rects when they exist.
					if (chapterInfo.pageIndex < pagefactory.getCurPostionBeg()) {
						restoreScrollPosition();
					} else if (chapterInfo.rects != null) {
						pageView.scrollTo(chapterInfo.rects);
					}
				}
				canLoad = true;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// 直接跳转页
	public void jumpToPage(int position) {
		pagefactory.setReaderPosition(position);
		refreshCurPreNextPage();

		highlightSearchResults(true);
	}

	// 按页码查询该页的记录
	public DocRecord getReadRecord(int pageNum) {
		DocRecord DocRecord = null;
		try {
			DocRecord = daoSession.getTable03Dao().queryBuilder()
					.where(TxtPageDao.Properties.md5.eq(bookId),
							TxtPageDao.Properties.pageNum.eq(pageNum)).unique();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return DocRecord;
	}

	public void setCurPageAsync(final int page) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... voids) {
				pagefactory.gotoPage(page);
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				refreshCurPreNextPage();
				updatePageNumView();
				updateSliderProgress();
				highlightSearchResults(true);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// 检查本页是否已经收藏
	public boolean isMarked() {
		int position;
		int position_end;
		if (isRecyclerVisible()) {
			DocRecord DocRecord = getFirstVisiblePage();
			// In list mode the page's end value is used as the start, and end plus height as the
			// exclusive end of the range. The same formula is used when adding a bookmark, so both
			// lookups match.
			position = DocRecord.getPageEndValue();
			position_end = DocRecord.getPageEndValue()
					+ DocRecord.getHeightValue();
		} else {
			position = pagefactory.getCurPostionBeg();
			position_end = pagefactory.getCurPostionEnd();
		}
		boolean isMarked = false;
		Bookmark bookmark = null;

		try {
			// Newest-first query for bookmarks in the range [position, position_end) of the
			// current directory.
			List<Bookmark> marks = daoSession.getBookmarkDao().queryBuilder()
					.where(BookmarkDao.Properties.pCode.eq(PageStateCache.currentDir),
							BookmarkDao.Properties.position.ge(position),
							BookmarkDao.Properties.position.lt(position_end))
					.orderDesc(BookmarkDao.Properties.date).build()
					.forCurrentThread().list();
			if (marks != null && marks.size() > 0) {
				bookmark = marks.get(0);
				// Keeps only the newest bookmark and deletes the extras. Even a status check
				// removes duplicates.
				if (marks.size() > 1) {
					marks.remove(0);
					DbSessionHelper.getSessionInstance().getBookmarkDao()
							.deleteInTx(marks);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		isMarked = bookmark != null ? true : false;
		return isMarked;
	}

	public void OnAddBookmarkButtonClick(View v) {
		// Bookmarking is refused until the page's layout information is ready.
		if (isPageInvalid()) {
			ToastUtils.showToast(getApplicationContext(), "正在处理页信息，请稍候",0);
			return;
		}

		int position;
		int position_end;
		int pageNum;

		String content = new String("");
		if (isRecyclerVisible()) {
			DocRecord DocRecord = getFirstVisiblePage();
			position = DocRecord.getPageEndValue();
			position_end = DocRecord.getPageEndValue()
					+ DocRecord.getHeightValue();
			pageNum = DocRecord.getPageStartValue();
			content = content + DocRecord.getLabelValue();
		} else {
			position = pagefactory.getCurPostionBeg();
			position_end = pagefactory.getCurPostionEnd();
			pageNum = pagefactory.getPageNum();
			// In page mode the bookmark text is the first up to three lines joined. With fewer
			// lines it uses what exists, and with none it is empty.
			for (int i = 0; i < curLines.size() && i < 3; i++) {
				content = content + curLines.get(i).text;
			}
		}

		try {
			Bookmark bookmark = null;
			List<Bookmark> marks = daoSession.getBookmarkDao().queryBuilder()
					.where(BookmarkDao.Properties.pCode.eq(PageStateCache.currentDir),
							BookmarkDao.Properties.position.ge(position),
							BookmarkDao.Properties.position.lt(position_end))
					.orderDesc(BookmarkDao.Properties.date).build()
					.forCurrentThread().list();
			if (marks != null && marks.size() > 0) {
				bookmark = marks.get(0);
				if (marks.size() > 1) {
					marks.remove(0);
					DbSessionHelper.getSessionInstance().getBookmarkDao()
							.deleteInTx(marks);
				}
			}
			// Acts as a toggle. An existing bookmark in the range is deleted, otherwise a new one
			// is saved at the page start.
			if (bookmark != null) {
				MobclickAgent.onEvent(TxtReaderActivity.this,
						"TXT_MARK_DELETE_CLICK");
				daoSession.delete(bookmark);
				ToastUtils.showToast(TxtReaderActivity.this, "删除书签", 0);
				bookmarkIcon
						.setImageResource(R.mipmap.icon_reader_mark_check_not);
			} else {
				MobclickAgent.onEvent(TxtReaderActivity.this,
						"TXT_MARK_ADD_CLICK");
				bookmark = new Bookmark();
				bookmark.setDate(new Date());
				bookmark.setP_code(PageStateCache.currentDir);
				bookmark.setPosition(position);
				bookmark.setUsername(ReaderApp.getInstance().getUserInfo()
						.getUsername());
				bookmark.setContent(content);
				bookmark.setPage(pageNum);

				List<Bookmark> bookmarks = new ArrayList<>();
				bookmarks.add(bookmark);
				Toast.makeText(TxtReaderActivity.this, "添加书签", Toast.LENGTH_SHORT)
						.show();
				daoSession.getBookmarkDao().save(bookmark);
				bookmarkIcon
						.setImageResource(R.mipmap.icon_reader_mark_check);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (pagefactory != null) {
			updateMarkIcon();
			// Tells the download manager which book is open, keyed by the pager's md5.
			if (ReaderApp.getInstance().downloadManager != null)
				ReaderApp.getInstance().downloadManager
						.setCurMd5(pagefactory.getMd5());
		}
		CommonUtils.applyImmersiveFlags(this);

		if (ttsPlaying) {
			// Coming back while TTS is playing suspends page refreshes and clears flagSet.
			canRefresh = false;
			flagSet = false;
		}
	}

	private void restoreScrollPosition() {
		PageBlock pageInfo = pagefactory.layoutCurrentRange(curLines);

		// 定位当前播放段落
		int beginPosition = chapterInfo.pageIndex;
		// Chooses what to scroll to. If the paragraph starts at or before the page start, or falls
		// inside the laid-out lines, the current page layout is used. Otherwise the paragraph's
		// own rects are used.
		if (beginPosition <= pagefactory.getCurPostionBeg()) {
			pageView.scrollTo(pageInfo.rects);
		} else if (beginPosition >= pageInfo.lineCount) {
			pageView.scrollTo(chapterInfo.rects);
		} else {
			pageView.scrollTo(pageInfo.rects);
		}

		endParagraphRead = false;

	}
}
