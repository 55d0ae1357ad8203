/*
 * Declares the Retrofit calls for the two mobile endpoints: a login POST with a JSON-style body
 * and a proxy list GET authorized by a header. Each method takes a Continuation and returns
 * Object, the Kotlin suspend shape Retrofit supports. Callers get a Response, so they can check
 * the status before reading the body.
 */
package com.socks.proxycometconnector.data.api;

import com.socks.proxycometconnector.data.model.LoginRequest;
import com.socks.proxycometconnector.data.model.LoginResponse;
import com.socks.proxycometconnector.data.model.ProxyResponse;

import kotlin.coroutines.Continuation;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface ApiService {
    @POST("api/mobile/login")
    Object login(@Body LoginRequest request, Continuation<? super Response<LoginResponse>> continuation);

    @GET("api/mobile/proxies")
    Object getProxies(@Header("Authorization") String token, Continuation<? super Response<ProxyResponse>> continuation);
}
