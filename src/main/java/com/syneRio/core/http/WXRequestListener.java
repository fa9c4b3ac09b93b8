/*
 * Receives a finished WXHttpTask on the main thread, split by outcome.
 */
package com.syneRio.core.http;

public interface WXRequestListener {
    void onSuccess(WXHttpTask task);

    void onError(WXHttpTask task);
}
