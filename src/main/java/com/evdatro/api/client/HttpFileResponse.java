/*
 * Status code plus an untyped body, which PayByClient.download reads as either a File or a String.
 */
package com.evdatro.api.client;

public class HttpFileResponse {

    private int code;

    private Object body;

    public HttpFileResponse(int code, Object body) {
        this.code = code;
        this.body = body;
    }

    public int code() {
        return code;
    }

    public Object body() {
        return body;
    }

}
