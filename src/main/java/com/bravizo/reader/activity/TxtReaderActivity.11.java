package com.bravizo.reader.activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.RectF;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import com.bravizo.doc88lib.dialog.CustomAlertDialog;
import com.bravizo.doc88lib.diyview.MagnifierView;
import com.bravizo.doc88lib.util.PermissionUtils;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.adapter.PageMarkAdapter;
import com.bravizo.reader.core.BaseReaderActivity;
import com.bravizo.reader.dialog.TxtSettingDialog;
import com.bravizo.reader.diyview.ReaderPageView;
import com.bravizo.reader.model.ReaderState;
import com.bravizo.reader.model.TextSelection;
import com.bravizo.reader.model.db.DaoSession;
import com.bravizo.reader.model.db.TxtState;
import com.bravizo.reader.model.db.DocRecord;
import com.bravizo.reader.model.db.TxtPageDao;
import com.bravizo.reader.model.db.TxtIndex;
import com.bravizo.reader.model.db.TxtIndexDao;
import com.bravizo.reader.model.eventbus.IntentEventD;
import com.bravizo.reader.popup.TtsSettingsPopup2;
import com.bravizo.reader.txt.TxtPager;
import com.bravizo.reader.txt.txtreader.control.NonBlockSyntherizer;
import com.bravizo.reader.util.FontUtil;
import com.doc88reader.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class TxtReaderActivity extends BaseReaderActivity implements PageMarkAdapter.OnMarkActionListener,
        ReaderPageView.OnFlipListener, ReaderPageView.OnChooseListener, View.OnClickListener,
        TxtSettingDialog.OnTxtSettingChangeListener, TtsSettingsPopup2.OnTxtTtsSettingChangeListener,
        PermissionUtils.PermissionCallback {
    private TxtPager pagefactory;

    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener;
    private boolean mButtonsVisible = false;
    private boolean ignoreButtonHide;

    private String mFileName;

    private List<TxtIndex> catalogItems = new ArrayList<>();

    private int currentChapterIndex = 0;
    final String font[] = {"40", "46", "50", "56", "60", "66", "70", "74", "78"};
    private int fontNum = 4;


    private ProgressBar loadingBar;


    private boolean isLoading2;

    private SeekBar mPageSlider;


    private SharedPreferences mSharedPreferences;

    protected NonBlockSyntherizer synthesizer;

    private DaoSession daoSession;

    private MagnifierView magnifierView;
    String filePath;
    private int fontColor;
    private int backgroundColor;
    private RecyclerView recyclerView;
    String bookId;

    List<ReaderState> curLines = new ArrayList<>();
    boolean needsRefresh = false;
    public String uploadedPath = "";
    private int colorMode = 1;
    private int lastPagePos = -1;
    private boolean pageMode = false;
    private int savedPagePos = -1;
    private boolean pageChanging = false;
    boolean ttsPlaying = false;
    TextSelection textSelection = null;

    @Override
    public void doWhenPageChange() {
        // ignoreButtonHide lets a single page change keep the buttons shown; it is reset below so
        // it only applies once.
        if (mButtonsVisible && !ignoreButtonHide) {
            hideButtons();
        }

        if (magnifierView != null) {
            magnifierView.closeViewToRoot();
        }
        ignoreButtonHide = false;
        /**
         * 显示当前章节
         */

        if (catalogItems != null) {
            if (catalogItems.size() > 0) {
                // The chapter index moves at most one step per page change, so it only tracks
                // sequential flipping; a jump that crosses several chapters leaves it behind until
                // later flips or an explicit set from the catalog result.
                if (currentChapterIndex < catalogItems.size() && pagefactory.getCurPostionBeg() >= catalogItems.get(currentChapterIndex).getStartPositionAlias()) {
                    // Here the index counts chapters whose start is at or before the page start,
                    // so the current chapter is entry currentChapterIndex - 1, not
                    // currentChapterIndex.
                    currentChapterIndex++;
                }
                if (currentChapterIndex > 0) {
                    // Stepping back one chapter when the page now begins before the start of the
                    // chapter last counted, as when flipping backwards across a chapter boundary.
                    if (pagefactory.getCurPostionBeg() < catalogItems.get(currentChapterIndex - 1).getStartPositionAlias()) {
                        currentChapterIndex--;
                    }
                }
            } else {
                currentChapterIndex = 0;
            }
        }
        updatePageIndex();
        lastPagePos = pagefactory.getCurPostionBeg();

        // While speech is running, a page change made by the user restarts reading from the new
        // page; pageChanging marks flips caused by speech itself, which must not restart it.
        if (ttsPlaying && !pageChanging) {
            stopTts(true);
            pagefactory.resetCurPos();
            pagefactory.setHasMoreText(false);
            speakCurrentPage();
            // stopTts clears the playing flag, so it is set again to keep the next page change
            // restarting speech.
            ttsPlaying = true;
        }
        updatePageNumView();
        // Cleared after every change so that only the flip immediately following a speech-driven
        // turn is skipped.
        pageChanging = false;
    }

    /**
     * 返回
     */
    public void onBackBtnClick(View view) {
        ReaderApp.getInstance().isClicking = false;
        Intent intent = new Intent();
        // Without a loaded state the intent is posted with no extras, so receivers must tolerate
        // an empty intent.
        if (txtState != null) {
            intent.putExtra("name", mFileName);
            intent.putExtra("format", getIntent().getStringExtra("format"));
            String code = getIntent().getStringExtra("p_code");
            // A missing code is sent as an empty string rather than null.
            intent.putExtra("p_code", code == null ? "" : code);
            intent.putExtra("pageNum", txtState.getPageCount());
            intent.putExtra("local_path", filePath);
            intent.putExtra("p_id", "");
            intent.putExtra("image", "");
            intent.putExtra("doc_type", 3);
        }
        IntentEventD intentEventD = new IntentEventD();
        intentEventD.intent = intent;
        EventBus.getDefault().post(intentEventD);
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        ReaderApp.getInstance().isClicking = false;
        // While speech is playing the user must confirm, because leaving stops playback; the audio
        // focus is released before the synthesizer is stopped.
        if (ttsPlaying) {
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
            builder.setIsHD(ReaderApp.debugMode);
            builder.setTitle("提示")
                    .setMessage("退出将停止语音播放，是否退出？")
                    .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            releaseTheAudioFocus(mAudioFocusChangeListener);
                            ttsPlaying = false;
                            int code = synthesizer.stop();
                            handleSpeakResult(code);
                            dialog.dismiss();
                            if (needsRefresh) {

                            }
                            finish();
                        }
                    }).setNegativeButton("再想想", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else if (needsRefresh) {
            finish();
        } else {
            finish();
        }
    }

    /**
     * 分享原文
     */
    public void onTransferClick(View view) {
        MobclickAgent.onEvent(this, "TXT_SHARE_ORIGIN_CLICK");
        shareSourceFile();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 3 returns from the catalog or bookmark screen with result 31; request 8888
        // returns from the font picker with result 88881.
        if (requestCode == 3) {
            if (resultCode == 31) {
                if (isPageInvalid()) {
                    // The chapter index comes from the catalog; -1 means none was chosen.
                    final int index = data.getIntExtra("index", -1);

                    if (index != -1) {
                        // Chapters are read from the database only when the list is still empty,
                        // so the index lookup below relies on that load.
                        loadChapters();
                        if (isRecyclerVisible()) {
                            int page = catalogItems.get(index).getStartPositionAlias();
                            loadPagesAt(page);
                        } else {

                            // Chapter 0 and an empty catalog both go to the very beginning of the
                            // text rather than to a stored start position.
                            if (index == 0) {
                                currentChapterIndex = 0;
                                onPageClick(0);
                            } else if (catalogItems == null ||
                                    catalogItems.size() == 0) {
                                currentChapterIndex = 0;
                                onPageClick(0);
                            } else {
                                currentChapterIndex = index;
                                jumpToPage(catalogItems.get(index).getStartPositionAlias());
                            }
                        }
                    }
                } else {

                    // A page number and a text position may both be present; each one found
                    // triggers its own move.
                    int page = data.getIntExtra("page", -1);
                    if (page != -1) {
                        setCurPageAsync(page);
                    }
                    int pagePos = data.getIntExtra("position", -1);
                    if (pagePos != -1) {
                        if (isRecyclerVisible()) {
                            // When the scrolling list has finished loading, the saved page is
                            // scrolled to directly; while it is still loading, pages are loaded
                            // around the position instead.
                            if (!isLoading2) {
                                try {
                                    DocRecord pageMark = daoSession.getTxtPageDao().queryBuilder().
                                            where(TxtPageDao.Properties.md5.eq(bookId), TxtPageDao.Properties.startPosition.eq(pagePos))
                                            .unique();
                                    if (pageMark != null) {
                                        recyclerView.scrollToPosition(pageMark.getPageStartValue());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                loadPagesAt(pagePos);
                            }
                        } else {
                            if (!isLandscapeMode()) {
                                onPageClick(pagePos);
                            } else {
                                jumpToPage(pagePos);
                            }
                        }
                    }
                }
                updatePageNumView();

            }
        } else if (requestCode == 8888) {
            if (resultCode == 88881) {
                pagefactory.setFontStyle(FontUtil.getCurrentFontStyle(this));
                jumpToPage(pagefactory.getCurPostionBeg());
            }
        }
    }

    /**
     * Loads the catalog once per book; an exception leaves the previous, possibly empty, list in
     * place.
     */
    private void loadChapters() {
        if (catalogItems == null || catalogItems.size() == 0) {
            try {
                catalogItems = daoSession.getTxtIndexDao().queryBuilder().where(TxtIndexDao.Properties.md5.eq(bookId)).list();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public RectF[] onChoose(int startX, int startY, int endX, int endY) {
        // the selection always runs from the upper point to the lower one
        if (startY <= endY) {
            textSelection = pagefactory.selectText(startX, startY, endX, endY, curLines);
        } else {
            textSelection = pagefactory.selectText(endX, endY, startX, startY, curLines);
        }
        if (textSelection != null) {
            float x = endX;
            float y = endY;
            magnifierView.startViewToRoot(x, y);
            magnifierView.setXY(x, y);
            return textSelection.rects;
        }
        // An empty array, never null, is returned when nothing is selected.
        return new RectF[0];
    }

    @Override
    public void onLightChanged(int light) {
        setWindowBrightness(light);
    }

    /**
     * set brightness
     */
    private void setWindowBrightness(int brightness) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // brightness should be between 0 ~ 255
        lp.screenBrightness = (brightness <= 0 ? 1 : brightness) / 255f;
        window.setAttributes(lp);
    }

    /**
     * 获取调节时应显示的亮度（0~255）
     */
    private int getWindowBrightness() {

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // A negative window brightness means the window follows the system setting, so the system
        // value is read instead.
        if (lp.screenBrightness < 0) {
            return getScreenBrightness();
        } else {
            return (int) (lp.screenBrightness * 255);
        }
    }

    public int getScreenBrightness() {
        int value = 0; // 亮度取值范围为0~255
        ContentResolver contentResolver = getContentResolver();
        try {
            int mode = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
            if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) { // 自动调节模式
                // Automatic mode has no fixed level and is reported as -1; a missing setting
                // leaves 0.
                value = -1;
            } else {

                value = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }

    @Override
    public void onMoreFontsRequested() {
        // Steps one size up through the font table, stopping at its last entry, so fontNum stays
        // within 0..8.
        if (fontNum < font.length - 1) {
            fontNum++;
            setFontSize(fontNum);
        }

    }

    @Override
    public void onSettingsReset() {
        // Despite its name, this steps the font one size down and stops at index 0.
        if (this.fontNum > 0) {
            fontNum--;
            setFontSize(fontNum);
        }
    }

    @Override
    public void onSizeChanged(int size) {
        // Out-of-range sizes are ignored so fontNum always indexes the font table.
        if (size >= font.length || size < 0) {
            return;
        }
        fontNum = size;
        setFontSize(fontNum);
    }

    @Override
    public void onTypefaceChanged(int which) {
        switch (which) {
            case 0:
                pagefactory.setAntiAlias(false);
                break;
            case 1:
                pagefactory.setAntiAlias(true);
                break;
            case 3:
                FontUtil.saveCurrentFontStyle(this, "系统宋体");
                pagefactory.setFontStyle(FontUtil.getCurrentFontStyle(this));
                break;
            case 4:
                FontUtil.saveCurrentFontStyle(TxtReaderActivity.this, "系统黑体");
                pagefactory.setFontStyle(FontUtil.getCurrentFontStyle(this));
                break;
            case 2:
                startActivityForResult(new Intent(TxtReaderActivity.this, ChooseFontStyleActivity.class), 8888);
                break;
        }
        // Choice 2 opens the font picker; the page is re-laid out when the picker returns result
        // 88881 rather than here.
        if (which != 2) {
            jumpToPage(pagefactory.getCurPostionBeg());
        }
    }

    @Override
    public void onSpanChanged(int which) {
        setParagraphStyle(which);
    }

    @Override
    public void onColorChanged(int which) {

        saveColorMode(which);
        // In scrolling mode the page is reloaded by page number; otherwise the text is
        // re-paginated from the first character of the current page.
        if (!pageMode) {

            jumpToPage(pagefactory.getCurPostionBeg());
        } else {
            setCurPageAsync(pagefactory.getPageNum());
        }
    }

    private void saveColorMode(int which) {
        this.colorMode = which;
        // Modes outside 0..4 keep the previous colors but are still stored as the current mode.
        switch (which) {
            case 0:
                backgroundColor = ContextCompat.getColor(this, R.color.white);
                fontColor = 0xff2e2204;
                break;
            case 1:
                backgroundColor = ContextCompat.getColor(this, R.color.daoke_txt_theme_2);
                fontColor = 0xff2e2204;
                break;
            case 2:
                backgroundColor = ContextCompat.getColor(this, R.color.daoke_txt_theme_3);
                fontColor = 0xff2e2204;
                break;
            case 3:
                backgroundColor = ContextCompat.getColor(this, R.color.daoke_txt_theme_4);
                fontColor = 0xff2e2204;
                break;
            case 4:
                backgroundColor = ContextCompat.getColor(this, R.color.daoke_txt_theme_5);
                fontColor = 0xff999999;

                break;
        }
        pagefactory.changeBackGroundColor(backgroundColor);
        pagefactory.setFontColor(fontColor);
        SharedPreferences sh = getSharedPreferences("READER_SETTINGS", MODE_PRIVATE);
        SharedPreferences.Editor editor = sh.edit();
        editor.putInt("READER_TXT_COLOR_MODE", this.colorMode);
        // commit writes synchronously, so the mode is on disk before a reload reads it.
        editor.commit();


    }

    public void setColorMode(int which) {
        saveColorMode(which);

    }

    @Override
    public void onSettingsChanged() {
        // drop the current pager and reload the document at the current position
        pagefactory.setStopped(true);
        savedPagePos = pagefactory.getCurPostionBeg();
        pagefactory.getPageCache().clear();
        mPageSlider.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        pagefactory = null;
        pageMode = false;
        txtState = null;
        updata_txt_reader(savedPagePos);
    }

    @Override
    public void onVoicerChanged(String voicer) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("voicer_preference", "" + voicer);
        editor.apply();
        // Changing the voice needs a network connection; offline, the new voice is stored but not
        // applied until settings are reloaded.
        if (CommonUtils.isNetworkAvailable(this)) {
            reloadTtsSettings();
        } else {
            ToastUtils.showToast(this, "WIFI情况下才可以切换发音人");
        }
    }

    @Override
    public void onSpeedChanged(int speed) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("speed_preference", "" + speed);
        editor.apply();
        reloadTtsSettings();
    }

    @Override
    public void onTimerChanged(int minutes) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("timer_preference", minutes);
        editor.apply();
        startTimer(minutes);
    }

    @Override
    public void onTtsStop() {
        stopTtsAndResetTimer();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            // In landscape the back key returns to portrait instead of leaving the reader.
            if (!isLandscapeMode()) {
                onBackPressed();
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * 分享source 到3rd Party Apps
     */
    public void shareSourceFile() {
        File file = new File(filePath);
        // The file is shared through the app's FileProvider authority, ApplicationId plus
        // ".provider", because a raw file path cannot be handed to other apps.
        Uri uri = FileProvider.getUriForFile(getApplicationContext(),
                ReaderApp.APPLICATION_ID + ".provider", file);
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");//此处可发送多种文件
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(intent, "发送源文件"));
    }

    public void uploadSource() {
        // A non-empty uploaded path means the file was already uploaded, so no second upload is
        // started.
        if (uploadedPath != null && uploadedPath.length() != 0) {
            showToast("已上传");
            return;
        }

        if (CommonUtils.isNetworkAvailable(this)) {
            checkAndUploadFile();
        } else {
            showToast(getString(R.string.network_error));
        }
    }

}
