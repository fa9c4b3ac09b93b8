/*
 * Pairs an integer event code with an optional payload object.
 */
package com.syneRio.core.printer.holinBle;

public class PrinterEvent {
    public int event;
    public Object object;

    public PrinterEvent(int event, Object object) {
        this.event = event;
        this.object = object;
    }
}
