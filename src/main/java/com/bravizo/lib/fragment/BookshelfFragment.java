/*
 * Shows the recorded documents as a shelf that can be filtered, sorted, selected in bulk, renamed,
 * shared and removed. refreshData loads every DocumentRecord on an io thread into allDocs.
 * showDocs then rebuilds docs from allDocs through the type and format filters and the chosen
 * sort, and hands docs to the adapter. Every action that changes a filter, the sort or the records
 * ends in one of these two methods. Select mode lives in the adapter's selected-items map, which
 * long presses, row taps and the select-all button all edit, and each popup pairs the host's
 * showSelectOperation with hideSelectOperation on dismiss.
 */
package com.bravizo.lib.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.FileObserver;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.bravizo.doc88lib.manager.WrapLinearLayoutManager;
import com.bravizo.doc88lib.util.JsonHelper;
import com.bravizo.doc88lib.util.StringUtils;
import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.lib.R;
import com.bravizo.lib.activity.BaseActivity;
import com.bravizo.lib.adapter.RecentDocAdapter3;
import com.bravizo.lib.api.client.ApiCallback;
import com.bravizo.lib.api.client.ApiManager;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.broadcast.UploadBroadcast;
import com.bravizo.lib.dialog.DeleteConfirmBubbleDialog;
import com.bravizo.lib.dialog.DocFormatFilterDialog;
import com.bravizo.lib.dialog.DocSortDialog;
import com.bravizo.lib.dialog.DocsTypeFilterDialog;
import com.bravizo.lib.dialog.InputDialog;
import com.bravizo.lib.dialog.PcTransferDialog;
import com.bravizo.lib.dialog.RecentModeDialog;
import com.bravizo.lib.dialog.ShareDialog;
import com.bravizo.lib.listener.DocumentOpenListener;
import com.bravizo.lib.model.db.DocumentRecord;
import com.bravizo.lib.model.db.DocumentRecordDao;
import com.bravizo.lib.model.db.DownloadTask;
import com.bravizo.lib.model.eventbus.RecentDocsEvent;
import com.bravizo.lib.popup.DocInfoPopup;
import com.bravizo.lib.popup.ExtendOperationPopupWindow;
import com.bravizo.lib.receiver.UploadReceiver;
import com.bravizo.lib.service.WebService;
import com.bravizo.reader.util.db.DbSessionHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bookshelf tab: the documents recorded as opened (the local DocumentRecord table), newest first,
 * shown as thumbnails, a list or covers; sorted and filtered like the cloud box, and removable.
 */
public class BookshelfFragment extends PlaceholderFragment implements RecentDocAdapter3.RecentActionListener {

    /**
     * Set by getInstance on first use and overwritten in onCreate, so it refers to the most
     * recently created fragment, not only one that getInstance built.
     */
    private static BookshelfFragment instance;
    /**
     * Static, so the loads of every instance share it; onDestroy clears it, which disposes any
     * load still running.
     */
    private static CompositeDisposable disposables = new CompositeDisposable();

    private ViewGroup rootView;
    private RecyclerView recyclerView;
    private RecentDocAdapter3 adapter;
    private View operateBar;
    private View selectedBar;
    private TextView sortText;
    private TextView typeFilterText;
    private TextView selectAllText;
    // every record of the table, newest opened first
    private List<DocumentRecord> allDocs = new ArrayList<>();
    // the records shown, after the filters and the sort
    private List<DocumentRecord> docs = new ArrayList<>();
    /**
     * Picks both the layout manager in applyLayoutManager and the row layout the adapter binds;
     * only the mode dialog changes it.
     */
    private int displayMode = RecentDocAdapter3.RECENT_MODE_THUMB;
    // 0/1 time, 2/3 name, 4/5 pages; even descending, odd ascending, as in the cloud box
    private int sortMode = 0;
    /**
     * 0 shows everything, 1 keeps records with a non-empty getLocalPathValue, 2 keeps those with a
     * non-empty getAuthorValue; see matchesType.
     */
    private int typeFilter = 0;
    /**
     * Lower-case extensions compared with getRemoteUrlValue; the format dialog replaces the whole
     * list each time it reports.
     */
    private List<String> selectedFormats = new ArrayList<>();

