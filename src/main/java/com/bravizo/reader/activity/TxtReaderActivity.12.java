package com.bravizo.reader.activity;
import android.content.Context;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.bravizo.doc88lib.util.PermissionUtils;
import com.bravizo.doc88lib.util.FileUtils2;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.adapter.PageMarkAdapter;
import com.bravizo.reader.adapter.TxtVerticalAdapter;
import com.bravizo.reader.core.BaseReaderActivity;
import com.bravizo.reader.dialog.TxtSettingDialog;
import com.bravizo.reader.diyview.ReaderPageView;
import com.bravizo.reader.model.db.DaoSession;
import com.bravizo.reader.model.db.TxtState;
import com.bravizo.reader.model.db.TxtStateDao;
import com.bravizo.reader.model.db.DocRecord;
import com.bravizo.reader.model.db.TxtPageDao;
import com.bravizo.reader.model.db.ReadingLog;
import com.bravizo.reader.popup.TtsSettingsPopup2;
import com.bravizo.reader.txt.TxtPager;
import com.bravizo.reader.txt.txtreader.control.NonBlockSyntherizer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TxtReaderActivity extends BaseReaderActivity implements View.OnClickListener,
        TxtSettingDialog.OnTxtSettingChangeListener,
        ReaderPageView.OnFlipListener, ReaderPageView.OnChooseListener,
        TtsSettingsPopup2.OnTxtTtsSettingChangeListener, PageMarkAdapter.OnMarkActionListener, PermissionUtils.PermissionCallback {

    ReaderPageView pageView;
    private TxtState bookRecord;
    private LinearLayout bottomLinearLayout;

    private boolean mButtonsVisible = false;
    private boolean pageMode = false; // 章节模式
    private boolean progressLoaded;
    private EditText groupTitleInput;
    String bookId;
    String filePath;
    private DaoSession daoSession;
    private ReadingLog readingLog;
    private TxtPager pagefactory; //txt分页类
    private TtsSettingsPopup2 ttsSettingPopup;
    protected NonBlockSyntherizer synthesizer;
    boolean ttsPlaying = false;
    Handler handler;
    Thread autoScrollThread;
    boolean autoScrolling;
    private RecyclerView recyclerView;
    private TxtVerticalAdapter adapter;
    private List<DocRecord> bookmarks = new ArrayList<>();

    private void checkAndUploadFile() {
        if(filePath != null && filePath.length() > 0) {
            File file  = new File(filePath);
            // Files over the size limit are rejected with a message before any network prompt.
            if (file.length() > ReaderApp.MAX_FILE_SIZE) {
                ToastUtils.showToast(this, file.getName() + "大于" + FileUtils2.formatSize(ReaderApp.MAX_FILE_SIZE) + "，无法上传", Toast.LENGTH_SHORT);
                return;
            }
            CommonUtils.runWithNetworkConfirm(this, ReaderApp.debugMode, "当前为移动网络，是否上传？", "上传", "再想想", new CommonUtils.DoNetworkListener() {
                @Override
                public void todo() {
                }
            });
        }
    }

    public void animateButtonsIn() {
        bottomLinearLayout.setVisibility(View.VISIBLE);

        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        translateAnimation.setDuration(300);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(300);

        // Both animations share one interpolator and last 300 ms, so the bar slides up by its own
        // height while fading in.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnimation);

        bottomLinearLayout.startAnimation(animationSet);
    }

    public void animateButtonsOut() {
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1f
        );
        translateAnimation.setDuration(300);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(300);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnimation);

        bottomLinearLayout.startAnimation(animationSet);
        bottomLinearLayout.setVisibility(View.GONE);
    }

    private void hideAfterInput() {
        Editable editable = groupTitleInput.getText();
        if(editable != null && editable.toString().length() != 0) {
            editable.toString();
        }
        animateButtonsOut();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(readingLog != null && pagefactory != null) {
            // The offset is read here on the calling thread, before the task starts, so the saved
            // position is the one shown when state was saved.
            final int startPos = pagefactory.getCurPostionBeg();
            // Until progress has been loaded, the pager's page number is stored first; the
            // background lookup below may replace it.
            if(!progressLoaded) {
                readingLog.setPage(pagefactory.getPageNum());
            }
            new AsyncTask<Void, Integer, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        if (hasPageIndex() || progressLoaded) {
                            // The row whose StartPosition <= startPos < EndPosition is the page
                            // holding the saved offset, so this range match gives at most one
                            // record for a book.
                            DocRecord pRecord = (DocRecord) daoSession.getTable03Dao().queryBuilder().where(TxtPageDao.Properties.md5.eq(bookId), TxtPageDao.Properties.StartPosition.le(startPos),
                                    TxtPageDao.Properties.EndPosition.gt(startPos)).unique();
                            if (pRecord != null) {
                                readingLog.setPage(pRecord.getPageStartValue());
                            } else {
                                // With no matching page row, the raw character offset is stored as
                                // the page value instead of a page index.
                                readingLog.setPage(startPos);
                            }
                        }
                        daoSession.getReadingLogDao().update(readingLog);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    // ==========   定位相关   ==============
    private void updatePageNumView() {
        if (!pageMode) {
            // Outside chapter mode the page number comes from onPageSelected instead of the
            // database lookup below.
            onPageSelected(4);
            return;
        }
        new AsyncTask<Void, Integer, Void>() {
            DocRecord docRecord = null;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    docRecord = (DocRecord) daoSession.getTable03Dao().queryBuilder().where(TxtPageDao.Properties.md5.eq(bookId), TxtPageDao.Properties.StartPosition.le(pagefactory.getCurPostionBeg()),
                            TxtPageDao.Properties.EndPosition.gt(pagefactory.getCurPostionBeg())).unique();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The book state is queried only once and then kept in the field for later calls.
                if (bookRecord == null) {
                    try {
                        bookRecord = daoSession.getTxtStateDao().queryBuilder().where(TxtStateDao.Properties.Md5.eq(bookId)).unique();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Nothing is shown unless both the book state and the current page row were found.
                if (bookRecord != null && docRecord != null) {
                    if (isRecyclerVisible()) {
                        DocRecord first = getFirstVisiblePage();
                        // Page values are zero based and the label is one based. If the first
                        // visible page is 0 the label shows 1; otherwise it shows the last visible
                        // page plus one, e.g. a value of 4 shows as 5.
                        if (first != null && first.getPageStartValue() != 0) {
                            DocRecord last = getLastVisiblePage();
                            if (last != null && last.getPageStartValue() != bookmarks.size() - 1) {
                                setPageNumbers(last.getPageStartValue() + 1, bookmarks.size());
                            } else {
                                setPageNumbers(bookmarks.size() - 1, bookmarks.size());
                            }
                        } else {
                            setPageNumbers(1, bookmarks.size());
                        }
                    } else {
                        // In paged view the label is the current page plus one, out of the page
                        // count stored for the book.
                        setPageNumbers(docRecord.getPageStartValue() + 1, bookRecord.getPageCount());
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener;
    private AudioManager mAudioManager;

    private int requestTheAudioFocus() {
        // On these old versions no focus is requested, and 0 is returned as the request result.
        if (Build.VERSION.SDK_INT < 8) {
            return 0;
        }
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        int requestResult;
        // The listener is made only once, so releaseTheAudioFocus can abandon focus with the same
        // instance that requested it.
        if (mAudioFocusChangeListener == null) {
            mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            resumeTts();
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                            pauseTts();
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                            pauseTts();
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                            pauseTts();
                            break;
                        // Only a permanent loss stops speech and clears the highlight; transient
                        // losses just pause so a later gain can resume.
                        case AudioManager.AUDIOFOCUS_LOSS:
                            stopTts();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            pauseTts();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            pauseTts();
                            break;
                        default:
                            break;
                    }
                }
            };
        }
        // Focus is requested on the system stream for an open-ended gain.
        requestResult = mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_SYSTEM, AudioManager.AUDIOFOCUS_GAIN);
        return requestResult;
    }

    public void resumeTts() {
        if (ttsPlaying) {
            // Resume, pause and stop act only while speech is playing; otherwise they do nothing.
            handleSpeakResult(synthesizer.resume());
        }
    }

    public void pauseTts() {
        if (ttsPlaying) {
            handleSpeakResult(synthesizer.pause());
        }
    }

    public void stopTts() {
        if (ttsPlaying) {
            int ret = synthesizer.stop();
            handleSpeakResult(ret);
            // The flag is cleared after the stop result is handled, and the highlight is replaced
            // with one empty rectangle.
            ttsPlaying = false;
            pageView.setSelectRects(new RectF[]{new RectF(0,0,0,0)});
        }
    }

    private void releaseTheAudioFocus(AudioManager.OnAudioFocusChangeListener focusChangeListener) {
        if (mAudioManager != null && focusChangeListener != null) {
            mAudioManager.abandonAudioFocus(focusChangeListener);
        }
    }



    private boolean isPageInvalid() {
        // Pages count as invalid when the state is missing or when either the paging flag or the
        // index flag is not set.
        if (bookRecord == null || !bookRecord.isM_isPageOk() || !bookRecord.isM_isIndexOk()) {

            return true;
        }
        return false;
    }

    public void toggleAutoScroll(View b) {
        // Auto scroll works only in the vertical list view.
        if (!isRecyclerVisible()) {
            return;
        }
        if (handler == null) {
            // The handler belongs to the thread that first calls this method, so the scroll in
            // handleMessage runs there and not on the worker thread.
            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(@NonNull Message msg) {
                    recyclerView.smoothScrollBy(0, 100);
                    return true;
                }
            });
        }
        // Each call only flips the flag; the worker thread is started once and keeps reading the
        // flag.
        autoScrolling = !autoScrolling;
        if (autoScrollThread == null) {
            autoScrollThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    long last = System.currentTimeMillis();
                    while(true) {
                        // While the flag is set, a scroll message is sent once more than 100 ms
                        // have passed, and each scrolls the list down by 100 pixels.
                        if (autoScrolling && System.currentTimeMillis() - last > 100) {
                            last = System.currentTimeMillis();
                            handler.sendEmptyMessage(0);
                        }
                    }
                }
            });
            autoScrollThread.start();
        }
    }

    private void setupCatalogAdapter() {
        adapter = new TxtVerticalAdapter(bookmarks, pagefactory);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // While speech plays, a tap opens the speech settings only if they are not already
                // open; otherwise a tap toggles the bottom buttons.
                if (ttsPlaying) {
                    if (ttsSettingPopup == null) {
                        onTTsSettingClick(null);
                    }
                } else {
                   if (!mButtonsVisible) {
                       showButtons();
                   } else {
                       hideButtons();
                   }
                }
                // Immersive flags are applied again after every tap, whichever branch ran.
                CommonUtils.applyImmersiveFlags(TxtReaderActivity.this);
            }
        });
    }

}
