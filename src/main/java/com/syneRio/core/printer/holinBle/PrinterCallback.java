package com.syneRio.core.printer.holinBle;

/**
 * Receives printer state by page number, wrapped events, and integer error codes.
 */
public interface PrinterCallback {
    void onState(int pageSN);
    void onEvent(PrinterEvent event);
    void onError(int error);
}
