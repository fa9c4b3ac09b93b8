/*
 * Builds and shows Android toasts from the stored Application context. Through reflection it wraps
 * each toast's internal handler so that an exception thrown while that handler dispatches a
 * message is swallowed. init must run before any toast is made, because every path uses the
 * application field rather than any context passed in. s and l show short and long toasts
 * immediately, while makeText returns the toast for the caller to show.
 */
package com.syneRio.core.base;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.tencent.bugly.crashreport.CrashReport;

import java.lang.reflect.Field;

/**
 * Toast 兼容
 */
public class ToastCompat {
    public static int LENGTH_SHORT = 0;
    public static int LENGTH_LONG = 1;
    private static Field sField_TN;
    private static Field sField_TN_Handler;
    private static Application application;

    static {
        // The Field lookups run once, when the class loads. If either fails, the fields stay null,
        // hook then fails inside its own try, and toasts are shown without the wrapper.
        try {
            sField_TN = Toast.class.getDeclaredField("mTN");
            sField_TN.setAccessible(true);
            sField_TN_Handler = sField_TN.getType().getDeclaredField("mHandler");
            sField_TN_Handler.setAccessible(true);
        } catch (Exception e) {
        }
    }

    public static void init(Application currentApplication) {
        application = currentApplication;
    }

    private static void hook(Toast toast) {
        try {
            Object tn = sField_TN.get(toast);
            Handler preHandler = (Handler) sField_TN_Handler.get(tn);
            // The original handler is kept inside the wrapper and still receives handleMessage, so
            // the toast behaves as before apart from the swallowed exceptions.
            sField_TN_Handler.set(tn, new SafelyHandlerWarpper(preHandler));
        } catch (Exception e) {
        }
    }

    public static void s(CharSequence content) {
        showToast(content, LENGTH_SHORT);
    }

    public static void l(CharSequence content) {
        showToast(content, LENGTH_LONG);
    }


    public static Toast makeText(Context ctx, int resId, int duration) {
        return makeText(ctx, ctx.getResources().getText(resId), duration);
    }

    /**
     * ctx is unused here; the toast is always built from application.
     */
    public static Toast makeText(Context ctx, CharSequence text, int duration) {
        try {
            Toast toast = Toast.makeText(application, text, duration);
            hook(toast);
            return toast;
        } catch (Exception e) {
            // Toast.makeText throws on a thread without a Looper. Preparing one for the current
            // thread lets the second attempt succeed.
            Looper.prepare();
            Toast toast = Toast.makeText(application, text, duration);
            hook(toast);
            return toast;
        }
    }


    private static void showToast(CharSequence content, int duration) {
        try {
            Toast toast = Toast.makeText(application, content, duration);
            hook(toast);
            toast.show();
        } catch (Exception e) {
            // Failures while showing are reported to Bugly rather than thrown to the caller.
            CrashReport.postCatchedException(e);
        }
    }


    // 包装 Toast 内部的 Handler，吞掉分发消息时抛出的异常
    public static class SafelyHandlerWarpper extends Handler {
        private Handler impl;

        /**
         * Handler's no-argument constructor binds the wrapper to the Looper of the thread that
         * calls hook.
         */
        public SafelyHandlerWarpper(Handler impl) {
            this.impl = impl;
        }

        @Override
        public void dispatchMessage(Message msg) {
            // For messages without a callback, super.dispatchMessage ends in handleMessage, which
            // forwards to the wrapped handler. Any Exception raised on that path is dropped here.
            try {
                super.dispatchMessage(msg);
            } catch (Exception e) {
            }
        }

        @Override
        public void handleMessage(Message msg) {
            impl.handleMessage(msg);
        }
    }

}
