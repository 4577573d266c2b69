/*
 * Drives a search screen made of a text box, a list of past queries stored in a database through a
 * DAO, a two-column grid of fixed hot words, and a two-tab pager of results. Entering a query,
 * tapping a hot word and tapping a history row all go through search(). It records the query with
 * the current time, hands it to the document and book result fragments, and swaps the history
 * panel for the results panel. An empty query, sent by the cancel button, reverses that: it shows
 * history again, reloads it newest first and resets both result fragments. One static instance is
 * kept, and each instance inflates its root view once.
 */
package com.bravizo.lib.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.doc88lib.util.ScreenUtils;
import com.bravizo.lib.R;
import com.bravizo.lib.adapter.SearchHotWordAdapter;
import com.bravizo.lib.adapter.HomePagerAdapter;
import com.bravizo.lib.adapter.SearchHistoryAdapter;
import com.bravizo.lib.model.db.DaoSession;
import com.bravizo.lib.model.db.SearchHistory;
import com.bravizo.lib.model.db.SearchHistoryDao;
import com.bravizo.reader.util.db.DbSessionHelper;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索
 */
public class SearchFragment extends PlaceholderFragment {

	/**
	 * Static, so one container is shared by every instance; onDestroy clears it, which disposes
	 * whatever it holds while leaving it usable.
	 */
	private static CompositeDisposable disposables = new CompositeDisposable();
	private static SearchFragment instance;

	/**
	 * Lazily creates the shared instance on the first call, then returns that same object until
	 * getNewInstance or onCreate replaces it.
	 */
	public static SearchFragment getInstance() {
		if (instance == null) {
			instance = new SearchFragment();
		}
		return instance;
	}

	public static SearchFragment getNewInstance() {
		instance = new SearchFragment();
		return instance;
	}

	private ViewGroup rootView;

	private SearchHistoryDao historyDao;
	private SearchHistoryAdapter historyAdapter;
	private SearchHotWordAdapter hotWordAdapter;

	private EditText searchInput;
	private RecyclerView historyList;
	private RecyclerView hotWordsList;

	/**
	 * The same list object is handed to the history adapter on every refresh, so the code clears
	 * and refills it in place instead of replacing it.
	 */
	private List<SearchHistory> historyItems = new ArrayList<>();
	private List<String> hotWords = new ArrayList<>();
	private DaoSession daoSession;


