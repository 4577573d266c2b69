package com.bravizo.reader.activity;
import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.TtsMode;
import com.bravizo.doc88lib.dialog.CustomAlertDialog;
import com.bravizo.doc88lib.diyview.MagnifierView;
import com.bravizo.doc88lib.util.PermissionUtils;
import com.bravizo.doc88lib.util.StringUtils;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.adapter.PageMarkAdapter;
import com.bravizo.reader.core.BaseReaderActivity;
import com.bravizo.reader.dialog.TxtSettingDialog;
import com.bravizo.reader.diyview.ReaderPageView;
import com.bravizo.reader.model.PageBlock;
import com.bravizo.reader.model.UserSession;
import com.bravizo.reader.model.db.DaoSession;
import com.bravizo.reader.model.db.DocRecord;
import com.bravizo.reader.model.db.ReadingLog;
import com.bravizo.reader.model.db.ReadingLogDao;
import com.bravizo.reader.popup.TtsSettingsPopup2;
import com.bravizo.reader.txt.TxtPageViewHolder;
import com.bravizo.reader.txt.TxtPager;
import com.bravizo.reader.txt.txtreader.control.InitConfig;
import com.bravizo.reader.txt.txtreader.control.NonBlockSyntherizer;
import com.bravizo.reader.txt.txtreader.listener.UiMessageListener;
import com.bravizo.reader.txt.txtreader.util.AutoCheck;
import com.bravizo.reader.txt.txtreader.util.OfflineResource;
import com.bravizo.reader.util.PageStateCache;
import com.bravizo.reader.util.db.DbSessionHelper;
import com.doc88reader.R;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.greenrobot.greendao.async.AsyncSession;

