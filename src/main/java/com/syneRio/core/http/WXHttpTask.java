/*
 * Carries one request's URL and listener in, and its response back.
 */
package com.syneRio.core.http;

/**
 * 一次页面请求：地址、监听与响应
 */
public class WXHttpTask {
    public String url;
    public WXRequestListener requestListener;
    public OKHttpWXResponse response;
}
