/*
 * sendRequest turns a WXRequest into an okhttp call and enqueues it. The call runs on the shared
 * client, or on one limited to the PEM asset's certificates when HTTPS_STATUS is set. It reports
 * through the listener: onHttpStart first, onHeadersReceived once a response arrives, then
 * onHttpFinish with a filled OKHttpWXResponse. A network error, an exception while building the
 * request, or an IOException while reading the body goes through finishWithError, which sets
 * status and error code to "-1". After enqueue, the callbacks run on okhttp's dispatcher threads.
 */
package com.syneRio.core.http;

import com.syneRio.core.Constant;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.adapter.IWXHttpAdapter;
import com.taobao.weex.common.WXRequest;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * weex 网络适配器：用 okhttp 请求，响应带内容的 md5。
 * Constant.HTTPS_STATUS 为 true 时只信任 assets 中 Constant.HTTPS_PEM_FILE_NAME 的证书。
 */
public class OkHttpWXHttpAdapter implements IWXHttpAdapter {
    /** The app's one okhttp client: its connection pool and threads serve every request. */
    public static final OkHttpClient CLIENT = new OkHttpClient();
    /**
     * Built on the first request made while HTTPS_STATUS is true, then reused; changing
     * HTTPS_PEM_FILE_NAME afterwards does not rebuild it.
     */
    private static OkHttpClient pemClient;

    @Override
    public void sendRequest(WXRequest request, final OnHttpListener listener) {
        if (listener != null) {
            listener.onHttpStart();
        }
        final OKHttpWXResponse response = new OKHttpWXResponse();
        try {
            OkHttpClient client = getClient();
            // A positive timeoutMs derives a client with that connect and read timeout for this
            // call only; newBuilder keeps the base client's pool and dispatcher, and leaves the
            // write timeout as it was.
            if (request.timeoutMs > 0) {
                client = client.newBuilder()
                        .connectTimeout(request.timeoutMs, TimeUnit.MILLISECONDS)
                        .readTimeout(request.timeoutMs, TimeUnit.MILLISECONDS)
                        .build();
            }
            // A null method means GET, and the name is upper-cased, so "post" becomes "POST".
            String method = request.method == null ? "GET" : request.method.toUpperCase();
            RequestBody body = null;
            // A body is attached only to non-GET requests; okhttp's method() throws when POST or
            // PUT come without one, and that lands in the outer catch as a "-1" response.
            if (request.body != null && !"GET".equals(method)) {
                // The media type comes from a Content-Type entry in paramMap, with form-urlencoded
                // as the default.
                String contentType = request.paramMap == null ? null : request.paramMap.get("Content-Type");
                body = RequestBody.create(request.body,
                        MediaType.parse(contentType == null ? "application/x-www-form-urlencoded" : contentType));
            }
            Request.Builder builder = new Request.Builder().url(request.url).method(method, body);
            if (request.paramMap != null) {
                for (Map.Entry<String, String> entry : request.paramMap.entrySet()) {
                    // addHeader keeps duplicate names instead of replacing them.
                    builder.addHeader(entry.getKey(), entry.getValue());
                }
            }
            client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    finishWithError(response, e, listener);
                }

                @Override
                public void onResponse(Call call, Response okResponse) {
                    try {
                        if (listener != null) {
                            listener.onHeadersReceived(okResponse.code(), okResponse.headers().toMultimap());
                        }
                        // The whole body is read into memory before the status is checked, so an
                        // error body becomes errorMsg, decoded as UTF-8.
                        byte[] bytes = okResponse.body().bytes();
                        response.statusCode = String.valueOf(okResponse.code());
                        // Success means a code from 200 to 299; a 404, for example, leaves data
                        // and md5 null and sets errorCode to "404".
                        if (okResponse.isSuccessful()) {
                            response.originalData = bytes;
                            response.data = bytes;
                            response.md5 = md5(bytes);
                        } else {
                            response.errorCode = response.statusCode;
                            response.errorMsg = new String(bytes, "utf-8");
                        }
                        if (listener != null) {
                            listener.onHttpFinish(response);
                        }
                    } catch (IOException e) {
                        finishWithError(response, e, listener);
                    } finally {
                        // Closing in finally frees the connection even when reading the body
                        // failed.
                        okResponse.close();
                    }
                }
            });
        } catch (Exception e) {
            finishWithError(response, e, listener);
        }
    }

    private static void finishWithError(OKHttpWXResponse response, Exception e, OnHttpListener listener) {
        // "-1" marks a request that produced no HTTP status, so it cannot be mistaken for a real
        // code.
        response.statusCode = "-1";
        response.errorCode = "-1";
        response.errorMsg = e.getMessage();
        if (listener != null) {
            listener.onHttpFinish(response);
        }
    }

    private static synchronized OkHttpClient getClient() {
        if (!Constant.HTTPS_STATUS) {
            return CLIENT;
        }
        if (pemClient == null) {
            // Each certificate in the asset becomes an entry "ca0", "ca1" and so on in an empty
            // keystore, so server chains must lead to one of these certificates rather than to the
            // system roots.
            try (InputStream in = WXSDKEngine.getApplication().getAssets().open(Constant.HTTPS_PEM_FILE_NAME)) {
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, null);
                int index = 0;
                for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                    keyStore.setCertificateEntry("ca" + index++, cert);
                }
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(keyStore);
                // okhttp's sslSocketFactory needs this X509 trust manager alongside the factory it
                // was used to build.
                X509TrustManager trustManager = (X509TrustManager) factory.getTrustManagers()[0];
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustManager}, null);
                pemClient = CLIENT.newBuilder().sslSocketFactory(sslContext.getSocketFactory(), trustManager).build();
            } catch (Exception e) {
                CrashReport.postCatchedException(e);
                // On any load failure, the error goes to Bugly and this call uses CLIENT;
                // pemClient stays null, so the next call tries loading again.
                return CLIENT;
            }
        }
        return pemClient;
    }

    static String md5(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            // Signum 1 makes the digest a positive number, and %032x pads with leading zeros to 32
            // hex digits, so a digest whose first byte is below 0x10 keeps its leading '0'.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return null;
        }
    }
}
