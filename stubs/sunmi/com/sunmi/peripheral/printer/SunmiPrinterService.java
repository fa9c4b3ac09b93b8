// Stand-in for the Sunmi built-in printer (a device; no registry serves it): what it prints goes
// on its paper, which getPaper shows.
package com.sunmi.peripheral.printer;

public class SunmiPrinterService {
    private final StringBuilder paper = new StringBuilder();
    private float fontSize = 24;

    public void printerInit() {
        fontSize = 24;
    }

    public void setFontSize(float size) {
        fontSize = size;
    }

    public void printText(String text) {
        paper.append("[").append((int) fontSize).append("]").append(text);
    }

    public void lineWrap(int lines) {
        for (int i = 0; i < lines; i++) {
            paper.append("\n");
        }
    }

    public String getPaper() {
        return paper.toString();
    }
}
