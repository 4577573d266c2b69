/*
 * Fetches a document's encoded structure file, decodes and parses it into a page layout cached as
 * doc.ybs, then downloads per-volume header files and per-page files, resuming from any partial
 * file on disk. Everything is kept in a per-document cache directory named by p_code under the
 * app's save path, with h.ebt and page .ebt files in numbered subdirectories. Results go through a
 * main-looper Handler: network callbacks post a message with a what code and a p_code bundle, and
 * the Handler maps it to a State and turns the 1-based page into a 0-based one. Progress and
 * completion are also written into a caller-supplied InitFileInfo and saved through
 * PageStateCache.
 */
package com.bravizo.reader.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bravizo.doc88lib.util.FileUtils;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.NetworkUtils;
import com.bravizo.doc88lib.util.Base64Util;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.handler.DocXmlHandler;
import com.bravizo.reader.model.doc.Doc;
import com.bravizo.reader.model.doc.Page;
import com.bravizo.reader.model.doc.Subdoc;
import com.bravizo.reader.model.docSrc.PageItem;
import com.bravizo.reader.model.docSrc.DocInfo;
import com.bravizo.reader.model.initFile.InitFileInfo;
import com.bravizo.reader.util.http.ResultCallback;
import com.bravizo.reader.util.http.HttpManager;
import com.bravizo.reader.util.http.Params;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import okhttp3.Call;
import okhttp3.Request;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * 下载文档的配置文件src.xml及页眉、页面文件
 * 消息中的page从1开始，回调时转换为从0开始
 */
public class DocSrcDownloader {
    private SrcCallback callback;
    /**
     * Message what codes posted to handler; handleMessage maps each one to a single State, and the
     * header and page _OK codes may carry a 1-based page in the bundle.
     */
    private static final int DOWNDOCINFO_OK = 1;
    private static final int DOWNHEAD_OK = 2;
    private static final int DOWNPAGE_OK = 3;
    private static final int DOWNHEAD_FALSE = 4;
    private static final int DOWNPAGE_FALSE = 5;
    private static final int DOWN_FALSE = 6;
    /**
     * Optional request parameters that both downloadDocSrcXML overloads send as file_id and
     * pcode_hash when non-empty, so they have to be set before those calls.
     */
    String fileId = null;
    String pcodeHash = null;

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setPcodeHash(String pcodeHash) {
        this.pcodeHash = pcodeHash;
    }

