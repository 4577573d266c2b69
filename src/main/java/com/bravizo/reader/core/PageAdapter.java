/*
 * Builds the views for a document's pages held by mCore, plus an optional trailing footer item.
 * Each page view is blanked first; a background task then fetches the page size, caches it in
 * mPageSizes, and renders the page only if it still lies within two pages of the reader's current
 * page, then requests that page's annotations. How the task is scheduled depends on
 * mCore.getDocType(): type 1 goes through bgdsService, type 0 runs on the shared thread pool
 * unless the size is cached, and type 2 goes through epubService. Out-of-memory while rendering
 * sends a retry message to retryHandler and shows a toast.
 */
package com.bravizo.reader.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.bravizo.doc88lib.BaseActivity;
import com.bravizo.doc88lib.util.FileUtils;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.model.db.DocumentRecord2;
import com.bravizo.reader.model.docSrc.DocInfo;
import com.bravizo.reader.model.initFile.InitFileInfo;
import com.bravizo.reader.service.EpubReaderService;
import com.bravizo.reader.service.DownloadService2;
import com.bravizo.reader.util.AnnotationHelper;
import com.bravizo.reader.util.PageStateCache;
import com.bravizo.reader.util.InitFileCache;

import java.lang.ref.WeakReference;

/**
 * The context must be a ReaderActivity, since getView casts it to one for the footer, the current
 * page and page sizes.
 */
public class PageAdapter extends BaseAdapter {
    /**
     * Static, so each new adapter replaces the handler of the previous one; release clears every
     * message queued on it.
     */
    public static Handler retryHandler;
    public static final int RETRY_SETPAGE = 1;
    private final BaseActivity mContext;
    private final FilePicker.FilePickerSupport mFilePickerSupport;
    private final Doc88Core mCore;
    /**
     * Page sizes keyed by position (by page number for type 2) and filled from background results,
     * so a later type 0 request renders at once without a task.
     */
    private final SparseArray<PointF> mPageSizes = new SparseArray<PointF>();
    private final long annotate_time;
    private boolean annotateEnabled = false;//是否已经开启了文档批注
    private String docId;
    private boolean retryOnOom = true;
    /**
     * Only ever incremented, so at most five retry messages are sent over the adapter's lifetime,
     * while the toast still appears on every failure.
     */
    private int oomRetry=0;
    private LastPageView footView;
    private boolean isFootViewEnable=false;
    public DownloadService2 bgdsService;
    public EpubReaderService epubService;
    public FileUtils annotationCache = new FileUtils();
    private DocInfo xml;
    /**
     * Per-page flag arrays taken from the cached InitFileInfo; they are set only for doc type 1
     * and reset by onStop.
     */
    private int[] isHeadOk;
    private int[] isPageOk;
    private InitFileInfo state;
    private String docPath;
    public SharedPreferences sp;



    /**
     * For doc type 1 the path and its cached page state are read here, so a state must already be
     * cached for docPath; other types leave docPath and the flag arrays null.
     */
    public PageAdapter(BaseActivity context, FilePicker.FilePickerSupport filePickerSupport,
                       Doc88Core core, String docPath, String docId, boolean annotateEnabled, long annotate_time) {
        mContext = context;
        mFilePickerSupport = filePickerSupport;
        mCore = core;
        this.annotateEnabled = annotateEnabled;
        this.docId = docId;
        this.annotate_time = annotate_time;
        retryOnOom = true;
        if (mCore.getDocType() == 1) {
            this.docPath=docPath;
            state = PageStateCache.getState(docPath);
            isHeadOk = this.state.getIsHeadOk();
            isPageOk = this.state.getIsPageOk();
        }
        // The handler holds this adapter weakly, so queued retry messages do not keep it alive.
        retryHandler = new MyHandler(this);
        sp = ReaderApp.getInstance().getSharedPreferences("READER_SETTINGS", Context.MODE_PRIVATE);
    }


    /**
     * For doc type 1, call this with a service before pages load, since getView schedules no page
     * task while bgdsService is null.
     */
    public void setBgds(DownloadService2 bgds) {
        bgdsService = bgds;
        if(bgds!=null)
        xml = bgdsService.getXml(docPath);
    }

    public void setEpubs(EpubReaderService epubs) {
        epubService = epubs;
    }

    /**
     * Example: a 20-page document with the footer enabled reports 21 items, and position 20 is the
     * LastPageView.
     */
    public int getCount() {
        if (isFootViewEnable) {
            return mCore.countPages() + 1;
        } else {
            return mCore.countPages();
        }
    }



