/*
 * Retrofit service for the document backend. The generic get, post and put methods take a full URL
 * per call. Call variants are executed or enqueued by the caller, while Observable variants are
 * subscribed to through RxJava. Fixed-path endpoints resolve against the Retrofit base URL and
 * take their parameters as query maps. The download methods are marked @Streaming, so the body is
 * read from the connection instead of being buffered whole.
 */
package com.bravizo.lib.api;

import com.bravizo.lib.model.DocItem;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface DocApi {

    @GET
    Call<String> get(@Url String url, @QueryMap Map<String, String> maps);

    @GET
    Observable<String> obget(@Url String url, @QueryMap Map<String, String> maps);

    /**
     * Sends the map as form-encoded fields and the second map as request headers.
     */
    @FormUrlEncoded
    @POST
    Call<String> post(@Url String url, @FieldMap Map<String, String> maps, @HeaderMap Map<String,
            String> head);

    @FormUrlEncoded
    @POST
    Observable<String> Obpost(@Url String url, @FieldMap Map<String, String> maps, @HeaderMap Map<String,
            String> head);

    /**
     * Same shape as Obpost but uses HTTP PUT.
     */
    @FormUrlEncoded
    @PUT
    Observable<String> Obput(@Url String url, @FieldMap Map<String, String> maps, @HeaderMap Map<String,
            String> head);
    /**
     * Headers come first here and the URL second, unlike the get and post methods.
     */
    @Streaming
    @GET
    Call<ResponseBody> download(@HeaderMap Map<String, String> head, @Url String fileUrl, @QueryMap Map<String, String> maps);

    @Streaming
    @GET
    Observable<ResponseBody> Obdownload(@HeaderMap Map<String, String> head, @Url String fileUrl, @QueryMap Map<String, String> maps);

    @GET("client_api2.php?act=get_upload_key")
    Observable<String> getUploadKey(@QueryMap Map<String, String> maps);

    @GET("boxapi.php?act=insert")
    Observable<String> insertBoxFile(@QueryMap Map<String, String> maps);

    @GET("client_api2.php?act=start")
    Observable<String> doStart(@QueryMap Map<String, String> maps);

    /**
     * The reply is parsed straight into DocItem objects by the configured converter, not returned
     * as a string.
     */
    @GET("boxapi.php?act=search_box")
    Observable<List<DocItem>> getBoxFiles(@QueryMap Map<String, String> maps);

    @GET("boxapi.php?act=update_box")
    Observable<String> updateBoxFiles(@QueryMap Map<String, String> maps);

    @GET("boxapi.php?act=delete_box")
    Observable<String> deleteBoxFile(@QueryMap Map<String, String> maps);

    /**
     * fileName fills the {fileName} path segment under resources/images.
     */
    @Streaming
    @GET("resources/images/{fileName}")
    Observable<ResponseBody> downLoadImg(@Path("fileName") String fileName);

}
