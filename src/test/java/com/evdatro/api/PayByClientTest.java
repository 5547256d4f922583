package com.evdatro.api;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.evdatro.api.cert.Cert;
import com.evdatro.api.cert.KeyCert;
import com.evdatro.api.cert.PemCert;
import com.evdatro.api.client.HttpRequest;
import com.evdatro.api.client.proxy.ExecuteProxy;
import com.evdatro.api.config.ApiConfig;
import com.evdatro.api.config.OkHttpClientConfig;
import com.evdatro.api.misc.util.RsaUtil;
import com.evdatro.api.server.sgs.SgsResponseWrap;
import com.evdatro.api.server.sgs.request.GetOrderStatementRequest;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.spongycastle.openssl.jcajce.JcaPEMWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class PayByClientTest {

    private static KeyPair merchant;
    private static KeyPair gateway;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MockWebServer server;
    private ApiConfig apiConfig;

    static class TestApi<R> implements Api<R> {
        private final String api;
        private final ExecuteProxy.Method method;
        private final TypeReference<R> type;

        TestApi(String api, ExecuteProxy.Method method, TypeReference<R> type) {
            this.api = api;
            this.method = method;
            this.type = type;
        }

        public String getApi() {
            return api;
        }

        public ExecuteProxy.Method getMethod() {
            return method;
        }

        public String getVersion() {
            return "1.1";
        }

        public TypeReference<R> getResponseType() {
            return type;
        }
    }

    static final Api<SgsResponseWrap<JSONObject>> ORDER = new TestApi<>("order/query", ExecuteProxy.Method.POST,
            new TypeReference<SgsResponseWrap<JSONObject>>() {});

    @BeforeClass
    public static void keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        merchant = generator.generateKeyPair();
        gateway = generator.generateKeyPair();
    }

    @Before
    public void start() throws Exception {
        server = new MockWebServer();
        server.start();
        apiConfig = new ApiConfig();
        apiConfig.setDomain(server.url("/api").toString());
        apiConfig.setFixHeaders(Collections.singletonList(Pair.of("Partner-Id", "P1")));
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    static MockResponse signed(String body) throws Exception {
        return signed("sign", body);
    }

    static MockResponse signed(String header, String body) throws Exception {
        return new MockResponse().setBody(body)
                .setHeader(header, RsaUtil.signAsBase64(body.getBytes(StandardCharsets.UTF_8), gateway.getPrivate()));
    }

    private PayByClient client(Cert cert) {
        return new PayByClient(new OkHttpClientConfig.Builder().apiConfig(apiConfig)
                .interceptor(new OkHttpClientConfig.SignInterceptor(cert)).build());
    }

    private PayByClient client() {
        return client(new KeyCert(merchant.getPrivate(), gateway.getPublic()));
    }

    @Test
    public void signedExecuteSendsHeadersAndParsesReply() throws Exception {
        server.enqueue(signed("{\"head\":{\"code\":\"0\",\"applyStatus\":\"SUCCESS\"},\"body\":{\"orderNo\":\"A1\"}}"));

        SgsResponseWrap<JSONObject> reply = client().execute(ORDER, Collections.singletonMap("orderNo", "A1"));

        assertEquals("0", reply.getHead().getCode());
        assertEquals("A1", reply.getBody().getString("orderNo"));
        RecordedRequest request = server.takeRequest();
        assertEquals("/api/order/query", request.getPath());
        assertEquals("1.1", request.getHeader("api-version"));
        assertEquals("P1", request.getHeader("Partner-Id"));
        String body = request.getBody().readUtf8();
        assertEquals("{\"orderNo\":\"A1\"}", body);
        assertTrue(RsaUtil.verifySign(body, StandardCharsets.UTF_8, request.getHeader("sign"), merchant.getPublic()));
    }

    @Test
    public void replySignatureRules() throws Exception {
        server.enqueue(signed("{\"head\":{\"code\":\"0\"}}").setBody("{\"head\":{\"code\":\"1\"}}"));
        server.enqueue(new MockResponse().setBody("{\"head\":{\"code\":\"5801\",\"applyStatus\":\"FAIL\"}}"));
        server.enqueue(new MockResponse().setBody("{\"head\":{\"code\":\"0\",\"applyStatus\":\"SUCCESS\"}}"));
        PayByClient client = client();

        expectRefused(client, "verify sign failed");
        assertEquals("5801", client.execute(ORDER, "{}").getHead().getCode());
        expectRefused(client, "sign is null");
    }

    private void expectRefused(PayByClient client, String message) {
        try {
            client.execute(ORDER, "{}");
            fail("reply accepted");
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void blankReplyAndErrorStatus() throws Exception {
        server.enqueue(signed(""));
        server.enqueue(signed("{}").setResponseCode(201));
        server.enqueue(signed("{}").setResponseCode(502));
        PayByClient client = client();

        assertNull(client.execute(ORDER, new byte[]{'{', '}'}));
        try {
            client.execute(ORDER, "{}");
            fail("status 201 accepted");
        } catch (RuntimeException e) {
            assertEquals("error http code detect", e.getMessage());
        }
        HttpRequest request = new HttpRequest.Builder().api("raw").body("{}", StandardCharsets.UTF_8).build();
        int code = client.getOriginClient().execute(request, bytes -> 200, response -> response.code());
        assertEquals(502, code);
    }

    @Test
    public void earlierInterceptorChangesAreSigned() throws Exception {
        server.enqueue(signed("X-Sign", "{}"));
        PayByClient client = new PayByClient(new OkHttpClientConfig.Builder().apiConfig(apiConfig)
                .writeTimeout(2, TimeUnit.SECONDS)
                .interceptor(chain -> chain.proceed(chain.request().newBuilder().header("Trace", "T1").build()))
                .interceptor(new OkHttpClientConfig.SignInterceptor("X-Sign", new KeyCert(merchant.getPrivate(), gateway.getPublic())))
                .build());

        client.execute(ORDER, "{}");

        RecordedRequest request = server.takeRequest();
        assertEquals("T1", request.getHeader("Trace"));
        assertTrue(RsaUtil.verifySign("{}", StandardCharsets.UTF_8, request.getHeader("X-Sign"), merchant.getPublic()));
    }

    @Test
    public void negativeTimeoutRefused() {
        try {
            new OkHttpClientConfig.Builder().readTimeout(-1, TimeUnit.SECONDS);
            fail("negative timeout accepted");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("readTimeout"));
        }
    }

    @Test
    public void downloadSavesStatement() throws Exception {
        server.enqueue(new MockResponse().setBody("a,b\n").setHeader("Content-Disposition", "attachment; filename=s.csv"));
        File dir = new File(tmp.getRoot(), "new/dir");
        GetOrderStatementRequest body = new GetOrderStatementRequest();
        body.setStatementDate("20261217");

        SgsResponseWrap<File> reply = client().download(ORDER, body, dir);

        assertEquals("0", reply.getHead().getCode());
        assertEquals("SUCCESS", reply.getHead().getApplyStatus());
        assertEquals(new File(dir, "s.csv"), reply.getBody());
        assertEquals("a,b\n", new String(Files.readAllBytes(reply.getBody().toPath()), StandardCharsets.UTF_8));
        assertEquals("{\"statementDate\":\"20261217\"}", server.takeRequest().getBody().readUtf8());
    }

    @Test
    public void downloadErrorsAndRefusals() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"head\":{\"code\":\"400\",\"applyStatus\":\"FAIL\"}}"));
        server.enqueue(new MockResponse().setBody("x").setHeader("Content-Disposition", "attachment; filename=../out.csv"));
        PayByClient client = client();
        File dir = tmp.newFolder("statements");

        assertEquals("400", client.download(ORDER, "{}", dir).getHead().getCode());
        try {
            client.download(ORDER, "{}", dir);
            fail("file outside the folder accepted");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("Invalid file name"));
        }
        assertTrue(!new File(tmp.getRoot(), "out.csv").exists());
        try {
            client.download(ORDER, "{}", tmp.newFile("plain"));
            fail("file accepted as folder");
        } catch (IllegalArgumentException e) {
            assertEquals(2, server.getRequestCount());
        }
    }

    @Test
    public void pemCertFromPathsAndReaders() throws Exception {
        String merchantPrivate = pem(merchant.getPrivate());
        String gatewayPublic = pem(gateway.getPublic());
        File privateFile = tmp.newFile("merchant.pem");
        File publicFile = tmp.newFile("gateway.pem");
        Files.write(privateFile.toPath(), merchantPrivate.getBytes(StandardCharsets.UTF_8));
        Files.write(publicFile.toPath(), gatewayPublic.getBytes(StandardCharsets.UTF_8));
        server.enqueue(signed("{\"head\":{\"code\":\"0\"}}"));
        server.enqueue(signed("{\"head\":{\"code\":\"0\"}}"));

        PemCert fromPaths = new PemCert(privateFile.getPath(), publicFile.getPath());
        PemCert fromReaders = new PemCert(new FileReader(privateFile),
                new StringReader(pem(merchant.getPublic())), new FileReader(publicFile));

        assertEquals("0", client(fromPaths).execute(ORDER, "{}").getHead().getCode());
        assertEquals("0", client(fromReaders).execute(ORDER, "{}").getHead().getCode());
        assertTrue(RsaUtil.verifySign("{}", StandardCharsets.UTF_8, server.takeRequest().getHeader("sign"), merchant.getPublic()));
        try {
            new PemCert(privateFile.getPath(), tmp.getRoot().getPath());
            fail("folder accepted as key file");
        } catch (IllegalArgumentException expected) {
        }
    }

    private static String pem(Object key) throws Exception {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(key);
        }
        return out.toString();
    }

    @Test
    public void keyCertFromStrings() throws Exception {
        Base64.Encoder encoder = Base64.getEncoder();
        KeyCert cert = new KeyCert(encoder.encodeToString(merchant.getPrivate().getEncoded()),
                encoder.encodeToString(gateway.getPublic().getEncoded()));
        server.enqueue(signed("{\"head\":{\"code\":\"0\"}}"));

        assertEquals("0", client(cert).execute(ORDER, "{}").getHead().getCode());
        try {
            new KeyCert("bm90IGEga2V5", encoder.encodeToString(gateway.getPublic().getEncoded()));
            fail("bad key accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
