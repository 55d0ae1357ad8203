package com.socks.proxycometconnector.data.api;

import com.socks.proxycometconnector.data.model.LoginRequest;
import com.socks.proxycometconnector.data.model.LoginResponse;
import com.socks.proxycometconnector.data.model.ProxyResponse;

import unnamed.eu;
import unnamed.nb0;
import unnamed.qh;
import unnamed.qk1;
import unnamed.xd0;
import unnamed.z81;

public interface ApiService {
    @z81("api/mobile/login")
    Object login(@qh LoginRequest request, eu<? super qk1<LoginResponse>> continuation);

    /**
     * The token is sent exactly as given; no prefix is added to it here.
     */
    @nb0("api/mobile/proxies")
    Object getProxies(@xd0("Authorization") String token, eu<? super qk1<ProxyResponse>> continuation);
}
