/*
 * Sends HttpRequests through the ExecuteProxy that ClientConfig creates and turns the responses
 * into values. execute succeeds only on status 200, passing the body bytes to a caller's function.
 * Any other status goes to an error handler, which throws by default. download hands off to the
 * proxy's download and returns its body unchanged.
 */
package com.evdatro.api.client;

import com.evdatro.api.client.proxy.ExecuteProxy;
import com.evdatro.api.config.ClientConfig;

import java.io.File;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.codec.binary.StringUtils;

/**
 * HTTP请求客户端
 */
public class HttpClient {

    private ClientConfig clientConfig;

    private ExecuteProxy executeProxy;

    public HttpClient(ClientConfig clientConfig) {
        this.clientConfig = clientConfig;
        this.executeProxy = clientConfig.newProxy();
    }

    public String execute(HttpRequest request) {
        return execute(request, bytes -> {
            if (bytes != null) {
                // Decodes with the request's charset name, which is "utf-8" unless the builder set
                // another.
                return StringUtils.newString(bytes, request.getCharset());
            } else {
                return null;
            }
        }, res -> {
            throw new RuntimeException("error http code detect");
        });
    }

    public Object download(HttpRequest request, File dirPath) {
        HttpFileResponse resp = executeProxy.download(request, dirPath);
        return resp.body();
    }

    public <T> T execute(HttpRequest request, Function<byte[], T> responseFun) {
        return execute(request, responseFun, res -> {
            throw new RuntimeException("error http code detect");
        });
    }

    public <T> T execute(HttpRequest request, Function<byte[], T> responseFun,
                         Function<HttpResponse, T> errorHttpCodeHandler) {
        HttpResponse response = Objects.requireNonNull(this.executeProxy).execute(request);
        // Only exactly 200 counts as success; a 201 or 204 goes to the error handler.
        if (response.code() == 200) {
            return responseFun.apply(response.body());
        }
        return errorHttpCodeHandler.apply(response);
    }

}
