/*
 * Request value exposed through getters only and assembled by its nested Builder. The builder
 * collects the path, method, body, media type, charset and headers, and build applies the
 * defaults. PayByClient fills it from an Api, and HttpClient passes it to the ExecuteProxy.
 */
package com.evdatro.api.client;

import com.evdatro.api.client.proxy.ExecuteProxy;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * HTTP request封装
 */
public class HttpRequest {

    /**
     * These initial values are overwritten in build, which applies the same defaults when the
     * builder holds null.
     */
    private ExecuteProxy.Method method = ExecuteProxy.Method.POST;

    private String api;

    private byte[] body;

    private String mediaType = "application/json";

    private String charset = "utf-8";

    /**
     * Ordered name/value pairs; adding the same name twice keeps both entries.
     */
    private List<Pair<String, String>> headers;


    public ExecuteProxy.Method getMethod() {
        return method;
    }

    public String getApi() {
        return api;
    }

    public byte[] getBody() {
        return body;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getCharset() {
        return charset;
    }

    public List<Pair<String, String>> getHeaders() {
        return headers;
    }

    public static class Builder {

        private ExecuteProxy.Method method;

        private String api;

        private byte[] body;

        private String mediaType = "application/json";

        private String charset = "utf-8";

        private List<Pair<String, String>> headers = new ArrayList<>();

        public Builder() {

        }

        public Builder method(ExecuteProxy.Method method) {
            this.method = method;
            return this;
        }

        public Builder api(String api) {
            this.api = api;
            return this;
        }

        /**
         * The body overloads may set the body once per builder; a second call throws
         * IllegalStateException unless the first call passed null.
         */
        public Builder body(byte[] body) {
            if (this.body == null) {
                this.body = body;
                return this;
            } else {
                throw new IllegalStateException("Already set value to body field");
            }
        }

        /**
         * Encodes immediately with the given Charset, independently of the charset name that the
         * request carries.
         */
        public Builder body(String body, Charset charset) {
            if (this.body == null) {
                this.body = body.getBytes(charset);
                return this;
            } else {
                throw new IllegalStateException("Already set value to body field");
            }
        }

        public Builder mediaType(String mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public Builder charset(String charset) {
            this.charset = charset;
            return this;
        }

        /**
         * A null name or value throws NullPointerException; headers keep the order they were added
         * in.
         */
        public Builder header(String name, String value) {
            Objects.requireNonNull(name);
            Objects.requireNonNull(value);
            this.headers.add(new ImmutablePair(name, value));
            return this;
        }

        public Builder headers(List<Pair<String, String>> headers) {
            Objects.requireNonNull(headers);
            this.headers.addAll(headers);
            return this;
        }


        /**
         * Only api is required; a null body is allowed and passed through.
         */
        public HttpRequest build() {
            HttpRequest request = new HttpRequest();
            request.api = Objects.requireNonNull(this.api);
            request.body = this.body;
            request.method = ObjectUtils.defaultIfNull(this.method, ExecuteProxy.Method.POST);
            request.mediaType = ObjectUtils.defaultIfNull(this.mediaType, "application/json");
            request.charset = ObjectUtils.defaultIfNull(this.charset, "utf-8");
            // The request keeps the builder's own list, so headers added to the builder after
            // build also appear in that request.
            request.headers = Objects.requireNonNull(this.headers);
            return request;
        }
    }

}
