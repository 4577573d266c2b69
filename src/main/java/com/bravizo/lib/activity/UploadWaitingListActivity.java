/*
 * Runs an upload queue screen. The user picks documents, and each one must pass a per-file size
 * check and a cloud-capacity check before it joins the list shown by the adapter. The user then
 * picks a destination path, and every queued task is handed to the bound upload service. Three
 * fragments (document chooser, path chooser, result list) share one container and are switched
 * with show/hide transactions keyed by tags, while currentTag records which one is visible. The
 * fragments report back through the three on...Event methods, and a broadcast receiver alive from
 * onCreate to onDestroy pushes finish and failure states into the queue and the result fragment.
 */
package com.bravizo.lib.activity;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravizo.doc88lib.AppConfig;
import com.bravizo.doc88lib.manager.WrapLinearLayoutManager;
import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.doc88lib.util.FileUtils2;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.lib.R;
import com.bravizo.lib.adapter.UploadDocAdapter;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.fragment.LocalDocFragment;
import com.bravizo.lib.fragment.ChoosePathFragment;
import com.bravizo.lib.fragment.ChooseUploadDocFragment;
import com.bravizo.lib.fragment.UploadResultFragment;
import com.bravizo.lib.model.db.DownloadTask;
import com.bravizo.lib.receiver.UploadReceiver;
import com.bravizo.lib.utils.UserSessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadWaitingListActivity extends BaseActivity {
    /**
     * Codes that the three on...Event methods switch on; only 101, 103, 105, 106, 109, 110 and 111
     * are matched there, and the rest fall through with no effect.
     */
    public static final int EVENT_CODE_100 = 100;
    public static final int EVENT_CODE_101 = 101;
    public static final int EVENT_CODE_102 = 102;
    public static final int EVENT_CODE_103 = 103;
    public static final int EVENT_CODE_104 = 104;
    public static final int EVENT_CODE_105 = 105;
    public static final int EVENT_CODE_106 = 106;
    public static final int EVENT_CODE_107 = 107;
    public static final int EVENT_CODE_108 = 108;
    public static final int EVENT_CODE_109 = 109;
    public static final int EVENT_CODE_110 = 110;
    public static final int EVENT_CODE_111 = 111;
    /**
     * Each tag names one fragment in the FragmentManager and is also the value currentTag holds
     * while that fragment is shown.
     */
    private static final String UPLOAD_CHOOSE_PATH = "UPLOAD_CHOOSE_PATH";
    private static final String UPLOAD_CHOOSE_DOC = "UPLOAD_CHOOSE_DOC";
    private static final String UPLOAD_RESULT = "UPLOAD_RESULT";
    private ChooseUploadDocFragment chooseDocFragment;
    private ChoosePathFragment choosePathFragment;
    private UploadResultFragment uploadResultFragment;
    private FragmentManager fragmentManager;
    RecyclerView recyclerView;
    TextView chooseButton;
    View addLayout;
    View footerView;
    /**
     * Empty means no fragment is showing. The show methods set it, hideAllFragments resets it, and
     * onBackPressed reads it to decide how to handle back.
     */
    public String currentTag = "";
    private UploadDocAdapter uploadAdapter;
    /**
     * The upload queue: it is handed to the adapter at construction, returned live by
     * getDocuments, and walked when the path is chosen.
     */
    private ArrayList<DownloadTask> documents = new ArrayList<>();
    private UploadReceiver uploadReceiver;
    /**
     * Set on event 105 and then applied to every queued task before upload; getChosenPath exposes
     * it.
     */
    private String chosenPath = "";
    // 按文档记录上次刷新进度的时间，500ms 内不重复刷新
    private Map<String, Long> lastProgressTimes = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_waiting_list);
        fragmentManager = getSupportFragmentManager();
        // bindViews must run before the receiver is registered, because the failure callback uses
        // uploadAdapter, which only exists once initAdapter has run.
        bindViews();
        registerUploadReceiver();
    }

    private void bindViews() {
        // All three clickable views share onViewClicked, which dispatches on the view id.
        ViewHelper.setOnClick(this, R.id.back, this::onViewClicked);
        ViewHelper.setOnClick(this, R.id.upload_waiting_list_choose_path_btn, this::onViewClicked);
        ViewHelper.setOnClick(this, R.id.waiting_for_uploading_add_layout, this::onViewClicked);
        recyclerView = ViewHelper.findView(this, R.id.waiting_for_uploading_list);
        chooseButton = ViewHelper.findView(this, R.id.upload_waiting_list_choose_path_btn);
        addLayout = ViewHelper.findView(this, R.id.waiting_for_uploading_add_layout);
        // Runs last because it needs recyclerView, which is looked up just above.
        initAdapter();
    }

    private void registerUploadReceiver() {
        IntentFilter filter = new IntentFilter();
        // Only these two actions reach the receiver; the listener below turns them into the
        // callbacks.
        filter.addAction("com.bravizo.lib.LOCAL_DOC_UPLOADING_PROGRESS");
        filter.addAction("com.bravizo.lib.LOCAL_DOC_UPLOADING_FINISH");

        uploadReceiver = new UploadReceiver(new UploadReceiver.UploadListener() {
            @Override
            public void onUploadProgress(DownloadTask task) {
            }

            @Override
            public void onUploadFinished(DownloadTask task) {
                {
                    // Finish events update only the result fragment's list, not the queue. Updates
                    // are throttled per remote URL: a finish at t=10,000 ms passes against the
                    // stored 0 and is stored, while a second one for the same URL at t=10,300 ms
                    // gives 300, which is not above 500, so it returns without refreshing.
                    List<DownloadTask> docs = UploadResultFragment.getInstance().getDataList();
                    long currentTime = System.currentTimeMillis();
                    // The first event for a URL records time zero, so it always passes the 500 ms
                    // gap.
                    if (!lastProgressTimes.containsKey(task.getRemoteUrl())) {
                        lastProgressTimes.put(task.getRemoteUrl(), 0L);
                    }
                    Long lastProgressTime = lastProgressTimes.get(task.getRemoteUrl());
                    if (lastProgressTime != null && currentTime - lastProgressTime > 500) {
                        // A linear search by remote URL; only the first match gets the new state
                        // and an item refresh.
                        for (int i = 0; i < docs.size(); i++) {
                            DownloadTask doc = docs.get(i);
                            if (doc.getRemoteUrl().equals(task.getRemoteUrl())) {
                                doc.setState(task.getState());
                                UploadResultFragment.getInstance().refreshItem(i);
                                break;
                            }
                        }
                        // Stores a fresh clock reading rather than currentTime, so the 500 ms
                        // window starts after the refresh loop.
                        lastProgressTimes.put(task.getRemoteUrl(), System.currentTimeMillis());
                    } else {
                        return;
                    }
                }
            }

            @Override
            public void onUploadFailed(DownloadTask task) {
                // Only a task whose retry count equals 2 is acted on; any other count returns with
                // the list unchanged.
                int retryCount = task.getRetryCount();
                if (retryCount == 2) {
                    for (int i = 0; i < uploadAdapter.getData().size(); i++) {
                        DownloadTask data = uploadAdapter.getData().get(i);
                        if (data.getRemoteUrl().equals(task.getRemoteUrl())) {
                            data.setState(task.getState());
                            // The row is notified with the new state and then removed at the same
                            // index, so the failed task leaves the queue.
                            uploadAdapter.notifyItemChanged(i);
                            uploadAdapter.remove(i);
                            break;
                        }
                    }
                    {
                        // The same task is also located by URL in the result fragment's list so
                        // that its row there shows the failure state.
                        List<DownloadTask> docs = UploadResultFragment.getInstance().getDataList();
                        for (int i = 0; i < docs.size(); i++) {
                            DownloadTask doc = docs.get(i);
                            if (doc.getRemoteUrl().equals(task.getRemoteUrl())) {
                                doc.setState(task.getState());
                                UploadResultFragment.getInstance().refreshItem(i);
                                break;
                            }
                        }
                    }
                    // The queue may now be empty, so the button and the add layout are
                    // re-evaluated.
                    updateChooseButtonState();
                } else {
                    return;
                }
            }

            @Override
            public void onWifiFileReceived(String uuid) {

            }
        });
        registerReceiver(uploadReceiver, filter);
    }

    private void updateChooseButtonState() {
        // A non-empty queue gets the strong button background and hides the empty-state add
        // layout; an empty queue reverses both.
        if (uploadAdapter.getData().size() > 0) {
            chooseButton.setBackgroundResource(R.drawable.bg_blue_radius5);
            addLayout.setVisibility(View.GONE);
        } else {
            chooseButton.setBackgroundResource(R.drawable.bg_light_blue_radius5);
            addLayout.setVisibility(View.VISIBLE);
        }
    }

    private void initAdapter() {
        // The adapter is built on the same documents list that the click handler and the upload
        // loop read.
        uploadAdapter = new UploadDocAdapter(this, documents);
        uploadAdapter.setDeleteListener(new UploadDocAdapter.OnDeleteListener() {
            @Override
            public void onDelete(DownloadTask doc) {
                // The position is found with indexOf on documents, and then the button state is
                // refreshed in case the queue just became empty.
                uploadAdapter.remove(documents.indexOf(doc));
                updateChooseButtonState();
            }
        });
        recyclerView.setAdapter(uploadAdapter);
        recyclerView.setLayoutManager(new WrapLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The footer is inflated with no parent and attached to the adapter; its add-more button
        // is wired only after the footer is set.
        footerView = getLayoutInflater().inflate(R.layout.layout_waiting_for_upload_add_more, null);
        uploadAdapter.setFooterView(footerView);
        uploadAdapter.notifyDataSetChanged();
        ViewHelper.setOnClick(footerView, R.id.waiting_for_uploading_add_more_btn, this::onViewClicked);
    }


    private void onViewClicked(View view) {
        int id = view.getId();
        if (id == R.id.back) {
            finish();
        } else if (id == R.id.waiting_for_uploading_add_more_btn || id == R.id.waiting_for_uploading_add_layout) {
            showChooseDocFragment();
        } else if (id == R.id.upload_waiting_list_choose_path_btn) {
            // Going to the path chooser with an empty queue only shows a toast asking the user to
            // add documents.
            if (documents.size() == 0) {
                ToastUtils.showToast(this, "请添加文档");
                return;
            }
            showChoosePathFragment();
        }
    }

    // 展示传输中文件界面
    private void showUploadResultFragment() {
        // Switching to the tag already shown is a no-op, so repeated calls start no new
        // transactions.
        if (!UPLOAD_RESULT.equals(currentTag)) {
            currentTag = UPLOAD_RESULT;
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Looks the fragment up by tag first, so one already in the manager is shown again
            // instead of being added a second time.
            uploadResultFragment = (UploadResultFragment) fragmentManager.findFragmentByTag(UPLOAD_RESULT);
            if (uploadResultFragment == null) {
                uploadResultFragment = UploadResultFragment.getInstance();
                if (!uploadResultFragment.isAdded()) {
                    transaction.add(R.id.upload_waiting_list_fragment_place, uploadResultFragment, UPLOAD_RESULT);
                }
            } else {
                transaction.show(uploadResultFragment);
            }
            // Called on every switch to this fragment, whether it was just added or only shown
            // again.
            uploadResultFragment.refreshData();
            chooseDocFragment = (ChooseUploadDocFragment) fragmentManager.findFragmentByTag(UPLOAD_CHOOSE_DOC);
            if (chooseDocFragment != null) {
                transaction.hide(chooseDocFragment);
            }
            choosePathFragment = (ChoosePathFragment) fragmentManager.findFragmentByTag(UPLOAD_CHOOSE_PATH);
            if (choosePathFragment != null) {
                transaction.hide(choosePathFragment);
            }
            transaction.commit();
        }
    }

    // 展示文档选择界面
    private void showChooseDocFragment() {
        // Same pattern as showUploadResultFragment: reuse the fragment by tag or add the shared
        // instance, then hide the other two fragments.
        if (!UPLOAD_CHOOSE_DOC.equals(currentTag)) {
            currentTag = UPLOAD_CHOOSE_DOC;
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            chooseDocFragment = (ChooseUploadDocFragment) fragmentManager.findFragmentByTag(UPLOAD_CHOOSE_DOC);
            if (chooseDocFragment == null) {
                chooseDocFragment = ChooseUploadDocFragment.getInstance();
                if (!chooseDocFragment.isAdded()) {
                    transaction.add(R.id.upload_waiting_list_fragment_place, chooseDocFragment, UPLOAD_CHOOSE_DOC);
                }
            } else {
                transaction.show(chooseDocFragment);
            }
            uploadResultFragment = (UploadResultFragment) fragmentManager.findFragmentByTag(UPLOAD_RESULT);
            if (uploadResultFragment != null) {
                transaction.hide(uploadResultFragment);
            }
            choosePathFragment = (ChoosePathFragment) fragmentManager.findFragmentByTag(UPLOAD_CHOOSE_PATH);
            if (choosePathFragment != null) {
                transaction.hide(choosePathFragment);
            }
            transaction.commit();
        }
    }

    // 展示路径选择界面
    private void showChoosePathFragment() {
        // Same pattern again, for the path chooser.
        if (!UPLOAD_CHOOSE_PATH.equals(currentTag)) {
            currentTag = UPLOAD_CHOOSE_PATH;
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            choosePathFragment = (ChoosePathFragment) fragmentManager.findFragmentByTag(UPLOAD_CHOOSE_PATH);
            if (choosePathFragment == null) {
                choosePathFragment = ChoosePathFragment.getInstance();
                if (!choosePathFragment.isAdded()) {
                    transaction.add(R.id.upload_waiting_list_fragment_place, choosePathFragment, UPLOAD_CHOOSE_PATH);
                }
            } else {
                transaction.show(choosePathFragment);
            }
            uploadResultFragment = (UploadResultFragment) fragmentManager.findFragmentByTag(UPLOAD_RESULT);
            if (uploadResultFragment != null) {
                transaction.hide(uploadResultFragment);
            }
            chooseDocFragment = (ChooseUploadDocFragment) fragmentManager.findFragmentByTag(UPLOAD_CHOOSE_DOC);
            if (chooseDocFragment != null) {
                transaction.hide(chooseDocFragment);
            }
            transaction.commit();
        }
    }

    /**
     * Unlike the show methods, this always commits. Clearing currentTag afterwards lets the next
     * show call for any tag go ahead.
     */
    private void hideAllFragments() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        uploadResultFragment = (UploadResultFragment) fragmentManager.findFragmentByTag(UPLOAD_RESULT);
        if (uploadResultFragment != null) {
            transaction.hide(uploadResultFragment);
        }
        chooseDocFragment = (ChooseUploadDocFragment) fragmentManager.findFragmentByTag(UPLOAD_CHOOSE_DOC);
        if (chooseDocFragment != null) {
            transaction.hide(chooseDocFragment);
        }
        choosePathFragment = (ChoosePathFragment) fragmentManager.findFragmentByTag(UPLOAD_CHOOSE_PATH);
        if (choosePathFragment != null) {
            transaction.hide(choosePathFragment);
        }
        transaction.commit();
        currentTag = "";
    }

    /**
     * Returns the live queue list, not a copy, so callers see and affect the same list the adapter
     * displays.
     */
    public ArrayList<DownloadTask> getDocuments() {
        return documents;
    }

    public String getChosenPath() {
        return chosenPath;
    }

    /**
     * Codes 103 and 109 only close the overlay. Code 106 sets result 108 and closes the activity.
     */
    public void onUploadResultEvent(int event) {
        switch (event) {
            case EVENT_CODE_103:
            case EVENT_CODE_109:
                hideAllFragments();
                break;
            case 106:
                setResult(108);
                finish();
                break;
        }
    }

    /**
     * Event 101 takes the chooser's selected files and filters them into the queue; event 110 only
     * hides the fragments. clearSelections after the switch runs for every event, including
     * unmatched ones.
     */
    public void onChooseDocEvent(int event) {
        switch (event) {
            case EVENT_CODE_101:
                // The selection is read before the fragments are hidden and before selections are
                // cleared below.
                List<DownloadTask> uploadFiles = ChooseUploadDocFragment.getInstance().getUploadFiles();
                hideAllFragments();
                if (uploadFiles != null) {
                    // Two async steps: fetch the disk capacity, then bind the upload service. The
                    // capacity strings passed to the callback are not used; the checks use the
                    // current user's space figures instead.
                    UserSessionManager.fetchDiskCapacity(this, new UserSessionManager.DiskCapacityCallback() {
                        @Override
                        public void onCapacity(String totalCapacity, String availableCapacity, String usedCapacity) {
                            Doc88Application.bindUploadService(UploadWaitingListActivity.this.getApplication(), uploadService -> {
                                boolean cloudOverflow = false;
                                boolean fileSizeOverflow = false;
                                ArrayList<DownloadTask> docList = new ArrayList<>();
                                // Worked example: used space 300 plus 100 bytes already pending in
                                // the service gives a total of 400. With a total space of 1000,
                                // files of 200 and 500 go as follows: the first fits and the total
                                // becomes 600, but the second gives 1100 > 1000, so cloudOverflow
                                // is set and the loop stops with only the first file in docList.
                                double total = Doc88Application.getCurrentUser().getUsedSpace() + uploadService.getTotalBytes();
                                long cacheSize = AppConfig.getCacheSize(AppConfig.isVipPaid(UploadWaitingListActivity.this.getApplication()));
                                for (DownloadTask doc : uploadFiles) {
                                    // An oversized file is skipped without being added to the
                                    // running total, so later files are still checked.
                                    if (doc.getFileSize() > cacheSize) {
                                        fileSizeOverflow = true;
                                        continue;
                                    }
                                    // The first file that would exceed the total space ends the
                                    // loop, and any files after it are not considered at all.
                                    if (doc.getFileSize() + total > Doc88Application.getCurrentUser().getTotalSpace()) {
                                        cloudOverflow = true;
                                        break;
                                    }
                                    // The size is counted before the duplicate check, so a file
                                    // already in the queue still adds to the running total even
                                    // though it is not re-added.
                                    total += doc.getFileSize();
                                    boolean isNeedToAdd = true;
                                    // A file is treated as a duplicate when any queued task has
                                    // the same remote URL.
                                    for (DownloadTask task : documents) {
                                        if (doc.getRemoteUrl().equals(task.getRemoteUrl())) {
                                            isNeedToAdd = false;
                                        }
                                    }
                                    if (isNeedToAdd) {
                                        docList.add(doc);
                                    }
                                }
                                // Only one toast is shown, and the capacity message takes priority
                                // over the file-size message.
                                if (cloudOverflow) {
                                    ToastUtils.showToast(UploadWaitingListActivity.this, "云盘空间不足");
                                } else if (fileSizeOverflow) {
                                    ToastUtils.showToast(UploadWaitingListActivity.this, "上传文件大小不能超过" + FileUtils2.formatSize(cacheSize));
                                }
                                if (docList.size() > 0) {
                                    // Accepted files are appended through the adapter, which
                                    // displays the documents list.
                                    uploadAdapter.addData(docList);
                                }
                                updateChooseButtonState();
                            });
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A failed capacity fetch adds nothing to the queue and shows a
                            // network error toast.
                            e.printStackTrace();
                            ToastUtils.showToast(UploadWaitingListActivity.this, getString(R.string.network_error));
                        }
                    });
                }
                break;
            case EVENT_CODE_110:
                hideAllFragments();
                break;
        }
        ChooseUploadDocFragment.getInstance().clearSelections();
    }

    /**
     * Event 105 stores the path and starts uploading the queue; event 111 only hides the
     * fragments.
     */
    public void onChoosePathEvent(int event, String path) {
        switch (event) {
            case EVENT_CODE_105:
                chosenPath = path;
                // The path is stored before the async calls begin, and the callback reads the
                // field rather than the argument.
                UserSessionManager.fetchDiskCapacity(this, new UserSessionManager.DiskCapacityCallback() {
                    @Override
                    public void onCapacity(String totalCapacity, String availableCapacity, String usedCapacity) {
                        Doc88Application.bindUploadService(getApplication(), uploadService -> {
                            // The service callback can arrive after the activity has begun
                            // finishing, and in that case nothing is uploaded.
                            if (isFinishing()) {
                                return;
                            }
                            if (documents == null || documents.size() == 0 ||chosenPath == null) {
                                return;
                            }
                            int result;
                            boolean hasUploading = false;
                            boolean spaceOverflow = false;
                            // The running total starts from the same sum used when files were
                            // added: the user's used space plus the service's pending bytes.
                            double total = Doc88Application.getCurrentUser().getUsedSpace() + uploadService.getTotalBytes();
                            for (DownloadTask task : documents) {
                                // Every task processed receives the chosen path through
                                // setThumbnailUrl before uploadFile is called for it.
                                task.setThumbnailUrl(chosenPath);
                                // A task already in the service's session map is uploaded without
                                // any capacity check and is not added to the total; hasUploading
                                // is set whatever the result.
                                if (uploadService.isInSessionMap(task)) {
                                    if (uploadService.uploadFile(task) == 0) {
                                        task.setRetryCount(4);
                                    }
                                    hasUploading = true;
                                } else {
                                    // Example: used space 500, nothing pending, total space 700. A
                                    // 300-byte task gives 800 > 700, so spaceOverflow is set and
                                    // none of the later tasks are uploaded.
                                    if (task.getFileSize() + total > Doc88Application.getCurrentUser().getTotalSpace()) {
                                        spaceOverflow = true;
                                        break;
                                    }
                                    total += task.getFileSize();
                                    // Result 0 sets the retry count to 4 and clears hasUploading,
                                    // even if an earlier task had set it. Result 1 sets
                                    // hasUploading. Result 2 marks space overflow, and the loop
                                    // then stops.
                                    result = uploadService.uploadFile(task);
                                    switch (result) {
                                        case 0:
                                            task.setRetryCount(4);
                                            hasUploading = false;
                                            break;
                                        case 1:
                                            hasUploading = true;
                                            break;
                                        case 2:
                                            spaceOverflow = true;
                                            break;
                                        default:
                                            break;
                                    }
                                    if (spaceOverflow) {
                                        break;
                                    }
                                }
                            }
                            // The combined toast appears when both flags are set, for example when
                            // a session-map task came before a task that overflowed.
                            if (spaceOverflow && hasUploading) {
                                ToastUtils.showToast(UploadWaitingListActivity.this, "云盘空间不足，并且选择了正在上传的文档，请稍候");
                            } else if (spaceOverflow) {
                                ToastUtils.showToast(UploadWaitingListActivity.this, getString(R.string.cloud_capacity_overflow));
                            } else if (hasUploading) {
                                ToastUtils.showToast(UploadWaitingListActivity.this, "请勿选择已上传的文档");
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        ToastUtils.showToast(UploadWaitingListActivity.this, getString(R.string.network_error));
                    }
                });
                // The view switches to the result fragment at once, before the capacity fetch and
                // the service binding have completed.
                showUploadResultFragment();
                break;
            case EVENT_CODE_111:
                hideAllFragments();
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // Back is consumed only while the document chooser is showing with tab index 1 current,
        // and only when LocalDocFragment.goUp() returns true; every other case falls through to
        // the default behaviour.
        if (currentTag.equals(UPLOAD_CHOOSE_DOC)) {
            if (ChooseUploadDocFragment.getInstance().tabs.getCurrentTab() == 1) {
                if (!LocalDocFragment.getInstance().goUp()) {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate; the null check covers the case where
        // registration never happened.
        if (uploadReceiver != null) {
            unregisterReceiver(uploadReceiver);
        }
        // Calls each fragment class's static clearInstance, which pairs with the getInstance calls
        // used throughout this activity.
        ChooseUploadDocFragment.clearInstance();
        ChoosePathFragment.clearInstance();
        UploadResultFragment.clearInstance();
    }
}
