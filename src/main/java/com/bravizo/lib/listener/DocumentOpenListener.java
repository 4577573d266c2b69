/*
 * Opens a stored document record when its view is clicked, choosing among several routes. A local
 * file whose format is a document type and that has no item type is handed to the upload service
 * for cloud parsing. A local xdf package is checked and unpacked on an io thread, then opened in
 * the reader. Local epub, txt, md and ebook files open directly or after conversion to epub or
 * pdf. Local document files open directly, and everything else opens online. The static
 * openDocument entry points first match a DocItem against stored records, keeping only the newest,
 * then open it locally or offer a download. All routes share the ReaderApp isClicking flag, which
 * blocks overlapping opens and is cleared on failure paths.
 */
package com.bravizo.lib.listener;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.bravizo.doc88lib.util.FileUtils;
import com.bravizo.doc88lib.util.PermissionUtils;
import com.bravizo.doc88lib.util.StringUtils;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.doc88lib.util.FileMd5Utils;
import com.bravizo.doc88lib.util.FileFormats;
import com.bravizo.doc88lib.util.JsonHelper;
import com.bravizo.lib.R;
import com.bravizo.lib.activity.BaseActivity;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.doc88lib.dialog.CommonDialog;
import com.bravizo.lib.dialog.MobiLoadDialog;
import com.bravizo.lib.mdtopdf.export.PdfProducer;
import com.bravizo.lib.model.ParseResult;
import com.bravizo.lib.model.DocItem;
import com.bravizo.lib.model.db.DownloadTask;
import com.bravizo.lib.model.db.DownloadTaskDao;
import com.bravizo.lib.model.db.DocumentRecord;
import com.bravizo.lib.model.db.DocumentRecordDao;
import com.bravizo.lib.model.eventbus.RecentDocsEvent;
import com.bravizo.lib.utils.AppPaths;
import com.bravizo.reader.util.db.DbSessionHelper;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.activity.TxtReaderActivity;
import com.bravizo.reader.api.DocumentApi;
import com.bravizo.reader.core.ReaderActivity;
import com.bravizo.reader.util.ReaderConfigFlags;
import com.bravizo.reader.util.http.ResultCallback;
import com.bravizo.xdflib.XdfCore;
import com.foobnix.libmobi.LibMobi;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Click handler bound to one DocumentRecord and its host activity. The fields declared after
 * openDocOnline carry conversion state from onClick into the worker thread and the PdfProducer
 * callbacks, so each click on the same instance overwrites the previous click's values.
 */
public class DocumentOpenListener implements View.OnClickListener {
    /**
     * Sent as the "cound_share" extra by openDocOnline; setCountShare changes it before a click.
     */
    boolean countShare = true;
    DocumentRecord document;
    BaseActivity activity;
    /**
     * Read only by the xdf route, which finishes the host activity once the parse result or error
     * has been handled, whether or not the reader started.
     */
    boolean finishOnOpen = false;
    /**
     * When bookId is non-null, openDocOnline forwards it and password as extras; the password is
     * never sent without a book id.
     */
    String bookId;
    String password;
    String docId;

    public DocumentOpenListener(DocumentRecord document, BaseActivity activity) {
        this.document = document;
        this.activity = activity;
    }

    public DocumentOpenListener(DocumentRecord document, BaseActivity activity, boolean toFinish) {
        this.document = document;
        this.activity = activity;
        finishOnOpen = toFinish;
    }

    public void setCountShare(boolean countShare) {
        this.countShare = countShare;
    }

