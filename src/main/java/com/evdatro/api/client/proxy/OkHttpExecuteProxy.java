/*
 * Performs synchronous calls and file downloads through an OkHttp client, building each okhttp
 * Request from an HttpRequest plus the domain and fixed headers in ApiConfig. execute and download
 * share the same steps in the same order: convert the body, set the URL, merge headers, then
 * attach the method. execute returns status, body bytes and the "sign" header. download writes the
 * body into a file inside the given directory when the reply names one in Content-Disposition, and
 * otherwise returns the body text. IOExceptions are logged and rethrown wrapped in
 * RuntimeException.
 */
package com.evdatro.api.client.proxy;

import com.evdatro.api.client.HttpFileResponse;
import com.evdatro.api.client.HttpRequest;
import com.evdatro.api.client.HttpResponse;
import com.evdatro.api.config.ApiConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OkHttpExecuteProxy implements ExecuteProxy {
    /**
     * Used when the request has no body, so convertBody always passes a non-null byte array.
     */
    byte[] emptyBody = new byte[0];
    private static final Logger LOG = LoggerFactory.getLogger(OkHttpExecuteProxy.class);
    private OkHttpClient client;
    private ApiConfig apiConfig;

    public OkHttpExecuteProxy(OkHttpClient client, ApiConfig apiConfig) {
        this.client = client;
        this.apiConfig = apiConfig;
    }

    @Override
    public HttpResponse execute(HttpRequest originRequest) {
        RequestBody body = convertBody(originRequest);
        Request.Builder builder = new Request.Builder();
        builder.url(getUrl(originRequest.getApi()));
        addHeaders(builder, originRequest.getHeaders());
        addBody(builder, body, originRequest.getMethod());
        try {
            Response realResponse = client.newCall(builder.build()).execute();
            String sign = realResponse.headers().get("sign");
            // bytes() reads the whole body into memory; sign is null when the header is absent.
            return new HttpResponse(realResponse.code(), realResponse.body().bytes(), sign);
        } catch (IOException e) {
            LOG.error("OkHttp connect remote bring a IOException", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * GET has no case, so the builder keeps OkHttp's default GET and the prepared body is not
     * sent; DELETE does send it.
     */
    private void addBody(Request.Builder builder, RequestBody body, Method method) {
        switch (method) {
            case POST:
                builder.post(body);
                break;
            case PUT:
                builder.put(body);
                break;
            case DELETE:
                builder.delete(body);
                break;
        }
    }

    /**
     * builder.header replaces any earlier value of the same name, and fixed headers come after the
     * caller's, so for a name in both lists the ApiConfig value wins.
     */
    private void addHeaders(Request.Builder builder, List<Pair<String, String>> headers) {
        List<Pair<String, String>> all = new ArrayList<>();
        all.addAll(ObjectUtils.defaultIfNull(headers, Collections.EMPTY_LIST));
        all.addAll(ObjectUtils.defaultIfNull(apiConfig.getFixHeaders(), Collections.emptyList()));
        for (Iterator<Pair<String, String>> iter = all.iterator(); iter.hasNext(); ) {
            Pair<String, String> next = iter.next();
            builder.header(next.getLeft(), next.getRight());
        }
    }


    /**
     * The media type is parsed for every method, GET included; MediaType.get throws
     * IllegalArgumentException on a malformed value.
     */
    private RequestBody convertBody(HttpRequest originRequest) {
        MediaType mediaType = MediaType.get(originRequest.getMediaType());
        return RequestBody.create(mediaType, ObjectUtils.defaultIfNull(originRequest.getBody(), emptyBody));
    }


    /**
     * Adds one slash between domain and api only when the domain lacks one, e.g. "host" with
     * "v1/file" gives "host/v1/file".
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


    /**
     * Comparing canonical paths resolves "..", "." and symbolic links first, so a name such as
     * "../x.csv" that lands outside the directory is refused, as is one that resolves to the
     * directory itself.
     */
    private void checkInsideDirectory(File directory, File file) throws IOException {
        File base = directory.getCanonicalFile();
        File target = file.getCanonicalFile();
        if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
            throw new IOException("Invalid file name in Content-Disposition: " + file.getName());
        }
    }

    @Override
    public HttpFileResponse download(HttpRequest originRequest, File dirPath) {
        RequestBody body = convertBody(originRequest);
        Request.Builder builder = new Request.Builder();
        builder.url(getUrl(originRequest.getApi()));
        addHeaders(builder, originRequest.getHeaders());
        addBody(builder, body, originRequest.getMethod());
        // The response and the file are closed on every path, errors included
        try (Response realResponse = client.newCall(builder.build()).execute()) {
            String disposition = realResponse.header("Content-Disposition");
            if (StringUtils.isNotBlank(disposition)) {
                // Removing the prefix turns "attachment; filename=report.csv" into "report.csv"; a
                // header in any other form is kept whole and used as the file name.
                disposition = disposition.replace("attachment; filename=", "");
                InputStream inStream = realResponse.body().byteStream();
                File file = new File(dirPath, disposition);
                // The check runs before the FileOutputStream is opened, so a rejected name never
                // creates or truncates a file.
                checkInsideDirectory(dirPath, file);
                try (FileOutputStream fs = new FileOutputStream(file)) {
                    int byteread = 0;
                    byte[] buffer = new byte[1204];
                    // Copies in chunks until read returns -1 at the end of the stream.
                    while ((byteread = inStream.read(buffer)) != -1) {
                        fs.write(buffer, 0, byteread);
                    }
                    fs.flush();
                }
                return new HttpFileResponse(realResponse.code(), file);
            } else {
                // Without Content-Disposition the body is read as text and returned in place of a
                // file.
                return new HttpFileResponse(realResponse.code(), realResponse.body().string());
            }
        } catch (IOException e) {
            LOG.error("OkHttp connect remote bring a IOException", e);
            throw new RuntimeException(e);
        }
    }
}
