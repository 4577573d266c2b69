/*
 * Shows the user's cloud document box as a list, one folder at a time, with sorting, filtering,
 * search, multi-select, rename and delete. loadFiles fetches a Base64 listing for a folder id,
 * decodes and parses it into docList, sorts it by sortMode with folders placed first, and passes
 * it to the adapter through showDocs. Search, format and type filters build new lists from docList
 * and leave docList itself unchanged. folderStack holds the open path with the current folder at
 * index 0, and the isLoadingDocs and isNavigating flags keep a load and a navigation from
 * overlapping. Deletes and renames call ApiManager and then reload or patch the list, update local
 * DocumentRecord rows off the main thread, and notify EventBus subscribers or the upload service.
 */
package com.bravizo.lib.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.bravizo.doc88lib.diyview.DocRecyclerView;
import com.bravizo.doc88lib.diyview.smartrefresh.layout.SmartRefreshLayout;
import com.bravizo.doc88lib.diyview.smartrefresh.layout.api.RefreshLayout;
import com.bravizo.doc88lib.diyview.smartrefresh.layout.listener.OnRefreshListener;
import com.bravizo.doc88lib.manager.WrapLinearLayoutManager;
import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.doc88lib.util.StringUtils;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.NetworkUtils;
import com.bravizo.doc88lib.util.ScreenUtils;
import com.bravizo.doc88lib.util.JsonHelper;
import com.bravizo.doc88lib.util.Base64Util;
import com.bravizo.lib.R;
import com.bravizo.lib.activity.BaseActivity;
import com.bravizo.lib.activity.DirSelectActivity;
import com.bravizo.lib.activity.UploadWaitingListActivity;
import com.bravizo.lib.adapter.FileListAdapter2;
import com.bravizo.lib.api.client.ApiCallback;
import com.bravizo.lib.api.client.ApiManager;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.dialog.InputDialog;
import com.bravizo.lib.listener.DocumentOpenListener;
import com.bravizo.lib.model.DocItem;
import com.bravizo.lib.model.db.DaoSession;
import com.bravizo.lib.model.db.DocumentRecord;
import com.bravizo.lib.model.db.DocumentRecordDao;
import com.bravizo.lib.model.eventbus.DocsChangeEvent;
import com.bravizo.lib.model.eventbus.RecentDocsEvent;
import com.bravizo.lib.parser.DocumentParser;
import com.bravizo.lib.popup.FormatFilterPopup;
import com.bravizo.lib.popup.SortPopupWindow;
import com.bravizo.lib.popup.DocInfoSimplePopup;
import com.bravizo.lib.popup.DocTypeFilterPopup;
import com.bravizo.lib.service.UploadService;
import com.bravizo.reader.util.db.DbSessionHelper;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudDocsFragment extends PlaceholderFragment {

    /**
     * Shared handle that getInstance, getNewInstance and onCreate all overwrite; createFolder
     * reloads through it, so that reload reaches whichever instance was created or attached most
     * recently.
     */
    private static CloudDocsFragment instance;
    private DaoSession daoSession;
    private DocumentRecordDao recentDao;
    SmartRefreshLayout refreshLayout;
    DocRecyclerView recyclerView;
    View backBtn;
    View hideView;
    View operateBar;
    TextView titleText;
    TextView folderTitleText;
    TextView backFolderNameText;
    TextView sortText;
    ImageView sortImg;
    TextView typeFilterText;
    ImageView typeFilterImg;
    View uploadBtn;
    View searchInputArea;
    View selectedTopBar;
    View selectedBottomBar;
    View deleteConfirmLayout;
    View inputCleanBtn;
    View typeFilterBtn;
    View sortBtn;
    View formatBtn;
    TextView formatText;
    ImageView formatImg;
    EditText searchInput;
    TextView selectAllText;
    View selectedDeleteLayout;
    // 当前文件夹的文档列表
    private List<DocItem> docList = new ArrayList<>();
    // 用于存放每一个点击进的文件夹
    private List<DocItem> folderStack = new ArrayList();
    /**
     * Built in setupAdapter over docList; showDocs later gives it filtered copies, so its rows can
     * be a subset of docList.
     */
    private FileListAdapter2 docAdapter;
    /**
     * Set from the start of loadFiles until its callback or offline branch finishes; while set,
     * further loadFiles calls return at once and folder taps or back presses are ignored.
     */
    private boolean isLoadingDocs = false;

    // 排序相关变量
    private boolean isTimeAsc;
    /**
     * isTimeAsc, isNameAsc and isPageAsc are written only by doSortClick from sortMode, and
     * onSortMenuClick reads them to pick the opposite direction when the same menu entry is tapped
     * again.
     */
    private boolean isNameAsc;
    private boolean isPageAsc;
    /**
     * Set when a folder is entered or a back press is handled, and cleared in onLoadFinished; with
     * isLoadingDocs it stops a second tap from pushing or popping folderStack before the first
     * listing arrives.
     */
    private boolean isNavigating=false;

    /**
     * Rebuilt on each tap of the sort button; onSortMenuClick marks the newly chosen mode on it.
     */
    private SortPopupWindow sortPopup; // 排序菜单
    private List<String> pendingFormats = new ArrayList<>();
    /**
     * Cleared only by reloadAll; loadFiles after navigation shows the full list without applying
     * these formats again.
     */
    private List<String> selectedFormats = new ArrayList<String>();//弹出的格式筛选中已经选中的格式
    private boolean showGuide = false; // 默认不显示引导
    /**
     * Read by doSortClick: 0 and 1 are time descending and ascending, 2 and 3 name descending and
     * ascending, 4 and 5 page count descending and ascending, so the first load shows the newest
     * items first.
     */
    private int sortMode = 0;
    /**
     * 0 all, 1 cloud, 2 local, as set from the type popup; reloadAll puts it back to 0.
     */
    private int typeFilter;

    /**
     * Static, so every instance adds to the same container, and onDestroy of any instance clears
     * the subscriptions that all instances added.
     */
    private static CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Creates the shared instance on the first call and returns that object afterwards, until
     * getNewInstance or onCreate replaces it.
     */
    public static CloudDocsFragment getInstance() {
        if (instance == null) {
            instance = new CloudDocsFragment();
        }
        return instance;
    }

    /**
     * Always builds a fresh fragment and makes it the shared instance, so a later getInstance
     * returns this one.
     */
    public static CloudDocsFragment getNewInstance() {
        instance = new CloudDocsFragment();
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes an instance created by the framework, for example on restore, the one that
        // getInstance returns.
        instance = this;
        // onDestroy unregisters, so DocsChangeEvent is received only between these two lifecycle
        // callbacks.
        EventBus.getDefault().register(this);
    }

    private ViewGroup rootView;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated once per fragment object; on later calls the same root is reused,
        // yet the fields are bound again and initData runs again, rebuilding the adapter and
        // reloading.
        if (rootView == null) {
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_docs, null);
            // The inflated layout is passed as the container to the parent's onCreateView, and
            // whatever that returns becomes the root for every lookup below.
            rootView = (ViewGroup) super.onCreateView(inflater, rootView, savedInstanceState);
        }
        if (isAdded()) {
            // The extra top bar for notched screens is shown only while the fragment is added,
            // because hasNotchScreen is given the activity.
            if (ScreenUtils.hasNotchScreen(getActivity())&&rootView.findViewById(R.id.liuhai_top_bar)!=null) {//有刘海
                rootView.findViewById(R.id.liuhai_top_bar).setVisibility(View.VISIBLE);
            }
        }
        refreshLayout = (SmartRefreshLayout) findViewSafely(getActivity(),rootView, R.id.daokehd_docs_refresh_layout);
        recyclerView = (DocRecyclerView) findViewSafely(getActivity(),rootView, R.id.daokehd_docs_rv);
        backBtn = findViewSafely(getActivity(),rootView, R.id.docs_back);
        hideView = findViewSafely(getActivity(),rootView, R.id.hide_view);
        operateBar = findViewSafely(getActivity(),rootView, R.id.docs_operate_bar);
        titleText = (TextView) findViewSafely(getActivity(),rootView, R.id.docs_title_txt);
        folderTitleText = (TextView) findViewSafely(getActivity(),rootView, R.id.docs_folder_title_txt);
        backFolderNameText = (TextView) findViewSafely(getActivity(),rootView, R.id.docs_back_folder_name);
        sortText = (TextView) findViewSafely(getActivity(),rootView, R.id.docs_sort_text);
        sortImg = (ImageView) findViewSafely(getActivity(),rootView, R.id.docs_sort_img);
        typeFilterText = (TextView) findViewSafely(getActivity(),rootView, R.id.docs_type_filter_text);
        typeFilterImg = (ImageView) findViewSafely(getActivity(),rootView, R.id.docs_type_filter_img);
        uploadBtn = findViewSafely(getActivity(),rootView, R.id.daokehd_upload_btn);
        searchInputArea = findViewSafely(getActivity(),rootView, R.id.daokehd_docs_search_input_area);
        selectedTopBar = findViewSafely(getActivity(),rootView, R.id.daokehd_docs_selected_operation_top_bar);
        selectedBottomBar = findViewSafely(getActivity(),rootView, R.id.daokehd_docs_selected_operation_botto_bar);
        deleteConfirmLayout = findViewSafely(getActivity(),rootView, R.id.daokehd_docs_delete_confir);
        inputCleanBtn = findViewSafely(getActivity(),rootView, R.id.daokehd_docs_input_clean);
        typeFilterBtn = findViewSafely(getActivity(),rootView, R.id.docs_type_filter_btn);
        sortBtn = findViewSafely(getActivity(),rootView, R.id.docs_sort_btn);
        formatBtn = findViewSafely(getActivity(),rootView, R.id.docs_format_btn);
        formatText = (TextView) findViewSafely(getActivity(),rootView, R.id.docs_format_btn_text);
        formatImg = (ImageView) findViewSafely(getActivity(),rootView, R.id.docs_format_btn_img);
        searchInput = (EditText) findViewSafely(getActivity(),rootView, R.id.daokehd_docs_search_input);
        selectAllText = (TextView) findViewSafely(getActivity(),rootView, R.id.daokehd_docs_select_all);
        selectedDeleteLayout = findViewSafely(getActivity(),rootView, R.id.daokehd_docs_selected_delete_layout);
        // Back, toolbar, selection-mode, delete-confirm and guide buttons go to four handlers that
        // branch on the clicked view id.
        ViewHelper.setOnClick(rootView, R.id.docs_back, this::onDocsBackClick);
        ViewHelper.setOnClick(rootView, R.id.hide_view, this::onViewClicked);
        ViewHelper.setOnClick(rootView, R.id.docs_sort_btn, this::onViewClicked);
        ViewHelper.setOnClick(rootView, R.id.docs_format_btn, this::onViewClicked);
        ViewHelper.setOnClick(rootView, R.id.docs_type_filter_btn, this::onViewClicked);
        ViewHelper.setOnClick(rootView, R.id.daokehd_upload_btn, this::onViewClicked);
        ViewHelper.setOnClick(rootView, R.id.docs_new_folder, this::onViewClicked);
        ViewHelper.setOnClick(rootView, R.id.daokehd_docs_search_btn, this::onViewClicked);
        ViewHelper.setOnClick(rootView, R.id.daokehd_docs_search_cancel, this::onViewClicked);
        ViewHelper.setOnClick(rootView, R.id.daokehd_docs_input_clean, this::onViewClicked);
        ViewHelper.setOnClick(rootView, R.id.daokehd_docs_select_more, this::onViewClicked);
        ViewHelper.setOnClick(rootView, R.id.daokehd_docs_selected_delete_layout, this::onSelectedClicked);
        ViewHelper.setOnClick(rootView, R.id.daokehd_docs_selected_copy_to, this::onSelectedClicked);
        ViewHelper.setOnClick(rootView, R.id.daokehd_docs_selected_move_to, this::onSelectedClicked);
        ViewHelper.setOnClick(rootView, R.id.daokehd_docs_selected_download, this::onSelectedClicked);
        ViewHelper.setOnClick(rootView, R.id.daokehd_docs_select_all, this::onSelectedClicked);
        ViewHelper.setOnClick(rootView, R.id.daokehd_docs_select_finish, this::onSelectedClicked);
        ViewHelper.setOnClick(rootView, R.id.daokehd_docs_delete_confir_text, this::onDocDeleteViewClicked);
        ViewHelper.setOnClick(rootView, R.id.daokehd_docs_delete_cancel_text, this::onDocDeleteViewClicked);
        ViewHelper.setOnClick(rootView, R.id.btn_docs_guide_got_it, this::onGuideGotItClicked);
        // initData needs all the fields above, because it attaches the adapter to recyclerView and
        // starts the first load.
        initData();
        return rootView;
    }

    private void onGuideGotItClicked(View view){
        // The guide is hidden by the id it has after inflation, and that id differs between the HD
        // and regular builds.
        ViewHelper.findView(rootView,Doc88Application.isHdBuild?R.id.docs_guide_layout_after_inflate_hd:R.id.docs_guide_layout_after_inflate).setVisibility(View.GONE);
    }

    /**
     * Takes effect only if set before showGuideIfNeeded runs, since the guide is inflated nowhere
     * else.
     */
    public void setShowGuide(boolean showGuide) {
        this.showGuide = showGuide;
    }

    public void showGuideIfNeeded(){
        // The ViewStub check means the guide inflates at most once; after inflate the stub leaves
        // the hierarchy and this lookup no longer finds a ViewStub.
        if(showGuide && ViewHelper.findView(rootView,Doc88Application.isHdBuild?R.id.docs_guide_layout_hd:R.id.docs_guide_layout) instanceof ViewStub) {// 应该显示引导
            ((ViewStub) ViewHelper.findView(rootView,Doc88Application.isHdBuild?R.id.docs_guide_layout_hd:R.id.docs_guide_layout)).inflate();
            // The got-it button exists only after inflation, so its click handler is bound again
            // here.
            ViewHelper.setOnClick(rootView, R.id.btn_docs_guide_got_it, this::onGuideGotItClicked);
            if (isAttached()) {
                if (ScreenUtils.hasNotchScreen(getActivity()) && rootView.findViewById(R.id.liuhai_top_bar_guide) != null) {//有刘海
                    rootView.findViewById(R.id.liuhai_top_bar_guide).setVisibility(View.VISIBLE);
                }
            }
            if (isAttached()) {
                View statusBarView = rootView.findViewById(R.id.status_bar_guide);
                if (statusBarView != null) {
                    ViewGroup.LayoutParams lp = statusBarView.getLayoutParams();
                    // The spacer in the guide overlay gets the real status bar height, so the
                    // guide lines up with the content beneath it.
                    lp.height = Doc88Application.getStatusBarHeight();
                    statusBarView.setLayoutParams(lp);
                }
            }
        }
    }

    private void initData() {
        // recentDao is used for rename syncing; removeRecentDocs and the local type filter fetch
        // their own DAO from the session helper.
        daoSession = DbSessionHelper.getSessionInstance();
        recentDao = daoSession.getDocumentRecordDao();
        showGuideIfNeeded();
        // setupListeners must run before the first load, because showDocs does nothing while
        // docAdapter is still null.
        setupListeners();
        // 初始加载根目录文档
        reloadCurrentFolder();
    }

    /**
     * Connects the adapter and layout manager to the list, pull-to-refresh to reloadAll, and the
     * search box to either a reload or an in-memory filter.
     */
    private void setupListeners() {
        setupAdapter();
        recyclerView.setAdapter(docAdapter);
        recyclerView.setLayoutManager(new WrapLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // 设置下拉刷新监听器
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // A pull-down refresh also drops the format filter, type filter and selection, not
                // only the listing.
                reloadAll();
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the box reloads the folder from the server rather than showing docList
                // again, so the list comes back in the current sort with no search applied.
                if (s.toString().length() == 0) {
                    // 清空搜索，重新加载文件夹
                    loadFiles(getCurrentFolderId());
                    recyclerView.setVisibility(View.VISIBLE);
                    inputCleanBtn.setVisibility(View.GONE);
                } else {
                    // Each keystroke filters the full docList again, not the previous result, so
                    // deleting characters widens the match.
                    searchDocs(s.toString());
                    inputCleanBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search action or a hardware Enter key runs the same search on the trimmed
                // text; any other editor action returns false and is handled elsewhere.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH) ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    hideSoftInputView();
                    String keyword = searchInput.getText().toString().trim();
                    if (keyword.length() == 0) {
                        loadFiles(getCurrentFolderId());
                    } else {
                        searchDocs(keyword);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Case-sensitive substring match on the name over the whole current folder, folders included;
     * for example "Plan" matches "Q3 Plan.pdf" but not "plan.docx".
     */
    private void searchDocs(String keyword) {
        List<DocItem> filterList = new ArrayList<>();
        for (DocItem item : docList) {
            if (item.getName().contains(keyword)) {
                filterList.add(item);
            }
        }
        // showDocs sets the placeholder again from the size of the same list, so both settings
        // agree.
        if (filterList.size() > 0) {
            hidePlaceholders(); // 有数据，隐藏占位视图
        } else {
            showNoDataMessage("没有搜索到相关内容"); // 无数据，显示占位视图
        }
        // showDocs also clears the selection, so typing in the search box unchecks all rows.
        showDocs(filterList);
    }

    /**
     * Resets the format filter, selection and type filter, including the type label, and then
     * reloads the current folder; sortMode and the folder path are kept.
     */
    private void reloadAll() {
        selectedFormats.clear();
        docAdapter.getSelectedItems().clear();
        updateSelectAllText(docAdapter.getSelectedItems());
        typeFilter = 0;
        typeFilterText.setText(getText(R.string.docs_type_filter_all));
        reloadCurrentFolder();
    }

    /**
     * Runs after every load attempt, successful or not. When docList is empty it uses connectivity
     * to tell an empty folder from a missing network, and in the offline case it shows a view
     * whose retry calls reloadAll.
     */
    private void onLoadFinished() {
        if (refreshLayout != null) {
            refreshLayout.finishRefresh();
        }
        if (docList.size() == 0) {
            // 无数据时，显示占位视图
            if (NetworkUtils.isNetworkConnected(Doc88Application.getAppctx())) {
                showNoData();
            } else {
                showDisconnectView(new ReconnectCallback() {
                    @Override
                    public void onRetry() {
                        reloadAll();
                    }
                });
            }
        } else {
            hidePlaceholders();
        }
        // Unlocks folder entry and back navigation, which were locked when the load began.
        isNavigating=false;
    }

    /**
     * One child-click handler covers the row and its info button: a document's info button opens a
     * bottom popup; any other tap toggles selection in select mode, enters a folder, or opens a
     * document.
     */
    private void setupAdapter() {
        docAdapter = new FileListAdapter2((BaseActivity) getActivity(), docList);
        docAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                final DocItem item = (DocItem) adapter.getItem(position);
                if (item == null) {
                    return;
                }
                // The info popup applies only to items that are not folders; the info button of a
                // folder falls through to the branch below and acts like a tap on the row.
                if (view.getId() == R.id.boxfile_ite_op_parent
                        && !"1".equals(item.getType())) {
                    // 点击的是文档
                    MobclickAgent.onEvent(getActivity(), "DAOKE_DOC_INFO_CLICK");
                    if (getActivity() != null) {
                        ((BaseActivity) getActivity()).showSelectOperation();
                        DocInfoSimplePopup popup = new DocInfoSimplePopup(getActivity(),
                                item,
                                position);
                        if (getActivity() != null) {
                            // Anchored at the bottom centre of the first child of the activity's
                            // content view.
                            popup.showAtLocation(((ViewGroup) getActivity().findViewById(android.R.id.content)).getChildAt(0),
                                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                        }
                        popup.setOpenListener(v -> {
                            if (!isAttached()) {
                                return;
                            }
                            MobclickAgent.onEvent(getActivity(), "DAOKE_DOC_INFO_OPEN_CLICK");
                            openDoc(item);
                        });
                        popup.setShareListener(v -> {

                        });
                        popup.setDeleteConfirmListener(v -> {
                            if (!isAttached()) {
                                return;
                            }
                            MobclickAgent.onEvent(getActivity(), "DAOKE_DOC_INFO_DELETE_CLICK");
                            // With no id there is nothing to send to the server, so the user is
                            // asked to refresh instead.
                            if (StringUtils.isNotEmpty(item.getId()))
                                deleteDoc(item.getId(), item.getP_code());
                            else
                                showToast("数据异常请刷新一下再试试");
                        });
                        popup.setRenameListener(v -> {
                            if (!isAttached()) {
                                return;
                            }
                            MobclickAgent.onEvent(getActivity(), "DAOKE_DOC_INFO_RENAME_CLICK");
                            // Only hands the row position to the adapter; the rename request
                            // itself is sent in onItemRename.
                            docAdapter.setPendingRenamePosition(position);
                        });
                        popup.setDismissListener(v -> {
                            ((BaseActivity) getActivity()).hideSelectOperation();
                        });
                    }
                } else {
                    if (docAdapter.isSelectMode()) {
                        toggleSelection(position, item);
                    } else {
                        if ("1".equals(item.getType())) {
                            // Both flags must be clear: with isLoadingDocs set, loadFiles would
                            // return early while the folder was still pushed, and isNavigating
                            // blocks a second tap until onLoadFinished.
                            if(!isNavigating && !isLoadingDocs) {// 防止请求返回前重复进入文件夹
                                isNavigating=true;
                                MobclickAgent.onEvent(getActivity(), "DAOKE_FOLDER_OPEN_CLICK");

                                // folderStack keeps the current folder at index 0 and its parent
                                // at index 1; the request starts before the push, and the labels
                                // below read the updated stack.
                                loadFiles(item.getId());
                                folderStack.add(0, item);
                                backBtn.setVisibility(View.VISIBLE);
                                folderTitleText.setVisibility(View.VISIBLE);
                                folderTitleText.setText(item.getName());
                                titleText.setVisibility(View.GONE);
                                uploadBtn.setVisibility(View.GONE);
                                // With a parent folder on the stack the back label shows that
                                // parent's name; at one level deep it shows the root label.
                                if (folderStack.size() > 1) {
                                    backFolderNameText.setText(folderStack.get(1).getName());
                                } else {
                                    backFolderNameText.setText("文档");
                                }
                            }
                        } else {
                            MobclickAgent.onEvent(getActivity(), "DAOKE_DOC_OPEN_CLICK");
                            openDoc(item);
                        }
                    }
                }
            }
        });
        docAdapter.setOnItemChildLongClickListener(new BaseQuickAdapter.OnItemChildLongClickListener() {
            @Override
            public boolean onItemChildLongClick(BaseQuickAdapter adapter, View view, int position) {
                // A long press always enters select mode and then toggles the pressed row, so a
                // long press on a row that is already selected deselects it.
                enterSelectMode();
                toggleSelection(position, (DocItem) adapter.getItem(position));
                return true;
            }
        });
        docAdapter.setOnItemActionListener(new FileListAdapter2.OnItemActionListener() {
            @Override
            public void onItemConfirm(DocItem docItem) {// 确定删除
                if("1".equals(docItem.getType())) {
                    MobclickAgent.onEvent(getActivity(), "DAOKE_FOLDER_DELETE_CLICK");
                }else{
                    MobclickAgent.onEvent(getActivity(), "DAOKE_DOC_DELETE_CLICK");
                }
                deleteDoc(docItem.getId(), docItem.getP_code());// 文件和文件夹的删除接口共用，这里只是区分记录
            }

            @Override
            public void onItemDelete(int position, DocItem docItem) {
                // The swiped row goes into the selection map so that confirmDelete, started from
                // the confirm layout, sends its id; if the user cancels outside select mode,
                // hideDeleteConfirm clears it again.
                docAdapter.getSelectedItems().put(docItem, position);
                showDeleteConfirm();
            }

            @Override
            public void onItemRename(String docName, int position) {
                // Looked up by position in the adapter's current data, which may be a filtered
                // subset of docList.
                DocItem currentItem = docAdapter.getItem(position);
                if (currentItem == null) {
                    ToastUtils.showToast(getActivity(), "数据异常，请刷新后重试");
                    return;
                }
                // The format is appended to the entered text; for example "report" with format
                // "pdf" becomes "report.pdf", and if that equals the current name no request is
                // sent.
                String renamedString = docName + "." + currentItem.getFormat();
                if ("1".equals(currentItem.getType())) {// 重命名文件夹
                    MobclickAgent.onEvent(getActivity(), "DAOKE_FOLDER_RENAME_CLICK");
                }else{
                    MobclickAgent.onEvent(getActivity(), "DAOKE_DOC_RENAME_CLICK");
                }
                if (currentItem.getName().equals(renamedString)) return;
                ApiManager.getInstance().updateBoxFile(currentItem.getId(), renamedString,
                        currentItem.getType(),
                        new ApiCallback<String>() {
                            @Override
                            public void onSuccess(String data) {
                                try {
                                    JSONObject json = new JSONObject(data);
                                    // Only result 0 counts as success; any other value only shows
                                    // the server's message below.
                                    int result = JsonHelper.getIntOrNegative(json, "result");
                                    if (result == 0) {// 重命名成功，重新加载当前文件夹
                                        if (folderStack.size() > 0) {
                                            DocItem docItem = folderStack.get(0);
                                            loadFiles(docItem.getId());
                                        } else {
                                            loadFiles("");
                                        }
                                        String newFileName = JsonHelper.getStringOrEmpty(json, "name");
                                        // Local recent-document records are updated only when the
                                        // server returns the new name.
                                        if (StringUtils.isNotEmpty(newFileName)) {
                                            // The record is built and emitted on the io thread;
                                            // because of observeOn, the database work in the
                                            // subscriber runs on the main thread.
                                            Disposable disposable=Observable.create(new ObservableOnSubscribe<DocumentRecord>() {
                                                @Override
                                                public void subscribe(ObservableEmitter<DocumentRecord> emitter) throws Exception {
                                                    DocumentRecord recent=new DocumentRecord();
                                                    recent.setLocalPathValue(currentItem.getId());
                                                    recent.setFileNameValue(currentItem.getName());
                                                    recent.setUserIdValue(Doc88Application.getCurrentUser().getUserId());
                                                    recent.setFileTitleValue(currentItem.getFormat());
                                                    recent.setFileExtensionValue(currentItem.getType());
                                                    recent.setMd5HashValue(currentItem.getMember_id());
                                                    recent.setParentIdValue(currentItem.getParent_id());
                                                    recent.setPaperCodeValue(currentItem.getP_code());//paper_code
                                                    recent.setCloudIdValue(currentItem.getCreate_time());
                                                    recent.setModifiedTimeValue(System.currentTimeMillis());
                                                    recent.setSourceTypeValue(3);
                                                    recent.setCoverUrlValue("");
                                                    if(currentItem.getP_pagecount()!=null&&currentItem.getP_pagecount().length()>0){
                                                        recent.setGenerateTypeValue(Integer.parseInt(currentItem.getP_pagecount()));
                                                    }else{
                                                        recent.setGenerateTypeValue(0);
                                                    }
                                                    if(currentItem.getP_file_size()!=null&&currentItem.getP_file_size().length()>0){
                                                        recent.setFileSizeValue(Long.parseLong(currentItem.getP_file_size()));
                                                    }else{
                                                        recent.setFileSizeValue(0L);
                                                    }
                                                    emitter.onNext(recent);
                                                    emitter.onComplete();
                                                }
                                            }).subscribeOn(Schedulers.io())
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe(documentRecord -> {
                                                        // Finds local records with the same paper code whose
                                                        // format contains the item's format, newest
                                                        // createTime first; for example, with three matches
                                                        // the newest is kept and the other two are deleted
                                                        // in one transaction.
                                                        List<DocumentRecord> deleteList=recentDao.queryBuilder().where(DocumentRecordDao.Properties.paperCode.eq(currentItem.getP_code()),
                                                                DocumentRecordDao.Properties.format.like("%"+currentItem.getFormat()+"%"))
                                                                .orderDesc(DocumentRecordDao.Properties.createTime).build().forCurrentThread().list();
                                                        DocumentRecord newRecord=null;
                                                        if(deleteList!=null&&deleteList.size()>0){
                                                            newRecord=deleteList.get(0);
                                                            if(deleteList.size()>1){// 只保留最新的一条，其余删除
                                                                deleteList.remove(0);
                                                                recentDao.deleteInTx(deleteList);
                                                            }
                                                        }
                                                        if (newRecord != null) {
                                                            // A record with an author value has its cloud link
                                                            // cleared rather than being renamed; any other
                                                            // record takes the new name, paper code and file id.
                                                            if (StringUtils.isNotEmpty(newRecord.getAuthorValue())) {
                                                                newRecord.setPaperCodeValue("");
                                                                newRecord.setFileIdValue("");
                                                                newRecord.setLocalPathValue("");
                                                            } else {
                                                                newRecord.setFileNameValue(newFileName);// 重命名
                                                                newRecord.setPaperCodeValue(currentItem.getP_code());
                                                                newRecord.setFileIdValue(currentItem.getId());
                                                            }
                                                            // Page count and size come from the list item, and
                                                            // an empty string is stored as 0.
                                                            if(StringUtils.isNotEmpty(currentItem.getP_pagecount())) {
                                                                newRecord.setGenerateTypeValue(Integer.parseInt(currentItem.getP_pagecount()));
                                                            }else{
                                                                newRecord.setGenerateTypeValue(0);
                                                            }
                                                            if(StringUtils.isNotEmpty(currentItem.getP_file_size())) {
                                                                newRecord.setFileSizeValue(Long.parseLong(currentItem.getP_file_size()));
                                                            }else{
                                                                newRecord.setFileSizeValue(0L);
                                                            }
                                                            newRecord.setModifiedTimeValue(System.currentTimeMillis());
                                                            recentDao.update(newRecord);
                                                            ArrayList<DocumentRecord> updates = new ArrayList<>();
                                                            updates.add(newRecord);
                                                            // Posts type 2 with the updated record so
                                                            // RecentDocsEvent subscribers can refresh that
                                                            // entry.
                                                            EventBus.getDefault().post(new RecentDocsEvent(2, updates));
                                                        }
                                                    });
                                            // Kept in the static container so onDestroy can
                                            // dispose it.
                                            disposables.add(disposable);
                                        }
                                    }
                                    // The server's message is shown whether or not the rename
                                    // succeeded; a parse failure above shows a generic error
                                    // instead.
                                    ToastUtils.showToast(getActivity(),
                                            JsonHelper.getStringOrEmpty(json, "message"));
                                } catch (Exception e) {
                                    ToastUtils.showToast(getActivity(), "操作失败，请重试");
                                }
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                ToastUtils.showToast(getActivity(),
                                        getString(R.string.network_error));
                            }
                        });
            }
        });
    }

    /**
     * The selection map goes from item to adapter position; a key that is present is removed and a
     * missing one is added, and the notify carries a payload so the adapter can partially rebind
     * that row.
     */
    private void toggleSelection(int position, DocItem item) {
        ArrayMap<DocItem, Integer> selectList = docAdapter.getSelectedItems();
        if (selectList.containsKey(item)) {
            selectList.remove(item);
        } else {
            selectList.put(item, position);
        }

        docAdapter.notifyItemChanged(position, "doc88");
        updateSelectAllText(docAdapter.getSelectedItems());
    }

    private void deleteDoc(String docId, String paperCode) {
        ApiManager.getInstance().deleteBoxFile(docId, new ApiCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    int result = JsonHelper.getIntOrNegative(json, "result");
                    // On success only this row is removed locally, with no reload of the folder,
                    // so scroll position and the active filter stay as they are.
                    if (result == 0) {// 删除成功
                        ToastUtils.showToast(getActivity(), "删除成功");
                        if (folderStack.size() > 0) {
                            DocItem folderItem = folderStack.get(0);
                        }
                        // The row is looked up in the shown list. When the id is not found,
                        // no row is removed.
                        int index = -1;
                        // Looks up the id among the rows shown; with no match, for example when
                        // the row is filtered out, no row changes but docList is still updated
                        // below.
                        for (int i = 0; i < docAdapter.getData().size(); i++) {
                            if (((DocItem) docAdapter.getData().get(i)).getId().equals(docId)) {
                                index = i;
                                break;
                            }
                        }
                        if (index >= 0) {
                            // The selection entry is removed first, so the select-all text below
                            // counts only rows that still exist.
                            docAdapter.getSelectedItems().remove(docAdapter.getItem(index));
                            docAdapter.remove(index);
                        }
                        // the full list behind a search or filter drops it too
                        for (int i = 0; i < docList.size(); i++) {
                            if (docId.equals(docList.get(i).getId())) {
                                docList.remove(i);
                                break;
                            }
                        }
                        docAdapter.refreshVisibleItems();
                        updateSelectAllText(docAdapter.getSelectedItems());
                        // Local records and the upload service get the single id, through the same
                        // calls that confirmDelete makes with a comma-joined list.
                        removeRecentDocs(docId);
                        notifyDocChanged(docId);// 通知上传服务，刷新缓存容量
                    } else {
                        ToastUtils.showToast(getActivity(), "删除失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showToast(getActivity(), "删除失败");
                }
            }

            @Override
            public void onFailure(Throwable t) {
                ToastUtils.showToast(getActivity(), "删除失败");
            }
        });
    }

    /**
     * Only one listing request runs at a time; a call made during a running request is dropped,
     * not queued. Every path below clears isLoadingDocs and then calls onLoadFinished, and with no
     * network a toast replaces the request.
     */
    public void loadFiles(String folderId) {
        if (isLoadingDocs) {
            return;
        }
        isLoadingDocs = true;
        // A null or empty id means the root folder, which the server addresses as "0".
        // getCurrentFolderId returns "" at the root, and callers passing it end up here.
        if (folderId == null || folderId.length() == 0) {
            folderId = "0";
        }
        // 检查网络
        if (NetworkUtils.isNetworkConnected(Doc88Application.getAppctx())) {
            // The response is Base64 text; it is decoded to a string and parsed into a new list
            // that replaces docList.
            ApiManager.getInstance().getBoxFiles(folderId, new ApiCallback<String>() {
                @Override
                public void onSuccess(String data) {
                    try {
                        String decodedData = new String(Base64Util.decode(data));
                        docList = DocumentParser.parseFolderItems(decodedData);
                        // doSortClick works on the field docList, so it must run after the
                        // assignment; sortFoldersFirst then keeps that order within the folders
                        // and within the files.
                        doSortClick();
                        docList = sortFoldersFirst(docList);
                        showDocs(docList);
                    } catch (Exception e) {
                        e.printStackTrace();
                        docList = new ArrayList<>();
                        showDocs(docList);
                    } finally {
                        // Runs after both success and the caught failure, so the loading flag is
                        // cleared after every reply.
                        isLoadingDocs = false;
                        onLoadFinished();
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    t.printStackTrace();
                    isLoadingDocs = false;
                    onLoadFinished();
                }
            });
        } else {
            isLoadingDocs = false;
            ToastUtils.showToast(getActivity(), "请检查网络");
            onLoadFinished();
        }
    }

    // 按顺序把文件夹往上面放
    public static List<DocItem> sortFoldersFirst(List<DocItem> docItems) {
        // Two passes keep the incoming order within each group; for example [file A, folder B,
        // file C, folder D] becomes [B, D, A, C]. Items whose type is neither "1" nor "2" are not
        // copied.
        List<DocItem> foldersOnly = new ArrayList<>();
        // 添加所有文件夹
        for (DocItem item : docItems) {
            if (isFolder(item)) {
                foldersOnly.add(item);
            }
        }
        //添加所有文件
        for (DocItem item : docItems) {
            if (isFile(item)) {
                foldersOnly.add(item);
            }
        }
        return foldersOnly;
    }

    /**
     * Keeps only type "2" items in their existing order; sortByPageCount uses it together with
     * filterFolders to sort the two groups apart.
     */
    public List<DocItem> filterFiles(List<DocItem> docItems) {
        List<DocItem> fileList = new ArrayList<>();
        for (DocItem item : docItems) {
            if (isFile(item)) {
                fileList.add(item);
            }
        }
        return fileList;
    }

    public List<DocItem> filterFolders(List<DocItem> docItems) {
        List<DocItem> folderList = new ArrayList<>();
        for (DocItem item : docItems) {
            if (isFolder(item)) {
                folderList.add(item);
            }
        }
        return folderList;
    }

    /**
     * Throughout this class "2" marks a file and "1" a folder, but filterByType treats anything
     * other than "1" as a document.
     */
    public static boolean isFile(DocItem docItem) {
        return "2".equals(docItem.getType());
    }

    public static boolean isFolder(DocItem docItem) {
        return "1".equals(docItem.getType());
    }
    // 按时间排序

    private void sortByTime() {
        if (isTimeAsc) {
            // create_time is parsed as a long on every comparison; in ascending order "1600" comes
            // before "1700".
            Collections.sort(docList, (doc1, doc2) -> {
                if (Long.parseLong(doc1.getCreate_time()) > Long.parseLong(doc2.getCreate_time())) {
                    return 1;
                } else if (Long.parseLong(doc1.getCreate_time()) < Long.parseLong(doc2.getCreate_time())) {
                    return -1;
                } else {
                    return 0;
                }
            });
        } else {
            // The same comparison with the signs reversed puts the newest first, and items with
            // equal times keep their order because Collections.sort is stable.
            Collections.sort(docList, (doc1, doc2) -> {
                if (Long.parseLong(doc1.getCreate_time()) > Long.parseLong(doc2.getCreate_time())) {
                    return -1;
                } else if (Long.parseLong(doc1.getCreate_time()) < Long.parseLong(doc2.getCreate_time())) {
                    return 1;
                } else {
                    return 0;
                }
            });
        }
    }

    // 按顺序或倒顺排列

    private void sortByName() {
        // Comparison ignores case, so "apple" sorts beside "Apple" rather than after every
        // upper-case name.
        if (isNameAsc) {
            Collections.sort(docList, (doc1, doc2) ->
                    doc1.getName().compareToIgnoreCase(doc2.getName()));
        } else {
            Collections.sort(docList, ((doc1, doc2) ->
                    doc2.getName().compareToIgnoreCase(doc1.getName())));
        }
    }

    private void sortByPageCount() {
        // Files and folders are split so that page counts sort only the files; folders always go
        // first, in ascending name order whatever the direction.
        List<DocItem> fileList = filterFiles(docList);
        List<DocItem> folderList = filterFolders(docList);
        Collections.sort(folderList, ((doc1, doc2) ->
                doc1.getName().compareToIgnoreCase(doc2.getName())));// 文件夹按名称排序
        if (isPageAsc) {
            // A null or empty page count counts as 0; for example "12", "" and "3" give 0, 3, 12
            // ascending and 12, 3, 0 descending.
            Collections.sort(fileList, ((doc1, doc2) -> {// 页数从小到大排序
                String count1 = doc1.getP_pagecount();
                String count2 = doc2.getP_pagecount();
                int value1 = 0, value2 = 0;
                if (count1 != null && count1.length() > 0) {
                    value1 = Integer.parseInt(doc1.getP_pagecount());
                }
                if (count2 != null && count2.length() > 0) {
                    value2 = Integer.parseInt(doc2.getP_pagecount());
                }
                return value1 - value2;
            }));
        } else {
            Collections.sort(fileList, ((doc1, doc2) -> {// 页数从大到小排序
                String count1 = doc1.getP_pagecount();
                String count2 = doc2.getP_pagecount();
                int value1 = 0, value2 = 0;
                if (count1 != null && count1.length() > 0) {
                    value1 = Integer.parseInt(doc1.getP_pagecount());
                }
                if (count2 != null && count2.length() > 0) {
                    value2 = Integer.parseInt(doc2.getP_pagecount());
                }
                return value2 - value1;
            }));
        }
        folderList.addAll(fileList);
        // docList is replaced with a new list here, while the time and name sorts reorder it in
        // place.
        docList = folderList;
    }

    /**
     * Loads the folder at index 0 of folderStack, or the root "0" when the stack is empty.
     */
    public void reloadCurrentFolder() {
        if (folderStack.size() > 0) {
            DocItem docItem = folderStack.get(0);
            loadFiles(docItem.getId());
        } else {
            loadFiles("0");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * An empty list, a list holding "", or ten or more formats shows everything. Otherwise an item
     * passes when its lower-cased format is in the list, so ["pdf"] keeps "PDF" items. The list is
     * built from docList, so any search or type filter shown before is replaced.
     */
    public void filterByFormat(List<String> list) {
        List<DocItem> filterList = new ArrayList<DocItem>();
        if (list.size() == 0 || list.contains("") || list.size() >= 10) {
            filterList = docList;
        } else {
            for (DocItem item : docList) {
                if (list.contains(item.getFormat().toLowerCase())) {
                    filterList.add(item);
                }
            }
        }
        showDocs(filterList);
    }

    /**
     * Every list shown goes through here: the selection is cleared, the adapter takes the list as
     * both its data and its data list, and the placeholder follows the list size. Before
     * setupAdapter has run it does nothing.
     */
    private void showDocs(List<DocItem> filterList) {
        if (docAdapter != null) {
            docAdapter.getSelectedItems().clear();
            docAdapter.setNewData(filterList);
            docAdapter.setDataList(filterList);
            docAdapter.refreshVisibleItems();
            updateSelectAllText(docAdapter.getSelectedItems());
            // 无数据显示占位视图
            if (filterList.size() == 0) {
                showNoData();
            } else {
                hidePlaceholders();
            }
        }
    }

    /**
     * Guarded like folder entry, so a back press during a load is ignored. More than one level
     * deep it goes up to the parent; one level deep it restores the root title, hides back, shows
     * upload and reloads the root.
     */
    public void onDocsBackClick(View view) {
        if(!isNavigating && !isLoadingDocs) {
            isNavigating=true;
            if(folderStack.size()>1) {
                // 退到上一层文件夹
                folderStack.remove(0);
                // After the removal, index 0 is the folder being returned to, and index 1, when
                // present, is its parent.
                DocItem backItem = folderStack.get(0);
                loadFiles(backItem.getId());
                folderTitleText.setVisibility(View.VISIBLE);
                folderTitleText.setText(backItem.getName());
                titleText.setVisibility(View.GONE);
                if (folderStack.size() == 1) {
                    // 上一级是主目录
                    backFolderNameText.setText("文档");
                } else {
                    // 设置上一级文件夹名称
                    backFolderNameText.setText(folderStack.get(1).getName());
                }
            }else {
                folderTitleText.setVisibility(View.GONE);
                folderTitleText.setText("");
                titleText.setVisibility(View.VISIBLE);
                titleText.setText("稻壳盒子");
                // The stack must be empty before reloadCurrentFolder so that it loads the root
                // "0".
                folderStack.remove(0);
                backBtn.setVisibility(View.GONE);
                uploadBtn.setVisibility(View.VISIBLE);
                reloadCurrentFolder();
                refreshLayout.setEnabled(true);
            }
        }
    }

    /**
     * One handler for the search, select, sort, format, type, upload and new-folder buttons,
     * branching on the view id.
     */
    public void onViewClicked(View view) {
        if (view.getId() == R.id.daokehd_docs_search_btn) {
            // 打开搜索输入框
            MobclickAgent.onEvent(getActivity(), "DAOKE_SEARCH_CLICK");
            showSearch();
        } else if (view.getId() == R.id.hide_view) {
            hideDeleteConfirm();
        } else if (view.getId() == R.id.daokehd_docs_search_cancel) {
            hideSearch();
        } else if (view.getId() == R.id.daokehd_docs_input_clean) {
            inputCleanBtn.setVisibility(View.GONE);
            searchInput.setText("");
        } else if (view.getId() == R.id.daokehd_docs_select_more) {
            MobclickAgent.onEvent(getActivity(), "DAOKE_SELECT_CLICK");
            enterSelectMode();
        } else if (view.getId() == R.id.docs_sort_btn) {
            if (isAdded() && getActivity() != null) {
                // The sort label turns blue with an up arrow while the popup is open, and the
                // dismiss callback below turns it gray again.
                sortText.setTextColor(ContextCompat.getColor(getActivity(), R.color.daoke_color));
                sortImg.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.icon_arrow_up_blue));
                sortPopup = new SortPopupWindow(getActivity());
                sortPopup.selectSortType(sortMode);
                sortPopup.setDismissCallback(v -> {// 弹窗消失时恢复字体颜色
                    ((BaseActivity) getActivity()).hideSelectOperation();
                    sortText.setTextColor(ContextCompat.getColor(getActivity(), R.color.doc88_gray_66));
                    sortImg.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.icon_arrow_down_gray));
                });
                // A menu choice goes to onSortMenuClick, which marks the new mode on the popup
                // saved in sortPopup.
                sortPopup.setOnSortListener(this::onSortMenuClick);
                sortPopup.showAsDropDown(sortBtn);
            }
        } else if (view.getId() == R.id.docs_format_btn) {
            MobclickAgent.onEvent(getActivity(), "DAOKE_FORMAT_FILTER_CLICK");
            if (isAdded() && getActivity() != null) {
                FormatFilterPopup formatFilterPopup = new FormatFilterPopup(getActivity());
                // The popup receives the last applied formats only when there are some.
                if (selectedFormats.size() > 0) { // 已经有被选中的格式时传给弹窗
                    formatFilterPopup.setSelectedFormats(selectedFormats);
                }
                formatFilterPopup.setFormatFilter(list -> { // 定义格式筛选回调
                    selectedFormats.clear();
                    selectedFormats.addAll(list);
                    // The chosen formats are saved and applied at once; the label colour is reset
                    // in this callback rather than on dismiss.
                    filterByFormat(list);
                    formatText.setTextColor(ContextCompat.getColor(getActivity(), R.color.doc88_gray_66));
                    formatImg.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.icon_arrow_down_gray));
                    ((BaseActivity) getActivity()).hideSelectOperation();
                });
                if (getActivity() != null) {
                    formatFilterPopup.showAsDropDown(formatBtn);
                    formatText.setTextColor(ContextCompat.getColor(getActivity(), R.color.daoke_color));
                    formatImg.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.icon_arrow_up_blue));
                }
            }
        } else if (view.getId() == R.id.docs_type_filter_btn) {
            if (isAdded() && getActivity() != null) {
                typeFilterText.setTextColor(ContextCompat.getColor(getActivity(), R.color.daoke_color));
                typeFilterImg.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.icon_arrow_up_blue));
                DocTypeFilterPopup popup = new DocTypeFilterPopup(getActivity());
                popup.setSelectedType(typeFilter);
                popup.setDismissListener(v -> {// 弹窗消失时恢复字体颜色
                    ((BaseActivity) getActivity()).hideSelectOperation();
                    typeFilterText.setTextColor(ContextCompat.getColor(getActivity(), R.color.doc88_gray_66));
                    typeFilterImg.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.icon_arrow_down_gray));
                });
                // Each choice stores its code in typeFilter, applies filterByType and updates the
                // label, which shows that choice until reloadAll resets it.
                popup.setTypeChangeListener(new DocTypeFilterPopup.OnTypeChangeListener() {

                    @Override
                    public void onAllSelected() {
                        typeFilter = 0;
                        filterByType(0);
                        typeFilterText.setText(getText(R.string.docs_type_filter_all));
                    }

                    @Override
                    public void onCloudSelected() {
                        typeFilter = 1;
                        filterByType(1);
                        typeFilterText.setText(getText(R.string.docs_type_filter_cloud));
                    }

                    @Override
                    public void onLocalSelected() {
                        typeFilter = 2;
                        filterByType(2);
                        typeFilterText.setText(getText(R.string.docs_type_filter_local));
                    }
                });
                // The type popup is anchored under the sort button, not under its own button.
                popup.showAsDropDown(sortBtn);
            }
        } else if (view.getId() == R.id.daokehd_upload_btn) {
            // Returns when detached or when requestPermission() returns true; request code 107
            // goes through the hosting activity, because startActivityForResult is called on it.
            if (isNotAttached() || requestPermission()) {
                return;
            }
            MobclickAgent.onEvent(getActivity(), "DAOKE_UPLOAD_CLICK");
            Intent waitingIntent = new Intent(getActivity(), UploadWaitingListActivity.class);
            if (getActivity() != null) {
                getActivity().startActivityForResult(waitingIntent, 107);
            }
        } else if (view.getId() == R.id.docs_new_folder) {
            MobclickAgent.onEvent(getActivity(), "DAOKE_FOLDER_CREATE_CLICK");
            InputDialog.Builder inputDialog = new InputDialog.Builder(getActivity());
            inputDialog.setTitle("新建云文件夹")
                    // 设置第一个按钮
                    .setPositiveButton("确定", (dialog, which, folderName) -> {
                        createFolder(folderName);
                        dialog.dismiss();
                    })
                    // 设置第二个按钮（取消）
                    .setNegativeButton("取消", ((dialog, which) -> {
                        dialog.dismiss();
                    }));
            inputDialog.create().show();
        }
    }

    /**
     * Builds a new list from docList, with 0 for all, 1 for cloud and 2 for local, and shows it;
     * any search or format filter shown before is replaced.
     */
    public void filterByType(int type) {
        List<DocItem> list = new ArrayList<>();
        switch (type) {
            case 0:
                MobclickAgent.onEvent(getActivity(), "DAOKE_FILTER_FRO_ALL_CLICK");
                list.addAll(docList);
                showDocs(list);
                break;
            case 1:
                MobclickAgent.onEvent(getActivity(), "DAOKE_FILTER_FRO_CLOUD_CLICK");
                for (DocItem item : docList) {
                    // Cloud means an item that is not a folder and has a non-empty paper code.
                    if (!item.getType().equals("1") && item.getP_code() != null && item.getP_code().length() > 0) {
                        list.add(item);
                    }
                }
                showDocs(list);
                break;
            case 2:
                MobclickAgent.onEvent(getActivity(), "DAOKE_FILTER_FRO_LOCAL_CLICK");
                // The local filter queries the database, so it runs on the io thread and shows its
                // result on the main thread.
                Observable.fromArray(docList)
                        .flatMap(new Function<List<DocItem>, ObservableSource<?>>() {
                            @Override
                            public ObservableSource<?> apply(List<DocItem> items) throws Exception {
                                List<DocItem> notFolders = new ArrayList<>();
                                for (DocItem item : items) {
                                    if (!item.getType().equals("1")) {
                                        notFolders.add(item);
                                    }
                                }
                                return Observable.fromArray(notFolders);
                            }
                        })// 获取没有文件夹的文件列表
                        .flatMap(o -> {
                            // Walks the field docList and keeps items with a paper code for which
                            // a local record exists with the same paper code, a non-empty file
                            // path and a format containing the item's format. When unique finds
                            // more than one row it throws; the error is printed and that item is
                            // skipped.
                            for (DocItem item : docList) {
                                if (item.getP_code() != null && item.getP_code().length() != 0) {// 文档是网络的
                                    DocumentRecord cursor = null;
                                    try {
                                        cursor = DbSessionHelper.getSessionInstance()
                                                .getDocumentRecordDao()
                                                .queryBuilder()// 根据paperCode和格式查询一条离线数据是否存在
                                                .where(DocumentRecordDao.Properties.paperCode.eq(item.getP_code()),
                                                        DocumentRecordDao.Properties.filePath.isNotNull(),
                                                        DocumentRecordDao.Properties.filePath.notEq(""),
                                                        DocumentRecordDao.Properties.format.like("%" + item.getFormat() + "%"))
                                                .unique();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (cursor != null) {
                                        list.add(item);
                                    }
                                }
                            }
                            return Observable.fromArray(list);
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<List<DocItem>>() {
                            @Override
                            public void accept(List<DocItem> items) throws Exception {
                                showDocs(items);
                            }
                        });
                break;
        }
    }

    /**
     * Hides the operation bar, shows the input area and turns off row swiping until hideSearch
     * turns it back on.
     */
    private void showSearch() {
        hideOperateBar();
        searchInputArea.setVisibility(View.VISIBLE);
        docAdapter.setCanSwipe(false);
    }

    /**
     * Closing search shows the full docList again without reloading, and leaves the text in the
     * box as it is.
     */
    private void hideSearch() {
        hideSoftInputView();
        searchInputArea.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        showOperateBar();
        showDocs(docList);
        docAdapter.setCanSwipe(true);
    }

    private void hideOperateBar() {
        operateBar.setVisibility(View.GONE);
    }

    private void showOperateBar() {
        operateBar.setVisibility(View.VISIBLE);
    }

    /**
     * Every selection-mode button lands here; once the fragment is detached nothing happens.
     */
    public void onSelectedClicked(View view) {
        if (isNotAttached()) {
            return;
        }
        ArrayMap<DocItem, Integer> selectList = docAdapter.getSelectedItems();
        int viewId = view.getId();
        if (viewId == R.id.daokehd_docs_selected_delete_layout) {
            if (selectList.size() > 0) {
                showDeleteConfirm();
            } else {
                ToastUtils.showToast(getContext(), "请选择需要删除的文档");
            }
        } else if (viewId == R.id.daokehd_docs_select_all) {
            // ArrayMap.containsAll checks keys, so this asks whether every shown row is selected;
            // if so the selection is cleared, otherwise every row is selected with its position.
            if (selectList.containsAll(docAdapter.getData())) {
                selectList.clear();
            } else {
                selectList.clear();
                for (int i = 0; i < docAdapter.getData().size(); i++) {
                    selectList.put((DocItem) docAdapter.getData().get(i), i);
                }
            }
            updateSelectAllText(selectList);
            docAdapter.notifyDataSetChanged();
        } else if (viewId == R.id.daokehd_docs_select_finish) {
            exitSelectMode();
        } else if (viewId == R.id.daokehd_docs_selected_move_to) {
            // Move and copy pass the comma-joined ids to the folder picker, with ACTION_MOVE or
            // ACTION_COPY as the intent action.
            Intent moveIntent = new Intent(getActivity(), DirSelectActivity.class);
            moveIntent.setAction("ACTION_MOVE");
            moveIntent.putExtra("OPERATION_IDS", getSelectedIds());
            startActivity(moveIntent);
        } else if (viewId == R.id.daokehd_docs_selected_copy_to) {
            Intent copyIntent = new Intent(getActivity(), DirSelectActivity.class);
            copyIntent.setAction("ACTION_COPY");
            copyIntent.putExtra("OPERATION_IDS", getSelectedIds());
            startActivity(copyIntent);
        } else if (viewId == R.id.daokehd_docs_selected_download) {
        }
    }

    public void onDocDeleteViewClicked(View view) {
        if (view.getId() == R.id.daokehd_docs_delete_confir_text) {
            confirmDelete();
        } else if (view.getId() == R.id.daokehd_docs_delete_cancel_text) {
            hideDeleteConfirm();
        }
    }

    /**
     * Shows the select-all text unless every shown row is selected; for example 3 of 5 selected
     * keeps select all, 5 of 5 shows cancel, and with no rows it shows select all.
     */
    private void updateSelectAllText(ArrayMap<DocItem, Integer> selectList) {
        if (selectList.size() == 0 || selectList.size() < docAdapter.getData().size()) {
            selectAllText.setText("全选");
        } else {
            selectAllText.setText("取消全选");
        }
    }

    /**
     * Sends every selected id in one request and hides the confirm layout at once, without waiting
     * for the reply; the ids must be read before the selection is cleared.
     */
    public void confirmDelete() {
        final String ids = getSelectedIds();
        if (StringUtils.isEmpty(ids)) {
            return;
        }
        docAdapter.getSelectedItems().clear();
        docAdapter.notifyDataSetChanged();
        updateSelectAllText(docAdapter.getSelectedItems());

        ApiManager.getInstance().deleteBoxFile(ids.toString(), new ApiCallback<String>() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject json = new JSONObject(data);
                    final int result = JsonHelper.getIntOrNegative(json, "result");
                    // On success the whole folder reloads, unlike deleteDoc, which removes a
                    // single row; at the root "" reaches loadFiles and becomes "0".
                    if (result == 0) {// 成功了，刷新列表
                        if (folderStack.size() > 0) {
                            DocItem docItem = folderStack.get(0);
                            loadFiles(docItem.getId());
                        } else {
                            loadFiles("");
                        }
                        removeRecentDocs(ids);// 删除数据库中ids对应的记录
                        notifyDocChanged(ids);// 通知上传服务，刷新缓存容量
                    }
                    ToastUtils.showToast(getActivity(), JsonHelper.getStringOrEmpty(json, "message"));
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.showToast(getActivity(), "操作失败，请重试");
                }
            }

            @Override
            public void onFailure(Throwable t) {
                ToastUtils.showToast(getActivity(), getString(R.string.network_error));
            }
        });
        hideDeleteConfirm();
    }

    /**
     * Joins the selected ids with commas, for example "11,42"; with more than 600 selected it
     * shows a toast, hides the confirm layout and returns null.
     */
    private String getSelectedIds() {
        // 拼接选中文档的ids
        StringBuffer ids = new StringBuffer();

        if (docAdapter.getSelectedItems().size() > 600) {
            if (isAdded() && getActivity() != null) {
                ToastUtils.showToast(getActivity(), "您操作的文件过多，请勿超过600条");
            }
            hideDeleteConfirm();
            return null;
        }
        for (DocItem item : docAdapter.getSelectedItems().keySet()) {
            if (ids.length() > 0) {
                ids.append(",");
            }
            ids.append(item.getId());
        }
        return ids.toString();
    }

    /**
     * Binds the upload service through the application and, once it is ready, passes the id string
     * to removeFilesByPaths; skipped when detached.
     */
    private void notifyDocChanged(String folderId) {
        if (isNotAttached()) {
            return;
        }
        Doc88Application.bindUploadService(getActivity().getApplication(), new Doc88Application.UploadServiceCallback() {
            @Override
            public void onReady(UploadService service) {
                service.removeFilesByPaths(folderId);
            }
        });
    }

    /**
     * On the io thread, each piece from StringUtils.split has its matching file-id records cleared
     * or deleted. Completion is emitted only when at least one record matched, and only then does
     * the bookshelf refresh on the main thread.
     */
    private void removeRecentDocs(String ids) {
        Disposable disposable = Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> e) throws Exception {
                DocumentRecordDao recentDao = DbSessionHelper.getSessionInstance().getDocumentRecordDao();
                String[] id_list = StringUtils.split(ids);
                int deleteTotal = 0;
                for (String id : id_list) {
                    List<DocumentRecord> list = recentDao.queryBuilder().where(DocumentRecordDao.Properties.fileId.eq(id)).orderDesc(DocumentRecordDao.Properties.openTime).build().forCurrentThread().list();
                    if (list == null || list.size() == 0) {
                        continue;
                    }
                    deleteTotal += list.size();
                    for (DocumentRecord vo : list) {
                        // A record with an author value is kept but loses its local path, file id
                        // and paper code, unless its remote url value equals "xdf" ignoring case,
                        // in which case it stays unchanged; any other record is deleted.
                        if (StringUtils.isNotEmpty(vo.getAuthorValue())) {
                            // 有作者信息的记录只清空关联字段，不删除
                            if (!vo.getRemoteUrlValue().equalsIgnoreCase("xdf")) {
                                vo.setLocalPathValue("");
                                vo.setFileIdValue("");
                                vo.setPaperCodeValue("");
                                recentDao.update(vo);
                            }
                        } else {
                            recentDao.delete(vo);
                        }
                    }
                }
                // With no match the stream neither completes nor errors, so the bookshelf is not
                // refreshed.
                if (deleteTotal > 0) {
                    e.onComplete();
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                    }, e -> {
                    },
                        () -> BookshelfFragment.getInstance().refreshData());
        disposables.add(disposable);
    }

    /**
     * Replaces the operation bar with the selection bars and puts the adapter into select mode;
     * the selection map stays as it is.
     */
    private void enterSelectMode() {
        hideOperateBar();
        selectedTopBar.setVisibility(View.VISIBLE);
        selectedBottomBar.setVisibility(View.VISIBLE);
        docAdapter.setSelectMode(true);
    }

    /**
     * Undoes enterSelectMode; the selection map is not cleared here, only the select-all text is
     * refreshed.
     */
    private void exitSelectMode() {
        selectedTopBar.setVisibility(View.GONE);
        selectedBottomBar.setVisibility(View.GONE);
        showOperateBar();
        docAdapter.setSelectMode(false);
        updateSelectAllText(docAdapter.getSelectedItems());
    }

    /**
     * hide_view covers the list while the confirm layout is up, and tapping it cancels through
     * hideDeleteConfirm.
     */
    public void showDeleteConfirm() {
        hideView.setVisibility(View.VISIBLE);
        deleteConfirmLayout.setVisibility(View.VISIBLE);
    }

    public void hideDeleteConfirm() {
        hideView.setVisibility(View.GONE);
        deleteConfirmLayout.setVisibility(View.GONE);
        if (!docAdapter.isSelectMode()) {// 如果没有在选择模式，长按之后需要把数据项清空
            if (docAdapter.getSelectedItems().size() > 0) {
                docAdapter.getSelectedItems().clear();
            }
        }
    }

    /**
     * Sets a direction flag from sortMode, then sorts docList in place or, for page count,
     * replaces it; a value outside 0 to 5 keeps the parsed order.
     */
    private void doSortClick() {
        // 排序
        switch (sortMode) {
            case 0:// 按时间降序
                isTimeAsc = false;
                sortByTime();
                break;
            case 1:// 按时间升序
                isTimeAsc = true;
                sortByTime();
                break;
            case 2:// 按名称降序
                isNameAsc = false;
                sortByName();
                break;
            case 3:// 按名称升序
                isNameAsc = true;
                sortByName();
                break;
            case 4:// 按页数从大到小排序
                isPageAsc = false;
                sortByPageCount();
                break;
            case 5:// 按页数从小到大排序
                isPageAsc = true;
                sortByPageCount();
                break;
        }
    }

    // 排序菜单点击事件
    public void onSortMenuClick(View view) {
        if (view.getId() == R.id.daokehd_docs_sort_by_date) {
            MobclickAgent.onEvent(getActivity(), "DAOKE_FILTER_TIME_CLICK");
            // 按时间排序
            sortText.setText(getText(R.string.docs_sort_time));
            // Tapping the active criterion reverses it, because the flag was set by the last
            // doSortClick: after a newest-first load (mode 0, isTimeAsc false) a time tap picks
            // mode 1, oldest first. Name and page flags start false, so their first tap gives
            // ascending, modes 3 and 5.
            if (isTimeAsc) {
                sortMode = 0;
            } else {
                sortMode = 1;
            }
        } else if (view.getId() == R.id.daokehd_docs_sort_by_ci) {
            MobclickAgent.onEvent(getActivity(), "DAOKE_FILTER_YINXU_CLICK");
            // 按字典排序
            sortText.setText(getText(R.string.docs_sort_pinyin));
            if (isNameAsc) {
                sortMode = 2;
            } else {
                sortMode = 3;
            }
        } else if (view.getId() == R.id.daokehd_docs_sort_by_page) {
            MobclickAgent.onEvent(getActivity(), "DAOKE_FILTER_PAGENUMBER_CLICK");
            // 按页数排序
            sortText.setText(getText(R.string.docs_sort_page_number));
            if (isPageAsc) {
                sortMode = 4;
            } else {
                sortMode = 5;
            }
        }
        // The new order takes effect through a server reload of the current folder rather than a
        // re-sort of docList; both branches load folderStack index 0, or the root when the stack
        // is empty.
        sortPopup.selectSortType(sortMode);
        if (folderStack.size() == 0) {
            reloadCurrentFolder();
        } else {
            DocItem docItem = folderStack.get(0);
            loadFiles(docItem.getId());
        }
    }

    // 新建文件夹
    private void createFolder(String folderName) {
        // getCurrentFolderId gives "" at the root; on success the shared instance reloads, and on
        // failure nothing happens.
        ApiManager.getInstance().insertBoxDir(folderName.trim(), getCurrentFolderId(), new ApiCallback<String>() {
            @Override
            public void onSuccess(String data) {
                CloudDocsFragment.getInstance().reloadCurrentFolder();
            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    /**
     * Returns "" at the root, which loadFiles turns into "0".
     */
    private String getCurrentFolderId() {
        if (folderStack.size() > 0) {
            DocItem docItem = folderStack.get(0);
            return docItem.getId();
        }
        return "";
    }

    private void openDoc(DocItem docItem) {
        if (!isAttached()) {
            return;
        }
        // Passes 5, the item and the hosting activity to DocumentOpenListener; nothing happens
        // once detached.
        DocumentOpenListener.openDocument(5, docItem,
                (BaseActivity) getActivity());
    }

    /**
     * Type 1 reloads, type 5 leaves select mode and then reloads, and other types are ignored.
     */
    @Subscribe
    public void onOperationEvent(DocsChangeEvent event) {
        switch (event.getType()) {
            case 1:
                reloadAll();
                break;
            case 5:
                exitSelectMode();
                reloadAll();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // clear disposes every subscription added so far and keeps the container usable, which
        // matters because it is static and shared.
        disposables.clear();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Inside a folder the key goes up one level and is consumed; at the root it returns false so
     * the caller can handle it.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (folderStack != null && folderStack.size() > 0) {
            onDocsBackClick(null);
            return true;
        }
        return false;
    }

    public void onTabSelected(int tabIndex) {

    }
}
