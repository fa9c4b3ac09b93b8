package com.melritor.driver;

/**
 * Page lengths of continuous forms; value() is the byte that BasePrintCmd.SetPageLength sends.
 */
public enum PageLengthEnum {
    LENGTH_0(0), LENGTH_1(1), LENGTH_2(2), LENGTH_3(3);

    private final int value;

    PageLengthEnum(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
