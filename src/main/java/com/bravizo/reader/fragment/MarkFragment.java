/*
 * Lists the bookmarks of one open document, loads them from a greenDAO database, and lets the user
 * jump to a marked page or select several marks and delete them. The fragment arguments are read
 * in onCreateView before initView and initEvent run, because initMarks builds its query from
 * pCode, md5 and localPath. The isTxt flag picks one of two adapters. Both adapters are handed the
 * same marks and selectedMarks lists the fragment edits during deletion and cancel. A static
 * instance field points at the most recently created fragment.
 */
package com.bravizo.reader.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bravizo.doc88lib.BaseFragment;
import com.bravizo.doc88lib.util.StringUtils;
import com.bravizo.reader.adapter.MarkListAdapter;
import com.bravizo.reader.adapter.PageMarkAdapter;
import com.bravizo.reader.broadcast.DownloadActions;
import com.bravizo.reader.model.db.Bookmark;
import com.bravizo.reader.model.db.BookmarkDao;
import com.bravizo.reader.model.db.ReadingLog;
import com.bravizo.reader.model.db.ReadingLogDao;
import com.bravizo.reader.util.db.DbSessionHelper;
import com.doc88reader.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class MarkFragment extends BaseFragment implements MarkListAdapter.MarkActionListener,PageMarkAdapter.OnMarkActionListener {


    /**
     * Set by getInstance, by getNewInstance and again in onCreate, so it holds whichever fragment
     * was created last.
     */
    public static MarkFragment instance;
    private View rootView;
    List<Bookmark> marks;
    ListView menuList;
    PageMarkAdapter adapter;
    MarkListAdapter txtAdapter;
    private boolean isTxt = false;
    private int pageTotal = 1;
    private String pCode;
    public View selectView;
    View cancelButton;
    View deleteButton;
    List<Bookmark> selectedMarks;
    View markBottomBar;
    boolean isSelecter = false;
    private String localPath;
    private String md5;
    String title;
    TextView titleView;
    public Bookmark currentMark;

    /**
     * Lazily creates the shared fragment and reuses it on later calls.
     */
    public static MarkFragment getInstance() {
        if (instance == null) {
            instance = new MarkFragment();
        }
        return instance;
    }

    public static MarkFragment getNewInstance() {
        instance = new MarkFragment();
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept, so inflation happens once, but initView and initEvent still
        // run on every call, rebuilding the adapter and selection list.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_mark, null, false);
        }
        // Arguments must be set before the view is created, otherwise getBoolean throws on a null
        // bundle; missing keys fall back to a non-text document with one page.
        Bundle bundle = getArguments();
        isTxt = bundle.getBoolean("isTxt",false);
        pageTotal = bundle.getInt("total",1);
        pCode = bundle.getString("p_code");
        localPath = bundle.getString("local_path");
        md5 = bundle.getString("md5");
        if (isTxt){
            try {
                // unique() throws when more than one log row shares the md5; the catch then leaves
                // title null and the header shows no text.
                ReadingLog readingLog = (ReadingLog) DbSessionHelper.getSessionInstance().getReadingLogDao().queryBuilder().where(ReadingLogDao.Properties.Md5.eq(md5)).unique();
                if (readingLog != null){
                    title = readingLog.getTitle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        initView();
        initEvent();
        return rootView;
    }

    private void initView() {
        initMarks();
        markBottomBar = rootView.findViewById(R.id.mark_botto_OO0O0000OOO000O0);
        markBottomBar.setVisibility(View.GONE);
        cancelButton = rootView.findViewById(R.id.mark_cancel_btn);
        deleteButton = rootView.findViewById(R.id.mark_delete_btn);
        titleView = (TextView) rootView.findViewById(R.id.reader_mark_title);
        titleView.setText(title);
    }

    private void initEvent() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelSelect();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteSelected();
            }
        });
    }

    public void initMarks() {
        try {
            QueryBuilder<Bookmark> builder = DbSessionHelper.getSessionInstance().getBookmarkDao().queryBuilder();
            // Marks may have been stored under the doc code, the file md5 or the local path
            if (StringUtils.isNotEmpty(md5) && StringUtils.isNotEmpty(localPath)) {
                builder.whereOr(BookmarkDao.Properties.pCode.eq(pCode), BookmarkDao.Properties.pCode.eq(md5), BookmarkDao.Properties.pCode.eq(localPath)
                        , BookmarkDao.Properties.localPath.eq(localPath), BookmarkDao.Properties.md5.eq(md5));
            } else if (StringUtils.isNotEmpty(md5)) {
                builder.whereOr(BookmarkDao.Properties.pCode.eq(pCode), BookmarkDao.Properties.pCode.eq(md5), BookmarkDao.Properties.md5.eq(md5));
            } else if (StringUtils.isNotEmpty(localPath)) {
                builder.whereOr(BookmarkDao.Properties.pCode.eq(pCode), BookmarkDao.Properties.pCode.eq(localPath), BookmarkDao.Properties.localPath.eq(localPath));
            } else {
                // With neither md5 nor localPath known, only marks stored under the document code
                // are found.
                builder.where(BookmarkDao.Properties.pCode.eq(pCode));
            }
            // Ordering by page ascending keeps the list in reading order regardless of which key a
            // mark was stored under.
            marks = builder.orderAsc(BookmarkDao.Properties.Page).list();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed query leaves marks null; an empty list keeps the adapter and deleteMarks from
        // handling null.
        if (marks == null){
            marks = new ArrayList<>();
        }
        menuList =(ListView) rootView.findViewById(R.id.reader_left_menu_list);
        // Selection starts empty each time the list is rebuilt, and the adapter receives this same
        // list to fill.
        selectedMarks = new ArrayList<>();
        if (isTxt) {
            txtAdapter = new MarkListAdapter(getContext(), marks,this,pageTotal,selectedMarks);
            menuList.setAdapter(txtAdapter);
        }else {
            adapter = new PageMarkAdapter(getContext(), marks,this,selectedMarks);
            menuList.setAdapter(adapter);
        }
    }

    @Override
    public void gotoPage(int current) {
        Intent intent = new Intent();
        intent.putExtra("position", current);
        getActivity().setResult(31, intent);
        getActivity().finish();
    }

    public void deleteSelected() {
        // Select mode is left before deleting so the bottom bar hides even if a delete fails.
        isSelecter = false;
        markBottomBar.setVisibility(View.GONE);
        deleteMarks(selectedMarks);
        if (isTxt) {
            txtAdapter.setIsSelecter(false);
            txtAdapter.notifyDataSetChanged();
        }else {
            adapter.setIsSelecter(false);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The parameter shadows the field; the field is cleared only after the loop, so the list being
     * iterated is not changed during iteration. A failed delete for one mark is logged and the
     * rest are still tried.
     */
    private void deleteMarks(List<Bookmark> selectedMarks) {
        for (Bookmark mark : selectedMarks) {
            try {
                marks.remove(mark);
                DbSessionHelper.getSessionInstance().getBookmarkDao().delete(mark);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.selectedMarks.clear();
    }

    public void cancelSelect() {
        isSelecter = false;
        markBottomBar.setVisibility(View.GONE);
        selectedMarks.clear();
        if (isTxt) {
            txtAdapter.setIsSelecter(false);
            txtAdapter.notifyDataSetChanged();
        }else {
            adapter.setIsSelecter(false);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPageClick(int position) {
        Intent intent = new Intent();
        intent.putExtra("position", position);
        intent.setAction(DownloadActions.DOC_READER_TURN_TO_PAGE);
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onEnterSelectMode() {
        isSelecter = true;
        markBottomBar.setVisibility(View.VISIBLE);
    }
}
