package com.bravizo.reader.activity;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import com.bravizo.doc88lib.manager.WrapLinearLayoutManager;
import com.bravizo.doc88lib.util.PermissionUtils;
import com.bravizo.doc88lib.util.RecyclerViewPositionHelper;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.reader.adapter.PageMarkAdapter;
import com.bravizo.reader.adapter.TxtVerticalAdapter;
import com.bravizo.reader.core.BaseReaderActivity;
import com.bravizo.reader.dialog.TxtSettingDialog;
import com.bravizo.reader.diyview.ReaderPageView;
import com.bravizo.reader.model.db.DocRecord;
import com.bravizo.reader.model.db.TxtIndex;
import com.bravizo.reader.popup.TtsSettingsPopup2;
import com.bravizo.reader.txt.TxtPager;
import com.doc88reader.R;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class TxtReaderActivity extends BaseReaderActivity implements PageMarkAdapter.OnMarkActionListener, ReaderPageView.OnFlipListener, ReaderPageView.OnChooseListener, View.OnClickListener, TxtSettingDialog.OnTxtSettingChangeListener, TtsSettingsPopup2.OnTxtTtsSettingChangeListener, PermissionUtils.PermissionCallback {
    private boolean mButtonsVisible = false;
    private RecyclerView recyclerView;
    private TxtVerticalAdapter adapter;
    private boolean pageMode = false;
    private WrapLinearLayoutManager bookManager;
    //标志 滚动完成后是否需要调整位置
    private boolean needsScrollAdjust = false;
    private RecyclerViewPositionHelper positionHelper;
    private TxtPager pagefactory;
    private List<TxtIndex> pageIndexes = new ArrayList<>();
    private TreeMap<Integer, TxtIndex> chapterPageMap = new TreeMap<>();
    private List<DocRecord> adapterPages = new ArrayList<>();
    private boolean canLoadBelow = true;
    private boolean canLoadAbove = true;
    private int anchorPosition = 0;
    //记录当前第一个可见页的pageIndex
    private int lastPageIndex = 0;
    private AsyncTask loadTask;
    private boolean isAutoSpeak = true;
    private ImageView doc_reader_change_text_direction_image;
    private boolean isLoading2;
    private TextView pageNumView;

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.txt_reader_vertical_rv);
        recyclerView.setAdapter(adapter);
        bookManager = new WrapLinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(bookManager);
        //用于RecyclerView滚动完成之后的调整
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (needsScrollAdjust) {
                    // The flag is cleared before adjusting because scrollBy itself fires
                    // onScrolled again, and a set flag would repeat the correction.
                    needsScrollAdjust = false;
                    RecyclerView view = TxtReaderActivity.this.recyclerView;
                    //anchorPosition 代表要显示的RecyclerView item position, 可以根据参数调整
                    int offset = anchorPosition - bookManager.findFirstVisibleItemPosition();
                    // The check keeps getChildAt in range when the anchor is above the first
                    // visible item or not yet laid out; in that case no adjustment is made and the
                    // flag is already cleared.
                    if (offset >= 0 && offset < view.getChildCount()){
                        // The view at (anchorPosition - first visible position) is a child index,
                        // so its top is the distance left to scroll; scrollBy(0, top) brings the
                        // anchor page flush with the top edge.
                        int top = view.getChildAt(offset).getTop();
                        view.scrollBy(0, top);
                    }
                }
            }
        });
        //用于RecyclerView滚动过程中加载前后章节的页面
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int previousPageIndex = 0;

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The first visible page is compared by its start value so the page number, slider
                // and bookmark icon refresh once per page rather than on every scroll pixel.
                if (getFirstVisiblePage() != null && getFirstVisiblePage().getPageStartValue() != previousPageIndex) {
                    if (pageNumView.getVisibility() == View.VISIBLE){
                        updatePageNumView();
                        updateSliderProgress();
                        updateMarkIcon();
                    }
                    previousPageIndex = getFirstVisiblePage().getPageStartValue();
                    lastPageIndex = previousPageIndex;
                }
                if (getFirstVisiblePage() == null) {
                    return;
                }
                // Chapter loading continues only when the current pages are invalid or an earlier
                // incremental load has happened.
                if (!isPageInvalid() && !isLoading2) {
                    return;
                }
                //只包含1个章节，不需要处理
                if (chapterPageMap.size() <= 1) {
                    return;
                }
                //向上和向下都在加载中，不需要处理
                if (!canLoadBelow && !canLoadAbove) {
                    return;
                }
                Integer firstKey = chapterPageMap.firstKey();
                Integer lastKey = chapterPageMap.lastKey();
                //正在显示页面的结束位置
                int pageEndValue = getFirstVisiblePage().getPageEndValue();
                //向上加载
                //正在显示页的结束位置小于已加载的第一个章节的结束位置时，加载上一章节
                int endPosition = chapterPageMap.get(firstKey).getStartPositionAlias() + chapterPageMap.get(firstKey).getContentLengthAlias();
                // The first key of the map is the earliest loaded chapter; a previous chapter is
                // added when the visible page ends before that chapter's end and the first adapter
                // page does not end at 0.
                if (canLoadAbove && pageEndValue < endPosition && adapterPages.get(0).getPageEndValue() > 0) {
                    //防止重复加载
                    canLoadAbove = false;
                    //上一章节
                    firstKey--;
                    chapterPageMap.put(firstKey, pageIndexes.get(firstKey));
                    //加载上一个章节
                    List<DocRecord> txtPages = pagefactory.getTxtPages(chapterPageMap.get(chapterPageMap.firstKey()), 0, new TxtPager.PageCancelCallback() {
                        @Override
                        public boolean isCancelled(final int index, final int size, final int max) {
                            return loadTask.isCancelled();
                        }
                    });
                    // Pages of the earlier chapter are inserted at adapter position 0, which
                    // shifts the positions of all pages already shown.
                    adapter.addData(0, txtPages);
                    canLoadAbove = true;
                    isLoading2 = true;
                }

                //向下加载
                //正在显示页的结束位置大于已加载的最后一个章节的起始位置时，加载下一章节
                endPosition = chapterPageMap.get(lastKey).getStartPositionAlias();
                // The next chapter is loaded only when the visible page has passed the start of
                // the last loaded chapter and pageIndexes still holds a later chapter.
                if (canLoadBelow && pageEndValue > endPosition && pageIndexes.size() - 1 > lastKey) {
                    //防止重复加载
                    canLoadBelow = false;
                    //下一章节
                    lastKey = lastKey + 1;
                    chapterPageMap.put(lastKey, pageIndexes.get(lastKey));

                    int startIndex = 0;
                    if (adapterPages.size() > 0)
                        startIndex = adapterPages.get(adapterPages.size() - 1).getPageStartValue() + 1;
                    List<DocRecord> txtPages = pagefactory.getTxtPages(chapterPageMap.get(chapterPageMap.lastKey()), startIndex, new TxtPager.PageCancelCallback() {
                        @Override
                        public boolean isCancelled(int index, int size, int max) {
                            return loadTask.isCancelled();
                        }
                    });
                    adapter.addData(txtPages);
                    canLoadBelow = true;
                    isLoading2 = true;
                }
            }
        });
        positionHelper = RecyclerViewPositionHelper.createHelper(recyclerView);
    }

    private void scrollToPage(int index) {
        int firstVisibleItemPosition = bookManager.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = bookManager.findLastVisibleItemPosition();
        if (index <= firstVisibleItemPosition) {
            recyclerView.smoothScrollToPosition(index);
        } else if (index <= lastVisibleItemPosition) {
            // A target inside the visible range is reached by scrolling exactly its child's top
            // offset, e.g. target 7 with first visible 5 uses child 2.
            int top = recyclerView.getChildAt(index - firstVisibleItemPosition).getTop();
            recyclerView.scrollBy(0, top);
        } else {
            // smoothScrollToPosition only scrolls until the target page becomes visible, which for
            // a page below leaves it at the bottom edge; the flag lets the scroll listener move it
            // to the top afterwards.
            recyclerView.smoothScrollToPosition(index);
            //标示滚动，进行滚动后的调整。
            needsScrollAdjust = true;
        }
    }

    public void onChangeTextDirectionClick(View v) {
        if (recyclerView.getVisibility() == View.GONE){
            //由翻页模式切换到垂直模式需要耗时，处理未完成时给出提示
            if (isAutoSpeak){
                switchToVertical();
            }else {
                ToastUtils.showToast(getApplicationContext(), "正在处理，请稍候", Toast.LENGTH_SHORT);
            }
        }else{
            DocRecord firstVisiblePage = getFirstVisiblePage();
            // From vertical mode, the page layout is rebuilt at the first visible page: by its
            // start value when in page mode without incremental loads, otherwise by its end value.
            if (pageMode && !isLoading2){
                jumpToPage(firstVisiblePage.getPageStartValue());
            }else {
                loadPagesAt(firstVisiblePage.getPageEndValue());
            }
            recyclerView.setVisibility(View.GONE);
            doc_reader_change_text_direction_image.setImageResource(R.mipmap.icon_reader_to_vertical);
        }
        if (!mButtonsVisible) {
            showButtons();
        } else {
            hideButtons();
        }
    }

    private void switchToVertical() {
        //由翻页模式切换到垂直模式
        switchToVertical(-1);
    }
}
