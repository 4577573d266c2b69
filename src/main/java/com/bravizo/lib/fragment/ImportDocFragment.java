/*
 * Imports local files into the document-record database on a background AsyncTask, while an
 * overlay shows progress. The files arrive as a FileListEvent over EventBus. The fragment hosts a
 * ViewPager where tab 0 reads selection from AutoScanFragment and tab 1 from
 * LocalDocIndexFragment, and it mirrors that state into a select-all label. For each file,
 * importFile hashes it, opens it with a parser chosen by extension, looks up matching records,
 * keeps the newest and deletes older duplicates, then updates or inserts the record. The importing
 * flag and importTask are shared by the event handler, the back handler and the cancel buttons.
 * initData must have run before any of them, because it binds the views and the DAO.
 */
package com.bravizo.lib.fragment;

import android.Manifest;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.bravizo.doc88lib.diyview.SlidingTabLayout;
import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.doc88lib.util.PermissionUtils;
import com.bravizo.doc88lib.util.StringUtils;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.FileMd5Utils;
import com.bravizo.doc88lib.util.ScreenUtils;
import com.bravizo.doc88lib.util.FileFormats;
import com.bravizo.doc88lib.util.JsonHelper;
import com.bravizo.lib.R;
import com.bravizo.lib.activity.MainActivity;
import com.bravizo.lib.adapter.SearchTabPagerAdapter;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.model.db.DaoSession;
import com.bravizo.lib.model.db.DocumentRecord;
import com.bravizo.lib.model.db.DocumentRecordDao;
import com.bravizo.lib.model.eventbus.FileListEvent;
import com.bravizo.lib.utils.ReaderThumbnailUtils;
import com.bravizo.reader.util.db.DbSessionHelper;
import com.bravizo.reader.core.Doc88Core;
import com.bravizo.xdflib.XdfCore;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportDocFragment extends PlaceholderFragment {

    /**
     * Static reference to the latest fragment: getInstance creates it lazily, getNewInstance
     * replaces it, and onCreate overwrites it with the fragment being created.
     */
    private static ImportDocFragment instance;

    /**
     * Returns the cached fragment, creating one only when none is cached yet.
     */
    public static ImportDocFragment getInstance() {
        if (instance == null) {
            instance = new ImportDocFragment();
        }
        return instance;
    }

    /**
     * Always replaces the cached reference, so later getInstance calls return this new fragment.
     */
    public static ImportDocFragment getNewInstance() {
        instance = new ImportDocFragment();
        return instance;
    }

    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1;

    /**
     * Static, so every instance shares it; onDestroy clears it, and it stays reusable after that.
     */
    private static CompositeDisposable disposables = new CompositeDisposable();

    private ViewGroup rootView;
    private SlidingTabLayout slidingTab;
    private ViewPager viewPager;
    private SearchTabPagerAdapter pagerAdapter;

    private View progressingLayout;
    private View cancelConfirmView;
    private ProgressBar loadingProgress;
    private TextView loadingText;

    private TextView selectAllText;

    private DaoSession daoSession;
    private DocumentRecordDao recentDao;

    /**
     * Set when an import task starts and reset in onPostExecute or on a confirmed cancel; while
     * true, a back press shows the cancel confirmation instead of navigating.
     */
    private boolean importing;
    private AsyncTask<Void, Integer, String> importTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A detached fragment neither becomes the static instance nor subscribes to EventBus, so
        // no import event reaches it.
        if (!isAttached()) {
            return;
        }

        instance = this;
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached across view recreations so bound views and adapter state
        // survive; the parent's onCreateView wraps it and its result becomes rootView.
        if (rootView == null) {
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_import_doc, null);
            rootView = (ViewGroup) super.onCreateView(inflater, rootView, savedInstanceState);
        }

        // The top spacer is shown only on notched screens and only when the layout contains it.
        if (isAdded() && ScreenUtils.hasNotchScreen(getActivity()) && rootView.findViewById(R.id.liuhai_top_bar) != null) {
            rootView.findViewById(R.id.liuhai_top_bar).setVisibility(View.VISIBLE);
        }
        // When the permission is required, initData is not called here, so views and the DAO stay
        // unbound until initData is called from elsewhere.
        if (PermissionUtils.needsManageAllFilesPermission()){
            PermissionUtils.requestPermissionsCompat((MainActivity)getActivity(), (MainActivity)getActivity(), REQUEST_CODE_ASK_PERMISSIONS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            initData();
        }

        return rootView;
    }

    /**
     * Views are bound first, then the DAO session; onImportEvent, onBackPressed and importFile
     * depend on both.
     */
    public void initData(){
        initViews();
        daoSession = DbSessionHelper.getSessionInstance();
        recentDao = daoSession.getDocumentRecordDao();
    }

    private void initViews() {
        slidingTab = (SlidingTabLayout) ViewHelper.findView(rootView, R.id.import_doc_sliding_tab);
        viewPager = (ViewPager) ViewHelper.findView(rootView, R.id.import_doc_pager);
        progressingLayout = ViewHelper.findView(rootView, R.id.import_doc_progressing_layout);
        cancelConfirmView = ViewHelper.findView(rootView, R.id.import_doc_cancel_confirm);
        loadingProgress = (ProgressBar) ViewHelper.findView(rootView, R.id.loading_progress);
        loadingText = (TextView) ViewHelper.findView(rootView, R.id.loading_progress_text);
        selectAllText = (TextView) ViewHelper.findView(rootView, R.id.import_doc_select_all);

        ViewHelper.setOnClick(rootView, R.id.negativeButton, this::onViewClicked);
        ViewHelper.setOnClick(rootView, R.id.import_doc_progressing_layout, this::onViewClicked);
        ViewHelper.setOnClick(rootView, R.id.import_doc_cancel_confir_O000000O0O000OO0, this::onViewClicked);
        ViewHelper.setOnClick(rootView, R.id.import_doc_cancel_confir_OO0O0OO00O0O0O0O, this::onViewClicked);
        ViewHelper.setOnClick(rootView, R.id.import_doc_select_all, this::onViewClicked);

        pagerAdapter = new SearchTabPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 reads selection from AutoScanFragment and any other page from
                // LocalDocIndexFragment, so the label follows the visible tab.
                if (position == 0) {
                    updateSelectAll(AutoScanFragment.getInstance().isAllSelected(), AutoScanFragment.getInstance().isAnySelected());
                } else {
                    updateSelectAll(LocalDocIndexFragment.getInstance().isAllSelected(), LocalDocIndexFragment.getInstance().hasSelectedFiles());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        slidingTab.setViewPager(viewPager);
    }

    public void onViewClicked(View view) {
        int id = view.getId();
        if (id == R.id.negativeButton) { //返回按钮
            onBackPressed();
        } else if (id == R.id.import_doc_progressing_layout) { //点击加载界面
            showCancelConfirm();
        } else if (id == R.id.import_doc_select_all) { //全选按钮
            // Tab 1 is the local index; the boolean returned by the tab fragment's call is passed
            // on as anySelected.
            if (slidingTab.getCurrentTab() == 1) {
                updateSelectAll(LocalDocIndexFragment.getInstance().isAllSelected(), LocalDocIndexFragment.getInstance().handleBackPress());
            } else {
                updateSelectAll(AutoScanFragment.getInstance().isAllSelected(), AutoScanFragment.getInstance().onBackPressed());
            }
        } else if (id == R.id.import_doc_cancel_confir_O000000O0O000OO0) { //取消导入
            // Cancelling only stops the loop at its next isCancelled check, and a cancelled
            // AsyncTask skips onPostExecute, so the flag and both overlays are reset here instead.
            importTask.cancel(true);
            importTask = null;
            importing = false;
            cancelConfirmView.setVisibility(View.GONE);
            progressingLayout.setVisibility(View.GONE);
        } else if (id == R.id.import_doc_cancel_confir_OO0O0OO00O0O0O0O) { //继续导入
            // The task kept running while the confirmation was shown, so continuing only swaps the
            // views back.
            cancelConfirmView.setVisibility(View.GONE);
            progressingLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showCancelConfirm() {
        cancelConfirmView.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the progress layout's space in the layout while the confirmation covers
        // it.
        progressingLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns true when the press was consumed here. During an import it is always consumed. On
     * tab 1 it is consumed if the local index moved up a level; otherwise the index selection is
     * refreshed and false is returned. Tab 0 calls selectAll and returns false.
     */
    public boolean onBackPressed() {
        //先处理导入的情况
        if (importing) {
            showCancelConfirm();
            return true;
        }
        if (slidingTab.getCurrentTab() == 1) {
            if (LocalDocIndexFragment.getInstance().navigateUp()) {
                return true;
            } else {
                LocalDocIndexFragment.getInstance().refreshSelection();
                return false;
            }
        } else {
            AutoScanFragment.getInstance().selectAll();
            return false;
        }
    }

    /**
     * 要导入的文件
     */
    @Subscribe
    public void onImportEvent(FileListEvent event) {
        // 如果已经不在含有这块内容的界面了，就别执行这个方法了。
        if (isNotAttached()) {
            return;
        }

        // The event's list is read by index from the background thread.
        List<File> files = event.getFiles();
        MobclickAgent.onEvent(getActivity(), "RECENT_OPERATION_LOCAL_AUTO_CLICK");
        // An empty selection only shows a toast; no task starts and importing stays false.
        if (files.size() == 0) {
            //啥都没选呢
            ToastUtils.showToast(getActivity(), "请至少选择一篇文档");
            return;
        }

        // Set before the task exists, so a back press from here on shows the cancel confirmation.
        importing = true;
        importTask = new AsyncTask<Void, Integer, String>() {
            // Counts files attempted, including ones whose import threw.
            int published = 0; // 发布的总数
            int processedCount = 0;
            int total = files.size();
            int lastProgress = 0;


            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressingLayout.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... params) {
                // Walks from the last file to the first, checking for cancellation once per file,
                // so a cancel takes effect only between files.
                for (int i = total - 1; i >= 0 && !isCancelled(); i--) {
                    File file = files.get(i);
                    try {
                        // An IOException skips only this file; the count still advances, so
                        // progress still reaches 100% when files fail.
                        importFile(file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    publishProgress(++published);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                lastProgress = values[0] + 1;
                // values[0] 已是已完成的数量
                int progress = values[0] * 100 / total;
                loadingProgress.setMax(100);
                loadingProgress.setProgress(progress);
                loadingText.setText("正在导入本机文档（" + progress + "%）");
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Hiding the overlay, refreshing the bookshelf and clearing the flag happen before
                // the attached check, so they run even when the fragment has been detached.
                progressingLayout.setVisibility(View.GONE);
                BookshelfFragment.getInstance().refreshData();
                importing = false;
                if (!isAttached()) {
                    return;
                }

                ToastUtils.showToast(getActivity(), "请到最近阅读中查看", Toast.LENGTH_SHORT);
                // Resets the selection of the tab that is currently shown.
                if (slidingTab.getCurrentTab() == 1) {
                    LocalDocIndexFragment.getInstance().refreshSelection();
                } else {
                    AutoScanFragment.getInstance().selectAll();
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }
        };
        // THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks instead of queueing
        // it on the default serial executor.
        importTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 导入文件的逻辑
     *
     * @param file 文件
     */
    public void importFile(File file) throws IOException {
        String filePath = file.getPath();
        // The MD5 is both the lookup key for xdf records and the value stored in the save-path
        // field.
        String fileMd5 = FileMd5Utils.getFileMD5String(file);
        // The last path segment is the name: "/sdcard/a/report.pdf" gives "report.pdf".
        String temp[] = filePath.split(File.separator);
        String fileName = temp[temp.length - 1];
        // The extension is the text after the last dot: for "report.pdf" the dot is at 6, giving
        // substring(7, 10) = "pdf". A name with no dot yields the whole name.
        String fileExtent = fileName.substring(fileName.lastIndexOf(".") + 1 <= fileName.length() ? fileName.lastIndexOf(".") + 1 : fileName.lastIndexOf("."), fileName.length());
        Doc88Core doc88Core = null;
        // Holds the PDF page count and stays 0 for epub, other formats, or a failed open; it is
        // stored through setGenerateTypeValue.
        int type = 0;
        try {
            if ("epub".equalsIgnoreCase(fileExtent)) {
                doc88Core = new Doc88Core(filePath, true);
            } else if (FileFormats.isPdf(fileExtent)) {
                doc88Core = new Doc88Core(filePath);
                type = doc88Core.countPages();
            }
        } catch (Exception e) {
            // A parser failure only leaves doc88Core null and type 0; the import continues without
            // a thumbnail.
            e.printStackTrace();
        }
        String mUserId = "";
        // xdf files are unpacked into the cache folder under the save path. If loading fails or
        // the info JSON cannot be parsed, the method returns without writing a record; otherwise
        // the p_code value becomes mUserId.
        if ("xdf".equals(fileExtent.toLowerCase())) {
            boolean result = XdfCore.loadXdfArchive(file.getPath(), Doc88Application.getSavePath() + File.separator + "doc88" + File.separator + "cache");
            if (result) { //打开成功
                String info = XdfCore.loadXdfInfo(filePath);
                JSONObject tmp;
                try {
                    tmp = new JSONObject(info);
                    mUserId = JsonHelper.getStringOrEmpty(tmp, "p_code");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            } else {
                return;
            }
        }

        DocumentRecord recent = null;
        if (!StringUtils.isEmpty(filePath)) {
            try {
                // xdf files with an empty code are matched by code, MD5 and a format containing
                // the extension; all other files are matched by exact path.
                if ("xdf".equals(fileExtent.toLowerCase()) && StringUtils.isEmpty(mUserId)) {
                    List<DocumentRecord> recents = recentDao.queryBuilder().where(
                            DocumentRecordDao.Properties.paperCode.eq(mUserId),
                            DocumentRecordDao.Properties.md5.eq(fileMd5),
                            DocumentRecordDao.Properties.format.like("%" + fileExtent + "%")
                    ).orderDesc(DocumentRecordDao.Properties.openTime).build().forCurrentThread().list();
                    // Results are sorted newest openTime first, so index 0 is kept and the rest
                    // are deleted in one transaction; three matches keep one and delete two.
                    if (recents != null && recents.size() > 0) { //有的话，就找第0个就行, 前提是open时间是降序排列的
                        recent = recents.get(0);
                        if (recents.size() > 1) {
                            recents.remove(0);
                            recentDao.deleteInTx(recents);
                        }
                    }
                } else {
                    List<DocumentRecord> recents = recentDao.queryBuilder().where(DocumentRecordDao.Properties.filePath.eq(filePath)).orderDesc(DocumentRecordDao.Properties.openTime).build().forCurrentThread().list();
                    //根据这个保存路径去查东西
                    if (recents != null && recents.size() > 0) { //有的话，就找第0个就行, 前提是open时间是降序排列的
                        recent = recents.get(0);
                        if (recents.size() > 1) {
                            recents.remove(0);
                            recentDao.deleteInTx(recents);
                        }
                        if(recent != null){
                            // A record found by path supplies its stored code, so re-importing
                            // keeps the existing code.
                            mUserId = recent.getPaperCodeValue();
                        }
                    }
                }

            } catch (Exception e) {
                // Any database error abandons this file without writing anything.
                e.printStackTrace();
                return;
            }
        }
        // Marks that the record came from the database, which later selects update over insert.
        boolean shouldRemove = false;
        if (recent == null) {
            //依然没有找到，重开create
            recent = new DocumentRecord();
        } else {
            shouldRemove = true;
        }
        //走到这里recent必然非null
        recent.setAuthorValue(filePath);
        // Field mapping: author holds the full path (reused for the epub thumbnail), title holds
        // the current user's name, remote URL holds the extension, user ID holds the code, and
        // save path holds the MD5 (reused for other thumbnails).
        recent.setFileNameValue(fileName);
        recent.setFileTitleValue(Doc88Application.getCurrentUser().getUserName());
        recent.setRemoteUrlValue(fileExtent);
        recent.setUserIdValue(mUserId);
        recent.setItemTypeValue("");

        // Refreshed on every import, including re-imports of known files.
        recent.setModifiedTimeValue(System.currentTimeMillis());//修改时间
        recent.setSourceTypeValue(0);
        recent.setSavePathValue(fileMd5);
        File tmp = null;
        // A thumbnail is made only when a parser opened the file; a missing thumbnail is stored as
        // an empty string rather than null.
        if (doc88Core != null) {
            if ("epub".equalsIgnoreCase(fileExtent)) {
                tmp = ReaderThumbnailUtils.getEpubImageFile(doc88Core, recent.getAuthorValue());
            } else {
                tmp = ReaderThumbnailUtils.getImageFile(doc88Core, recent.getSavePathValue());
            }
        }
        if (tmp != null) {
            recent.setCoverUrlValue(tmp.getPath());
        } else {
            recent.setCoverUrlValue("");
        }
        recent.setGenerateTypeValue(type);
        if (filePath != null && filePath.length() > 0) {
            recent.setFileSizeValue(file.length());
        } else {
            recent.setFileSizeValue(0L);
        }

        // Existing records are updated in place and keep their local path, extension, hash, parent
        // and cloud fields; only new records get these defaults and are written with
        // insertOrReplace.
        if (shouldRemove) {
            recentDao.update(recent); //直接update
        } else {
            recent.setLocalPathValue("");
            recent.setFileExtensionValue("2");
            recent.setMd5HashValue("");
            recent.setParentIdValue("");
            recent.setCloudIdValue("");
            recentDao.insertOrReplace(recent); //直接加进去
        }
    }

    /**
     * The label is visible only when all is true, and it reads as cancel-select-all only when
     * anySelected is also true; for example, true with false shows the plain select-all text.
     */
    public void updateSelectAll(boolean all, boolean anySelected) {
        selectAllText.setVisibility(all ? View.VISIBLE : View.GONE);
        selectAllText.setText(anySelected && all ? "取消全选" : "全选");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears both tab fragments' static instances, so the next screen creates fresh ones,
        // before unsubscribing and clearing the shared disposables.
        AutoScanFragment.resetInstance();
        LocalDocIndexFragment.clearInstance();

        EventBus.getDefault().unregister(this);
        disposables.clear();
    }
}