public class TxtReaderActivity extends BaseReaderActivity implements PageMarkAdapter.OnMarkActionListener,
                                                                     ReaderPageView.OnFlipListener,
                                                                     ReaderPageView.OnChooseListener,
                                                                     View.OnClickListener,
                                                                     TxtSettingDialog.OnTxtSettingChangeListener, TtsSettingsPopup2.OnTxtTtsSettingChangeListener,
                                                                     PermissionUtils.PermissionCallback {

    /** 屏幕高度 */
    private int viewHeight = 0;
    private View contentView2;
    private boolean autoPageTurned;
    private MagnifierView popupView;
    private DocRecord currentChapterRecord;
    private PageBlock chapterInfo;
    private DaoSession daoSession;
    private AsyncSession asyncSession;
    ReaderPageView pageView;
    private ReadingLog readingLog;
    private String mFileName;
    private TxtPager pagefactory;
    TxtPageViewHolder prevPageHolder;
    TxtPageViewHolder curHolder;
    TxtPageViewHolder nextPageHolder;
    private SharedPreferences mSharedPreferences;
    protected Handler mainHandler;
    protected NonBlockSyntherizer synthesizer; //文字转换语言实现类
    protected TtsMode ttsMode = TtsMode.MIX;
    protected String offlineVoice = "F";
    private boolean pageTurnPending = false;
    private boolean pageChanging = false;
    private int ttsErrorCount = 0;
    int ttsTextLength = -1;
    private boolean canRefresh = true;
    boolean ttsPlaying = false;
    private boolean checkPageEnd = false;
    private boolean endParagraphRead = false;
    private boolean flagSet = false;
    private List<DocRecord> bookmarks = new ArrayList<>();
    private List<DocRecord> adapterPages = new ArrayList<>();
    private int anchorPosition = 0;
    private int lastPageIndex = 0;



    // ================= 消息处理 =================
    protected void onTtsMessage(Message msg) {
        switch (msg.what) {  // msg.what 代表消息类型

            case -1:
                // 语音合成出错，连续出错三次后释放引擎并提示
                if (ttsPlaying) {
                    // Errors are counted only while reading aloud. On the first and second failure
                    // the current page is read again; the third releases the engine and shows a
                    // dialog instead of retrying.
                    if (++ttsErrorCount >= 3) {
                        releaseTts();
                        // Error code -400 gets its own dialog asking the user to go online once.
                        // Every other code gets the generic "try again later" message.
                        if (msg.arg1 == -400) {
                            final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
                            builder.setIsHD(ReaderApp.debugMode);
                            builder.setTitle("提示").setMessage("阅读需要进行一次联网").setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setPositiveButtonColor(R.color.doc88_green);
                            builder.create().show();
                        } else {
                            final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
                            builder.setIsHD(ReaderApp.debugMode);
                            builder.setTitle("提示").setMessage("语音合成出错了，请稍后重试").setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setPositiveButtonColor(R.color.doc88_green);
                            builder.create().show();
                        }
                    } else {
                        playCurrentPage();
                    }
                }
                break;
            case 3:
                //语音合成结束
                if (ttsPlaying) {
                    if (isPageInvalid()) {
                        // Synthesis of this page finished. If a later bookmark exists, jump to the
                        // bookmark after anchorPosition and scroll there before speaking.
                        if (currentChapterRecord.getPageStartValue() + 1 < bookmarks.size()) {
                            currentChapterRecord = bookmarks.get(anchorPosition + 1);
                            scrollToPage(currentChapterRecord.getPageStartValue());

                            // Records with no label have nothing to speak, so follow each record's
                            // page start value to the next bookmark. The walk stops once a
                            // labelled record is found or reading aloud is switched off.
                            while (null == currentChapterRecord.getLabelValue() && ttsPlaying) {
                                currentChapterRecord = bookmarks.get(currentChapterRecord.getPageStartValue());
                            }
                            // The loop can also end because reading stopped, so speak only when a
                            // label was actually reached.
                            if (null != currentChapterRecord.getLabelValue()) {
                                speakPageInfo(currentChapterRecord);
                            }
                        } else {
                            // 到达全篇尾
                            stopTts();
                            CommonUtils.showMessageDialog(this, "全篇已经阅读完毕");
                        }
                    }
                    else {
                        handleTtsEnd();
                    }
                }
                break;
            case 1: {
                // 朗读进度
                if (isPageInvalid()) {
                    // The reading position no longer matches the shown page. Restart from
                    // lastPageIndex, using adapterPages on the last page and bookmarks otherwise.
                    // ttsPlaying is set again because stopSpeaking cleared it.
                    if (anchorPosition != lastPageIndex) {
                        // 重头开始朗读
                        stopSpeaking(true);
                        if (isLastPage()) {
                            DocRecord pageInfo = adapterPages.get(lastPageIndex);
                            speakPageInfo(pageInfo);
                        } else {
                            DocRecord bookmark = bookmarks.get(lastPageIndex);
                            speakPageInfo(bookmark);
                        }
                        ttsPlaying = true;
                    }
                }
                else
                {
                    int progressLen = msg.arg1;
                    // canRefresh false means the highlight is stale. If the spoken position lies
                    // past the end of the shown page, jump to it; otherwise redraw its rectangles.
                    // The refresh runs once per stale flag.
                    if (!canRefresh) {
                        if (chapterInfo.pageIndex > pagefactory.getCurPostionEnd()) {
                            onPageClick(chapterInfo.pageIndex);
                        } else if (chapterInfo.rects != null) {
                            pageView.showRects(chapterInfo.rects);
                        }
                        canRefresh = true;
                    }
                    if (checkPageEnd) {
                        // The text of the page's closing paragraph is trimmed once per page, and
                        // its length becomes the progress value at which the page turns.
                        // endParagraphRead keeps it from being recomputed on every progress
                        // message.
                        if (!endParagraphRead && chapterInfo.pageIndex < pagefactory.getCurPostionEnd()) {
                            String paragraph = pagefactory.readEndParagraph(chapterInfo.pageIndex, pagefactory.getCurPostionEnd());
                            if (paragraph.length() > 0) {
                                paragraph = StringUtils.trimText(paragraph, "");
                                ttsTextLength = paragraph.length();
                            }
                            endParagraphRead = true;
                        }

                        // 本页末段已读完，翻到下一页
                        if (ttsTextLength != -1 && progressLen >= ttsTextLength) {
                            // pageTurnPending and flagSet keep repeated progress messages from
                            // turning the page more than once.
                            if (!pageTurnPending && !flagSet) {
                                resetPageTurn();
                            }
                        }
                    }
                }
                break;
            }
        }

    }




    private void resetPageTurn() {
        if (isClickAllowed()) {
            // An empty rectangle clears the highlight before the flip, so the old page's marks do
            // not stay on screen.
            pageView.showRects(new RectF[]{new RectF(0, 0, 0, 0)});
            autoPageTurned = true;
            pageTurnPending = true;
            pageChanging = true;
            pageView.pageTurning(1, 0);

            showButtons();

            // Resetting the target length and checkPageEnd makes the next page work out its own
            // closing paragraph.
            ttsTextLength = -1;
            checkPageEnd = false;
            // After the flip, if the spoken position is still beyond the page end, jump straight
            // to that position.
            if (chapterInfo.pageIndex > pagefactory.getCurPostionEnd()) {
                pageView.showRects(new RectF[]{new RectF(0, 0, 0, 0)});
                onPageClick(chapterInfo.pageIndex);
            }
        }
    }

    private void handleTtsEnd() {
        // A line count at or beyond the buffer length means the whole text has been spoken. Move
        // to the final page first if the view is still behind, then stop.
        if (chapterInfo.lineCount >= pagefactory.getBufLen()) {
            if (pagefactory.getCurPostionBeg() < chapterInfo.pageIndex) {
                onPageClick(pagefactory.getBufLen());
            }
            stopTts();
            CommonUtils.showMessageDialog(this, "全篇已经阅读完毕");
            return;
        }
        // A chunk that is blank after trimming and ends exactly at the page end means the page's
        // real text is done, so turn the page before loading more.
        if (StringUtils.trimText(chapterInfo.text, "").equals("") && chapterInfo.lineCount == pagefactory.getCurPostionEnd()) {
            resetPageTurn();
        }
        loadPageInfos();
    }

    /**
     * 初始化文字转语音引擎
     */
    private void initTtsEngine() {
        mSharedPreferences = ReaderApp.getApplication().getSharedPreferences("TXT_TTS_SETTINGS", MODE_PRIVATE);
        //打印日志
        LoggerProxy.printable(true); // 日志打印在logcat中

        //此处使用UiMessageListener的回调函数进行消息传递
        UiMessageListener listener = new UiMessageListener(mainHandler);

        Map<String, String> params = getBaiduParams();

        InitConfig initConfig = new InitConfig(ReaderApp.getInstance().sourceName,
                ReaderApp.getInstance().sourceUrl,
                ReaderApp.getInstance().sourceCode,
                ttsMode,
                params,
                listener);
        // Message 100 from AutoCheck carries the checker itself. Debug output is read while
        // holding its lock.
        AutoCheck.getInstance(getApplicationContext()).check(initConfig, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 100) {
                    AutoCheck autoCheck = (AutoCheck) msg.obj;
                    synchronized (autoCheck) {
                        autoCheck.obtainDebugMessage();
                    }
                }
            }
        });
        //初始化百度文字转语音引擎
        synthesizer = new NonBlockSyntherizer(this, initConfig, mainHandler);
    }

    @Override
    public void onGranted2(int requestCode) {
        initTtsEngine();
    }

    @Override
    public void onDenied2(int requestCode) {
        ToastUtils.showToast(this, "请到权限管理中授予权限,否则部分功能将无法使用", 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 123 is the code used in initPermission. If any requested permission is still missing,
        // the engine is not started.
        if (requestCode == 123) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    ToastUtils.showToast(this, "请到权限管理中授予权限,否则部分功能将无法使用", 0);
                    return;
                }
            }
            // 权限都已经有了，初始化引擎
            initTtsEngine();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 权限申请
     */
    private void initPermission() {
        PermissionUtils.requestPermissionsCompat(this, this, 123,
           Manifest.permission.INTERNET,
           Manifest.permission.ACCESS_NETWORK_STATE,
           Manifest.permission.MODIFY_AUDIO_SETTINGS,
           Manifest.permission.WRITE_EXTERNAL_STORAGE,
           Manifest.permission.READ_PHONE_STATE,
           Manifest.permission.ACCESS_WIFI_STATE,
           Manifest.permission.CHANGE_WIFI_STATE);
    }


    /**
     * 加载初始化文字转语音引擎的参数
     *
     * @return
     */
    protected Map<String, String> getBaiduParams() {
        Map<String, String> params = new HashMap<String, String>();
        // 发音人
        params.put(SpeechSynthesizer.PARAM_SPEAKER, mSharedPreferences.getString("voicer_preference", "0"));
        // 音量
        params.put(SpeechSynthesizer.PARAM_VOLUME, "5");
        // 语速
        params.put(SpeechSynthesizer.PARAM_SPEED, mSharedPreferences.getString("speed_preference", "5"));
        // 语调
        params.put(SpeechSynthesizer.PARAM_PITCH, "5");
        // 设置离在线模式
        params.put(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_DEFAULT);

        // 离线资源文件
        OfflineResource offlineResource = createOfflineResource(offlineVoice);
        params.put(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE,
                offlineResource.getTextFilename());
        params.put(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE,
                offlineResource.getModelFilename());
        return params;
    }

    /**
     * Returns null if the offline resource cannot be opened. getBaiduParams reads its file names
     * without a null check.
     */
    protected OfflineResource createOfflineResource(String voiceType) {
        OfflineResource offlineResource = null;
        try {
            offlineResource = new OfflineResource(ReaderApp.getApplication(), voiceType);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return offlineResource;
    }


    /**
     * 初始化视图；屏幕底部有虚拟键（navigation bar）时需等布局完成后再获取高度
     */
    private void initViewWithNavBar() {
        //当前设备是否有虚拟键盘
        if (CommonUtils.checkDeviceHasNavigationBar(this)) {
            //有虚拟键盘，需在视图绘制完毕后才能获取contentView2的高度
            contentView2.post(new Runnable() {
                @Override
                public void run() {
                    viewHeight = contentView2.getHeight();
                    initView();
                    updateMarkIcon();
                }
            });
        } else {
            // Without a navigation bar the view is built only on the first call, while the mark
            // icon is refreshed every time.
            if (firstInit) {
                initView();
                firstInit = false;
            }
            updateMarkIcon();
        }
    }

    /**
     * 初始化数据库会话，并读取或创建当前文件的阅读记录
     *
     * @param i 获取当前界面传递的参数
     */
    public void initDB(Intent i) {
        daoSession = DbSessionHelper.getSessionInstance();
        asyncSession = DbSessionHelper.getAsyncSessionInstance();
        UserSession userInfo = ReaderApp.getInstance().getUserInfo();

        // The path is decoded from the intent's URI, and the file name is what follows the last
        // '/'. For example, "/sdcard/a.txt" gives "a.txt"; with no '/', the whole path is used.
        String filePath = Uri.decode(i.getData().getEncodedPath());
        int index = filePath.lastIndexOf('/');
        mFileName = new String(index == -1 ? filePath : filePath.substring(index + 1));
        PageStateCache.currentDir = filePath;

        try {
            // Logs for this path come newest first. Only the first is kept and the rest are
            // deleted, so one record per file remains.
            List<ReadingLog> readingLogs = daoSession.getReadingLogDao().queryBuilder()
                    .where(ReadingLogDao.Properties.FilePath.eq(PageStateCache.currentDir))
                    .orderDesc(ReadingLogDao.Properties.Date)
                    .build()
                    .forCurrentThread()
                    .list();
            if (readingLogs != null && readingLogs.size() > 0) {
                readingLog = readingLogs.get(0);
                if (readingLogs.size() > 1) {
                    // 只保留最新的一条记录
                    readingLogs.remove(0);
                    daoSession.getReadingLogDao().deleteInTx(readingLogs);
                }
            }

            if (readingLog == null) {
                readingLog = new ReadingLog();
                readingLog.setUsername(userInfo.getUsername());
                readingLog.setDate(new Date());
                // The format is the path's last three characters, so "/sdcard/a.txt" gives "txt".
                readingLog.setDocformat(filePath.substring(filePath.length() - 3, filePath.length()));
                readingLog.setFilePathValue(filePath);
                readingLog.setPage(0);
                // The title is the file name without its last extension, so "a.txt" gives "a".
                readingLog.setTitle(mFileName.substring(0, mFileName.lastIndexOf(".")));
                daoSession.getReadingLogDao().save(readingLog);
                // The record is read back after saving so readingLog holds the stored row.
                readingLog = daoSession.getReadingLogDao().queryBuilder()
                        .where(ReadingLogDao.Properties.FilePath.eq(PageStateCache.currentDir))
                        .unique();
            } else {
                readingLog.setDate(new Date());
                daoSession.getReadingLogDao().update(readingLog);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int fontNum = 4;

    /**
     * fontNum indexes this table. The default is 4, which selects "60".
     */
    final String[] font = new String[]{"40", "46", "50", "56", "60", "66", "70", "74", "78"};
    private int paragraphMode = 0;
    private int colorMode = 1;
    private boolean firstInit = true;

    public void initView() {
        //初始化部件
        initUI();

        //======读取阅读设置====
        SharedPreferences sp = getSharedPreferences("READER_SETTINGS", MODE_PRIVATE);
        //获取字体大小，默认 4
        fontNum = sp.getInt("READER_TXT_FONT_SIZE", 4);
        // Stored sizes past the table are clamped to the last entry. For example, 12 becomes 8,
        // which selects "78".
        if (fontNum >= font.length) {
            fontNum = font.length - 1;
        }
        colorMode = sp.getInt("READER_TXT_COLOR_MODE", 0);
        paragraphMode = sp.getInt("READER_TXT_PARAGRAPH_MODE", 2);


        // The three holders must exist before the magnifier is built, because it draws from
        // curHolder.contentView.
        prevPageHolder = new TxtPageViewHolder();
        curHolder = new TxtPageViewHolder();
        nextPageHolder = new TxtPageViewHolder();
        popupView = new MagnifierView.Builder(this, pageView,  curHolder.contentView)
                .magnifierLen(320)
                .distanceRightDown2Finger(200)
                .scale(2)
                .build();


        //********阅读器初始化**************
        init_txt_reader();

        setupCatalogAdapter();

        initRecyclerView();
    }

}
