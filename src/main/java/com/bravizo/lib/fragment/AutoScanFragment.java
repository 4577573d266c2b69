/*
 * Walks device storage on a background thread, finds documents by file extension, counts them by
 * type and shows them in a sorted list where the user picks files; the import button posts the
 * picked files on the default EventBus. startScan turns the scan button into a stop button, sets
 * scanning and runs an AsyncTask whose recursive walk publishes progress on each match. When the
 * task ends, stopScan fades the button, stops the GIF and builds the list through updateList. The
 * static scanCache keeps scanned file paths and directory modification times across scans, so
 * later scans skip unchanged folders. selectedFiles is shared with the adapter, and each change
 * refreshes the import button and the host's select-all state.
 */
package com.bravizo.lib.fragment;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.bravizo.doc88lib.dialog.CommonDialog;
import com.bravizo.doc88lib.diyview.fastscroll.FastScrollRecyclerView;
import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.doc88lib.util.ImageLoader;
import com.bravizo.lib.R;
import com.bravizo.lib.activity.ImportDocActivity;
import com.bravizo.lib.adapter.FileListAdapter;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.model.ScanCache;
import com.bravizo.lib.model.eventbus.FileListEvent;
import com.bravizo.pdfscan.view.DigitProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AutoScanFragment extends PlaceholderFragment {
    /**
     * Depth limit for the walk. The storage root is depth 0 and any call at depth 10 or more
     * returns at once, so an entry nine levels below the root is still examined but one ten levels
     * below is not.
     */
    private static final int MAX_DEEP = 10;
    /**
     * getInstance returns this; onCreate overwrites it with whichever instance the system creates,
     * and resetInstance clears it so the next getInstance builds a fresh fragment.
     */
    private static AutoScanFragment instance = null;
    private View rootView;
    private ImageView scanImage;
    private GifDrawable scanGif;
    private DigitProgressBar loadingProgress;
    private FastScrollRecyclerView scanListView;
    private View libraryView;
    private TextView importButton;
    private TextView scanButton;
    private AsyncTask<String,String,String> scanTask;
    private TextView scanTipText;
    private TextView scanStatusText;
    private TextView findResultText;
    private FileListAdapter adapter;
    /**
     * Filled by the worker thread during a scan, then sorted in place and given to the adapter as
     * its data, so adapter positions index straight into this list.
     */
    private List<File> scannedFiles = new ArrayList<>();
    /**
     * Per-type counters read by onProgressUpdate; they grow only for files not yet in scanCache,
     * so on a rescan they count new finds only.
     */
    private int txtCount = 0;
    private int pdfCount = 0;
    private int docCount = 0;
    private int pptCount = 0;
    private int xlsCount = 0;
    private int epubCount = 0;
    private int xdfCount = 0;
    private int totalCount = 0;
    private int mobiCount = 0;
    private int azwCount = 0;
    private int azw3Count = 0;
    private int azw4Count = 0;
    private int cajCount = 0;
    private int mdCount = 0;

    /**
     * Static, so it outlives any one fragment and is not cleared by resetInstance.
     */
    public static ScanCache scanCache = new ScanCache();
    /**
     * Read by the worker at every call of scanDirectory; setting it false from the main thread
     * makes every later call return early, which ends the walk.
     */
    private boolean scanning = false;
    private View placeholderView;
    /**
     * Shared with the adapter, toggled by item clicks, and posted as the import payload.
     */
    private List<File> selectedFiles = new ArrayList<>();

    public static AutoScanFragment getInstance(){
        if(instance == null){
            instance = new AutoScanFragment();
        }
        return instance;
    }

    public static void resetInstance(){
        instance = null;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }


    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        // The root view is inflated only once and reused, so the list and texts survive when the
        // view is recreated; bindViews still runs every time to rebind fields and click handlers.
        if(rootView == null) {
            rootView = paramLayoutInflater.inflate(R.layout.fragment_scan_doc_fro_auto, null);
        }
        bindViews();
        return rootView;
    }

    private void bindViews() {
        loadingProgress = (DigitProgressBar) ViewHelper.findView(rootView,R.id.loading_progress);
        scanListView = (FastScrollRecyclerView) ViewHelper.findView(rootView,R.id.add_doc_fro_local_scan_list);
        importButton = (TextView) ViewHelper.findView(rootView,R.id.add_doc_fro_local_import_btn);
        libraryView = ViewHelper.findView(rootView,R.id.add_lib_fro_local_scanning_layout);
        scanButton = (TextView) ViewHelper.findView(rootView,R.id.add_doc_fro_local_auto_scan_btn);
        scanTipText = (TextView) ViewHelper.findView(rootView,R.id.add_doc_fro_local_auto_scan_tip);
        scanStatusText = (TextView) ViewHelper.findView(rootView,R.id.add_doc_fro_local_auto_scan_status);
        findResultText = (TextView) ViewHelper.findView(rootView,R.id.add_doc_fro_local_auto_scan_find_result);

        // In e-ink mode no GIF is loaded, so scanImage and scanGif stay null; startGifAnimation
        // returns early and stopGifAnimation checks for null.
        if(!Doc88Application.isEinkMode) {
            scanImage = (ImageView) ViewHelper.findView(rootView, R.id.add_doc_fro_local_auto_scan_img);
            RequestOptions requestOptions = new RequestOptions().priority(Priority.HIGH).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
            // The GIF is shown at its first frame and stopped right away unless a scan has begun. It
            // animates only while a scan runs, through startGifAnimation.
            ImageLoader.getRequestManager(getActivity()).asGif().load(R.drawable.gif_daoke_scanning).apply(requestOptions).into(new SimpleTarget<GifDrawable>() {
                @Override
                public void onResourceReady(GifDrawable gifDrawable, Transition<? super GifDrawable> transition) {
                    gifDrawable.startFromFirstFrame();
                    scanImage.setImageDrawable(gifDrawable);
                    scanGif = gifDrawable;
                    if(!scanning) {
                        scanGif.stop();
                    }
                }
            });
        }
        // Both buttons route to onViewClicked until startScan replaces the scan button's listener
        // with the stop confirmation.
        ViewHelper.setOnClick(rootView, R.id.add_doc_fro_local_auto_scan_btn,this::onViewClicked);
        ViewHelper.setOnClick(rootView, R.id.add_doc_fro_local_import_btn,this::onViewClicked);
    }

    public void onViewClicked(View view) {
        int id = view.getId();
        if(id ==R.id.add_doc_fro_local_auto_scan_btn){
            startScan();
        }else if(id ==R.id.add_doc_fro_local_import_btn){
            EventBus.getDefault().post(new FileListEvent(selectedFiles));
        }
    }

    public void startScan(){
        // After this, a second press on the scan button asks whether to stop instead of starting
        // another scan.
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog needs an attached activity, so a press after detaching does nothing.
                if(!isAdded() || getActivity() == null){
                    return;
                }
                CommonDialog.Builder builder = new CommonDialog.Builder(getActivity());
                builder.setTitle("提示").setMessage("确定停止扫描吗？").setPositiveButton("停止扫描", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // the walk winds down, and onPostExecute stops the scan once the worker
                        // is done with the list
                        scanning = false;
                        dialogInterface.dismiss();
                    }
                }).setPositiveButtonColor(R.color.doc88_gray_99).setNegativeButton("再想想", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).setNegativeButtonColor(R.color.daoke_color);
                builder.create().show();
            }
        });
        scanButton.setText("停止扫描");
        scanTipText.setVisibility(View.GONE);
        scanStatusText.setVisibility(View.VISIBLE);
        findResultText.setVisibility(View.VISIBLE);
        scanning = true;
        // The task takes no input and returns nothing; publishProgress is called with no values
        // because onProgressUpdate reads the counter fields directly.
        scanTask = new AsyncTask<String,String,String>(){
            @Override
            protected String doInBackground(String... strings) {
                // The walk starts at depth 0 at the storage directory the application reports.
                scanDirectory(Doc88Application.getSDDir(),0);
                // A rescan skips cached files, so the result list gets the cached paths it does not
                // hold yet, and earlier documents stay listed beside the new ones.
                if(scanCache.scannedFilePaths.size() > 0){
                    for(String path:scanCache.scannedFilePaths){
                        File cached = new File(path);
                        if(!scannedFiles.contains(cached)){
                            scannedFiles.add(cached);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
                scanStatusText.setText("正在扫描中(已扫描"+totalCount+"个文件)");
                findResultText.setText("找到："+"TXT("+txtCount+") PDF("+pdfCount+") DOC("+docCount+") PPT("+pptCount
                        +") XLS("+xlsCount+") EPUB("+epubCount+")\n MOBI("+mobiCount+") AZW("+azwCount+
                        ") AZW3("+azw3Count+") AZW4("+azw4Count+") CAJ("+cajCount+") MD（"+mdCount+")");
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Runs on the main thread after doInBackground returns, whether the walk finished
                // or was cut short by clearing scanning.
                stopScan();
            }

            // Returns true for every file, for hidden or too-deep entries while scanning, and for
            // cached unchanged folders; returns false once scanning is off and for empty or
            // unlistable folders. A folder's result is the result of its last listed entry.
            public boolean scanDirectory(File file, int deep) {
                // Names starting with a dot are skipped together with everything under them. Once
                // scanning is false every call returns false, so folders left mid-walk are not
                // cached and are walked in full on the next scan.
                if(deep >= MAX_DEEP || file == null || !scanning  || file.getName().startsWith(".")){
                    if(scanning){
                        return true;
                    }
                    return false;
                }
                if(file.isDirectory()){
                    // an unchanged directory that was already scanned has no new files of its own,
                    // but its subfolders may have, so only they are walked again
                    if(scanCache.scannedDirPaths.contains(file.getAbsolutePath()) && scanCache.dirLastModified.get(file.getAbsolutePath()) == file.lastModified()){
                        File[] subDirs = file.listFiles(File::isDirectory);
                        for(int i = 0; subDirs != null && i < subDirs.length; i++){
                            scanDirectory(subDirs[i],deep+1);
                        }
                        return true;
                    }
                    File[] files = file.listFiles();
                    if(files != null && files.length > 0){
                        boolean isAdded = false;
                        // isAdded is overwritten on each pass, so only the last entry decides
                        // whether this folder gets cached; for example, if its last entry is a
                        // hidden file while scanning it is cached, but if that entry is an empty
                        // subfolder it is not.
                        for(File subFile:files){
                            isAdded = scanDirectory(subFile,deep+1);
                        }
                        if(isAdded){
                            // Removing before adding keeps the path from appearing twice in the
                            // collection; the stored time lets the next scan recognise the folder
                            // as unchanged.
                            scanCache.scannedDirPaths.remove(file.getAbsolutePath());
                            scanCache.scannedDirPaths.add(file.getAbsolutePath());
                            scanCache.dirLastModified.put(file.getAbsolutePath(),file.lastModified());
                            return true;
                        }
                    }
                    return false;
                }else if(file.isFile()){
                    // Files already in the cache are neither counted nor added to scannedFiles. A
                    // rescan therefore only adds new files, and the cached paths are added back
                    // after the walk.
                    if(scanCache.scannedFilePaths.contains(file.getAbsolutePath())){
                        return true;
                    }
                    totalCount++;
                    // Names are lower-cased first, so "REPORT.PDF" counts as a PDF.
                    // endsWith(".doc") does not match ".docx" and ".azw" does not match ".azw3",
                    // so each file falls into exactly one branch.
                    if(file.getName().toLowerCase().endsWith(".pdf")){
                        pdfCount++;
                    }else if(file.getName().toLowerCase().endsWith(".doc")){
                        docCount++;
                    }else if(file.getName().toLowerCase().endsWith(".docx")){
                        docCount++;
                    }else if(file.getName().toLowerCase().endsWith(".xls")){
                        xlsCount++;
                    }else if(file.getName().toLowerCase().endsWith(".xlsx")){
                        xlsCount++;
                    }else if(file.getName().toLowerCase().endsWith(".ppt")){
                        pptCount++;
                    }else if(file.getName().toLowerCase().endsWith(".pptx")){
                        pptCount++;
                    }else if(file.getName().toLowerCase().endsWith(".txt")){
                        txtCount++;
                    }else if(file.getName().toLowerCase().endsWith(".epub")){
                        epubCount++;
                    }else if(file.getName().toLowerCase().endsWith(".xdf")){
                        xdfCount++;
                    }else if(file.getName().toLowerCase().endsWith(".azw3")){
                        azw3Count++;
                    }else if(file.getName().toLowerCase().endsWith(".mobi")){
                        mobiCount++;
                    }else if(file.getName().toLowerCase().endsWith(".azw4")){
                        azw4Count++;
                    }else if(file.getName().toLowerCase().endsWith(".azw")){
                        azwCount++;
                    }else if(file.getName().toLowerCase().endsWith(".caj")){
                        cajCount++;
                    }else if(file.getName().toLowerCase().endsWith(".md")){
                        mdCount++;
                    }else{
                        // Files of other types are neither listed nor cached, so each scan
                        // examines them again.
                        return true;
                    }
                    // The file is listed and progress shown before its path goes into the cache,
                    // and later scans then skip it in the walk.
                    scannedFiles.add(file);
                    publishProgress();
                    scanCache.scannedFilePaths.add(file.getAbsolutePath());
                    return true;
                }
                return true;
            }
        };
        // The thread pool executor lets the walk run alongside other AsyncTasks instead of queuing
        // behind them on the serial executor.
        scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        startGifAnimation();
    }

    public void stopScan(){
        hideStopButton();
        // scanning is cleared here as well, for the case where the walk ended on its own rather
        // than through the stop dialog.
        scanning = false;
        stopGifAnimation();
        updateList();
    }

    public void hideStopButton(){
        // 设置按钮的动画
        scanButton.setVisibility(View.VISIBLE);
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
        animation.setDuration(300);
        // The button fades over 300 ms and the listener then sets it GONE, so it cannot be pressed
        // once the scan is over.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0f);
        alphaAnimation.setDuration(300);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                scanButton.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(alphaAnimation);
        scanButton.startAnimation(animationSet);
    }

    private void updateList() {
        // isNotAttached comes from the base class; the task can finish after the user has left,
        // and the list is then not built.
        if(isNotAttached()){
            return;
        }
        // Lower rank sorts first and, within one rank, larger files first. Example: a.pdf (rank
        // -2) comes before b.txt (rank 7), and of two PDFs of 5 MB and 1 MB the 5 MB one is first.
        // Types without a rank, such as MOBI or CAJ, get 10 and go last.
        Collections.sort(scannedFiles, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                if(getFileTypeRank(o1) > getFileTypeRank(o2)){
                    return 1;
                }else if(getFileTypeRank(o1) == getFileTypeRank(o2)){
                    if(o1.length() > o2.length()){
                        return -1;
                    }else if(o1.length() == o2.length()){
                        return 0;
                    }else{
                        return 1;
                    }
                }else{
                    return -1;
                }
            }
        });
        // The adapter is built once and kept for later scans; the layout manager and fast-scroll
        // thumb are set again on every call.
        if(adapter == null) {
            adapter = new FileListAdapter(scannedFiles,selectedFiles);
        }
        scanListView.setAdapter(adapter);
        scanListView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL,false));
        scanListView.getFastScroller().setThumbDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.selector_drag_bar_vertical_thumb));
        scanListView.getFastScroller().setThumbDynamicHeight(false);
        scanListView.getFastScroller().setThumbSize(31,41);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // position is used on scannedFiles directly because the adapter holds that list;
                // the payload lets the adapter update the row's selection state instead of
                // rebinding it fully.
                if(selectedFiles.contains(scannedFiles.get(position))){
                    selectedFiles.remove(scannedFiles.get(position));
                }else{
                    selectedFiles.add(scannedFiles.get(position));
                }
                AutoScanFragment.this.adapter.notifyItemChanged(position,"doc88");
                updateImportButton();
            }
        });
        scanListView.setVisibility(View.VISIBLE);
        adapter.setNewData(scannedFiles);
        // A package name ending in "eink" means the host is the import fragment singleton;
        // otherwise the activity is cast to ImportDocActivity.
        if(getActivity().getPackageName().endsWith("eink")) {
            ImportDocFragment.getInstance().updateSelectAll(isAllSelected(),isAnySelected());
        }else{
            ((ImportDocActivity) getActivity()).updateSelectAll(isAllSelected(),isAnySelected());
        }
    }

    /**
     * Only ranks the types listed here; the values just set the sort order in updateList, so
     * reordering them changes the list order.
     */
    private int getFileTypeRank(File o1) {
        if(o1.getName().toLowerCase().endsWith(".pdf")){
            return -2;
        }else if(o1.getName().toLowerCase().endsWith(".xdf")){
            return -1;
        }else if(o1.getName().toLowerCase().endsWith(".epub")){
            return 0;
        }else if(o1.getName().toLowerCase().endsWith(".doc")){
            return 1;
        }else if(o1.getName().toLowerCase().endsWith(".docx")){
            return 2;
        }else if(o1.getName().toLowerCase().endsWith(".ppt")){
            return 3;
        }else if(o1.getName().toLowerCase().endsWith(".pptx")){
            return 4;
        }else if(o1.getName().toLowerCase().endsWith(".xls")){
            return 5;
        }else if(o1.getName().toLowerCase().endsWith(".xlsx")){
            return 6;
        }else if(o1.getName().toLowerCase().endsWith(".txt")){
            return 7;
        }else{
            return 10;
        }
    }

    public void startGifAnimation(){
        // No GIF is loaded in e-ink mode, so there is nothing to animate.
        if(Doc88Application.isEinkMode) {
            return;
        }
        // Falls back to the drawable already on the image view if the Glide callback has not
        // stored it yet; until the GIF has loaded that is the still image, and the callback starts
        // the animation when it comes during a scan.
        if(scanGif == null && scanImage.getDrawable() instanceof GifDrawable){
            scanGif = (GifDrawable) scanImage.getDrawable();
        }
        if(scanGif != null){
            scanGif.start();
        }
    }

    private void stopGifAnimation(){
        if(scanGif != null && scanGif.isRunning()) {
            scanGif.stop();
        }
        // The scanning layout is hidden even when no GIF exists, so this also runs in e-ink mode.
        libraryView.setVisibility(View.GONE);
    }

    public boolean onBackPressed() {
        // Returns false before the first list is built or when detached; otherwise returns
        // whatever the adapter's toggle reports.
        if(!isNotAttached() && adapter != null) {
            boolean open =  adapter.toggleSelectAll();
            updateImportButton();
            return open;
        }else{
            return false;
        }
    }

    public void selectAll() {
        if(adapter != null) {
            adapter.clearSelection();
        }
        updateImportButton();
    }

    private void updateImportButton() {
        if(isNotAttached()){
            return;
        }
        // In e-ink mode the button is hidden while nothing is selected; otherwise it stays visible
        // and only its background changes.
        if(Doc88Application.isEinkMode){
            if(selectedFiles.size() > 0){
                importButton.setVisibility(View.VISIBLE);
                importButton.setBackgroundResource(R.drawable.bg_black_radius5);
                importButton.setTextColor(ContextCompat.getColor(getActivity(),R.color.white));
            }else{
                importButton.setVisibility(View.GONE);
                importButton.setBackgroundResource(R.drawable.bg_white_border_black_radius5);
                importButton.setTextColor(ContextCompat.getColor(getActivity(),R.color.black));
            }
        }else {
            if (selectedFiles.size() > 0) {
                importButton.setBackgroundResource(R.drawable.bg_blue_radius5);
            }else{
                importButton.setBackgroundResource(R.drawable.bg_light_blue_radius5);
            }
        }
        importButton.setText(selectedFiles.size() > 0 ?"开始导入（已选"+selectedFiles.size()+"）":"请选择");
        if(getActivity().getPackageName().endsWith("eink")) {
            ImportDocFragment.getInstance().updateSelectAll(isAllSelected(),isAnySelected());
        }else{
            ((ImportDocActivity) getActivity()).updateSelectAll(isAllSelected(),isAnySelected());
        }
    }

    /**
     * Both queries return false until updateList has created the adapter, and after that pass the
     * adapter's answers on unchanged.
     */
    public boolean isAllSelected(){
        if(adapter == null){
            return false;
        }
        return adapter.hasSelectableFiles();
    }

    public boolean isAnySelected(){
        if(adapter == null){
            return false;
        }
        return adapter.isAllSelected();
    }

    public static String getTitle() {
        return "智能扫描文档";
    }
}
