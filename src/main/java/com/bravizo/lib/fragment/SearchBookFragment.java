/*
 * Shows paged book search results and opens a detail screen when a result is tapped. search resets
 * the paging state and requests page 1, and the adapter's load-more callback then asks for further
 * pages until an empty page sets isEnd. Each request captures requestSeq, and search and reset
 * increment it, so a response that arrives after a newer search or reset is dropped. The static
 * instance follows the fragment most recently created or resumed.
 */
package com.bravizo.lib.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.bravizo.doc88lib.manager.WrapLinearLayoutManager;
import com.bravizo.lib.R;
import com.bravizo.lib.activity.BookListDetailActivity;
import com.bravizo.lib.adapter.BookListAdapter;
import com.bravizo.lib.api.client.ApiCallback;
import com.bravizo.lib.api.client.ApiManager;
import com.bravizo.lib.model.BookInfo;
import com.bravizo.lib.parser.BookInfoParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class SearchBookFragment extends PlaceholderFragment {
    private static SearchBookFragment instance;

    public static SearchBookFragment getInstance() {
        if(instance == null) {
            instance = new SearchBookFragment();
        }
        return instance;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }
    @Override
    public void onResume() {
        super.onResume();
        // The page of the screen in front takes the searches.
        instance = this;
    }
    /**
     * Next page to request; it starts at 1 and advances only after a response parses.
     */
    private int page = 1;
    private boolean isLoading = false;
    /**
     * Set once a page comes back empty and cleared only by search, not by reset.
     */
    private boolean isEnd = false;
    private View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_daoke_search_book, null);
        }
        recyclerView = (RecyclerView) findViewSafely(getActivity(), rootView, R.id.daoke_search_book_list);
        initList();
        return rootView;
    }


    BookListAdapter searchAdapter;
    List<BookInfo> books = new ArrayList<>();
    /**
     * Passed to the adapter alongside books and cleared with it on each search or reset.
     */
    List<BookInfo> bookCache = new ArrayList<>();
    private void initList() {
        searchAdapter = new BookListAdapter(getActivity(), books, bookCache);
        searchAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                Intent intent = new Intent(getActivity(), BookListDetailActivity.class);
                // The position indexes books directly, the same list that appendBooks hands to the
                // adapter.
                intent.putExtra("book_id", books.get(position).getBookId());
                intent.putExtra("code", books.get(position).getCode());
                intent.putExtra("book_title", books.get(position).getTitle());
                getActivity().startActivity(intent);
            }
        });
        recyclerView.setLayoutManager(new WrapLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(searchAdapter);
        searchAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                loadNextPage();
            }
        }, recyclerView);
    }
    /**
     * Invalidates pending requests and empties the results and keyword; isEnd keeps its value
     * until the next search.
     */
    public void reset() {
        requestSeq++;
        isLoading = false;
        books.clear();
        bookCache.clear();
        page = 1;
        keyword = "";
        searchAdapter.notifyDataSetChanged();
    }
    String keyword;
    RecyclerView recyclerView;
    private int requestSeq = 0;
    public void search(String keyword) {
        // Responses to requests made before this search are ignored.
        requestSeq++;
        // Cleared so that the new search is not blocked by the request it just invalidated.
        isLoading = false;
        books.clear();
        bookCache.clear();
        page = 1;
        isEnd = false;
        this.keyword = keyword;
        loadNextPage();
    }

    private void loadNextPage() {
        // Allows one page request at a time, and none once the end is reached.
        if (isLoading || isEnd) {
            return;
        }
        isLoading = true;
        final int seq = requestSeq;
        ApiManager.getInstance().selectBookList(keyword, "" + page, new ApiCallback<String>() {
            @Override
            public void onSuccess(String t) {
                // A response from before a later search or reset is dropped; isLoading is left
                // alone because that call already cleared it.
                if (seq != requestSeq) {
                    return;
                }
                isLoading = false;
                try {
                    List<BookInfo> bookInfos = BookInfoParser.parseBookInfos(t);
                    // An empty page marks the end but still goes through appendBooks, and page
                    // still advances.
                    if (bookInfos.size() == 0) {
                        isEnd = true;
                    }
                    appendBooks(bookInfos);
                    page++;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (seq != requestSeq) {
                    return;
                }
                isLoading = false;
                // Puts the adapter's load-more footer into its failed state; page is unchanged, so
                // a retry requests the same page.
                searchAdapter.loadMoreFail();
            }
        });
    }

    private void appendBooks(List<BookInfo> bookInfos) {
        books.addAll(bookInfos);
        // The whole growing list, not just the new page, is handed to the adapter each time.
        searchAdapter.setNewData(books);
    }
}
