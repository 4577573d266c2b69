// Stand-in for the document service's server, which can't be had: a small working HTTP server
// (the JDK's com.sun.net.httpserver) serving the endpoints the app calls, with users, cloud box,
// uploads, documents, book lists, annotations and versions kept in memory. Requests and answers
// use the encodings the app's code uses; the docbox parameter and the packed answers go through
// the app's own Base64Util, the protocol's codec. Sign-in (the WeChat OAuth endpoints, start5,
// wx_login) is a plain stand-in that issues tokens; payment makes orders and never marks one
// paid. Only the Java methods below the "calls for tests" mark (not reachable over HTTP) make a
// user VIP, record a purchase, publish a book list or a new version.
// Online reading: a document is served as one volume whose header (h.ebt) is the uploaded file
// itself, followed by one page file per page holding the page number as ASCII digits.
// Start: StandInServer.start(port) (0 = any free port) or main [port]; point the app at it with
// -Ddaoke.server=<base url>.
package com.dradabex.server;

import com.bravizo.doc88lib.util.Base64Util;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;

public class StandInServer {
    static final int TRIAL_PAGES = 3;
    static final long QUOTA = 1024L * 1024 * 1024;
    static final long MAX_FILE = 50L * 1024 * 1024, MAX_FILE_VIP = 100L * 1024 * 1024;
    // the merchant's WeChat app and partner id (the app's own WeChat id is unset)
    static final String WX_APP_ID = "wx5f2a7c0d9e1b3a46", WX_PARTNER_ID = "1500000001";
    static final List<Map<String, Object>> VIP_PACKAGES = Arrays.asList(json("time_num", "1个月", "present_price", "30", "average_price", "1.00"),
            json("time_num", "12个月", "present_price", "198", "average_price", "0.54"));

    static class Member {
        String id, unionId, openId, nickname, headImgUrl = "";
        boolean loggedIn;
        long vipUntil;
        final Map<String, Entry> box = new LinkedHashMap<>();
        final Set<String> bought = new HashSet<>();
    }

    static class Entry {
        String id, name, type, format = "", parentId, pCode = "";
        long createTime, size;
        boolean deleted, deletedTop;
    }

    static class Document {
        String pId, pCode, name, format, md5, ownerId, fullKey, trialKey;
        byte[] data;
        long uploadTime, views;
        List<float[]> pages = new ArrayList<>();
    }

    static class BookList {
        String id, title, description, password, memberId;
        long createTime;
        List<String> pCodes = new ArrayList<>();
    }

    static class Annotation {
        String uuid, page, content;
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final String payKey = randomHex(16);
    private HttpServer http;
    private String baseUrl;
    private int nextId = 10001;

