/*
 * Lets the user pick local documents and add them to the recent-documents database, either by
 * scanning the SD directory automatically or by browsing directories by hand, with each mode on
 * its own tab. A scan walks the tree on a background AsyncTask and collects files by extension
 * into scannedFiles; when it stops, the files are sorted and listed. The browser refills
 * indexFiles one directory at a time and rebuilds a path bar of clickable crumbs. Taps toggle
 * files in selectedScanFiles or selectedIndexFiles. Confirming imports the visible tab's selection
 * on a second task, which inserts or refreshes one DocumentRecord per file, then posts a
 * RecentDocsEvent and dismisses the dialog.
 */
package com.bravizo.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.bravizo.doc88lib.dialog.CommonDialog;
import com.bravizo.doc88lib.util.FileUtils2;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.FileMd5Utils;
import com.bravizo.doc88lib.util.JsonHelper;
import com.bravizo.lib.R;
import com.bravizo.lib.adapter.FileListAdapter;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.model.db.DaoSession;
import com.bravizo.lib.model.db.DocumentRecord;
import com.bravizo.lib.model.db.DocumentRecordDao;
import com.bravizo.lib.model.eventbus.RecentDocsEvent;
import com.bravizo.lib.utils.ReaderThumbnailUtils;
import com.bravizo.reader.util.db.DbSessionHelper;
import com.bravizo.pdfscan.view.DigitProgressBar;
import com.bravizo.reader.core.Doc88Core;
import com.bravizo.xdflib.XdfCore;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportDocDialog extends Dialog {
    /**
     * Set only through setDialogContext, not by the constructor, so it stays null until then.
     * Colors, toasts, layout managers and the scan drawable all read it.
     */
    private Context context;
    private DigitProgressBar progressBar;
    private AsyncTask<String, String, String> scanTask;
    private AsyncTask<Void, Integer, String> importTask;
    /**
     * Depth cap for scanDirectory. The root is depth 0 and a node is visited only while its depth
     * is below 10, so files nine levels beneath the root are still counted.
     */
    private static final int MAX_DEEP = 10;
    /**
     * Filled by the scan's background thread, then sorted in place by showScanResults. The scan
     * adapter is built around this same list instance.
     */
    List<File> scannedFiles = new ArrayList();
    /**
     * Toggled by taps on the scan list and read by importSelectedFiles when the scan tab is on
     * show.
     */
    List<File> selectedScanFiles = new ArrayList();
    /**
     * Reused for every directory: browseDirectory clears and refills it rather than replacing it,
     * so the index adapter built around it keeps seeing the current contents.
     */
    List<File> indexFiles = new ArrayList();
    /**
     * Crumb targets for the path bar. The first entry is always the SD directory, followed by one
     * File per path segment.
     */
    List<File> pathFiles = new ArrayList();
    /**
     * Never cleared on navigation, so files selected in several directories are imported together.
     */
    List<File> selectedIndexFiles = new ArrayList();
    private int epubCount = 0;
    private int txtCount = 0;
    private int pdfCount = 0;
    private int docCount = 0;
    private int pptCount = 0;
    private int xlsCount = 0;
    private int xdfCount = 0;
    /**
     * Counts every regular file the walk reaches, whatever its extension. The per-type counters
     * above count only matching extensions.
     */
    private int totalScanCount = 0;
    /**
     * Set false by stopScan on the UI thread. The background walk checks it at each node, so
     * stopping ends the recursion early without cancelling the task.
     */
    private boolean scanning = false;
    private DaoSession daoSession;
    private DocumentRecordDao recentDao;

    TextView autoTabButton;
    TextView indexTabButton;
    TextView scanButton;
    TextView scanTipText;
    TextView scanProgressText;
    TextView scanResultText;
    View scanCover;
    View autoView;
    View indexView;


    RecyclerView scanList;
    RecyclerView indexList;

    LinearLayout pathLayout;
    HorizontalScrollView pathScrollView;

    AnimationDrawable scanAnimation;

    FileListAdapter scanAdapter;
    FileListAdapter indexAdapter;

    /**
     * Opens the DAO for recent-document records at construction time. The context argument goes
     * only to the superclass, so setDialogContext is still needed.
     */
    public ImportDocDialog(Context context, int theme) {
        super(context, theme);
        daoSession = DbSessionHelper.getSessionInstance();
        recentDao = daoSession.getDocumentRecordDao();
    }

    /**
     * Single click handler that initView registers for five buttons. Switching tabs changes only
     * visibility and styling; both selection lists survive the switch.
     */
    public void onViewClicked(View view) {

        if (view.getId() == R.id.dialog_import_doc_auto_btn) {
            autoView.setVisibility(View.VISIBLE);
            indexView.setVisibility(View.GONE);
            autoTabButton.setTextColor(ContextCompat.getColor(context, R.color.daoke_color));
            indexTabButton.setTextColor(ContextCompat.getColor(context, R.color.doc88_gray_99));
            autoTabButton.setBackgroundResource(R.drawable.bg_dialog_import_doc_tab_btn);
            indexTabButton.setBackgroundResource(R.color.transparent);
        } else if (view.getId() == R.id.dialog_import_doc_index_btn) {
            autoView.setVisibility(View.GONE);
            indexView.setVisibility(View.VISIBLE);
            autoTabButton.setTextColor(ContextCompat.getColor(context, R.color.doc88_gray_99));
            indexTabButton.setTextColor(ContextCompat.getColor(context, R.color.daoke_color));
            autoTabButton.setBackgroundResource(R.color.transparent);
            indexTabButton.setBackgroundResource(R.drawable.bg_dialog_import_doc_tab_btn);
        } else if (view.getId() == R.id.add_doc_fro_local_auto_scan_btn) {
            // startLocalScan rebinds scanButton to a stop-confirmation listener, so this branch
            // runs only for the first press.
            startLocalScan();
        } else if (view.getId() == R.id.dialog_import_doc_confirm) {
            importSelectedFiles();
        } else if (view.getId() == R.id.negativeButton) {
            dismiss();
        }
    }

    /**
     * Picks the selection of the visible tab and imports it on a pool thread. The progress bar
     * runs during the import, and the dialog closes when it finishes.
     */
    private void importSelectedFiles() {
        List<File> docs;
        // Which tab is on show decides which list is imported; the other tab's selection is
        // ignored.
        if (autoView.getVisibility() == View.VISIBLE) {
            MobclickAgent.onEvent(context, "RECENT_OPERATION_LOCAL_AUTO_CLICK");
            docs = selectedScanFiles;
        } else {
            MobclickAgent.onEvent(context, "RECENT_OPERATION_LOCAL_BROWSER_CLICK");
            docs = selectedIndexFiles;
        }
        // An empty selection only shows a toast, and no task is started.
        if (docs.size() == 0) {
            ToastUtils.showToast(context, "请选择这少一篇文档");
        } else {
            importTask = new AsyncTask<Void, Integer, String>() {
                int startCount = 0;
                int endCount = 0;
                // A copy of the selection is taken when the task is created, so later changes to
                // the live selection list do not affect the import.
                List<File> items = new ArrayList<>(docs);
                // Always at least 1 because of the size check above, so the percentage division
                // below cannot divide by zero.
                int total = items.size();
                int progress = 0;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Selection on the browser list is turned off for the length of the import and
                    // turned back on in onPostExecute.
                    indexAdapter.setSelectable(false);
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                protected String doInBackground(Void... params) {
                    File file;
                    // Files are imported one at a time. An IOException is logged and the loop
                    // moves on, and progress is published after every file, success or not.
                    for (int i = 0; i < total; i++) {
                        file = items.get(i);
                        try {
                            importDocument(file);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        publishProgress(i);
                    }
                    return null;
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    super.onProgressUpdate(values);
                    progress = values[0] + 1;
                    // Example: with total 3, indexes 0, 1 and 2 give 33, 66 and 100 percent.
                    int percent = (values[0] + 1) * 100 / total;
                    progressBar.setMax(100);
                    progressBar.setProgress(percent);
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    indexAdapter.setSelectable(true);
                    progressBar.setVisibility(View.GONE);

                    // Listeners are told about the new records before the dialog closes.
                    RecentDocsEvent recentDocsEvent = new RecentDocsEvent(1, null);
                    EventBus.getDefault().post(recentDocsEvent);

                    dismiss();
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                }
            };
            importTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Runs on the import task's thread. It opens the file to count pages and render a cover, reads
     * an XDF paper code, then either refreshes a matching record or inserts a new one.
     */
    public void importDocument(File file) throws IOException {

        String docPath = file.getPath();
        // Example: "/sd/Books/report.final.pdf" gives fileNameExt "report.final.pdf" and fileName
        // "report.final". The name must contain a dot: with none, lastIndexOf returns -1 and
        // substring(0, -1) throws.
        String[] paths = docPath.split(File.separator);
        String fileNameExt = paths[paths.length - 1];
        String fileName = fileNameExt.substring(0, fileNameExt.lastIndexOf("."));

        int ext_start = fileNameExt.lastIndexOf(".") + 1;
        int ext_end = fileNameExt.length();
        int dotIndex = fileNameExt.lastIndexOf(".");

        String fileExtension;
        // ext_start never exceeds the length, so this branch is taken. "report.final.pdf" yields
        // "pdf", and a name ending in a dot yields "".
        if (ext_start <= ext_end) {
            fileExtension = fileNameExt.substring(dotIndex + 1, fileNameExt.length());
        } else {
            fileExtension = fileNameExt.substring(dotIndex, fileNameExt.length());
        }

        // 打开失败时为 null；页数读取失败时保留已打开的文档
        Doc88Core startDoc = null;
        int pages = 0;
        try {
            // EPUB files are opened with the extra flag and their page count is not read, so pages
            // stays 0.
            if ("epub".equalsIgnoreCase(fileExtension)) {
                startDoc = new Doc88Core(docPath, true);
            } else {
                startDoc = new Doc88Core(docPath);
                pages = startDoc.countPages();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String paperCode = "";

        // The paper code comes from the XDF info JSON. If parsing fails it stays "", and the
        // record is then matched by path below.
        if ("xdf".equals(fileExtension.toLowerCase())) {
            String xdfInfo = XdfCore.loadXdfInfo(docPath);
            try {
                JSONObject xdfObj = new JSONObject(xdfInfo);
                paperCode = JsonHelper.getStringOrEmpty(xdfObj, "p_code");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The record is filled even when an existing one will be refreshed instead; only the
        // insert branch at the end stores it.
        final DocumentRecord docItem = new DocumentRecord();
        docItem.setAuthorValue(docPath);
        docItem.setFileNameValue(fileName);
        docItem.setFileTitleValue(Doc88Application.getCurrentUser().getUserId());
        docItem.setRemoteUrlValue(fileExtension);
        docItem.setLocalPathValue("");
        docItem.setFileExtensionValue("2");
        docItem.setMd5HashValue("");
        docItem.setParentIdValue("");
        docItem.setUserIdValue(paperCode);
        docItem.setItemTypeValue("");
        docItem.setCloudIdValue("");
        docItem.setModifiedTimeValue(System.currentTimeMillis());
        docItem.setSourceTypeValue(0);
        // The save-path value holds the string from FileMd5Utils.getFileMD5String. It also keys
        // the cover image for non-EPUB files below.
        docItem.setSavePathValue(FileMd5Utils.getFileMD5String(file));

        File coverFile = null;
        // EPUB covers are keyed by the author value, which holds docPath; other formats are keyed
        // by the save-path value. Without an opened document the cover URL is "".
        if (startDoc != null) {
            if ("epub".equalsIgnoreCase(fileExtension)) {
                coverFile = ReaderThumbnailUtils.getEpubImageFile(startDoc, docItem.getAuthorValue());
            } else {
                coverFile = ReaderThumbnailUtils.getImageFile(startDoc, docItem.getSavePathValue());
            }
        }
        if (coverFile != null) {
            docItem.setCoverUrlValue(coverFile.getPath());
        } else {
            docItem.setCoverUrlValue("");
        }

        // Stores the page count, which is 0 for EPUB files or when opening failed.
        docItem.setGenerateTypeValue(pages);

        if (docPath != null && docPath.length() > 0) {
            docItem.setFileSizeValue(new File(docPath).length());
        } else {
            docItem.setFileSizeValue(0L);
        }

        DocumentRecord oldItem;
        // Non-XDF files and XDF files without a paper code are matched by path. Other XDF files are
        // matched by paper code and format, so a moved copy of the same paper maps to one record.
        if (!docPath.equals("") && (!"xdf".equals(fileExtension.toLowerCase()) || paperCode.isEmpty())) {
            //根据文档路径获取信息

            oldItem = null;
            try {
                QueryBuilder<DocumentRecord> qb = recentDao.queryBuilder();
                //查询指定文件
                qb.where(DocumentRecordDao.Properties.filePath.eq(docPath)).orderDesc(DocumentRecordDao.Properties.openTime);
                // Newest by openTime first. The first row is kept and any extra rows are deleted
                // in one transaction, so at most one record per path remains. A query error leaves
                // oldItem null, which leads to an insert.
                List<DocumentRecord> list = qb.build().forCurrentThread().list();
                if (list != null && list.size() > 0) {
                    oldItem = list.get(0);
                    if (list.size() > 1) {
                        list.remove(0);
                        recentDao.deleteInTx(list);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // 按 p_code 和格式去重
            oldItem = null;
            try {
                QueryBuilder<DocumentRecord> qb = recentDao.queryBuilder();
                // The LIKE pattern matches any format containing the extension text; for example,
                // "xdf" becomes "%xdf%".
                qb.where(DocumentRecordDao.Properties.paperCode.eq(paperCode),
                        DocumentRecordDao.Properties.format.like("%" + fileExtension + "%")
                ).orderDesc(DocumentRecordDao.Properties.openTime);
                List<DocumentRecord> list = qb.build().forCurrentThread().list();
                if (list != null && list.size() > 0) {
                    oldItem = list.get(0);
                    if (list.size() > 1) {
                        list.remove(0);
                        recentDao.deleteInTx(list);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        // A matching record is only refreshed: paper code, item type and modified time change,
        // while its cover, size and page count stay as stored.
        if (oldItem != null) {
            oldItem.setUserIdValue(paperCode);
            oldItem.setItemTypeValue("");
            oldItem.setModifiedTimeValue(System.currentTimeMillis());
            recentDao.update(oldItem);
        } else {
            recentDao.insert(docItem);
        }


    }

    public Context getDialogContext() {
        return this.context;
    }

    /**
     * Must run before initView, because browseDirectory builds its layout manager from this
     * context.
     */
    public void setDialogContext(Context context) {
        this.context = context;
    }

    /*自动扫描*/

    public void startLocalScan() {
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping goes through a confirmation dialog; only its positive button calls
                // stopScan.
                CommonDialog.Builder dialogBuilder = new CommonDialog.Builder(context);
                dialogBuilder.setTitle("提示").setMessage("确定停止扫描吗？").setPositiveButton("停止扫描", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopScan();
                        dialog.dismiss();
                    }
                }).setPositiveButtonColor(R.color.doc88_gray_99).setNegativeButton("再想想", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setNegativeButtonColor(R.color.daoke_color);

                CommonDialog dialog = dialogBuilder.create();
                dialog.show();
            }
        });
        scanButton.setText("停止扫描");
        scanTipText.setVisibility(View.GONE);
        scanProgressText.setVisibility(View.VISIBLE);
        scanResultText.setVisibility(View.VISIBLE);

        scanning = true;
        scanTask = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                // The walk starts at the SD directory with depth 0.
                scanDirectory(Doc88Application.getSDDir(), 0);
                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
                // Reads counters that the background thread increments. One update is published
                // per matching file.
                scanProgressText.setText("正在扫描中(已扫描" + totalScanCount + "个文件)");
                scanResultText.setText("找到：TXT(" + txtCount + ") PDF(" + pdfCount + ") DOC(" + docCount + ") PPT(" + pptCount + ") XLS(" + xlsCount + ") EPUB(" + epubCount + ")");
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Runs when the walk returns, whether it reached the end or saw scanning turn
                // false, so results show up either way.
                stopScan();
            }

            // Depth-first recursion. Names starting with "." are skipped, including directories,
            // so hidden subtrees are never entered; an unreadable directory, where listFiles
            // returns null, is skipped too.
            public void scanDirectory(File file, int deep) {
                if (deep < MAX_DEEP && file != null && scanning && !file.getName().startsWith(".")) {
                    if (file.isDirectory()) {
                        File[] fileArray = file.listFiles();
                        if (fileArray == null) {
                            return;
                        }
                        for (File sonFile : fileArray) {
                            scanDirectory(sonFile, deep + 1);
                        }
                    } else if (file.isFile()) {
                        // Incremented before the extension check, so non-matching files are
                        // counted here as well.
                        totalScanCount++;
                        if (file.getName().toLowerCase().endsWith(".pdf")) {
                            pdfCount++;
                        } else if (file.getName().toLowerCase().endsWith(".doc")) {
                            docCount++;
                        } else if (file.getName().toLowerCase().endsWith(".docx")) {
                            docCount++;
                        } else if (file.getName().toLowerCase().endsWith(".xls")) {
                            xlsCount++;
                        } else if (file.getName().toLowerCase().endsWith(".xlsx")) {
                            xlsCount++;
                        } else if (file.getName().toLowerCase().endsWith(".ppt")) {
                            pptCount++;
                        } else if (file.getName().toLowerCase().endsWith(".pptx")) {
                            pptCount++;
                        } else if (file.getName().toLowerCase().endsWith(".txt")) {
                            txtCount++;
                        } else if (file.getName().toLowerCase().endsWith(".epub")) {
                            epubCount++;
                        } else if (file.getName().toLowerCase().endsWith(".xdf")) {
                            xdfCount++;
                        } else {
                            // Other extensions return early and are neither listed nor reported as
                            // progress.
                            return;
                        }
                        scannedFiles.add(file);
                        publishProgress();
                    }
                }
            }
        };
        scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        startScanAnimation();
    }

    /**
     * Called both from the stop confirmation and from the task's onPostExecute. The button fades
     * out, the flag drops, the spinner stops, and then the sorted results are bound.
     */
    public void stopScan() {
        hideScanTipAnimated();
        scanning = false;
        stopScanAnimation();
        showScanResults();
    }

    private void showScanResults() {
        // 按类型排序，同类型按文件大小降序
        Collections.sort(scannedFiles, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                if (fileTypeRank(lhs) > fileTypeRank(rhs)) {
                    return 1;
                } else if (fileTypeRank(lhs) == fileTypeRank(rhs)) {
                    if (lhs.length() > rhs.length()) {
                        return -1;
                    } else if (lhs.length() == rhs.length()) {
                        return 0;
                    } else {
                        return 1;
                    }
                } else {
                    return -1;
                }
            }
        });

        // The adapter is created once around scannedFiles and selectedScanFiles. Later calls
        // rebind the same instance and replace its click listener.
        if (scanAdapter == null) {
            scanAdapter = new FileListAdapter(scannedFiles, selectedScanFiles);
        }
        scanList.setAdapter(scanAdapter);
        scanList.setLayoutManager(new LinearLayoutManager(context, OrientationHelper.VERTICAL, false));
        scanAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (selectedScanFiles.contains(scannedFiles.get(position))) {
                    selectedScanFiles.remove(scannedFiles.get(position));
                } else {
                    selectedScanFiles.add(scannedFiles.get(position));
                }
                // Redraws only the tapped row, using a payload so the adapter can do a partial
                // update.
                scanAdapter.notifyItemChanged(position, "doc88");
            }
        });

        scanList.setVisibility(View.VISIBLE);
        scanAdapter.setNewData(scannedFiles);
    }

    /*手动扫描*/

    public void onRootPathClick(View view) {
        // Ignores its argument; initView calls it with null to open the root when the dialog is
        // built.
        browseDirectory(Doc88Application.getSDDir());
    }

    /**
     * Shows one directory in the browser list and updates the path bar. Does nothing for a null
     * directory.
     */
    public void browseDirectory(final File file) {
        if (file != null) {
            // The directory's entries are sorted and filtered by FileUtils2 before they are shown.
            File[] subFiles = FileUtils2.filterImportFiles(FileUtils2.listFilesSorted(file));
            if (indexFiles == null) {
                indexFiles = new ArrayList();
            } else {
                indexFiles.clear();
            }
            indexFiles.addAll(Arrays.asList(subFiles));

            if (indexAdapter == null) {
                indexAdapter = new FileListAdapter(indexFiles, selectedIndexFiles);
            }
            indexList.setAdapter(indexAdapter);
            indexList.setLayoutManager(new LinearLayoutManager(context, OrientationHelper.VERTICAL, false));
            indexAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    File selectedFile = indexFiles.get(position);
                    // Tapping a directory navigates into it. Tapping a file toggles its selection
                    // and refreshes the whole list.
                    if (selectedFile.isDirectory()) {
                        browseDirectory(selectedFile);
                    } else {
                        if (selectedIndexFiles.contains(indexFiles.get(position))) {
                            selectedIndexFiles.remove(indexFiles.get(position));
                        } else {
                            selectedIndexFiles.add(indexFiles.get(position));
                        }
                        indexAdapter.notifyDataSetChanged();
                    }
                }
            });
            indexAdapter.setNewData(indexFiles);

            updatePathBar(file);
        }

    }

    /**
     * Each path-bar crumb opens the directory it stands for.
     */
    public void setPathClickListener(View view, final File file) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                browseDirectory(file);
            }
        });
    }

    /**
     * Rebuilds the crumbs for file. Example: with an SD directory of "/sd" and a file of
     * "/sd/Docs/Books", the segments "Docs" and "Books" map to "/sd/Docs/" and "/sd/Docs/Books/".
     * Paths outside the SD directory build from "/".
     */
    public void updatePathBar(File file) {
        LayoutInflater dialogInflater = (LayoutInflater) Doc88Application.getAppctx().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pathLayout.removeAllViews();

        pathFiles.clear();
        pathFiles.add(Doc88Application.getSDDir());
        String scheme = file.toString();
        boolean isSDcard = false;
        // The SD prefix is stripped so that only the segments below it become crumbs.
        if (scheme.contains(Doc88Application.getSDDir().toString())) {
            scheme = scheme.replace(Doc88Application.getSDDir().toString(), "");
            isSDcard = true;
        }
        String[] paths = scheme.split("/");
        String fullPath = "/";
        if (paths != null) {
            for (String path : paths) {
                if (path.length() > 0) {
                    fullPath = fullPath + path + "/";
                    View sdcardView = dialogInflater.inflate(R.layout.dir_path_item, null);
                    TextView sdcardDir = (TextView) sdcardView.findViewById(R.id.dir_path_name);
                    sdcardDir.setText(path);
                    pathLayout.addView(sdcardView);
                    // The SD prefix is added back once, on the first crumb; later crumbs extend
                    // that full path.
                    if (isSDcard) {
                        fullPath = Doc88Application.getSDDir() + fullPath;
                        isSDcard = false;
                    }
                    File childFile = new File(fullPath);
                    pathFiles.add(childFile);
                    setPathClickListener(sdcardView, childFile);
                }

            }
        }

        int scrollRight = pathLayout.getMeasuredWidth();
        // Scrolls to the right end so the deepest crumb is in view.
        pathScrollView.scrollTo(pathLayout.getWidth(), 0);
    }

    /*公用*/

    private int fileTypeRank(File file) {
        if (file.getName().toLowerCase().endsWith(".pdf")) {
            return -2;
        } else if (file.getName().toLowerCase().endsWith(".xdf")) {
            return -1;
        } else if (file.getName().toLowerCase().endsWith(".epub")) {
            return 0;
        } else if (file.getName().toLowerCase().endsWith(".doc")) {
            return 1;
        } else if (file.getName().toLowerCase().endsWith(".docx")) {
            return 2;
        } else if (file.getName().toLowerCase().endsWith(".ppt")) {
            return 3;
        } else if (file.getName().toLowerCase().endsWith(".pptx")) {
            return 4;
        } else if (file.getName().toLowerCase().endsWith(".xls")) {
            return 5;
        } else if (file.getName().toLowerCase().endsWith(".xlsx")) {
            return 6;
        } else if (file.getName().toLowerCase().endsWith(".txt")) {
            return 7;
        } else {
            return 10;
        }
    }

    /**
     * Makes the scan button visible, fades it out over 300 ms, and sets it to GONE when the fade
     * ends. Only the alpha animation is added to the set.
     */
    public void hideScanTipAnimated() {
        scanButton.setVisibility(View.VISIBLE);
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        translateAnimation.setDuration(300L);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(300L);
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

    /**
     * Loads the frame-animation drawable and starts it. An OutOfMemoryError during loading is
     * caught, leaving scanAnimation as it was, which stopScanAnimation allows for with its null
     * check.
     */
    public void startScanAnimation() {
        RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        rotateAnimation.setDuration(1500L);
        rotateAnimation.setRepeatCount(-1);
        rotateAnimation.setRepeatMode(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        alphaAnimation.setDuration(1500L);

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(rotateAnimation);
        animationSet.addAnimation(alphaAnimation);

        try {
            scanAnimation = (AnimationDrawable) ContextCompat.getDrawable(context, R.drawable.doc88_scanning);
            scanAnimation.start();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
        }
    }


    /**
     * The scan cover is hidden even when no drawable was loaded.
     */
    private void stopScanAnimation() {
        if (scanAnimation != null) {
            scanAnimation.stop();
        }
        scanCover.setVisibility(View.GONE);
    }


    /**
     * Binds views, registers click handlers and opens the root directory. It needs the content
     * view and the context to be set first, which Builder.create does.
     */
    private void initView() {
        autoTabButton = (TextView) findViewById(R.id.dialog_import_doc_auto_btn);
        indexTabButton = (TextView) findViewById(R.id.dialog_import_doc_index_btn);

        autoView = findViewById(R.id.dialog_import_doc_auto_view);
        indexView = findViewById(R.id.dialog_import_doc_index_view);

        scanButton = (TextView) findViewById(R.id.add_doc_fro_local_auto_scan_btn);
        scanTipText = (TextView) findViewById(R.id.add_doc_fro_local_auto_scan_tip);
        scanProgressText = (TextView) findViewById(R.id.add_doc_fro_0OO00OO0OO0O0OOO);
        scanResultText = (TextView) findViewById(R.id.add_doc_fro_local_auto_scan_find_result);

        scanCover = findViewById(R.id.add_lib_fro_000OO00OOOO0O0O0);
        
        scanList = (RecyclerView) findViewById(R.id.add_doc_fro_local_scan_list);
        indexList = (RecyclerView) findViewById(R.id.add_doc_fro_local_index_list);

        progressBar = (DigitProgressBar) findViewById(R.id.loading_progress);

        pathLayout = (LinearLayout) findViewById(R.id.add_lib_fro_local_index_path);
        pathScrollView = (HorizontalScrollView) findViewById(R.id.add_lib_fro_local_index_path_scroll);


        findViewById(R.id.dialog_import_doc_auto_btn).setOnClickListener(this::onViewClicked);
        findViewById(R.id.dialog_import_doc_index_btn).setOnClickListener(this::onViewClicked);
        findViewById(R.id.add_doc_fro_local_auto_scan_btn).setOnClickListener(this::onViewClicked);
        findViewById(R.id.dialog_import_doc_confirm).setOnClickListener(this::onViewClicked);
        findViewById(R.id.negativeButton).setOnClickListener(this::onViewClicked);

        findViewById(R.id.add_lib_fro_local_index_root_path).setOnClickListener(ImportDocDialog.this::onRootPathClick);


        onRootPathClick(null);
    }

    /**
     * Builds a dialog with the import layout, its style and its context already set.
     */
    public static class Builder {
        private Context context;
        private View contentView;

        public Builder(Context context) {
            this.context = context;
        }

        public ImportDocDialog.Builder setContentView(View v) {
            contentView = v;
            return this;
        }

        /**
         * Order matters here: setContentView must come before initView so findViewById finds the
         * views, and setDialogContext must come before it because browseDirectory uses the
         * context.
         */
        public ImportDocDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ImportDocDialog dialog = new ImportDocDialog(context, R.style.my_dialog);
            contentView = inflater.inflate(R.layout.dialog_import_doc, null);

            dialog.setContentView(contentView);
            dialog.setDialogContext(context);

            dialog.initView();

            return dialog;
        }

    }

}
