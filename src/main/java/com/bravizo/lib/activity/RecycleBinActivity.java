/*
 * Shows a paged list of recycle-bin documents fetched through ApiManager. Tapping an item asks
 * whether to restore that one document. A select mode lets the user restore or permanently delete
 * many documents at once. loadDocuments drives paging with the page counter and the loading flag:
 * the adapter's load-more listener calls it again when the end of the list is reached, and
 * refreshList restarts from page 0 after a successful restore or delete. onViewClicked enters
 * select mode and exitSelectMode leaves it, each swapping the same toolbar views and bottom bar.
 * The back key leaves select mode before it closes the screen.
 */
package com.bravizo.lib.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.bravizo.doc88lib.dialog.CommonDialog;
import com.bravizo.doc88lib.manager.WrapLinearLayoutManager;
import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.doc88lib.util.StringUtils;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.JsonHelper;
import com.bravizo.doc88lib.util.Base64Util;
import com.bravizo.lib.R;
import com.bravizo.lib.adapter.BoxFileAdapter;
import com.bravizo.lib.api.client.ApiCallback;
import com.bravizo.lib.api.client.ApiManager;
import com.bravizo.lib.model.DocItem;
import com.bravizo.lib.model.eventbus.DocsChangeEvent;
import com.bravizo.lib.parser.DocumentParser;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class RecycleBinActivity extends BaseActivity {
    BoxFileAdapter adapter;
    RecyclerView recyclerView;
    View noDocumentView;
    TextView selectText, selectAllText, cancelSelectText;
    View backView, bottomBar;

    /**
     * Starts empty and is handed to the adapter in setupAdapter; rows shown afterwards come from
     * what loadDocuments passes to setNewData and addData.
     */
    ArrayList<DocItem> documentList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_recycle_bin);
        // initViews must run first, because the callback that loadDocuments starts uses the
        // adapter and views that initViews creates.
        initViews();
        initData();
    }


    private void initData() {
        loadDocuments();
    }

    /**
     * Resets paging and re-enables load-more, which the last load may have switched off;
     * used after every successful restore or delete.
     */
    private void refreshList() {
        page = 0;
        adapter.setEnableLoadMore(true);
        loadDocuments();
    }

    /**
     * Index of the next page to request. It starts at 0, grows by one only after a non-empty page,
     * and refreshList resets it.
     */
    int page = 0;

    /**
     * Set while a recycle-list request is in flight, so that load-more and refresh calls cannot
     * start overlapping requests. Both the success path (in its finally block) and the failure
     * path clear it.
     */
    boolean loading = false;

    private void loadDocuments() {
        // A call made during an outstanding request is dropped, not queued.
        if (loading) {
            return;
        }
        loading = true;
        showWaitingView();
        ApiManager.getInstance().getRecycleList(
                page,
                new ApiCallback<String>() {
                    @Override
                    public void onSuccess(String s) {
                        try {
                            // The response is Base64 text. It is decoded to bytes, turned into a
                            // String with the platform default charset, then parsed into DocItems.
                            // A null result leaves the list untouched and falls through to
                            // loadMoreEnd below.
                            List<DocItem> docItems = DocumentParser.parseFolderEntries(new String(Base64Util.decode(s)));
                            if (docItems != null) {
                                // The first page replaces the list; later pages are appended.
                                if (page == 0) {
                                    adapter.setNewData(docItems);
                                } else {
                                    adapter.addData(docItems);
                                }
                            }
                            // A non-empty page advances paging; an empty page ends load-more
                            // until refreshList enables it again.
                            if (docItems != null && !docItems.isEmpty()) {
                                // Example: after pages 0 and 1 both return items, page is 2, so
                                // the next load-more requests page 2.
                                page++;
                                adapter.loadMoreComplete();
                            } else {
                                adapter.loadMoreEnd();
                            }
                        } catch (Exception e) {
                            // A decode or parse error marks load-more as failed and leaves page
                            // unchanged, so the next attempt asks for the same page again.
                            e.printStackTrace();
                            adapter.loadMoreFail();
                        } finally {
                            hideWaitingView();
                            // Runs after both normal and exceptional parsing. An empty list shows
                            // the placeholder, leaves select mode and disables the Select button,
                            // so select mode cannot be entered with nothing to pick.
                            if (adapter.getData().size() == 0) {
                                noDocumentView.setVisibility(View.VISIBLE);
                                exitSelectMode();
                                setSelectEnabled(false);
                            } else {
                                noDocumentView.setVisibility(View.GONE);
                                setSelectEnabled(true);
                            }
                            loading = false;
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // Transport failure only clears the waiting view and the loading flag and
                        // reports the failure to load-more. The placeholder and the Select button
                        // keep whatever state the last successful load gave them.
                        hideWaitingView();
                        loading = false;
                        adapter.loadMoreFail();
                    }
                });
    }

    /**
     * Switches the Select text between two colour resources and sets its clickability to match, so
     * the greyed look and the disabled click always change together.
     */
    private void setSelectEnabled(boolean enabled) {
        if (enabled) {
            selectText.setTextColor(ContextCompat.getColor(this, R.color.doc88_gray_33));
        } else {
            selectText.setTextColor(ContextCompat.getColor(this, R.color.doc88_gray_99));
        }
        selectText.setClickable(enabled);
    }

    private void initViews() {
        recyclerView = ViewHelper.findView(this, R.id.my_recycle_bin_list);
        noDocumentView = ViewHelper.findView(this, R.id.no_document_view);
        selectText = ViewHelper.findView(this, R.id.recycle_bin_select);
        selectAllText = ViewHelper.findView(this, R.id.recycle_bin_select_all_txt);
        cancelSelectText = ViewHelper.findView(this, R.id.recycle_bin_select_cancel_txt);
        backView = ViewHelper.findView(this, R.id.back);
        bottomBar = ViewHelper.findView(this, R.id.recycle_bin_botto_bar);

        // All six clickable views go to the one handler, which branches on the view id.
        ViewHelper.setOnClick(this, R.id.back, this::onViewClicked);
        ViewHelper.setOnClick(this, R.id.recycle_bin_select, this::onViewClicked);
        ViewHelper.setOnClick(this, R.id.recycle_bin_select_cancel_txt, this::onViewClicked);
        ViewHelper.setOnClick(this, R.id.recycle_bin_select_all_txt, this::onViewClicked);
        ViewHelper.setOnClick(this, R.id.recycle_bin_resume, this::onViewClicked);
        ViewHelper.setOnClick(this, R.id.recycle_bin_delete, this::onViewClicked);

        setupAdapter();
    }


    private void setupAdapter() {
        // The adapter is built here, before initData runs, so it exists before any load callback
        // can touch it.
        adapter = new BoxFileAdapter(this, documentList);
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                DocItem item = (DocItem)adapter.getItem(position);
                // The lambda parameter named adapter hides the field, so selection state is read
                // through the outer instance. In select mode a tap only toggles that row.
                // Otherwise it opens a single-item restore prompt.
                if (RecycleBinActivity.this.adapter.isM_selectMode()) {
                    RecycleBinActivity.this.adapter.toggleSelect(position);
                    updateSelectAllText();
                } else {
                    CommonDialog.Builder cb = new CommonDialog.Builder(RecycleBinActivity.this);
                    // The confirmation dialog names the tapped item and has only a positive
                    // button, which starts the restore.
                    cb.setTitle("提示").setMessage("你确定要恢复\"" + item.getName() + "\"吗？")
                            .setPositiveButton("确定", ((dialog, which) -> {
                                // Restores one document by its id. A result of 0 counts as
                                // success. Any other result shows the server's message, or a
                                // generic retry toast when that message is empty.
                                ApiManager.getInstance().restoreRecycleBox(item.getId(), new ApiCallback<String>() {
                                    @Override
                                    public void onSuccess(String s) {
                                        try {
                                            JSONObject json = new JSONObject(s);
                                            if (JsonHelper.getIntOrNegative(json, "result") == 0) {
                                                ToastUtils.showToast(getApplicationContext(), "操作成功");
                                                refreshList();
                                                // Notifies subscribers on the default EventBus that
                                                // the document set changed, so other screens can
                                                // react to the restore.
                                                EventBus.getDefault().post(new DocsChangeEvent(1, null));
                                            } else {
                                                String message = JsonHelper.getStringOrEmpty(json, "message");
                                                if (StringUtils.isNotEmpty(message)) {
                                                    ToastUtils.showToast(RecycleBinActivity.this, message);
                                                } else {
                                                    ToastUtils.showToast(RecycleBinActivity.this, "操作失败，请重试");
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            ToastUtils.showToast(getApplicationContext(), "操作失败，请重试");
                                        }
                                    }

                                    @Override
                                    public void onFailure(Throwable error) {
                                        error.printStackTrace();
                                        ToastUtils.showToast(getApplicationContext(), "操作失败，请重试");
                                    }
                                });
                                // The dialog closes as soon as the request is started, not when
                                // the response arrives.
                                dialog.dismiss();
                            }))
                            .setPositiveButtonColor(R.color.daoke_color);
                    cb.create().show();
                }
            }
        });
        recyclerView.setAdapter(adapter);
        // A vertical, non-reversed layout. The load-more listener set below is bound to this same
        // RecyclerView.
        recyclerView.setLayoutManager(new WrapLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter.setNewData(documentList);
        adapter.setEnableLoadMore(true);
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // Reuses the current page value. If a request is still running, the loading flag
                // makes this a no-op.
                loadDocuments();
            }
        }, recyclerView);
    }

    private void onViewClicked(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            // The on-screen back view is hidden in select mode, so this path only runs outside it.
            // The hardware back key is handled in onKeyDown.
            finish();
        } else if (id == R.id.recycle_bin_select) {
            // Entering select mode hides Select and back and shows select-all, cancel and the
            // bottom bar. exitSelectMode reverses exactly these five views.
            adapter.setSelectMode(true);
            selectText.setVisibility(View.GONE);
            backView.setVisibility(View.GONE);
            selectAllText.setVisibility(View.VISIBLE);
            cancelSelectText.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
        } else if (id == R.id.recycle_bin_select_all_txt) {
            // The label is refreshed right after toggling, so it matches the new selection count.
            adapter.toggleSelectAll();
            updateSelectAllText();
        } else if (id == R.id.recycle_bin_select_cancel_txt) {
            exitSelectMode();
        } else if (id == R.id.recycle_bin_resume) { //恢复
            // Batch restore needs at least one selected document and at most 600. The 600 check
            // runs before the id string is built.
            if (adapter.getSelectedItems().size() > 0) {
                StringBuffer sb = new StringBuffer();

                if (adapter.getSelectedItems().size() > 600) {
                    ToastUtils.showToast(this, "您操作的文件过多，请勿超过600条");
                    return;
                }

                for (DocItem docItem : adapter.getSelectedItems().keySet()) {
                    // Selected ids are joined with commas and no trailing separator. Example: ids
                    // 12 and 34 give "12,34".
                    if (sb.length() > 0) sb.append(",");
                    sb.append(docItem.getId());
                }

                CommonDialog.Builder cb = new CommonDialog.Builder(this);
                // In this dialog the positive button cancels and the negative button, coloured
                // with the red resource, performs the restore.
                cb.setTitle("提示").setMessage("你确定要恢复这" + adapter.getSelectedItems().size() + "篇文档吗？")
                        .setPositiveButton("取消", ((dialog, which) -> {
                            dialog.dismiss();
                        })).setPositiveButtonColor(R.color.daoke_color)
                        .setNegativeButton("恢复", ((dialog, which) -> {
                            // The id string was built before the dialog opened, so it reflects the
                            // selection at the moment restore was tapped.
                            ApiManager.getInstance().restoreRecycleBox(sb.toString(), new ApiCallback<String>() {
                                @Override
                                public void onSuccess(String s) {
                                    try {
                                        JSONObject json = new JSONObject(s);
                                        if (JsonHelper.getIntOrNegative(json, "result") == 0) {
                                            ToastUtils.showToast(getApplicationContext(), "操作成功");
                                            refreshList();
                                            EventBus.getDefault().post(new DocsChangeEvent(1, null));
                                        } else {
                                            String message = JsonHelper.getStringOrEmpty(json, "message");
                                            if (StringUtils.isNotEmpty(message)) {
                                                ToastUtils.showToast(RecycleBinActivity.this, message);
                                            } else {
                                                ToastUtils.showToast(RecycleBinActivity.this, "操作失败，请重试");
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Catches any Exception here, whereas the single-item
                                        // restore path catches only JSONException.
                                        e.printStackTrace();
                                        ToastUtils.showToast(getApplicationContext(), "操作失败，请重试");
                                    }
                                }

                                @Override
                                public void onFailure(Throwable error) {
                                    error.printStackTrace();
                                    ToastUtils.showToast(getApplicationContext(), "操作失败，请重试");
                                }
                            });
                            dialog.dismiss();
                        })).setNegativeButtonColor(R.color.red_f32);
                cb.create().show();
            } else {
                ToastUtils.showToast(this, "请选择要恢复的文档");
            }
        } else if (id == R.id.recycle_bin_delete) { //删除
            // Batch delete follows the same rules as batch restore: at least one and at most 600
            // selected, ids joined with commas.
            if (adapter.getSelectedItems().size() > 0) {
                StringBuffer sb = new StringBuffer();

                if (adapter.getSelectedItems().size() > 600) {
                    ToastUtils.showToast(this, "您操作的文件过多，请勿超过600条");
                    return;
                }

                for (DocItem docItem : adapter.getSelectedItems().keySet()) {
                    if (sb.length() > 0) sb.append(",");
                    sb.append(docItem.getId());
                }

                CommonDialog.Builder cb = new CommonDialog.Builder(this);
                cb.setTitle("提示").setMessage("你确定要永久删除这" + adapter.getSelectedItems().size() + "篇文档吗？")
                        .setPositiveButton("取消", ((dialog, which) -> {
                            dialog.dismiss();
                        })).setPositiveButtonColor(R.color.daoke_color)
                        .setNegativeButton("删除", ((dialog, which) -> {
                            // Permanently deletes the listed ids. Unlike restore, success posts no
                            // DocsChangeEvent.
                            ApiManager.getInstance().deleteRecycleBox(sb.toString(), new ApiCallback<String>() {
                                @Override
                                public void onSuccess(String s) {
                                    try {
                                        JSONObject json = new JSONObject(s);
                                        if (JsonHelper.getIntOrNegative(json, "result") == 0) {
                                            // Only a result of 0 reloads the list. The server's
                                            // message field is toasted below for every parsed
                                            // response, success or not.
                                            refreshList();
                                        }
                                        ToastUtils.showToast(getApplicationContext(), JsonHelper.getStringOrEmpty(json, "message"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        ToastUtils.showToast(getApplicationContext(), "操作失败，请重试");
                                    }
                                }

                                @Override
                                public void onFailure(Throwable error) {
                                    error.printStackTrace();
                                    ToastUtils.showToast(getApplicationContext(), "操作失败，请重试");
                                }
                            });
                            dialog.dismiss();
                        })).setNegativeButtonColor(R.color.red_f32);
                cb.create().show();
            } else {
                ToastUtils.showToast(this, "请选择要删除的文档");
            }
        }
    }

    /**
     * Compares counts only. Example: 5 rows loaded with 5 selected shows the deselect-all label,
     * while 4 selected shows select-all. With 0 rows and 0 selected it also shows deselect-all.
     */
    private void updateSelectAllText() {
        if (adapter.getSelectedItems().size() != adapter.getData().size()) {
            selectAllText.setText("全选");
        } else {
            selectAllText.setText("取消全选");
        }
    }

    private void exitSelectMode() {
        // Called from the cancel view, the back key and an empty load result. The label is
        // refreshed after the adapter leaves select mode, and the toolbar is then restored to its
        // normal views.
        adapter.setSelectMode(false);
        updateSelectAllText();
        bottomBar.setVisibility(View.GONE);
        cancelSelectText.setVisibility(View.GONE);
        selectAllText.setVisibility(View.GONE);
        backView.setVisibility(View.VISIBLE);
        selectText.setVisibility(View.VISIBLE);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // 处理返回键按下事件
            if (cancelSelectText.getVisibility() == View.VISIBLE) {
                exitSelectMode();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Only defers to the base class. The activity registers nothing here that needs releasing.
        super.onDestroy();
    }
}
