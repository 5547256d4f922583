/*
 * Configures an OkHttp client and the SignInterceptor that signs outgoing request bodies and
 * checks signatures on replies. The Builder gathers write and read timeouts, the required
 * ApiConfig and an ordered list of interceptors, and newProxy turns them into an OkHttpClient
 * wrapped in an OkHttpExecuteProxy. When added, SignInterceptor signs each non-empty request body
 * into a header, then verifies the reply body against the same header. When that header is
 * missing, it accepts the reply only if the head code in its JSON is one of the errors allowed
 * without a signature. The default sign and verify functions call RsaUtil with keys held by a
 * Cert.
 */
package com.evdatro.api.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evdatro.api.cert.Cert;
import com.evdatro.api.client.proxy.ExecuteProxy;
import com.evdatro.api.client.proxy.OkHttpExecuteProxy;
import com.evdatro.api.misc.util.RsaUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OkHttpClientConfig implements ClientConfig {
    private static final Logger LOG = LoggerFactory.getLogger(OkHttpClientConfig.class);

    /**
     * Both timeouts are read as milliseconds by newProxy.
     */
    private long writeTimeout;
    private long readTimeout;
    private ApiConfig apiConfig;
    private List<Interceptor> interceptors;

    /**
     * Codes that a reply may carry in head.code without a signature, in addition to any code
     * starting with "58".
     */
    final private static List<String> codeList = Arrays.asList("500", "400", "402", "403", "404", "504", "601");

    @Override
    public ExecuteProxy newProxy() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .writeTimeout(writeTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS);
        // Interceptors are added in the order given to the builder, so OkHttp runs them in that
        // order.
        for (Interceptor interceptor : interceptors) {
            builder.addInterceptor(interceptor);
        }
        return new OkHttpExecuteProxy(builder.build(), apiConfig);
    }

    public static class Builder {

        /**
         * Defaults of 10000 ms each apply when the timeout setters are not called.
         */
        private long writeTimeout = 10000;
        private long readTimeout = 10000;
        private ApiConfig apiConfig;
        private List<Interceptor> interceptors;

        {
            // Each Builder starts with its own empty list, so interceptor() can always add to it.
            interceptors = new ArrayList<>();
        }

        /**
         * writeTimeout
         *
         * @param timeout 超时时长
         * @param unit 时间单位
         */
        public Builder writeTimeout(long timeout, TimeUnit unit) {
            this.writeTimeout = ClientConfig.checkDuration("writeTimeout", timeout, unit);
            return this;
        }

        /**
         * readTimeout
         *
         * @param timeout 超时时长
         * @param unit 时间单位
         */
        public Builder readTimeout(long timeout, TimeUnit unit) {
            this.readTimeout = ClientConfig.checkDuration("readTimeout", timeout, unit);
            return this;
        }

        public Builder apiConfig(ApiConfig apiConfig) {
            this.apiConfig = apiConfig;
            return this;
        }

        public Builder interceptor(Interceptor interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        public OkHttpClientConfig build() {
            OkHttpClientConfig okHttpClientConfig = new OkHttpClientConfig();
            okHttpClientConfig.writeTimeout = writeTimeout;
            okHttpClientConfig.readTimeout = readTimeout;
            // build throws NullPointerException when no ApiConfig was set.
            okHttpClientConfig.apiConfig = Objects.requireNonNull(this.apiConfig);
            // The builder's own list is handed over, not a copy, so interceptors added to this
            // builder after build also reach the built config.
            okHttpClientConfig.interceptors = interceptors;
            return okHttpClientConfig;
        }
    }


    /**
     * Signs requests and checks replies through the header named headerName, by default "sign";
     * the Cert is passed to both functions and is not checked for null.
     */
    public static class SignInterceptor implements Interceptor {
        private Cert cert;
        private String headerName;
        private BiFunction<byte[], Cert, String> signatureFun;
        private BiFunction<Pair<String, String>, Cert, Boolean> verifySignFun;

        private final static String DEFAULT_HEADER_NAME = "sign";

        /**
         * The shorter constructors fill in the default header name, the default sgs functions, or
         * both, and delegate to the four-argument constructor.
         */
        public SignInterceptor(Cert cert) {
            this(DEFAULT_HEADER_NAME,
                    sgsSignatureFun,
                    sgsVerifySignFun,
                    cert
            );
        }

        public SignInterceptor(String headerName, Cert cert) {
            this(headerName,
                    sgsSignatureFun,
                    sgsVerifySignFun,
                    cert
            );
        }

        public SignInterceptor(BiFunction<byte[], Cert, String> signatureFun,
                               BiFunction<Pair<String, String>, Cert, Boolean> verifySignFun,
                               Cert cert) {
            this(DEFAULT_HEADER_NAME,
                    signatureFun,
                    verifySignFun,
                    cert
            );
        }

        public SignInterceptor(String headerName,
                               BiFunction<byte[], Cert, String> signatureFun,
                               BiFunction<Pair<String, String>, Cert, Boolean> verifySignFun,
                               Cert cert) {
            this.headerName = Objects.requireNonNull(headerName);
            this.signatureFun = Objects.requireNonNull(signatureFun);
            this.verifySignFun = Objects.requireNonNull(verifySignFun);
            this.cert = cert;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            RequestBody body = request.body();
            Buffer buffer = new Buffer();
            // Only a body with a known positive length is signed; a body of length 0, or -1 when
            // the length is unknown, goes out unsigned.
            if (body != null && body.contentLength() > 0) {
                try {
                    // Writing into an okio Buffer yields the exact bytes that are sent, and those
                    // are what get signed; a failure here becomes IllegalArgumentException.
                    body.writeTo(buffer);
                } catch (IOException e) {
                    LOG.error("Signature request error", e);
                    throw new IllegalArgumentException("Body to buffer error");
                }
                byte[] bytes = buffer.readByteArray();
                Request.Builder builder = request.newBuilder();
                String sign = this.signatureFun.apply(bytes, cert);
                // header() replaces any existing value under that name rather than adding a second
                // one.
                builder.header(headerName, sign);
                request = builder.build();
            }

            Response response = chain.proceed(request);

            String sign = response.header(headerName);
            String disposition = response.header("Content-Disposition");
            // A reply with Content-Disposition, the form download writes to a file, is returned
            // unread and unverified, so its stream is left intact.
            if (StringUtils.isNotBlank(disposition)) {
                return response;
            }
            // string() consumes the body, which is why a new body is built from this text before
            // returning.
            String responseBody = response.body().string();
            if (StringUtils.isNotBlank(sign)) {
                // A false verification result makes Validate throw IllegalArgumentException with
                // "verify sign failed".
                boolean result = verifySignFun.apply(Pair.of(responseBody, sign), cert);
                Validate.isTrue(result, "verify sign failed");
            } else {
                //如果HEADER中没有返回SIGN则代表出错返回。需要判断错误类型是否支持无签返回。
                JSONObject jsonObject = (JSONObject) JSON.parse(responseBody);
                JSONObject head = (JSONObject) jsonObject.get("head");
                // Example: a head code of "5801" passes by its prefix, "404" passes through the
                // list, and "200" fails with IllegalArgumentException "sign is null".
                Validate.isTrue(notSignCode(head.getString("code")), "sign is null");
            }

            MediaType mediaType = response.body().contentType();
            // The rebuilt body keeps the original content type, so code further along, such as
            // OkHttpExecuteProxy.execute, can still read the full text.
            return response.newBuilder().body(ResponseBody.create(mediaType, responseBody)).build();
        }

        //判断是否是不需要签名的错误
        private boolean notSignCode(String code) {
            if (code.startsWith("58")) {
                return true;
            }
            return codeList.contains(code);
        }
    }

    /**
     * The checked signing exceptions are caught here because a BiFunction cannot throw them; an
     * invalid key becomes IllegalArgumentException, any other signing failure a RuntimeException,
     * each logged first.
     */
    static BiFunction<byte[], Cert, String> sgsSignatureFun = (body, cert) -> {
        try {
            return RsaUtil.signAsBase64(body, cert.getMerchantPrivateKey());
        } catch (InvalidKeyException e) {
            LOG.error("Invalid key error",e);
            throw new IllegalArgumentException("Please check your merchant private key");
        } catch (SignatureException e) {
            LOG.error("Signature error",e);
            throw new RuntimeException(e);
        }
    };


    /**
     * The pair holds the reply text on the left and its signature on the right; the text is read
     * as UTF-8 and checked against the Cert's getPaybyPublicKey.
     */
    static BiFunction<Pair<String, String>, Cert, Boolean> sgsVerifySignFun = (body, cert) -> {
        try {
            return RsaUtil.verifySign(body.getLeft(), Charset.forName("UTF-8"), body.getRight(), cert.getPaybyPublicKey());
        } catch (InvalidKeyException e) {
            LOG.error("Invalid key error",e);
            throw new IllegalArgumentException("Please check your merchant private key");
        } catch (SignatureException e) {
            LOG.error("Verify error",e);
            throw new RuntimeException(e);
        }
    };


}
