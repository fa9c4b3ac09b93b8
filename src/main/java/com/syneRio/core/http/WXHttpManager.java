/*
 * Sends a page request for a WXHttpTask through one shared OkHttpWXHttpAdapter and reports the
 * outcome on the main thread. sendRequest builds a WXRequest that carries only the task's URL and
 * an empty parameter map. When the adapter finishes, the response is stored on the task before the
 * listener call is posted, so onSuccess or onError can read task.response. A null errorCode
 * selects onSuccess and any other value selects onError; a task without a listener still gets its
 * response stored.
 */
package com.syneRio.core.http;

import android.os.Handler;
import android.os.Looper;

import com.taobao.weex.adapter.IWXHttpAdapter;
import com.taobao.weex.common.WXRequest;
import com.taobao.weex.common.WXResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 下载页面，结果在主线程交给 WXRequestListener
 */
public class WXHttpManager {
    private static final WXHttpManager instance = new WXHttpManager();

    private final OkHttpWXHttpAdapter adapter = new OkHttpWXHttpAdapter();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static WXHttpManager getInstance() {
        return instance;
    }

    public void sendRequest(final WXHttpTask task) {
        WXRequest request = new WXRequest();
        request.url = task.url;
        request.paramMap = new HashMap<>();
        adapter.sendRequest(request, new IWXHttpAdapter.OnHttpListener() {
            @Override
            public void onHttpStart() {
            }

            @Override
            public void onHeadersReceived(int statusCode, Map<String, List<String>> headers) {
            }

            @Override
            public void onHttpUploadProgress(int uploadProgress) {
            }

            @Override
            public void onHttpResponseProgress(int loadedLength) {
            }

            @Override
            public void onHttpFinish(final WXResponse response) {
                // The response must be an OKHttpWXResponse or this cast throws; it is stored
                // before the post so the listener reads it on the main thread.
                task.response = (OKHttpWXResponse) response;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (task.requestListener == null) {
                            return;
                        }
                        if (response.errorCode == null) {
                            task.requestListener.onSuccess(task);
                        } else {
                            task.requestListener.onError(task);
                        }
                    }
                });
            }
        });
    }
}
