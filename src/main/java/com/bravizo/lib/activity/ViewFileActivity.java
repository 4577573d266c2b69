/*
 * Opens a document handed to this screen by an incoming intent, once storage permission is
 * settled, and records it in the recent-documents table before passing it on to a viewer. The
 * permission callbacks lead to openDocument, which works out an extension from the MIME type or
 * the URI and gets a readable file path, copying stream content into the document folder when no
 * path resolves. openFile then uses the MD5 hash to reuse or copy the file into that folder, looks
 * up or creates its DocumentRecord by file path, and hands it to openRecord. openRecord either
 * returns to MainActivity's recent list or opens the record directly. The DAO fields are only set
 * inside openDocument, so that call must come first.
 */
package com.bravizo.lib.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.bravizo.doc88lib.util.FileMd5Utils;
import com.bravizo.doc88lib.util.FileUtils;
import com.bravizo.doc88lib.util.PermissionUtils;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.doc88lib.util.UriPathResolver;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.listener.DocumentOpenListener;
import com.bravizo.lib.model.db.DaoSession;
import com.bravizo.lib.model.db.DocumentRecord;
import com.bravizo.lib.model.db.DocumentRecordDao;
import com.bravizo.lib.model.eventbus.RecentDocsEvent;
import com.bravizo.lib.utils.ReaderThumbnailUtils;
import com.bravizo.reader.util.db.DbSessionHelper;
import com.bravizo.reader.core.Doc88Core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.greendao.query.Query;

