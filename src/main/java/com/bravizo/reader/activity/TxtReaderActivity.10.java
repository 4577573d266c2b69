package com.bravizo.reader.activity;

import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.doc88lib.util.PermissionUtils;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.adapter.PageMarkAdapter;
import com.bravizo.reader.core.BaseReaderActivity;
import com.bravizo.reader.dialog.TxtSettingDialog;
import com.bravizo.reader.diyview.ChooseView;
import com.bravizo.reader.diyview.ReaderPageView;
import com.bravizo.reader.model.ReaderState;
import com.bravizo.reader.model.TextLayerData;
import com.bravizo.reader.model.db.DaoSession;
import com.bravizo.reader.model.db.DocRecord;
import com.bravizo.reader.model.db.ReadingLog;
import com.bravizo.reader.model.db.TxtPageDao;
import com.bravizo.reader.model.db.TxtState;
import com.bravizo.reader.popup.TtsSettingsPopup2;
import com.bravizo.reader.txt.TxtPageViewHolder;
import com.bravizo.reader.txt.TxtPager;
import com.bravizo.reader.txt.txtreader.control.NonBlockSyntherizer;
import com.doc88reader.R;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TxtReaderActivity extends BaseReaderActivity implements PageMarkAdapter.onMarkClickListener,ReaderPageView.OnFlipListener, ReaderPageView.OnPageClickListener
        , View.OnClickListener, TxtSettingDialog.OnTxtSettingChangeListener, TtsSettingsPopup2.OnTxtTtsSettingChangeListener, PermissionUtils.PermissionCallback {

    private TxtState bookRecord;
    private DaoSession daoSession;
    private ReadingLog readingLog;
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection;
    protected NonBlockSyntherizer synthesizer;
    private ImageView txt_reader_mark_icon;
    private TtsSettingsPopup2 ttsSettingPopup;
    private boolean mButtonsVisible = false; //标识工具条是否可见。

    public boolean isActive = true;
    private int[] autoFlipDelays;
    private Timer autoPageTimer;
    private TimerTask autoPageTask;
    private AsyncTask loadTask;
    String bookId;
    public static TxtReaderActivity instance;
    ScreenReceiver broadcastReceiver;
    ConfigReceiver configReceiver;
    private TxtPager pagefactory;
    TxtPageViewHolder nextPageHolder;
    TxtPageViewHolder prevPageHolder;
    TxtPageViewHolder curHolder;

    Bitmap nextBitmap;
    Bitmap currentBitmap;
    Bitmap curBitmap;
    List<ReaderState> currentStrs=new ArrayList<>();
    List<ReaderState> curLines=new ArrayList<>();
    List<ReaderState> nextLines=new ArrayList<>();

    List<TextLayerData> currentUnderlines=new ArrayList<>();
    List<TextLayerData> curUnderlines=new ArrayList<>();
    List<TextLayerData> nextUnderlines=new ArrayList<>();


    private  int pageWidth=400;
    private  int pageHeight=800;
    private int elapsedMillis = 0;

    private Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            stopAutoPage();
            stopTtsAndResetTimer();
            return true;
        }
    });
    boolean ttsPlaying = false;
    private boolean ttsWasPlaying = false;
    private List<DocRecord> pendingRecords = new ArrayList<>();

    @Override
    public View createView(int offset) {
        // Offset 1 builds the page before the current one; any other offset builds the one after
        // it. Both paths rotate three bitmaps and three holders so the page that just left the
        // screen is reused for the newly built page.
        if (offset == 1) {
            try {
                //翻转
                Bitmap tmpBitmap=nextBitmap;
                nextBitmap=curBitmap;
                curBitmap=currentBitmap;
                currentBitmap=tmpBitmap;
                TxtPageViewHolder t=nextPageHolder;
                nextPageHolder=curHolder;
                curHolder=prevPageHolder;
                prevPageHolder=t;
                // The pager moves back once onto the page now shown and saves it, then moves back
                // again to draw the page before it. After drawing, back() returns it to the shown
                // page.
                pagefactory.prePage();
                updateMarkIcon();
                pagefactory.savePosition();
                pagefactory.prePage();

                //初始化
                prevPageHolder.contentView=null;
                // The bitmap being reused may have been recycled in onDestroy or was never
                // created, so it is allocated at pageWidth x pageHeight (400x800 by default, 4
                // bytes per pixel with ARGB_8888).
                if(currentBitmap==null||currentBitmap.isRecycled()){
                    currentBitmap= Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
                }
                Canvas canvas=new Canvas(currentBitmap);
                pagefactory.onDraw(canvas);
                if (prevPageHolder.contentView == null) {
                    prevPageHolder.contentView = LayoutInflater.from(this).inflate(R.layout.txt_reader_page, null);
                    prevPageHolder.pageImage= (ImageView) prevPageHolder.contentView.findViewById(R.id.txt_reader_page_content);
                    prevPageHolder.customView= (ChooseView) prevPageHolder.contentView.findViewById(R.id.txt_reader_page_choose);
                    prevPageHolder.contentView.setTag(prevPageHolder);
                }
                prevPageHolder.pageImage.setImageBitmap(currentBitmap);

                // The line lists shift in the same direction as the bitmaps. The order matters:
                // each list must be copied before it is overwritten, and the freshly drawn page
                // lands in currentStrs.
                setStrs(nextLines,curLines);
                setStrs(curLines,currentStrs);
                setStrs(currentStrs,pagefactory.getLines());

                setUnderlines(nextUnderlines,curUnderlines);
                setUnderlines(curUnderlines,currentUnderlines);
                setUnderlines(currentUnderlines,pagefactory.getUnderlines());
                drawUnderlines(prevPageHolder,currentUnderlines);
                // Puts the pager back on the visible page so that first-page checks and later
                // flips start from it.
                pagefactory.back();
                if (pagefactory.isfirstPage()) {
                    ToastUtils.showToast(TxtReaderActivity.this, "已经是第一页了", Toast.LENGTH_SHORT);
                    showButtons();
                }
                return prevPageHolder.contentView;
            } catch (IOException e) {
                // If the pager fails to read, a page view without an image is still returned, so
                // the flip view always gets a non-null view.
                e.printStackTrace();
                if (prevPageHolder.contentView == null) {
                    prevPageHolder.contentView = LayoutInflater.from(this).inflate(R.layout.txt_reader_page, null);
                }
                return prevPageHolder.contentView;
            }
        }else {
            try {
                //翻转
                Bitmap tmpBitmap=currentBitmap;
                currentBitmap=curBitmap;
                curBitmap=nextBitmap;
                nextBitmap=tmpBitmap;
                TxtPageViewHolder t=prevPageHolder;
                prevPageHolder=curHolder;
                curHolder=nextPageHolder;
                nextPageHolder=t;

                // Moves onto the page now shown, records it, then moves ahead to draw the page
                // after it. back() below undoes that last step.
                pagefactory.nextPage();
                updateMarkIcon();
                //save
                pagefactory.savePosition();
                //prepare next
                pagefactory.nextPage();

                //初始化
                nextPageHolder.contentView=null;
                if(nextBitmap==null||nextBitmap.isRecycled()){
                    nextBitmap= Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
                }
                Canvas canvas=new Canvas(nextBitmap);
                pagefactory.onDraw(canvas);

                if (nextPageHolder.contentView == null) {
                    nextPageHolder.contentView = LayoutInflater.from(this).inflate(R.layout.txt_reader_page, null);
                    nextPageHolder.pageImage= (ImageView) nextPageHolder.contentView.findViewById(R.id.txt_reader_page_content);
                    nextPageHolder.customView= (ChooseView) nextPageHolder.contentView.findViewById(R.id.txt_reader_page_choose);
                    nextPageHolder.contentView.setTag(nextPageHolder);
                }
                nextPageHolder.pageImage.setImageBitmap(nextBitmap);

                // The text lists shift forward in order, each one copied before it is overwritten.
                // The new page's lines end up in nextLines.
                setStrs(currentStrs,curLines);
                setStrs(curLines,nextLines);
                setStrs(nextLines,pagefactory.getLines());

                setUnderlines(currentUnderlines,curUnderlines);
                setUnderlines(curUnderlines,nextUnderlines);
                setUnderlines(nextUnderlines,pagefactory.getUnderlines());
                drawUnderlines(nextPageHolder,nextUnderlines);
                pagefactory.back();
                if (pagefactory.islastPage()) {
                    ToastUtils.showToast(TxtReaderActivity.this, "已经是最后一页了", Toast.LENGTH_SHORT);
                    showButtons();
                }
                // While speech is playing, a forward flip clears the pager's "more text" flag and
                // restores the scroll position, so reading continues from the new page.
                if(ttsPlaying){
                    pagefactory.setHasMoreText(false);
                    restoreScrollPosition();
                }
                return nextPageHolder.contentView;
            } catch (IOException e) {
                e.printStackTrace();
                if (nextPageHolder.contentView == null) {
                    nextPageHolder.contentView = LayoutInflater.from(this).inflate(R.layout.txt_reader_page, null);
                }
                return nextPageHolder.contentView;
            }
        }
    }

    public void updateMarkIcon(){
        // The icon shows as unmarked both when the page is invalid and when the page has no mark.
        if(isPageInvalid() || !isMarked()){
            txt_reader_mark_icon.setImageResource(R.mipmap.icon_reader_mark_check_not);
        }else{
            txt_reader_mark_icon.setImageResource(R.mipmap.icon_reader_mark_check);
        }
    }

    @Override
    public boolean whetherHasPreviousPage() {
        return !pagefactory.isfirstPage();
    }

    @Override
    public boolean whetherHasNextPage() {
        return !pagefactory.islastPage();
    }

    @Override
    public boolean currentIsFirstPage() {
        return pagefactory.isfirstPage();
    }

    @Override
    public boolean currentIsLastPage() {
        return pagefactory.islastPage();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isFinishing();

        try {
            // Progress is saved only when both the database session and the pager exist. Any
            // exception here is logged so that pausing still finishes.
            if(daoSession!=null&&pagefactory!=null){
                String currentMd5 = bookId;
                int pos = 0;
                int pageNum = 1;
                int pageCount =0;
                if(bookRecord!=null){
                    // In list mode, progress comes from the first visible record and the count is
                    // the number of pending records. Otherwise it comes from the pager's current
                    // page.
                    if (isRecyclerVisible()) {
                        DocRecord rd = getFirstVisiblePage();
                        pos = rd.getPageEndValue();
                        int endPage = rd.getPageEndValue()+rd.getHeightValue();
                        pageNum = rd.getPageStartValue();
                        pageCount = pendingRecords.size();
                    } else {
                        pos = pagefactory.getCurPostionBeg();
                        int endPage = pagefactory.getCurPostionEnd();
                        pageNum = pagefactory.getPageNum();
                        pageCount = bookRecord.getPageCount();
                    }
                    // Looks for a stored page whose range satisfies start <= pos < end. For
                    // example, pos 1500 matches a page spanning 1000 to 2000. If none matches, the
                    // pager's page number is used instead.
                    DocRecord rd  = (DocRecord) daoSession.getTxtPageDao().queryBuilder().where(TxtPageDao.Properties.md5.eq(currentMd5), TxtPageDao.Properties.startPosition.le(pos), TxtPageDao.Properties.endPosition.gt(pos)).unique();
                    if(rd!=null){
                        readingLog.setPage(rd.getPageStartValue());
                    }else{
                        readingLog.setPage(pageNum);
                    }
                    readingLog.setPagecount(pageCount);
                    // The write runs off the main thread so that pausing does not block on the
                    // database. Failures are only logged.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                daoSession.getReadingLogDao().insertOrReplace(readingLog);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }else{
                    //往数据库中添加阅读记录数据
                    if(ReaderApp.getInstance().downloadManager!=null)
                        ReaderApp.getInstance().downloadManager.saveReadingLog(bookId,pagefactory,readingLog);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Remembers that speech was playing when the activity was paused.
        if(ttsPlaying){
            ttsWasPlaying=true;
        }

        if(ReaderApp.getInstance().downloadManager!=null)
            ReaderApp.getInstance().downloadManager.setCurMd5("");

    }

    @Override
    protected void onStop() {
        super.onStop();
        // The flag is cleared before unbinding, so a second onStop will not unbind twice.
        if (serviceBound) {
            if (serviceConnection != null) {
                serviceBound = false;
                unbindService(serviceConnection);
            }
        }
    }

    /**
     * index selects a delay from autoFlipDelays, and 0 means auto-paging is off. Any earlier timer
     * is always stopped first, so only one can run at a time.
     */
    private void startAutoPage(final int index) {
        stopAutoPage();
        if (index == 0) {
            return;
        }
        if (autoPageTimer == null) {
            autoPageTimer = new Timer();
        }
        if (autoPageTask == null) {
            autoPageTask = new TimerTask() {
                @Override
                public void run() {
                    // This runs once a second on the timer thread. Once the total reaches the
                    // selected delay in milliseconds, a message is posted every tick until the
                    // timer is stopped.
                    elapsedMillis += 1000;
                    if (elapsedMillis >= autoFlipDelays[index]) {
                        uiHandler.sendEmptyMessage(0);
                    }
                }
            };
        }
        // A cancelled Timer or TimerTask cannot be scheduled again. That is why stopAutoPage nulls
        // both fields, so new ones are built here.
        autoPageTimer.schedule(autoPageTask, 0, 1000);
    }

    /**
     * Also resets the elapsed count, so the next start waits the full delay.
     */
    private void stopAutoPage() {
        if (autoPageTimer != null) {
            autoPageTimer.cancel();
            autoPageTimer = null;
        }
        if (autoPageTask != null) {
            autoPageTask.cancel();
            autoPageTask = null;
        }

        elapsedMillis = 0;
    }

    @Override
    protected void onDestroy() {
        // Cleared before teardown so other code can tell the activity is shutting down.
        isActive = false;
        if (autoPageTimer != null) {
            autoPageTimer.cancel();
        }
        if (autoPageTask != null) {
            autoPageTask.cancel();
        }

        synthesizer.release();
        if (pagefactory != null) {
            // The pager is told to stop before its reference is dropped.
            pagefactory.setStopped(true);
            pagefactory=null;
        }

        // Each bitmap is checked before recycling because the rotation can leave a slot null or
        // already recycled.
        if (currentBitmap != null && !currentBitmap.isRecycled()) {
            currentBitmap.recycle();
        }
        if (curBitmap != null && !curBitmap.isRecycled()) {
            curBitmap.recycle();
        }
        if (nextBitmap != null && !nextBitmap.isRecycled()) {
            nextBitmap.recycle();
        }
        System.gc();
        // Clears the static reference so the destroyed activity is not held in memory through it.
        instance = null;
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        if (configReceiver != null) {
            unregisterReceiver(configReceiver);
        }

        // The loading task is cancelled with interrupt and then dropped.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }


        clearSearch(false);
        super.onDestroy();
    }

    @Override
    public void onMiddleButtonClick() {
        // While speech is playing, the middle tap opens the speech settings, but only if that
        // popup is not already open. It does not toggle the toolbar.
        if(ttsPlaying){
            if(ttsSettingPopup==null)
                onTTsSettingClick(null);
        } else {
            /**
             * 判断菜单是否显示，如果显示了，隐藏，否则显示
             */
            if (!mButtonsVisible) {
                showButtons(); //显示按钮
            }else {
                hideButtons(); //隐藏按钮
            }
        }
        // Immersive flags are applied again after every middle tap, because showing or hiding the
        // toolbar can change the system UI.
        CommonUtils.applyImmersiveFlags(this);
    }

    @Override
    public void onPageLeftClick() {
        // Side taps do not turn pages while speech is playing. They only open the speech settings.
        if(ttsPlaying){
            if(ttsSettingPopup==null)
                onTTsSettingClick(null);
            return;
        }

        scrollToPrevPage();
    }

    @Override
    public void onPageRightClick() {
        if(ttsPlaying){
            if(ttsSettingPopup==null)
                onTTsSettingClick(null);
            return;
        }

        scrollToNextPage();


    }
}