    private final Map<String, Member> tokens = new HashMap<>();
    private final Map<String, Member> members = new LinkedHashMap<>();
    private final Map<String, Member> uploadKeys = new HashMap<>();
    private final Map<String, byte[]> partialUploads = new HashMap<>();
    private final Map<String, Document> documents = new LinkedHashMap<>();
    private final Map<String, BookList> bookLists = new LinkedHashMap<>();
    private final Map<String, Map<String, Annotation>> annotations = new HashMap<>();
    private final Map<String, Long> annotateTimes = new HashMap<>();
    private final Map<String, String[]> wxCodes = new HashMap<>();
    private final List<String> errorLogs = new ArrayList<>();
    private String[] lastWxUser;
    private int versionCode;
    private String versionName, versionMd5, versionDescription;
    private byte[] apk;

    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/", server::handle);
        server.http.setExecutor(Executors.newCachedThreadPool());
        server.http.start();
        server.baseUrl = "http://127.0.0.1:" + server.http.getAddress().getPort() + "/";
        return server;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server at " + server.getBaseUrl()
                + " (start the app with -Ddaoke.server=" + server.getBaseUrl() + ")");
    }

    // ---- calls for tests (not reachable over HTTP) ----

    /** Makes a signed-in user as wx_login would and returns its token. */
    public synchronized String signIn(String nickname) {
        Member m = newMember("test-" + nickname, nickname);
        return newToken(m);
    }

    public synchronized void makeVip(String token, int days) {
        tokens.get(token).vipUntil = now() + days * 86400L;
    }

    public synchronized void addPurchase(String token, String pCode) {
        tokens.get(token).bought.add(pCode);
    }

    /** Stores a document as an upload would and files it in the user's box; returns its p_code. */
    public synchronized String addDocument(String token, String parentId, String fileName, byte[] data) {
        Member m = tokens.get(token);
        Document d = storeDocument(m, fileName, data);
        Entry e = newEntry(m, fileName, "2", parentId);
        e.format = d.format;
        e.pCode = d.pCode;
        e.size = data.length;
        return d.pCode;
    }

    public synchronized String addBookList(String token, String title, String description, String password, String... pCodes) {
        BookList b = new BookList();
        b.id = String.valueOf(nextId++);
        b.title = title;
        b.description = description;
        b.password = password == null ? "" : password;
        b.memberId = tokens.get(token).id;
        b.createTime = now();
        b.pCodes.addAll(Arrays.asList(pCodes));
        bookLists.put(b.id, b);
        return b.id;
    }

    /** Offers a new version; md5 null means the APK's own MD5. */
    public synchronized void publishVersion(int code, String name, byte[] apkData, String md5, String description) {
        versionCode = code;
        versionName = name;
        apk = apkData;
        versionMd5 = md5 != null ? md5 : md5(apkData);
        versionDescription = description;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Object answer;
        try {
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            readParams(ex, p, files);
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = host != null ? "http://" + host + "/" : baseUrl;
            synchronized (this) {
                answer = route(ex.getRequestURI().getPath(), p, files, base);
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = null;
        }
        byte[] body = answer instanceof byte[] ? (byte[]) answer
                : answer != null ? answer.toString().getBytes(StandardCharsets.UTF_8) : "not found".getBytes();
        ex.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/octet-stream" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(answer != null ? 200 : 404, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private Object route(String path, Map<String, String> p, Map<String, byte[]> files, String base) throws Exception {
        String act = p.containsKey("act") ? p.get("act") : p.getOrDefault("action", "");
        String token = p.containsKey("token") ? p.get("token") : p.get("tokenId");
        Member m = token == null ? null : tokens.get(token);
        Member user = m != null && m.loggedIn ? m : null;
        switch (path) {
            case "/api/client_api2.php":
                return clientApi(act, p, m, user);
            case "/api/boxapi.php":
                return boxApi(act, p, m, user, base);
            case "/api/boxapi2.php":
                return box(act, p, user);
            case "/api/index2.0.php":
                return index(act, p);
            case "/search/ms.do":
                return search(p.getOrDefault("q", ""), page(p.get("p"), 1));
            case "/payment/DocerPay.php":
                return pay(act, p, user);
            case "/u.do":
                return upload(p, files.get("file"));
            case "/doc.php":
                return doc(act, p, user, base);
            case "/annotate.php":
                return annotate(act, p, m);
            case "/sns/oauth2/access_token":
                return wxAccessToken(p.getOrDefault("code", ""));
            case "/sns/userinfo":
                return wxUserInfo(p.getOrDefault("access_token", ""));
        }
        if (path.startsWith("/ebt/getebt-") && path.endsWith(".ebt")) {
            return ebt(unpack(path.substring("/ebt/getebt-".length(), path.length() - 4)));
        }
        String[] parts = path.split("/");
        if (parts.length == 4 && parts[1].equals("file") && documents.containsKey(parts[2])) {
            Document d = documents.get(parts[2]);
            d.views++;
            return d.data;
        }
        if (path.startsWith("/apk/") && apk != null) {
            return apk;
        }
        return null;
    }

    // ---- sign-in, account, configuration ----

    private Object clientApi(String act, Map<String, String> p, Member m, Member user) {
        switch (act) {
            case "start5":
                return pack(toJson("result", "0", "token", m != null ? p.get("token") : newToken(guest())));
            case "get_config_json": {
                Map<String, Object> c = json("iflogin", user != null ? "1" : "0", "enable_cloud_drive", user != null ? "1" : "0");
                boolean vip = isVip(user);
                String allowed = vip ? "1" : "0";
                c.putAll(json("is_paid_vip", allowed, "is_allow_print", allowed, "is_allow_copy_text", allowed, "is_allow_save_as_xdf", allowed));
                if (user != null) {
                    c.putAll(json("openid", user.openId, "nickname", user.nickname, "headimgurl", user.headImgUrl,
                            "vip_time", String.valueOf(user.vipUntil),
                            "vipdays", String.valueOf(vip ? (user.vipUntil - now() + 86399) / 86400 : 0),
                            "m_id", user.id, "u_id", user.id));
                }
                return toJson("result", "0", "config_json", pack(gson.toJson(c)));
            }
            case "get_upload_key": {
                if (user == null) {
                    return toJson("result", 0, "message", "请先登录");
                }
                String key = randomHex(16);
                uploadKeys.put(key, user);
                return toJson("result", 1, "uploadkey", key);
            }
            case "account_cancellation": {
                if (user == null) {
                    return toJson("result", 1, "msg", "请先登录");
                }
                members.remove(user.id);
                tokens.values().removeIf(x -> x == user);
                user.loggedIn = false;
                return toJson("result", 0, "message", "账号已注销", "token", newToken(guest()));
            }
        }
        return null;
    }

    private Object boxApi(String act, Map<String, String> p, Member m, Member user, String base) {
        switch (act) {
            case "wx_login": {
                if (lastWxUser == null) {
                    return toJson("result", "1", "message", "微信授权失败");
                }
                Member w = null;
                for (Member x : members.values()) {
                    if (lastWxUser[0].equals(x.unionId)) {
                        w = x;
                    }
                }
                if (w == null) {
                    w = newMember(lastWxUser[0], lastWxUser[1]);
                    w.openId = lastWxUser[2];
                }
                return toJson("result", "0", "message", "登录成功", "m_id", w.id, "token", newToken(w));
            }
            case "wx_logout":
                if (m == null) {
                    return toJson("result", 1, "message", "tokenid无效");
                }
                tokens.remove(p.get("token"));
                return toJson("result", 0, "message", "已退出登录", "token", newToken(guest()));
            case "check_new_version":
                if (apk == null || versionCode <= page(p.get("old_version"), 0)) {
                    return toJson("result", 0, "message", "已是最新版本");
                }
                return toJson("result", 1, "message", base + "apk/" + versionName + ".apk", "md5", versionMd5,
                        "description", versionDescription == null ? "" : versionDescription, "version_name", versionName,
                        "size", String.valueOf(apk.length), "version_code", versionCode);
        }
        return null;
    }

    /**
     * Any non-empty code is accepted, and appid, secret and grant_type are never read. WeChat's
     * access_token endpoint checks them and takes each code only once. Here the ids come from an
     * MD5 of the code, so the same code signs in the same user every time. The answer also lacks
     * the refresh_token and scope fields that WeChat returns.
     */
    private String wxAccessToken(String code) {
        if (code.isEmpty()) {
            return toJson("errcode", 40029, "errmsg", "invalid code");
        }
        String accessToken = randomHex(16);
        String openId = "o" + md5(("open" + code).getBytes(StandardCharsets.UTF_8)).substring(0, 24);
        wxCodes.put(accessToken, new String[]{"u" + md5(code.getBytes(StandardCharsets.UTF_8)).substring(0, 24), code, openId});
        return toJson("access_token", accessToken, "expires_in", 7200, "openid", openId);
    }

    /**
     * Only access_token is read, and the openid that WeChat's userinfo endpoint also takes is
     * ignored. The token never expires, whatever expires_in said. The nickname is the code itself,
     * and the province, city, country and privilege fields of WeChat's answer are left out.
     */
    private String wxUserInfo(String accessToken) {
        String[] w = wxCodes.get(accessToken);
        if (w == null) {
            return toJson("errcode", 40001, "errmsg", "invalid access_token");
        }
        lastWxUser = w;
        return toJson("openid", w[2], "nickname", w[1], "sex", 0, "headimgurl", "", "unionid", w[0]);
    }

    // ---- cloud box ----

    private Object box(String act, Map<String, String> p, Member user) {
        String id = p.getOrDefault("id", "");
        String folder = folderId(id);
        if (user == null) {
            switch (act) {
                case "get_list":
                case "user_buy":
                    return pack("{\"info\":[]}");
                case "get_floder_list":
                case "get_recycle":
                    return pack("[]");
            }
            return toJson("result", "-1", "message", "tokenid无效，请登录");
        }
        switch (act) {
            case "get_list": {
                List<Object> info = new ArrayList<>();
                for (Entry e : user.box.values()) {
                    if (!e.deleted && e.parentId.equals(folder)) {
                        info.add(entryJson(user, e));
                    }
                }
                return pack(toJson("info", info));
            }
            case "get_floder_list": {
                List<Object> list = new ArrayList<>();
                for (Entry e : user.box.values()) {
                    if (!e.deleted && e.type.equals("1") && e.parentId.equals(folder)) {
                        list.add(entryJson(user, e));
                    }
                }
                return pack(gson.toJson(list));
            }
            case "insert": {
                String name = p.getOrDefault("name", "").trim();
                String parent = folderId(p.get("parent_id"));
                if (name.isEmpty() || !isFolder(user, parent)) {
                    return toJson("result", 1, "message", name.isEmpty() ? "名称不能为空" : "目标文件夹不存在");
                }
                Entry e;
                if ("2".equals(p.get("type"))) {
                    Document d = documents.get(p.getOrDefault("p_code", ""));
                    if (d == null) {
                        return toJson("result", 1, "message", "文档不存在");
                    }
                    e = newEntry(user, name, "2", parent);
                    e.pCode = d.pCode;
                    e.format = p.getOrDefault("format", d.format);
                    e.size = page(p.get("size"), d.data.length);
                } else {
                    e = newEntry(user, name, "1", parent);
                }
                return toJson("result", 0, "message", "添加成功", "name", e.name, "last_id", e.id);
            }
            case "update_box": {
                Entry e = user.box.get(id);
                // the client sends "<name>.<format>", so a folder's new name ends in a bare dot
                String name = p.getOrDefault("name", "").trim().replaceAll("\\.+$", "");
                if (e == null || e.deleted || name.isEmpty()) {
                    return toJson("result", 1, "message", e == null || e.deleted ? "文件不存在" : "名称不能为空");
                }
                e.name = name;
                return toJson("result", 0, "message", "重命名成功", "name", name);
            }
            case "delete_box":
            case "get_recycle_back":
            case "get_recycle_delete": {
                List<Entry> chosen = chosen(user, id, !act.equals("delete_box"));
                if (chosen.isEmpty()) {
                    return toJson("result", 1, "message", "文件不存在");
                }
                for (Entry e : chosen) {
                    if (act.equals("delete_box") && e.deleted) {
                        continue;
                    }
                    List<Entry> tree = subtree(user, e);
                    if (act.equals("get_recycle_delete")) {
                        for (Entry x : tree) {
                            user.box.remove(x.id);
                        }
                        continue;
                    }
                    boolean delete = act.equals("delete_box");
                    for (Entry x : tree) {
                        x.deleted = delete;
                        x.deletedTop = false;
                    }
                    e.deletedTop = delete;
                    if (!delete && !isFolder(user, e.parentId)) {
                        e.parentId = "0";
                    }
                }
                return toJson("result", 0, "message", "操作成功");
            }
            case "get_copy_confirm":
            case "get_move_confirm": {
                String target = folderId(p.get("target_id"));
                List<Entry> chosen = chosen(user, p.getOrDefault("idList", ""), false);
                if (chosen.isEmpty() || !isFolder(user, target)) {
                    return toJson("result", 1, "message", "文件或目标文件夹不存在");
                }
                for (Entry e : chosen) {
                    for (Entry x : subtree(user, e)) {
                        if (x.id.equals(target)) {
                            return toJson("result", 1, "message", "不能移动或复制到自身或其子文件夹中");
                        }
                    }
                }
                for (Entry e : chosen) {
                    if (act.equals("get_move_confirm")) {
                        e.parentId = target;
                    } else {
                        copy(user, e, target);
                    }
                }
                return toJson("result", "0", "message", act.equals("get_move_confirm") ? "移动成功" : "复制成功");
            }
            case "get_disk_capacity": {
                long used = 0;
                for (Entry e : user.box.values()) {
                    used += e.size;
                }
                boolean vip = isVip(user);
                return toJson("result", "0", "countSize", String.valueOf(used), "totalSize", String.valueOf(vip ? QUOTA * 10 : QUOTA),
                        "maxFileSize", String.valueOf(vip ? MAX_FILE_VIP : MAX_FILE));
            }
            case "get_recycle": {
                List<Object> list = new ArrayList<>();
                for (Entry e : user.box.values()) {
                    if (e.deletedTop) {
                        list.add(entryJson(user, e));
                    }
                }
                return pack(gson.toJson(slice(list, page(p.get("page"), 0), 100)));
            }
            case "user_buy": {
                List<Object> info = new ArrayList<>();
                for (String code : user.bought) {
                    Document d = documents.get(code);
                    if (d != null) {
                        info.add(json("id", d.pId, "info", toJson("p_code", d.pCode, "p_doc_format", d.format, "p_name", d.name,
                                "p_upload_time", String.valueOf(d.uploadTime), "p_pagecount", String.valueOf(d.pages.size()),
                                "p_file_size", String.valueOf(d.data.length))));
                    }
                }
                return pack(toJson("info", slice(info, page(p.get("page"), 0), 20)));
            }
            case "check_file": {
                Entry e = user.box.get(id);
                return toJson("result", e != null && !e.deleted ? "0" : "1");
            }
        }
        return null;
    }

    private Map<String, Object> entryJson(Member user, Entry e) {
        int count = 0;
        for (Entry x : user.box.values()) {
            if (!x.deleted && x.parentId.equals(e.id)) {
                count++;
            }
        }
        return json("id", e.id, "name", e.name, "type", e.type, "format", e.format, "create_time", String.valueOf(e.createTime),
                "member_id", user.id, "parent_id", e.parentId, "p_code", e.pCode, "file_count", String.valueOf(count), "size", String.valueOf(e.size));
    }

    private Entry newEntry(Member m, String name, String type, String parentId) {
        Entry e = new Entry();
        e.id = String.valueOf(nextId++);
        e.name = name;
        e.type = type;
        e.parentId = folderId(parentId);
        e.createTime = now();
        m.box.put(e.id, e);
        return e;
    }

    /** A folder id as sent; none or empty means the root, "0". */
    private static String folderId(String id) {
        return id == null || id.isEmpty() ? "0" : id;
    }

    private boolean isFolder(Member m, String id) {
        Entry e = m.box.get(id);
        return "0".equals(id) || e != null && !e.deleted && e.type.equals("1");
    }

    /** The listed entries that are in the recycle bin (deleted) or in the box (not deleted). */
    private List<Entry> chosen(Member m, String ids, boolean deleted) {
        List<Entry> list = new ArrayList<>();
        for (String id : ids.split(",")) {
            Entry e = m.box.get(id.trim());
            if (e != null && e.deleted == deleted && (!deleted || e.deletedTop)) {
                list.add(e);
            }
        }
        return list;
    }

    private List<Entry> subtree(Member m, Entry top) {
        List<Entry> tree = new ArrayList<>(Collections.singletonList(top));
        for (int i = 0; i < tree.size(); i++) {
            for (Entry x : m.box.values()) {
                if (x.parentId.equals(tree.get(i).id)) {
                    tree.add(x);
                }
            }
        }
        return tree;
    }

    private void copy(Member m, Entry e, String parentId) {
        Entry c = newEntry(m, e.name, e.type, parentId);
        c.format = e.format;
        c.pCode = e.pCode;
        c.size = e.size;
        for (Entry x : new ArrayList<>(m.box.values())) {
            if (!x.deleted && x.parentId.equals(e.id) && x != c) {
                copy(m, x, c.id);
            }
        }
    }

    // ---- uploads and documents ----

    private String upload(Map<String, String> p, byte[] file) {
        Member m = uploadKeys.get(p.getOrDefault("uploadkey", ""));
        if (m == null || m != tokens.get(p.get("token"))) {
            return toJson("result", 1, "message", "上传密钥无效");
        }
        String md5 = p.getOrDefault("md5", "").toLowerCase();
        long size = page(p.get("clientFileSize"), -1);
        Document known = null;
        for (Document d : documents.values()) {
            if (d.md5.equals(md5)) {
                known = d;
            }
        }
        if ("1".equals(p.get("ce"))) {
            byte[] part = partialUploads.get(md5);
            return toJson("result", 0, "type", known != null ? 1 : 0, "filesize", part != null ? part.length : 0);
        }
        if (file != null) {
            byte[] part = partialUploads.remove(md5);
            if (part != null && part.length + file.length == size) {
                byte[] all = Arrays.copyOf(part, (int) size);
                System.arraycopy(file, 0, all, part.length, file.length);
                file = all;
            }
            if (file.length != size || !md5(file).equals(md5)) {
                return toJson("result", 1, "message", "文件校验失败，请重新上传");
            }
            known = known != null ? known : storeDocument(m, p.getOrDefault("fn", "document"), file);
        }
        if (known == null) {
            return toJson("result", 1, "message", "文件不存在，请重新上传");
        }
        return toJson("result", 0, "p_id", known.pId, "p_code", known.pCode);
    }

    private Document storeDocument(Member owner, String fileName, byte[] data) {
        Document d = new Document();
        d.pId = String.valueOf(nextId++);
        d.pCode = randomHex(6);
        int dot = fileName.lastIndexOf('.');
        d.name = dot > 0 ? fileName.substring(0, dot) : fileName;
        d.format = dot > 0 ? fileName.substring(dot + 1).toLowerCase() : "";
        d.data = data;
        d.md5 = md5(data);
        d.ownerId = owner.id;
        d.uploadTime = now();
        d.fullKey = randomHex(8);
        d.trialKey = randomHex(8);
        try {
            PdfReader reader = new PdfReader(data);
            for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                Rectangle r = reader.getPageSize(i);
                d.pages.add(new float[]{r.getWidth(), r.getHeight()});
            }
        } catch (Exception | NoClassDefFoundError e) {
            d.pages.add(new float[]{595, 842});
        }
        if (d.pages.isEmpty()) {
            d.pages.add(new float[]{595, 842});
        }
        documents.put(d.pCode, d);
        return d;
    }

    private static boolean isVip(Member user) {
        return user != null && user.vipUntil > now();
    }

    private boolean fullAccess(Member user, Document d) {
        return user != null && (d.ownerId.equals(user.id) || user.bought.contains(d.pCode) || isVip(user));
    }

    /** All pages with full access, else the trial's first pages. */
    private static int readablePages(Document d, boolean full) {
        return full ? d.pages.size() : Math.min(TRIAL_PAGES, d.pages.size());
    }

    private Object doc(String act, Map<String, String> p, Member user, String base) {
        Document d = documents.get(p.containsKey("p_code") ? p.get("p_code") : p.getOrDefault("pcode", ""));
        if (d == null) {
            return act.equals("download") ? toJson("result", 0, "msg", "文档不存在") : null;
        }
        switch (act) {
            case "info": {
                boolean full = fullAccess(user, d);
                int readable = readablePages(d, full);
                StringBuilder pages = new StringBuilder();
                long offset = d.data.length;
                for (int i = 1; i <= readable; i++) {
                    float[] wh = d.pages.get(i - 1);
                    int length = String.valueOf(i).length();
                    pages.append("<p n=\"").append(i).append("\"><e>1</e><w>").append((int) wh[0]).append("</w><h>").append((int) wh[1])
                            .append("</h><p>").append(offset).append("</p><l>").append(length).append("</l></p>");
                    offset += length;
                }
                Long annotated = user == null ? null : annotateTimes.get(user.id + "|" + d.pCode);
                String xml = "<doc><p_code>" + d.pCode + "</p_code><annotate_time>" + (annotated == null ? 0 : annotated)
                        + "</annotate_time><p_name>" + escape(d.name) + "</p_name><p_state>1</p_state><p_exist>1</p_exist>"
                        + "<p_struct_if>1</p_struct_if><p_pagecount>" + readable + "</p_pagecount><p_swfcount>1</p_swfcount>"
                        + "<p_doc_format>" + escape(d.format) + "</p_doc_format><p_pic>" + d.pCode + "</p_pic><p_swf>"
                        + (full ? d.fullKey : d.trialKey) + "</p_swf><p_expire_time>0</p_expire_time><p_ebthost>" + base + "ebt</p_ebthost>"
                        + "<p_converted>1</p_converted><p_remain_page_count>" + (d.pages.size() - readable) + "</p_remain_page_count>"
                        + "<p_vip>" + (isVip(user) ? 1 : 0) + "</p_vip><p_id>" + d.pId + "</p_id>"
                        + "<p_struct><h n=\"1\">" + d.data.length + "</h>" + pages + "</p_struct></doc>";
                return pack(xml);
            }
            case "download":
                if (!fullAccess(user, d)) {
                    return toJson("result", 0, "msg", user == null ? "请先登录" : "购买后才能下载此文档");
                }
                return toJson("result", 1, "data", base + "file/" + d.pCode + "/" + encode(d.name + "." + d.format));
            case "get_intro": {
                String text;
                try {
                    text = PdfTextExtractor.getTextFromPage(new PdfReader(d.data), 1);
                } catch (Exception | NoClassDefFoundError e) {
                    text = d.format.equals("txt") ? new String(d.data, StandardCharsets.UTF_8) : d.name;
                }
                text = text.replaceAll("\\s+", " ").trim();
                return text.length() > 100 ? text.substring(0, 100) : text;
            }
        }
        return null;
    }

    /** Volume 1 of a document: the file itself, then each page's number as ASCII digits. */
    private byte[] ebt(String request) {
        String[] f = request.split("-");
        for (Document d : documents.values()) {
            if (f.length == 4 && f[0].equals("1") && (f[3].equals(d.fullKey) || f[3].equals(d.trialKey))) {
                ByteArrayOutputStream volume = new ByteArrayOutputStream();
                volume.write(d.data, 0, d.data.length);
                int pages = readablePages(d, f[3].equals(d.fullKey));
                for (int i = 1; i <= pages; i++) {
                    byte[] b = String.valueOf(i).getBytes(StandardCharsets.US_ASCII);
                    volume.write(b, 0, b.length);
                }
                byte[] all = volume.toByteArray();
                long offset = Long.parseLong(f[1]), length = Long.parseLong(f[2]);
                return offset < 0 || length < 0 || offset + length > all.length ? null
                        : Arrays.copyOfRange(all, (int) offset, (int) (offset + length));
            }
        }
        return null;
    }

    // ---- search, book lists, error log, payment ----

    private String search(String q, int pageNo) {
        List<Object> hits = new ArrayList<>();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd"), time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<Document> docs = new ArrayList<>(documents.values());
        Collections.reverse(docs);
        for (Document d : docs) {
            int at = q.isEmpty() ? -1 : d.name.toLowerCase().indexOf(q.toLowerCase());
            if (at < 0) {
                continue;
            }
            String hl = escape(d.name.substring(0, at)) + "<font color=\"#ff0000\">" + escape(d.name.substring(at, at + q.length()))
                    + "</font>" + escape(d.name.substring(at + q.length()));
            BookList in = null;
            for (BookList b : bookLists.values()) {
                if (in == null && b.pCodes.contains(d.pCode)) {
                    in = b;
                }
            }
            List<Object> booklist = new ArrayList<>();
            if (in != null) {
                for (String code : in.pCodes) {
                    Document x = documents.get(code);
                    if (x != null && !x.pCode.equals(d.pCode) && booklist.size() < 3) {
                        booklist.add(json("pagecount", x.pages.size(), "docformat", x.format, "title", x.name, "doccode", x.pCode));
                    }
                }
            }
            Date uploaded = new Date(d.uploadTime * 1000);
            hits.add(json("thumburl", "", "title", d.name, "pagecount", String.valueOf(d.pages.size()), "uploaddate", day.format(uploaded),
                    "id", d.pCode, "docformat", d.format, "p_id", d.pId, "viewnum", String.valueOf(d.views), "hltitle", hl, "vip", "0",
                    "uploadtime", time.format(uploaded), "nickname", ownerName(d.ownerId), "booklist", booklist,
                    "bookid", in == null ? "" : in.id));
        }
        return gson.toJson(slice(hits, pageNo - 1, 10));
    }

    private Object index(String act, Map<String, String> p) {
        switch (act) {
            case "error_log":
                errorLogs.add(p.getOrDefault("content", ""));
                return toJson("result", 0);
            case "select_book_list": {
                String title = p.getOrDefault("title", "");
                List<Object> list = new ArrayList<>();
                for (BookList b : bookLists.values()) {
                    if (b.title.contains(title)) {
                        list.add(json("book_id", b.id, "title", b.title, "image", b.pCodes.isEmpty() ? "" : b.pCodes.get(0) + ".png",
                                "create_time", String.valueOf(b.createTime), "description", b.description, "nick_name", ownerName(b.memberId),
                                "face", "", "password", b.password.isEmpty() ? "" : "1", "docnum", b.pCodes.size(), "selected_state", 0,
                                "collect_num", 0, "member_id", b.memberId));
                    }
                }
                return gson.toJson(slice(list, page(p.get("curpage"), 1) - 1, 10));
            }
            case "book_detail_top":
            case "book_detail": {
                BookList b = bookLists.get(p.getOrDefault("book_id", ""));
                String given = p.getOrDefault("password", "");
                if (b == null || !b.password.isEmpty() && !b.password.equals(given)) {
                    if (act.equals("book_detail")) {
                        return "[]";
                    }
                    return b == null ? toJson("result", 1) : toJson("result", 0, "msg", given.isEmpty() ? "请输入密码" : "密码错误");
                }
                if (act.equals("book_detail_top")) {
                    return toJson("result", 1, "title", b.title, "description", b.description, "member_id", b.memberId,
                            "password", b.password, "create_time", String.valueOf(b.createTime),
                            "check_time", String.valueOf(b.createTime), "check_state", "1", "check_update_time", String.valueOf(b.createTime),
                            "image", "", "collect_num", "0", "nick_name", ownerName(b.memberId), "login_name", b.memberId, "face", "",
                            "classify", "");
                }
                List<Object> docs = new ArrayList<>();
                for (String code : b.pCodes) {
                    Document d = documents.get(code);
                    if (d != null) {
                        docs.add(json("pngpath", d.pCode + ".png", "p_name", d.name, "p_pagecount", String.valueOf(d.pages.size()),
                                "p_code", d.pCode, "p_id", d.pId, "p_doc_format", d.format, "nick_name", ownerName(d.ownerId),
                                "p_upload_time", String.valueOf(d.uploadTime), "p_view_num", String.valueOf(d.views)));
                    }
                }
                return gson.toJson(docs);
            }
        }
        return null;
    }

    private Object pay(String act, Map<String, String> p, Member user) {
        switch (act) {
            case "client_pay_scene":
                return toJson("result", 1, "vip_pay_data", VIP_PACKAGES,
                        "vip_right_data", Arrays.asList(json("imgurl", "", "title", "免费下载", "sub_title", "VIP文档", "desc", "VIP可下载全部文档"),
                                json("imgurl", "", "title", "云盘扩容", "sub_title", "10G", "desc", "云盘空间扩大到10G")));
            case "get_pay_qrcode": {
                // an unpaid order for the package chosen, and the signed request WeChat is asked to pay it with
                int choice = page(p.get("choose_type"), -1);
                if (user == null || choice < 0 || choice >= VIP_PACKAGES.size()) {
                    return toJson("result", 2, "message", user == null ? "请先登录" : "套餐不存在");
                }
                Map<String, Object> chosen = VIP_PACKAGES.get(choice);
                // The prepay id is made up locally instead of being obtained from WeChat Pay's
                // order API. A WeChat client therefore has no real order to pay against it.
                String orderNo = "VIP" + nextId++, prepayId = "wx" + randomHex(14);
                System.out.println("Order " + orderNo + " of user " + user.id + ": " + chosen.get("time_num") + " VIP, "
                        + chosen.get("present_price") + " yuan, unpaid, prepay id " + prepayId);
                Map<String, Object> req = json("appid", WX_APP_ID, "partnerid", WX_PARTNER_ID, "prepayid", prepayId,
                        "noncestr", randomHex(16), "timestamp", String.valueOf(now()), "package", "Sign=WXPay");
                StringBuilder signed = new StringBuilder();
                for (Map.Entry<String, Object> e : new TreeMap<>(req).entrySet()) {
                    signed.append(e.getKey()).append('=').append(e.getValue()).append('&');
                }
                // The signature follows WeChat Pay's MD5 form: keys in sorted order, joined as
                // key=value&, then key=... appended, and the digest uppercased. Here the key is
                // payKey, which is random for each server instance, not a merchant API key. WeChat
                // would reject this signature.
                req.put("sign", md5((signed + "key=" + payKey).getBytes(StandardCharsets.UTF_8)).toUpperCase());
                req.put("result", 1);
                return gson.toJson(req);
            }
        }
        return null;
    }

    // ---- annotations ----

    private String annotate(String action, Map<String, String> p, Member m) {
        if (m == null) {
            return toJson("result", 0, "msg", "tokenid无效", "message", "tokenid无效");
        }
        String key = (m.loggedIn ? m.id : "guest" + System.identityHashCode(m)) + "|" + p.getOrDefault("pcode", "");
        Map<String, Annotation> marks = annotations.computeIfAbsent(key, k -> new LinkedHashMap<>());
        String page = p.getOrDefault("page", "");
        if (action.equals("get")) {
            List<Object> data = new ArrayList<>();
            for (Annotation a : marks.values()) {
                if (a.page.equals(page)) {
                    data.add(json("uuid", a.uuid, "page", a.page, "content", a.content));
                }
            }
            return toJson("result", 1, "data", data);
        }
        String uuid = p.getOrDefault("uuid", "");
        if (uuid.isEmpty() || action.equals("delete") && marks.remove(uuid) == null) {
            return toJson("result", 0, "msg", "批注不存在", "message", "批注不存在");
        }
        if (action.equals("add") || action.equals("update")) {
            Annotation a = new Annotation();
            a.uuid = uuid;
            a.page = page;
            a.content = p.getOrDefault("content", "");
            marks.put(uuid, a);
        }
        annotateTimes.put(key, now());
        return toJson("result", 1, "msg", "操作成功", "message", "操作成功");
    }

    // ---- helpers ----

    private Member newMember(String unionId, String nickname) {
        Member m = new Member();
        m.id = String.valueOf(nextId++);
        m.unionId = unionId;
        m.openId = "";
        m.nickname = nickname;
        m.loggedIn = true;
        members.put(m.id, m);
        return m;
    }

    private Member guest() {
        Member g = new Member();
        g.id = "0";
        return g;
    }

    private String newToken(Member m) {
        String token = randomHex(16);
        tokens.put(token, m);
        return token;
    }

    private String ownerName(String memberId) {
        Member m = members.get(memberId);
        return m == null ? "" : m.nickname;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static int page(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static List<Object> slice(List<Object> list, int page, int size) {
        int from = Math.max(0, page) * size;
        return from >= list.size() ? new ArrayList<>() : list.subList(from, Math.min(list.size(), from + size));
    }

    private static Map<String, Object> json(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /** The JSON object text of the given key-value pairs. */
    private String toJson(Object... kv) {
        return gson.toJson(json(kv));
    }

    private static String pack(String text) {
        return new String(Base64Util.encode(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String unpack(String text) throws Exception {
        return new String(Base64Util.decode(text), StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return s;
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Query (with a docbox value unpacked into its fields), then a form or multipart body. Values
     * in the query keep a literal '+', since the app joins some queries by hand.
     */
    private void readParams(HttpExchange ex, Map<String, String> p, Map<String, byte[]> files) throws Exception {
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), "UTF-8");
                if (name.equals("docbox")) {
                    for (String field : unpack(value).split("&")) {
                        int at = field.indexOf('=');
                        if (at > 0) {
                            p.put(field.substring(0, at), field.substring(at + 1));
                        }
                    }
                } else {
                    p.put(name, value);
                }
            }
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null) {
            return;
        }
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        boolean broken = false;
        try {
            for (int n; (n = in.read(buf)) != -1; ) {
                body.write(buf, 0, n);
            }
        } catch (IOException e) {
            broken = true;
        }
        byte[] all = body.toByteArray();
        if (type.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : new String(all, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        } else if (type.startsWith("multipart/")) {
            byte[] boundary = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.US_ASCII);
            byte[] data = new byte[all.length + 2];
            data[0] = '\r';
            data[1] = '\n';
            System.arraycopy(all, 0, data, 2, all.length);
            int at = indexOf(data, boundary, 0);
            while (at >= 0) {
                int head = at + boundary.length + 2;
                int start = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), head);
                if (start < 0) {
                    break;
                }
                String headers = new String(data, head, start - head, StandardCharsets.UTF_8);
                int end = indexOf(data, boundary, start + 4);
                String name = attribute(headers, "name");
                if (headers.contains("filename=")) {
                    byte[] content = Arrays.copyOfRange(data, start + 4, end < 0 ? data.length : end);
                    if (end < 0 && broken) {
                        partialUploads.put(p.getOrDefault("md5", "").toLowerCase(), content);
                    } else {
                        files.put(name, content);
                    }
                } else if (end >= 0) {
                    p.put(name, new String(data, start + 4, end - start - 4, StandardCharsets.UTF_8));
                }
                at = end;
            }
        }
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        return at < 0 ? "" : headers.substring(at + name.length() + 3, headers.indexOf('"', at + name.length() + 3));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
