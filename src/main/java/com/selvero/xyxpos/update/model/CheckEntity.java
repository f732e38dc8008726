/*
 * Holds the request data for a check. The method is fixed at GET, and the headers and params are
 * mutable maps that callers fill through their getters.
 */
package com.selvero.xyxpos.update.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 更新检查请求：地址、请求方法、请求头和查询参数，交给 CheckWorker 发出。
 */
public class CheckEntity {

    private String url;
    private final String method = "GET";
    /**
     * LinkedHashMap keeps entries in the order they were added.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> params = new LinkedHashMap<>();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
