/*
 * Shows the upload tasks supplied by the host UploadWaitingListActivity in a list and passes
 * button clicks back to that activity as numeric event codes. One static instance is kept:
 * getInstance creates it lazily, onCreate overwrites it with the instance the system created, and
 * clearInstance drops it. onCreateView builds a new adapter over dataList and then merges in the
 * host's documents, skipping any whose remote URL is already listed.
 */
package com.bravizo.lib.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.bravizo.doc88lib.manager.WrapLinearLayoutManager;
import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.lib.R;
import com.bravizo.lib.activity.UploadWaitingListActivity;
import com.bravizo.lib.adapter.UploadDocResultAdapter;
import com.bravizo.lib.model.db.DownloadTask;

import java.util.ArrayList;
import java.util.List;

public class UploadResultFragment extends PlaceholderFragment {
    /**
     * Shared across the process; it is overwritten in onCreate and reset only by clearInstance.
     */
    private static UploadResultFragment instance;
    private List<DownloadTask> dataList = new ArrayList<>();
    /**
     * 缓存view
     */
    private View rootView;
    /**
     * 适配器
     */
    private UploadDocResultAdapter adapter;
    private RecyclerView recyclerView;

    public List<DownloadTask> getDataList() {
        return dataList;
    }

    public static UploadResultFragment getInstance() {
        if (instance == null) {
            instance = new UploadResultFragment();
        }
        return instance;
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-pointing the static reference here makes getInstance return a fragment the framework
        // recreated, instead of building a second, detached one.
        instance = this;
    }

    public UploadResultFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is cached, so later onCreateView calls reuse it and only rebind the
        // list, click handlers and adapter.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.fragment_upload_result, null);
        }

        recyclerView = (RecyclerView) ViewHelper.findView(rootView, R.id.upload_result_list);

        ViewHelper.setOnClick(rootView,R.id.back,this::onViewClicked);
        ViewHelper.setOnClick(rootView,R.id.upload_result_botto_view,this::onViewClicked);
        ViewHelper.setOnClick(rootView,R.id.upload_result_botto_continue,this::onViewClicked);

        // setupAdapter must run before addNewItems, which adds through the adapter.
        setupAdapter();
        addNewItems();
        return rootView;
    }

    public void refreshData() {
        UploadDocResultAdapter currentAdapter = adapter;
        if (currentAdapter != null) {
            // Empties the adapter's current list before re-merging from the host; before the view
            // has built an adapter this does nothing.
            currentAdapter.getData().clear();
            addNewItems();
        }
    }

    private void setupAdapter() {
        if (!isAdded() || getActivity() == null) {
            return;
        }
        adapter = new UploadDocResultAdapter(getActivity(), dataList);
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {

            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {

            }
        });
        recyclerView.setAdapter(adapter);

        recyclerView.setLayoutManager(new WrapLinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL, false));

        adapter.setNewData(dataList);

    }

    public void refreshItem(int position){
        // The payload makes this a partial change, so the adapter can rebind only the affected
        // parts of that row.
        adapter.notifyItemChanged(position,"daoke");
    }


    private void addNewItems() {
        UploadWaitingListActivity hostActivity = getHostActivity();
        if (hostActivity == null) {
            return;
        }
        List<DownloadTask> newData = hostActivity.getDocuments();
        if (newData != null) {
            List<DownloadTask> uniqueItems = new ArrayList<>();
            
            // Each new task is compared by remote URL with every listed task; e.g. listed A,B and
            // host returning B,C adds only C.
            for (DownloadTask newTask : newData) {
                boolean isUnique = true;
                for (DownloadTask existingTask : dataList) {
                    if (newTask.getRemoteUrl().equals(existingTask.getRemoteUrl())) {
                        isUnique = false;
                    }
                }
                if (isUnique) {
                    uniqueItems.add(newTask);
                }
            }
            
            if (uniqueItems.size() > 0) {
                adapter.addData(uniqueItems);
            }
         
        }
        // Runs even when nothing was added, so the list redraws after a refresh.
        adapter.notifyDataSetChanged();
    }

    private UploadWaitingListActivity getHostActivity() {
        // Returns null while detached or when hosted by another activity, which turns every caller
        // into a no-op.
        if (!isAdded() || getActivity() == null) {
            return null;
        }
        if (!(getActivity() instanceof UploadWaitingListActivity)) {
            return null;
        }
        return (UploadWaitingListActivity) getActivity();
    }

    // 将按钮事件交给宿主Activity处理
    private void onViewClicked(View view) {
        UploadWaitingListActivity hostActivity = getHostActivity();
        if (hostActivity == null) {
            return;
        }
        int id = view.getId();
        // Each of the three buttons maps to its own fixed code passed to the host; other ids are
        // ignored.
        if(R.id.back == id){
            hostActivity.onUploadResultEvent(109);
        }else if(R.id.upload_result_botto_view == id){
            hostActivity.onUploadResultEvent(106);
        }else if(R.id.upload_result_botto_continue == id){
            hostActivity.onUploadResultEvent(103);
        }
    }

    public static void clearInstance() {
        instance = null;
    }
}
