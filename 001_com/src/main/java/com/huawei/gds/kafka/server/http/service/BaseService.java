package com.huawei.gds.kafka.server.http.service;

import com.huawei.gds.kafka.server.http.HttpCommonResponse;

import io.netty.handler.codec.http.HttpRequest;

/**
 * A service answering the requests of one URI path, registered in ServiceHolder.
 */
public interface BaseService {
    /**
     * Answers one GET or JSON POST request. The request is a FullHttpRequest, so a POST body can
     * be read from its content. The service fills in the response; only a response with status
     * 200 OK is sent with its JSON body.
     *
     * @param request the request
     * @param response the response to fill in
     * @throws Exception if the request cannot be answered; the handler answers 417
     */
    void service(HttpRequest request, HttpCommonResponse response) throws Exception;
}
