package com.bravizo.reader.activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.core.content.ContextCompat;
import com.bravizo.doc88lib.util.PermissionUtils;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.adapter.PageMarkAdapter;
import com.bravizo.reader.core.BaseReaderActivity;
import com.bravizo.reader.dialog.TxtSettingDialog;
import com.bravizo.reader.diyview.ReaderPageView;
import com.bravizo.reader.model.PageRects;
import com.bravizo.reader.model.db.TxtState;
import com.bravizo.reader.model.db.TxtIndex;
import com.bravizo.reader.model.db.ReadingLog;
import com.bravizo.reader.popup.TtsSettingsPopup2;
import com.bravizo.reader.txt.TxtPager;
import com.bravizo.reader.txt.txtreader.control.NonBlockSyntherizer;
import com.bravizo.reader.util.PageStateCache;
import com.doc88reader.R;
import com.umeng.analytics.MobclickAgent;
import java.util.ArrayList;
import java.util.List;
import org.greenrobot.greendao.query.QueryBuilder;

public class TxtReaderActivity extends BaseReaderActivity implements PageMarkAdapter.OnMarkActionListener, ReaderPageView.OnFlipListener, ReaderPageView.OnChooseListener, View.OnClickListener, TxtSettingDialog.OnTxtSettingChangeListener, TtsSettingsPopup2.OnTxtTtsSettingChangeListener, PermissionUtils.PermissionCallback {
    private SeekBar mPageSlider;
    private SeekBar buildingPageSlider;
    private boolean pageMode = false;
    private TxtPager pagefactory;
    private View anchorView;

    private ViewGroup lowerButtons;
    private TextView currentPageText;
    private TextView loadingHint;
    private ProgressBar loadingBar;
    private boolean bookReady = false;

    private TxtState bookRecord;
    private ReadingLog readingLog;
    private boolean isSavingPages = false;
    private List<TxtIndex> catalogItems = new ArrayList<>();
    private int currentChapterIndex = 0;

    protected NonBlockSyntherizer synthesizer;
    private int lastPagePos = -1;

    String bookId;
    private ViewAnimator switcher;

    private ViewGroup bottomPanel;
    private QueryBuilder<TxtState> bookQuery;
    private List<PageRects> searchResults;

    private boolean mButtonsVisible = false;
    private boolean mbottomButtonsVisible = false;