    @Override
    public void onClick(View v) {
        // This check runs before isClicking is set, so returning here needs no flag reset. A
        // non-empty user id value takes priority over the author value, which is used as a local
        // path.
        Uri uri = null;
        if (document.getUserIdValue() != null && document.getUserIdValue().length() > 0) {
            // The path is the save path plus fixed cache folders plus the value. For a user id
            // value of "abc" it ends in "cache/abc/doc.ybs".
            String savePath = ReaderApp.getInstance().getSavePath() + File.separator + ("doc88" + File.separator + "cache" + File.separator + document.getUserIdValue() + File.separator);
            uri = Uri.parse(savePath + "doc.ybs");
        } else if (document.getAuthorValue() != null && document.getAuthorValue().length() > 0) {
            uri = Uri.parse(document.getAuthorValue());
        } else {
            ToastUtils.showToast(activity, "该文档不存在或者已损坏");
            return;
        }
        // The author value serves as the local file path and the lowercased remote url value as
        // the format name throughout this method.
        String localpath = document.getAuthorValue();
        String format = document.getRemoteUrlValue().toLowerCase();
        // A local file whose format is a document type and that has no item type yet is not
        // opened. It is queued for cloud parsing instead, and with no network only an error toast
        // is shown.
        if (StringUtils.isNotEmpty(localpath) && CommonUtils.isDocumentFileName(format) && (document.getItemTypeValue() == null || "".equals(document.getItemTypeValue()))) {
            if (CommonUtils.isNetworkAvailable(activity)) {
                MobclickAgent.onEvent(activity, "LOCAL_LOCAL_CLOUD_PARSE_CLICK");
                ToastUtils.showToast(activity, "文档正在解析，请稍候打开", Toast.LENGTH_SHORT);
                // The task is built before binding; the bind callback may run later, after onClick
                // has returned.
                final DownloadTask downloadTask = new DownloadTask(document);

                BaseActivity currentActivity = activity;
                // This guard runs after the toast has already been shown.
                if (currentActivity == null) return;
                Doc88Application.bindUploadService(currentActivity.getApplication(), uploadService -> {
                    uploadService.addFileOnly(downloadTask);
                });
            } else {
                ToastUtils.showToast(activity, R.string.network_error, Toast.LENGTH_SHORT);
            }
            // Both network outcomes return here without touching isClicking.
            return;
        }

        // 防止重复点击
        if (ReaderApp.getInstance().isClicking) {
            // Another open is still in progress, so this click is dropped without feedback.
            return;
        }
        // From here every failure path must reset this flag, or later clicks are ignored. Paths
        // that start an activity leave it set.
        ReaderApp.getInstance().isClicking = true;
        // When the all-files permission is still needed, only the permission dialog is shown and
        // nothing is opened.
        if (PermissionUtils.needsManageAllFilesPermission()) {
            PermissionUtils.showManageAllFilesDialog(activity);
            return;
        }
        // The holder lets the background xdf lambda replace the p_code read from the package while
        // still being captured as an effectively final variable. The non-xdf branches below run
        // synchronously and read the initial value.
        AtomicReference<String> pCodeRef = new AtomicReference<String>(document.getUserIdValue());
        
        // Receives the record's p_code before any xdf update.
        Doc88Application.pendingUrl = pCodeRef.get();
        
        // The record's getters are used in these roles: item type as the p_id extra, local path
        // value as the id extra, and remote url value as the format name compared against xdf,
        // epub, txt and md.
        String pId = document.getItemTypeValue();
        String id = document.getLocalPathValue();
        final String userIdValue = document.getRemoteUrlValue();
        String savePath = ReaderApp.getInstance().getSavePath() + File.separator + "doc88" + File.separator + "cache" + File.separator + pCodeRef + File.separator;
        if ("xdf".equalsIgnoreCase(userIdValue)) {

            // An xdf package can only be read from a local path, so a missing author value ends
            // the click and releases the flag.
            if (StringUtils.isEmpty(document.getAuthorValue())) {
                ToastUtils.showToast(activity, "该文档不存在或者已损坏");
                ReaderApp.getInstance().isClicking = false;
                return;
            }
            // Runs on an io thread and emits a single ParseResult. Code 0 means ready, with p_code
            // and version. Code 1 means the info is unreadable, code 2 that unpacking failed, code
            // 3 that the document expired, code 4 that it is bound to another user (with p_code
            // and version), code 5 that the version is unsupported, and code 6 that a network is
            // required. Error returns emit without onComplete, which is enough because the
            // subscriber only handles onNext.
            Disposable subscribe = Observable.create(new ObservableOnSubscribe<ParseResult>() {
                public void subscribe(@NonNull ObservableEmitter<ParseResult> emitter) throws Exception {
                    JSONObject docInfo = null;
                    String xdfInfo = XdfCore.loadXdfInfo(document.getAuthorValue());
                    if (StringUtils.isEmpty(xdfInfo)) {
                        emitter.onNext(new ParseResult(1));
                        return;
                    }
                    try {
                        docInfo = new JSONObject(xdfInfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        emitter.onNext(new ParseResult(1));
                        return;
                    }
                    // Unlike the parse above, a missing "version" key makes getInt throw outside
                    // any try. The exception reaches the error consumer, which shows the
                    // parse-failure toast.
                    int version = docInfo.getInt("version");
                    // The package's own p_code replaces the record's user id value and is
                    // persisted. The cache directory and the reader launch then follow the package
                    // instead of the stored value.
                    pCodeRef.set(JsonHelper.getStringOrEmpty(docInfo, "p_code"));
                    document.setUserIdValue(pCodeRef.get());
                    DbSessionHelper.getSessionInstance().getDocumentRecordDao().update(document);
                    // The xdf_ext rules apply only when the reader feature flag is on. Each rule
                    // has its own flag, and a package without xdf_ext skips all of them.
                    if (ReaderConfigFlags.isReaderFeatureEnabled()) {

                        SharedPreferences preferences = Doc88Application.getAppctx().getSharedPreferences("READER_SETTINGS", Context.MODE_PRIVATE);
                        try {
                            // 有效期 (xdf_ext.p.t)  xdf_ext.p.u(该xdf绑定的用户id,为0或为空时所有用户都可以查看)
                            JSONObject xdfExt = JsonHelper.getJSONObject(docInfo, "xdf_ext");

                            if (null != xdfExt) {

                                JSONObject pInfo = JsonHelper.getJSONObject(xdfExt, "p");

                                // 过期文档
                                if (ReaderConfigFlags.isAutoScrollEnabled()) {
                                    // The expiry time is compared with the stored server time, or
                                    // with the device clock when none is stored. A time of 0 means
                                    // no expiry. With t=1000 and a stored time of 2000, the
                                    // document is expired and yields code 3; with t=5000 it
                                    // passes.
                                    long startTime = JsonHelper.getLongOrZero(pInfo,"t");
                                    if (startTime < preferences.getLong("SERVICE_TIME", System.currentTimeMillis()) && startTime != 0) {
                                        emitter.onNext(new ParseResult(3));
                                        return;
                                    }
                                }


                                if (ReaderConfigFlags.isTextSelectEnabled()){
                                    String u = JsonHelper.getStringOrEmpty(pInfo, "u");
                                    // A binding of empty or "0" lets any user open locally. Any
                                    // other value must equal the current member id, otherwise code
                                    // 4 sends the document to online reading with the package's
                                    // p_code and version.
                                    if (!"".equals(u) && !"0".equals(u)) {
                                        String userID = Doc88Application.getCurrentUser().getMemberId();
                                        if (!u.equals(userID)) {
                                            //非此用户内容  只允许 在线阅读
                                            emitter.onNext(new ParseResult(4, JsonHelper.getStringOrEmpty(docInfo, "p_code"),
                                                    docInfo.getInt("version")));
                                            return;
                                        }
                                    }

                                }
                                if (ReaderConfigFlags.isTtsEnabled()){
                                    // The package's "net" value decides through isEnabledForMode
                                    // whether a connection is required. If one is required and the
                                    // device is offline, the result is code 6.
                                    if(ReaderConfigFlags.isEnabledForMode(JsonHelper.getIntOrNegative(pInfo,"net"))){
                                        if(!CommonUtils.isNetworkAvailable(activity)){
                                            emitter.onNext(new ParseResult(6));
                                            return;
                                        }
                                    }

                                }

                            }
                        } catch (JSONException e) {
                            // A JSON error while reading the xdf_ext rules is treated like
                            // unreadable info (code 1).
                            e.printStackTrace();
                            emitter.onNext(new ParseResult(1));
                            return;
                        }
                    }
                    // Rebuilt after the p_code update, so it points at the package's directory.
                    // Concatenating the AtomicReference uses its toString, which yields the
                    // current value.
                    String savePath = ReaderApp.getInstance().getSavePath() + File.separator + "doc88" + File.separator + "cache" + File.separator + pCodeRef + File.separator;
                    // Only versions 1 and 4 open locally; versions 2, 3 and any other value each
                    // yield code 5.
                    if (version == 1 || version == 4) {
                        File checkDocFile = new File(ReaderApp.getInstance().getSavePath() + File.separator + "doc88" + File.separator + "cache" + File.separator + pCodeRef + File.separator + "doc.ybs");
                        File checkConfFile = new File(ReaderApp.getInstance().getSavePath() + File.separator + "doc88" + File.separator + "cache" + File.separator + pCodeRef + File.separator + "docSrc.xml");
                        // Both doc.ybs and docSrc.xml must be present to skip unpacking. If either
                        // is missing, the whole archive is extracted again into the cache root.
                        if (checkDocFile.exists() && checkConfFile.exists()) {
                            //文件存在
                        } else {
                            // A false return from extraction maps to code 2, which shows the same
                            // toast as code 1.
                            boolean b = XdfCore.loadXdfArchive(document.getAuthorValue(), ReaderApp.getInstance().getSavePath() + File.separator + "doc88" + File.separator + "cache");
                            if (!b) {
                                emitter.onNext(new ParseResult(2));
                                return;
                            } else {

                                // The info is read again after extraction only to confirm the
                                // package is still readable; its contents are not used.
                                String xdfInfo1 = XdfCore.loadXdfInfo(document.getAuthorValue());
                                if (StringUtils.isEmpty(xdfInfo1)) {
                                    emitter.onNext(new ParseResult(1));
                                    return;
                                }
                            }
                        }
                        String savePathPaper = savePath;
                        File saveFile = new File(savePathPaper + "doc.ybs");
                        File bookFile = new File(savePath + "doc.ybs");
                        if (!saveFile.exists() && bookFile.exists()) {
                            FileUtils.copyFile(bookFile.getAbsolutePath(), saveFile.getAbsolutePath());
                        }

                    } else if (version == 2) {
                        emitter.onNext(new ParseResult(5));
                        return;
                    } else if (version == 3) {
                        emitter.onNext(new ParseResult(5));
                        return;
                    } else {
                        emitter.onNext(new ParseResult(5));
                        return;
                    }

                    // Success carries the p_code taken from the package so the subscriber can
                    // build the same cache path.
                    emitter.onNext(new ParseResult(0, pCodeRef.get(), version));
                    emitter.onComplete();
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(parseResult -> {
                        // The subscriber runs on the main thread. For code 0, the p_code must pass
                        // isNameWithoutDot before it becomes a cache directory name; otherwise the
                        // flag is cleared and an error toast shown.
                        if (parseResult.code == 0) {
                            final String pCode = parseResult.pCode;
                            if (CommonUtils.isNameWithoutDot(pCode)) {
                                String savePath1 = ReaderApp.getInstance().getSavePath() + File.separator + "doc88" + File.separator + "cache" + File.separator + pCode + File.separator;
                                Uri uri1 = Uri.parse(savePath1 + "doc.ybs");
                                // The reader gets the unpacked doc.ybs as data, with the record's
                                // md5 hash, format and original package path as extras.
                                Intent intent = new Intent(activity, com.bravizo.reader.core.ReaderActivity.class);
                                intent.putExtra("IS_HD", false);
                                intent.putExtra("IS_INK", Doc88Application.isEinkBuild);
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(uri1);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("p_id", pId);
                                intent.putExtra("p_code", pCode);
                                //md5
                                intent.putExtra("md5", document.getMd5HashValue());
                                intent.putExtra("format", userIdValue);
                                intent.putExtra("file_name", document.getFileNameValue());
                                intent.putExtra("local_path", document.getAuthorValue());
                                activity.startActivity(intent);
                            } else {
                                ReaderApp.getInstance().isClicking = false;
                                ToastUtils.showToast(activity, "xdf解析错误");
                            }
                        } else {
                            // Every non-zero code clears the flag first, including code 4, which
                            // then goes on to open the document online.
                            ReaderApp.getInstance().isClicking = false;
                            if (parseResult.code == 3) {
                                ToastUtils.showToast(activity, "当前文档已过期");
                            } else if (parseResult.code == 1) {
                                ToastUtils.showToast(activity, "当前文档解析失败");
                            } else if (parseResult.code == 2) {
                                ToastUtils.showToast(activity, "当前文档解析失败");
                            } else if (parseResult.code == 4) {
                                openDocOnline(parseResult.pCode, document);
                            } else if (parseResult.code == 5) {
                                ToastUtils.showToast(activity, "当前文件版本不支持");
                            } else if (parseResult.code == 6) {
                                ToastUtils.showToast(activity, "当前文档需要联网阅读");
                            }
                        }
                        // The host activity is finished after success and after every handled
                        // error code.
                        if (finishOnOpen && activity != null) {
                            activity.finish();
                        }

                    }, throwable -> {
                        // Exceptions thrown in the source, such as a missing "version" key, end
                        // here and release the flag.
                        ReaderApp.getInstance().isClicking = false;
                        ToastUtils.showToast(activity, "当前文档解析失败");
                        if (finishOnOpen && activity != null) {
                            activity.finish();
                        }
                    });
            // Registered in the shared static container so the subscription can be disposed with
            // it.
            BaseActivity.getDisposables().add(subscribe);
        } else if (StringUtils.isNotEmpty(document.getAuthorValue()) &&
                ("epub".equalsIgnoreCase(userIdValue) || "txt".equalsIgnoreCase(userIdValue) || "md".equalsIgnoreCase(userIdValue) || FileFormats.isEbookFormat(userIdValue)

                )
        ) {
            // Starts as the record's format and is replaced with "epub" or "pdf" when a converted
            // copy is opened instead of the source.
            String format1 = document.getRemoteUrlValue();
            Intent intent=null;
            uri = Uri.parse(document.getAuthorValue());
            // A txt suffix on the file path takes precedence over the stored format and selects
            // the plain text reader.
            String lowerCase = uri.getPath().toLowerCase();
            if (lowerCase.endsWith("txt")) {
                intent = new Intent(activity, TxtReaderActivity.class);
                intent.putExtra("APPLICATION_ID", activity.getPackageName());
            } else if(FileFormats.isEbookFormat(document.getRemoteUrlValue())){
                intent = new Intent(activity, com.bravizo.reader.core.ReaderActivity.class);
                intent.putExtra("id", id);
                intent.putExtra("isMobiToEpub", true);
                intent.putExtra("local_path2", document.getAuthorValue());
                // The converter is given CACHE_BOOK_DIR/<hash> and the epub is read from that
                // path with <hash>.epub appended, as in DocDownloadAdapter and DocUploadAdapter.
                // The hash is the hashCode of the file name, so two titles with an equal hash
                // share a cache entry. For a hash of 42, the path is .../4242.epub.
                fileName = document.getAuthorValue();
                // A negative hash keeps its sign in both places, so a hash of -7 gives a path
                // ending in "-7-7.epub".
                outName = (document.getFileNameValue()).hashCode();
                Log.e("sjh", "startToEpub");
                String path = new File(AppPaths.CACHE_BOOK_DIR.getPath(), "" + outName).getPath();
                String s = path + outName + ".epub";
                file = new File(s);
                Log.e("sjh", "destroyToEpub");
                uri = Uri.parse(s);
                format1 = "epub";
            }else if ("md".equalsIgnoreCase(userIdValue)){
                intent = new Intent(activity, com.bravizo.reader.core.ReaderActivity.class);
                intent.putExtra("id", id);
                if (lowerCase.endsWith("md")) {
                    intent.putExtra("isMobiToEpub", true);
                    intent.putExtra("local_path2", document.getAuthorValue());
                    String path = new File(AppPaths.CACHE_BOOK_DIR.getPath()).getPath();
                    nameFile = document.getFileNameValue().substring(0,document.getFileNameValue().length()-3);
                    file = new File(path + "/" + nameFile + ".pdf");
                    outPdfPath = path;
                    uri = Uri.parse(path + "/" + nameFile + ".pdf");
                    format1 = "pdf";
                }
            }else {
                // Remaining formats, such as epub, are opened from the source file with only the
                // id extra added.
                intent = new Intent(activity, com.bravizo.reader.core.ReaderActivity.class);
                intent.putExtra("id", id);
            }

            intent.putExtra("IS_HD", false);
            intent.putExtra("IS_INK", Doc88Application.isEinkBuild);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra("p_code", pCodeRef);
            //md5
            if (document.getSavePathValue() == null) {
                try {
                    File pFile = new File(document.getAuthorValue());
                    String pFileMD5 = FileMd5Utils.getFileMD5String(pFile);
                    document.setSavePathValue(pFileMD5);
                    DbSessionHelper.getSessionInstance().getDocumentRecordDao().update(document);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            intent.putExtra("md5", document.getSavePathValue());
            intent.putExtra("format", format1);
            intent.putExtra("file_name", document.getFileNameValue());
            // Conversion runs only when the target epub does not yet exist. The loading dialog
            // appears only for files over 18 * 1024 * 1024 = 18,874,368 bytes, so a 20 MB file
            // shows it and a 5 MB file does not.
            if(FileFormats.isEbookFormat(document.getRemoteUrlValue())&&!file.exists()){
                if (document.getFileSizeValue() > 18 * 1024 * 1024) {
                    dialog = new MobiLoadDialog();
                    dialog.show(activity.getSupportFragmentManager(), "_O000OOOO0OOO0O0O");
                }
                Intent finalIntent = intent;
                // The reader is started only after LibMobi writes the epub. The 800 ms sleep comes
                // before the conversion, and an interrupt during it is rethrown as a
                // RuntimeException on this thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(800);
                            LibMobi.convertToEpub(fileName, new File(AppPaths.CACHE_BOOK_DIR.getPath(), "" + outName).getPath());
                            activity.startActivity(finalIntent);
                            if (dialog!=null)dialog.dismiss();
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }).start();
            }else if("md".equalsIgnoreCase(userIdValue)&&file != null&&!file.exists()){
                // Unlike the ebook route, md conversion shows the dialog whatever the file size.
                dialog = new MobiLoadDialog();
                dialog.show(activity.getSupportFragmentManager(), "_O000OOOO0OOO0O0O");
                try {
                    if (!file.exists()) {
                        Intent finalIntent = intent;
                        // PdfProducer writes nameFile into outPdfPath. The reader starts only from
                        // onSuccess, while onException dismisses the dialog, releases the flag and
                        // shows a failure toast. Checked exceptions from starting the conversion
                        // are rethrown unchecked.
                        PdfProducer.produce(activity, new File(document.getAuthorValue()), outPdfPath, nameFile, new PdfProducer.OnFileCallBack() {
                            @Override
                            public void onSuccess(File file) {
                                activity.startActivity(finalIntent);
                                if (dialog != null)dialog.dismiss();
                            }

                            @Override
                            public void onException() {
                                if (dialog != null)dialog.dismiss();
                                ReaderApp.getInstance().isClicking = false;
                                ToastUtils.showToast(activity, "当前文档解析失败");
                            }
                        });
                    }
                } catch (FileNotFoundException e) {
                    throw new RuntimeException(e);
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }else {
                // Reached for txt files, non-converted md and epub, or when the converted copy
                // already exists.
                activity.startActivity(intent);
            }
        } else if (!(StringUtils.isEmpty(document.getAuthorValue()) || ((StringUtils.isNotEmpty(document.getAuthorValue())) && !new File(document.getAuthorValue()).exists()) || CommonUtils.isDocumentFileName(document.getRemoteUrlValue()))
                || pCodeRef.get() == null || pCodeRef.get().length() <= 4 || pCodeRef.get().substring(pCodeRef.get().length() - 4, pCodeRef.get().length() - 3).equals(".")) {
            // This branch is taken when the local file exists and its format is not a document
            // file name, or when the p_code is null, has at most 4 characters, or has a dot fourth
            // from the end. "abc.pdf" has 7 characters and a dot at index 3, so it counts as a
            // local name rather than a p_code. Other cases open online.
            if (FileFormats.isDocumentFormat(document.getRemoteUrlValue())) {
                Intent intent;
                uri = Uri.parse(document.getAuthorValue());
                String lowerCase = uri.getPath().toLowerCase();
                if (lowerCase.endsWith("txt")) {
                    intent = new Intent(activity, TxtReaderActivity.class);
                    intent.putExtra("APPLICATION_ID", activity.getPackageName());
                } else {
                    intent = new Intent(activity, com.bravizo.reader.core.ReaderActivity.class);
                    intent.putExtra("id", id);
                }
                intent.putExtra("IS_HD", false);
                intent.putExtra("IS_INK", Doc88Application.isEinkBuild);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Unlike the ebook route, this route sends the stored md5 hash value rather than
                // computing one.
                intent.putExtra("p_code", pCodeRef.get());
                //md5
                intent.putExtra("md5", document.getMd5HashValue());
                intent.putExtra("format", userIdValue);
                intent.putExtra("file_name", document.getFileNameValue());


                activity.startActivity(intent);
            } else {
                ReaderApp.getInstance().isClicking = false;
                // Formats outside the document set are rejected here, and the flag is released.
                ToastUtils.showToast(activity, "暂不支持该格式文档阅读");
            }
        } else {
            // The p_code looks like a server code and there is no usable local copy, so the
            // document is read from its cache directory online.
            openDocOnline(pCodeRef.get(), document);
        }
    }

    /**
     * Starts the reader on the doc.ybs under the p_code's cache directory. It is used by the final
     * onClick branch and by xdf code 4. A local path that no longer exists is cleared first, so
     * the record stops claiming a local copy.
     */
    public void openDocOnline(String pcode, DocumentRecord document) {
        String pid = document.getItemTypeValue();
        String id = document.getLocalPathValue();
        String format = document.getRemoteUrlValue();
        String savePath = ReaderApp.getInstance().getSavePath() + File.separator + ("doc88" + File.separator + "cache" + File.separator + pcode + File.separator);

        //在线看书 本地文件不存在 转为 在线
        if (StringUtils.isNotEmpty(document.getAuthorValue()) &&
                !new File(document.getAuthorValue()).exists()) {
            // The cleared path is persisted, and a RecentDocsEvent of type 2 carrying this record
            // lets subscribers refresh their lists.
            document.setAuthorValue("");
            DbSessionHelper.getSessionInstance().getDocumentRecordDao().update(document);
            List<DocumentRecord> documentList = new ArrayList<>();
            documentList.add(document);
            RecentDocsEvent recentDocsEvent = new RecentDocsEvent(2, documentList);
            EventBus.getDefault().post(recentDocsEvent);
        }

        Uri uri = Uri.parse(savePath + "doc.ybs");

        Intent intent = new Intent(activity, com.bravizo.reader.core.ReaderActivity.class);
        intent.putExtra("IS_HD", false);

        intent.putExtra("IS_INK", Doc88Application.isEinkBuild);

        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("id", id);
        intent.putExtra("p_id", pid);
        intent.putExtra("img_path", document.getCoverUrlValue());
        intent.putExtra("p_code", pcode);
        // The extra key is spelled "cound_share"; the receiving activity must read it under that
        // exact key.
        intent.putExtra("cound_share", countShare);
        intent.putExtra("format", format);

        // The local path extra is sent only when a path is still set after the stale-path check
        // above.
        if (document.getAuthorValue() != null && document.getAuthorValue().length() > 0) {
            intent.putExtra("local_path", document.getAuthorValue());
        }

        if (bookId != null) {
            intent.putExtra("book_id", bookId);
            intent.putExtra("password", password);
        }
        intent.putExtra("file_name", document.getFileNameValue());
        activity.startActivity(intent);
    }

    /**
     * Per-click conversion state written by onClick and read later by the conversion thread and
     * the PdfProducer callbacks.
     */
    String fileName = null;
    int outName = 0;
    File file = null;
    private MobiLoadDialog dialog;
    String outPdfPath = null;
    String nameFile = null;
    /**
     * Uses source type 4 as the form stored on records created here.
     */
    public static void openDocument(final DocItem docItem, final BaseActivity context) {
        openDocument(4, docItem, context);
    }

    /**
     * Opens a server-side DocItem by one of three routes chosen by its format. xdf and ebook-like
     * formats look up matching local records on an io thread, reduce them to one with btn_open,
     * then let btn_check open or offer a download. Document formats store or refresh a record and
     * start the online reader at once.
     */
    public static void openDocument(final int form, final DocItem docItem, final BaseActivity context) {

        Disposable subscribe = null;
        final DocumentRecordDao documentRecordDao = DbSessionHelper.getSessionInstance().getDocumentRecordDao();
        // The xdf lookup needs the download service's list, so the whole query runs inside the
        // bind callback and registers its own subscription.
        if ("xdf".equalsIgnoreCase(docItem.getFormat())) {
            Doc88Application.bindDownloadService(context.getApplication(), downloadDocService -> {
                Disposable subscribe1 = Observable.create(new ObservableOnSubscribe<DocumentRecord>() {
                    public void subscribe(@NonNull ObservableEmitter<DocumentRecord> emitter) throws Exception {
                        List<DocumentRecord> list = new ArrayList<>();
                        for (com.bravizo.reader.model.db.DocumentRecord document :
                                downloadDocService.getDocList()) {
                            // Only download entries with the same p_code and a download state of 2
                            // contribute records. Those records must also match the item name as
                            // file name and the entry's file name as file path.
                            if (document.getP_code().equals(docItem.getP_code())
                                    && document.getDownloadState() == 2) {
                                list.addAll(documentRecordDao.queryBuilder().where(DocumentRecordDao.Properties.fileName.eq(docItem.getName()),
                                        DocumentRecordDao.Properties.filePath.eq(document.getFileName())).orderDesc(DocumentRecordDao.Properties.openTime).build().forCurrentThread().list());

                            }
                        }
                        DocumentRecord documentRecord = btn_open(form, docItem, documentRecordDao, list);
                        // A null from btn_open ends the stream without emitting, so btn_check is
                        // not called and nothing is shown.
                        if (documentRecord == null) return;

                        emitter.onNext(documentRecord);
                        emitter.onComplete();
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(record -> btn_check(docItem, context, documentRecordDao, record));
                BaseActivity.getDisposables().add(subscribe1);
            });
        } else if ("epub".equalsIgnoreCase(docItem.getFormat()) || FileFormats.isEbookFormat(docItem.getFormat()) || "md".equalsIgnoreCase(docItem.getFormat())) {
            subscribe = Observable.create(new ObservableOnSubscribe<DocumentRecord>() {
                public void subscribe(@NonNull ObservableEmitter<DocumentRecord> emitter) throws Exception {
                    List<DocumentRecord> documentList = new ArrayList<>();
                    // When the p_code fails isNameWithoutDot, no records are queried. btn_open
                    // then returns a blank record, and btn_check offers a download.
                    if (CommonUtils.isNameWithoutDot(docItem.getP_code())) {
                        documentList.addAll(documentRecordDao.queryBuilder().where(DocumentRecordDao.Properties.paperCode.eq(docItem.getP_code()),
                                DocumentRecordDao.Properties.fileName.eq(docItem.getName()),
                                DocumentRecordDao.Properties.format.like("%" + docItem.getFormat() + "%")).orderDesc(DocumentRecordDao.Properties.openTime).build().forCurrentThread().list());
                    }
                    DocumentRecord documentRecord = btn_open(form, docItem, documentRecordDao, documentList);
                    if (documentRecord == null) return;
                    emitter.onNext(documentRecord);
                    emitter.onComplete();
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(record -> btn_check(docItem, context, documentRecordDao, record));

        } else if (FileFormats.isDocumentFormat(docItem.getFormat())) {
            subscribe = Observable.create(new ObservableOnSubscribe<DocumentRecord>() {
                public void subscribe(@NonNull ObservableEmitter<DocumentRecord> emitter) throws Exception {
                    // The candidate record is built on the io thread from the DocItem. An empty
                    // page count or file size becomes 0, while a non-numeric one makes parsing
                    // throw inside the source.
                    DocumentRecord documentRecord = new DocumentRecord();
                    documentRecord.setLocalPathValue(docItem.getId());
                    documentRecord.setFileNameValue(docItem.getName());
                    documentRecord.setFileTitleValue(Doc88Application.getCurrentUser().getUserId());
                    documentRecord.setRemoteUrlValue(docItem.getFormat());
                    documentRecord.setFileExtensionValue(docItem.getType());
                    documentRecord.setMemberIdValue(docItem.getMember_id());
                    documentRecord.setParentIdValue(docItem.getParent_id());
                    documentRecord.setUserIdValue(docItem.getP_code());
                    documentRecord.setCloudIdValue(docItem.getCreate_time());
                    documentRecord.setModifiedTimeValue(System.currentTimeMillis());
                    documentRecord.setSourceTypeValue(form);
                    documentRecord.setCoverUrlValue("");
                    if (docItem.getP_pagecount() != null && docItem.getP_pagecount().length() > 0) {
                        documentRecord.setGenerateTypeValue(Integer.parseInt(docItem.getP_pagecount()));
                    } else {
                        documentRecord.setGenerateTypeValue(0);
                    }
                    if (docItem.getP_file_size() != null && docItem.getP_file_size().length() > 0) {
                        documentRecord.setFileSizeValue(Long.parseLong(docItem.getP_file_size()));
                    } else {
                        documentRecord.setFileSizeValue(0);
                    }
                    emitter.onNext(documentRecord);
                    emitter.onComplete();
                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                    .subscribe(new Consumer<DocumentRecord>() {
                        public void accept(@NonNull DocumentRecord record) throws Exception {
                            DocumentRecord documentRecord = null;
                            List<DocumentRecord> list = documentRecordDao.queryBuilder().where(DocumentRecordDao.Properties.paperCode.eq(docItem.getP_code()),
                                    DocumentRecordDao.Properties.format.like("%" + docItem.getFormat() + "%")
                            ).orderDesc(DocumentRecordDao.Properties.createTime).build().forCurrentThread().list();
                            // Rows are ordered by creation time, newest first. The first is kept
                            // and the rest are deleted in one transaction, so three matches leave
                            // one row.
                            if (list != null && list.size() > 0) {
                                //有数据

                                //删除所有的 保留最新的
                                documentRecord = list.get(0);
                                if (list.size() > 1) {
                                    list.remove(0);
                                    documentRecordDao.deleteInTx(list);
                                }
                            }
                            // With no stored row, the freshly built record is inserted. Otherwise
                            // the kept row is refreshed from the DocItem and updated.
                            if (documentRecord == null) {
                                //nodata
                                documentRecord = record;
                                documentRecordDao.insert(documentRecord);
                            } else {
                                documentRecord.setLocalPathValue(docItem.getId());
                                documentRecord.setUserIdValue(docItem.getP_code());
                                // Only this update path sets the item type; an inserted record
                                // leaves it unset.
                                documentRecord.setItemTypeValue(docItem.getId());
                                documentRecord.setFileNameValue(docItem.getName());
                                if (StringUtils.isNotEmpty(docItem.getP_pagecount())) {
                                    documentRecord.setGenerateTypeValue(Integer.parseInt(docItem.getP_pagecount()));
                                } else {
                                    documentRecord.setGenerateTypeValue(0);
                                }
                                if (StringUtils.isNotEmpty(docItem.getP_file_size())) {
                                    documentRecord.setFileSizeValue(Long.parseLong(docItem.getP_file_size()));
                                } else {
                                    documentRecord.setFileSizeValue(0);
                                }

                                documentRecord.setModifiedTimeValue(System.currentTimeMillis());
                                documentRecordDao.update(documentRecord);
                            }
                            List<DocumentRecord> documentList = new ArrayList<>();
                            documentList.add(documentRecord);
                            // Type 4 tells subscribers that a record was opened or refreshed.
                            RecentDocsEvent recentDocsEvent = new RecentDocsEvent(4, documentList);
                            EventBus.getDefault().post(recentDocsEvent);

                        }
                    });


            // This launch runs on the calling thread right after subscribing, so the reader can
            // start before the record write above has finished.
            String savePath = ReaderApp.getInstance().getSavePath() + File.separator + "doc88" + File.separator + "cache" + File.separator + docItem.getP_code() + File.separator;
            // The launch is skipped when another open has set the flag; otherwise the flag is set
            // here and left set.
            if (!ReaderApp.getInstance().isClicking) {
                ReaderApp.getInstance().isClicking = true;
                Uri uri = Uri.parse(savePath + "doc.ybs");

                Intent intent = new Intent(context, ReaderActivity.class);

                intent.putExtra("IS_INK", Doc88Application.isEinkBuild);

                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("id", docItem.getId());
                intent.putExtra("p_code", docItem.getP_code());
                intent.putExtra("format", docItem.getFormat());
                intent.putExtra("file_name", docItem.getName());
                context.startActivity(intent);
            }
        } else {
            ToastUtils.showToast(context, "暂不支持该格式文档阅读");
        }

        // Only the ebook and document routes assign subscribe; the xdf route registers its own
        // inside the bind callback.
        if (subscribe != null) {
            BaseActivity.getDisposables().add(subscribe);
        }
    }


    /**
     * A record with an existing local file is marked as opened, persisted, announced with event
     * type 4 and then opened through a new listener's onClick. The view argument is unused there,
     * so passing null is fine. Without a local copy, the download service decides between a
     * "downloading" toast and a confirmation dialog.
     */
    private static void btn_check(DocItem docItem, BaseActivity context, DocumentRecordDao documentRecordDao, DocumentRecord documentRecord) {
        if (documentRecord != null && StringUtils.isNotEmpty(documentRecord.getAuthorValue())
                && new File(documentRecord.getAuthorValue()).exists()) {
            //有本地文档 直接打开
            documentRecord.setModifiedTimeValue(System.currentTimeMillis());
            documentRecordDao.update(documentRecord);
            List<DocumentRecord> documentList = new ArrayList<>();
            documentList.add(documentRecord);
            RecentDocsEvent recentDocsEvent = new RecentDocsEvent(4, documentList);
            EventBus.getDefault().post(recentDocsEvent);
            DocumentOpenListener clickListener = new DocumentOpenListener(documentRecord, context);
            clickListener.onClick(null);
        } else {
            Doc88Application.bindDownloadService(context.getApplication(), downloadDocService -> {
                // The pending-download key joins p_code and name, so p_code "abc" with name "Book"
                // is looked up as "abcBook".
                if (downloadDocService.getDocMap().containsKey(docItem.getP_code() + docItem.getName())) {
                    //存在 直接提示
                    ToastUtils.showToast(context, "正在下载，请稍候");
                } else {
                    //不存在下载
                    CommonDialog.Builder builder = new CommonDialog.Builder(context);
                    builder.setIsHD(false);
                    // The prompt names XDF by default, or the uppercased format for epub, md and
                    // ebook formats, so "epub" gives "EPUB".
                    String message = "XDF";
                    if ("epub".equalsIgnoreCase(docItem.getFormat())||"md".equalsIgnoreCase(docItem.getFormat()) || FileFormats.isEbookFormat(docItem.getFormat())) {
                        message = docItem.getFormat().toUpperCase();
                    }
                    builder.setTitle("提示")
                            .setMessage(message + "需要下载后阅读，是否继续？")
                            .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog is dismissed right after the request is sent,
                                    // without waiting for the reply. Request failures are ignored.
                                    DocumentApi.requestDownload(docItem.getP_code(), new ResultCallback<String>() {
                                        @Override
                                        public void onSuccess(String result) {
                                            try {
                                                JSONObject jresult = new JSONObject(result);
                                                // Only a result value of 1 starts a download. Any
                                                // other value, or a reply that is not JSON, ends
                                                // silently.
                                                int type = JsonHelper.getIntOrNegative(jresult,"result");
                                                if (type == 1) {
                                                    ToastUtils.showToast(context, "开始下载", Toast.LENGTH_SHORT);
                                                    com.bravizo.reader.model.db.DocumentRecord documentRecord = new com.bravizo.reader.model.db.DocumentRecord();
                                                    documentRecord.setTitle(docItem.getName());
                                                    documentRecord.setDocformat(docItem.getFormat());
                                                    documentRecord.setP_code(docItem.getP_code());
                                                    documentRecord.setP_id(docItem.getP_id());
                                                    documentRecord.setImage(docItem.getImage());
                                                    documentRecord.setDocKeyAlt(docItem.getId());
                                                    // The reply's "data" string is kept as the memo on
                                                    // the download record.
                                                    documentRecord.setMemo(JsonHelper.getStringOrEmpty(jresult, "data"));
                                                    documentRecord.setUsername(ReaderApp.getInstance().getUserInfo().getUsername());
                                                    documentRecord.setMemo(documentRecord.getMemo());
                                                    // The service is bound again inside the network
                                                    // callback to queue the new download.
                                                    Doc88Application.bindDownloadService(context.getApplication(), downloadDocService -> {
                                                        downloadDocService.addDownload(documentRecord);
                                                    });
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        @Override
                                        public void onFailure(Exception e, Request request) {

                                        }
                                    });

                                    dialog.dismiss();
                                }
                            }).setPositiveButtonColor(R.color.daoke_color)
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setNegativeButtonColor(R.color.doc88_gray_99);

                    CommonDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
    }

    /**
     * Turns candidate records into one. The list must already be ordered with the preferred record
     * first. When it is empty, a matching download task supplies the data for a new saved record.
     * A task without a remote url gives null, which tells the caller to stop. With no task, an
     * unsaved blank record is returned, and btn_check then offers a download. Hashing errors
     * propagate as IOException.
     */
    private static DocumentRecord btn_open(int form, DocItem docItem, DocumentRecordDao documentRecordDao, List<DocumentRecord> list) throws IOException {
        DocumentRecord documentRecord = null;
        if (list != null && list.size() > 0) {
            //有数据

            //删除所有的 保留最新的
            documentRecord = list.get(0);
            // The kept record's open time is updated before the other matches are deleted.
            documentRecord.setModifiedTimeValue(System.currentTimeMillis());
            documentRecordDao.update(documentRecord);
            if (list.size() > 1) {
                list.remove(0);
                documentRecordDao.deleteInTx(list);
            }
        }
        if (documentRecord == null) {
            // 从下载记录中查找
            List<com.bravizo.lib.model.db.DownloadTask> downloadTaskList = null;
            DownloadTaskDao downloadTaskDao = DbSessionHelper.getSessionInstance().getDownloadTaskDao();
            if (CommonUtils.isNameWithoutDot(docItem.getP_code())) {
                // Tasks are matched by p_code and title, newest created first, and only when the
                // p_code passes isNameWithoutDot.
                downloadTaskList = downloadTaskDao.queryBuilder().where(DownloadTaskDao.Properties.paperCode.eq(docItem.getP_code()),
                        DownloadTaskDao.Properties.title.eq(docItem.getName())
                ).orderDesc(DownloadTaskDao.Properties.createTime).build().forCurrentThread().list();
            }
            if (downloadTaskList != null && downloadTaskList.size() > 0) {
                com.bravizo.lib.model.db.DownloadTask downloadTask = downloadTaskList.get(0);
                downloadTask.setLastModified(System.currentTimeMillis());
                documentRecord = new DocumentRecord();
                documentRecord.setFileTitleValue(Doc88Application.getCurrentUser().getUserId());
                documentRecord.setFileNameValue(downloadTask.getTitle());
                documentRecord.setAuthorValue(downloadTask.getRemoteUrl());
                documentRecord.setRemoteUrlValue(downloadTask.getCategory());
                documentRecord.setLocalPathValue(docItem.getId());
                // Records built from a download task always get an extension value of "2".
                documentRecord.setFileExtensionValue("2");
                documentRecord.setMemberIdValue(downloadTask.getCoverUrl());
                documentRecord.setParentIdValue(downloadTask.getThumbnailUrl());
                documentRecord.setUserIdValue(downloadTask.getFileUrl());
                documentRecord.setItemTypeValue(downloadTask.getRemark());
                documentRecord.setCloudIdValue(downloadTask.getPublisher());
                documentRecord.setModifiedTimeValue(System.currentTimeMillis());
                documentRecord.setSourceTypeValue(form);
                documentRecord.setGenerateTypeValue(downloadTask.getProgress());
                // A stored error message value is used as the md5 together with the task's stored
                // size. Otherwise the file at the remote url is read for both its length and its
                // md5.
                if (StringUtils.isNotEmpty(downloadTask.getRemoteUrl())) {
                    if (StringUtils.isNotEmpty(downloadTask.getErrorMessage())) {
                        documentRecord.setMd5HashValue(downloadTask.getErrorMessage());
                        documentRecord.setFileSizeValue(downloadTask.getFileSize());
                    } else {
                        File pfile = new File(downloadTask.getRemoteUrl());
                        documentRecord.setFileSizeValue(pfile.length());
                        String pMD5 = FileMd5Utils.getFileMD5String(pfile);
                        documentRecord.setMd5HashValue(pMD5);
                    }
                } else {
                    // No remote url means there is no local copy to open, so null is returned and
                    // the caller emits nothing.
                    return null;
                }

                // Saved so later lookups find this record directly instead of going through the
                // download task.
                documentRecordDao.save(documentRecord);
            } else {
                // This blank record is not persisted. Its empty local path makes btn_check take
                // the download route.
                documentRecord = new DocumentRecord();
            }


        }
        return documentRecord;
    }
}
