package example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.evdatro.api.Api;
import com.evdatro.api.PayByClient;
import com.evdatro.api.cert.PemCert;
import com.evdatro.api.client.proxy.ExecuteProxy;
import com.evdatro.api.config.ApiConfig;
import com.evdatro.api.config.OkHttpClientConfig;
import com.evdatro.api.server.sgs.SgsResponseWrap;
import com.evdatro.api.server.sgs.request.GetOrderStatementRequest;

import java.io.File;
import java.util.Collections;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Example caller: one signed call and one statement download.
 * Arguments: DOMAIN ORDER_NO STATEMENT_DATE(yyyyMMdd) DIR
 */
public class PayByExample {

    /** The caller's own endpoints. */
    static class ExampleApi implements Api<SgsResponseWrap<JSONObject>> {
        private final String api;

        ExampleApi(String api) {
            this.api = api;
        }

        public String getApi() {
            return api;
        }

        public ExecuteProxy.Method getMethod() {
            return ExecuteProxy.Method.POST;
        }

        public String getVersion() {
            return "1.0";
        }

        public TypeReference<SgsResponseWrap<JSONObject>> getResponseType() {
            return new TypeReference<SgsResponseWrap<JSONObject>>() {};
        }
    }

    public static void main(String[] args) {
        ApiConfig apiConfig = new ApiConfig();
        apiConfig.setDomain(args[0]);
        apiConfig.setFixHeaders(Collections.singletonList(Pair.of("Partner-Id", "200000000001")));
        PemCert cert = new PemCert("stubs/keys/merchant_private.pem", "stubs/keys/gateway_public.pem");
        PayByClient client = new PayByClient(new OkHttpClientConfig.Builder()
                .apiConfig(apiConfig)
                .interceptor(new OkHttpClientConfig.SignInterceptor(cert))
                .build());

        SgsResponseWrap<JSONObject> reply = client.execute(new ExampleApi("sgs/api/acquire/order/query"),
                Collections.singletonMap("merchantOrderNo", args[1]));
        System.out.println("reply, signature checked: " + JSON.toJSONString(reply));

        GetOrderStatementRequest request = new GetOrderStatementRequest();
        request.setStatementDate(args.length > 2 ? args[2] : "");
        SgsResponseWrap<File> statement = client.download(new ExampleApi("sgs/api/acquire/getOrderStatement"),
                request, new File(args.length > 3 ? args[3] : "target/statements"));
        System.out.println("statement head: " + JSON.toJSONString(statement.getHead()));
        System.out.println("statement file: " + statement.getBody());
    }
}