    /**
     * Views are built from the position alone, so no item object or stable id is exposed.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // sp is a public field, so it is reloaded here if it was cleared before the read mode is
        // checked.
        if(sp==null){
            sp = ReaderApp.getInstance().getSharedPreferences("READER_SETTINGS", Context.MODE_PRIVATE);
        }
        // The footer view is created once and reused; each time it is requested, the activity is
        // handed it and told to refresh its last-page state.
        if (isFootViewEnable && position == getCount() - 1) {
            if (footView == null) {
                footView = new LastPageView(mContext);
            }
            ReaderActivity nxActivity=(ReaderActivity) mContext;
            nxActivity.setLastPageView(footView);
            nxActivity.onShowLastPage();
            nxActivity.updateLastPageState();
            return footView;
        } else {
            //convertView--->在listview中，对于相同的item --->是利用同一个convertView
            PageView pageView;
            // A recycled convertView is accepted only if it is a PageView, so the footer is never
            // reused as a page.
            if (!(convertView instanceof PageView) ) {
                if(sp.getInt("READER_READ_MODE", 0)==0){
                    pageView = new PageView(mContext, mFilePickerSupport, mCore,
                            new Point(parent.getWidth(), parent.getHeight()), null);
                }else{
                    // In the non-default read mode, running out of memory resets the mode to 0 for
                    // later views, and the view is then created again in that mode.
                    try {
                        pageView = new PageView(mContext, mFilePickerSupport, mCore,
                                new Point(parent.getWidth(), parent.getHeight()), null);
                    }catch (OutOfMemoryError e2) {
                        e2.printStackTrace();
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt("READER_READ_MODE", 0);
                        editor.commit();
                        pageView = new PageView(mContext, mFilePickerSupport, mCore,
                                new Point(parent.getWidth(), parent.getHeight()), null);
                    }
                }

            } else {
                PageView opv = (PageView)convertView;
                // A recycled view counts as not shown until its new page is rendered.
                opv.isShow = false;
                pageView = opv;
            }
            // Type 1 path: a size is loaded synchronously from the activity on first request so
            // the blank view has dimensions, and the task fetches it again before rendering.
            if (mCore.getDocType() == 1) {
                PointF pageSize = mPageSizes.get(position);
                if (pageSize == null) {
                    pageSize = ((ReaderActivity) mContext).loadPageSize(position);
                    mPageSizes.put(position, pageSize);
                }


                if (pageSize != null) {
                    pageView.setPageSize(pageSize);
                }
                pageView.blank(position);

                // This page number is fixed when the task is made, and the callback compares it
                // with the activity's current page at completion time.
                final int pageNum = pageView.getPage();
                final PageView finalPageView = pageView;
                CoreAsyncTask<Void, Void, PointF> task = new CoreAsyncTask<Void, Void, PointF>() {
                    @Override
                    protected PointF doInBackground(Void... params) {
                        return ((ReaderActivity) mContext).loadPageSize(position);
                    }

                    @Override
                    protected void onPostExecute(PointF result) {
                        super.onPostExecute(result);
                        // The size is cached even when the page is not drawn; with current page
                        // 10, only pageNum 8 through 12 are drawn and the rest stay blank.
                        mPageSizes.put(position, result);
                        try {
                            //只显示当前页附近的页面
                            if (((ReaderActivity) mContext).getCurPage() == pageNum || ((ReaderActivity) mContext).getCurPage() == pageNum - 1 || ((ReaderActivity) mContext).getCurPage() == pageNum + 1 || ((ReaderActivity) mContext).getCurPage() == pageNum - 2 || ((ReaderActivity) mContext).getCurPage() == pageNum + 2) {
                                //显示图片 ...
                                finalPageView.setPageSize(result);
                                finalPageView.setPage(position, result);
                                finalPageView.isShow = true;
                                loadPostilBoxes(position, finalPageView);
                            }
                            // Sits inside the try, so an out-of-memory during rendering skips
                            // removing this position's task from the service.
                            bgdsService.removeAsyncTask(docPath,position);
                        } catch (OutOfMemoryError e) {
                            // Sends RETRY_SETPAGE with the position under "page" while fewer than
                            // five retries have been used.
                            if (retryOnOom) {
                                if (oomRetry < 5) {
                                    oomRetry++;
                                    Message m = new Message();
                                    m.what = RETRY_SETPAGE;
                                    m.getData().putInt("page", position);
                                    retryHandler.sendMessage(m);
                                }
                                ToastUtils.showToast(mContext, "系统资源紧张，请稍候再试", Toast.LENGTH_SHORT);
                            }
                        }
                    }
                };

                // If runPageTask returns false, the blank view shows a progress bar; nothing is
                // scheduled while bgdsService is null.
                if (bgdsService != null&&!bgdsService.runPageTask(docPath,position,task)) {
                    pageView.showProgressBar();
                }

            } else if (mCore.getDocType() == 0) {
                // Type 0 path: a cached size renders the page and loads annotations immediately;
                // otherwise showPage fetches the size from mCore in the background.
                PointF pageSize = mPageSizes.get(position);
                if (pageSize != null) {
                    pageView.setPageSize(pageSize);
                    pageView.setPage(position, pageSize);
                    pageView.isShow = true;
                    loadPostilBoxes(position, pageView);
                } else {
                    pageView.blank(position);
                    final int pageNum = pageView.getPage();
                    final PageView finalPageView = pageView;
                    showPage(position, new CoreAsyncTask<Void, Void, PointF>() {
                        @Override
                        protected PointF doInBackground(Void... arg0) {
                            return mCore.getPageSize(position);
                        }

                        @Override
                        protected void onPostExecute(PointF result) {
                            super.onPostExecute(result);
                            mPageSizes.put(position, result);
                            try {
                                //只显示当前页附近的页面
                                if (((ReaderActivity) mContext).getCurPage() == pageNum || ((ReaderActivity) mContext).getCurPage() == pageNum - 1 || ((ReaderActivity) mContext).getCurPage() == pageNum + 1 || ((ReaderActivity) mContext).getCurPage() == pageNum - 2 || ((ReaderActivity) mContext).getCurPage() == pageNum + 2) {
                                    //显示图片 ...
                                    finalPageView.setPageSize(result);
                                    finalPageView.setPage(position, result);
                                    finalPageView.isShow = true;
                                    loadPostilBoxes(position, finalPageView);
                                }

                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                                if (retryOnOom) {
                                    if (oomRetry < 5) {
                                        oomRetry++;
                                        Message m = new Message();
                                        m.what = RETRY_SETPAGE;
                                        m.getData().putInt("page", position);
                                        retryHandler.sendMessage(m);
                                    }
                                    ToastUtils.showToast(mContext, "系统资源紧张，请稍候再试", Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    });
                }
            } else if (mCore.getDocType() == 2) {
                pageView.blank(position);
                final int pageNum = pageView.getPage();
                final PageView finalPageView = pageView;
                // Type 2 path: the size from mCore is cached under pageNum; when drawn, the view's
                // size comes from the activity while setPage gets the background result, and no
                // annotations are loaded.
                CoreAsyncTask<Void, Void, PointF> task = new CoreAsyncTask<Void, Void, PointF>(position, pageView) {
                    @Override
                    protected PointF doInBackground(Void... arg0) {
                        return mCore.getPageSize(pageNum);
                    }

                    @Override
                    protected void onPostExecute(PointF result) {
                        super.onPostExecute(result);
                        mPageSizes.put(pageNum, result);
                        try {
                            //只显示当前页附近的页面
                            if (((ReaderActivity) mContext).getCurPage() == pageNum || ((ReaderActivity) mContext).getCurPage() == pageNum - 1 || ((ReaderActivity) mContext).getCurPage() == pageNum + 1 || ((ReaderActivity) mContext).getCurPage() == pageNum - 2 || ((ReaderActivity) mContext).getCurPage() == pageNum + 2) {
                                //显示图片 ...
                                PointF pageSize = ((ReaderActivity) mContext).loadPageSize(position);
                                finalPageView.setPageSize(pageSize);
                                finalPageView.setPage(pageNum, result);
                                finalPageView.isShow = true;
                            }
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            if (retryOnOom) {
                                if (oomRetry < 5) {
                                    oomRetry++;
                                    Message m = new Message();
                                    m.what = RETRY_SETPAGE;
                                    m.getData().putInt("page", pageNum);
                                    retryHandler.sendMessage(m);
                                }
                                ToastUtils.showToast(mContext, "系统资源紧张，请稍候再试", Toast.LENGTH_SHORT);
                            }
                        }

                    }
                };


                // The task is keyed by InitFileCache.currentDocId rather than docPath; a false
                // return shows a progress bar, and nothing is scheduled while epubService is null.
                if (!(epubService == null ) && !epubService.runPageTask(InitFileCache.currentDocId ,position,task,mCore)) {
                    pageView.showProgressBar();
                }
            }
            return pageView;
        }
    }

    /**
     * 加载批注框列表
     */
    private void loadPostilBoxes(final int index, final PageView pageView) {
        // The document path is used as the annotation document id when
        // CommonUtils.isNameWithoutDot accepts it; otherwise the constructor's docId is used.
        String docId = CommonUtils.isNameWithoutDot(this.docPath)?this.docPath:this.docId;
        //文档没有开启批注时直接返回
        if (!annotateEnabled) return;
        //页码不超过文档的总页数
        int pageNumber = index;
        // The index is clamped to the last page and made 1-based; with 20 pages, index 5 requests
        // page 6, and index 20 or more requests page 20.
        if (index < mCore.countPages()) {
            pageNumber = index;
        } else {
            pageNumber = mCore.countPages() - 1;
        }
        pageNumber = pageNumber + 1;//接口请求参数index从1开始计数
        //加载对应页码的批注数据
        AnnotationHelper.loadAnnotations(mContext, docId, "" + pageNumber, annotate_time, new AnnotationHelper.ResultCallback<DocumentRecord2>() {
            @Override
            public void onHandleSuccess(DocumentRecord2 result) {
                // The callback is dropped once the activity is finishing; the page number is
                // recomputed so that sections apply only when the result's summary value equals
                // the requested page.
                if ((mContext != null && mContext.isFinishing())) return;
                if (pageView != null && mCore != null) {
                    int pageNumber = index;
                    if (index < mCore.countPages()) {
                        pageNumber = index;
                    } else {
                        pageNumber = mCore.countPages() - 1;
                    }
                    pageNumber = pageNumber + 1;//接口请求参数index从1开始计数
                    //加载批注列表
                    if (AnnotationHelper.hasAnnotations(result)) {
                        //批注数据的页码与当前页一致时才显示
                        if (Integer.parseInt(result.getSummaryValue()) == pageNumber) {
                            pageView.setPostilBoxes(result.getSections());
                        }
                    }
                }
            }

            @Override
            public void onHandleFailure(DocumentRecord2 result) {

            }
        });
    }