    /**
     * Runs once the page count is known but paging is not yet on. The build slider's maximum is
     * the page count, but its progress is later set to a chapter index.
     */
    private void startPageIndexLoad(int pageCount) {
        pageMode = false;
        bookReady =true;

        loadingBar.setVisibility(View.GONE);
        loadingBar.setProgress(0);

        mPageSlider.setVisibility(View.GONE);
        buildingPageSlider.setVisibility(View.VISIBLE);
        buildingPageSlider.setMax(pageCount);

        // Catalog loading and the chapter search run off the UI thread. The chosen index is read
        // back in onPostExecute, which runs on the UI thread after doInBackground returns.
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                loadChapters();
                if (isPageInvalid()) {
                    // With no catalog, or with the position at 0, the reader falls back to the
                    // first chapter.
                    if (catalogItems.size() > 0 && pagefactory.getCurPostionBeg() > 0) {
                        // keep the last chapter that starts at or before the current position
                        for (int i = 0; i < catalogItems.size(); i++) {
                            // The last match wins. With chapter starts 0, 500 and 1200 and a
                            // position of 800, the index ends at 1.
                            if (pagefactory.getCurPostionBeg() >= catalogItems.get(i).getStartPositionAlias()) {
                                currentChapterIndex = i;
                            }
                        }
                    } else {
                        currentChapterIndex = 0;
                    }
                    // Paging stays off until enterPageMode turns it back on.
                    pagefactory.setPagingDisabled(true);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                buildingPageSlider.setProgress(currentChapterIndex);
                // This passes the slider to the shared seek handler as if the user had moved it,
                // so the view jumps to the chosen chapter.
                onSeekChanged(buildingPageSlider);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Switches to full page mode once paging is done. This turns paging back on and restores the
     * reading position.
     */
    private void enterPageMode(int pageCount) {
        pageMode = true;
        bookReady = true;
        isSavingPages = false;
        pagefactory.setNoUnderline(false);
        mPageSlider.setVisibility(View.VISIBLE);

        loadingBar.setVisibility(View.GONE);
        loadingBar.setProgress(0);

        buildingPageSlider.setVisibility(View.GONE);

        currentPageText.setVisibility(View.VISIBLE);
        loadingHint.setVisibility(View.VISIBLE);
        if (isRecyclerVisible()) {
            // The record is loaded here only if it is still null. If the query fails, the
            // exception is only printed and the record stays null.
            if (bookRecord == null)
                try {
                    bookRecord = bookQuery.unique();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            // In scrolling list mode, the first visible page is the position to reload from.
            PagePosition pp = getFirstVisiblePage();
            loadPagesAt(pp.getPosition());
        } else {
            // -1 means no page position was kept, so the pager's current start position is used
            // instead.
            if (lastPagePos != -1) {
                onPageClick(lastPagePos);
            } else {
                onPageClick(pagefactory.getCurPostionBeg());
            }
        }
        pagefactory.setPagingDisabled(false);
        updatePageNumView();
    }

    /**
     * Any progress update marks the book as not ready. Screen rotation and the marks screen then
     * only show a toast until a later step sets it back to true.
     */
    private void showLoadingProgress(int progress) {
        bookReady = false;
        loadingBar.setProgressDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.progressbar_reader));
        loadingBar.setProgress(progress);
    }

    /**
     * Resets the bottom area to a bare progress bar with a range of 0 to 100. Both sliders and
     * both page texts are hidden, so nothing can be used mid-load.
     */
    private void showLoadingState() {
        bookReady = false;
        currentPageText.setText("");
        loadingHint.setText("");
        currentPageText.setVisibility(View.GONE);
        loadingHint.setVisibility(View.GONE);
        // Index 4 is passed here, the same value used wherever the lower bar is hidden.
        onPageSelected(4);
        mPageSlider.setVisibility(View.GONE);
        buildingPageSlider.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        loadingBar.setProgressDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.progressbar_reader));
        loadingBar.setMax(100);
    }

    private void setBDttsParam() {
        synthesizer.setParams(getBaiduParams());
    }

    /**
     * Rotation is refused while the book is not ready.
     */
    public void onChangeScreenClick(View view) {
        if (bookReady) {
            SharedPreferences settings = getSharedPreferences("READER_SETTINGS", MODE_PRIVATE);
            SharedPreferences.Editor ed = settings.edit();

            // READER_TXT_MODE packs orientation and layout into one int. 0 is portrait paged, 1 is
            // portrait list, 2 is landscape paged and 3 is landscape list. The stored value is the
            // state after the switch.
            if (!isLandscape()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                if (isRecyclerVisible()) ed.putInt("READER_TXT_MODE", 3);
                else ed.putInt("READER_TXT_MODE", 2);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                if (isRecyclerVisible()) ed.putInt("READER_TXT_MODE", 1);
                else ed.putInt("READER_TXT_MODE", 0);
            }
            // commit writes to disk before returning, so the saved mode is in place before the
            // activity is recreated for the new orientation.
            ed.commit();
        } else ToastUtils.showToast(getApplicationContext(), "正在生成目录，请稍候", Toast.LENGTH_SHORT);
    }


    /**
     * The event is logged even when the book is not ready.
     */
    public void onShowMarksClick(View v) {
        MobclickAgent.onEvent(this, "TXT_INDEX_MARK_CLICK");
        if (bookReady) {
            Intent intent = new Intent();
            intent.setClass(this, MarkTxtPagerActivity.class);
            intent.putExtra("p_code", PageStateCache.currentDir);
            intent.putExtra("isTxt", true);
            intent.putExtra("md5", bookId);
            intent.putExtra("doc_type", 3);
            // In list mode, the position comes from the first visible page. Otherwise it comes
            // from the pager's current start.
            if (isRecyclerVisible()) {
                PagePosition pp = getFirstVisiblePage();
                intent.putExtra("pagePosition", pp.getPosition());
            } else {
                intent.putExtra("pagePosition", pagefactory.getCurPostionBeg());
            }
            intent.putExtra("total", readingLog.getPagecount());
            // Request code 3 is the one to match when the marks screen returns a result.
            startActivityForResult(intent, 3);
            overridePendingTransition(R.anim.slide_in_left, android.R.anim.fade_out);
        } else {
            ToastUtils.showToast(getApplicationContext(), "正在生成目录，请稍候", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Shows the top switcher and, unless search results are present, the lower bar and bottom
     * panel. The flag check makes repeat calls do nothing.
     */
    private void showButtons() {
        if (!mButtonsVisible) {
            mButtonsVisible = true;
            updateMarkIcon();
            // The anchor view is shown only in portrait paged mode.
            if(isRecyclerVisible() || isLandscape()){
            	anchorView.setVisibility(View.GONE);
            }else {
	            anchorView.setVisibility(View.VISIBLE);
            }
            if (ReaderApp.testMode) {
                // show/hide without animation
                switcher.setVisibility(View.VISIBLE);
                // While search results are showing, the lower area stays hidden. Its flag also
                // stays false, so showBottomButtons can open it later.
                if (searchResults == null || searchResults.size() == 0) {
                    bottomPanel.setVisibility(View.VISIBLE);
                    lowerButtons.setVisibility(View.VISIBLE);
                    mbottomButtonsVisible = true;
                    if (pageMode) {
                        onPageSelected(0);
                        updatePageNumView();
                    }
                }

            } else {
                // Starts one switcher height above and slides down to its place. The height is
                // read now. The views are hidden with INVISIBLE, not GONE, so they keep their
                // measured size and this offset is not 0.
                Animation animationDown = new TranslateAnimation(0, 0, -switcher.getHeight(), 0);
                animationDown.setDuration(400);
                animationDown.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Views become visible when each animation starts, not when it is created,
                        // so nothing flashes at the final spot first.
                        switcher.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                Animation lowerBarDown = new TranslateAnimation(0, 0, lowerButtons.getHeight(), 0);
                lowerBarDown.setDuration(400);
                lowerBarDown.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        lowerButtons.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Page selection and the page number are refreshed only after the bar has
                        // settled, and only in page mode.
                        if (pageMode) {
                            onPageSelected(0);
                            updatePageNumView();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                Animation bottomDown = new TranslateAnimation(0, 0, bottomPanel.getHeight(), 0);
                bottomDown.setDuration(400);
                bottomDown.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        bottomPanel.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                if (searchResults == null || searchResults.size() == 0) {
                    bottomPanel.startAnimation(bottomDown);
                    lowerButtons.startAnimation(lowerBarDown);
                    mbottomButtonsVisible = true;
                }
                switcher.startAnimation(animationDown);
            }
        }
    }


    /**
     * Mirror of showButtons. It uses a shorter 200 ms slide-out against the 400 ms slide-in, and
     * leaves the lower area alone while search results are showing.
     */
    private void hideButtons() {
        if (mButtonsVisible) {
            mButtonsVisible = false;
            if (ReaderApp.testMode) {
                switcher.setVisibility(View.INVISIBLE);
                if (searchResults == null || searchResults.size() == 0) {
                    bottomPanel.setVisibility(View.INVISIBLE);
                    lowerButtons.setVisibility(View.INVISIBLE);
                    onPageSelected(4);
                    mbottomButtonsVisible = false;
                }
            } else {
                // Slides up by its own height. The switcher is made invisible only at the end, so
                // the motion stays on screen.
                Animation anim = new TranslateAnimation(0, 0, 0, -switcher.getHeight());
                anim.setDuration(200);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        switcher.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                switcher.startAnimation(anim);
                if (searchResults == null || searchResults.size() == 0) {
                    Animation anim2 = new TranslateAnimation(0, 0, 0, lowerButtons.getHeight());
                    anim2.setDuration(200);
                    anim2.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // Both lower animations call onPageSelected(4) at start. It then runs
                            // before either view leaves the screen.
                            onPageSelected(4);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            lowerButtons.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    lowerButtons.startAnimation(anim2);
                    mbottomButtonsVisible = false;
                    Animation bottomUp = new TranslateAnimation(0, 0, 0, bottomPanel.getHeight());
                    bottomUp.setDuration(200);
                    bottomUp.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            onPageSelected(4);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            bottomPanel.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    bottomPanel.startAnimation(bottomUp);
                }
            }
        }
    }

    /**
     * Opens only the lower bar and bottom panel. The visible flag is set even when search results
     * stop the animation from running.
     */
    private void showBottomButtons() {
        if (!mbottomButtonsVisible) {
            mbottomButtonsVisible = true;
            updateMarkIcon();
            // This uses the same anchor rule as showButtons: it is shown only in portrait paged
            // mode.
            if(isRecyclerVisible() || isLandscape()){
            	anchorView.setVisibility(View.GONE);
            }else {
	            anchorView.setVisibility(View.VISIBLE);
            }
            Animation lowerBarDown = new TranslateAnimation(0, 0, lowerButtons.getHeight(), 0);
            lowerBarDown.setDuration(400);
            lowerBarDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    lowerButtons.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (pageMode) {
                        onPageSelected(0);
                        updatePageNumView();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            Animation bottomDown = new TranslateAnimation(0, 0, bottomPanel.getHeight(), 0);
            bottomDown.setDuration(400);
            bottomDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    bottomPanel.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            if (searchResults == null || searchResults.size() == 0) {
                bottomPanel.startAnimation(bottomDown);
                lowerButtons.startAnimation(lowerBarDown);
            }
        }
    }

    /**
     * Closes only the lower bar and bottom panel. Unlike hideButtons, this ignores search results
     * and always animates once the flag is set.
     */
    private void hideBottomButtons() {
        if (mbottomButtonsVisible) {
            mbottomButtonsVisible = false;
            Animation anim2 = new TranslateAnimation(0, 0, 0, lowerButtons.getHeight());
            anim2.setDuration(200);
            anim2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    onPageSelected(4);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    lowerButtons.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            lowerButtons.startAnimation(anim2);
            Animation bottomUp = new TranslateAnimation(0, 0, 0, bottomPanel.getHeight());
            bottomUp.setDuration(200);
            bottomUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    onPageSelected(4);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bottomPanel.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            bottomPanel.startAnimation(bottomUp);
        }
    }

}
