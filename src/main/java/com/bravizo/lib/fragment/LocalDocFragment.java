/*
 * Shows the folders and files under the app's storage root as a browsable list, and lets the user
 * open folders and pick files to upload. loadDir clears the list and the selection, then reads and
 * filters one directory on an IO thread. Back on the main thread it turns each entry into a
 * DownloadTask (author "1" for folders), refreshes the adapter, scrolls back to the folder just
 * left, and rebuilds the breadcrumb bar. showPathBar rebuilds pathStack next to the breadcrumb
 * views, and goUp pops that stack to reach the parent. The file size limit is checked when an item
 * is selected, and the add button passes control to the host activity only when the selection is
 * non-empty.
 */
package com.bravizo.lib.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.bravizo.doc88lib.AppConfig;
import com.bravizo.doc88lib.manager.WrapLinearLayoutManager;
import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.doc88lib.util.FileUtils2;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.lib.R;
import com.bravizo.lib.activity.UploadWaitingListActivity;
import com.bravizo.lib.adapter.ChooseUploadDocAdapter2;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.model.db.DownloadTask;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocalDocFragment extends PlaceholderFragment {

    /**
     * Created lazily by getInstance, but onCreate overwrites it with each instance the system
     * creates, so getInstance returns the latest one until clearInstance resets it.
     */
    private static LocalDocFragment instance;
    private View rootView;
    /**
     * Static, so it is shared by every instance; onDestroy clears it, which disposes any directory
     * load still pending, whichever instance started it.
     */
    private static CompositeDisposable disposables = new CompositeDisposable();
    private RecyclerView recyclerView;
    private WrapLinearLayoutManager layoutManager;
    /**
     * The same list object is given to the adapter in initViews and again through setNewData;
     * loadDir empties and refills it in place.
     */
    private List<DownloadTask> allItems = new ArrayList<>();
    /**
     * Shared with the adapter so it can draw checked rows; getSelectedItems hands out this live
     * list, not a copy.
     */
    private ArrayList<DownloadTask> selectedItems = new ArrayList<>();
    private ChooseUploadDocAdapter2 adapter;
    private TextView addButton;
    private LinearLayout pathLayout;
    /**
     * Index 0 is always the storage root, followed by one File per breadcrumb segment, so the last
     * entry is the directory currently shown; goUp depends on this.
     */
    private List<File> pathStack = new ArrayList<>();
    private HorizontalScrollView pathScrollView;


    public static LocalDocFragment getInstance() {
        if (instance == null) {
            instance = new LocalDocFragment();
        }
        return instance;
    }
    public static void clearInstance() {
        instance = null;
    }

    public ArrayList<DownloadTask> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Needs initViews to have run first, because adapter is null until then.
     */
    public void clearSelection() {
        selectedItems.clear();
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused, but initViews and loadRootDir run on every call,
        // so a new adapter is built and browsing restarts at the root.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_add_doc_fro_local_index, null);
        }
        initViews();
        loadRootDir();
        return rootView;
    }

    private void initViews() {
        adapter = new ChooseUploadDocAdapter2(getActivity(), allItems, selectedItems);
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Ignores clicks when isAttached reports false, because the code below uses
                // getActivity().
                if (isAttached() == false) {
                    return;
                }
                DownloadTask task = (DownloadTask) adapter.getItem(position);
                // author "1" marks a directory entry
                if ("1".equals(task.getAuthor())) {
                    loadDir(task.getRemoteUrl());
                } else {
                    // Toggles the selection; deselecting skips the size check below.
                    if (selectedItems.contains((DownloadTask) adapter.getItem(position))) {
                        selectedItems.remove((DownloadTask) adapter.getItem(position));
                    } else {
                        // The limit depends on the user's paid status; an oversized file gets a
                        // toast and returns early, leaving the selection and the row unchanged.
                        long limitedSize2 = AppConfig.getCacheSize(AppConfig.isVipPaid(getActivity().getApplication()));
                        if (task.getFileSize() > limitedSize2) {
                            ToastUtils.showToast(Doc88Application.getAppctx(), "上传文件大小不能超过" + FileUtils2.formatSize(limitedSize2));
                            return;
                        }
                        selectedItems.add((DownloadTask) adapter.getItem(position));
                    }

                    adapter.notifyItemChanged(position);
                    // The button background shows whether anything is selected: solid blue when
                    // non-empty, light blue when empty.
                    if (selectedItems.size() > 0) {
                        addButton.setBackgroundResource(R.drawable.bg_blue_radius5);
                    } else {
                        addButton.setBackgroundResource(R.drawable.bg_light_blue_radius5);
                    }
                }
            }
        });

        recyclerView = (RecyclerView) ViewHelper.findView(rootView, R.id.add_doc_fro_local_index_list);
        addButton = (TextView) ViewHelper.findView(rootView, R.id.add_doc_fro_local_add_btn);
        pathLayout = (LinearLayout) ViewHelper.findView(rootView, R.id.add_lib_fro_local_index_path);
        pathScrollView = (HorizontalScrollView) ViewHelper.findView(rootView, R.id.add_lib_fro_local_index_path_scroll);
        ViewHelper.setOnClick(rootView, R.id.add_doc_fro_local_add_btn, this::onViewClicked);
        ViewHelper.setOnClick(rootView, R.id.add_lib_fro_local_index_root_path, this::onViewClicked);

        recyclerView.setAdapter(adapter);
        layoutManager = new WrapLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    private void loadRootDir() {
        loadDir(Doc88Application.getSDDir().getPath());
    }

    private File currentDir;

    private void loadDir(final String path) {
        // Every navigation drops the current selection, so choices never carry across folders;
        // clearing first also keeps stale rows off screen while the IO thread lists the new
        // folder.
        selectedItems.clear();
        allItems.clear();
        adapter.notifyDataSetChanged();
        addButton.setBackgroundResource(R.drawable.bg_light_blue_radius5);
        // Emits at most one list. If path is null, is not a directory, or the filter returns null,
        // only onComplete fires: accept never runs, the list stays empty and the path bar is not
        // rebuilt.
        Disposable disposable = Observable.create(new ObservableOnSubscribe<List<File>>() {
            @Override
            public void subscribe(ObservableEmitter<List<File>> emitter) throws Exception {
                File[] donwloadedFiles = null;
                if (path != null) {
                    File dependentFileDir = new File(path);
                    if (dependentFileDir.exists() && dependentFileDir.isDirectory()) {
                        donwloadedFiles = FileUtils2.filterImportFiles(FileUtils2.listFilesSorted(dependentFileDir));
                        if (donwloadedFiles != null) {
                            emitter.onNext(Arrays.asList(donwloadedFiles));
                        }
                    }
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<File>>() {
                    @Override
                    public void accept(List<File> files) throws Exception {
                        String title;
                        String extendName;
                        for (File file : files) {
                            // The title is the last path segment, e.g.
                            // "/storage/emulated/0/Docs/a.pdf" gives "a.pdf".
                            String[] splits = file.getPath().split(File.separator);
                            title = splits[splits.length - 1];
                            if (file.isDirectory()) {
                                DownloadTask task = new DownloadTask();
                                task.setAuthor("1");
                                task.setTitle(title);
                                task.setRemoteUrl(file.getPath());
                                allItems.add(task);
                                continue;
                            }
                            // Files with no dot in their name are left out of the list.
                            if (title.lastIndexOf(".") == -1) {
                                continue;
                            }
                            // The extension is the text after the last dot: for "report.PDF" the
                            // dot is at 6, so extendName is "PDF"; a name ending in a dot gives an
                            // empty extension.
                            extendName = title.substring(title.lastIndexOf(".") + 1 <= title.length() ? title.lastIndexOf(".") + 1 : title.lastIndexOf("."), title.length());
                            if (extendName.equalsIgnoreCase("xdf")) continue;

                            DownloadTask task = new DownloadTask();
                            task.setAuthor("");
                            task.setCategory(extendName);
                            task.setTitle(title);
                            task.setFileSize(file.length());
                            task.setRemoteUrl(file.getPath());
                            allItems.add(task);
                        }

                        adapter.setNewData(allItems);
                        // currentDir is the folder goUp just left; its row is found by matching
                        // remoteUrl to its absolute path and scrolled to the top, else row 0 is
                        // used. It is not reset here, so later loads also look for it.
                        if (currentDir != null) {
                            int scrollIdx = 0;
                            for (int j = 0; j < allItems.size(); j++) {
                                if (allItems.get(j).getRemoteUrl().compareTo(currentDir.getAbsolutePath()) == 0) {
                                    scrollIdx = j;
                                    break;
                                }
                            }
                            layoutManager.scrollToPositionWithOffset(scrollIdx, 0);
                        }

                        // The breadcrumb is rebuilt only after a listing succeeds, which keeps
                        // pathStack in step with the shown list.
                        showPathBar(new File(path));
                    }
                });
        disposables.add(disposable);
    }

    /**
     * Strips the storage root from the path and adds one breadcrumb and one pathStack entry per
     * remaining segment. With root "/storage/emulated/0" and path ".../0/Docs/Work": segments "",
     * "Docs", "Work"; the empty one is skipped, "Docs" gives "/storage/emulated/0/Docs/" once the
     * root is put in front, and "Work" extends that to ".../Docs/Work/".
     */
    public void showPathBar(File path) {
        LayoutInflater inflater = (LayoutInflater) Doc88Application.getAppctx().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        pathLayout.removeAllViews();
        pathStack.clear();
        pathStack.add(Doc88Application.getSDDir());

        boolean isSD = false;
        String pathStr = path.toString();
        if (pathStr.contains(Doc88Application.getSDDir().toString())) {
            pathStr = pathStr.replace(Doc88Application.getSDDir().toString(), "");
            isSD = true;
        }
        String[] startDirs = pathStr.split("/");
        if (startDirs != null) {
            String sep = "/";
            for (String item : startDirs) {
                if (item.length() > 0) {
                    sep += item + "/";
                    View view = inflater.inflate(R.layout.dir_path_item, null);
                    TextView textView = (TextView) view.findViewById(R.id.dir_path_name);
                    textView.setText(item);
                    pathLayout.addView(view);

                    // The root prefix is added once, to the first real segment; later segments
                    // extend that already-absolute sep.
                    if (isSD) {
                        sep = Doc88Application.getSDDir() + sep;
                        isSD = false;
                    }
                    File startDir = new File(sep);
                    pathStack.add(startDir);
                    bindPathClick(view, startDir);
                }
            }
        }

        pathLayout.getMeasuredWidth();
        // Scrolls to the right end so the deepest segment stays in view.
        pathScrollView.scrollTo(pathLayout.getWidth(), 0);
    }

    /**
     * A breadcrumb click loads that folder directly; it does not change currentDir, unlike goUp.
     */
    public void bindPathClick(View view, final File dir) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDir(dir.getPath());
            }
        });
    }

    /**
     * The add button asks the host activity to continue with code 101 only when something is
     * selected, otherwise it shows a toast; the root label reloads the storage root.
     */
    private void onViewClicked(View view) {
        if (view.getId() == R.id.add_doc_fro_local_add_btn) {
            UploadWaitingListActivity document = getHostActivity();
            if (document != null) {
                if (selectedItems.size() > 0) {
                    document.onChooseDocEvent(101);
                } else {
                    ToastUtils.showToast(document, "请选择未上传过的文档进行上传");
                }
            }
        } else if (view.getId() == R.id.add_lib_fro_local_index_root_path) {
            loadDir(Doc88Application.getSDDir().getPath());
        }
    }

    /**
     * Returns null when the fragment is not added or its host is another activity type, so the add
     * button then does nothing.
     */
    private UploadWaitingListActivity getHostActivity() {
        if (isAdded() == false) {
            return null;
        }
        if (getActivity() != null) {
            if (getActivity() instanceof UploadWaitingListActivity) {
                return (UploadWaitingListActivity) getActivity();
            }
        }
        return null;
    }

    /**
     * Returns false at the root (only the root is in the stack) so the caller can handle back
     * itself. Otherwise, e.g. with [root, Docs, Work], it pops Work into currentDir for the scroll
     * and loads Docs; showPathBar rebuilds the stack once that load finishes.
     */
    public boolean goUp() {
        if (pathStack.size() == 1) {
            currentDir = null;
            return false;
        }
        currentDir = pathStack.remove(pathStack.size() - 1);
        loadDir(pathStack.get(pathStack.size() - 1).getPath());
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This clears the static set shared with other instances, not only this fragment's loads.
        disposables.clear();
        allItems.clear();
        selectedItems.clear();
    }

    public static String getTitle() {
        return "手机存储";
    }
}
