/*
 * Retrofit multipart upload that posts one file part to a full URL given per call, with extra
 * query parameters, and emits the server's reply as a string.
 */
package com.bravizo.lib.api;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface DocUploadApi {

    @Multipart
    @POST
    Observable<String> uploadDoc(@Url String url, @QueryMap Map<String, String> querymap, @Part MultipartBody.Part file);
}
