/*
 * Holds one static Activity reference, shared by the whole process and unset by default.
 */
package com.syneRio.core.websocket;

import android.app.Activity;

/**
 * 系统消息：正在显示消息的 SystemToastActivity
 */
public class WebSocketService {
    public static Activity doingInfoActivity;
}
