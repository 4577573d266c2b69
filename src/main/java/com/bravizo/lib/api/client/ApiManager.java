/*
 * Builds three Retrofit services at construction and exposes one method per server action, each
 * assembling a URL and a parameter map, mostly keyed by the current user's token from
 * Doc88Application. The main service's OkHttp client appends api, client and version query
 * parameters. The docbox service's client folds every query and form parameter into one Base64
 * "docbox" query parameter. Calls are subscribed on the io scheduler and delivered on the Android
 * main thread through ApiCallback or ApiObserver. The services are static fields that stay null
 * until the first ApiManager is constructed. createUploadCall bypasses Retrofit and hands a
 * prepared upload to the application's own OkHttp helper.
 */
package com.bravizo.lib.api.client;

import com.bravizo.doc88lib.util.FileMd5Utils;
import com.bravizo.doc88lib.util.Base64Util;
import com.bravizo.lib.api.DocUploadApi;
import com.bravizo.lib.api.DocApi;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.model.db.DownloadTask;
import com.bravizo.lib.model.db.DocumentRecord2;
import com.bravizo.reader.util.http.HttpManager;
import com.bravizo.reader.util.http.ResultCallback;
import com.bravizo.reader.util.http.Params;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSource;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiManager {
    /**
     * Filled lazily by getInstance. The constructor is public, so any extra instance runs
     * initRetrofit again and reassigns the three static services that all callers share.
     */
    public static ApiManager instance;
    private static final String API_BASE_PATH = "https://api.reader-service.example/api/";
    private static final String API_PHP_PATH = "api.php";
    private static final String INDEX_PHP_PATH = "index2.0.php";
    private static final String CLIENT_API_PATH = "client_api2.php";
    private static final String UPLOAD_BASE_URL = "https://upload.reader-service.example/";
    private static final String BOX_API_PATH = "boxapi.php?";
    private static final String BOX_API2_PATH = "boxapi2.php?";
    public static final String CONTACT_URL = "https://api.reader-service.example/api/wx_client_center.php?state=contact";
    public static final String USER_AGREEMENT_URL = "http://www.reading-portal.example/index.php?act=H5_user_Agreement";
    public static final String PRIVACY_POLICY_URL = "https://www.reading-portal.example/index.php?act=app_privacy_protection";
    public static final String PRIVACY_PROTECTION_URL = "https://www.reading-portal.example/index.php?act=app_privacy_protection";
    private static final String DOC_PHP_PATH = "doc.php";
    private static final String PAYMENT_BASE_URL = "https://api.reader-service.example/payment/";
    private static final String DOCER_PAY_PATH = "DocerPay.php?";
    public static final String API_BASE_URL = "https://api.reader-service.example/";
    public static final String VIP_OPEN_URL = API_BASE_URL + "api/client_api2.php?act=vip_open&token=";
    /**
     * The URL holds literal TOKENID and PCODE markers in its query; nothing in this class
     * substitutes them.
     */
    public static final String WX_PAY_URL = "https://api.reader-service.example//api/client_api2.php?act=wx_pay&token=TOKENID&product=download&p_code=PCODE&tdsourcetag=s_pcti_0O0OOOOO0OOO0000";
    public static final String PNG_BASE_URL = "https://png.reader-site.example/";
    private final static String ENCODED_CONSTANT = "f5ccMAc_Su2oIfuZqU37pfwKcuqChJPQPaU0b5H3OYUSBcQ-0Jj8R5bm5NB4pKMsLKxQFGB_cbtnrlezGfsVPSehrUYCO6QXYToNAUA";
    public static final String DOC_BOOK_URL_PREFIX = "https://www.reader-site.example/b-";

    /**
     * Uses the same interface and base URL as docBoxService; the two differ only in which OkHttp
     * client, and therefore which interceptor, they send through.
     */
    public static DocApi mApiService;
    public static DocApi docBoxService;
    /**
     * Built on the same interceptor-equipped client as mApiService but rooted at the upload host,
     * and used only for multipart document uploads.
     */
    public static DocUploadApi uploadService;

    /**
     * The first call constructs the manager, which builds every Retrofit service. Until then
     * mApiService, docBoxService and uploadService are null.
     */
    public static ApiManager getInstance() {
        if (instance == null) {
            instance = new ApiManager();
        }
        return instance;
    }

    public ApiManager() {
        initRetrofit();
    }

    /**
     * Produces the same shape the docbox interceptor gives a request, a single Base64 "docbox"
     * value. Here only "act=vip_page" is encoded, with no api, client or version fields, because
     * this string is a page URL and never passes through an interceptor.
     */
    public static String getVipPageUrl() {
        return API_BASE_PATH + BOX_API2_PATH + "docbox="
                + new String(Base64Util.encode("act=vip_page".getBytes()));
    }

    /**
     * The token and macId are concatenated without URL encoding. Calling readPublisher on the
     * result of getCurrentUser means a null current user throws here.
     */
    public static String getServerNotifyUrl(String macId) {
        return API_BASE_PATH + CLIENT_API_PATH + "?act=server_notify&token="
                + Doc88Application.getCurrentUser().readPublisher() + "&macid=" + macId + "&version="
                + Doc88Application.VERSIONNAME;
    }

    /**
     * Configures two OkHttp client builders, one plain and one docbox, each with its own rewriting
     * interceptor followed by the shared HttpManager.SERVER_SETTING, and 10-second timeouts. It
     * then creates one Retrofit service per base URL.
     */
    private void initRetrofit() {
        //用于添加通用参数
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        OkHttpClient.Builder clientDocBox = new OkHttpClient.Builder();
        client.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // Rewrites every request sent through mApiService or uploadService. The scheme and
                // host are set back to their own values, and the three common parameters are
                // appended to whatever query the request already has.
                Request originalRequest = chain.request();
                //通用参数api,client
                HttpUrl.Builder builder = originalRequest.url().newBuilder()
                        .scheme(originalRequest.url().scheme())
                        .host(originalRequest.url().host())
                        .addQueryParameter("api", "json")
                        .addQueryParameter("client", Doc88Application.CLIENTTYPE)
                        .addQueryParameter("version", "" + Doc88Application.VERSIONCODE);
                // addQueryParameter appends rather than replaces. A request that already carries
                // version, as reportErrorLog's does, leaves with that name twice.
                Request request = originalRequest.newBuilder()
                        .method(originalRequest.method(), originalRequest.body())
                        .url(builder.build())
                        .build();

                long t1 = System.nanoTime();
                Response response = null;
                try {
                    // A network failure is printed and then rethrown unchanged, so the Rx chain
                    // still receives the error through onError.
                    response = chain.proceed(request);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
                long t2 = System.nanoTime();

                long responseTime = TimeUnit.NANOSECONDS.toMillis(t2 - t1);
                Headers headers = response.headers();
                // 读取完整响应体到缓冲区
                BufferedSource source = response.body().source();
                // Requesting Long.MAX_VALUE bytes pulls the whole body into the source's buffer
                // before returning. The data stays in the source, so the converter downstream
                // still reads the complete body, but large responses sit fully in memory at this
                // point.
                source.request(Long.MAX_VALUE);
                Buffer buffer = source.buffer();
                return response;
            }
        });
        clientDocBox.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();
                // Collects every parameter into one map. Form fields are added first, then URL
                // query parameters, which replace a form field of the same name, then api, client
                // and version, which replace anything before them.
                HashMap<String, String> map = new HashMap<>();
                boolean isContinue = false;
                if ("POST".equalsIgnoreCase(originalRequest.method())) {
                    // post
                    if (originalRequest.body() != null && originalRequest.body() instanceof FormBody) {
                        FormBody oldBody = (FormBody) originalRequest.body();
                        for (int i = 0; i < oldBody.size(); i++) {
                            map.put(oldBody.name(i), oldBody.value(i));
                        }
                    } else {
                        isContinue = true;
                    }
                }
                // get
                Set<String> names = originalRequest.url().queryParameterNames();
                for (String name : names) {
                    map.put(name, originalRequest.url().queryParameter(name));
                }
                map.put("api", "json");
                map.put("client", Doc88Application.CLIENTTYPE);
                map.put("version", "" + Doc88Application.VERSIONCODE);
                StringBuffer sb = new StringBuffer();
                // The HashMap gives no fixed order, so pairs appear in any order. Values are
                // joined raw, without percent-encoding. For act=get_list, token=T, id=5 plus the
                // three common fields, the result is something like
                // "id=5&act=get_list&token=T&api=json&...".
                for (String key : map.keySet()) {
                    if (sb.length() > 0) {
                        sb.append("&");
                    }
                    sb.append(key + "=" + map.get(key));
                }
                // 所有参数编码后放入 docbox 参数
                HttpUrl.Builder builder = originalRequest.url().newBuilder();
                // Strips every original query parameter, so the outgoing URL carries only docbox.
                // For example, boxapi2.php?act=get_list&token=T becomes boxapi2.php?docbox=<Base64
                // of the joined string>.
                for (String name : names) {
                    builder.removeAllQueryParameters(name);
                }
                builder.scheme(originalRequest.url().scheme()).host(originalRequest.url().host())
                        .addQueryParameter("docbox", new String(Base64Util.encode(sb.toString().getBytes())));
                Request request;
                // Request.newBuilder already copies the original method and body, so both branches
                // send the same method and body. In the FormBody case the fields therefore travel
                // both inside docbox and in the form body.
                if (isContinue) {
                    request = originalRequest.newBuilder()
                            .method(originalRequest.method(), originalRequest.body())
                            .url(builder.build())
                            .build();
                } else {
                    request = originalRequest.newBuilder().url(builder.build()).build();
                }
                long t1 = System.nanoTime();
                Response response = null;
                try {
                    response = chain.proceed(request);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
                long t2 = System.nanoTime();
                long responseTime = TimeUnit.NANOSECONDS.toMillis(t2 - t1);
                Headers headers = response.headers();
                BufferedSource source = response.body().source();
                source.request(Long.MAX_VALUE);
                Buffer buffer = source.buffer();
                return response;
            }
        });


        // OkHttp runs application interceptors in the order they are added. SERVER_SETTING
        // therefore sees the request only after the api/client/version or docbox rewriting above.
        client.addInterceptor(HttpManager.SERVER_SETTING);
        clientDocBox.addInterceptor(HttpManager.SERVER_SETTING);

        //设置请求超时时间
        client.connectTimeout(10, TimeUnit.SECONDS);
        client.readTimeout(10, TimeUnit.SECONDS);
        client.writeTimeout(10, TimeUnit.SECONDS);

        clientDocBox.connectTimeout(10, TimeUnit.SECONDS);
        clientDocBox.readTimeout(10, TimeUnit.SECONDS);
        clientDocBox.writeTimeout(10, TimeUnit.SECONDS);

        // ScalarsConverterFactory comes before Gson, so a String response type is returned as raw
        // text. Gson only handles the other types. The RxJava2 adapter subscribes calls on
        // Schedulers.io by default.
        Retrofit.Builder retrofit = new Retrofit.Builder();
        //baseUrl应以/结尾
        retrofit.baseUrl(API_BASE_URL + "api/")
                .client(client.build())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()));
        mApiService = retrofit.build().create(DocApi.class);

        Retrofit.Builder retrofitUpload = new Retrofit.Builder();
        // Uses a second build of the same client builder, so upload requests carry the api, client
        // and version query parameters too.
        retrofitUpload.baseUrl(UPLOAD_BASE_URL)
                .client(client.build())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()));
        uploadService = retrofitUpload.build().create(DocUploadApi.class);

        Retrofit.Builder retrofitBox = new Retrofit.Builder();
        //baseUrl应以/结尾
        retrofitBox.baseUrl(API_BASE_URL + "api/")
                .client(clientDocBox.build())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()));
        docBoxService = retrofitBox.build().create(DocApi.class);
    }


    /**
     * The overload is chosen by the subscriber's static type. ApiCallback picks this one and
     * ApiObserver picks the other get. Both go through mApiService with the appended common
     * parameters.
     */
    public void get(String url, HashMap<String, String> params, ApiCallback<String> subscriber) {
        mApiService.obget(url, params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * queryparams must not be null, because size() is called on it directly. Most callers pass an
     * empty formparams map and put everything into the query.
     */
    public void post(String url, HashMap<String, String> queryparams, HashMap<String, String> formparams, ApiCallback<String> subscriber) {
        StringBuilder sb = new StringBuilder();
        sb.append(url);
        if (queryparams.size() > 0) {
            sb.append("?");
        }
        for (String key : queryparams.keySet()) {
            sb.append(key).append("=").append(queryparams.get(key));
            sb.append("&");
        }
        if (queryparams.size() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        mApiService.Obpost(url, queryparams, formparams)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * Sends through docBoxService, so the url's own query and queryparams reach the server only
     * inside the Base64 docbox value.
     */
    public void getDocBox(String url, HashMap<String, String> queryparams, ApiCallback<String> subscriber) {
        docBoxService.obget(url, queryparams)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    public void postDocBox(String url, HashMap<String, String> queryparams, HashMap<String, String> formparams, ApiCallback<String> subscriber) {
        docBoxService.Obpost(url, queryparams, formparams)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * The multipart upload path. The part is sent through uploadService, whose client still
     * appends api, client and version to the URL.
     */
    public void post(String url, HashMap<String, String> queryparams, MultipartBody.Part file, ApiObserver<String> subscriber) {
        uploadService.uploadDoc(url, queryparams, file)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }


    public void get(String url, HashMap<String, String> params, ApiObserver<String> subscriber) {
        mApiService.obget(url, params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }


    /**
     * The same start5 call as doStart, but with an empty token. It is used when no login token is
     * available yet.
     */
    public void doStartBeforeWxLogin(String deviceId, ApiCallback<String> call) {
        String url = API_BASE_PATH + CLIENT_API_PATH + "?act=start5";
        HashMap<String, String> map = new HashMap<>();
        map.put("macid", deviceId);
        map.put("token", "");
        map.put("version", Doc88Application.VERSIONCODE + "");
        map.put("if_check_remote_login", "1");
        map.put("client", Doc88Application.CLIENTTYPE);
        getDocBox(url, map, call);
    }

    /**
     * A null token from readPublisher is replaced with an empty string, so the token parameter is
     * always present. getCurrentUser itself must not return null.
     */
    public void doStart(String deviceId, ApiCallback<String> call) {
        String url = API_BASE_PATH + CLIENT_API_PATH + "?act=start5";
        HashMap<String, String> map = new HashMap<>();
        map.put("macid", deviceId);
        DocumentRecord2 userLogin = Doc88Application.getCurrentUser();
        String token = (userLogin.readPublisher() != null
                ? userLogin.readPublisher() : "");
        map.put("token", token);
        map.put("version", Doc88Application.VERSIONCODE + "");

        map.put("if_check_remote_login", "1");
        map.put("client", Doc88Application.CLIENTTYPE);
        getDocBox(url, map, call);
    }

    /**
     * This and the box methods below share one pattern. They put act in the URL and token plus
     * arguments in the map, then send through getDocBox, so all of them arrive folded into the
     * docbox value.
     */
    public void getBoxFiles(String bookTypeId, ApiCallback<String> call) {
        String url = API_BASE_PATH + BOX_API2_PATH + "act=get_list";
        HashMap<String, String> map = new HashMap<>();
        map.put("token", Doc88Application.getCurrentUser().readPublisher());
        map.put("id", bookTypeId);
        getDocBox(url, map, call);
    }

    public void getBoxDirs(String parentId, ApiCallback<String> call) {
        String url = API_BASE_PATH + BOX_API2_PATH + "act=get_floder_list";
        HashMap<String, String> map = new HashMap<>();
        map.put("token", Doc88Application.getCurrentUser().readPublisher());
        map.put("id", parentId);
        getDocBox(url, map, call);
    }

    /*
     * 文件夹复制确认 */
    public void confirmBoxCopy(String targetId, String idList, ApiCallback<String> call) {
        String url = API_BASE_PATH + BOX_API2_PATH + "act=get_copy_confirm";
        HashMap<String, String> map = new HashMap<>();
        map.put("token", Doc88Application.getCurrentUser().readPublisher());
        map.put("target_id", targetId);
        map.put("idList", idList);
        getDocBox(url, map, call);
    }

    /*
     * 文件夹移动确认 */
    public void confirmBoxMove(String targetId, String idList, ApiCallback<String> call) {
        String url = API_BASE_PATH + BOX_API2_PATH + "act=get_move_confirm";
        HashMap<String, String> map = new HashMap<>();
        map.put("token", Doc88Application.getCurrentUser().readPublisher());
        map.put("target_id", targetId);
        map.put("idList", idList);
        getDocBox(url, map, call);
    }

    /*
     * 获取空间容量上限数据*/
    public void getDiskCapacity(ApiCallback<String> call) {
        String url = API_BASE_PATH + BOX_API2_PATH + "act=get_disk_capacity";
        HashMap<String, String> map = new HashMap<>();
        map.put("token", Doc88Application.getCurrentUser().readPublisher());
        getDocBox(url, map, call);
    }

    /*
     * 补录文件入口 */
    public void insertBoxFile(String title, String pCode, String format, String parentId, String sizeExt, ApiCallback<String> call) {
        String url = API_BASE_PATH + BOX_API2_PATH + "act=insert";
        HashMap<String, String> map = new HashMap<>();
        map.put("token", Doc88Application.getCurrentUser().readPublisher());
        map.put("type", "2");
        map.put("name", title);
        map.put("p_code", pCode);
        map.put("format", format);
        map.put("parent_id", parentId);
        map.put("size", sizeExt);
        getDocBox(url, map, call);
    }

    public void insertBoxDir(String title, String parentId, ApiCallback<String> call) {
        String url = API_BASE_PATH + BOX_API2_PATH + "act=insert";
        HashMap<String, String> map = new HashMap<>();
        map.put("token", Doc88Application.getCurrentUser().readPublisher());
        map.put("type", "1");
        map.put("name", title);
        map.put("parent_id", parentId);
        getDocBox(url, map, call);
    }


    /*
     * 文件或文件夹删除 */
    public void deleteBoxFile(String id, ApiCallback<String> call) {
        String url = API_BASE_PATH + BOX_API2_PATH + "act=delete_box";
        HashMap<String, String> map = new HashMap<>();
        map.put("token", Doc88Application.getCurrentUser().readPublisher());
        map.put("id", id);
        getDocBox(url, map, call);
    }

    /*
     * 文件或文件夹重命名 */
    public void updateBoxFile(String id, String title, String type, ApiCallback<String> call) {
        String url = API_BASE_PATH + BOX_API2_PATH + "act=update_box";
        HashMap<String, String> map = new HashMap<>();
        map.put("token", Doc88Application.getCurrentUser().readPublisher());
        map.put("id", id);
        map.put("name", title);
        map.put("type", type);
        getDocBox(url, map, call);
    }

    /*
     * 用户购买文档列表(我的购买文档列表)*/
    public void getUserBuyList(int page, ApiCallback<String> call) {
        String url = API_BASE_PATH + BOX_API2_PATH + "act=user_buy";
        HashMap<String, String> map = new HashMap<>();
        map.put("token", Doc88Application.getCurrentUser().readPublisher());
        map.put("page", page + "");
        getDocBox(url, map, call);
    }

    /*
     * 获取回收站列表 */
    public void getRecycleList(int page, ApiCallback<String> call) {
        String url = API_BASE_PATH + BOX_API2_PATH + "act=get_recycle";
        HashMap<String, String> map = new HashMap<>();
        map.put("token", Doc88Application.getCurrentUser().readPublisher());
        map.put("page", page + "");
        getDocBox(url, map, call);
    }

    /*
     * 回收站-恢复被删除文件 */
    public void restoreRecycleBox(String id, ApiCallback<String> call) {
        String url = API_BASE_PATH + BOX_API2_PATH + "act=get_recycle_back";
        HashMap<String, String> map = new HashMap<>();
        map.put("token", Doc88Application.getCurrentUser().readPublisher());
        map.put("id", id);
        getDocBox(url, map, call);
    }

    /*
     * 回收站中彻底删除文件及其子项目 */
    public void deleteRecycleBox(String id, ApiCallback<String> call) {
        String url = API_BASE_PATH + BOX_API2_PATH + "act=get_recycle_delete";
        HashMap<String, String> map = new HashMap<>();
        map.put("token", Doc88Application.getCurrentUser().readPublisher());
        map.put("id", id);
        getDocBox(url, map, call);
    }

    /**
     * 获得上传key
     */
    public void getUploadKey(ApiCallback<String> call) {
        // Goes through the plain service rather than the docbox one, so token travels as an
        // ordinary query parameter. The returned key is what uploadDoc, uploadDocCheck and
        // createUploadCall expect as uploadKey.
        String url = API_BASE_PATH + CLIENT_API_PATH + "?act=get_upload_key";
        HashMap<String, String> map = new HashMap<>();
        map.put("token", Doc88Application.getCurrentUser().readPublisher());
        get(url, map, call);
    }

    /**
     * 上传文档
     */
    public void uploadDoc(final File file, String uploadKey, boolean isUploadCheck, final ApiObserver<String> call) {
        // The file name is concatenated unencoded into the absolute upload URL, with ce fixed at
        // 0. uploadDocCheck builds the same URL with ce=1.
        String url = UPLOAD_BASE_URL + "u.do?" +
                "cc=" + "3EAE1C3080C0C67104F0490CBAF0C018" +
                "&v=" + "1" +
                "&uk=" + "EB0B7357E87AD1FA99761D3830005E10" +
                "&ce=" + 0 +
                "&fn=" + file.getName() +
                "&clientType=" + Doc88Application.CLIENTTYPE;
        // The progress body and part are built whether or not they are used. Only the
        // isUploadCheck branch actually sends the file contents.
        ProgressRequestBody requestBody = new ProgressRequestBody(file, call);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), requestBody);
        HashMap<String, String> map = new HashMap<>();
        map.put("token", Doc88Application.getCurrentUser().readPublisher());
        map.put("uploadkey", uploadKey);
        String md5 = null;
        try {
            // If reading the file fails, md5 stays null and is still put into the map. Unlike
            // createUploadCall, the request goes ahead.
            md5 = FileMd5Utils.getFileMD5String(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        map.put("md5", md5);
        map.put("clientFileSize", String.valueOf(file.length()));
        // When true, the file is posted as multipart through uploadService. When false, only the
        // parameters are sent as a GET through mApiService, which resolves to the ApiObserver
        // overload of get.
        if (isUploadCheck) {
            post(url, map, part, call);
        } else {
            get(url, map, call);
        }
    }

    /**
     * Sends the same parameters as uploadDoc but with ce=1 and no file body, as a plain GET
     * through the ApiCallback overload.
     */
    public void uploadDocCheck(final File file, String uploadKey, final ApiCallback<String> call) {
        String url = UPLOAD_BASE_URL + "u.do?" +
                "cc=" + "3EAE1C3080C0C67104F0490CBAF0C018" +
                "&v=" + "1" +
                "&uk=" + "EB0B7357E87AD1FA99761D3830005E10" +
                "&ce=" + 1 +
                "&fn=" + file.getName() +
                "&clientType=" + Doc88Application.CLIENTTYPE;
        HashMap<String, String> map = new HashMap<>();
        map.put("token", Doc88Application.getCurrentUser().readPublisher());
        map.put("uploadkey", uploadKey);
        String md5 = null;
        try {
            md5 = FileMd5Utils.getFileMD5String(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        map.put("md5", md5);
        map.put("clientFileSize", String.valueOf(file.length()));
        get(url, map, call);
    }

    /**
     * Builds the upload outside Retrofit. It adds api, client and version itself because no
     * interceptor from initRetrofit applies to this path. It returns null when the MD5 cannot be
     * computed.
     */
    public static Call createUploadCall(DownloadTask task, String uploadKey, boolean async, ResultCallback<String> resultCallback) {
        // task.getRemoteUrl is used as a local file path here, and the MD5 and size are read from
        // that file.
        File file = new File(task.getRemoteUrl());
        Params params = new Params();
        params.addBodyParameter("cc", "3EAE1C3080C0C67104F0490CBAF0C018");
        params.addBodyParameter("v", "1");
        params.addBodyParameter("uk", "EB0B7357E87AD1FA99761D3830005E10");
        params.addBodyParameter("ce", "0");
        params.addBodyParameter("fn", file.getName());
        params.addBodyParameter("clientType", Doc88Application.CLIENTTYPE);
        params.addBodyParameter("token", Doc88Application.getCurrentUser().readPublisher());
        params.addBodyParameter("uploadkey", uploadKey);
        String md5 = null;
        try {
            md5 = FileMd5Utils.getFileMD5String(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (md5 == null) {
            return null;
        }
        params.addBodyParameter("md5", md5);
        params.addBodyParameter("clientFileSize", String.valueOf(file.length()));
        params.addBodyParameter("api", "json");
        params.addBodyParameter("client", Doc88Application.CLIENTTYPE);
        params.addBodyParameter("version", Doc88Application.VERSIONCODE + "");


        StringBuffer sb = new StringBuffer();
        // Joins the parameters in the order Params returns them, skipping entries with a null name
        // and writing a null value as an empty string. Values are not percent-encoded.
        for (Params.Param p : params.getParams()) {
            if (p.getName() == null) {
                continue;
            }
            if (sb.length() != 0) {
                sb.append("&");
            }
            if (p.getValue() != null) {
                sb.append(p.getName()).append("=").append((String) p.getValue());
            } else {
                sb.append(p.getName()).append("=").append("");
            }
        }

        Call call = null;
        // In async mode the whole parameter set is stored on the task as its sourceUrl query
        // string before enqueueUpload. In sync mode the same params are posted as a body to u.do
        // through postForCall.
        if (async) {
            task.setSourceUrl(UPLOAD_BASE_URL + "u.do?" + sb);
            call = Doc88Application.getOkHttpUtils().enqueueUpload(task, resultCallback);
        } else {
            call = Doc88Application.getOkHttpUtils().postForCall(UPLOAD_BASE_URL + "u.do", params, resultCallback);
        }
        return call;
    }


    //获取微信 access_token
    public void getWxAccessToken(String code, final ApiCallback<String> subscriber) {
        // The absolute OAuth URL replaces the Retrofit base. Because the call goes through
        // mApiService, the interceptor still appends api, client and version to it.
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid="
                + Doc88Application.appId + "&secret="
                + Doc88Application.appSecret + "&code="
                + code + "&grant_type=authorization_code";
        get(url, new HashMap<String, String>(), subscriber);
    }

    public void getWxUserInfo(String opendId, String accessToken, final ApiCallback<String> subscriber) {
        String url = "https://api.weixin.qq.com/sns/userinfo?access_token="
                + accessToken + "&openid=" + opendId;
        get(url, new HashMap<String, String>(), subscriber);
    }

    public void wxLogin(String wx_info_json, String deviceId, final ApiCallback<String> subscriber) {
        // wxinfo carries the raw JSON string. Like the other docbox calls, it is Base64-encoded
        // into docbox together with everything else in the map.
        String url = API_BASE_URL + "api/" + BOX_API_PATH + "act=wx_login";
        HashMap<String, String> map = new HashMap<>();
        map.put("wxinfo", wx_info_json);
        map.put("version", Doc88Application.VERSIONCODE + "");
        map.put("clientType", Doc88Application.CLIENTTYPE + "");
        map.put("uuid", deviceId);
        map.put("token", Doc88Application.getCurrentUser().readPublisher());
        getDocBox(url, map, subscriber);
    }

    /**
     * 获取配置信息
     */
    public void getConfigJson(final ApiCallback<String> subscriber) {
        String url = API_BASE_URL + "api/" + CLIENT_API_PATH + "?act=get_config_json";
        HashMap<String, String> map = new HashMap<>();
        map.put("token", Doc88Application.getCurrentUser().readPublisher());
        map.put("version", Doc88Application.VERSIONCODE + "");
        map.put("client", Doc88Application.CLIENTTYPE);
        getDocBox(url, map, subscriber);
    }

    /**
     * code and password are added only when non-null, and the form map stays empty. getBookDetail
     * differs only in act.
     */
    public void getBookDetailTop(String bookId, String code, String password, final ApiCallback<String> subscriber) {
        String url = API_BASE_URL + "api/" + INDEX_PHP_PATH;
        HashMap<String, String> queryParamMap = new HashMap<>();
        queryParamMap.put("token", Doc88Application.getCurrentUser().readPublisher());
        queryParamMap.put("act", "book_detail_top");
        queryParamMap.put("book_id", bookId);
        if (code != null) {
            queryParamMap.put("code", code);
        }
        if (password != null) {
            queryParamMap.put("password", password);
        }
        HashMap<String, String> formParams = new HashMap<>();
        post(url, queryParamMap, formParams, subscriber);
    }

    public void getBookDetail(String bookId, String code, String password, final ApiCallback<String> subscriber) {
        String url = API_BASE_URL + "api/" + INDEX_PHP_PATH;
        HashMap<String, String> queryParamMap = new HashMap<>();
        queryParamMap.put("token", Doc88Application.getCurrentUser().readPublisher());
        queryParamMap.put("act", "book_detail");
        queryParamMap.put("book_id", bookId);
        if (code != null) {
            queryParamMap.put("code", code);
        }
        if (password != null) {
            queryParamMap.put("password", password);
        }
        HashMap<String, String> formParams = new HashMap<>();
        post(url, queryParamMap, formParams, subscriber);
    }

    public void searchBooks(String searchKey, String page, ApiCallback<String> subscriber) {
        String url = null;
        try {
            // UTF-8 support is required on every Java platform, so the fallback branch with the
            // unencoded key is not reached in practice. Page and token are concatenated as they
            // are.
            url = API_BASE_URL + "search/ms.do?q=" + URLEncoder.encode(searchKey, "utf-8")
                    + "&m=1&p=" + page + "&clientType=" + Doc88Application.CLIENTTYPE + "&tokenId=" + Doc88Application.getCurrentUser().readPublisher();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            url = API_BASE_URL + "search/ms.do?q=" + searchKey
                    + "&m=1&p=" + page + "&clientType=" + Doc88Application.CLIENTTYPE + "&tokenId=" + Doc88Application.getCurrentUser().readPublisher();
        }
        HashMap<String, String> queryParamMap = new HashMap<>();
        HashMap<String, String> formParams = new HashMap<>();
        post(url, queryParamMap, formParams, subscriber);
    }

    /**
     * No token is sent. The title filter is added only when bookType is non-null.
     */
    public void selectBookList(String bookType, String curpage, ApiCallback<String> subscriber) {
        String url = API_BASE_URL + "api/" + INDEX_PHP_PATH;
        HashMap<String, String> queryParamMap = new HashMap<>();
        queryParamMap.put("act", "select_book_list");
        queryParamMap.put("curpage", curpage);
        if (bookType != null) {
            queryParamMap.put("title", bookType);
        }
        HashMap<String, String> formParams = new HashMap<>();
        post(url, queryParamMap, formParams, subscriber);
    }

    public void checkNewVersion(ApiCallback<String> subscriber) {
        String url = API_BASE_URL + "api/" + BOX_API_PATH + "act=check_new_version";
        HashMap<String, String> map = new HashMap<>();
        map.put("token", Doc88Application.getCurrentUser().readPublisher());
        map.put("old_version", Doc88Application.VERSIONCODE + "");
        getDocBox(url, map, subscriber);
    }

    public void getPayScene(ApiCallback<String> subscriber) {
        // The payment endpoints live under a separate path, reached by absolute URL through
        // mApiService. Their token parameter is named tokenId rather than token.
        String url = PAYMENT_BASE_URL + DOCER_PAY_PATH + "act=client_pay_scene";
        HashMap<String, String> queryParamMap = new HashMap<>();
        queryParamMap.put("tokenId", Doc88Application.getCurrentUser().readPublisher());
        queryParamMap.put("pay_type", "v");
        get(url, queryParamMap, subscriber);
    }

    public void getVipRightInfo(ApiCallback<String> subscriber) {
        String url = PAYMENT_BASE_URL + DOCER_PAY_PATH + "act=client_vip_right_info";
        HashMap<String, String> queryParamMap = new HashMap<>();
        queryParamMap.put("tokenId", Doc88Application.getCurrentUser().readPublisher());
        get(url, queryParamMap, subscriber);
    }

    public void getPayQrcode(ApiCallback<String> subscriber) {
        // Delegates with choiceType 0, which is sent as choose_type=0.
        getPayQrcode(0, subscriber);
    }

    public void getPayQrcode(int choiceType, ApiCallback<String> subscriber) {
        String url = PAYMENT_BASE_URL + DOCER_PAY_PATH + "act=get_pay_qrcode";
        HashMap<String, String> queryParamMap = new HashMap<>();
        queryParamMap.put("tokenId", Doc88Application.getCurrentUser().readPublisher());
        queryParamMap.put("pay_type", "v");
        queryParamMap.put("choose_type", choiceType + "");
        queryParamMap.put("from", "c");
        queryParamMap.put("payment", "wx");//微信支付

        get(url, queryParamMap, subscriber);
    }

    /**
     * Shares act=trade_no with getDownloadTradeNo. Product "vip30" here versus "download" plus
     * p_code there selects what the trade number is for.
     */
    public void getVipTradeNo(ApiCallback<String> subscriber) {
        String url = API_BASE_URL + "api/" + BOX_API2_PATH + "act=trade_no";
        HashMap<String, String> map = new HashMap<>();
        map.put("token", Doc88Application.getCurrentUser().readPublisher());
        map.put("product", "vip30");
        getDocBox(url, map, subscriber);
    }

    public void getDownloadTradeNo(String pCode, ApiCallback<String> subscriber) {
        String url = API_BASE_URL + "api/" + BOX_API2_PATH + "act=trade_no";
        HashMap<String, String> map = new HashMap<>();
        map.put("token", Doc88Application.getCurrentUser().readPublisher());
        map.put("product", "download");
        map.put("p_code", pCode);
        getDocBox(url, map, subscriber);
    }


    public void unifiedOrder(String outTradeNo, ApiCallback<String> subscriber) {
        String url = API_BASE_URL + "api/" + BOX_API2_PATH + "act=unifiedorder";
        HashMap<String, String> map = new HashMap<>();
        map.put("token", Doc88Application.getCurrentUser().readPublisher());
        map.put("out_trade_no", outTradeNo);
        getDocBox(url, map, subscriber);
    }

    public void checkPay(String outTradeNo, ApiCallback<String> subscriber) {
        // Uses boxapi.php rather than boxapi2.php, unlike unifiedOrder and the trade-number calls.
        String url = API_BASE_URL + "api/" + BOX_API_PATH + "act=pay_check";
        HashMap<String, String> map = new HashMap<>();
        map.put("token", Doc88Application.getCurrentUser().readPublisher());
        map.put("out_trade_no", outTradeNo);
        getDocBox(url, map, subscriber);
    }

    public void getFileConfirm(String pCode, ApiCallback<String> subscriber) {
        String url = API_BASE_URL + "api/" + BOX_API2_PATH + "act=get_file_confirm";
        HashMap<String, String> map = new HashMap<>();
        map.put("token", Doc88Application.getCurrentUser().readPublisher());
        map.put("p_code", pCode);
        getDocBox(url, map, subscriber);
    }

    public void wxLogout(ApiCallback<String> subscriber) {
        String url = API_BASE_URL + "api/" + BOX_API_PATH + "act=wx_logout";
        HashMap<String, String> map = new HashMap<>();
        map.put("token", Doc88Application.getCurrentUser().readPublisher());
        getDocBox(url, map, subscriber);
    }

    public void reportErrorLog(String log, ApiCallback<String> subscriber) {
        String url = API_BASE_URL + "api/" + INDEX_PHP_PATH;
        HashMap<String, String> queryParamMap = new HashMap<>();
        queryParamMap.put("act", "error_log");
        // The log text goes into the query map. version is set here, and the main interceptor
        // appends its own version too. DEVICEID + "" turns a null into the text "null".
        queryParamMap.put("content", log);
        queryParamMap.put("version", Doc88Application.VERSIONCODE + "");
        queryParamMap.put("deviceId", Doc88Application.DEVICEID + "");
        queryParamMap.put("clientType", Doc88Application.ERRORLOG_CLIENTYPE);
        HashMap<String, String> formParams = new HashMap<>();
        post(url, queryParamMap, formParams, subscriber);
    }

    public void getFileTransferUrl(String uuid, String ip, ApiCallback<String> subscriber) {
        // Sends no token. Only uuid and ip identify the request.
        String url = API_BASE_URL + "api/" + CLIENT_API_PATH;
        HashMap<String, String> queryParamMap = new HashMap<>();
        queryParamMap.put("act", "file_transfer_url");
        queryParamMap.put("uuid", uuid);
        queryParamMap.put("ip", ip);
        HashMap<String, String> formParams = new HashMap<>();
        post(url, queryParamMap, formParams, subscriber);
    }


    /**
     * 注销账号申请
     */
    public void cancelAccount(ApiCallback<String> call) {
        String url = API_BASE_URL + "api/" + CLIENT_API_PATH;
        HashMap<String, String> queryParamMap = new HashMap<>();
        queryParamMap.put("act", "account_cancellation");
        queryParamMap.put("token", Doc88Application.getCurrentUser().readPublisher());
        // The token is the only identifying parameter, and the form body is empty.
        post(url, queryParamMap, new HashMap<String, String>(), call);
    }


    /**
     * 获取 tp_doc 文件列表
     */
    public void getTpDoc(String id, String type, ApiCallback<String> call) {
        String url = API_BASE_URL + "api/" + CLIENT_API_PATH;
        HashMap<String, String> queryParamMap = new HashMap<>();
        queryParamMap.put("act", "tp_doc");
        queryParamMap.put("id", id);
        queryParamMap.put("type", type);
        get(url, queryParamMap, call);
    }

    /**
     * xdf 文档下载
     */
    public void downloadXdf(String p_code, boolean allowDownload, ApiCallback<String> call) {
        // DOC_PHP_PATH sits at the host root, not under "api/". allowDownload maps to check=1 and
        // otherwise to check=0.
        String url = API_BASE_URL + DOC_PHP_PATH;
        HashMap<String, String> queryParamMap = new HashMap<>();
        queryParamMap.put("act", "xdfdownload");
        queryParamMap.put("token", Doc88Application.getCurrentUser().readPublisher());
        queryParamMap.put("p_code", p_code);
        if (allowDownload) {
            queryParamMap.put("check", "1");
        } else {
            queryParamMap.put("check", "0");
        }
        get(url, queryParamMap, call);
    }
}