    /**
     * Returns true only when a task is given; if a pending online search targets this page, the
     * broadcast is sent first and the flag cleared, so it fires once.
     */
    private boolean showPage(int page, CoreAsyncTask<Void, Void, PointF> task) {
        if (task != null) {
            //到达在线搜索的目标页后发送广播
            if (ReaderActivity.searchOnlinePending && ReaderActivity.searchOnlinePage == page) {
                ReaderActivity.searchOnlinePending = false;
                Intent intent = new Intent();
                intent.setAction("com.bravizo.reader.AFTER_READ_SEARCH_ONLINE");
                mContext.sendBroadcast(intent);
            }
            task.executeOnExecutor(CoreAsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }
        return false;
    }

    /**
     * 释放资源
     */
    public void release() {
        // Cancels every page and thumbnail task for this document and shuts the document down in
        // the service before clearing queued retry messages.
        if (bgdsService != null) {
            bgdsService.removeAllAsyncTask(docPath);
            bgdsService.removeAllThumbAsyncTask(docPath);
            bgdsService.shutdownCurDoc(docPath);
        }
        retryHandler.removeCallbacksAndMessages(null);
    }


    /**
     * Only flags equal to 1 go back to 0 and other values stay, so [2, 1, 0] becomes [2, 0, 0].
     */
    public void onStop() {
        //将值为1的标识重置为0
        if (isHeadOk != null) {
            for (int j = 0; j < isHeadOk.length; j++) {
                if (isHeadOk[j] == 1) {
                    isHeadOk[j] = 0;
                }
            }
        }
        if (isPageOk != null) {
            for (int j = 0; j < isPageOk.length; j++) {
                if (isPageOk[j] == 1) {
                    isPageOk[j] = 0;
                }
            }
        }
    }


    /**
     * For doc type 1 the data is reloaded for dir, which needs bgdsService set; if no state is
     * cached for dir, the previous flag arrays are kept.
     */
    public void onResume(String dir) {
        // 获取后台数据
        if (mCore.getDocType() == 1) {
            this.xml = bgdsService.getXml(dir);
            state = PageStateCache.getState(dir);
            if (this.state != null) {
                isHeadOk = this.state.getIsHeadOk();
                isPageOk = this.state.getIsPageOk();
            }
        }
    }

    private static class MyHandler extends Handler {
        private final WeakReference<PageAdapter> mAdapter;

        public MyHandler(PageAdapter m) {
            mAdapter = new WeakReference<PageAdapter>(m);
        }

        /**
         * Ignores the message once the adapter has been collected; for a live adapter,
         * RETRY_SETPAGE leads to no action.
         */
        public void handleMessage(Message msg) {
            PageAdapter adapter = mAdapter.get();
            switch (msg.what) {
                case RETRY_SETPAGE:
                    if (adapter == null) {
                        return;
                    }
                    //暂时不做处理
                    break;
            }
        }
    }

    /**
     * Changes getCount by one and decides whether the last position returns the footer.
     */
    public void setFooterEnabled(boolean enable) {
        isFootViewEnable = enable;
    }

    /**
     * Null until the footer position has been requested at least once.
     */
    public LastPageView getFooterView() {
        return footView;
    }
}
