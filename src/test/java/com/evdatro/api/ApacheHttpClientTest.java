package com.evdatro.api;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.evdatro.api.client.HttpRequest;
import com.evdatro.api.client.proxy.ExecuteProxy;
import com.evdatro.api.config.ApacheHttpClientConfig;
import com.evdatro.api.config.ApiConfig;

import java.io.File;
import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ApacheHttpClientTest {

    @Test
    public void sendsEveryMethodAndParsesReply() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            ApiConfig apiConfig = new ApiConfig();
            apiConfig.setDomain(server.url("/").toString());
            apiConfig.setFixHeaders(Collections.singletonList(Pair.of("Partner-Id", "P1")));
            PayByClient client = new PayByClient(ApacheHttpClientConfig.Builder.builder()
                    .connectionTimeout(2000).socketTimeout(2000).apiConfig(apiConfig).build());

            for (ExecuteProxy.Method method : ExecuteProxy.Method.values()) {
                server.enqueue(new MockResponse().setBody("{\"method\":\"" + method + "\"}"));
                JSONObject reply = client.execute(new PayByClientTest.TestApi<>("orders", method,
                        new TypeReference<JSONObject>() {}), Collections.singletonMap("id", 7));

                assertEquals(method.name(), reply.getString("method"));
                RecordedRequest request = server.takeRequest();
                assertEquals(method.name(), request.getMethod());
                assertEquals("/orders", request.getPath());
                assertEquals("1.1", request.getHeader("api-version"));
                assertEquals("P1", request.getHeader("Partner-Id"));
                boolean withBody = method == ExecuteProxy.Method.POST || method == ExecuteProxy.Method.PUT;
                assertEquals(withBody ? "{\"id\":7}" : "", request.getBody().readUtf8());
            }
            server.enqueue(new MockResponse().setResponseCode(204));
            HttpRequest delete = new HttpRequest.Builder().api("orders").method(ExecuteProxy.Method.DELETE).build();
            assertEquals(204, (int) client.getOriginClient().execute(delete, bytes -> 200, response -> response.code()));
            try {
                client.download(PayByClientTest.ORDER, "{}", new File("target"));
                fail("download over Apache HttpClient accepted");
            } catch (UnsupportedOperationException expected) {
            }
        }
    }
}
