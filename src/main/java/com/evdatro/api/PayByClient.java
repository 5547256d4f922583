/*
 * Turns an Api description plus a body into an HttpRequest and sends it through an HttpClient
 * built from the ClientConfig. execute parses the reply text into the Api's response type.
 * download saves into a directory and wraps the outcome in an SgsResponseWrap. Both share
 * serializeBody and set the api-version header from the Api.
 */
package com.evdatro.api;

import com.alibaba.fastjson.JSON;
import com.evdatro.api.client.HttpClient;
import com.evdatro.api.client.HttpRequest;
import com.evdatro.api.config.ClientConfig;
import com.evdatro.api.server.sgs.SgsHead;
import com.evdatro.api.server.sgs.SgsResponseWrap;

import java.io.File;

import org.apache.commons.codec.Charsets;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class PayByClient {

    private HttpClient delegate;

    public PayByClient(ClientConfig clientConfig) {
        this.delegate = new HttpClient(clientConfig);
    }


    /**
     * 通用执行方法
     * @param api com.evdatro.api 请求数据
     * @param body 请求参数
     */
    public <R> R execute(Api<R> api, Object body) {
        HttpRequest request = new HttpRequest.Builder()
                .api(api.getApi())
                .method(api.getMethod())
                .header("api-version", api.getVersion())
                .body(this.serializeBody(body))
                .build();

        // 发出请求
        String result = delegate.execute(request);
        // A blank reply (null, empty or whitespace) yields null without parsing; a non-200 code
        // never reaches here because HttpClient.execute throws first.
        if (StringUtils.isBlank(result)) {
            return null;
        }
        return JSON.parseObject(result, api.getResponseType());
    }

    public SgsResponseWrap<File> download(Api api, Object body, File dirPath) {
        HttpRequest request = new HttpRequest.Builder()
                .api(api.getApi())
                .method(api.getMethod())
                .header("api-version", api.getVersion())
                .body(this.serializeBody(body))
                .build();
        // An existing path that is a regular file fails Validate with IllegalArgumentException; a
        // missing path is created together with its parents.
        if (dirPath.exists()) {
            Validate.isTrue(dirPath.isDirectory());
        } else {
            dirPath.mkdirs();
        }
        Object result = delegate.download(request, dirPath);

        // A File result is reported as success with code "0"; any other result is cast to String
        // and parsed as the server's SgsResponseWrap JSON, so a result that is neither File nor
        // String throws ClassCastException.
        if (result instanceof File) {
            SgsResponseWrap<File> ret = new SgsResponseWrap<>();
            ret.setBody((File) result);
            SgsHead head = new SgsHead();
            head.setApplyStatus(SgsHead.ApplyStatus.SUCCESS.name());
            head.setCode("0");
            ret.setHead(head);
            return ret;
        } else {
            return JSON.parseObject((String) result, SgsResponseWrap.class);
        }
    }

    public HttpClient getOriginClient(){
        return delegate;
    }

    /**
     * byte[] is sent as is, a String as its UTF-8 bytes, and anything else as UTF-8 fastjson text;
     * for example a Map {a=1} becomes {"a":1}.
     */
    private byte[] serializeBody(Object body) {
        if (body instanceof byte[]) {
            return (byte[]) body;
        } else if (body instanceof String) {
            return ((String) body).getBytes(Charsets.UTF_8);
        } else {
            return JSON.toJSONString(body).getBytes(Charsets.UTF_8);
        }
    }


}
