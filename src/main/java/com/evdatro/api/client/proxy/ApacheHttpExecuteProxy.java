/*
 * Sends an HttpRequest synchronously through an Apache HttpClient and turns the reply into an
 * HttpResponse holding the status code, the whole body as bytes and the "sign" header. execute
 * first maps the method, body and URL onto an Apache request object. It then adds the caller's
 * headers followed by the fixed headers from ApiConfig, and only then runs the call. ApiConfig
 * supplies both the domain that every api path is joined to and those fixed headers. Downloads are
 * not handled here and always throw UnsupportedOperationException.
 */
package com.evdatro.api.client.proxy;

import com.evdatro.api.client.HttpFileResponse;
import com.evdatro.api.client.HttpRequest;
import com.evdatro.api.client.HttpResponse;
import com.evdatro.api.config.ApiConfig;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.Header;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;

/**
 * 基于apache httpclient实现
 */
public class ApacheHttpExecuteProxy implements ExecuteProxy {

    private ApiConfig apiConfig;

    private HttpClient httpClient;

    public ApacheHttpExecuteProxy(HttpClient httpClient, ApiConfig apiConfig) {
        this.apiConfig = apiConfig;
        this.httpClient = httpClient;
    }

    /**
     * SneakyThrows lets the checked IOException from the call and from reading the body leave this
     * method unwrapped, even though the interface method declares no exception.
     */
    @SneakyThrows
    @Override
    public HttpResponse execute(HttpRequest request) {
        HttpRequestBase httpRequest = getApacheHttpRequest(request);
        addHeader(httpRequest,request.getHeaders());
        org.apache.http.HttpResponse response = httpClient.execute(httpRequest);
        // A reply without an entity, such as 204, gives an empty body
        byte[] bytes = response.getEntity() != null ? IOUtils.toByteArray(response.getEntity().getContent()) : new byte[0];
        // A missing "sign" header becomes an empty string rather than null.
        Header sign = response.getFirstHeader("sign");
        return new HttpResponse(response.getStatusLine().getStatusCode(),bytes,sign != null ? sign.getValue():"");
    }

    /**
     * Only POST and PUT carry a body, so any body on a GET or DELETE request is dropped. Any other
     * method leaves the result null, which ends in UnsupportedOperationException.
     */
    private HttpRequestBase getApacheHttpRequest(HttpRequest request) {
        Method method = request.getMethod();
        HttpRequestBase httpRequestBase = null;
        if (method == Method.POST || method == Method.PUT) {
            HttpEntityEnclosingRequestBase entityRequest = getEntityEnclosingRequest(request);
            ContentType contentType = ContentType.create(request.getMediaType());
            ByteArrayEntity entity = new ByteArrayEntity(request.getBody(),contentType);
            entityRequest.setEntity(entity);
            httpRequestBase = entityRequest;
        }
        if (method == Method.GET) {
            httpRequestBase = new HttpGet();
        }
        if (method == Method.DELETE){
            httpRequestBase = new HttpDelete();
        }
        if (httpRequestBase == null) {
            throw new UnsupportedOperationException();
        }
        httpRequestBase.setURI(URI.create(getUrl(request.getApi())));
        return httpRequestBase;
    }

    /**
     * Returns null for methods other than POST and PUT; getApacheHttpRequest calls it only for
     * those two.
     */
    private HttpEntityEnclosingRequestBase getEntityEnclosingRequest(HttpRequest request) {
        if (request.getMethod() == Method.POST) {
            return new HttpPost();
        }
        if (request.getMethod() == Method.PUT){
            return new HttpPut();
        }
        return null;
    }

    /**
     * Caller headers are added before the fixed ones, and addHeader appends rather than replaces,
     * so a name present in both lists is sent twice. A null list on either side counts as empty.
     */
    void addHeader(HttpRequestBase requestBase, List<Pair<String,String>> headers){
        List<Pair<String,String>> all = new ArrayList<>();
        all.addAll(ObjectUtils.defaultIfNull(headers, Collections.EMPTY_LIST));
        all.addAll(ObjectUtils.defaultIfNull(apiConfig.getFixHeaders(), Collections.emptyList()));

        for (Pair<String, String> pair : all) {
            requestBase.addHeader(pair.getLeft(),pair.getRight());
        }
    }

    /**
     * Adds a slash between domain and api only when the domain lacks a trailing one: domain "host"
     * with api "v1/pay" gives "host/v1/pay", and "host/" gives the same.
     */
    private String getUrl(String api) {
        String domain = apiConfig.getDomain();
        StringBuilder sb = new StringBuilder(domain);
        if (!domain.endsWith("/")) {
            sb.append("/");
        }
        sb.append(api);
        return sb.toString();
    }



    @Override
    public HttpFileResponse download(HttpRequest request, File dirPath) {
        throw new UnsupportedOperationException();
    }

}
