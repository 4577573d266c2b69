package com.bravizo.reader.activity;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;
import androidx.recyclerview.widget.RecyclerView;
import com.bravizo.doc88lib.util.PermissionUtils;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.ScreenUtils;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.adapter.PageMarkAdapter;
import com.bravizo.reader.core.BaseReaderActivity;
import com.bravizo.reader.dialog.TxtSettingDialog;
import com.bravizo.reader.diyview.ReaderPageView;
import com.bravizo.reader.model.PageRects;
import com.bravizo.reader.model.ItemGroup;
import com.bravizo.reader.model.db.TxtIndex;
import com.bravizo.reader.popup.TtsSettingsPopup2;
import com.bravizo.reader.popup.TxtLocalMenuPopup;
import com.bravizo.reader.txt.TxtPager;
import com.umeng.analytics.MobclickAgent;
import java.util.ArrayList;
import java.util.List;

public class TxtReaderActivity extends BaseReaderActivity  implements PageMarkAdapter.OnMarkActionListener, ReaderPageView.OnFlipListener, ReaderPageView.OnChooseListener, View.OnClickListener, TxtSettingDialog.OnTxtSettingChangeListener, TtsSettingsPopup2.OnTxtTtsSettingChangeListener, PermissionUtils.PermissionCallback {
    enum TopBarMode {
        Main,
        Search // 搜索界面
    }
    private String mFileName;
    private TopBarMode mTopBarMode = TopBarMode.Main;
    private AsyncTask<Void, Integer, Boolean> searchTask;
    private List<TxtIndex> catalogItems = new ArrayList<>();
    private List<PageRects> searchResults;
    private int pageWidth = 400;
    private int pageHeight = 800;
    private int currentChapterIndex = 0;
    private boolean searchRunning = false;
    private List<ItemGroup> highlightList = new ArrayList<ItemGroup>();
    private String lastKeyword = "";


    ReaderPageView pageView;

    private TxtPager pagefactory;

