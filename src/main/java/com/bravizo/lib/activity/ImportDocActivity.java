/*
 * An activity that, once storage permission is granted, shows tabbed document pickers and imports
 * the files sent in a FileListEvent into the document record database on a background task. A
 * permission result leads to initAfterPermission, which binds the views and opens the DAO. A
 * selection event starts an AsyncTask that calls importFile for each file and drives a progress
 * bar, then refreshes the bookshelf and closes the activity. The importing flag and importTask are
 * shared by the event handler, the click handler and back handling, so a back press during an
 * import asks for confirmation instead of leaving.
 */
package com.bravizo.lib.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.bravizo.lib.adapter.SearchTabPagerAdapter;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.fragment.LocalDocIndexFragment;
import com.bravizo.lib.fragment.AutoScanFragment;
import com.bravizo.lib.fragment.BookshelfFragment;
import com.bravizo.lib.model.db.DaoSession;
import com.bravizo.lib.model.db.DocumentRecord;
import com.bravizo.lib.model.db.DocumentRecordDao;
import com.bravizo.lib.model.eventbus.FileListEvent;
import com.bravizo.lib.utils.ReaderThumbnailUtils;
import com.bravizo.reader.util.db.DbSessionHelper;
import com.bravizo.reader.core.Doc88Core;
import com.bravizo.xdflib.XdfCore;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportDocActivity extends BaseActivity implements PermissionUtils.PermissionCallback {
    private SlidingTabLayout slidingTab;
    private ViewPager pager;
    private SearchTabPagerAdapter pagerAdapter;
    private View progressingLayout;
    private View cancelConfirmLayout;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView selectAllButton;
    /**
     * Holds the running import so the cancel-confirm button can stop it; it is set when an import
     * starts and cleared on cancel.
     */
    private AsyncTask<Void, Integer, String> importTask;
    /**
     * True from the start of an import until it finishes or is cancelled; onBackPressed reads it
     * to decide between leaving and asking to cancel.
     */
    private boolean importing;
    /**
     * Set only in initAfterPermission, so the database is not opened before permission is granted.
     */
    private DaoSession daoSession;
    private DocumentRecordDao recentDao;
    /**
     * Matched in onRequestPermissionsResult to tell this request apart from others handled by the
     * base class.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1;
    @Override
    protected void onCreate(Bundle p1) {
        super.onCreate(p1);
        // Paired with the unregister in onDestroy; this registration is what delivers
        // FileListEvent to onSelectedDocsEvent.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_import_doc);
        //判断权限
        PermissionUtils.requestPermissionsCompat(this,this,REQUEST_CODE_ASK_PERMISSIONS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onGranted2(int requestCode) {
        initAfterPermission();
    }

    @Override
    public void onDenied2(int requestCode) {
        // Denial through this callback only shows a toast and leaves the activity open, unlike the
        // denial branch of onRequestPermissionsResult.
        ToastUtils.showToast(this,"请到权限管理中授予权限,否则部分功能将无法使用", Toast.LENGTH_SHORT);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Only the first result is checked, because this request asks for a single
                // permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initAfterPermission();
                } else {
                    // A cancelled request can deliver empty arrays.
                    if(permissions.length > 0 && permissions[0].equals(Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                        ToastUtils.showToast(this, "请到权限管理中手动开启管理全部文件权限",Toast.LENGTH_SHORT);
                    }else {
                        ToastUtils.showToast(this, "请到权限管理中授予权限",Toast.LENGTH_SHORT);
                    }
                    // Any denial closes the activity, since its views and DAO are never set up.
                    finish();
                }
                break;
            default:
                // Other request codes go to the base class unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void initAfterPermission(){
        initView();
        daoSession = DbSessionHelper.getSessionInstance();
        recentDao = daoSession.getDocumentRecordDao();
    }

    /**
     * The width becomes 70% of the screen width, truncated: a 1080-pixel-wide screen gives 756.
     */
    private void setDialogSize() {
        Point outSize = ScreenUtils.getScreenSize(this);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = (int) (outSize.x * 0.7);
        getWindow().setAttributes(lp);
    }

    /**
     * Stretches the window to the full width and height that ScreenUtils reports.
     */
    private void setActivitySize() {
        Point outSize = ScreenUtils.getScreenSize(this);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = (int) (outSize.x);
        lp.height = (int) (outSize.y);
        getWindow().setAttributes(lp);
    }

    private void initView() {
        this.slidingTab = (SlidingTabLayout) ViewHelper.findView(this, R.id.import_doc_sliding_tab);
        this.pager = (ViewPager) ViewHelper.findView(this, R.id.import_doc_pager);
        this.progressingLayout = ViewHelper.findView(this, R.id.import_doc_progressing_layout);
        this.cancelConfirmLayout = ViewHelper.findView(this, R.id.import_doc_cancel_confirm);
        this.progressBar = (ProgressBar) ViewHelper.findView(this, R.id.loading_progress);
        this.progressText = (TextView) ViewHelper.findView(this, R.id.loading_progress_text);
        this.selectAllButton = (TextView) ViewHelper.findView(this, R.id.import_doc_select_all);

        // All five clickable ids go to onViewClicked, which dispatches on the view id.
        ViewHelper.setOnClick(this, R.id.negativeButton, this::onViewClicked);
        ViewHelper.setOnClick(this, R.id.import_doc_progressing_layout, this::onViewClicked);
        ViewHelper.setOnClick(this, R.id.import_doc_cancel_confir_O000000O0O000OO0, this::onViewClicked);
        ViewHelper.setOnClick(this, R.id.import_doc_cancel_confir_OO0O0OO00O0O0O0O, this::onViewClicked);
        ViewHelper.setOnClick(this, R.id.import_doc_select_all, this::onViewClicked);

        this.pagerAdapter = new SearchTabPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(this.pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 is the auto-scan list and any other page is the local index, so the
                // select-all button follows the fragment now shown.
                if(position==0){
                    updateSelectAll(AutoScanFragment.getInstance().isAllSelected(),AutoScanFragment.getInstance().isAnySelected());
                }else{
                    updateSelectAll(LocalDocIndexFragment.getInstance().isAllSelected(),LocalDocIndexFragment.getInstance().hasSelectedFiles());
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Binding the tabs to the pager keeps getCurrentTab in step with the visible page, which
        // the click and back handlers depend on.
        slidingTab.setViewPager(this.pager);
    }

    public void onViewClicked(View view) {
        final int id = view.getId();
        if(id==R.id.negativeButton){
            // Going through onBackPressed means the import-cancel prompt and folder navigation
            // still apply.
            this.onBackPressed();
        } else if (id == R.id.import_doc_progressing_layout) {
            this.showCancelConfirm();
        }else if(id==R.id.import_doc_select_all){
            if(slidingTab.getCurrentTab()==1) {
                // The second flag is the return value of the fragment's handleBackPress, passed
                // straight to updateSelectAll.
                updateSelectAll(LocalDocIndexFragment.getInstance().isAllSelected(),LocalDocIndexFragment.getInstance().handleBackPress());
            }else{
                updateSelectAll(AutoScanFragment.getInstance().isAllSelected(),AutoScanFragment.getInstance().onBackPressed());
            }
        }else if(id==R.id.import_doc_cancel_confir_O000000O0O000OO0) {
            // This button is only reachable after the progress layout is tapped or back is pressed
            // while importing. By then the task exists. cancel(true) stops the background loop
            // before its next file, but files already imported stay in the database.
            importTask.cancel(true);
            importTask = null;
            importing = false;
            this.cancelConfirmLayout.setVisibility(View.GONE);
            this.progressingLayout.setVisibility(View.GONE);
        }else if(id==R.id.import_doc_cancel_confir_OO0O0OO00O0O0O0O){
            // Declining the cancel hides the prompt and shows the progress again; the task keeps
            // running.
            this.cancelConfirmLayout.setVisibility(View.GONE);
            this.progressingLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showCancelConfirm() {
        this.cancelConfirmLayout.setVisibility(View.VISIBLE);
        // INVISIBLE hides the progress layout but keeps its space in the layout, unlike GONE.
        this.progressingLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        if (this.importing) {
            // While importing, back never leaves the activity; it only shows the cancel prompt.
            this.showCancelConfirm();
        } else {
            if(slidingTab.getCurrentTab()==1) {
                // A false result means the local index had no folder to go up to, so the activity
                // closes.
                if (!LocalDocIndexFragment.getInstance().navigateUp()) {
                    super.onBackPressed();
                }
            }else{
                super.onBackPressed();
            }
        }
    }

    /**
     * With EventBus's default thread mode, this runs on whatever thread posted the event.
     */
    @Subscribe
    public void onSelectedDocsEvent(FileListEvent event) {
        List<File> files = event.getFiles();
        MobclickAgent.onEvent(ImportDocActivity.this,"RECENT_OPERATION_LOCAL_AUTO_CLICK");
        // An empty selection shows a toast and starts no task, which also keeps total above zero
        // for the percent division.
        if (files.size() == 0) {
            ToastUtils.showToast(this, "请至少选择一篇文档");
        } else {
            importing = true;
            this.importTask = new AsyncTask<Void, Integer, String>() {
                // Counts files attempted, including ones whose import threw, so progress always
                // reaches the total.
                int processed = 0;
                int errorCount = 0;
                int total = files.size();

                int currentProgress = 0;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    ImportDocActivity.this.progressingLayout.setVisibility(View.VISIBLE);
                }

                @Override
                protected String doInBackground(Void... params) {
                    // Walks from the last index down to 0 and checks isCancelled before each file,
                    // so a cancel stops between files while the current file finishes.
                    for (int i = total - 1; i >= 0 && !isCancelled(); i--) {
                        File f = files.get(i);
                        try {
                            ImportDocActivity.this.importFile(f);
                        } catch (IOException e) {
                            // A failing file is logged and skipped; the loop goes on with the next
                            // one.
                            e.printStackTrace();
                        }
                        // Pre-increment makes the first published value 1 and the last equal to
                        // total.
                        this.publishProgress(++processed);
                    }
                    return null;
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    super.onProgressUpdate(values);

                    currentProgress = values[0] + 1;

                    // values[0] is the number of files already imported
                    int percent = values[0] * 100 / total;

                    // A fixed maximum of 100 lets the percent be used as the progress value
                    // directly.
                    progressBar.setMax(100);

                    progressBar.setProgress(percent);
                    progressText.setText("正在导入本机文档（" + percent + "%）");

                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);

                    // AsyncTask calls onPostExecute only when the task was not cancelled, so a
                    // cancelled import neither refreshes the bookshelf nor closes the activity.
                    progressingLayout.setVisibility(View.GONE);
                    BookshelfFragment.getInstance().refreshData();
                    importing = false;

                    finish();
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                }
            };
            // Runs on the shared thread pool rather than AsyncTask's default serial executor.
            this.importTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Runs on the background thread for one file: it gathers the md5, name, extension, page count
     * and cover, finds any existing record and then updates or inserts it. It returns without
     * writing when an xdf archive fails to load, when its info is not valid JSON, or when the
     * duplicate query throws.
     */
    public void importFile(File f) throws IOException {
        String path = f.getPath();
        String md5 = FileMd5Utils.getFileMD5String(f);
        // The last path segment is the file name.
        String[] pathSplit = path.split(File.separator);
        String fileName = pathSplit[pathSplit.length - 1];

        int ext_up_index = fileName.lastIndexOf(".");
        int ext_len = fileName.length();
        // The extension is the text after the last dot: for "report.pdf" the dot is at 6, so the
        // extension is "pdf". With no dot, lastIndexOf gives -1, so the whole name becomes the
        // extension.
        String ext = fileName.substring(ext_up_index + 1 <= ext_len ? ext_up_index + 1 : ext_up_index, fileName.length());

        Doc88Core doc = null;
        // Ends up as the page count for a PDF, and stays 0 for an epub, for other formats, or when
        // opening fails.
        int genType = 0;
        try {
            boolean isEpub="epub".equalsIgnoreCase(ext);
            if(isEpub){
                doc = new Doc88Core(path, true);
            }else if(FileFormats.isPdf(ext)) {
                doc = new Doc88Core(path);
                genType = doc.countPages();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            genType = 0;
        }


        DocumentRecord recent = null;

        String p_code = "";
        if ("xdf".equals(ext.toLowerCase())) {
            // An xdf file must load against a cache folder under the app save path before its info
            // can be read; otherwise nothing is recorded.
            boolean loadArchive = XdfCore.loadXdfArchive(f.getPath(), Doc88Application.getSavePath() + File.separator + "doc88" + File.separator + "cache");
            if (!loadArchive) return;
            String info = XdfCore.loadXdfInfo(path);
            try {
                JSONObject jsonObject = new JSONObject(info);
                p_code = JsonHelper.getStringOrEmpty(jsonObject, "p_code");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        }
        if (StringUtils.isNotEmpty(path)) {
            // An xdf file with a code is matched by code, md5 and a format containing the
            // extension; everything else is matched by file path.
            if ("xdf".equals(ext.toLowerCase()) && StringUtils.isNotEmpty(p_code)) {
                try {
                    List<DocumentRecord> list = recentDao.queryBuilder()
                            .where(
                                    DocumentRecordDao.Properties.paperCode.eq(p_code),
                                    DocumentRecordDao.Properties.md5.eq(md5),
                                    DocumentRecordDao.Properties.format.like("%" + ext + "%")
                            )
                            .orderDesc(DocumentRecordDao.Properties.openTime)
                            .build()
                            .forCurrentThread()
                            .list();
                    // The newest record by open time is kept and any older duplicates are deleted
                    // in one transaction, so one record remains per match.
                    if (list != null && list.size() > 0) {
                        recent = list.get(0);
                        if (list.size() > 1) {
                            list.remove(0);
                            recentDao.deleteInTx(list);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            } else {
                try {
                    //查重
                    List<DocumentRecord> list = recentDao.queryBuilder().where(DocumentRecordDao.Properties.filePath.eq(path))
                            .orderDesc(DocumentRecordDao.Properties.openTime)
                            .build()
                            .forCurrentThread()
                            .list();
                    if (list != null && list.size() > 0) {
                        recent = list.get(0);
                        if (list.size() > 1) {
                            list.remove(0);
                            recentDao.deleteInTx(list);
                        }

                        if(recent!=null){
                            // For non-xdf files, the code kept on the existing record is reused,
                            // so the write below does not blank it.
                            p_code = recent.getUserIdValue();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        }

        // Captured before a new record is created; it decides between update and insert below.
        boolean exists = recent != null;
        if (recent == null) {
            recent = new DocumentRecord();
        }
        // The path is stored with setAuthorValue and the md5 with setSavePathValue; the cover
        // lookups below read these fields back.
        recent.setAuthorValue(path);
        recent.setFileNameValue(fileName);
        recent.setFileTitleValue(Doc88Application.getCurrentUser().getUserId());
        recent.setRemoteUrlValue(ext);
        recent.setUserIdValue(p_code);
        recent.setItemTypeValue("");
        recent.setModifiedTimeValue(System.currentTimeMillis());
        recent.setSourceTypeValue(0);
        recent.setSavePathValue(md5);

        File image = null;
        if (doc != null) {
            if("epub".equalsIgnoreCase(ext)){
                // An epub cover is keyed by the file path, and any other cover by the md5.
                image = ReaderThumbnailUtils.getEpubImageFile(doc, recent.getAuthorValue());
            }else {
                image = ReaderThumbnailUtils.getImageFile(doc, recent.getSavePathValue());
            }
        }

        if (image != null) {
            recent.setCoverUrlValue(image.getPath());
        } else {
            // An empty string rather than null is stored when no cover could be made.
            recent.setCoverUrlValue("");
        }

        recent.setGenerateTypeValue(genType);
        if (path != null && path.length() > 0) {
            // The size comes from the file on disk.
            recent.setFileSizeValue(f.length());
        } else {
            recent.setFileSizeValue(0L);
        }

        if (exists) {
            // An existing record is updated in place, so the fields set only in the insert branch
            // keep their stored values.
            recentDao.update(recent);
        } else {
            // These defaults are written only for a new record.
            recent.setLocalPathValue("");
            recent.setFileExtensionValue("2");
            recent.setMd5HashValue("");
            recent.setParentIdValue("");
            recent.setCloudIdValue("");
            recentDao.insertOrReplace(recent);
        }
    }

    /**
     * The button shows only when isAllSelected is true, and reads "取消全选" only when both flags are
     * true: (true, false) shows "全选", and (false, any) hides it.
     */
    public void updateSelectAll(boolean isAllSelected,boolean hasSelectFiles) {

        selectAllButton.setVisibility(isAllSelected?View.VISIBLE:View.GONE);
        selectAllButton.setText(hasSelectFiles&&isAllSelected ? "取消全选" : "全选");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the fragment singletons so the next opening starts without the old selections.
        AutoScanFragment.resetInstance();
        LocalDocIndexFragment.clearInstance();
        EventBus.getDefault().unregister(this);
    }
}
