// Stand-in for Huawei Scan Kit (not served by any registry here): one decoded code and the format constants.
package com.huawei.hms.ml.scan;

public class HmsScan {
    public static final int QRCODE_SCAN_TYPE = 1;
    public static final int ISBN_NUMBER_FORM = 1 << 1;
    public static final int ARTICLE_NUMBER_FORM = 1 << 2;
    public static final int CODABAR_SCAN_TYPE = 1 << 3;
    public static final int CODE39_SCAN_TYPE = 1 << 4;
    public static final int CODE93_SCAN_TYPE = 1 << 5;
    public static final int CODE128_SCAN_TYPE = 1 << 6;
    public static final int EAN8_SCAN_TYPE = 1 << 7;
    public static final int EAN13_SCAN_TYPE = 1 << 8;
    public static final int UPCCODE_A_SCAN_TYPE = 1 << 9;
    public static final int UPCCODE_E_SCAN_TYPE = 1 << 10;

    public String originalValue;

    public HmsScan(String originalValue) {
        this.originalValue = originalValue;
    }

    public String getOriginalValue() {
        return originalValue;
    }
}