    /**
     * Builds a fragment only when none is stored yet; onCreate also stores itself here.
     */
    public static BookshelfFragment getInstance() {
        if (instance == null) {
            instance = new BookshelfFragment();
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes getInstance return this fragment even when the system created it rather than
        // getInstance.
        instance = this;
        // Paired with unregister in onDestroy; from here on a RecentDocsEvent calls refreshData,
        // which does nothing until onCreateView has built the adapter.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is built once and kept in rootView, so a recreated view returns the same
        // tree and only the lookups and listeners below are redone.
        if (rootView == null) {
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_bookshelf, null);
            // super.onCreateView gets the inflated layout as its container and its result replaces
            // rootView, so the lookups below search whatever it returns.
            rootView = (ViewGroup) super.onCreateView(inflater, rootView, savedInstanceState);
        }
        recyclerView = ViewHelper.findView(rootView, R.id.bookshelf_rv);
        operateBar = ViewHelper.findView(rootView, R.id.bookshelf_operate_bar);
        selectedBar = ViewHelper.findView(rootView, R.id.bookshelf_selected_bar);
        sortText = ViewHelper.findView(rootView, R.id.bookshelf_sort_btn);
        typeFilterText = ViewHelper.findView(rootView, R.id.bookshelf_type_filter_btn);
        selectAllText = ViewHelper.findView(rootView, R.id.bookshelf_select_all);
        ViewHelper.setOnClick(rootView, R.id.bookshelf_mode_btn, this::onViewClicked);
        ViewHelper.setOnClick(rootView, R.id.bookshelf_add_btn, this::onViewClicked);
        ViewHelper.setOnClick(rootView, R.id.bookshelf_sort_btn, this::onViewClicked);
        ViewHelper.setOnClick(rootView, R.id.bookshelf_type_filter_btn, this::onViewClicked);
        ViewHelper.setOnClick(rootView, R.id.bookshelf_format_btn, this::onViewClicked);
        ViewHelper.setOnClick(rootView, R.id.bookshelf_select_btn, this::onViewClicked);
        ViewHelper.setOnClick(rootView, R.id.bookshelf_select_all, this::onViewClicked);
        ViewHelper.setOnClick(rootView, R.id.bookshelf_selected_delete, this::onViewClicked);
        ViewHelper.setOnClick(rootView, R.id.bookshelf_select_finish, this::onViewClicked);

        // The adapter gets the same docs list that showDocs clears and refills in place.
        adapter = new RecentDocAdapter3((BaseActivity) getActivity(), docs, displayMode);
        adapter.setActionListener(this);
        adapter.setOnItemChildClickListener(this::onItemChildClick);
        // A long press on any child view enters select mode if needed and toggles that row, so the
        // first long press both starts the mode and selects the pressed document.
        adapter.setOnItemChildLongClickListener((a, view, position) -> {
            if (!adapter.isSelectMode()) {
                enterSelectMode();
            }
            toggleSelection(position);
            return true;
        });
        recyclerView.setAdapter(adapter);
        // displayMode keeps its last value when the view is recreated, so the layout matches the
        // mode chosen before.
        applyLayoutManager();
        // Fills the list once the adapter exists; event-driven calls before this point returned at
        // the adapter check.
        refreshData();
        return rootView;
    }