    private View mtopBar1Search;
    private TextView mFilenameView;
    private EditText keywordEdit;
    private ImageButton nextButton;
    private  ImageButton prevButton;
    private TextView contentsView;
    private TextView gotoPageView;
    private TextView prevPageView;
    private EditText groupTitleInput;
    private ViewGroup lowerButtons;
    private View clearInputButton;
    private TextView groupCancelButton  ;
    private ViewGroup bottomPanel;
    private SeekBar buildingPageSlider;
    private SeekBar mPageSlider;
    private RecyclerView recyclerView;
    private RelativeLayout bottomRelativeLayout;
    private ViewAnimator switcher;
    private int searchDirection = 0;
    private int searchHitIndex = -1;
    private void initUI() {

        // Measured after going fullscreen so the page size uses the whole screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Point point = ScreenUtils.getScreenSize(TxtReaderActivity.this);
        pageWidth = point.x;
        pageHeight = point.y;
        switcher.setVisibility(View.INVISIBLE);
        bottomPanel.setVisibility(View.INVISIBLE);
        lowerButtons.setVisibility(View.INVISIBLE);
        mFilenameView.setText(mFileName);
        mPageSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int bar = seekBar.getProgress();
                // Slider progress is zero-based, so one is added for display; a max of 9 shows as
                // page 1 to 10.
                setPageNumbers(bar + 1, seekBar.getMax() + 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar p1) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int bar = seekBar.getProgress();

                // Where the slider moves to depends on the current state: a page click while
                // isPageInvalid, a list scroll when the recycler is visible, otherwise an async
                // page load.
                if (isPageInvalid())
                    TxtReaderActivity.this.onPageClick(bar);
                else if (isRecyclerVisible())
                    recyclerView.scrollToPosition(bar);
                else
                    setCurPageAsync(bar);
            }
        });
        buildingPageSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onPageSelected(4);
                int bar = seekBar.getProgress();

                if (isPageInvalid() || isLandscape()) {
                    loadChapters();
                    // Progress 0, or no catalog, means the start of the book. Otherwise progress
                    // counts chapters from 1, so catalog entry bar - 1 is used; progress 3 opens
                    // catalogItems.get(2).
                    if (bar == 0 || catalogItems == null || catalogItems.size() == 0) {
                        currentChapterIndex = 0;
                        TxtReaderActivity.this.onPageClick(0);
                    } else {
                        // 计算当前章节序号
                        currentChapterIndex = bar;
                        // Portrait goes through onPageClick and landscape through jumpToPage, both
                        // using the chapter's start position alias.
                        if (!isLandscape()) {
                            TxtReaderActivity.this.onPageClick((catalogItems.get(bar - 1).getStartPositionAlias()));
                        } else {
                            TxtReaderActivity.this.jumpToPage(catalogItems.get(bar - 1).getStartPositionAlias());
                        }
                    }

                } else
                    // 普通翻页
                    setCurPageAsync(bar);
            }
            @Override
            public void onStartTrackingTouch(SeekBar p1)
            {
                onPageSelected(0);
            }

            @Override
            public void onProgressChanged(SeekBar p1, int p2, boolean p3)
            {
                onSeekChanged(p1);
            }
        });
        prevPageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p1) {
                scrollToPrevPage();
            }
        });
        contentsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p1) {
                scrollToNextPage();
            }
        });
        bottomRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p1) {
                TxtLocalMenuPopup menu = new TxtLocalMenuPopup(TxtReaderActivity.this);
                menu.setDismissListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMenuDismissed();
                    }
                });
                onMenuShown();
                menu.showAtLocation(((ViewGroup) TxtReaderActivity.this.findViewById(android.R.id.content)).getChildAt(0), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
        groupTitleInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int code, KeyEvent evt) {
                // Only a real Enter key event closes the title input; IME actions that arrive with
                // a null event are ignored and reported unhandled.
                if (evt == null || evt.getKeyCode() != KeyEvent.KEYCODE_ENTER)
                    return false;

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(groupTitleInput.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                }
                hideAfterInput();
                return true;
            }
        });
        gotoPageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAfterInput();
            }
        });
        // 按钮取消
        groupCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateButtonsOut();
            }
        });
        clearInputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keywordEdit.setText("");
                clearSearch(true);
            }
        });
        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView p1, int p2, KeyEvent p3) {
                // Returns false after searching so the editor still applies its default Done
                // handling.
                if (p2 == EditorInfo.IME_ACTION_DONE) {
                    performSearch();
                }
                return false;
            }
        });
        keywordEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View p1, int p2, KeyEvent event) {
                // Checks for ACTION_DOWN so a single Enter press triggers one search rather than
                // one on key down and another on key up.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && p2 == KeyEvent.KEYCODE_ENTER) {
                    performSearch();//回车键触发搜索
                }
                return false;
            }
        });
        keywordEdit.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {


                String str = s.toString();
                // Both navigation buttons and the clear button follow whether the raw text is
                // non-empty, so text made only of spaces still enables them, although
                // performSearch trims it and refuses it.
                boolean ok = str.length() > 0;

                setButtonEnabled(nextButton, ok);
                setButtonEnabled(prevButton, ok);
                if (ok) {
                    clearInputButton.setVisibility(View.VISIBLE);
                }
                else {
                    clearInputButton.setVisibility(View.GONE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }
    private void performSearch() {
        // searchRunning guards against overlapping searches; every early return below must reset
        // it, or searching stays blocked.
        if (searchRunning == false) {
            searchRunning = true;
            hideKeyboard();
            hideBottomButtons();
            final String keyword = keywordEdit.getText().toString().trim();
            if (keyword == null || keyword.equals("")) {
                searchRunning = false;
                ToastUtils.showToast(TxtReaderActivity.this, "请输入关键字后，再进行查询");
                return;
            }

            // Repeating the last keyword is refused; clearing the box or cancelling search resets
            // lastKeyword so the same word can be searched again.
            if (lastKeyword.equals(keyword)) {
                ToastUtils.showToast(TxtReaderActivity.this, "该关键词已经进行了查询，请换一个试试");
                searchRunning = false;
                return;
            }
            // Cancels any earlier task and wipes its results and highlights before a new search
            // starts; passing false keeps the bottom buttons hidden.
            clearSearch(false);
            searchTask = new AsyncTask<Void,Integer,Boolean>() {
                int bestPosition = 0;
                @Override
                protected Boolean doInBackground(Void[] p1) {
                    try {
                        // Runs on a pool thread; searchResults and searchHitIndex are fields also
                        // read on the UI thread, and the forward and backward handlers refuse to
                        // step while searchRunning is true.
                        searchResults = pagefactory.findSearchHits(keyword);
                        if (searchResults.size() > 0) {
                            // Picks the hit whose wordIndex is nearest the start of the current
                            // page, so the reader lands close to where they were. Ties keep the
                            // earlier hit because the comparison is strict. Example: hits at 100,
                            // 900, 1500 with the page starting at 1000 give bestPosition 900 and
                            // searchHitIndex 1.
                            int curIndex = pagefactory.getCurPostionBeg();
                            bestPosition = searchResults.get(0).wordIndex;
                            searchHitIndex = 0;
                            // 找出离当前位置最近的结果
                            for (int i = 0; i < searchResults.size(); i++) {
                                PageRects pageRects = searchResults.get(i);
                                if (Math.abs(pageRects.wordIndex - curIndex)
                                        < Math.abs(bestPosition - curIndex)) {
                                    bestPosition = pageRects.wordIndex;
                                    searchHitIndex = i;
                                }
                            }
                        } else {
                            // 没有结果
                            return false;
                        }

                    } catch(Exception ex) {
                        ex.printStackTrace();
                        return false;
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    if (result == false) {
                        ToastUtils.showToast(TxtReaderActivity.this, "未找到结果，换个关键词试试");
                    } else {
                        // Chooses how to move to the hit, jumpToPage or onPageClick, based on
                        // isPageInvalid, mirroring the chapter-slider branch.
                        if (isPageInvalid()) {
                            TxtReaderActivity.this.jumpToPage(bestPosition);
                        } else {
                            TxtReaderActivity.this.onPageClick(bestPosition);
                        }
                    }
                    searchRunning = false;
                }
            };
            // The pool executor lets this search run without queuing behind other tasks on the
            // serial default executor.
            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // The keyword is recorded as soon as the task starts, so repeating it is refused even
            // if this search later finds nothing or fails, until clearSearch resets lastKeyword.
            lastKeyword = keyword;
        } else {
            ToastUtils.showToast(TxtReaderActivity.this, "正在搜索，请稍后");
        }
    }

    private void clearSearch(boolean animate) {
        // Runs only after at least one search was started and that task has not been cancelled
        // yet; otherwise nothing is reset and lastKeyword keeps its value.
        if (searchTask != null && searchTask.isCancelled() == false) {
            searchTask.cancel(true);
            searchRunning = false;
            lastKeyword = "";
            searchResults.clear();
            highlightList.clear();
            // 清空所有的搜索结果
            pageView.clearHighlightArea();
            pageView.clearSearchHighlightArea();
            if (animate)
                showBottomButtons();
        }
    }

    public void OnHDTxtCancelSearchButtonClick(View view) {
        if (mTopBarMode != TopBarMode.Main) {
            mTopBarMode = TopBarMode.Main;
            hideKeyboard();
            // The enum's ordinal picks the ViewAnimator child, so the order Main, Search must
            // match the order of the switcher's children.
            switcher.setDisplayedChild(mTopBarMode.ordinal());
            searchRunning = false;
            clearSearch(true);
            // 停止搜索任务
        }
    }
    public void OnHDTxtSearchBackwardsClick(View view) {
        if (searchRunning == true) {
            ToastUtils.showToast(TxtReaderActivity.this, "请稍后");
            return;
        }
        // 关键字不为空时，检查是否需要重新搜索
        if (keywordEdit.getText().toString().trim().length() > 0) {
            // 如果关键字一样，则需要复用之前的搜索结果
            if (searchResults == null || searchResults.size() == 0 ||
                    !lastKeyword.equals(keywordEdit.getText().toString().trim())) {
                performSearch();
                return;
            }
        }
        // Backward steps toward earlier hits. Index 0 is the first hit, so stepping is allowed
        // only from 1 upward; searchDirection records which way the last step went (1 backward, 0
        // forward).
        if (searchHitIndex >= 1) {
            searchDirection = 1;
            searchHitIndex--;
            jumpToSearchResult(searchHitIndex);
        } else {
            // 无结果
            ToastUtils.showToast(TxtReaderActivity.this, "向后已经没有查询结果");
        }
    }

    public void OnHDTxtSearchForwardsClick(View view) {
        if (searchRunning == true) {
            ToastUtils.showToast(TxtReaderActivity.this, "请稍后");
            return;
        }
        // 关键字不为空时，检查是否需要重新搜索
        if (keywordEdit.getText().toString().trim().length() > 0) {
            // 如果关键字一样，则需要复用之前的搜索结果
            if (searchResults == null || searchResults.size() == 0 ||
                    !lastKeyword.equals(keywordEdit.getText().toString().trim())) {
                performSearch();
                return;
            }
        }
        // Forward steps toward later hits; searchHitIndex stays below size() - 1 before the
        // increment, so it never passes the last hit. If the keyword box is empty, searchResults
        // may still be null here from no prior search.
        if (searchHitIndex < searchResults.size() - 1) {
            searchHitIndex++;
            searchDirection = 0;
            jumpToSearchResult(searchHitIndex);
        } else {
            // 无结果
            ToastUtils.showToast(TxtReaderActivity.this, "向前已经没有查询结果");
        }
    }

    public void onSearchClick(View p1) {
        if (mTopBarMode != TopBarMode.Search) {
            // Returns quietly if the views are not yet bound, leaving the mode unchanged.
            if (keywordEdit == null)
                return;
            // 统计搜索点击
            MobclickAgent.onEvent(ReaderApp.getApplication(), "TXT_SEARCH_CLICK");
            mTopBarMode = TopBarMode.Search;
            mtopBar1Search.setVisibility(View.VISIBLE);
            keywordEdit.setText("");
            keywordEdit.requestFocus();
            showKeyboard();
            switcher.setDisplayedChild(mTopBarMode.ordinal());
        }
    }
}
