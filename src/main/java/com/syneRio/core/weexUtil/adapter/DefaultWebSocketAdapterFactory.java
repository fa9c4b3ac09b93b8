/*
 * Each createWebSocketAdapter call returns a new adapter that owns at most one okhttp WebSocket on
 * the shared client. connect opens the socket and forwards open, text, closed and failure events
 * to the Weex EventListener.
 */
package com.syneRio.core.weexUtil.adapter;

import com.syneRio.core.http.OkHttpWXHttpAdapter;
import com.taobao.weex.appfram.websocket.IWebSocketAdapter;
import com.taobao.weex.appfram.websocket.IWebSocketAdapterFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * JS 的 WebSocket：用 okhttp 连接
 */
public class DefaultWebSocketAdapterFactory implements IWebSocketAdapterFactory {
    private static final OkHttpClient client = OkHttpWXHttpAdapter.CLIENT;

    @Override
    public IWebSocketAdapter createWebSocketAdapter() {
        return new IWebSocketAdapter() {
            private WebSocket webSocket;

            @Override
            public void connect(String url, String protocol, final EventListener listener) {
                Request.Builder builder = new Request.Builder().url(url);
                // The subprotocol header is sent only when one was given.
                if (protocol != null && !protocol.isEmpty()) {
                    builder.header("Sec-WebSocket-Protocol", protocol);
                }
                // newWebSocket returns at once; the listener methods below run on okhttp's
                // threads, not the caller's.
                webSocket = client.newWebSocket(builder.build(), new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        listener.onOpen();
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        listener.onMessage(text);
                    }

                    @Override
                    public void onClosed(WebSocket webSocket, int code, String reason) {
                        // Every close that okhttp reports is passed on as clean.
                        listener.onClose(code, reason, true);
                    }

                    @Override
                    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                        // okhttp calls nothing after a failure, so the listener then gets onError
                        // with only the message and no onClose.
                        listener.onError(t.getMessage());
                    }
                });
            }

            @Override
            public void send(String data) {
                // Before connect there is no socket, and the data is dropped.
                if (webSocket != null) {
                    webSocket.send(data);
                }
            }

            @Override
            public void close(int code, String reason) {
                if (webSocket != null) {
                    // close starts the closing handshake, while destroy's cancel drops the
                    // connection at once.
                    webSocket.close(code, reason);
                }
            }

            @Override
            public void destroy() {
                if (webSocket != null) {
                    webSocket.cancel();
                }
            }
        };
    }
}
