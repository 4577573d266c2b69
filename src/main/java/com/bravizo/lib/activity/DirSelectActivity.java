/*
 * Lets the user pick a destination folder in a server-side document box, then copies or moves a
 * set of items into it. The launching Intent's action chooses copy or move, and an extra carries
 * the ids of the items. Folder contents are fetched through ApiManager, Base64-decoded, parsed
 * into DocItems and shown in a RecyclerView. Tapping a folder row or a breadcrumb loads that
 * folder's children and rebuilds the breadcrumb trail in pathList, whose last entry is the current
 * folder. A shared loading flag lets only one folder fetch run at a time. Confirm sends the
 * current folder id with the ids, and on a "0" result it posts a change event and closes.
 */
package com.bravizo.lib.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.NetworkUtils;
import com.bravizo.doc88lib.util.ScreenUtils;
import com.bravizo.doc88lib.util.JsonHelper;
import com.bravizo.doc88lib.util.Base64Util;
import com.bravizo.lib.R;
import com.bravizo.lib.adapter.ChooseUploadDocAdapter;
import com.bravizo.lib.api.client.ApiCallback;
import com.bravizo.lib.api.client.ApiManager;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.dialog.InputDialog;
import com.bravizo.lib.model.DocItem;
import com.bravizo.lib.model.eventbus.DocsChangeEvent;
import com.bravizo.lib.parser.DocumentParser;
import com.google.gson.JsonSyntaxException;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class DirSelectActivity extends BaseActivity {

    /**
     * Intent extra key for the id string, which is passed as-is to the copy and move requests and
     * to uploadFile after a move.
     */
    public static final String OPERATION_IDS = "OPERATION_IDS";
    /**
     * initAction and the confirm handler switch on these Intent actions to choose the labels and
     * the request to send.
     */
    public static final String ACTION_MOVE = "ACTION_MOVE";
    public static final String ACTION_COPY = "ACTION_COPY";

    private LinearLayout pathContainer;
    private RecyclerView dirList;
    private HorizontalScrollView pathScroll;

    private TextView titleText;
    private TextView confirmButton;

    private ChooseUploadDocAdapter adapter;
    /**
     * Breadcrumb trail from the top level down: the last entry is the current folder, and an empty
     * list means the root, whose id is "".
     */
    private List<DocItem> pathList;
    /**
     * The list the adapter shows. loadDirs replaces it with a new list on every fetch, so the
     * adapter is always given the new reference.
     */
    private List<DocItem> dirs = new ArrayList<>();

    private String operationIds;
    private String action;

    /**
     * True while a folder fetch is in flight. Row taps, breadcrumb taps and the root button are
     * ignored until it clears.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dir_select);

        // Created before setupList and initAction because renderPath and currentDirId read it.
        pathList = new ArrayList<>();

        titleText = (TextView) ViewHelper.findView(this, R.id.choose_path_title);
        dirList = (RecyclerView) ViewHelper.findView(this, R.id.choose_path_list);
        pathScroll = (HorizontalScrollView) ViewHelper.findView(this, R.id.choose_path_scroll);
        pathContainer = (LinearLayout) ViewHelper.findView(this, R.id.choose_path_index_path);
        confirmButton = (TextView) ViewHelper.findView(this, R.id.choose_path_confirm);

        ViewHelper.setOnClick(this, R.id.back, this::onViewClicked);
        ViewHelper.setOnClick(this, R.id.choose_path_confirm, this::onViewClicked);
        ViewHelper.setOnClick(this, R.id.choose_path_new_dir_btn, this::onViewClicked);
        ViewHelper.setOnClick(this, R.id.choose_path_root_path, this::onViewClicked);

        confirmButton.setBackgroundResource(R.drawable.bg_blue_radius5);

        // setupList must run before initAction, because the first loadDirs callback calls
        // adapter.setNewData.
        setupList();
        initAction();
    }

    /**
     * Sizes the window to 70% of the screen width, e.g. a 1080 px wide screen gives (int)(1080 *
     * 0.7) = 756 px.
     */
    private void setDialogSize() {
        Point screenSize = ScreenUtils.getScreenSize(this);
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.width = (int)(screenSize.x * 0.7);
        getWindow().setAttributes(attributes);
    }

    private void setupList() {
        adapter = new ChooseUploadDocAdapter(this, dirs);
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                if(position < dirs.size()){
                    DocItem doc = (DocItem) adapter.getItem(position);
                    // Only rows whose type is "1" are opened as folders, and only when no fetch is
                    // pending. Other rows do nothing on child click.
                    if("1".equals(doc.getType()) && !loading){
                        if(NetworkUtils.isNetworkAvailable(DirSelectActivity.this)){
                            // loadDirs is asynchronous, so the breadcrumb updates at once while
                            // the list refreshes only when the response arrives.
                            loadDirs(doc.getId());
                            renderPath(doc);
                        }else{
                            ToastUtils.showToast(DirSelectActivity.this, "请检查网络");
                        }
                    }
                }
            }
        });
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(
                this, RecyclerView.VERTICAL, false);
        dirList.setLayoutManager(layoutManager);
        dirList.setAdapter(adapter);
    }

    private void initAction() {
        Intent intent = getIntent();
        action = intent.getAction();
        operationIds = intent.getStringExtra(OPERATION_IDS);

        // An empty folder id requests the root listing, which matches currentDirId() returning ""
        // while pathList is still empty.
        loadDirs("");

        switch (action){
            case ACTION_COPY: {
                titleText.setText("复制文件到");
                confirmButton.setText("复制到此路径");
            }
            break;
            case ACTION_MOVE: {
                titleText.setText("移动文件到");
                confirmButton.setText("移动到此路径");
            }
            break;
        }
    }

    /**
     * Rebuilds the breadcrumb views from scratch after updating pathList so it ends with doc. A
     * null doc means the root, and the trail is emptied.
     */
    public void renderPath(DocItem doc) {
        LayoutInflater inflater = (LayoutInflater) Doc88Application.getAppctx().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pathContainer.removeAllViews();

        if(doc != null){
            String parentId = doc.getParent_id();
            // A parent id that is null, empty or "0" marks a top-level folder, so the trail
            // restarts with just this folder.
            if(null != parentId && parentId.length() > 0 && !"0".equals(parentId)){
                // Example: trail [A, B, C] and the user taps crumb B, whose parent is A. A matches
                // at index 0, B and C are removed, and B is appended again, giving [A, B]. If the
                // parent is not in the trail, doc is just appended.
                for (int i = 0; i < pathList.size(); i++) {
                    DocItem pathItemExsit = pathList.get(i);
                    if(parentId.equals(pathItemExsit.getId())){
                        // Drop every breadcrumb entry after the parent
                        while (pathList.size() > i + 1) {
                            pathList.remove(i + 1);
                        }
                    }
                }
            }else{
                pathList.clear();
            }
            // The appended folder becomes the last entry and therefore the current folder for
            // confirm and new-folder requests.
            pathList.add(doc);
        }else{
            pathList.clear();
        }

        for (DocItem dir: pathList){
            View view = inflater.inflate(R.layout.dir_path_item, null);
            TextView dirPath = (TextView) view.findViewById(R.id.dir_path_name);
            dirPath.setText(dir.getName());
            pathContainer.addView(view);
            // Each crumb's listener captures its own DocItem. Tapping it reloads that folder and
            // re-renders, which trims the deeper entries through the parent lookup above.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (loading) return;
                    loadDirs(dir.getId());
                    renderPath(dir);
                }
            });
        }

        pathContainer.getMeasuredWidth();
        // Scrolls right by the container's width so the newest crumb stays visible. The width
        // comes from the most recent layout pass, not from the views just added.
        pathScroll.scrollTo(pathContainer.getWidth(), 0);
    }

    private void loadDirs(String folderId) {
        if (!loading){
            // Set before the request so repeated taps are ignored. The no-network branch, the
            // failure callback and the finally block below each clear it again.
            loading = true;

            if(NetworkUtils.isNetworkAvailable(this)){
                ApiManager.getInstance().getBoxDirs(folderId, new ApiCallback<String>() {
                    @Override
                    public void onSuccess(String decodeResult) {
                        try {
                            // The response body is Base64 text wrapping the JSON that
                            // DocumentParser reads.
                            String jsonResult = new String(Base64Util.decode(decodeResult));
                            dirs = DocumentParser.parseFolderEntries(jsonResult);
                            adapter.setNewData(dirs);
                        } catch (JsonSyntaxException ex) {
                            dirs = new ArrayList<>();
                            adapter.setNewData(dirs);
                        } catch (JSONException jex) {
                            jex.printStackTrace();
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }finally {
                            // Runs whichever catch fired, so a parse error cannot leave further
                            // loads blocked.
                            loading = false;
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        loading = false;
                        error.printStackTrace();
                    }
                });
            }else{
                loading = false;
                ToastUtils.showToast(this, "请检查网络");
            }
        }
    }

    private void onViewClicked(View view) {
        int viewId = view.getId();
        if (viewId == R.id.back) {
            finish();
        } else if (viewId == R.id.choose_path_confirm) {
            switch (action) {
                case ACTION_COPY: {
                    // Targets currentDirId(), which is "" when the user confirms at the root.
                    ApiManager.getInstance().confirmBoxCopy(currentDirId(), operationIds, new ApiCallback<String>() {
                        @Override
                        public void onSuccess(String jsonResult) {
                            try {
                                JSONObject jsonObject = new JSONObject(jsonResult);
                                String resultStatue = JsonHelper.getStringOrEmpty(jsonObject, "result");
                                // Only a result of "0" counts as success. The server message is
                                // shown, with "复制成功" passed as the alternative text, and the
                                // activity closes. Any other result shows the message and stays
                                // open.
                                if ("0".equals(resultStatue)) {
                                    ToastUtils.showCallbackMessageToast(DirSelectActivity.this,
                                            JsonHelper.getStringOrEmpty(jsonObject, "message"), "复制成功");
                                    // Lets EventBus subscribers know the document set changed
                                    // before this screen finishes.
                                    EventBus.getDefault().post(new DocsChangeEvent(5, null));
                                    finish();
                                }else{
                                    ToastUtils.showCallbackMessageToast(DirSelectActivity.this, JsonHelper.getStringOrEmpty(jsonObject, "message"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            error.printStackTrace();
                            ToastUtils.showToast(DirSelectActivity.this, getString(R.string.network_error));
                        }
                    });
                } break;
                case ACTION_MOVE: {
                    // Held in a local so the same target id reaches both the move request and
                    // uploadFile afterwards.
                    String newId = currentDirId();
                    ApiManager.getInstance().confirmBoxMove(newId, operationIds, new ApiCallback<String>() {
                        @Override
                        public void onSuccess(String resultJson) {
                            try {
                                JSONObject jsonObject = new JSONObject(resultJson);
                                String resultStatue = JsonHelper.getStringOrEmpty(jsonObject, "result");
                                if("0".equals(resultStatue)){
                                    ToastUtils.showCallbackMessageToast(DirSelectActivity.this,
                                            JsonHelper.getStringOrEmpty(jsonObject, "message"), "移动成功");
                                    EventBus.getDefault().post(new DocsChangeEvent(5, null));


                                    // uploadFile is called with the target folder and ids only
                                    // when the Application is a Doc88Application.
                                    if(getApplication() instanceof Doc88Application){
                                        ((Doc88Application)getApplication()).uploadFile(newId, operationIds);
                                    }
                                    finish();
                                }else{
                                    ToastUtils.showCallbackMessageToast(DirSelectActivity.this, JsonHelper.getStringOrEmpty(jsonObject, "message"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            error.printStackTrace();
                            ToastUtils.showToast(DirSelectActivity.this, getString(R.string.network_error));
                        }
                    });
                } break;
            }
        } else if (viewId == R.id.choose_path_new_dir_btn) {
            MobclickAgent.onEvent(this, "DAOKE_FOLDER_CREATE_MOVE_CLICK");

            InputDialog.Builder builder = new InputDialog.Builder(this);
            builder.setTitle("新建云文件夹")
                    .setPositiveButton("确定", (dialog, which, userInput) -> {
                        // Creates a folder with the trimmed name under the current folder, then
                        // reloads the current folder on success so it appears. A failure is
                        // ignored silently.
                        ApiManager.getInstance().insertBoxDir(userInput.trim(), currentDirId(), new ApiCallback<String>() {
                            @Override
                            public void onSuccess(String jsonResult) {
                                loadDirs(currentDirId());
                            }

                            @Override
                            public void onFailure(Throwable error) {}
                        });
                        // Dismisses the dialog at once without waiting for the create request to
                        // finish.
                        dialog.dismiss();
                    })
                    .setNegativeButton("取消", (dialog, which) -> {
                        dialog.dismiss();
                    });
            builder.create().show();

        } else if (viewId == R.id.choose_path_root_path) {
            // Returns to the root: reloads the top-level listing and clears the trail, unless a
            // fetch is already running.
            if (loading) return;
            loadDirs("");
            renderPath(null);
        }
    }

    /**
     * Returns the last breadcrumb's id, or "" for the root when the trail is empty.
     */
    private String currentDirId() {
        String id = "";
        if(pathList.size() > 0){
            id = pathList.get(pathList.size() - 1).getId();
        }
        return id;
    }
}
