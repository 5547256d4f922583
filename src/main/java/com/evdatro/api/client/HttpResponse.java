/*
 * Status code, raw body bytes and a sign string from one call; HttpClient reads the code and body
 * and treats 200 as success.
 */
package com.evdatro.api.client;

public class HttpResponse {

    private int code;

    private byte[] body;

    private String sign;

    public HttpResponse(int code, byte[] body, String sign) {
        this.code = code;
        this.body = body;
        this.sign = sign;
    }

    public int code() {
        return code;
    }

    public byte[] body() {
        return body;
    }

}
