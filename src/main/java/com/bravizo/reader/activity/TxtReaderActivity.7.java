package com.bravizo.reader.activity;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.doc88lib.util.PermissionUtils;
import com.bravizo.doc88lib.util.StringUtils;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.reader.adapter.PageMarkAdapter;
import com.bravizo.reader.core.BaseReaderActivity;
import com.bravizo.reader.dialog.TxtSettingDialog;
import com.bravizo.reader.diyview.ReaderPageView;
import com.bravizo.reader.model.ReaderState;
import com.bravizo.reader.model.PageRects;
import com.bravizo.reader.model.PageBlock;
import com.bravizo.reader.model.ItemGroup;
import com.bravizo.reader.model.db.DaoSession;
import com.bravizo.reader.model.db.DocRecord;
import com.bravizo.reader.model.db.TxtPageDao;
import com.bravizo.reader.popup.TtsSettingsPopup2;
import com.bravizo.reader.txt.TxtPager;
import com.bravizo.reader.txt.txtreader.control.NonBlockSyntherizer;
import java.util.ArrayList;
import java.util.List;

public class TxtReaderActivity extends BaseReaderActivity implements
        View.OnClickListener, PageMarkAdapter.OnMarkActionListener, TxtSettingDialog.OnTxtSettingChangeListener, ReaderPageView.OnFlipListener, ReaderPageView.OnChooseListener, TtsSettingsPopup2.OnTxtTtsSettingChangeListener, PermissionUtils.PermissionCallback {

    String bookId;

    private TextView currentPageText;
    private TextView loadingHint;
    private View anchorView;
    private RecyclerView recyclerView;
    private TtsSettingsPopup2 ttsSettingPopup;
    protected NonBlockSyntherizer synthesizer;
    private EditText keywordEdit;

    private int searchDirection = 0;
    private int searchHitIndex = -1;
    private List<PageRects> searchResults;
    private List<ItemGroup> highlightList = new ArrayList<>();
    private List<DocRecord> chapterList = new ArrayList<>();
    private AsyncTask queryTask;

    ReaderPageView pageView;
    final String[] font = new String[] { "40", "46", "50", "56", "60", "66",
            "70", "74", "78" };
    private int fontNum = 4;
    private boolean ignoreButtonHide;
    private PageBlock chapterInfo;
    private TxtPager pagefactory;
    List<ReaderState> curLines = new ArrayList<>();
    private long clickInterval = 300;
    private long fadeOutDuration = 300;
    private int fontColor;
    private int backgroundColor;
    private int paragraphMode = 0;
    private int colorMode = 1;
    private boolean pageMode = false;
    private boolean searchAtEnd = false;

    private int ttsErrorCount = 0;

    private SharedPreferences mSharedPreferences;
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener;
    private DaoSession daoSession;

    boolean ttsPlaying = false;
    private boolean ttsReleased = false;
    long lastSettingClickTime = 0;
    private DocRecord currentChapterRecord;
    private boolean isLastPage = false;
    private boolean endParagraphRead = false;
    private boolean isLoading;
    private boolean flagSet = false;


    private void highlightSearchResults(boolean mark) {
        String search = keywordEdit.getText().toString().trim();
        if (search != null && !search.equals("") && searchResults.size() > 0) {
            List<PageRects> result = new ArrayList<>();
            for (PageRects pageRects : searchResults) {
                // Only hits at or past the start of the current page are kept. Earlier hits on
                // previous pages are not drawn.
                if (pageRects.wordIndex >= pagefactory.getCurPostionBeg() && pageRects.pageIndex > pagefactory.getCurPostionBeg()) {
                    result.add(pageRects);
                }
            }
            if (result.size() > 0) {
                pageView.clearSearchHighlightArea();
                // A fresh search (mark true) discards the previous groups, so the else branch
                // rebuilds them from the current hit.
                if (mark) {
                    highlightList.clear();
                }
                // With two or more entries, the last entry stands for the currently selected
                // group. It is replaced below by its neighbour: the next one when searchDirection
                // is 0, the previous one when it is 1.
                if (highlightList.size() > 1) {
                    ItemGroup last = highlightList.get(highlightList.size() - 1);
                    int hit = -1;
                    if (searchDirection == 0) {
                        // If the last entry equals the one before it, the selection is already at
                        // the end going forward. The groups are then rebuilt rather than stepped.
                        if (!last.equals(highlightList.get(highlightList.size() - 2))) {
                            for (int i = 0; i < highlightList.size(); i++) {
                                if (last.equals(highlightList.get(i))) {
                                    hit = i + 1;
                                    break;
                                }
                            }
                        } else {
                            highlightList = pagefactory.buildHighlights(search, result, searchResults.get(searchHitIndex), curLines);
                        }
                    } else
                        if (searchDirection == 1) {
                            // If the last entry equals the first, the selection is already at the
                            // start going backward. The groups are then rebuilt from the current
                            // hit.
                            if (!last.equals(highlightList.get(0))) {
                                for (int i = 0; i < highlightList.size(); i++) {
                                    if (last.equals(highlightList.get(i))) {
                                        hit = i - 1;
                                        break;
                                    }
                                }
                            } else {
                                highlightList = pagefactory.buildHighlights(search, result, searchResults.get(searchHitIndex), curLines);
                            }
                        }
                    // Drop the old selection marker and append the chosen neighbour as the new
                    // one, so the list keeps the same size.
                    highlightList.remove(highlightList.size() - 1);
                    highlightList.add(highlightList.get(hit));
                } else {
                    highlightList = pagefactory.buildHighlights(search, result, searchResults.get(searchHitIndex), curLines);
                }
                // The highlight is drawn at the current font size. fontNum indexes font, so the
                // default of 4 gives 60.
                pageView.drawSearchHighlights(highlightList, search, Integer.parseInt(font[fontNum]), fontColor, backgroundColor);
            }
        }
    }

    private void jumpToSearchResult(final int index) {
        if (searchResults.size() > 0) {
            // A valid index either jumps to another page or, when the hit lies inside the current
            // page's range, only redraws the highlights. A negative index means stepping past the
            // first result, and a too-large index means stepping past the last; each shows its own
            // toast.
            if (searchResults.size() - 1 >= index) {
                PageRects pageRects = searchResults.get(index);
                searchHitIndex = index;
                if (pageRects.wordIndex < pagefactory.getCurPostionBeg() || pageRects.wordIndex > pagefactory.getCurPostionEnd()) {
                    // An invalid page state goes through jumpToPage; otherwise the jump is handled
                    // as a page click at the hit's word position.
                    if (isPageInvalid()) {
                        jumpToPage(pageRects.wordIndex);
                    } else {
                        onPageClick(pageRects.wordIndex);
                    }
                } else {
                    highlightSearchResults(false);
                }
            } else {
                if (index < 0) {
                    ToastUtils.showToast(this, "向后已经没有查询结果");
                } else {
                    ToastUtils.showToast(this, "向前已经没有查询结果");
                }
            }
        }
    }

    private void setButtonEnabled(ImageButton button, boolean enabled) {
        button.setEnabled(enabled);
    }

    private void setPageText(String text) {
        currentPageText.setText(text);
        loadingHint.setText("");
    }

    private void setPageNumbers(int currentPage, int totalPages) {
        currentPageText.setText(String.format("%d", currentPage));
        loadingHint.setText(String.format("/ %d", totalPages));
    }

    private void scrollToPrevPage() {
        if (isClickAllowed()) {
            if (isRecyclerVisible()) {
                DocRecord docRecord = getFirstVisiblePage();
                // In list mode, pageStartValue is used directly as the adapter position. Position
                // 0 is the first page and chapterList.size() - 1 is the last.
                if (docRecord.getPageStartValue() == 0) {
                    ToastUtils.showToast(getApplicationContext(), "亲~已经是第一页了");
                } else {
                    recyclerView.smoothScrollToPosition(docRecord.getPageStartValue() - 1);
                }
            } else {
                // pageTurning takes 0 for backward and 1 for forward. A non-null return is a
                // message to show, and the buttons are revealed with it.
                String moreMessage = pageView.pageTurning(0);
                if (moreMessage != null) {
                    ToastUtils.showToast(getApplicationContext(), moreMessage);
                    showButtons();
                }
                ignoreButtonHide = true;
            }
        }
    }

    private void scrollToNextPage() {
        if (isClickAllowed()) {
            if (isRecyclerVisible()) {
                DocRecord docRecord = getLastVisiblePage();
                if (docRecord.getPageStartValue() == chapterList.size() - 1) {
                    ToastUtils.showToast(getApplicationContext(), "亲~已经是最后一页了");
                } else {
                    recyclerView.smoothScrollToPosition(docRecord.getPageStartValue() + 1);
                }
            } else {
                String moreMessage = pageView.pageTurning(1);
                if (moreMessage != null) {
                    ToastUtils.showToast(getApplicationContext(), moreMessage);
                    showButtons();
                }
                ignoreButtonHide = true;
            }
        }
    }

    // throttles repeated clicks to one per clickInterval milliseconds
    public boolean isClickAllowed() {
        long curTime = System.currentTimeMillis();
        if (curTime - fadeOutDuration > clickInterval) {
            fadeOutDuration = curTime;
            return true;
        }
        return false;
    }

    //TTS
    public void onTtsClick(View v) {
        if (ttsPlaying) {
            stopTtsAndResetTimer();
        } else {
            ttsErrorCount = 0;
            // Starting is refused while the synthesizer is still busy with an earlier request.
            if (synthesizer != null && !synthesizer.isIdle()) {
                ToastUtils.showToast(TxtReaderActivity.this, "语音引擎正在合成，请稍后");
                return;
            }
            // After releaseTts, the engine must be set up again through the permission flow, which
            // is only started when a network is available.
            if (ttsReleased) {
                ToastUtils.showToast(TxtReaderActivity.this, "请联网后重试");
                if (CommonUtils.isNetworkAvailable(TxtReaderActivity.this)) {
                    initPermission();
                }
            } else {
                startTtsPlayback();
            }
        }
    }

    private void startTtsPlayback() {
        int result = requestTheAudioFocus();
        // 1 is AudioManager.AUDIOFOCUS_REQUEST_GRANTED. Playback starts only when focus is
        // granted.
        if (result == 1) {
            playCurrentPage();
        } else {
            ToastUtils.showToast(getApplicationContext(), "请关闭其他音频后重试");
        }
    }

    private void stopTts(boolean show) {
        int result = synthesizer.stop();
        handleSpeakResult(result);
        ttsPlaying = false;
        releaseTheAudioFocus(mAudioFocusChangeListener);
        // The "stopped" message appears only when show is false. playCurrentPage passes true to
        // stop quietly before restarting.
        if (!show) {
            showMessage("停止阅读");
        }
        // A single empty rectangle replaces the read-aloud highlight, which clears it on the page.
        pageView.setHighlightAreas(new RectF[]{new RectF(0, 0, 0, 0)});
        anchorPosition = 0;
    }

    private void releaseTts() {
        stopTtsAndResetTimer();
        synthesizer.release();
        ttsReleased = true;
    }

    private void stopTtsAndResetTimer() {
        stopTts(false);
        stopAutoPage();
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Stopping also resets the sleep timer setting to 0. commit writes synchronously, so the
        // popup reads the reset value.
        editor.putInt("timer_preference", 0);
        editor.commit();
        pageView.setHighlightAreas(new RectF[]{new RectF(0, 0, 0, 0)});
    }

    private void playCurrentPage() {

        stopTts(true);
        // ttsPlaying is set after stopTts, because stopTts clears it.
        ttsPlaying = true;
        setBDttsParam();
        if (isRecyclerVisible()) {
            currentChapterRecord = getFirstVisiblePage();
            speakPageInfo(currentChapterRecord);
        } else {
            // In page mode, reading restarts from the current position, with the "more text" flag
            // cleared before the page is laid out.
            pagefactory.resetCurPos();
            pagefactory.setHasMoreText(false);
            loadPageInfos();
        }
        hideButtons();
    }

    private int anchorPosition = 0;
    private int lastPageIndex = 0;

    public void onSettingClick(View v) {
        long curtime = System.currentTimeMillis();
        // Settings clicks less than 1000 ms apart are ignored, so the dialog is not opened twice.
        if (curtime - lastSettingClickTime > 1000) {
            lastSettingClickTime = curtime;
            TxtSettingDialog dialog = (TxtSettingDialog) new TxtSettingDialog(TxtReaderActivity.this).setClickedView(anchorView).setOffsetY(10);
            dialog.setSettingChangeListener(this);
            dialog.restoreSettings(getWindowBrightness(), fontNum, font.length, paragraphMode, colorMode, pageMode);
            dialog.show();
        }
    }

    public void onTTsSettingClick(View v) {
        ttsSettingPopup = new TtsSettingsPopup2(this);

        ttsSettingPopup.setDismissListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTtsPopupDismissed();
                ttsSettingPopup = null;
            }
        });
        ttsSettingPopup.setOnSettingChangeListener(this);

        ttsSettingPopup.applySettings(mSharedPreferences.getString("speed_preference", "5"), mSharedPreferences.getString("voicer_preference", "0"), mSharedPreferences.getInt("timer_preference", 0));
        final ViewGroup rootView = (ViewGroup) this.findViewById(android.R.id.content);
        ttsSettingPopup.showAtLocation(((ViewGroup) rootView).getChildAt(0), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void loadPageInfos() {
        endParagraphRead = false;
        // Without a valid page state, or while flagSet is false, the lines already on screen are
        // spoken without a database lookup.
        if (isPageInvalid() || !flagSet) {
            speakPages(curLines);

        } else {
            // Any earlier lookup is cancelled first, so only the newest query decides what is
            // spoken.
            if (queryTask != null) {
                queryTask.cancel(true);
                queryTask = null;
            }
            // looks up the stored page record containing the current position
            queryTask = new AsyncTask<Void, Void, DocRecord>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    pageView.setHighlightAreas(new RectF[]{new RectF(0, 0, 0, 0)});
                }

                @Override
                protected DocRecord doInBackground(Void... voids) {
                    DocRecord docRecord = null;
                    try {
                        // This selects the stored page whose range satisfies startPosition <=
                        // pageIndex < endPosition for this book. Any exception, including from
                        // unique(), leaves the record null.
                        docRecord = daoSession.getTable03Dao().queryBuilder().where(TxtPageDao.Properties.md5.eq(bookId), TxtPageDao.Properties.startPosition.le(chapterInfo.pageIndex), TxtPageDao.Properties.endPosition.gt(chapterInfo.pageIndex)).unique();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return docRecord;
                }

                @Override
                protected void onPostExecute(DocRecord docRecord) {
                    super.onPostExecute(docRecord);
                    if (docRecord != null) {
                        // Reading continues from the end of the matched page. Without a match it
                        // falls back to the current lines.
                        List<ReaderState> temp = pagefactory.layoutForwardFrom(docRecord.getPageEndValue());
                        speakPages(temp);
                    } else {
                        speakPages(curLines);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void speakPages(List<ReaderState> lines) {
        // isLoading prevents a re-entrant call from laying out and speaking a second page while
        // one is in progress.
        if (!isLoading) {
            isLoading = true;
            chapterInfo = pagefactory.layoutPage(lines);
            String speakContent = chapterInfo.text;
            // Passing the last line marks the final page, so the end of reading can be detected.
            if (pagefactory.isBeyondLastLine(chapterInfo.lineCount, lines)) {
                searchAtEnd = false;
                isLastPage = true;
            } else {
                isLastPage = false;
            }
            // Null or empty text is treated as the end of reading instead of being sent to the
            // synthesizer.
            if (StringUtils.orDefault(speakContent, "").equals("")) {
                isLoading = false;
                handleTtsEnd();
            } else {
                // The read-aloud highlight is drawn only when the spoken block starts within the
                // visible page.
                if (chapterInfo.rects != null && chapterInfo.pageIndex <= pagefactory.getCurPostionEnd()) {
                    pageView.setHighlightAreas(chapterInfo.rects);
                }
                handleSpeakResult(synthesizer.speak(speakContent));
            }
            isLoading = false;

        }
    }

    // speaks the text of the given page record
    private void speakPageInfo(DocRecord docRecord) {
        int result = synthesizer.speak(docRecord.getLabelValue());
        handleSpeakResult(result);
        // The spoken page's start value becomes both the anchor and the last page index.
        anchorPosition = docRecord.getPageStartValue();
        lastPageIndex = anchorPosition;
    }

    private void handleSpeakResult(int result) {
        // Any nonzero result from speak or stop counts as a failure. It stops playback and resets
        // the timer.
        if (result != 0) {
            showMessage("语音合成失败");
            stopTtsAndResetTimer();
        }
    }

}
