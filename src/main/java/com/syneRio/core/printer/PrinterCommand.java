/*
 * Lists three printer command sets, ESC, TSC and CPCL, as enum constants.
 */
package com.syneRio.core.printer;

/**
 * 打印指令枚举类
 */
public enum PrinterCommand {
    ESC, TSC, CPCL;
}
