/*
 * Holds the timeout settings and ApiConfig for an Apache HttpClient and turns them into an
 * ApacheHttpExecuteProxy. newProxy builds the client from two parts. One is a request config made
 * of the three timeouts. The other is a pooled connection manager whose http and https sockets
 * come from a registry, with the https side using an SSLContext initialised with the JDK default
 * key and trust managers. Instances are made through the nested Builder, which copies its values
 * over, and each newProxy call creates a fresh client with its own pool.
 */
package com.evdatro.api.config;

import com.evdatro.api.client.proxy.ApacheHttpExecuteProxy;
import com.evdatro.api.client.proxy.ExecuteProxy;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApacheHttpClientConfig implements ClientConfig{

    private static final Logger LOG = LoggerFactory.getLogger(ApacheHttpClientConfig.class);

    /**
     * -1 stays in place when the builder sets nothing, and RequestConfig treats a negative value
     * as undefined, so HttpClient's own default applies.
     */
    private long requestTimeout = -1;
    private long connectionTimeout = -1;
    private long socketTimeout = -1;

    private ApiConfig apiConfig;

    @Override
    public ExecuteProxy newProxy() {
        HttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(getRequestConfig())
                .setConnectionManager(getConnectionManager())
                .build();
        return new ApacheHttpExecuteProxy(httpClient, apiConfig);
    }


    RequestConfig getRequestConfig() {
        // Each timeout is narrowed from long to int, in milliseconds: requestTimeout limits the
        // wait for a pooled connection, connectionTimeout the connect, and socketTimeout the wait
        // for data.
        return RequestConfig.custom().setConnectionRequestTimeout((int)requestTimeout)
                .setConnectTimeout((int)connectionTimeout)
                .setSocketTimeout((int)socketTimeout)
                .build();
    }

    HttpClientConnectionManager getConnectionManager(){
        // Pool size follows the processor count: with 8 processors each route gets max(4, 2) = 4
        // connections and the pool 16 in total; with 1 processor a route gets 2 and the total is
        // also 2.
        int core = Runtime.getRuntime().availableProcessors();
        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(getRegistry());
        manager.setDefaultMaxPerRoute(Math.max(core/2, 2));
        manager.setMaxTotal(core * 2);
        return  manager;
    }

    Registry<ConnectionSocketFactory> getRegistry(){
        return RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new SSLConnectionSocketFactory(getSslContext())).build();
    }

     SSLContext getSslContext() {
        //使用JDK默认的证书校验
        SSLContext context;
        try {
            // A missing algorithm becomes IllegalArgumentException and a key management failure a
            // RuntimeException, both logged first, because newProxy and its helpers declare no
            // checked exceptions.
            context = SSLContext.getInstance("SSL");
            context.init(null, null, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            LOG.error("No such algorithm exception",e);
            throw new IllegalArgumentException("No such algorithm: SSL");
        } catch (KeyManagementException e) {
            LOG.error("No such algorithm exception",e);
            throw new RuntimeException(e);
        }
        return context;

    }

    /**
     * The fluent setters only store values; build copies them into a new ApacheHttpClientConfig
     * without checking them, so an unset apiConfig stays null.
     */
    public static final class Builder {
        private static Logger LOG = LoggerFactory.getLogger(ApacheHttpClientConfig.class);

        private long requestTimeout  = -1;
        private long connectionTimeout = -1;
        private long socketTimeout = -1;

        private ApiConfig apiConfig;

        public static Builder builder() {
            return new Builder();
        }

        public Builder requestTimeout(long requestTimeout) {
            this.requestTimeout = requestTimeout;
            return this;
        }

        public Builder connectionTimeout(long connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        public Builder socketTimeout(long socketTimeout) {
            this.socketTimeout = socketTimeout;
            return this;
        }

        public Builder apiConfig(ApiConfig apiConfig) {
            this.apiConfig = apiConfig;
            return this;
        }

        public ApacheHttpClientConfig build() {
            ApacheHttpClientConfig sgsHttpClientConfig = new ApacheHttpClientConfig();
            sgsHttpClientConfig.connectionTimeout = this.connectionTimeout;
            sgsHttpClientConfig.socketTimeout = this.socketTimeout;
            sgsHttpClientConfig.requestTimeout = this.requestTimeout;
            sgsHttpClientConfig.apiConfig = this.apiConfig;
            return sgsHttpClientConfig;
        }
    }
}
