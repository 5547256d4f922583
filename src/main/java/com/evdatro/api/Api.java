/*
 * Describes an endpoint: its path, HTTP method, api-version header value and fastjson response
 * type.
 */
package com.evdatro.api;

import com.alibaba.fastjson.TypeReference;
import com.evdatro.api.client.proxy.ExecuteProxy;

public interface Api<R> {

    String getApi();

    ExecuteProxy.Method getMethod();

    String getVersion();

    TypeReference<R> getResponseType();

}
