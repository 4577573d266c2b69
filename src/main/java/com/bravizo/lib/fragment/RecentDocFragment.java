/*
 * Lists recently opened documents from the local database as upload candidates and tracks which
 * ones the user has selected. loadDocs queries DocumentRecord rows on an io thread, newest opened
 * first and skipping the "xdf" format. It moves records without a user id to the front, keeps
 * those with an author value, wraps each in a DownloadTask and hands the list to the adapter on
 * the main thread. allDocs and selectedDocs are passed to ChooseUploadDocAdapter2 when it is
 * built, so they are changed in place rather than replaced. Selection changes restyle the add
 * button and update the parent's select-all label.
 */
package com.bravizo.lib.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.bravizo.doc88lib.AppConfig;
import com.bravizo.doc88lib.manager.WrapLinearLayoutManager;
import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.doc88lib.util.FileUtils2;
import com.bravizo.doc88lib.util.StringUtils;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.lib.R;
import com.bravizo.lib.activity.UploadWaitingListActivity;
import com.bravizo.lib.adapter.ChooseUploadDocAdapter2;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.model.db.DownloadTask;
import com.bravizo.lib.model.db.DocumentRecord;
import com.bravizo.lib.model.db.DocumentRecordDao;
import com.bravizo.reader.util.db.DbSessionHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecentDocFragment extends PlaceholderFragment {
    private static RecentDocFragment currentInstance;
    private View rootView;
    /**
     * The same list object is held by the adapter and returned by getSelectedDocs, so it must only
     * be mutated, never reassigned.
     */
    private ArrayList<DownloadTask> selectedDocs;
    private List<DownloadTask> allDocs;
    private ChooseUploadDocAdapter2 adapter;
    private RecyclerView recyclerView;
    private TextView addButton;
    /**
     * Static, so it is shared by every instance; onDestroy clears it, which disposes pending loads
     * started by any instance.
     */
    private static CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Both lists exist from construction, so getSelectedDocs returns an empty list rather than
     * null before any load.
     */
    public RecentDocFragment() {

        allDocs = new ArrayList<>();
        selectedDocs = new ArrayList<>();
    }

    public static RecentDocFragment getInstance() {
        if (currentInstance == null) {
            currentInstance = new RecentDocFragment();
        }
        return currentInstance;
    }

    public static void clearInstance() {
        currentInstance = null;
    }

    /**
     * Returns the live list, not a copy; ChooseUploadDocFragment.getUploadFiles copies it before
     * use.
     */
    public List<DownloadTask> getSelectedDocs() {
        return selectedDocs;
    }

    /**
     * Needs initRecyclerView to have run, since it notifies the adapter.
     */
    public void clearSelected() {
        selectedDocs.clear();
        adapter.notifyDataSetChanged();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentInstance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
          // The root view is cached, but every view creation rebuilds the adapter and reloads,
          // which also clears the selection.
          if(rootView==null){
              rootView = inflater.inflate(R.layout.fragment_add_doc_fro_recent,null);
          }
          initRecyclerView();
          loadDocs();
          return rootView;
    }

    private void initRecyclerView() {
        adapter = new ChooseUploadDocAdapter2(getActivity(), allDocs, selectedDocs);
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Clicks that arrive after detachment are ignored, since getActivity is used
                // below.
                if(!isAttached()) {
                    return;
                }
                DownloadTask item = (DownloadTask) adapter.getItem(position);
                if (item == null) {
                    return;
                }
                // Tapping a selected row deselects it; the size limit is only checked when adding.
                if (selectedDocs.contains(item)) {
                    selectedDocs.remove(item);
                } else {
                    // The limit depends on whether the user has paid VIP status; an oversized file
                    // shows a toast with the formatted limit, stays unselected and triggers no
                    // refresh.
                    long max = AppConfig.getCacheSize(AppConfig.isVipPaid(getActivity().getApplication()));
                    if (item.getFileSize() > max) {
                        ToastUtils.showToast(Doc88Application.getAppctx(),"上传文件大小不能超过"+ FileUtils2.formatSize(max));
                        return;
                    }

                    selectedDocs.add(item);
                }
                // Only the tapped row is redrawn, then the button and parent label follow the new
                // selection.
                adapter.notifyItemChanged(position);
                updateButtonState();
            }
        });

        recyclerView = ViewHelper.findView(rootView, R.id.add_doc_fro_recent_list);
        addButton = ViewHelper.findView(rootView, R.id.add_doc_fro_recent_add_btn);
        ViewHelper.setOnClick(rootView,R.id.add_doc_fro_recent_add_btn,this::onViewClicked);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new WrapLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // 解决RecyclerView 刷新闪烁问题
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    /**
     * The filled blue background means at least one document is selected, and the light one means
     * none.
     */
    private void updateButtonState() {
        if (selectedDocs.size() > 0) {
            addButton.setBackgroundResource(R.drawable.bg_blue_radius5);
        } else {
            addButton.setBackgroundResource(R.drawable.bg_light_blue_radius5);
        }

        // "All selected" is judged by count only: 3 of 3 selected passes true, 2 of 3 passes
        // false.
        ChooseUploadDocFragment.getInstance().updateSelectAllText(selectedDocs.size() == allDocs.size());
    }

    private void loadDocs() {
        // Both lists are emptied before the query starts, so each load begins with no selection.
        selectedDocs.clear();
        allDocs.clear();
        Disposable disposable = Observable.create((ObservableOnSubscribe<List<DownloadTask>>) emitter -> {
            // forCurrentThread binds the greenDAO query to the thread it runs on, so it is built
            // inside the io-thread callback where it is used.
            List<DocumentRecord> list = DbSessionHelper.getSessionInstance().getDocumentRecordDao().queryBuilder()
                    .orderDesc(DocumentRecordDao.Properties.OpenTime)
                    .where(DocumentRecordDao.Properties.Format.notEq("xdf")).build().forCurrentThread().list();
            // Collections.sort is stable, so each group keeps its newest-first order: records
            // opened as A (user id), B (none), C (user id) come out B, A, C.
            list = sortDocs(list);
            List<DownloadTask> tasks = new ArrayList<>();
            for (DocumentRecord item : list) {
                // Records with an empty author value are left out of the list entirely.
                if (StringUtils.isNotEmpty(item.getAuthorValue())) {
                    DownloadTask task = new DownloadTask(item);
                    // A separate list is filled on the io thread. allDocs is the same list the
                    // adapter holds, so the main-thread callback copies the emitted list into it.
                    tasks.add(task);
                }
            }
            // Emits one list and completes, so the subscriber runs exactly once per load.
            emitter.onNext(tasks);
            emitter.onComplete();
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(docs -> {
                    // Runs on the main thread and copies into allDocs, since the adapter holds
                    // that same list.
                    allDocs.clear();
                    allDocs.addAll(docs);
                    adapter.setNewData(allDocs);
                });
        // Kept so onDestroy can dispose a load that is still running.
        disposables.add(disposable);
    }

    /**
     * 按 getUserIdValue 是否为空排序，为空的文档排在前面
     */
    private List<DocumentRecord> sortDocs(List<DocumentRecord> list) {
        // Returns 1 when only o1 has a user id, placing records with ids after those without; two
        // records in the same group compare equal.
        Collections.sort(list, new Comparator<DocumentRecord>() {
            @Override
            public int compare(DocumentRecord o1, DocumentRecord o2) {
                if (o1.getUserIdValue() != null && o1.getUserIdValue().length() != 0) {
                    if (o2.getUserIdValue() != null && o2.getUserIdValue().length() != 0) {
                        return 0;
                    } else {
                        return 1;
                    }
                } else if (o2.getUserIdValue() != null && o2.getUserIdValue().length() != 0) {
                    return -1;
                }
                return 0;
            }
        });
        return list;
    }

    public static String getTitle() {
        return "最近阅读";
    }

    /**
     * The adapter decides the new state and returns it; the button and parent label are then
     * refreshed from selectedDocs.
     */
    public boolean toggleSelectAll() {
        boolean select = adapter.toggleSelectAll();
        updateButtonState();
        return select;
    }

    private void onViewClicked(View view) {
        if (view.getId() == R.id.add_doc_fro_recent_add_btn) {
            UploadWaitingListActivity activity = getHostActivity();
            if (activity == null) {
                return;
            }
            // Event code 101 reaches the host only when something is selected; otherwise a toast
            // asks the user to pick documents.
            if (selectedDocs.size()>0) {

                activity.onChooseDocEvent(101);
            }else {
                ToastUtils.showToast(activity,"请选择未上传过的文档进行上传");
            }
        }
    }

    private UploadWaitingListActivity getHostActivity() {
        if (isAdded() && getActivity() != null && getActivity() instanceof UploadWaitingListActivity) {
            return (UploadWaitingListActivity) getActivity();
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes pending loads, then empties the lists shared with the adapter.
        disposables.clear();
        allDocs.clear();
        selectedDocs.clear();
    }
}