    /**
     * Reloads the records from the database; before the view exists this is left to onCreateView.
     */
    public void refreshData() {
        if (adapter == null) {
            return;
        }
        // The query is built and run inside the emitter on the io scheduler, and forCurrentThread
        // gives a query for that thread. Results arrive on the main thread, where allDocs is
        // replaced wholesale and showDocs reapplies the filters and sort. An error is only
        // printed, leaving the previous list on screen.
        Disposable disposable = Observable.create((ObservableOnSubscribe<List<DocumentRecord>>) emitter -> {
            emitter.onNext(DbSessionHelper.getSessionInstance().getDocumentRecordDao().queryBuilder()
                    .orderDesc(DocumentRecordDao.Properties.openTime).build().forCurrentThread().list());
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    allDocs.clear();
                    allDocs.addAll(list);
                    showDocs();
                }, Throwable::printStackTrace);
        disposables.add(disposable);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecentDocsEvent(RecentDocsEvent event) {
        refreshData();
    }

    /**
     * Filters allDocs into docs in place, then sorts, sets the adapter data and picks the empty
     * message or the list.
     */
    private void showDocs() {
        docs.clear();
        for (DocumentRecord doc : allDocs) {
            if (matchesType(doc) && matchesFormat(doc)) {
                docs.add(doc);
            }
        }
        // Example: sortMode 3 compares names case-insensitively and ascending, so "apple" comes
        // before "Banana"; sortMode 2 uses the same comparator reversed.
        Comparator<DocumentRecord> comparator;
        if (sortMode == 2 || sortMode == 3) {
            // String.valueOf turns a null name into the text "null", so such records sort under
            // that word instead of failing.
            comparator = (d1, d2) -> String.valueOf(d1.getFileNameValue()).compareToIgnoreCase(String.valueOf(d2.getFileNameValue()));
        } else if (sortMode == 4 || sortMode == 5) {
            // Modes 4 and 5 order by getGenerateTypeValue as plain ints.
            comparator = (d1, d2) -> d1.getGenerateTypeValue() - d2.getGenerateTypeValue();
        } else {
            // Modes 0 and 1, and any other value, order by openTime, where a missing time counts
            // as 0 and so sorts as oldest.
            comparator = (d1, d2) -> Long.compare(openTime(d1), openTime(d2));
        }
        // Even modes use the reversed comparator: mode 0 puts the largest time first, mode 1 the
        // smallest. Collections.sort is stable, so records that compare equal keep the database's
        // newest-opened-first order.
        Collections.sort(docs, sortMode % 2 == 0 ? comparator.reversed() : comparator);
        adapter.setNewData(docs);
        // Also shown when the filters hide every record, not only when the table is empty.
        if (docs.size() == 0) {
            showNoDataMessage("您还没有阅读过文档，快去导入吧～");
        } else {
            hidePlaceholders();
        }
    }

    /**
     * Reads getModifiedTimeValue, which openDoc and the Wi-Fi import set to the current time in
     * milliseconds; null becomes 0.
     */
    private static long openTime(DocumentRecord doc) {
        return doc.getModifiedTimeValue() == null ? 0 : doc.getModifiedTimeValue();
    }

    // cloud: linked to a cloud box file; local: has a file on this device
    private boolean matchesType(DocumentRecord doc) {
        // getLocalPathValue is what renameDoc sends to updateBoxFile as the box file, so type 1
        // keeps records tied to the cloud box.
        if (typeFilter == 1) {
            return StringUtils.isNotEmpty(doc.getLocalPathValue());
        } else if (typeFilter == 2) {
            // getAuthorValue holds a file path, as the Wi-Fi import and onItemShare use it; any
            // type other than 1 or 2 passes every record.
            return StringUtils.isNotEmpty(doc.getAuthorValue());
        }
        return true;
    }

    // An empty selection, "" or every format means all formats, as in the cloud box.
    private boolean matchesFormat(DocumentRecord doc) {
        // Ten or more chosen formats count as all of them. Example: with ["pdf","docx"], a record
        // whose getRemoteUrlValue is "PDF" is kept because the value is lower-cased first, and a
        // record with null is dropped.
        if (selectedFormats.size() == 0 || selectedFormats.contains("") || selectedFormats.size() >= 10) {
            return true;
        }
        return doc.getRemoteUrlValue() != null && selectedFormats.contains(doc.getRemoteUrlValue().toLowerCase());
    }

    private void applyLayoutManager() {
        // List mode uses a vertical WrapLinearLayoutManager, thumbnail mode a grid of
        // Doc88Application.portraitColumns columns, and any other mode a two-column grid.
        if (displayMode == RecentDocAdapter3.RECENT_MODE_LIST) {
            recyclerView.setLayoutManager(new WrapLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),
                    displayMode == RecentDocAdapter3.RECENT_MODE_THUMB ? Doc88Application.portraitColumns : 2));
        }
    }

    private BaseActivity host() {
        return (BaseActivity) getActivity();
    }

    private void onViewClicked(View view) {
        int id = view.getId();
        if (id == R.id.bookshelf_mode_btn) {
            RecentModeDialog dialog = new RecentModeDialog(host());
            dialog.setMode(displayMode);
            dialog.setModeListener(new RecentModeDialog.OnRecentModeListener() {
                @Override
                public void onModeSelected(int mode) {
                    // Order matters: layout manager first, then the recycled pool is cleared, then
                    // the adapter's mode changes, so rows are rebound in the new layout.
                    displayMode = mode;
                    applyLayoutManager();
                    // rows of the previous mode keep its parts, so none is reused
                    recyclerView.getRecycledViewPool().clear();
                    adapter.setDisplayMode(mode);
                }

                @Override
                public void onDialogDismissed(int mode) {
                    host().hideSelectOperation();
                }
            });
            showBubble(dialog, view);
        } else if (id == R.id.bookshelf_add_btn) {
            // The popup's single operation opens the computer transfer dialog; showSelectOperation
            // runs before it shows and its dismiss callback undoes that.
            ExtendOperationPopupWindow popup = new ExtendOperationPopupWindow(getActivity());
            popup.setOperationListener(this::showPcTransfer);
            popup.setDismissCallback(v -> host().hideSelectOperation());
            host().showSelectOperation();
            popup.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else if (id == R.id.bookshelf_sort_btn) {
            DocSortDialog dialog = new DocSortDialog(host());
            // The dialog shows the current mode and is updated again after each tap so it shows
            // the new direction.
            dialog.updateSortState(sortMode);
            dialog.setSortListener(v -> {
                // a tap on the field in use reverses it; another field starts descending
                if (v.getId() == R.id.daokehd_docs_sort_by_date) {
                    // Example: from 0 a date tap gives 1, oldest first; from 3 it gives 0, newest
                    // first.
                    sortMode = sortMode == 0 ? 1 : 0;
                    sortText.setText(R.string.docs_sort_time);
                } else if (v.getId() == R.id.daokehd_docs_sort_by_ci) {
                    sortMode = sortMode == 2 ? 3 : 2;
                    sortText.setText(R.string.docs_sort_pinyin);
                } else if (v.getId() == R.id.daokehd_docs_sort_by_page) {
                    sortMode = sortMode == 4 ? 5 : 4;
                    sortText.setText(R.string.docs_sort_page_number);
                }
                dialog.updateSortState(sortMode);
                showDocs();
            });
            dialog.setDismissListener(v -> host().hideSelectOperation());
            showBubble(dialog, view);
        } else if (id == R.id.bookshelf_type_filter_btn) {
            DocsTypeFilterDialog dialog = new DocsTypeFilterDialog(host()).setType(typeFilter);
            dialog.setOnTypeChangeListener(new DocsTypeFilterDialog.OnTypeChangeListener() {
                @Override
                public void onAllSelected() {
                    filterByType(dialog, 0, R.string.docs_type_filter_all);
                }

                @Override
                public void onCloudSelected() {
                    filterByType(dialog, 1, R.string.docs_type_filter_cloud);
                }

                @Override
                public void onLocalSelected() {
                    filterByType(dialog, 2, R.string.docs_type_filter_local);
                }
            });
            // The cast selects the View.OnClickListener overload of setOnDismissListener.
            dialog.setOnDismissListener((View.OnClickListener) v -> host().hideSelectOperation());
            showBubble(dialog, view);
        } else if (id == R.id.bookshelf_format_btn) {
            DocFormatFilterDialog dialog = new DocFormatFilterDialog(host());
            // Only a non-empty selection is passed, so an empty one leaves the dialog at its own
            // default.
            if (selectedFormats.size() > 0) {
                dialog.setSelectedFormats(selectedFormats);
            }
            dialog.setFilterListener(list -> {
                selectedFormats.clear();
                selectedFormats.addAll(list);
                showDocs();
            });
            dialog.setDismissListener(v -> host().hideSelectOperation());
            showBubble(dialog, view);
        } else if (id == R.id.bookshelf_select_btn) {
            enterSelectMode();
        } else if (id == R.id.bookshelf_select_all) {
            // Compares counts only: when as many documents are selected as are shown the map is
            // emptied, otherwise each shown document is put in with its index.
            if (adapter.getSelectedItems().size() == docs.size()) {
                adapter.getSelectedItems().clear();
            } else {
                for (int i = 0; i < docs.size(); i++) {
                    adapter.getSelectedItems().put(docs.get(i), i);
                }
            }
            // Rebinds every row because any row may have changed.
            adapter.notifyDataSetChanged();
            updateSelectAllText();
        } else if (id == R.id.bookshelf_selected_delete) {
            if (adapter.getSelectedItems().size() == 0) {
                showToast("请选择文档");
                return;
            }
            DeleteConfirmBubbleDialog dialog = new DeleteConfirmBubbleDialog(getActivity());
            dialog.setDeleteSize("共" + adapter.getSelectedItems().size() + "个文档");
            dialog.setOnConfirmClickListener(v -> {
                // The keys are copied into a new list before exitSelectMode runs, so the removal
                // works from a fixed list.
                removeDocs(new ArrayList<>(adapter.getSelectedItems().keySet()));
                exitSelectMode();
            });
            dialog.setClickedView(view);
            dialog.show();
        } else if (id == R.id.bookshelf_select_finish) {
            exitSelectMode();
        }
    }

    /**
     * Used by the mode, sort, type and format dialogs: tells the host a popup is open, anchors the
     * bubble at the tapped view and shows it; each caller's dismiss listener calls
     * hideSelectOperation.
     */
    private void showBubble(com.bravizo.doc88lib.diyview.bubble.BubbleDialog dialog, View anchor) {
        host().showSelectOperation();
        dialog.setClickedView(anchor);
        dialog.show();
    }

    /**
     * Stores the type (0, 1 or 2 as matchesType reads it), updates the button label, refilters and
     * closes the dialog.
     */
    private void filterByType(DocsTypeFilterDialog dialog, int type, int textId) {
        typeFilter = type;
        typeFilterText.setText(textId);
        showDocs();
        dialog.dismiss();
    }

    /**
     * The info controls always open the info popup, even in select mode; any other child toggles
     * the row in select mode or opens the document. A position with no item is ignored.
     */
    private void onItemChildClick(BaseQuickAdapter a, View view, int position) {
        DocumentRecord item = adapter.getItem(position);
        if (item == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.recent_doc_thumb_info || id == R.id.recent_doc_list_info_img
                || id == R.id.recent_doc_cover_info_img || id == R.id.recent_doc_list_operation_area) {
            showDocInfo(item);
        } else if (adapter.isSelectMode()) {
            toggleSelection(position);
        } else {
            openDoc(item);
        }
    }

    // as the other screens do: the read time moves the record up under 按时间, then it opens
    private void openDoc(DocumentRecord item) {
        // The time is written to the database synchronously, refreshData reloads in the
        // background, and DocumentOpenListener's click handler runs with a null view to open the
        // document.
        item.setModifiedTimeValue(System.currentTimeMillis());
        DbSessionHelper.getSessionInstance().getDocumentRecordDao().update(item);
        refreshData();
        new DocumentOpenListener(item, host()).onClick(null);
    }

    private void showDocInfo(DocumentRecord item) {
        DocInfoPopup popup = new DocInfoPopup(getActivity(), item);
        popup.setOpenListener(v -> openDoc(item));
        popup.setShareListener(v -> onItemShare(item));
        // The dialog starts with StringUtils.toDisplayName of the current name; renameDoc adds the
        // extension back to the typed name.
        popup.setRenameListener(v -> new InputDialog.Builder(getActivity())
                .setTitle("重命名")
                .setInput(StringUtils.toDisplayName(item.getFileNameValue()))
                .setPositiveButton("确定", (dialog, which, name) -> {
                    renameDoc(item, name);
                    dialog.dismiss();
                })
                .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
                .create().show());
        // Deleting from the popup removes only the record, like every other path through
        // removeDocs.
        popup.setDeleteConfirmListener(v -> removeDocs(Collections.singletonList(item)));
        popup.setDismissListener(v -> host().hideSelectOperation());
        host().showSelectOperation();
        popup.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Swaps the operation bar for the selection bar and refreshes the select-all label; nothing
     * here clears the selected-items map.
     */
    private void enterSelectMode() {
        adapter.setSelectMode(true);
        operateBar.setVisibility(View.GONE);
        selectedBar.setVisibility(View.VISIBLE);
        updateSelectAllText();
        host().showSelectOperation();
    }

    private void exitSelectMode() {
        adapter.setSelectMode(false);
        selectedBar.setVisibility(View.GONE);
        operateBar.setVisibility(View.VISIBLE);
        host().hideSelectOperation();
    }

    /**
     * Selection is keyed by the record itself, with its position as the value; toggling the same
     * record again removes it.
     */
    private void toggleSelection(int position) {
        DocumentRecord item = adapter.getItem(position);
        if (adapter.getSelectedItems().containsKey(item)) {
            adapter.getSelectedItems().remove(item);
        } else {
            adapter.getSelectedItems().put(item, position);
        }
        adapter.notifyItemChanged(position);
        updateSelectAllText();
    }

    private void updateSelectAllText() {
        // The cancel label appears only when every shown document is selected; the size check
        // keeps an empty shelf on the plain select-all label.
        selectAllText.setText(docs.size() > 0 && adapter.getSelectedItems().size() == docs.size() ? "取消全选" : "全选");
    }

    /**
     * Removes the records from the bookshelf; the files themselves stay.
     */
    private void removeDocs(List<DocumentRecord> list) {
        // deleteInTx removes all records in one transaction, allDocs.removeAll matches by equals,
        // and showDocs refilters; the selected-items map is not touched.
        DbSessionHelper.getSessionInstance().getDocumentRecordDao().deleteInTx(list);
        allDocs.removeAll(list);
        showDocs();
    }

    private void renameDoc(DocumentRecord item, String newName) {
        // getRemoteUrlValue is appended as the extension: "report" with "pdf" gives "report.pdf".
        // An empty getLocalPathValue means only the database is updated.
        String fileName = newName + "." + item.getRemoteUrlValue();
        if (StringUtils.isEmpty(item.getLocalPathValue())) {
            saveName(item, fileName);
            return;
        }
        // a document of the cloud box is renamed there first
        ApiManager.getInstance().updateBoxFile(item.getLocalPathValue(), fileName, DocumentRecord.TYPE_FILE, new ApiCallback<String>() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject json = new JSONObject(data);
                    if ("0".equals(JsonHelper.getStringOrEmpty(json, "result"))) {
                        saveName(item, fileName);
                    } else {
                        showToast(JsonHelper.getStringOrEmpty(json, "message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                showToast(getString(R.string.network_error));
            }
        });
    }

    /**
     * Changes the record in memory and in the database, then re-sorts, so a name sort places it
     * anew without a reload.
     */
    private void saveName(DocumentRecord item, String fileName) {
        item.setFileNameValue(fileName);
        DbSessionHelper.getSessionInstance().getDocumentRecordDao().update(item);
        showDocs();
    }

    private void showPcTransfer() {
        // The dialog's open button starts WebService; the negative button does nothing beyond the
        // dialog's own handling.
        Context context = getActivity();
        PcTransferDialog transferDialog = new PcTransferDialog.Builder(context)
                .setNegativeButton((dialog, which) -> {
                })
                .setOpenClickListener((dialog, which) -> context.startService(new Intent(context, WebService.class)))
                .create();
        // each file received from the computer joins the shelf as a local document and the dialog's list
        UploadReceiver receiver = new UploadReceiver(new UploadReceiver.UploadListener() {
            @Override
            public void onWifiFileReceived(String uploadFile) {
                File file = new File(uploadFile);
                DocumentRecord doc = new DocumentRecord();
                doc.setFileNameValue(file.getName());
                // The extension is the text after the last dot, lower-cased: "Notes.PDF" gives
                // "pdf". A name without a dot yields the whole name, since lastIndexOf returns -1.
                doc.setRemoteUrlValue(file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase());
                // The path goes in getAuthorValue, which the type-2 filter and onItemShare read.
                doc.setAuthorValue(file.getPath());
                doc.setParentIdValue("");
                doc.setFileSizeValue(file.length());
                doc.setModifiedTimeValue(System.currentTimeMillis());
                // Inserted synchronously, then listed in the dialog; refreshData shows it on the
                // shelf.
                DbSessionHelper.getSessionInstance().getDocumentRecordDao().insert(doc);
                transferDialog.addTransferItem(doc);
                refreshData();
            }

            @Override
            public void onUploadProgress(DownloadTask boxFileUpload) {
            }

            @Override
            public void onUploadFinished(DownloadTask boxFileUpload) {
            }

            @Override
            public void onUploadFailed(DownloadTask boxFileUpload) {
            }
        });
        IntentFilter filter = new IntentFilter(UploadBroadcast.WIFI_UPLOAD_FILE_RECEIVE_FINISH);
        // The receiver lives only as long as the dialog: it is unregistered in the dismiss
        // listener, so each show pairs one register with one unregister.
        context.registerReceiver(receiver, filter);
        transferDialog.setOnDismissListener(dialog -> context.unregisterReceiver(receiver));
        transferDialog.show();
    }

    @Override
    public void onItemRemove(DocumentRecord item) {
        // also reported while a row is bound, so the list changes after that pass
        recyclerView.post(() -> removeDocs(Collections.singletonList(item)));
    }

    @Override
    public void onItemDelete(int position, DocumentRecord item) {
        // Removes at once, unlike onItemRemove, which waits for the current layout pass.
        removeDocs(Collections.singletonList(item));
    }

    @Override
    public void onItemRename(String newName, int position) {
        // The position is resolved through the adapter, so it indexes the filtered and sorted docs
        // list.
        renameDoc(adapter.getItem(position), newName);
    }

    @Override
    public void onItemObserve(int position, DocumentRecord item, FileObserver fileObserver) {
    }

    @Override
    public void onItemShare(DocumentRecord item) {
        // Sharing needs an existing file at getAuthorValue; the file name is passed as both the
        // first and the third argument.
        if (StringUtils.isEmpty(item.getAuthorValue()) || !new File(item.getAuthorValue()).exists()) {
            showToast("该文档不存在或者已损坏");
            return;
        }
        new ShareDialog.Builder(getActivity())
                .setShareFile(item.getFileNameValue(), item.getAuthorValue(), item.getFileNameValue())
                .setNegativeButton((dialog, which) -> {
                })
                .create().show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Clearing disposes pending loads; because disposables is static, this also cancels loads
        // started by any other instance.
        disposables.clear();
    }
}
