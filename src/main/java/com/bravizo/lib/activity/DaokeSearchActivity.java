/*
 * Runs a search screen with a saved keyword history, a fixed grid of hot words, and a two-page
 * pager of document and book results. onCreate opens the database session and history DAO before
 * initViews, which wires the listeners, loads the history newest first and fills the hot-word
 * grid. Keyboard search, hot-word taps and history taps all end in doSearch. doSearch records the
 * keyword in the history table, passes it to the document and book fragments returned by their
 * getInstance methods, and swaps the history view for the results view. historyItems mirrors the
 * history table for the adapter, and the delete paths update both.
 */
package com.bravizo.lib.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.lib.R;
import com.bravizo.lib.adapter.SearchHotWordAdapter;
import com.bravizo.lib.adapter.HomePagerAdapter;
import com.bravizo.lib.adapter.SearchHistoryAdapter;
import com.bravizo.lib.fragment.SearchDocFragment;
import com.bravizo.lib.fragment.SearchBookFragment;
import com.bravizo.lib.model.db.DaoSession;
import com.bravizo.lib.model.db.SearchHistory;
import com.bravizo.lib.model.db.SearchHistoryDao;
import com.bravizo.reader.util.db.DbSessionHelper;

import java.util.ArrayList;
import java.util.List;

public class DaokeSearchActivity extends BaseActivity {


    private RecyclerView historyList;
    private RecyclerView hotWordsList;

