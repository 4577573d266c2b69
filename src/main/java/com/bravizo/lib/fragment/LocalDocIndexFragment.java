/*
 * Lets the user browse folders from the app's SD directory and pick files to import, showing the
 * current folder in a list and its ancestors as a tappable breadcrumb bar. Every navigation goes
 * through loadDirectory, which refills the shared file list, rebinds the list view and calls
 * updatePathBar to rebuild pathStack and the breadcrumb views. Tapping a folder saves its parent's
 * scroll position in fileScorlls so navigateUp can restore it. Tapping a file toggles it in
 * selectFiles, which persists across folders. Confirming posts that list on the EventBus.
 */
package com.bravizo.lib.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.bravizo.doc88lib.diyview.fastscroll.FastScrollRecyclerView;
import com.bravizo.doc88lib.manager.WrapLinearLayoutManager;
import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.doc88lib.util.FileUtils2;
import com.bravizo.lib.R;
import com.bravizo.lib.activity.ImportDocActivity;
import com.bravizo.lib.adapter.FileListAdapter;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.model.eventbus.FileListEvent;
import com.bravizo.pdfscan.view.DigitProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class LocalDocIndexFragment extends PlaceholderFragment {
    /**
     * Holds the most recently created instance. getInstance creates one lazily, onCreate
     * overwrites it with the framework-created fragment, and clearInstance lets the next
     * getInstance build a new one.
     */
    private static LocalDocIndexFragment sInstance;
    public static LocalDocIndexFragment getInstance() {
        if (sInstance == null) {
            sInstance = new LocalDocIndexFragment();
        }
        return sInstance;
    }
    public static void clearInstance() {
        sInstance = null;
    }
    /**
     * The adapter is built on this same list, so it is cleared and refilled in place rather than
     * replaced.
     */
    private List<File> docFiles = new ArrayList<>();

    /**
     * Folders from the SD root down to the shown folder, root at index 0; rebuilt by every
     * updatePathBar call.
     */
    private List<File> pathStack = new ArrayList<>();
    /**
     * Maps a folder to the first visible row it had when the user descended out of it by tapping a
     * subfolder.
     */
    private Map<File,Integer> fileScorlls = new HashMap<>();
    /**
     * Row to scroll to after the next load; -1 means start at the top.
     */
    private int scrollPos;
    /**
     * Shared with the adapter and never cleared by navigation, so selections made in one folder
     * survive moving to another.
     */
    private List<File> selectFiles = new ArrayList<>();
    private FileListAdapter adapter;
    private FastScrollRecyclerView recyclerView;
    private WrapLinearLayoutManager layoutManager;
    private View rootView;
    private LinearLayout lib_path3;
    private HorizontalScrollView lib_path_scroll3;
    private DigitProgressBar loading_progress3;

    private TextView dialog_import_doc_confirm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sInstance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept, so a recreated view reuses it, but initViews still runs each
        // time and sends the list back to the SD root.
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_scan_doc_fro_local_index, null);
        }
        initViews();
        return rootView;
    }
    private void initViews() {
        dialog_import_doc_confirm = (TextView) ViewHelper.findView(rootView, R.id.dialog_import_doc_confirm);

        recyclerView = (FastScrollRecyclerView) ViewHelper.findView(rootView, R.id.add_doc_fro_local_index_list);
        lib_path3 = (LinearLayout) ViewHelper.findView(rootView, R.id.add_lib_fro_local_index_path);
        lib_path_scroll3 = (HorizontalScrollView) ViewHelper.findView(rootView, R.id.add_lib_fro_local_index_path_scroll);
        loading_progress3 = (DigitProgressBar) ViewHelper.findView(rootView, R.id.loading_progress);

        ViewHelper.setOnClick(rootView, R.id.add_lib_fro_local_index_root_path, this::onRootPathClick);

        ViewHelper.setOnClick(rootView, R.id.dialog_import_doc_confirm, this::onViewClicked);

        onRootPathClick(null);

    }



    public void onViewClicked(View v) {
        if(v.getId() == R.id.dialog_import_doc_confirm) {
            EventBus.getDefault().post(new FileListEvent(selectFiles));
        }
    }

    /**
     * A null path does nothing. Otherwise the folder's sorted, import-filtered entries replace
     * docFiles, and the same adapter, a new layout manager and the click listener are rebound on
     * every call.
     */
    public void loadDirectory(File path){
        if(path != null){
            File[] docFilesArray = FileUtils2.listFilesSorted(path);
            docFilesArray = FileUtils2.filterImportFiles(docFilesArray);

            if(docFiles == null){
                docFiles = new ArrayList<>();
            }else{
                docFiles.clear();
            }
            docFiles.addAll(Arrays.asList(docFilesArray));

            if(adapter == null){
                adapter = new FileListAdapter(docFiles, selectFiles);
            }

            layoutManager = new WrapLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);

            recyclerView.getFastScroller().setThumbDrawable(ContextCompat.getDrawable(getActivity(),
                    R.drawable.selector_drag_bar_vertical_thumb));
            recyclerView.getFastScroller().setThumbDynamicHeight(false);

            recyclerView.getFastScroller().setThumbSize(31,41);

            adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int i) {
                    // Uses docFiles rather than the adapter argument; both refer to the same list.
                    File selFile = docFiles.get(i);
                    if(selFile.isDirectory()){
                        // remember where the current folder was scrolled before descending
                        fileScorlls.put(pathStack.get(pathStack.size()-1), layoutManager.findFirstVisibleItemPosition());
                        scrollPos = -1;
                        loadDirectory(selFile);
                    }else {
                        if(selectFiles.contains(docFiles.get(i))){
                            selectFiles.remove(docFiles.get(i));
                        }else {
                            selectFiles.add(docFiles.get(i));
                        }
                        // The "doc88" payload asks for a partial rebind of this row only, not a
                        // full redraw.
                        LocalDocIndexFragment.this.adapter.notifyItemChanged(i, "doc88");

                        updateImportButton();
                    }
                }
            });

            adapter.setNewData(docFiles);
            // scrollPos was set by the last breadcrumb binding or by navigateUp; -1 leaves the
            // list at the top.
            if(scrollPos != -1){
                layoutManager.scrollToPositionWithOffset(scrollPos,0);
            }
            updatePathBar(path);
            // Hidden fragments skip this. The package suffix picks the eink host fragment,
            // otherwise the host activity is cast to ImportDocActivity.
            if(isVisible()) {
                if(getActivity().getPackageName().endsWith("eink")){
                    ImportDocFragment.getInstance().updateSelectAll(isAllSelected(), hasSelectedFiles());
                }else{
                    ((ImportDocActivity) getActivity()).updateSelectAll(isAllSelected(), hasSelectedFiles());
                }
            }
        }

    }

    /**
     * Besides wiring the crumb, each call sets scrollPos from the saved position of pathStack's
     * second-to-last entry. Because updatePathBar calls this after each push, the last call leaves
     * scrollPos holding the shown folder's parent position, computed at bind time, not at click
     * time.
     */
    public void bindPathItemClick(View v, final File f){
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDirectory(f);
            }
        });
        if(pathStack.size() > 1){

            Integer it = fileScorlls.get(pathStack.get(pathStack.size() - 2));
            if(fileScorlls != null && it != null){
                scrollPos = it;
            }else{
                scrollPos = -1;
            }
        }
    }
    /**
     * Rebuilds pathStack and one crumb view per segment. With an SD dir of /sd and path
     * /sd/Docs/Books, p becomes "/Docs/Books", which splits into "", "Docs", "Books". The empty
     * part is skipped. The first crumb's curPath "/Docs/" gets the SD prefix, giving "/sd/Docs/",
     * and the next gives "/sd/Docs/Books/", so pathStack holds /sd, /sd/Docs and /sd/Docs/Books.
     */
    public void updatePathBar(File path){
        LayoutInflater mInflater = (LayoutInflater)Doc88Application.getAppctx().getSystemService("layout_inflater");

        lib_path3.removeAllViews();
        pathStack.clear();
        pathStack.add(Doc88Application.getSDDir());
        String p = (path.toString());
        boolean isForwardSD = false;
        if(p.contains(Doc88Application.getSDDir().toString())){
            p = p.replace(Doc88Application.getSDDir().toString(), "");
            isForwardSD = true;
        }

        final String[] paths = p.split("/");
        if(paths != null) {
            // A path outside the SD dir keeps isForwardSD false, so its crumbs are built from the
            // filesystem root.
            String curPath = "/";
            for(String s : paths){

                if(s.length() <= 0){
                    continue;
                }
                curPath += (s + "/");
                View map_path_item = mInflater.inflate(R.layout.dir_path_item, null);
                TextView tv_name = map_path_item.findViewById(R.id.dir_path_name);
                tv_name.setText(s);
                lib_path3.addView(map_path_item);
                if(isForwardSD){
                    isForwardSD = false;
                    curPath = Doc88Application.getSDDir() + curPath;
                }
                File tmp =  new File(curPath);
                pathStack.add(tmp);
                bindPathItemClick(map_path_item, tmp);
            }
        }

        lib_path3.getMeasuredWidth();
        // Scrolling to the bar's full width keeps the deepest crumb in view.
        lib_path_scroll3.scrollTo(lib_path3.getWidth(), 0);

    }
    public void onRootPathClick(View v){
        loadDirectory(Doc88Application.getSDDir());
    }

    // returns true only when the parent folder was loaded
    public boolean navigateUp(){
        if(pathStack.size() == 1){
            scrollPos = -1;
        }else{
            if(pathStack.size() > 1) {

                Integer it = fileScorlls.get(pathStack.get(pathStack.size() - 2));
                if (fileScorlls != null && it != null) {
                    scrollPos = it;
                    loadDirectory(pathStack.get(pathStack.size() - 2));
                    return true;
                }
                scrollPos = -1;
            }
        }
        return false;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Toggles select-all on the adapter and returns its result. It does nothing and returns false
     * when detached or before any folder has loaded.
     */
    public boolean handleBackPress() {
        if(!isNotAttached() && adapter != null){
            boolean result = adapter.toggleSelectAll();
            updateImportButton();
            return result;
        }

        return false;
    }

    /**
     * Relies on adapter, which exists only after the first loadDirectory.
     */
    public void refreshSelection(){
        adapter.clearSelection();
        updateImportButton();

    }
    /**
     * E-ink builds hide the button when nothing is selected and style it black or white; other
     * builds only switch between two blue backgrounds. In both, the label shows the selection
     * count when at least one file is chosen, then the host's select-all state is refreshed.
     */
    private void updateImportButton(){
        if(isNotAttached()){
            return;
        }
        if(Doc88Application.isEinkBuild){
            if(selectFiles.size() > 0){
                dialog_import_doc_confirm.setVisibility(View.VISIBLE);
                dialog_import_doc_confirm.setBackgroundResource(R.drawable.bg_black_radius5);
                dialog_import_doc_confirm.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            }else{
                dialog_import_doc_confirm.setVisibility(View.GONE);
                dialog_import_doc_confirm.setBackgroundResource(R.drawable.bg_white_border_black_radius5);
                dialog_import_doc_confirm.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
            }
        }else{
            if(selectFiles.size() > 0){
                dialog_import_doc_confirm.setBackgroundResource(R.drawable.bg_blue_radius5);
            }else{
                dialog_import_doc_confirm.setBackgroundResource(R.drawable.bg_light_blue_radius5);
            }
        }

        dialog_import_doc_confirm.setText(selectFiles.size()>0? "开始导入（已选"+ selectFiles.size() +"）":"请选择");
        if(Doc88Application.isEinkBuild){
            ImportDocFragment.getInstance().updateSelectAll(isAllSelected(), hasSelectedFiles());
        }else{
            ((ImportDocActivity) getActivity()).updateSelectAll(isAllSelected(), hasSelectedFiles());
        }
    }

    /**
     * Returns the adapter's hasSelectableFiles, or false before the adapter exists.
     */
    public boolean isAllSelected() {
        if(adapter == null){
            return false;
        }
        return adapter.hasSelectableFiles();
    }

    /**
     * Returns the adapter's isAllSelected, or false before the adapter exists.
     */
    public boolean hasSelectedFiles() {
        if(adapter == null){
            return false;
        }
        return adapter.isAllSelected();
    }

    /**
     * Static so a host can label this page without an instance.
     */
    public static String getTitle() {
        return "浏览本机文档";
    }



}