public class ViewFileActivity extends BaseActivity implements PermissionUtils.PermissionCallback {
    /**
     * Set in openDocument and read throughout openFile; it stays null until a permission path has
     * reached openDocument.
     */
    private DocumentRecordDao recentDao;
    private DaoSession daoSession;
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1000;
    /**
     * Sent to MainActivity as the "do" extra when openRecord routes the user back to the recent
     * list.
     */
    public static final String SHOW_RECENT_IN_MAINACTIVITY = "com.bravizo.lib.SHOW_RECENT_IN_MAINACTIVITY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result comes back either through onGranted2 or onDenied2 or through
        // onRequestPermissionsResult below, and each of these can lead to openDocument.
        PermissionUtils.requestPermissionsCompat(this, this, REQUEST_CODE_ASK_PERMISSIONS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onGranted2(int requestCode) {
        openDocument();
    }

    @Override
    public void onDenied2(int requestCode) {
        // Unlike the denial branch in onRequestPermissionsResult, this path shows the toast but
        // leaves the activity open.
        ToastUtils.showToast(this,"缺少部分权限，无法使用此功能", 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
            // Runtime checks only run from M up to, but not including, R; below M permissions are
            // granted at install time, and from R on this code opens the document without
            // checking.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // Both read and write must be granted even though only write was requested; if
                // either is missing, the screen closes after the toast.
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    openDocument();
                } else {
                    ToastUtils.showToast(this,"缺少部分权限，无法使用此功能");
                    finish();
                }
            } else {
                openDocument();
            }
        }
    }


    /**
     * Gets the DAO, derives an extension, and resolves the intent's URI to a file that openFile
     * can read.
     */
    private void openDocument() {
        daoSession = DbSessionHelper.getSessionInstance();
        recentDao = daoSession.getDocumentRecordDao();
        Intent it = this.getIntent();
        Uri uri = this.getIntent().getData();
        String ext = "";
        // The MIME type is checked first, e.g. "application/msword" gives "doc"; any type not
        // listed here leaves ext empty.
        if ("application/pdf".equalsIgnoreCase(it.getType())) {
            ext = "pdf";
        } else if ("application/msword".equalsIgnoreCase(it.getType())) {
            ext = "doc";
        } else if ("application/vnd.openxmlformats-officedocument.wordprocessingml.document".equalsIgnoreCase(it.getType())) {
            ext = "docx";
        } else if ("application/vnd.ms-powerpoint".equalsIgnoreCase(it.getType())) {
            ext = "ppt";
        } else if ("application/vnd.openxmlformats-officedocument.presentationml.presentation".equalsIgnoreCase(it.getType())) {
            ext = "pptx";
        } else if ("application/vnd.ms-excel".equalsIgnoreCase(it.getType())) {
            ext = "xls";
        } else if ("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equalsIgnoreCase(it.getType())) {
            ext = "xlsx";
        } else if ("application/epub+zip".equalsIgnoreCase(it.getType())) {
            ext = "epub";
        } else if ("text/plain".equalsIgnoreCase(it.getType())) {
            ext = "txt";
        }
        if ("".equals(ext)) {
            // Fallback when the type is unknown: the text after the last dot of the URI path,
            // lowercased, e.g. "/files/Report.PDF" gives "pdf"; a path without a dot leaves ext
            // empty.
            String url = uri.getPath();
            if (url != null && url.lastIndexOf(".") != -1) {
                ext = url.substring(url.lastIndexOf(".") + 1, url.length()).toLowerCase();
            }
        }
        // When no file path can be resolved, the content is read through the ContentResolver and
        // saved under the document folder instead.
        String path = UriPathResolver.getPath(this, uri);
        if (path != null) {
            this.openFile(path, ext);
        } else {
            try {
                InputStream is = this.getContentResolver().openInputStream(uri);
                // The whole stream is buffered in memory in 8 KB reads before being written out.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int len;
                while ((len = is.read(buf)) != -1) {
                    bos.write(buf, 0, len);
                }
                is.close();
                byte[] data = bos.toByteArray();
                String path2 = Uri.decode(uri.getEncodedPath());
                // The file name is the last segment of the decoded path, and one leading dot is
                // removed, e.g. ".notes.txt" becomes "notes.txt".
                String fileName = path2.substring(path2.lastIndexOf("/") + 1, path2.length());
                if (fileName != null && fileName.startsWith(".")) {
                    fileName = fileName.substring(1, fileName.length());
                }
                FileUtils fl = new FileUtils();
                // The saved copy goes into the document folder, so openFile later finds its parent
                // equal to getDocPath and skips the MD5 copy step.
                String saveWhere = FileUtils.makeFileDir(createDownloadFile(fileName).getPath());
                fl.saveToWhere(saveWhere, data);
                this.openFile(saveWhere,ext);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works out the file type, makes sure a copy lives in the document folder, finds or creates
     * the matching DocumentRecord, and opens it.
     */
    private void openFile(String path, String ext) {
        File f = new File(path);
        String fileType = f.getName();
        // The name's own extension takes priority over ext; only a name with no dot falls back to
        // ext, and an empty ext shows the unsupported-format toast and calls finish, while
        // execution continues below.
        if (fileType.lastIndexOf(".") == -1) {
            fileType = ext;
            if ("".equals(ext)) {
                ToastUtils.showToast(this, "不支持的文件格式");
                finish();
            }
        } else {
            fileType = f.getName().substring(fileType.lastIndexOf(".") + 1, fileType.length()).toLowerCase();
        }
        // Files already in the document folder skip hashing and copying; all others are matched
        // against stored records by MD5.
        if (!Doc88Application.getDocPath().equals(f.getParent())) {
            try {
                String md5 = "";
                try {
                    md5 = FileMd5Utils.getFileMD5String(f);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // An empty hash means the file could not be read, so the screen closes here
                // without touching the database.
                if ("".equals(md5)) {
                    ToastUtils.showToast(this, "文件已损坏或无权限打开！");
                    finish();
                    return;
                }
                recentQueryAll = recentDao.queryBuilder()
                        .where(DocumentRecordDao.Properties.md5.eq(md5)).build();
                List<DocumentRecord> listds = recentQueryAll.list();
                boolean saveFile = true;
                // saveFile is reassigned on every non-null record, so the last one decides it;
                // with no matching records it stays true and the file is copied.
                for (DocumentRecord d : listds) {
                    if (d != null) {
                        File ff = new File(d.getAuthorValue());
                        if (ff.exists() && Doc88Application.getDocPath().equals(ff.getParent())) {
                            // An extensionless copy already in the document folder is renamed with
                            // the detected type appended, e.g. "abc" becomes "abc.pdf", and that
                            // record's path is updated.
                            if (ff.getName().lastIndexOf(".") == -1) {
                                File fff = new File(ff.getParent(), ff.getName() + "." + fileType);
                                ff.renameTo(fff);
                                d.setFilePath(fff.getPath());
                            }
                            saveFile = false;
                        } else {
                            saveFile = true;
                        }
                    }
                }
                if (saveFile) {// 若MD5不存在，复制文件到自己的路径
                    String targetFile;
                    if (f.getName().lastIndexOf(".") == -1) {
                        // e.g. an incoming file "report" with fileType "pdf" is copied to
                        // getDocPath()/report.pdf; a name that already has an extension is kept as
                        // is.
                        targetFile = Doc88Application.getDocPath() + File.separator + f.getName() + "." + fileType;
                    } else {
                        targetFile = Doc88Application.getDocPath() + File.separator + f.getName();
                    }
                    FileUtils.makeFileDir(targetFile);
                    FileUtils.copyFile(f.getPath(), targetFile);
                    File targetf = new File(targetFile);
                    // f only switches to the copy if the copy exists, so a failed copy leaves f on
                    // the original location.
                    if (targetf.exists()) {
                        f = targetf;
                    }
                }
                // 设置文件路径
                for (DocumentRecord d : listds) {
                    if (d != null) {
                        File ff = new File(d.getAuthorValue());
                        if (ff.exists() && Doc88Application.getDocPath().equals(ff.getParent())) {
                            if (!saveFile) {// 若此方法中存在该MD5，使用存在路径
                                f = ff;
                            }
                        } else {
                            // Records whose stored file is gone or outside the document folder are
                            // pointed at f, the file about to be opened.
                            d.setFilePath(f.getPath());
                        }
                    }
                }
                recentDao.saveInTx(listds);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Uri u = Uri.fromFile(f);
        if (u != null) {
            try {
                // Records are matched by the path after an encode and decode round trip, the same
                // form written into filePath further down, so lookups and saved values agree.
                List<DocumentRecord> dList = recentDao.queryBuilder()
                        .where(DocumentRecordDao.Properties.filePath.eq(Uri.decode(Uri.encode(f.getPath())))).list();
                if (dList.size() > 1) {
                    // Only the first match is kept; every further record with the same path is
                    // deleted.
                    for (int i = 1; i < dList.size(); i++) {
                        recentDao.delete(dList.get(i));
                    }
                }
                DocumentRecord record = null;
                if (dList.size() > 0) {
                    record = dList.get(0);
                }
                if (record == null) {
                    path = Uri.decode(Uri.encode(f.getPath()));
                    // The display name is the last path segment, e.g. ".../docs/report.pdf" gives
                    // "report.pdf".
                    String[] p2 = path.split(File.separator);
                    String name = p2[p2.length - 1];
                    Doc88Core doc88core = null;
                    int generateType;
                    try {
                        // EPUB opens with the extra constructor flag and a count of 0, TXT creates
                        // no core at all, and every other type stores its page count; any
                        // exception sets the count to 0.
                        if ("epub".equalsIgnoreCase(fileType)) {
                            doc88core = new Doc88Core(path, true);
                            generateType = 0;
                        } else if ("txt".equalsIgnoreCase(fileType)) {
                            generateType = 0;
                        } else {
                            doc88core = new Doc88Core(path);
                            generateType = doc88core.countPages();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        generateType = 0;
                    }
                    record = new DocumentRecord();
                    record.setFilePath(path);
                    record.setFileNameValue(name);
                    record.setFileTitleValue(Doc88Application.getCurrentUser().getUserId());
                    record.setFileType(fileType);
                    record.setLocalPathValue("");
                    record.setFileExtensionValue("2");
                    record.setMd5HashValue("");
                    record.setParentIdValue("");
                    record.setUserIdValue("");
                    record.setCloudIdValue("");
                    record.setModifiedTimeValue(System.currentTimeMillis());
                    record.setSourceTypeValue(3);
                    try {
                        // If hashing throws, the hash, size and modification time are all left
                        // unset together.
                        record.setSavePathValue(FileMd5Utils.getFileMD5String(f));
                        record.setFileSizeValue(f.length());
                        record.setDownloadTimeValue(f.lastModified());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    File imgFile = null;
                    // A cover image is only attempted when a Doc88Core was created, so TXT files
                    // and failed opens always get an empty cover.
                    if (doc88core != null) {
                        if ("epub".equalsIgnoreCase(fileType)) {
                            imgFile = ReaderThumbnailUtils.getEpubImageFile(doc88core, record.getAuthorValue());
                        } else {
                            imgFile = ReaderThumbnailUtils.getImageFile(doc88core, record.getSavePathValue());
                        }
                    }
                    if (imgFile != null) {
                        record.setCoverUrlValue(imgFile.getPath());
                    } else {
                        record.setCoverUrlValue("");
                    }
                    record.setGenerateTypeValue(generateType);
                    File dicardf = new File(path);
                    // The size is taken again from the path string; length() returns 0 for a
                    // missing or empty file, so this stores 0 in that case.
                    if (dicardf.length() > 0) {
                        record.setFileSizeValue(dicardf.length());
                    } else {
                        record.setFileSizeValue(0L);
                    }
                    recentDao.insert(record);
                    openRecord(record);
                } else {
                    // The duplicates beyond the first were deleted above, so this unique query
                    // normally finds the record already held in dList.
                    DocumentRecord record2 = recentDao.queryBuilder()
                            .where(DocumentRecordDao.Properties.filePath.eq(Uri.decode(Uri.encode(f.getPath())))).unique();
                    if (record2 == null) {// 存在文件，不存数据库
                        record2 = new DocumentRecord();
                        String fileType2 = f.getName();
                        if (fileType2.lastIndexOf(".") == -1) {
                            record2.setFileType(fileType);
                            // As in the opening check, an empty type shows the toast and calls
                            // finish, but the record is still built, saved and opened.
                            if ("".equals(fileType)) {
                                ToastUtils.showToast(this, "不支持的文件格式");
                                finish();
                            }
                        } else {
                            record2.setFileType(f.getName().substring(fileType2.lastIndexOf(".") + 1, fileType2.length()).toLowerCase());
                        }
                        record2.setModifiedTimeValue(System.currentTimeMillis());
                        record2.setFilePath(Uri.decode(Uri.encode(f.getPath())));
                        record2.setFileNameValue(f.getName());
                        record2.setFileTitleValue(Doc88Application.getCurrentUser().getUserId());
                        try {
                            record2.setSavePathValue(FileMd5Utils.getFileMD5String(f));
                            record2.setFileSizeValue(f.length());
                            record2.setDownloadTimeValue(f.lastModified());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // 生成图片
                        if ("pdf".equals(record2.getRemoteUrlValue().toLowerCase())) {
                            record2.setCoverUrlValue(ReaderThumbnailUtils.getDocumentImageFile(record2).getPath());
                        }
                        recentDao.save(record2);

                    } else {
                        record2.setModifiedTimeValue(System.currentTimeMillis());// 设置当前最后修改时间
                        recentDao.updateInTx(record2);
                    }
                    openRecord(record2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the MD5 query built in openFile; it is rebuilt on each call.
     */
    private Query<DocumentRecord> recentQueryAll;

    /**
     * Announces the record and then either shows MainActivity's recent list or opens the record
     * through DocumentOpenListener.
     */
    private void openRecord(DocumentRecord record) {
        record.getAuthorValue();
        // the shelf, if it is open behind, lists the record on return
        EventBus.getDefault().post(new RecentDocsEvent(RecentDocsEvent.RECENT_INSERT, Collections.singletonList(record)));
        // The MainActivity route is taken only when the remote URL value lowercases to a document
        // extension and the user id value is null or empty.
        if (CommonUtils.isDocumentExtension(record.getRemoteUrlValue().toLowerCase())
                && (record.getUserIdValue() == null || record.getUserIdValue()
                .length() == 0)) {
            Intent it = new Intent(this, MainActivity.class);
            it.setAction(Intent.ACTION_VIEW);
            it.putExtra("do", SHOW_RECENT_IN_MAINACTIVITY);
            // CLEAR_TOP with SINGLE_TOP lets an existing MainActivity instance take the intent
            // instead of stacking a new one, and this screen then closes.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(it);
            finish();
        } else {
            DocumentOpenListener op = new DocumentOpenListener(record, this,
                    true);
            // The listener is fired by hand with a null view, as if it had been clicked, to open
            // the record.
            op.onClick(null);
        }
    }

    /**
     * Builds getDocPath()/fileName, passes it through FileUtils.makeFileDir, and wraps the
     * returned path in a File; openDocument saves stream content to this location.
     */
    public static java.io.File createDownloadFile(String fileName) {
        return new File(FileUtils.makeFileDir(Doc88Application.getDocPath() + File.separator + fileName));
    }
}