    private EditText searchInput;
    private View inputClean;
    private ViewPager pager;
    private TextView docTab;
    private TextView bookTab;
    private View docBookView;
    private View historyView;
    private HomePagerAdapter pagerAdapter;
    private DaoSession daoSession;
    private SearchHistoryDao historyDao;
    /**
     * Backing list handed to the history adapter; it is filled in newest-first order from the
     * table and kept in step with it on deletes.
     */
    private List<SearchHistory> historyItems = new ArrayList<>();
    private SearchHistoryAdapter historyAdapter;
    private SearchHotWordAdapter hotWordsAdapter;
    /**
     * Backing list for the hot-word grid; click positions index straight into it.
     */
    private List<String> hotWords = new ArrayList<>();
    private int pageIndex = 1;
    private boolean historyLoaded = false;
    private boolean searching = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daoke_search);
        // The DAO must exist before initViews runs, because initViews queries the history table at
        // its end.
        daoSession = DbSessionHelper.getSessionInstance();
        historyDao = daoSession.getSearchHistoryDao();
        initViews();
    }

    private void initViews(){
        historyList = findViewById(R.id.search_doc_history_list);
        hotWordsList = findViewById(R.id.search_doc_hot_words_grid);
        searchInput = findViewById(R.id.search_doc_input);
        inputClean = findViewById(R.id.input_clean);

        pager = findViewById(R.id.daoke_search_pager);
        docTab = findViewById(R.id.daoke_search_tab_doc_btn);
        bookTab = findViewById(R.id.daoke_search_tab_book_btn);
        docBookView = findViewById(R.id.daoke_search_doc_book_view);
        historyView = findViewById(R.id.daoke_search_history_view);

        findViewById(R.id.search_doc_history_delete_all).setOnClickListener(this::onViewClicked);
        findViewById(R.id.search_doc_cancel).setOnClickListener(this::onViewClicked);
        findViewById(R.id.input_clean).setOnClickListener(this::onViewClicked);

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME actions can arrive with a null event, so either the search action or an
                // Enter key event is accepted, and the event is consumed in both cases.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    hideSoftInputView();
                    String key = searchInput.getText().toString().trim();
                    // Input that is blank after trimming still hides the keyboard but starts no
                    // search, so the empty branch of doSearch is never reached from here.
                    if (key.length() != 0) {
                        doSearch(key);
                    }
                    return true;
                }
                return false;
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String key = s.toString();
                // The clear button is shown only while there is text; the setText("") in
                // onViewClicked also passes through here and hides it again.
                if (key.length() == 0) {
                    inputClean.setVisibility(View.GONE);
                } else {
                    inputClean.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Page 0 is the document tab and any other page is the book tab; the styling
                // matches the tab click handlers below, so swiping and tapping leave the tabs
                // looking the same.
                if (i == 0) {
                    docTab.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.daoke_color));
                    docTab.setBackgroundResource(R.drawable.bg_dialog_import_doc_tab_btn);
                    bookTab.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.doc88_gray_99));
                    bookTab.setBackgroundResource(R.color.transparent);
                } else {
                    docTab.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.doc88_gray_99));
                    docTab.setBackgroundResource(R.color.transparent);
                    bookTab.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.daoke_color));
                    bookTab.setBackgroundResource(R.drawable.bg_dialog_import_doc_tab_btn);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        docTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                docTab.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.daoke_color));
                docTab.setBackgroundResource(R.drawable.bg_dialog_import_doc_tab_btn);
                bookTab.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.doc88_gray_99));
                bookTab.setBackgroundResource(R.color.transparent);
                // Switching pages also fires onPageSelected, which applies the same colours a
                // second time.
                pager.setCurrentItem(0);
            }
        });

        bookTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                docTab.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.doc88_gray_99));
                docTab.setBackgroundResource(R.color.transparent);
                bookTab.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.daoke_color));
                bookTab.setBackgroundResource(R.drawable.bg_dialog_import_doc_tab_btn);
                pager.setCurrentItem(1);
            }
        });

        // Sorting by time descending puts the most recently searched keyword at the top.
        List<SearchHistory> list = historyDao.queryBuilder().orderDesc(SearchHistoryDao.Properties.time).list();
        historyItems.addAll(list);
        refreshHistory();

        // The hot words are a fixed list shown two per row by initHotWords.
        hotWords.add("教育课件");
        hotWords.add("毕业论文");
        hotWords.add("工作总结");
        hotWords.add("生活休闲");
        hotWords.add("养生药方");
        hotWords.add("合同协议");
        hotWords.add("简历模板");
        hotWords.add("考研资料");
        initHotWords();
    }

    public void onViewClicked(View view) {
        int id = view.getId();
        if (id == R.id.search_doc_history_delete_all) {
            // The table and the in-memory list are cleared together so the list never shows rows
            // that are no longer stored.
            historyDao.deleteAll();
            historyItems.clear();
            refreshHistory();
        } else if (id == R.id.search_doc_cancel) {
            // The keyboard is hidden before finish so it does not stay open over the previous
            // screen.
            CommonUtils.hideKeyboard(this, searchInput);
            finish();
        } else if (id == R.id.input_clean) {
            inputClean.setVisibility(View.GONE);
            searchInput.setText("");
        }
    }

    private void initHotWords(){
        // The adapter and layout manager are created only on the first call; later calls just
        // rebind the list.
        if (hotWordsAdapter == null) {
            hotWordsAdapter = new SearchHotWordAdapter(DaokeSearchActivity.this, hotWords);
            hotWordsAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    // The search runs first, then setText shows the chosen word in the box, which
                    // also reveals the clear button through onTextChanged.
                    doSearch(hotWords.get(position));
                    searchInput.setText(hotWords.get(position));
                }
            });
            hotWordsList.setAdapter(hotWordsAdapter);
            hotWordsList.setLayoutManager(new GridLayoutManager(DaokeSearchActivity.this, 2));
        }
        hotWordsAdapter.setNewData(hotWords);
    }

    private void refreshHistory() {
        if (historyAdapter == null) {
            historyAdapter = new SearchHistoryAdapter(DaokeSearchActivity.this, historyItems);
            historyAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
                @Override
                public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                    // The close button on a row removes that entry; a click on any other child
                    // view searches its text instead.
                    if (view.getId() == R.id.ite_search_history_close_btn) {
                        SearchHistory item = historyItems.get(position);
                        // An id of 0 is treated as a row that was never stored, so it is only
                        // removed from memory and the DAO is not touched.
                        if (item != null && item.getId() != 0) {
                            historyDao.delete(item);
                        }
                        // Removal is by object rather than position, and refreshHistory then
                        // reuses the existing adapter and only calls setNewData.
                        historyItems.remove(item);
                        refreshHistory();
                    } else {
                        SearchHistory item = historyItems.get(position);
                        // Searching from history leaves the input box text unchanged.
                        doSearch(item.getText());
                    }
                }
            });
            historyList.setAdapter(historyAdapter);
            historyList.setLayoutManager(new LinearLayoutManager(DaokeSearchActivity.this, LinearLayoutManager.VERTICAL, false));
        }
        // setNewData receives the same list instance that the adapter was built with, so it picks
        // up any in-place changes.
        historyAdapter.setNewData(historyItems);
    }

    // Stores the keyword in the history and shows the results; an empty keyword shows the history again.
    private void doSearch(String key) {
        if (key.length() > 0) {
            // The query expects at most one row per text. The update branch below keeps it that
            // way: searching the same word twice leaves one row whose time is the second search.
            SearchHistory item = historyDao.queryBuilder().where(SearchHistoryDao.Properties.text.eq(key)).orderDesc(SearchHistoryDao.Properties.time).unique();
            if (item != null) {
                // Updating the timestamp moves this keyword to the top the next time the history
                // is loaded newest first.
                item.setTime(System.currentTimeMillis());
                historyDao.update(item);
            } else {
                item = new SearchHistory();
                item.setTime(System.currentTimeMillis());
                item.setText(key);
                historyDao.save(item);
            }
            // Both fragments receive the keyword, so switching tabs afterwards shows results
            // without a new search.
            SearchDocFragment.getInstance().search(key);
            SearchBookFragment.getInstance().search(key);
            // The results pager replaces the history and hot-word area until an empty key brings
            // it back.
            docBookView.setVisibility(View.VISIBLE);
            historyView.setVisibility(View.GONE);
        } else {
            docBookView.setVisibility(View.GONE);
            historyView.setVisibility(View.VISIBLE);
        }
    }

}
