/*
 * Lets the user browse cloud folders one level at a time and pick one as the upload destination,
 * reporting the choice to the hosting UploadWaitingListActivity. onCreateView wires the list and
 * buttons and then requests the root listing. Tapping a folder row or a breadcrumb entry calls
 * loadDirs for that folder and renderPath to update the breadcrumb bar. loadDirs decodes the
 * Base64 response, parses it into DocItem entries and replaces the adapter data, while the shared
 * isLoading flag lets only one listing request run at a time. The last breadcrumb entry, read by
 * currentDirId, is the folder that the confirm and new-folder actions use.
 */
package com.bravizo.lib.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.NetworkUtils;
import com.bravizo.doc88lib.util.Base64Util;
import com.bravizo.lib.R;
import com.bravizo.lib.activity.UploadWaitingListActivity;
import com.bravizo.lib.adapter.ChooseUploadDocAdapter;
import com.bravizo.lib.api.client.ApiCallback;
import com.bravizo.lib.api.client.ApiManager;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.dialog.InputDialog;
import com.bravizo.lib.model.DocItem;
import com.bravizo.lib.parser.DocumentParser;
import com.google.gson.JsonSyntaxException;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ChoosePathFragment extends PlaceholderFragment {
    private ChooseUploadDocAdapter adapter;
    /**
     * Holds the last known fragment: getInstance creates it lazily, onCreate repoints it at the
     * fragment the framework created, and clearInstance drops it.
     */
    private static ChoosePathFragment instance;

    /**
     * Returns the same object on every call until clearInstance resets the field.
     */
    public static ChoosePathFragment getInstance() {
        if(instance == null) {
            instance = new ChoosePathFragment();
        }
        return instance;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes getInstance return the fragment the framework actually created, even if it was not
        // built through getInstance.
        instance = this;
    }
    private View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hierarchy is inflated once and reused on later onCreateView calls, but the lookups,
        // listeners, adapter setup and root reload below run each time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_upload_choose_path, null);

        }

        recyclerView = (RecyclerView) ViewHelper.findView(rootView, R.id.choose_path_list);
        pathScroll = (HorizontalScrollView) ViewHelper.findView(rootView, R.id.choose_path_scroll);
        indexPathLayout = (LinearLayout) ViewHelper.findView(rootView, R.id.choose_path_index_path);
        confirmButton = (TextView) ViewHelper.findView(rootView, R.id.choose_path_confir_000OOO0O00OO0O0O);
        ViewHelper.setOnClick(rootView, R.id.back, this::onViewClicked);
        ViewHelper.setOnClick(rootView, R.id.choose_path_confir_000OOO0O00OO0O0O, this::onViewClicked);
        ViewHelper.setOnClick(rootView, R.id.choose_path_new_dir_btn, this::onViewClicked);
        ViewHelper.setOnClick(rootView, R.id.choose_path_root_path, this::onViewClicked);
        confirmButton.setBackgroundResource(R.drawable.bg_blue_radius5);
        // initList must run before loadRootDirs because the load callback writes into the adapter
        // that initList creates.
        initList();
        loadRootDirs();
        return rootView;
    }
    private RecyclerView recyclerView;
    /**
     * Backing list for the adapter; loadDirs replaces the reference with each parsed response, so
     * the bounds check in the click listener reads the latest list.
     */
    private List<DocItem> dirs = new ArrayList<>();
    private LinearLayout indexPathLayout;
    private HorizontalScrollView pathScroll;
    private void initList() {
        if (!this.isAdded() ||  this.getActivity() == null) {
            return;
        }
        adapter = new ChooseUploadDocAdapter(getActivity(), dirs);
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Ignores clicks after the fragment is detached, and positions beyond the current
                // list, which can follow a reload that shrank it.
                if (!ChoosePathFragment.this.isAdded() || getActivity() == null || position >= dirs.size()) {
                    return;
                }
                DocItem item = (DocItem) adapter.getItem(position);
                // Only rows whose type is "1" navigate; other rows ignore the click, and clicks
                // during a load are dropped so the list and breadcrumb stay in step.
                if ("1".equals(item.getType()) && !isLoading) {
                    if (NetworkUtils.isNetworkAvailable(ChoosePathFragment.this.getActivity())) {
                        // The breadcrumb updates at once, while the list changes only when the
                        // response arrives.
                        loadDirs(item.getId());
                        renderPath(item);
                    } else {
                        ToastUtils.showToast(ChoosePathFragment.this.getActivity(), "请检查网络");
                    }
                }
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
    }
    /**
     * Breadcrumb trail ending in the folder currently shown; its last entry is what currentDirId
     * returns.
     */
    private List<DocItem> pathItems = new ArrayList<>();
    /**
     * Rebuilds the breadcrumb bar for dirItem, or empties it for null. If the parent id is set and
     * not "0", entries after the one matching that parent are dropped before dirItem is appended:
     * trail [A, B, C] plus a selected D whose parent is A becomes [A, D]. If no entry matches,
     * dirItem is appended to the full trail. Otherwise the trail restarts with dirItem alone.
     */
    public void renderPath(DocItem dirItem) {
        LayoutInflater inflater = (LayoutInflater) Doc88Application.getAppctx().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        indexPathLayout.removeAllViews();
        if (dirItem != null) {
            String parent_id = dirItem.getParent_id();
            if (parent_id != null && parent_id.length() > 0 && ! "0".equals(parent_id)) {
                // cut the breadcrumb back to the parent folder before appending the selected one
                for (int i = 0; i < pathItems.size(); i++) {
                    if (parent_id.equals(pathItems.get(i).getId())) {
                        for (int j = pathItems.size() - 1; j > i; j--) {
                            pathItems.remove(j);
                        }
                    }
                }
            } else {
                pathItems.clear();
            }
            pathItems.add(dirItem);
        } else {
            pathItems.clear();
        }
        // Each entry gets its own view and a listener bound to that entry.
        for (DocItem dir : pathItems) {
            View view = inflater.inflate(R.layout.dir_path_item, null);
            TextView tv = view.findViewById(R.id.dir_path_name);
            tv.setText(dir.getName());
            indexPathLayout.addView(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isLoading) return;
                    loadDirs(dir.getId());
                    // Re-rendering an entry already in the trail trims back to it: in [A, B, C],
                    // tapping B (parent A) drops B and C and re-adds B, giving [A, B].
                    renderPath(dir);
                }
            });
        }
        indexPathLayout.getMeasuredWidth();

        // Scrolling by the layout's full width moves the bar toward its end so the newest entry is
        // visible.
        pathScroll.scrollTo(indexPathLayout.getWidth(), 0);
    }

    /**
     * The root listing uses an empty folder id, the same id that the root-path button passes and
     * that currentDirId returns when the trail is empty.
     */
    private void loadRootDirs() {
        loadDirs("");
    }

    /**
     * Shared by the row, breadcrumb and root-path handlers and by loadDirs itself; it is set
     * before each request and cleared on every exit path, including the no-network branch.
     */
    private boolean isLoading = false;
    private void loadDirs(String folderId) {
        if (!this.isAdded() || this.getActivity() == null) {
            return;
        }
        if (isLoading) return;
        isLoading = true;
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            // The response is Base64 text wrapping the folder listing that DocumentParser reads.
            ApiManager.getInstance().getBoxDirs(folderId, new ApiCallback<String>() {
                @Override
                public void onSuccess(String t) {
                    try {
                        String str = new String(Base64Util.decode(t));
                        dirs = DocumentParser.parseFolderEntries(str);
                        adapter.setNewData(dirs);
                    } catch (JsonSyntaxException e) {
                        dirs = new ArrayList<>();
                        adapter.setNewData(dirs);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Cleared in finally so that a failed parse still unblocks later taps.
                        isLoading = false;
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    isLoading = false;
                    t.printStackTrace();
                    // The toast needs a host activity, so it is shown only while attached.
                    if (ChoosePathFragment.this.isAttached()) {
                        ToastUtils.showToast(ChoosePathFragment.this.getActivity(), getString(R.string.network_error));
                    }
                }
            });
        } else {
            isLoading = false;
            ToastUtils.showToast(getActivity(), getString(R.string.network_error));
        }
    }
    private TextView confirmButton;
    /**
     * Handles the four wired buttons, and does nothing unless the host is an
     * UploadWaitingListActivity. Back sends code 111 with an empty id, and confirm sends code 105
     * with the current folder id.
     */
    private void onViewClicked(View view) {
        UploadWaitingListActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.back){
            activity.onChoosePathEvent(111, "");
        } else if (id == R.id.choose_path_confir_000OOO0O00OO0O0O) {
            activity.onChoosePathEvent(105, currentDirId());
        } else if (id == R.id.choose_path_new_dir_btn) {
            MobclickAgent.onEvent(getActivity(), "DAOKE_FOLDER_CREATE_UPLOAD_CLICK");
            InputDialog.Builder builder = new InputDialog.Builder(
                    getActivity());
            builder.setTitle("新建云文件夹")
                    .setPositiveButton("确定", (dialog, which, result) -> {
                            // The trimmed name is created under whatever folder currentDirId
                            // reports when the dialog is confirmed.
                            result = result.trim();
                            ApiManager.getInstance().insertBoxDir(result, currentDirId(), new ApiCallback<String>() {
                                @Override
                                public void onSuccess(String t) {
                                    // Reloads the current folder so the new entry appears;
                                    // loadDirs skips this if a listing is already in progress.
                                    loadDirs(currentDirId());
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                    if (ChoosePathFragment.this.isAttached()) {
                                        ToastUtils.showToast(ChoosePathFragment.this.getActivity(), getString(R.string.network_error));
                                    }
                                }
                            });
                            // The dialog closes as soon as the request is sent, without waiting
                            // for its result.
                            dialog.dismiss();
                    })
                    .setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
            builder.create().show();
        } else if (id == R.id.choose_path_root_path) {
            // Empties the trail and reloads the top level, unless a load is in progress.
            if (isLoading) return;
            loadDirs("");
            renderPath(null);
        }
    }

    private String currentDirId() {
        String id = "";
        if (pathItems.size() > 0) {
            id = pathItems.get(pathItems.size() - 1).getId();
        }
        return id;
    }

    /**
     * Returns null when detached or hosted by another activity type, so callers just stop.
     */
    private UploadWaitingListActivity getHostActivity() {
        if (!this.isAdded() || this.getActivity() == null) {
            return null;
        }
        return this.getActivity() instanceof UploadWaitingListActivity ? (UploadWaitingListActivity)this.getActivity() : null;
    }

    /**
     * Lets the next getInstance call create a fresh fragment.
     */
    public static void clearInstance() {
        instance = null;
    }
}
