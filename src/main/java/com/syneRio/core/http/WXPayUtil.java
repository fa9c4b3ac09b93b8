/*
 * Sends the map as a form-encoded POST on the shared OkHttpWXHttpAdapter client and blocks the
 * calling thread until the reply arrives.
 */
package com.syneRio.core.http;

import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts the pay order form to the pay server and returns the reply text.
 */
public class WXPayUtil {
    private static final OkHttpClient client = OkHttpWXHttpAdapter.CLIENT;

    public static String httpPost(String url, Map<String, String> params) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Entries with a null value are left out of the form instead of being sent empty.
            if (entry.getValue() != null) {
                form.add(entry.getKey(), entry.getValue());
            }
        }
        Request request = new Request.Builder().url(url).post(form.build()).build();
        // The try-with-resources closes the response after the body is read; a non-2xx reply is
        // returned as text, not thrown.
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        }
    }
}
