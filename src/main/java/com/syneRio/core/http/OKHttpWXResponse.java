/*
 * A WXResponse that also carries the body bytes and their MD5 in hex.
 */
package com.syneRio.core.http;

import com.taobao.weex.common.WXResponse;

/**
 * 带页面内容与其 md5 的响应
 */
public class OKHttpWXResponse extends WXResponse {
    public byte[] data;
    public String md5;
}
