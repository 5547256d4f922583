package com.evdatro.api.client.proxy;

import com.evdatro.api.client.HttpFileResponse;
import com.evdatro.api.client.HttpRequest;
import com.evdatro.api.client.HttpResponse;

import java.io.File;

public interface ExecuteProxy {

    enum Method {
        POST,
        GET,
        PUT,
        DELETE
    }


    /**
     * 发起一个同步请求
     * @param request 请求内容
     * @return 响应内容
     */
    HttpResponse execute(HttpRequest request);


    /**
     * 文件下载
     * @param request 请求内容
     * @param dirPath 文件保存目录
     * @return 下载结果
     */
    HttpFileResponse download(HttpRequest request, File dirPath);

}