	private TextView docTabBtn;
	private TextView bookTabBtn;
	private ViewPager searchPager;
	private HomePagerAdapter pagerAdapter;
	private View historyView; //历史记录
	private View docBookView;
	private View inputCleanBtn;//清除


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getInstance returns whichever instance last went through onCreate, even one not made by
		// these factories.
		instance = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflation happens once per instance and later calls reuse the cached view, but
		// initDatabase still runs every time, so listeners and the pager adapter are bound again.
		if (rootView == null) {
			// Inflated without a parent and passed to the superclass as its container; whatever
			// the superclass returns becomes the root.
			ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_daoke_search, null);
			rootView = (ViewGroup) super.onCreateView(inflater, view, savedInstanceState);
		}
		if (isAdded()) {
			if (ScreenUtils.hasNotchScreen(getActivity()) && rootView.findViewById(R.id.liuhai_top_bar) != null) {
				//处理刘海屏的头部
				rootView.findViewById(R.id.liuhai_top_bar).setVisibility(View.VISIBLE);
			}
		}
		initDatabase();

		return rootView;
	}

	private void initDatabase() {
		// The DAO must be set before initViews runs, because initViews calls loadHistory, which
		// queries it.
		daoSession = DbSessionHelper.getSessionInstance();
		historyDao = daoSession.getSearchHistoryDao();
		initViews();
	}

	private void initViews() {
		historyList = (RecyclerView) findViewSafely(getActivity(), rootView, R.id.search_doc_history_list);
		hotWordsList = (RecyclerView) findViewSafely(getActivity(), rootView, R.id.search_doc_hot_words_grid);
		searchInput = (EditText) findViewSafely(getActivity(), rootView, R.id.search_doc_input);
		inputCleanBtn = findViewSafely(getActivity(), rootView, R.id.input_clean);
		searchPager = (ViewPager) findViewSafely(getActivity(), rootView, R.id.daoke_search_pager);
		docTabBtn = (TextView) findViewSafely(getActivity(), rootView, R.id.daoke_search_tab_doc_btn);
		bookTabBtn = (TextView) findViewSafely(getActivity(), rootView, R.id.daoke_search_tab_book_btn);

		docBookView = findViewSafely(getActivity(), rootView, R.id.daoke_search_doc_book_view);
		historyView = findViewSafely(getActivity(), rootView, R.id.daoke_search_history_view);
		ViewHelper.setOnClick(rootView, R.id.search_doc_history_delete_all, v -> onViewClicked(v));
		ViewHelper.setOnClick(rootView, R.id.search_doc_cancel, v -> onViewClicked(v));
		ViewHelper.setOnClick(rootView, R.id.input_clean, v -> onViewClicked(v));
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Either the keyboard's search action or an Enter key event triggers this. The
				// keyboard is hidden first. A query that is blank after trimming is consumed by
				// returning true without searching, so it never resets the results.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					hideSoftInputView();
					String query = searchInput.getText().toString().trim();
					if (query.length() == 0) {
						return true;
					}
					//搜索
					search(query);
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
				// The clear button is visible exactly while the box holds text; this also fires
				// for programmatic setText, as in hot word taps and clearInput.
				if (s.toString().length() == 0) {
					inputCleanBtn.setVisibility(View.GONE);
				} else {
					inputCleanBtn.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// A fresh adapter from the child fragment manager is set on each initViews call; page 0 is
		// documents and any other position is books, matching the tab styling below.
		pagerAdapter = new HomePagerAdapter(getChildFragmentManager());
		searchPager.setAdapter(pagerAdapter);
		searchPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				if (!isAttached()) {
					return;
				}
				if (position == 0) {
					//切换到 文档
					docTabBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.daoke_color));
					docTabBtn.setBackgroundResource(R.drawable.bg_dialog_import_doc_tab_btn);

					bookTabBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.doc88_gray_99));
					bookTabBtn.setBackgroundResource(R.color.transparent);

				} else {
					docTabBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.doc88_gray_99));
					docTabBtn.setBackgroundResource(R.color.transparent);

					bookTabBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.daoke_color));
					bookTabBtn.setBackgroundResource(R.drawable.bg_dialog_import_doc_tab_btn);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		docTabBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//切换到 文档
				if (!isAttached()) {
					return;
				}
				docTabBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.daoke_color));
				docTabBtn.setBackgroundResource(R.drawable.bg_dialog_import_doc_tab_btn);

				bookTabBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.doc88_gray_99));
				bookTabBtn.setBackgroundResource(R.color.transparent);
				// Styling is applied here directly and again by onPageSelected when the page
				// actually changes; when the pager is already on page 0, only this restyling
				// happens.
				searchPager.setCurrentItem(0);
			}
		});

		bookTabBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//切换到 书籍
				if (!isAttached()) {
					return;
				}
				docTabBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.doc88_gray_99));
				docTabBtn.setBackgroundResource(R.color.transparent);

				bookTabBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.daoke_color));
				bookTabBtn.setBackgroundResource(R.drawable.bg_dialog_import_doc_tab_btn);
				searchPager.setCurrentItem(1);
			}
		});


		loadHistory();


		// The hot words are rebuilt on every initViews() call, so the list is cleared first and
		// holds these eight entries even when the view is created again with the same instance.
		hotWords.clear();
		hotWords.add("教育课件");
		hotWords.add("毕业论文");
		hotWords.add("工作总结");
		hotWords.add("生活休闲");
		hotWords.add("养生药方");
		hotWords.add("合同协议");
		hotWords.add("简历模板");
		hotWords.add("考研资料");
		showHotWords();
	}

	private void loadHistory() {
		historyItems.clear();
		// Every stored row, newest Time first; for example rows stamped 100 and 200 list the 200
		// one on top.
		List<SearchHistory> history = historyDao.queryBuilder().orderDesc(SearchHistoryDao.Properties.Time).list();
		historyItems.addAll(history);
		showHistory();
	}

	public void onViewClicked(View view) {
		if (!isAttached()) {
			return;
		}
		int id = view.getId();
		if (id == R.id.search_doc_history_delete_all) {
			// Removes every row in the table, not only the visible ones, then empties the
			// in-memory list so the adapter shows nothing.
			historyDao.deleteAll();
			historyItems.clear();
			showHistory();
		} else if (id == R.id.search_doc_cancel) {
			CommonUtils.hideKeyboard(getActivity(), searchInput);
			// An empty query takes search's reset branch, which brings back the history panel and
			// resets both result fragments.
			search("");
		} else if (id == R.id.input_clean) {
			//清除搜索的
			clearInput();
		}
	}

	private void clearInput() {
		inputCleanBtn.setVisibility(View.GONE);
		searchInput.setText("");
	}

	private void showHotWords() {
		if (!isAttached()) {
			return;
		}
		// The adapter and its two-column grid are built once; later calls only push the list
		// again.
		if (hotWordAdapter == null) {
			hotWordAdapter = new SearchHotWordAdapter(getActivity(), hotWords);
			hotWordAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
				@Override
				public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
					// Searches first, then fills the box; the setText triggers the watcher, so the
					// clear button appears.
					search(hotWords.get(position));
					searchInput.setText(hotWords.get(position));
				}
			});
			hotWordsList.setAdapter(hotWordAdapter);
			hotWordsList.setLayoutManager(new GridLayoutManager(getActivity(), 2));
		}
		hotWordAdapter.setNewData(hotWords);
	}

	private void showHistory() {
		if (!isAttached()) {
			return;
		}
		if (historyAdapter == null) {
			historyAdapter = new SearchHistoryAdapter(getActivity(), historyItems);
			historyAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
				@Override
				public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
					if (view.getId() == R.id.ite_search_history_close_btn) {
						// Position indexes historyItems directly, which stays in step with the
						// adapter because the adapter was given this same list.
						SearchHistory searchHistory = historyItems.get(position);
						if (searchHistory != null) {
							// A row whose id is 0 is only dropped from the list, not deleted from
							// the database.
							if (searchHistory.getId() != 0) {
								historyDao.delete(searchHistory);
							}
						}
						historyItems.remove(searchHistory);
						showHistory();
					} else {
						SearchHistory searchHistory = historyItems.get(position);
						// Any other child view of a row runs the stored text as a new search.
						search(searchHistory.getText());
					}
				}
			});
			historyList.setAdapter(historyAdapter);
			historyList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		}
		historyAdapter.setNewData(historyItems);
	}

	/**
	 * 搜索
	 */
	private void search(String query) {
		if (query.length() > 0) {
			// Looks up the stored row with exactly this text; unique() expects at most one, which
			// holds because a repeated query updates its row rather than saving another.
			SearchHistory history = historyDao.queryBuilder().where(SearchHistoryDao.Properties.Text.eq(query)).orderDesc(SearchHistoryDao.Properties.Time).unique();
			if (history != null) {
				// Searching 考研资料 when it was saved before only moves its Time forward, so after
				// the next loadHistory it sits at the top instead of appearing twice.
				history.setTime(System.currentTimeMillis());
				historyDao.update(history);
			} else {
				history = new SearchHistory();
				history.setTime(System.currentTimeMillis());
				history.setText(query);
				historyDao.save(history);
			}
			//这里做搜索
			SearchDocFragment.getInstance().search(query);
			SearchBookFragment.getInstance().search(query);

			// The results panel replaces the history panel; historyItems is not reloaded here, so
			// new or moved entries show only after returning through the reset branch.
			docBookView.setVisibility(View.VISIBLE);
			historyView.setVisibility(View.GONE);

		} else {


			docBookView.setVisibility(View.GONE);
			historyView.setVisibility(View.VISIBLE);
			// The reload picks up times written by earlier searches; clearInput then empties the
			// box and hides the clear button.
			loadHistory();
			clearInput();
			SearchDocFragment.getInstance().resetList();
			SearchBookFragment.getInstance().reset();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		disposables.clear();
	}
}
