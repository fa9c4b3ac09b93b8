package com.syneRio.core.printer.holinBle;

/**
 * Receives the connection state, wrapped events, and integer error codes.
 */
public interface PrinterCallback {
    void onState(int state);
    void onEvent(PrinterEvent event);
    void onError(int error);
}
