/*
 * Shows the upload service's session tasks in a list, keeps rows current from upload broadcasts,
 * and offers multi-select delete plus start-all and pause-all. onCreateView wires the views, then
 * loadDocs binds the upload service. The bind callback builds the lists, adapter and recycler and
 * fills them from the service. A broadcast receiver refreshes single rows or re-sorts the whole
 * list as progress, failure and finish events arrive. Almost every action goes through
 * Doc88Application.bindUploadService and does its work inside the callback, which it skips if the
 * fragment is no longer attached.
 */
package com.bravizo.lib.fragment;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravizo.doc88lib.diyview.DocRecyclerView;
import com.bravizo.doc88lib.manager.WrapLinearLayoutManager;
import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.lib.R;
import com.bravizo.lib.activity.DownloadUploadManagerActivity;
import com.bravizo.lib.adapter.DocUploadAdapter;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.model.db.DownloadTask;
import com.bravizo.lib.receiver.UploadReceiver;
import com.bravizo.lib.service.UploadService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DocUploadFragment extends PlaceholderFragment {

    /**
     * Lazily creates the shared static instance on first call and returns that same object
     * afterwards, until getNewInstance replaces it or clearInstance resets it.
     */
    public static DocUploadFragment getInstance() {
        if (instance == null) {
            instance = new DocUploadFragment();
        }
        return instance;
    }

    public static DocUploadFragment instance;

    /**
     * Always replaces the shared instance, so later getInstance calls return this new fragment
     * rather than any earlier one.
     */
    public static DocUploadFragment getNewInstance() {
        instance = new DocUploadFragment();
        return instance;
    }

    public void clearInstance() {
        instance = null;
    }

    private ViewGroup rootView;

    private DocUploadAdapter adapter;

    private List<DownloadTask> docs;
    private List<DownloadTask> selectedDocs;

    DocRecyclerView uploadList;
    TextView selectedText;
    TextView uploadingText;
    View uploadingTopArea;
    TextView selectAllText;
    LinearLayout operationBar;
    TextView deleteButton;

    private UploadReceiver progressReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is built only once per fragment object. A later onCreateView reuses it and only
        // looks up the child views and click handlers again.
        if (rootView == null) {
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_doc_upload_details, null);
            // The inflated layout is handed to the parent class as its container, and whatever the
            // parent returns becomes the root that all view lookups below search.
            rootView = (ViewGroup) super.onCreateView(inflater, rootView, savedInstanceState);
        }
        operationBar = (LinearLayout) findViewSafely(getActivity(), rootView, R.id.doc_upload_botto_operation_bar);
        uploadList = (DocRecyclerView) findViewSafely(getActivity(), rootView, R.id.doc_upload_list);
        uploadingText = (TextView) findViewSafely(getActivity(), rootView, R.id.doc_upload_uploading_text);
        uploadingTopArea = findViewSafely(getActivity(), rootView, R.id.doc_upload_uploading_top_are);
        selectAllText = (TextView) findViewSafely(getActivity(), rootView, R.id.doc_upload_select_all);
        selectedText = (TextView) findViewSafely(getActivity(), rootView, R.id.doc_upload_selected_text);
        deleteButton = (TextView) findViewSafely(getActivity(), rootView, R.id.doc_upload_operation_bar_delete);
        ViewHelper.setOnClick(rootView, R.id.doc_upload_operation_bar_delete, DocUploadFragment.this::onDeleteClick);
        ViewHelper.setOnClick(rootView, R.id.doc_upload_operation_all_start, DocUploadFragment.this::onStartAllClick);
        ViewHelper.setOnClick(rootView, R.id.doc_upload_operation_all_pause, DocUploadFragment.this::onPauseAllClick);
        // Drops a receiver left from an earlier view creation before loadDocs registers a fresh
        // one, so two receivers never deliver the same broadcast twice.
        if (getActivity() != null && null != progressReceiver) {
            getActivity().unregisterReceiver(progressReceiver);
            progressReceiver = null;
        }
        loadDocs();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUploadingText();
    }

    private void loadDocs() {
        if (!isAttached()) return;

        // Lists, adapter and recycler are only built once the service is bound, because reloadDocs
        // needs the service's session files to fill them.
        Doc88Application.bindUploadService(getActivity().getApplication(), cloudService -> {
            initLists();
            initAdapter();
            setupList();
            reloadDocs();
        });
        // Registered right away, outside the bind callback, so broadcasts can arrive before the
        // adapter exists; each listener method returns early while adapter is null.
        registerUploadReceiver();
    }

    private void registerUploadReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bravizo.lib.LOCAL_DOC_UPLOADING_PROGRESS");
        intentFilter.addAction("com.bravizo.lib.LOCAL_DOC_UPLOADING_FINISH");
        intentFilter.addAction("com.bravizo.lib.WIFI_UPLOAD_FILE_RECEIVE_FINISH");
        progressReceiver = new UploadReceiver(new UploadReceiver.UploadListener() {
            @Override
            public void onUploadProgress(DownloadTask task) {
                if (adapter == null) return;

                List<DownloadTask> docs = adapter.getData();
                long current = System.currentTimeMillis();
                // The first event for a URL only records its time, so that event itself never
                // refreshes the row. Example: events at 0 ms, 300 ms and 600 ms refresh only at
                // 600 ms, which becomes the new reference time.
                if (!lastUpdateTimes.containsKey(task.getRemoteUrl())) {
                    lastUpdateTimes.put(task.getRemoteUrl(), current);
                }

                // Refresh a task's item at most every 500 ms
                Long lastUpdateTime = lastUpdateTimes.get(task.getRemoteUrl());
                if (lastUpdateTime != null && current - lastUpdateTime > 500) {
                    // Copies the broadcast task's state onto the matching row. Passing a payload
                    // to notifyItemChanged lets the adapter rebind just that row instead of
                    // redrawing the whole list.
                    for (int i = docs.size() - 1; i >= 0; i--) {
                        DownloadTask doc = docs.get(i);
                        if (doc.getRemoteUrl().equals(task.getRemoteUrl())) {
                            doc.setState(task.getState());
                            adapter.notifyItemChanged(i, "daoke");
                            break;
                        }
                    }
                    updateUploadingText();
                    lastUpdateTimes.put(task.getRemoteUrl(), System.currentTimeMillis());
                }
            }

            @Override
            public void onUploadFailed(DownloadTask task) {
                // Retry counts other than 2 and 0 are ignored here. For 2, the row's place in the
                // sort order can change, so the whole list is re-sorted and redrawn.
                if (task.getRetryCount() == 2) {
                    if (adapter == null) return;
                    List<DownloadTask> docs = adapter.getData();
                    for (int i = 0, size = docs.size(); i < size; i++) {
                        DownloadTask doc = docs.get(i);
                        if (doc.getRemoteUrl().equals(task.getRemoteUrl())) {
                            sortDocs(DocUploadFragment.this.docs);
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                    updateUploadingText();
                } else if (task.getRetryCount() == 0) {
                    if (adapter == null) return;
                    List<DownloadTask> docs = adapter.getData();
                    for (int i = 0, size = docs.size(); i < size; i++) {
                        DownloadTask doc = docs.get(i);
                        if (doc.getRemoteUrl().equals(task.getRemoteUrl())) {
                            adapter.notifyItemChanged(i, "daoke");
                            break;
                        }
                    }
                    updateUploadingText();
                }
            }

            @Override
            public void onUploadFinished(DownloadTask task) {
                // The list is re-sorted and fully redrawn, but only when the finished task's URL
                // matches a row already on screen; unknown URLs only update the header text.
                if (adapter == null) return;
                List<DownloadTask> docs = adapter.getData();
                for (int i = 0, size = docs.size(); i < size; i++) {
                    DownloadTask doc = docs.get(i);
                    if (doc.getRemoteUrl().equals(task.getRemoteUrl())) {
                        sortDocs(DocUploadFragment.this.docs);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
                updateUploadingText();
            }

            @Override
            public void onWifiFileReceived(String filePath) {

            }
        });
        // Skipped when detached, although the receiver object is still kept in progressReceiver.
        if (getActivity() != null) {
            getActivity().registerReceiver(progressReceiver, intentFilter);
        }
    }

    private void updateUploadingText() {
        if (!isAttached()) return;
        // The header count is the size of the service's task map, not of the visible list. After
        // sortDocs, the last row has retry count 2 only when every row does, so the top area shows
        // whenever some row has another count.
        Doc88Application.bindUploadService(getActivity().getApplication(), (UploadService service) -> {
            if (service.getTaskMap() != null) {
                uploadingText.setText(String.format(Locale.CHINA, "正在上传(%d)", service.getTaskMap().size()));
            }
            if (docs != null && docs.size() > 0 && docs.get(docs.size() - 1).getRetryCount() != 2) {
                uploadingTopArea.setVisibility(View.VISIBLE);
            } else {
                uploadingTopArea.setVisibility(View.GONE);
            }

        });
    }

    /**
     * Holds, for each remote URL, the time its row was last refreshed from a progress broadcast;
     * onUploadProgress uses it to throttle.
     */
    private Map<String, Long> lastUpdateTimes = new HashMap<>();

    private void initLists() {
        docs = new ArrayList<>();
        selectedDocs = new ArrayList<>();
    }

    private void initAdapter() {
        // The adapter receives the same list objects this fragment later edits and sorts, so edits
        // are followed by a notify call or setNewData.
        adapter = new DocUploadAdapter(this, docs, selectedDocs, getChildFragmentManager());
        adapter.setOnItemClickListener((baseQuickAdapter, view, i) -> {
            // Outside selection mode an item click does nothing here.
            if (adapter.isM_selected_mode()) {
                toggleSelection(i);
            }
        });
        // A confirm on an item removes that task from both the service and the list.
        adapter.setActionListener(new DocUploadAdapter.OnItemActionListener() {
            @Override
            public void onConfirmClick(int position, DownloadTask doc) {
                handleItemState(position, doc);
            }
        });
    }

    /**
     * 设置上传列表
     */
    private void setupList() {
        setupRecycler();
        updateUploadingText();
    }

    private void setupRecycler() {
        uploadList.setAdapter(adapter);
        // Stacking from the end anchors the rows to the bottom edge when the list is shorter than
        // the screen.
        WrapLinearLayoutManager layoutManager = new WrapLinearLayoutManager(getContext(), 1, true);
        layoutManager.setStackFromEnd(true);
        uploadList.setLayoutManager(layoutManager);
    }

    /**
     * 从上传服务重新加载列表
     */
    private void reloadDocs() {
        if (!isAttached()) return;
        Doc88Application.bindUploadService(getActivity().getApplication(), (UploadService service) -> {
            // The list is refilled in place, not replaced, so references to docs held elsewhere
            // stay valid.
            docs.clear();
            docs.addAll(service.getSessionFiles());
            sortDocs(docs);
            adapter.setNewData(docs);
            // Both branches matter: an empty list shows a hint, and a non-empty one hides any hint
            // left from an earlier load.
            if (docs.size() == 0) {
                showNoDataMessage("您还没有上传文档到云端，快去上传吧～");
            } else {
                hidePlaceholders();
            }
        });
    }

    /**
     * 对上传文档列表进行排序
     */
    private void sortDocs(List<DownloadTask> docs) {
        if (docs == null) return;
        // Orders rows by retry count: count 2 first, then any other value except 1, then count 1
        // last. The sort is stable, so rows keep their existing order inside each group. Example:
        // counts [1, 0, 2, 4] become [2, 0, 4, 1].
        Collections.sort(docs, (doc1, doc2) -> {
            if (doc1.getRetryCount() == 2) {
                if (doc2.getRetryCount() == 2) {
                    return 0;
                } else {
                    return -1;
                }
            } else if (doc1.getRetryCount() == 1) {
                if (doc2.getRetryCount() == 1) {
                    return 0;
                } else {
                    return 1;
                }
            } else {
                if (doc2.getRetryCount() == 1) {
                    return -1;
                } else if (doc2.getRetryCount() == 2) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        // Scans from the end because rows with count 2 sit at the front. The flag goes only on the
        // last of them, the one just before the first row with another count.
        int count = 0;
        for (int i = docs.size() - 1; i >= 0; i--) {
            if (docs.get(i).getRetryCount() == 2) {
                ++count;
                if (i == docs.size() - 1) {
                    docs.get(i).setFirstFinished(true);
                } else {
                    // Example: counts [2, 2, 0] mark the row at index 1 true and the row at index
                    // 0 false, and the count becomes 2.
                    docs.get(i).setFirstFinished(docs.get(i + 1).getRetryCount() != 2);
                }
            }
        }
        // Requires the adapter to exist, so this method can only run after initAdapter.
        adapter.setFinishedCount(count);
    }


    /**
     * 进入多选状态
     */
    public void enterSelectMode() {
        adapter.setSelectedMode(true);
        showOperationBar();
        adapter.notifyDataSetChanged();
    }

    public void onSelectAllClick(View btn) {
        // Acts as a toggle. Example: with 3 of 3 rows selected the selection is cleared; with 2 of
        // 3 selected all 3 become selected.
        if (selectedDocs.size() >= docs.size()) {
            selectedDocs.clear();
        } else {
            selectedDocs.clear();
            selectedDocs.addAll(docs);
        }
        updateSelectionUi(selectedDocs);
        adapter.setSelectedItems(selectedDocs);
    }


    private void updateSelectionUi(List<DownloadTask> selection) {
        // The label offers to select all whenever the selection is smaller than the list,
        // including when both are empty.
        if (selection.size() == 0 || selection.size() < docs.size()) {
            selectAllText.setText("全选");
        } else {
            selectAllText.setText("取消全选");
        }
        selectedText.setText(String.format(Locale.CHINA, "已选定%d个", selection.size()));
    }

    public void onCancelClick(View btn) {
        // Only acts while the operation bar is visible, so a cancel outside selection mode leaves
        // the adapter untouched.
        if (null != operationBar && operationBar.getVisibility() == View.VISIBLE) {
            adapter.setSelectedMode(false);
            hideOperationBar();
            selectedDocs.clear();
            updateSelectionUi(selectedDocs);
            adapter.setSelectedItems(selectedDocs);
        }
    }

    /**
     * 删除事件
     */
    void onDeleteClick(View btn) {
        if (!isAttached()) return;
        if (selectedDocs.size() > 0) {
            // Rows are removed from the local list before the service is bound, and the service
            // receives selectedDocs before that list is cleared below.
            for (DownloadTask doc : selectedDocs) {
                docs.remove(doc);
            }
            Doc88Application.bindUploadService(getActivity().getApplication(), (UploadService service) -> {
                // The clear must follow this call, or the service would receive an empty list.
                service.removeFiles(selectedDocs);
                selectedDocs.clear();
                updateSelectionUi(selectedDocs);
                adapter.setSelectedMode(false);
                adapter.setSelectedItems(selectedDocs);
                hideOperationBar();
                // The list was already edited, so setNewData redraws it in full rather than per
                // item.
                adapter.setNewData(docs);
                if (docs.size() == 0) {
                    showNoDataMessage("您还没有文档，快去上传吧～");
                } else {
                    hidePlaceholders();
                }
            });

        } else {
            ToastUtils.showToast(getContext(), "请选择要删除的文件");
        }
    }

    private void handleItemState(int i, DownloadTask doc) {
        if (!isAttached()) return;
        Doc88Application.bindUploadService(getActivity().getApplication(), (UploadService service) -> {
            service.deleteFile(doc);
            // Removes by position, so i must still match the row the confirm came from when the
            // bind callback runs.
            adapter.remove(i);
            if (docs.size() == 0) {
                showNoDataMessage("您还没有文档，快去上传吧～");
            } else {
                hidePlaceholders();
            }
        });
    }

    /**
     * 开始所有上传事件
     */
    void onStartAllClick(View btn) {

        if (isNotAttached()) return;
        // A true result from requestPermission aborts the whole action.
        if (requestPermission()) return;
        Doc88Application.bindUploadService(getActivity().getApplication(), (UploadService service) -> {
            boolean isOverFlow = false;
            for (int i = docs.size() - 1; i >= 0; i--) {
                DownloadTask doc = docs.get(i);
                // Only rows with retry count 0 are started. Rows are visited from the end,
                // matching the sort order.
                if (doc.getRetryCount() == 0) {
                    int result = service.uploadFile(doc);
                    // Result 0 counts as a successful start. Result 2 sets the overflow flag, and
                    // any other non-zero result leaves the row unchanged.
                    if (result != 0) {
                        if (result == 2) {
                            isOverFlow = true;
                        }
                    } else {
                        // Marks the row locally with retry count 4 so it redraws at once, without
                        // waiting for a broadcast.
                        doc.setRetryCount(4);
                        adapter.notifyItemChanged(i, "daoke");
                    }
                }
            }
            // The overflow toast is shown once after the loop, however many starts returned 2.
            if (isAttached() && isOverFlow) {
                ToastUtils.showToast(getActivity(), getString(R.string.cloud_capacity_overflow));
            }
        });
    }

    /**
     * 暂停所有上传事件
     */
    void onPauseAllClick(View btn) {
        if (!isAttached()) return;
        Doc88Application.bindUploadService(getActivity().getApplication(), (UploadService service) -> {
            // Only rows with retry count 1 are handed to service.removeFile; rows with any other
            // count stay as they are.
            for (DownloadTask file : docs) {
                if (file.getRetryCount() == 1) {
                    service.removeFile(file);
                }
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                updateUploadingText();
            }
        });
    }


    public void toggleSelection(int position) {
        // An out-of-range position changes nothing, but the adapter and labels are still
        // refreshed.
        if (docs.size() > position) {
            DownloadTask doc = docs.get(position);
            if (selectedDocs.contains(doc)) {
                selectedDocs.remove(doc);
            } else {
                selectedDocs.add(doc);
            }
        }
        adapter.setSelectedItems(selectedDocs);
        updateSelectionUi(selectedDocs);
    }


    public void handleUploadedItem(DownloadTask doc) {

    }

    public void startUpload(DownloadTask doc, int pos) {
        if (!isAttached()) return;
        Doc88Application.bindUploadService(getActivity().getApplication(), (UploadService service) -> {
            // Only result 2 changes the UI here: the row goes back to retry count 0 and a capacity
            // toast is shown. Other results wait for broadcasts.
            int result = service.uploadFile(doc);
            if (result == 2) {
                doc.setRetryCount(0);
                adapter.notifyItemChanged(pos, "daoke");
                if (isAttached()) {
                    ToastUtils.showToast(getActivity(), getString(R.string.cloud_capacity_overflow));
                }
            }
        });
    }

    public void pauseUpload(DownloadTask doc) {
        if (!isAttached()) return;
        Doc88Application.bindUploadService(getActivity().getApplication(), (UploadService service) -> {
            service.removeFile(doc);
        });
    }

    /**
     * 显示所以的操作按钮
     */
    private void showOperationBar() {
        // E-ink builds show the bar at once without any slide animation.
        if (Doc88Application.isEinkBuild) {
            operationBar.setVisibility(View.VISIBLE);
        } else {
            // Slides the bar up from one full bar height below its place to its resting position
            // over 300 ms.
            TranslateAnimation translateAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 1,
                    Animation.RELATIVE_TO_SELF, 0
            );
            translateAnimation.setDuration(300);
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // Made visible before the animation starts so the slide can be seen.
            operationBar.setVisibility(View.VISIBLE);
            operationBar.startAnimation(translateAnimation);
        }

        // Casts the host activity, so this fragment must be hosted by
        // DownloadUploadManagerActivity.
        if (isAttached()) {
            ((DownloadUploadManagerActivity) getActivity()).showTopBar();
        }
    }

    /**
     * 隐藏操作按钮
     */
    private void hideOperationBar() {
        if (Doc88Application.isEinkBuild) {
            operationBar.setVisibility(View.GONE);
        } else {
            // Slides the bar from its place down by one full bar height.
            TranslateAnimation translateAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 1
            );
            translateAnimation.setDuration(300);
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // Hidden only when the slide ends, so the bar stays drawn while it moves out.
                    operationBar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            operationBar.startAnimation(translateAnimation);
        }

        if (isAttached()) {
            ((DownloadUploadManagerActivity) getActivity()).hideTopBar();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Releases the receiver registered in registerUploadReceiver when the fragment is
        // destroyed, not when only its view is destroyed.
        if (getActivity() != null && null != progressReceiver) {
            getActivity().unregisterReceiver(progressReceiver);
        }
        super.onDestroy();
    }
}