    /**
     * Reported through SrcCallback. Toast comes with page -1 when a network is up but it is not
     * Wi-Fi, and with 0 when there is no network; RemoveCache is reported only by the
     * single-argument downloadDocSrcXML before it refetches.
     */
    public enum State {
        // 文档信息下载并解析完成
        DOWNDOCINFO,
        // 下载页眉文件成功
        DOWNHEAD,
        // 下载EBT文件成功
        DOWNPAGE,
        // 下载失败
        DOWNLOADFALSE,
        // 下载页眉失败
        DOWNLOADHEADFALSE,
        // 下载页面文件失败
        DOWNLOADPAGEFALSE,
        //需要提示用户
        Toast,
        // 缓存已清除
        RemoveCache
    }
    /**
     * Stays null when the constructor is given null; downloadDocSrcXML and the InBG downloads
     * dereference it, so setHttpUtils must supply it first.
     */
    private HttpManager httpUtils;
    /**
     * Created only when a callback is given; every download method posts its outcome here.
     */
    public Handler handler;
    public DocSrcDownloader(SrcCallback callback, HttpManager httpUtils) {
        this.callback = callback;
        if (httpUtils != null)
        {
            this.httpUtils = httpUtils;
        }
        if (this.callback != null) {

            // Bound to the main looper, so SrcCallback runs on the UI thread whichever thread the
            // HTTP callback came from.
            handler = new Handler(Looper.getMainLooper()) {

                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case DOWNDOCINFO_OK : {
                            String p_code = msg.getData().getString("p_code");
                            File file = new File(ReaderApp.getInstance().getSavePath() + File.separator + "doc88"
                                + File.separator + "cache" + File.separator + p_code
                                + File.separator + "doc.ybs");
                            File temPageFile = new File(ReaderApp.getInstance().getSavePath()
                                + File.separator + "doc88" + File.separator + "cache"
                                + File.separator + p_code + File.separator + "docSrc.xml");

                            if (!file.exists() || !temPageFile.exists()){
                                decodeSrcXml(p_code);
                                DocInfo info = getSrcXml(p_code);
                                Doc doc = toDocXML(p_code, info);
                                // A null Doc means docSrc.xml did not parse; DOWNLOADFALSE is
                                // reported and the DOWNDOCINFO report is skipped.
                                if (doc == null) {
                                    if (callback != null) {
                                        callback.srcCallback(p_code, State.DOWNLOADFALSE, -1);
                                        return;

                                    }
                                }

                            }
                            if (callback != null) {
                                callback.srcCallback(p_code, State.DOWNDOCINFO, -1);
                            }
                            break;
                        }
                        case DOWNHEAD_OK : {
                            String p_code = msg.getData().getString("p_code");
                            // Senders put a 1-based page, so page 3 reaches the callback as 2; a
                            // message without one, as from downloadHeadFileInBG, reads 0 and is
                            // reported as -1.
                            int page = msg.getData().getInt("page");
                            if (callback != null) {
                                callback.srcCallback(p_code, State.DOWNHEAD, page-1);

                            }
                            break;
                        }
                        case DOWNPAGE_OK : {
                            String p_code = msg.getData().getString("p_code");
                            int page = msg.getData().getInt("page");
                            if (callback != null) {
                                callback.srcCallback(p_code, State.DOWNPAGE, page-1);

                            }
                            break;
                        }
                        // Failure messages carry no page, so the callback gets -1 for each of the
                        // failure codes below.
                        case DOWNHEAD_FALSE : {
                            String p_code = msg.getData().getString("p_code");
                            if (callback != null) {
                                callback.srcCallback(p_code, State.DOWNLOADHEADFALSE, -1);

                            }
                            break;
                        }
                        case DOWNPAGE_FALSE : {
                            String p_code = msg.getData().getString("p_code");
                            if (callback != null) {
                                callback.srcCallback(p_code, State.DOWNLOADPAGEFALSE, -1);
                            }
                            break;
                        }
                        case  DOWN_FALSE  : {
                            String p_code = msg.getData().getString("p_code");
                            if (callback != null) {
                                callback.srcCallback(p_code, State.DOWNLOADFALSE, -1);
                            }
                            break;
                        }
                        default :
                            break;
                    }
                }
            };
        }
    }
    /**
     * Leaves httpUtils null, so setHttpUtils is needed before any method that uses it.
     */
    public DocSrcDownloader(SrcCallback callback) {
        this(callback, null);
    }
    /**
     * 判断某个配置文件是否存在，存在的话就不需要重新下载
     * @return true为存在
     */
    public boolean isExist(String key) {
        // Takes a full file path, not a p_code, and checks only that the file exists, not its
        // size.
        File file = new File(key);
        return file.exists();
    }
    /**
     * 下载这个文章的配置文件Src.xml
     * @param p_code
     */
    public void downloadDocSrcXML(final String p_code) {
        // A mobile-data connection triggers only a Toast report with page -1; the download still
        // goes ahead.
        if (NetworkUtils.isNetworkAvailable(ReaderApp.getInstance().getApplication())) {
            if (!NetworkUtils.isWifiConnected(ReaderApp.getInstance().getApplication())) {
                callback.srcCallback(p_code, State.Toast, -1);
            }
        }
        // docSrc.xml, the decoded structure, decides whether a fetch is needed; mfile is the whole
        // per-document directory that is wiped when the cache proves unusable.
        final File file = new File(ReaderApp.getInstance().getSavePath() + File.separator + "doc88"
            + File.separator + "cache" + File.separator + p_code + File.separator
            + "docSrc.xml");
        final File mfile = new File(ReaderApp.getInstance().getSavePath() + File.separator + "doc88"
            + File.separator + "cache" + File.separator + p_code);
        // Fetch only when there is no non-empty decoded file; otherwise the cached copy is
        // validated in the else branch.
        if (!file.exists() || file.length() <= 0) {
            Params params = new Params();
            params.addBodyParameter("token", ReaderApp.getInstance().getUserInfo().getTokenid());
            if (fileId != null && fileId.length() > 0) {
                params.addBodyParameter("file_id", fileId);
            }
            if (pcodeHash != null && pcodeHash.length() > 0) {
                params.addBodyParameter("pcode_hash", pcodeHash);
            }
            // Prepares the directory for src.xml before the response is saved into it.
            FileUtils.makeFileDir(ReaderApp.getInstance().getSavePath() + File.separator + "doc88"
                + File.separator + "cache" + File.separator + p_code
                + File.separator + "src.xml");
            // With no network no request is made and only a Toast report with page 0 is sent; no
            // DOWNLOADFALSE follows.
            if (!NetworkUtils.isNetworkAvailable(ReaderApp.getInstance().getApplication())) {
                callback.srcCallback(p_code, State.Toast, 0);
            } else {
                params.addBodyParameter("act", "info");
                params.addBodyParameter("p_code", p_code);
                // The reply is the encoded structure; it is stored unchanged as src.xml and
                // decoded later by the DOWNDOCINFO_OK handler through decodeSrcXml.
                Call call = httpUtils.getWithParams(ReaderApp.getInstance().getBaseUrl() + "doc.php", params, new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String response) {
                        fileHelper.saveToWhere(ReaderApp.getInstance().getSavePath() + File.separator + "doc88"
                            + File.separator + "cache" + File.separator + p_code + File.separator
                            + "src.xml", response);
                        Message msg = Message.obtain();
                        msg.what = DOWNDOCINFO_OK;
                        Bundle bundle = new Bundle();
                        bundle.putString("p_code", p_code);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onFailure(Exception e, Request request) {
                        // A toast is shown when the network is up and a Toast state is reported
                        // when it is not; either way DOWN_FALSE is posted and reaches the callback
                        // as DOWNLOADFALSE.
                        if (NetworkUtils.isNetworkAvailable(ReaderApp.getInstance().getApplication())) {
                            ToastUtils.showToast(ReaderApp.getInstance().getApplication(), "文档未完成转码或删除", 1);
                        } else {
                            callback.srcCallback(p_code, State.Toast, 0);
                        }
                        Message msg = Message.obtain();
                        msg.what = DOWN_FALSE;
                        Bundle bundle = new Bundle();
                        bundle.putString("p_code", p_code);
                        msg.setData(bundle);
                        handler.sendMessage(msg);

                    }
                });
                // Recorded so stopDownAll can cancel it; entries are never removed from the list.
                calls.add(call);
            }
        } else {
            // docSrc.xml is cached but doc.ybs is not, so the layout is rebuilt. If the cached
            // file does not parse, the cache is wiped and the method calls itself, which now takes
            // the download branch because docSrc.xml is gone.
            if (!new File(ReaderApp.getInstance().getSavePath() + File.separator
                + "doc88" + File.separator + "cache" + File.separator + p_code
                + File.separator + "doc.ybs").exists()) {
                DocInfo info = getSrcXml(p_code);
                Doc doc = toDocXML(p_code, info);
                if (doc == null) {
                    file.delete();
                    if (mfile.exists()) {
                        FileUtils.delete(mfile);
                    }
                    PageStateCache.clearCache();
                    downloadDocSrcXML(p_code);
                    return;
                }
            }
            // a cached structure file that no longer parses is dropped and fetched again, as an
            // unconverted one is
            DocInfo srcInfo = getSrcXml(p_code);
            // RemoveCache is reported first, then the recursive call downloads afresh because
            // docSrc.xml has been deleted.
            if (srcInfo == null || "0".equals(srcInfo.getP_converted())) {
                file.delete();
                if (mfile.exists()) {
                    FileUtils.delete(mfile);
                }
                PageStateCache.clearCache();
                callback.srcCallback(p_code, State.RemoveCache, -1);
                downloadDocSrcXML(p_code);
            }else {
                // The cache is usable: the DOWNDOCINFO_OK handler finds doc.ybs and docSrc.xml in
                // place and reports DOWNDOCINFO without rebuilding.
                Message msg = new Message();
                msg.what = DOWNDOCINFO_OK;
                Bundle bundle = new Bundle();
                bundle.putString("p_code", p_code);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }
    }
    /**
     * Shared by all methods for reading and writing cache files.
     */
    private FileUtils fileHelper = new FileUtils();
    /**
     * Only the single-argument downloadDocSrcXML adds to this list.
     */
    private List<Call> calls = new ArrayList<Call>();
    /**
     * Same flow as the single-argument overload, but it also sends book_id and password when
     * given, runs the request on a new thread, streams the reply straight into src.xml through
     * HttpManager.download, and does not report RemoveCache when it refetches an unconverted
     * cache.
     */
    public void downloadDocSrcXML(final String p_code, final String bookId, final String password) {
        if (NetworkUtils.isNetworkAvailable(ReaderApp.getInstance().getApplication())) {
            if (!NetworkUtils.isWifiConnected(ReaderApp.getInstance().getApplication())) {
                callback.srcCallback(p_code, State.Toast, -1);
            }
        }
        final File file = new File(ReaderApp.getInstance().getSavePath() + File.separator + "doc88"
            + File.separator + "cache" + File.separator + p_code + File.separator
            + "docSrc.xml");
        final File mfile = new File(ReaderApp.getInstance().getSavePath() + File.separator + "doc88"
            + File.separator + "cache" + File.separator + p_code);

        // 如果文件已存在并且不是空则不再重新下载
        if (!file.exists() || file.length() <= 0) {
            // This request is not added to calls.
            new Thread(new Runnable(){
                @Override
                public void run() {
                    Params params = new Params();
                    params.addBodyParameter("token", ReaderApp.getInstance().getUserInfo().getTokenid());
                    if (bookId != null && bookId.length() > 0) {
                        params.addBodyParameter("book_id", bookId);
                    }
                    if (password != null && password.length() > 0) {
                        params.addBodyParameter("password", password);
                    }
                    if (fileId != null && fileId.length() > 0) {
                        params.addBodyParameter("file_id", fileId);
                    }
                    if (pcodeHash != null && pcodeHash.length() > 0) {
                        params.addBodyParameter("pcode_hash", pcodeHash);
                    }
                    FileUtils.makeFileDir(ReaderApp.getInstance().getSavePath() + File.separator + "doc88"
                        + File.separator + "cache" + File.separator + p_code + File.separator
                        + "src.xml");
                    // act and p_code go in the query string here, while the token and the optional
                    // fields go in params.
                    httpUtils.download(ReaderApp.getInstance().getBaseUrl() + "doc.php?act=info&p_code=" + p_code,
                        ReaderApp.getInstance().getSavePath() + File.separator + "doc88"
                        + File.separator + "cache" + File.separator + p_code + File.separator, "src.xml",
                        params, new ResultCallback<File>() {
                            @Override
                            public void onSuccess(File response) {
                                Message msg = Message.obtain();
                                msg.what = DOWNDOCINFO_OK;
                                Bundle bundle = new Bundle();
                                bundle.putString("p_code", p_code);
                                msg.setData(bundle);
                                handler.sendMessage(msg);
                            }

                            @Override
                            public void onFailure(Exception e, Request request) {
                                if (NetworkUtils.isNetworkAvailable(ReaderApp.getInstance().getApplication())) {
                                    ToastUtils.showToast(ReaderApp.getInstance().getApplication(), "文档未完成转码或删除",
                                        1);
                                } else {
                                    callback.srcCallback(p_code, State.Toast, 0);
                                }
                                Message msg = Message.obtain();
                                msg.what = DOWN_FALSE;
                                Bundle bundle = new Bundle();
                                bundle.putString("p_code", p_code);
                                msg.setData(bundle);
                                handler.sendMessage(msg);

                            }

                        });
                }

            }).start();

        } else {
            if (!new File(ReaderApp.getInstance().getSavePath() + File.separator
                + "doc88" + File.separator + "cache" + File.separator + p_code
                + File.separator + "doc.ybs").exists()) {
                DocInfo info = getSrcXml(p_code);
                Doc doc = toDocXML(p_code, info);
                if (doc == null) {
                    file.delete();
                    if (mfile.exists()) {
                        FileUtils.delete(mfile);
                    }

                    PageStateCache.clearCache();
                    downloadDocSrcXML(p_code, bookId, password);
                    return;
                }
            }
            // a cached structure file that no longer parses is dropped and fetched again, as an
            // unconverted one is
            DocInfo srcInfo = getSrcXml(p_code);
            if (srcInfo == null || "0".equals(srcInfo.getP_converted())) {
                file.delete();
                if (mfile.exists()) {
                    FileUtils.delete(mfile);
                }
                PageStateCache.clearCache();
                downloadDocSrcXML(p_code, bookId, password);
            } else {
                Message msg = new Message();
                msg.what = DOWNDOCINFO_OK;
                Bundle bundle = new Bundle();
                bundle.putString("p_code", p_code);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }
    }
    /**
     * 解码下载的配置文件src.xml
     * 当配置文件存在，需要收到调用这个方法把配置文件解码
     */
    public void decodeSrcXml(String p_code) {
        // Reads the raw src.xml, Base64-decodes it and writes the result to docSrc.xml; the
        // decoded bytes become a String in the platform default charset.
        String result = fileHelper
            .readFromWhere(ReaderApp.getInstance().getSavePath() + File.separator
            + "doc88/cache" + File.separator + p_code + File.separator + "src.xml");
        try {
            result = new String(Base64Util.decode(result));
            fileHelper.saveToWhere(ReaderApp.getInstance().getSavePath() + File.separator
                + "doc88/cache" + File.separator + p_code + File.separator
                + "docSrc.xml", result);

        } catch (Exception e) {
        }
    }

    /**
     *读取解码后的信息并解析返回 DocInfo
     *
     * @param code
     * @return DocInfo
     */
    public DocInfo getSrcXml(String code) {
        // Parses docSrc.xml with DocXmlHandler and returns the DocInfo it built; a SAX,
        // parser-configuration or I/O error yields null, which callers treat as an unusable cache.
        String result = fileHelper
            .readFromWhere(ReaderApp.getInstance().getSavePath() + File.separator
            + "doc88/cache" + File.separator + code + File.separator + "docSrc.xml");
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // DocXmlHandler matches on localName, which only a namespace-aware parser fills in.
        factory.setNamespaceAware(true);

        XMLReader reader = null;
        try {
            reader = factory.newSAXParser().getXMLReader();
            DocXmlHandler handler = new DocXmlHandler();
            reader.setContentHandler(handler);
            reader.parse(new InputSource(new StringReader(result)));
            return handler.getDoc();
        } catch (SAXException | ParserConfigurationException | IOException e) {
        }
        return null;

    }

    /**
     * 把获取到的DocInfo 转换成Doc
     *
     * @param docInfo
     * @return Doc 没有数据返回值为null
     */
    public Doc toDocXML(String p_code, DocInfo docInfo) {
        // Splits the page list into Subdocs by each item's E value: a new Subdoc starts whenever E
        // differs from the previous item, and pn restarts. Items with E 1,1,2 and N 1,2,3 give two
        // Subdocs, the first with pn 2 and pages 1/1.ebt and 1/2.ebt, the second with pn 1 and
        // page 2/3.ebt. Null is returned only for a null DocInfo.
        if (docInfo != null) {
            Doc doc = new Doc();
            Subdoc subDoc = new Subdoc();
            int pn = 0;
            int previous = -1;
            Iterator<PageItem> it = docInfo.getP_struct().getPs().iterator();
            while (it.hasNext()) {
                PageItem pageItem = (PageItem) it.next();
                // Grouping is by consecutive runs, so returning to an earlier E value starts
                // another Subdoc instead of joining the first.
                if (previous != -1 && previous != pageItem.getE()) {
                    doc.getSubdocs().add(subDoc);
                    subDoc = new Subdoc();
                    pn = 0;
                }

                Page page = new Page();
                pn++;
                page.setP(pageItem.getN());
                page.setW(pageItem.getW());
                page.setH(pageItem.getH());
                page.setL(pageItem.getL());
                page.setDir(pageItem.getE() + "/" + pageItem.getN() + ".ebt");
                // Set on every page of the run, so the header path and size are those of the run's
                // E; hs is indexed from E 1, so E 1 reads hs entry 0.
                subDoc.setHdir(pageItem.getE() + "/" + "h.ebt");
                subDoc.setSize(docInfo.getP_struct().getHs().get(pageItem.getE() - 1).getContent());
                // pn ends as the number of pages in this Subdoc.
                subDoc.setPn(pn);
                subDoc.getPages().add(page);
                previous = pageItem.getE();
            }
            // The last run is added after the loop; an empty page list adds one empty Subdoc.
            doc.getSubdocs().add(subDoc);
            String path = ReaderApp.getInstance().getSavePath() + File.separator
                + "doc88" + File.separator + "cache" + File.separator + p_code
                + File.separator + "doc.ybs";
            // doc.ybs holds doc.toString(); both the DOWNDOCINFO_OK handler and downloadDocSrcXML
            // skip rebuilding when this file exists.
            fileHelper.saveToWhere(FileUtils.makeFileDir(path), doc.toString());
            return doc;
        }

        return null;

    }

    /**
     * 下载每册pdf的页眉文件
     */
    public void downloadHeadFile(final String p_code, String url, int num, long fileSize,
                                 final String CryptKey, final int headNum, final int page, final InitFileInfo state) {
        // The range string is volume-offset-length-key and is sent Base64-encoded in the URL path;
        // a fresh header download starts at offset 0 for fileSize bytes.
        String mUrl = num + "-0-" + fileSize + "-" + CryptKey;
        String mPath = ReaderApp.getInstance().getSavePath() + File.separator + "doc88" + File.separator + "cache"
            + File.separator + p_code + File.separator + headNum + File.separator;
        // 创建目录
        FileUtils.makeFileDir(mPath + "h.ebt");
        File file = new File(mPath + "h.ebt");
        // 已下载的大小超过文件大小则删除重下，相等则视为已完成
        if ((fileSize - file.length()) < 0) {
            file.delete();
            file = new File(mPath + "h.ebt");
        } else if ((fileSize - file.length()) == 0) {
            // headNum is 1-based, so header 1 uses slot 0 of the state arrays; 2 marks it done and
            // the alt slot holds its byte count.
            if (state != null) {
                state.getIsHeadOk()[headNum-1] = 2;
                state.getAltOkFlags()[headNum-1] = (int) file.length();
                PageStateCache.saveCurrentState(state);
            }
            Message msg = Message.obtain();
            Bundle data = new Bundle();
            data.putString("p_code", p_code);
            msg.setData(data);
            data.putInt("page", page);
            msg.what = DOWNHEAD_OK;
            handler.sendMessage(msg);
            return;
        }
        long continueStart = 0;
        // 断点拼接
        if (file.exists()) {
            // Resumes from the bytes already on disk: with num 4, fileSize 5000 and 2000 bytes
            // present this gives 4-2000-3000-key.
            mUrl = num + "-" + (continueStart + file.length()) + "-" + (fileSize - file.length()) + "-" + CryptKey;
        }
        // Added to each progress value so the state and listeners see progress over the whole
        // file, not just this request.
        int hadDownload = (int) file.length();
        String surl = url + "/getebt-" + new String(Base64Util.encode(mUrl.getBytes())) + ".ebt";
        // Goes through ReaderApp's getOkHelper rather than httpUtils.
        ReaderApp.getInstance().getOkHelper().download(surl, mPath, "h.ebt", true, new ResultCallback<File>() {

            @Override
            public void onSuccess(File response) {
                Message msg = Message.obtain();
                Bundle data = new Bundle();
                data.putString("p_code", p_code);
                msg.setData(data);
                if (response != null && response.exists()) {
                    if (state != null) {
                        state.getIsHeadOk()[headNum-1] = 2;
                        state.getAltOkFlags()[headNum-1] = (int) response.length();
                        PageStateCache.saveCurrentState(state);
                    }
                    data.putInt("page", page);
                    msg.what = DOWNHEAD_OK;
                    handler.sendMessage(msg);
                } else {
                    // A missing file is posted as DOWN_FALSE and reaches the callback as
                    // DOWNLOADFALSE, not as a header failure.
                    msg.what = DOWN_FALSE;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(Exception e, Request request) {
                if (state != null) {
                    // The slot is reset to 0 and the state saved.
                    state.getIsHeadOk()[headNum - 1] = 0;
                    PageStateCache.saveCurrentState(state);
                }
                Message msg = Message.obtain();
                Bundle data = new Bundle();
                data.putString("p_code", p_code);
                msg.setData(data);
                msg.what = DOWN_FALSE;
                handler.sendMessage(msg);
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                if (state != null) {
                    // Progress is stored in memory only; saveCurrentState is called just on
                    // completion or failure.
                    state.getAltOkFlags()[headNum - 1] = (int) current  + hadDownload;
                }
                super.onLoading(total, current + hadDownload, isUploading);
            }

        });
    }

    /**
     * 下载每页文件
     */
    public void downloadPageFile(final String p_code, String url, int chapter, int num, long fileSize,
                                 final String CryptKey, final int page, final InitFileInfo state) {
        // num is the page's start offset within the chapter's data, and fileSize bytes are
        // requested from it.
        final String mUrl = chapter + "-" + num + "-" + fileSize + "-" + CryptKey;
        String mPath = ReaderApp.getInstance().getSavePath() + File.separator + "doc88" + File.separator + "cache"
            + File.separator + p_code + File.separator + chapter + File.separator;
        // Pages are stored as <page>.ebt in the chapter directory, and the state arrays are
        // indexed by page-1.
        String name = page + ".ebt";
        // 创建目录
        FileUtils.makeFileDir(mPath + name);
        File file = new File(mPath + name);
        if ((fileSize - file.length()) < 0) {
            file.delete();
            file = new File(mPath + name);
        } else if ((fileSize - file.length()) == 0) {
            Message msg = Message.obtain();
            Bundle data = new Bundle();
            data.putString("p_code", p_code);
            msg.setData(data);
            if (state != null) {
                state.getIsPageOk()[page-1] = 2;
                state.getExtraOkFlags()[page-1] = (int) file.length();
                PageStateCache.saveCurrentState(state);
            }
            data.putInt("page", page);
            msg.what = DOWNPAGE_OK;
            handler.sendMessage(msg);
            return;
        }
        // Unlike the header, the resume offset is num plus the bytes on disk: chapter 2, num
        // 10000, fileSize 3000 and 1000 bytes present give 2-11000-2000-key.
        long continueStart = num;
        String surl;
        if (file.exists()) {
            surl = chapter + "-" + (continueStart + file.length()) + "-" + (fileSize - file.length()) + "-" + CryptKey;
        } else {
            surl = mUrl;
        }
        surl = url + "/getebt-" + new String(Base64Util.encode(surl.getBytes())) + ".ebt";

        int hadDownload = (int) file.length();
        ReaderApp.getInstance().getOkHelper().download(surl, mPath, name, true, new ResultCallback<File>() {
            @Override
            public void onSuccess(File response) {

                Message msg = Message.obtain();
                Bundle data = new Bundle();
                data.putString("p_code", p_code);
                msg.setData(data);
                if (response != null && response.exists()) {
                    if (state != null) {
                        state.getIsPageOk()[page-1] = 2;
                        state.getExtraOkFlags()[page-1] = (int) response.length();
                        PageStateCache.saveCurrentState(state);
                    }
                    data.putInt("page", page);
                    msg.what = DOWNPAGE_OK;
                    handler.sendMessage(msg);
                } else {
                    // As with headers, a missing file is posted as DOWN_FALSE, not DOWNPAGE_FALSE.
                    msg.what = DOWN_FALSE;
                    handler.sendMessage(msg);
                }

            }

            @Override
            public void onFailure(Exception e, Request request) {
                if (state != null) {
                    state.getIsPageOk()[page-1] = 0;
                    PageStateCache.saveCurrentState(state);
                }

                Message msg = Message.obtain();
                Bundle data = new Bundle();
                data.putString("p_code", p_code);
                msg.setData(data);
                msg.what = DOWN_FALSE;
                handler.sendMessage(msg);
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                if (state != null) {
                    state.getExtraOkFlags()[page-1] = (int)current + hadDownload;
                }
                super.onLoading(total, current + hadDownload, isUploading);
            }


        });

    }

    /**
     * 下载每册pdf的页眉文件 在后台下载
     *
     * @param headerLen
     *            文件大小
     * @param CryptKey
     *            秘钥
     */
    public void downloadHeadFileInBG(final String p_code, String url, String chapter, String headerLen,
                                     final String CryptKey, final int headNum, final InitFileInfo state) {

        // Background form of downloadHeadFile. Lengths arrive as decimal strings and go through
        // Integer.parseInt, so a non-numeric value throws before any request; failures are posted
        // as DOWNHEAD_FALSE, and no page is put in the messages, so a success reaches the callback
        // with page -1.
        String mUrl = chapter + "-" + 0 + "-" + headerLen + "-" + CryptKey;
        String mPath = ReaderApp.getInstance().getSavePath() + File.separator + "doc88" + File.separator + "cache"
            + File.separator + p_code + File.separator + headNum + File.separator;
        // 创建目录
        FileUtils.makeFileDir(mPath + "h.ebt");

        File file = new File(mPath + "h.ebt");
        // Only an oversized file is discarded; a complete one is not short-cut and is requested
        // again with a remaining length of 0.
        if (Integer.parseInt(headerLen) - file.length() < 0) {
            file.delete();
            file = new File(mPath + "h.ebt");
        }

        long continueStart = 0;
        // 断点拼接
        if (file.exists()) {
            mUrl = chapter + "-" + (continueStart + file.length()) + "-" + (Integer.parseInt(headerLen) - file.length())
                + "-" + CryptKey;
        }

        String surl = url + "/getebt-" + new String(Base64Util.encode(mUrl.getBytes())) + ".ebt";

        final int hadDownload = (int) file.length();
        // Uses httpUtils, so it must have been set.
        httpUtils.download(surl, mPath, "h.ebt", true, new ResultCallback<File>() {
            @Override
            public void onSuccess(File response) {
                Message msg = Message.obtain();
                Bundle data = new Bundle();
                data.putString("p_code", p_code);
                msg.setData(data);
                if (response != null && response.exists()) {
                    // A reply shorter than headerLen counts as a failure; the slot is set to 0
                    // without a save call.
                    if (response.length() < Integer.parseInt(headerLen)) {
                        if (state != null) {
                            state.getIsHeadOk()[headNum -1] = 0;
                        }
                        msg.what = DOWNHEAD_FALSE;
                        handler.sendMessage(msg);

                    } else {
                        if (state != null) {
                            state.getIsHeadOk()[headNum -1] = 2;
                            state.getAltOkFlags()[headNum -1] = (int) response.length();
                            PageStateCache.saveCurrentState(state);
                        }
                        msg.what = DOWNHEAD_OK;
                        handler.sendMessage(msg);
                    }
                } else {
                    if (state != null) {
                        state.getIsHeadOk()[headNum -1] = 0;
                    }
                    msg.what = DOWNHEAD_FALSE;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(Exception e, Request request) {
                if (state != null) {
                    state.getIsHeadOk()[headNum -1] = 0;
                    PageStateCache.saveCurrentState(state);
                }
                Message msg = Message.obtain();
                Bundle data = new Bundle();
                data.putString("p_code", p_code);
                msg.setData(data);
                msg.what = DOWNHEAD_FALSE;
                handler.sendMessage(msg);
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                if (state != null) {
                    state.getAltOkFlags()[headNum -1] = (int) current + hadDownload;
                }
                super.onLoading(total, current + hadDownload, isUploading);
            }
        });
    }

    /**
     * 下载每页文件 在后台下载
     *
     * @param chapter
     * @param num
     *            开始下载位置
     * @param fileSize
     *            文件大小
     * @param CryptKey
     *            解密秘钥
     * @param page
     *            当前下载页的页
     */
    public void downloadPageFileInBG(final String p_code, String url, String chapter, String num, String fileSize,
                                     final String CryptKey, final int page, final InitFileInfo state) {
        // Background form of downloadPageFile with string arguments parsed by Integer.parseInt;
        // failures, a short file included, are posted as DOWNPAGE_FALSE, and a success carries the
        // 1-based page.
        String mUrl = chapter + "-" + num + "-" + fileSize + "-" + CryptKey;
        String mPath = ReaderApp.getInstance().getSavePath() + File.separator + "doc88" + File.separator + "cache"
            + File.separator + p_code + File.separator + chapter + File.separator;
        String name = page + ".ebt";
        // 创建目录
        FileUtils.makeFileDir(mPath + name);
        File file = new File(mPath + name);

        // An oversized file is dropped and fetched whole; an already complete one is still
        // requested, asking for 0 bytes.
        if (Integer.parseInt(fileSize) - file.length() < 0) {
            file.delete();
            file = new File(mPath + name);
        }

        String surl = mUrl;

        // 断点拼接
        if (file.exists()) {
            // The offset is num plus the bytes on disk, as in downloadPageFile.
            surl = chapter + "-" + (Integer.parseInt(num) + file.length()) + "-"
                + (Integer.parseInt(fileSize) - file.length()) + "-" + CryptKey;
        }

        surl = url + "/getebt-" + new String(Base64Util.encode(surl.getBytes())) + ".ebt";

        final int hadDownload = (int) file.length();
        httpUtils.download(surl, mPath, name, true, new ResultCallback<File>() {
            @Override
            public void onSuccess(File response) {

                Message msg = Message.obtain();
                Bundle data = new Bundle();
                data.putString("p_code", p_code);
                msg.setData(data);
                if (response != null && response.exists()) {
                    // Shorter than fileSize means incomplete; the page slot is reset in memory and
                    // DOWNPAGE_FALSE posted.
                    if (response.length() < Integer.parseInt(fileSize)) {
                        if (state != null) {
                            state.getIsPageOk()[page-1] = 0;
                        }
                        msg.what = DOWNPAGE_FALSE;
                        handler.sendMessage(msg);
                    } else {
                        if (state != null) {
                            state.getIsPageOk()[page-1] = 2;
                            state.getExtraOkFlags()[page-1] = (int) response.length();
                            PageStateCache.saveCurrentState(state);
                        }
                        data.putInt("page", page);
                        msg.what = DOWNPAGE_OK;
                        handler.sendMessage(msg);
                    }

                } else {
                    if (state != null) {
                        state.getIsPageOk()[page-1] = 0;
                    }
                    msg.what = DOWNPAGE_FALSE;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(Exception e, Request request) {

                if (state != null) {
                    state.getIsPageOk()[page-1] = 0;
                    PageStateCache.saveCurrentState(state);
                }
                Message msg = Message.obtain();
                Bundle data = new Bundle();
                data.putString("p_code", p_code);
                msg.setData(data);
                msg.what = DOWNPAGE_FALSE;
                handler.sendMessage(msg);
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                if (state != null) {
                    state.getExtraOkFlags()[page-1] = (int)current + hadDownload;
                }
                super.onLoading(total, current + hadDownload, isUploading);
            }
        });
    }

    /**
     * 这个是下载回掉接口
     *
     *
     */
    public interface SrcCallback {
        /**
         * page is 0-based for DOWNPAGE, and for DOWNHEAD when the sender supplied a page,
         * otherwise -1; Toast uses -1 for a non-Wi-Fi network and 0 for no network.
         */
        public void srcCallback(String p_code, State state, int page);
    }

    /**
     * 停止下载
     */
    public void stopDownAll() {
        // Cancels what httpUtils tracks, when it is set, then each recorded Call not already
        // cancelled; the list itself is kept.
        if (httpUtils != null)
        {
            httpUtils.cancelAll();;
        }
        Iterator<Call> it = calls.iterator();
        while (it.hasNext()) {
            Call str = it.next();
            if (str != null && !str.isCanceled()) {
                str.cancel();
            }

        }
    }

    /**
     * @param httpUtils the httpUtils to set
     */
    public void setHttpUtils(HttpManager httpUtils) {
        // Needed when the instance was built without an HttpManager.
        this.httpUtils = httpUtils;
    }
    /**
     * 清除文档
     * @param p_code
     */
    public void clearTheDoc(String p_code) {
        // Passes the per-document cache directory, which holds src.xml, docSrc.xml, doc.ybs and
        // the .ebt subdirectories, to FileUtils.delete; nothing happens if it does not exist.
        File pFile = new File(ReaderApp.getInstance().getSavePath() + File.separator + "doc88"
            + File.separator + "cache" + File.separator + p_code + File.separator);
        if (pFile.exists()) {
            FileUtils.delete(pFile);
        }
    }
}
