/*
 * Shows the local download list, lets the user select, share, delete, start or pause downloads,
 * and keeps the list in step with a bound download service. Creating the view binds the service,
 * and only inside that bind callback are the lists, adapter and recycler view built and the list
 * loaded. Progress, pause, finish and re-init broadcasts reach a receiver registered on the
 * activity, which patches matching rows or reloads. allDocs and selectedDocs are handed to the
 * adapter and are changed in place by both this class and the adapter listeners. Selection mode is
 * entered through showSelectMode and left through cancel, send or delete, each of which clears
 * selectedDocs and hides the bottom bar.
 */
package com.bravizo.lib.fragment;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.bravizo.doc88lib.BaseActivity;
import com.bravizo.doc88lib.diyview.DocRecyclerView;
import com.bravizo.doc88lib.manager.WrapLinearLayoutManager;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.lib.R;
import com.bravizo.lib.activity.DownloadUploadManagerActivity;
import com.bravizo.lib.adapter.DocDownloadAdapter;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.receiver.DownloadReceiver;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.broadcast.DownloadActions;
import com.bravizo.reader.model.db.DocumentRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadDetailsFragment extends PlaceholderFragment {
    DocRecyclerView recyclerView;
    LinearLayout bottomOperationBar;
    TextView downloadingText;
    View downloadingTopArea;
    TextView selectAllText;
    TextView selectedText;
    TextView deleteButton;
    /**
     * Process-wide shared instance; getInstance creates it lazily, getNewInstance replaces it,
     * clearInstance drops it so the next getInstance builds a fresh one.
     */
    public static DownloadDetailsFragment instance;
    private DocDownloadAdapter adapter;
    /**
     * Both lists are created in initLists, inside the service bind callback, so they are null
     * until the first bind completes.
     */
    private List<DocumentRecord> allDocs;
    private List<DocumentRecord> selectedDocs;
    /**
     * Kept across view re-creation so the inflated layout is built only once per fragment object.
     */
    private ViewGroup rootView;
    /**
     * Non-null only while registered; onDestroy unregisters and nulls it so
     * registerDownloadReceiver can register again.
     */
    private DownloadReceiver downloadReceiver;

    public static DownloadDetailsFragment getInstance() {
        if (instance == null) {
            instance = new DownloadDetailsFragment();
        }
        return instance;
    }

    public static DownloadDetailsFragment getNewInstance() {
        instance = new DownloadDetailsFragment();
        return instance;
    }

    public void clearInstance() {
        instance = null;
    }

    /**
     * 分享文件
     */
    public void sendFile(DocumentRecord record) {
        // Returns early when detached, or when requestPermission returns true, which this code
        // treats as a permission request still pending.
        if (isNotAttached()) return;
        if (requestPermission()) return;
        Uri contentUri;
        File file = new File(record.getFileName());
        // The authority is the package name plus ".provider", which must match a FileProvider
        // declared for the app, or getUriForFile throws.
        contentUri = FileProvider.getUriForFile(getActivity().getApplicationContext(),
                getActivity().getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        startActivity(Intent.createChooser(intent, "发送源文件"));
    }

    /**
     * 分享多文件
     */
    public void sendFiles(List<DocumentRecord> records) {
        if (isNotAttached()) return;
        if (requestPermission()) return;
        Uri contentUri;
        // One content URI per record, in selection order.
        ArrayList<Uri> arrayList = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            DocumentRecord record = records.get(i);
            File file = new File(record.getFileName());
            contentUri = FileProvider.getUriForFile(getActivity().getApplicationContext(),
                    getActivity().getPackageName() + ".provider", file);
            arrayList.add(contentUri);
        }
        // One file goes out as ACTION_SEND with a single stream; two or more use
        // ACTION_SEND_MULTIPLE with a URI list. onSendClick only calls this with a non-empty
        // selection, so get(0) has an element.
        boolean hasMoreShare = arrayList.size() > 1;
        Intent intent;
        if (hasMoreShare) {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("*/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayList);
        } else {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_STREAM, arrayList.get(0));
        }
        startActivity(Intent.createChooser(intent, "发送源文件"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inner assignment inflates the layout, and the result of super.onCreateView (which
        // takes that layout) then replaces rootView.
        if (rootView == null) {     //不使每次都new
            //noinspection ConstantConditions
            rootView = (ViewGroup) super.onCreateView(inflater,
                    rootView = (ViewGroup) inflater.inflate(R.layout.fragment_doc_download_details, null),
                    savedInstanceState);
        }

        // Views are looked up again on every call, because view fields may refer to an earlier
        // view instance.
        recyclerView = (DocRecyclerView) findViewSafely(getActivity(), rootView, R.id.doc_download_list);
        bottomOperationBar = (LinearLayout) findViewSafely(getActivity(), rootView, R.id.doc_download_botto_operation_bar);
        downloadingText = (TextView) findViewSafely(getActivity(), rootView, R.id.doc_download_downloading_text);
        downloadingTopArea = findViewSafely(getActivity(), rootView, R.id.doc_download_downloading_top_are);
        selectAllText = (TextView) findViewSafely(getActivity(), rootView, R.id.doc_download_select_all);
        selectedText = (TextView) findViewSafely(getActivity(), rootView, R.id.doc_download_selected_text);
        deleteButton = (TextView) findViewSafely(getActivity(), rootView, R.id.doc_download_operation_btn_delete);
        findViewSafely(getActivity(), rootView, R.id.doc_download_operation_btn_send_source).setOnClickListener(this::onSendClick);
        findViewSafely(getActivity(), rootView, R.id.doc_download_operation_btn_delete).setOnClickListener(this::onDeleteClick);
        findViewSafely(getActivity(), rootView, R.id.doc_download_operation_all_start).setOnClickListener(this::onStartAllClick);
        findViewSafely(getActivity(), rootView, R.id.doc_download_operation_all_pause).setOnClickListener(this::onPauseAllClick);

        // Runs on every onCreateView; the receiver half is guarded against double registration,
        // but the bind callback rebuilds the lists and adapter each time.
        initDownloadService();
        return rootView;
    }

    private void refreshDownloadingState() {
        if (!isAttached())
            return;
        // The count comes from the service's doc map, not from allDocs, so it can differ from the
        // list until the next reload.
        Doc88Application.bindDownloadService(getActivity().getApplication(), downloadService -> {
            downloadingText.setText("正在下载(" + downloadService.getDocMap().size() + ")");
            // the last item being unfinished means something is still downloading
            if (allDocs.size() > 0 && allDocs.get(allDocs.size() - 1).getDownloadState() != 2)
                downloadingTopArea.setVisibility(View.VISIBLE);
            else
                downloadingTopArea.setVisibility(View.GONE);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshDownloadingState();
    }

    @Override
    public void onDestroy() {
        if (getActivity() != null && downloadReceiver != null)
            getActivity().unregisterReceiver(downloadReceiver);
        downloadReceiver = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The receiver is registered right away, while the adapter exists only after the bind callback
     * runs, which is why the receiver callbacks check adapter for null.
     */
    private void initDownloadService() {
        if (!isAttached())
            return;
        //获取下载服务
        Doc88Application.bindDownloadService(getActivity().getApplication(), downloadService -> {
            initLists();
            initAdapter();
            initView();
            reloadDocList();
        });
        registerDownloadReceiver();
    }

    /**
     * 注册下载广播
     */
    private void registerDownloadReceiver() {
        if (downloadReceiver != null)
            return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadActions.SET_DOWNLOAD_DOC_PROGRESS);
        filter.addAction(DownloadActions.SET_DOWNLOAD_DOC_FINISH);
        filter.addAction(DownloadActions.INIT_DOWNLOAD_DOC_DATA);
        filter.addAction(DownloadActions.SET_DOWNLOAD_DOC_PAUSE);
        filter.addAction(DownloadActions.SHOW_DIALOG_REQUEST_DOWNLOAD_DOC);
        // Rows are matched by p_code: the stored record must have a non-null code, the incoming
        // one a non-empty code, and only the first match is updated.
        downloadReceiver = new DownloadReceiver(new DownloadReceiver.DownloadListener() {
            @Override
            public void onDownloadProgress(DocumentRecord doc) {
                //下载进度改变
                if (adapter == null)
                    return;
                List<DocumentRecord> allDocs = adapter.getData();
                for (int i = 0, count = allDocs.size(); i < count; i++) {
                    DocumentRecord rec = allDocs.get(i);
                    if (rec.getP_code() != null && doc.getP_code().length() > 0 && rec.getP_code().equals(doc.getP_code())) {
                        //设置当前下载进度
                        rec.setProgress(doc.getProgress());
                        // Passing a payload lets the adapter rebind just the changed part of the
                        // row instead of the whole item.
                        adapter.notifyItemChanged(i, "daoke");
                        break;
                    }
                }
                refreshDownloadingState();
            }

            @Override
            public void onDownloadClick(DocumentRecord doc) {
                // a download asked for through requestDownload goes back into the service's queue
                if (getActivity() != null && doc != null)
                    Doc88Application.bindDownloadService(getActivity().getApplication(), downloadService -> {
                        downloadService.addDownload(doc);
                        refreshDownloadingState();
                    });
            }

            @Override
            public void onDownloadPause(DocumentRecord doc) {
                //下载暂停
                if (adapter == null)
                    return;
                List<DocumentRecord> allDocs = adapter.getData();
                for (int i = 0, count = allDocs.size(); i < count; i++) {
                    DocumentRecord rec = allDocs.get(i);
                    if (rec.getP_code() != null && doc.getP_code().length() > 0 && rec.getP_code().equals(doc.getP_code())) {
                        adapter.notifyItemChanged(i, "daoke");
                        break;
                    }
                }
                refreshDownloadingState();
            }

            @Override
            public void onDownloadFinish(DocumentRecord doc) {
                //下载完成
                if (adapter == null)
                    return;
                List<DocumentRecord> allDocs = adapter.getData();
                for (int i = 0, count = allDocs.size(); i < count; i++) {
                    DocumentRecord rec = allDocs.get(i);
                    if (rec.getP_code() != null && doc.getP_code().length() > 0 && rec.getP_code().equals(doc.getP_code())) {
                        // A finished doc moves to the finished group, so the whole list is
                        // re-sorted and fully refreshed rather than one row changed.
                        sortDocList(DownloadDetailsFragment.this.allDocs);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
                refreshDownloadingState();
            }

            @Override
            public void onDownloadStart() {
            }

            @Override
            public void onBuyResult(int result) {
            }

            @Override
            public void onInitDownloadData() {
                //初始化下载数据
                reloadDocList();
            }

            @Override
            public void onDownloadUrlReady(String url, DocumentRecord downloadDoc) {
            }
        });
        // Registered on the host activity, so it lives until onDestroy, not just while the view
        // exists.
        if (getActivity() != null)
            getActivity().registerReceiver(downloadReceiver, filter);
    }

    /**
     * 请求下载文档
     */
    public void requestDownload(DocumentRecord doc) {
        if (!isAttached())
            return;
        // With no network, only a toast is shown and nothing is broadcast.
        if (CommonUtils.isNetworkAvailable(getActivity())) {
            Intent intent = new Intent();
            intent.setAction(DownloadActions.SHOW_DIALOG_REQUEST_DOWNLOAD_DOC);
            intent.putExtra("download_doc", doc);
            // The broadcast is sent only when the host is a BaseActivity, which is first set as
            // the ReaderApp callback; it goes out through the current activity and is heard by
            // registered receivers, including this fragment's.
            if (getActivity() instanceof BaseActivity) {
                ReaderApp.getInstance().setCallback((BaseActivity) getActivity());
                Doc88Application.getCurActivity().sendBroadcast(intent);
            }
        } else {
            showToast(getString(com.doc88reader.R.string.network_error));
        }
    }

    //暂停下载
    public void pauseDownload(DocumentRecord doc) {
        // Each call binds the service again; the pause and the state refresh run in the bind
        // callback.
        Doc88Application.bindDownloadService(getActivity().getApplication(), downloadService -> {
            downloadService.pauseDownload(doc);
            refreshDownloadingState();
        });
    }

    private void reloadDocList() {
        if (!isAdded() || getActivity() == null)
            return;
        Doc88Application.bindDownloadService(getActivity().getApplication(), downloadService -> {
            //清除原有的数据
            allDocs.clear();
            allDocs.addAll(downloadService.getDocList());
            //排序
            sortDocList(allDocs);
            adapter.setNewData(allDocs);
            // An empty result shows the "no downloads" placeholder, otherwise placeholders are
            // hidden.
            if (allDocs.size() == 0) {
                showNoDataMessage("您还没有下载文档到本地，快去下载吧～");
            } else {
                hidePlaceholders();
            }
        });
    }

    private void sortDocList(List<DocumentRecord> docRecords) {
        if (docRecords != null)
            Collections.sort(docRecords, (o1, o2) -> {
                if (o1.getDownloadState() == 2) {
                    if (o2.getDownloadState() == 2) {
                        return 0;
                    } else {
                        return -1;
                    }
                } else if (o1.getDownloadState() == 1) {
                    if (o2.getDownloadState() == 1) {
                        return 0;
                    } else {
                        return 1;
                    }
                } else if (o2.getDownloadState() == 1) {
                    return -1;
                } else if (o2.getDownloadState() == 0) {
                    return 0;
                } else {
                    return 1;
                }
            });
        // Walking backwards, each finished doc is flagged firstFinished only when it is the last
        // item or the next item is unfinished. For example [2,2,0,1] flags index 1 true and index
        // 0 false, with finishCount 2.
        int finishCount = 0;
        for (int i = docRecords.size() - 1; i >= 0; i--) {
            DocumentRecord doc = docRecords.get(i);
            if (doc.getDownloadState() == 2) {
                finishCount++;
                if (i == docRecords.size() - 1) {
                    doc.setFirstFinished(true);
                } else {
                    DocumentRecord lastDoc = docRecords.get(i + 1);
                    if (lastDoc.getDownloadState() != 2) {
                        doc.setFirstFinished(true);
                    } else {
                        doc.setFirstFinished(false);
                    }
                }
            }
        }
        // The adapter receives how many finished docs there are.
        adapter.setFinishedCount(finishCount);
    }

    private void initLists() {
        allDocs = new ArrayList<>();
        selectedDocs = new ArrayList<>();
    }

    private void initAdapter() {
        adapter = new DocDownloadAdapter(this, allDocs, selectedDocs, getChildFragmentManager());
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int i) {
                // Taps only change selection in multi-select mode; otherwise the click does
                // nothing here.
                if (DownloadDetailsFragment.this.adapter.isM_selected_mode()) {
                    //多选选择模式
                    toggleSelect(i);
                }
            }
        });
        adapter.setItemListener(new DocDownloadAdapter.OnItemDeleteListener() {
            @Override
            public void onItemDelete(int pos, DocumentRecord docRecord) {
                removeDoc(pos, docRecord);
            }
        });
    }

    /**
     * The record is removed from the service first and the adapter row afterwards, both inside the
     * bind callback, so they happen in that order.
     */
    private void removeDoc(int pos, DocumentRecord docRecord) {
        if (!isAdded() || getActivity() == null)
            return;
        Doc88Application.bindDownloadService(getActivity().getApplication(), downloadService -> {
            downloadService.removeDoc(docRecord);
            adapter.remove(pos);
            // The placeholder follows the size of allDocs after the row is removed.
            if (allDocs.size() == 0) {
                showNoDataMessage("您还没有下载文档到本地，快去下载吧～");
            } else {
                hidePlaceholders();
            }
        });
    }

    public void onSelectAllClick(View view) {
        // Acts as a toggle: when everything is already selected (or both lists are empty, 0 >= 0)
        // the selection is cleared, otherwise every doc is selected.
        if (selectedDocs.size() >= allDocs.size()) {
            selectedDocs.clear();
        } else {
            selectedDocs.clear();
            selectedDocs.addAll(allDocs);
        }
        updateSelectionText(selectedDocs);
        adapter.setSelectedItems(selectedDocs);
    }

    private void updateSelectionText(List<DocumentRecord> selectedDocs) {
        // The label switches to "cancel select all" only when at least one doc is selected and the
        // count reaches the list size, e.g. 3 of 3; 0 of 0 still shows "select all".
        if (selectedDocs.size() != 0 && selectedDocs.size() >= allDocs.size()) {
            selectAllText.setText("取消全选");
        } else {
            selectAllText.setText("全选");
        }
        selectedText.setText("已选定" + selectedDocs.size() + "个");
        isAdded();
    }

    //添加或移除多选文档
    public void toggleSelect(int position) {
        // An out-of-range position changes nothing, but the adapter and labels are still
        // refreshed. Membership uses DocumentRecord equality, so a second tap on the same row
        // removes it.
        if (allDocs.size() > position) {
            DocumentRecord doc = allDocs.get(position);
            if (selectedDocs.contains(doc)) {
                selectedDocs.remove(doc);
            } else {
                selectedDocs.add(doc);
            }
        }
        adapter.setSelectedItems(selectedDocs);
        updateSelectionText(selectedDocs);
    }

    private void initView() {
        setupRecyclerView();
        refreshDownloadingState();
    }

    private void setupRecyclerView() {
        recyclerView.setAdapter(adapter);
        // The third constructor argument asks for reversed layout, and setStackFromEnd is set as
        // well, so item order on screen differs from list order.
        WrapLinearLayoutManager manager = new WrapLinearLayoutManager(getContext(), LinearLayout.VERTICAL, true);
        manager.setStackFromEnd(true);
        recyclerView.setLayoutManager(manager);
    }

    public void showSelectMode() {
        adapter.setSelectMode(true);
        showBottomBar();
        adapter.notifyDataSetChanged();
    }

    //取消多选状态
    public void onCancelSelectClick(View view) {
        // Returns early unless the bottom bar is visible, so cancelling outside selection mode
        // does nothing.
        if (bottomOperationBar == null || bottomOperationBar.getVisibility() != View.VISIBLE) {
            return;
        }
        adapter.setSelectMode(false);
        hideBottomBar();
        selectedDocs.clear();
        updateSelectionText(selectedDocs);
        adapter.setSelectedItems(selectedDocs);
    }

    private void showBottomBar() {
        // E-ink builds toggle visibility directly without animation; other builds slide the bar up
        // from one bar-height below its place over 300 ms.
        if (Doc88Application.isEinkBuild) {
            bottomOperationBar.setVisibility(View.VISIBLE);
        } else {
            TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
            anim.setDuration(300);
            anim.setAnimationListener(new Animation.AnimationListener() {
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

            bottomOperationBar.setVisibility(View.VISIBLE);
            bottomOperationBar.startAnimation(anim);
        }
        // Assumes the host is a DownloadUploadManagerActivity whenever the fragment is attached,
        // otherwise the cast fails.
        if (isAttached())
            ((DownloadUploadManagerActivity) getActivity()).showTopBar();
    }

    private void hideBottomBar() {
        if (Doc88Application.isEinkBuild) {
            bottomOperationBar.setVisibility(View.GONE);
        } else {
            TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
            anim.setDuration(300);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Visibility becomes GONE only when the slide-down ends, so the bar stays
                    // visible while it animates out.
                    bottomOperationBar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            bottomOperationBar.startAnimation(anim);
        }
        if (isAttached())
            ((DownloadUploadManagerActivity) getActivity()).hideTopBar();
    }

    //发送
    public void onSendClick(View view) {
        // After the share chooser is started, the selection is cleared and selection mode ends; an
        // empty selection only shows a toast.
        if (selectedDocs.size() > 0) {
            sendFiles(selectedDocs);
            selectedDocs.clear();
            updateSelectionText(selectedDocs);
            adapter.setSelectMode(false);
            hideBottomBar();
        } else {
            ToastUtils.showToast(getContext(), "请选择要发送的文件");
        }
    }

    //删除选中的记录
    public void onDeleteClick(View view) {
        if (selectedDocs.size() > 0) {
            // Docs are removed from the local list before the service is bound, so the list
            // shrinks even if the early return below is taken.
            for (DocumentRecord doc : selectedDocs) {
                allDocs.remove(doc);
            }
            if (!isAdded() || getActivity() == null)
                return;
            Doc88Application.bindDownloadService(getActivity().getApplication(), downloadService -> {
                // removeDocs must run before selectedDocs.clear(), because it is given the same
                // list object that is cleared a few lines later.
                downloadService.removeDocs(selectedDocs);
                refreshDownloadingState();
                selectedDocs.clear();
                updateSelectionText(selectedDocs);
                adapter.setSelectMode(false);
                hideBottomBar();
                // The adapter gets allDocs again so its rows reflect the docs removed above.
                adapter.setNewData(allDocs);
                if (allDocs.size() == 0) {
                    showNoDataMessage("您还没有下载文档到本地，快去下载吧～");
                } else {
                    hidePlaceholders();
                }
            });
        } else {
            ToastUtils.showToast(getContext(), "请选择要删除的文件");
        }
    }

    //更新所有文档
    public void onStartAllClick(View view) {
        if (isNotAttached())
            return;
        if (requestPermission())
            return;
        // Only state 0 docs are requested; each one goes through requestDownload, which sends one
        // broadcast per doc.
        for (DocumentRecord doc : allDocs) {
            //只更新未完成下载的文档
            if (doc.getDownloadState() == 0) {
                requestDownload(doc);
            }
        }
    }

    //暂停所有下载
    public void onPauseAllClick(View view) {
        // Only state 1 docs are paused, each through its own pauseDownload call and service bind.
        for (DocumentRecord doc : allDocs) {
            if (doc.getDownloadState() == 1) {
                pauseDownload(doc);
            }
        }
    }
}
