/*
 * Keeps a static list of open activities, each with the url it was opened for. add returns the
 * holder that destory later removes. The clear methods finish activities from the newest end or by
 * url. Each chosen holder is removed from the list at once, and its activity is finished on its
 * own UI thread, all under the class lock.
 */
package com.syneRio.core.common;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 已打开页面的栈：最早打开的在前，最新的在后
 */
public class ActivityPoolManager {

    public static class ActivityHolder {
        public final String url;
        public final Activity activity;

        ActivityHolder(String url, Activity activity) {
            this.url = url;
            this.activity = activity;
        }
    }

    private static final List<ActivityHolder> activityList = new ArrayList<>();

    public static synchronized ActivityHolder add(String url, Activity activity) {
        ActivityHolder holder = new ActivityHolder(url, activity);
        activityList.add(holder);
        return holder;
    }

    /**
     * 页面销毁时移出栈
     */
    public static synchronized void destory(ActivityHolder holder) {
        activityList.remove(holder);
    }

    /**
     * 关闭当前所有页面（新打开的页面随后入栈）
     */
    public static synchronized void clearOthers() {
        finishLast(activityList.size());
    }

    /**
     * 关闭全部页面，退出应用
     */
    public static synchronized void exitClient() {
        finishLast(activityList.size());
    }

    /**
     * 关闭最新的 size 个页面
     */
    public static synchronized void clearActivityBySize(int size) {
        finishLast(size);
    }

    /**
     * 从最新的页面开始关闭，直到只剩 sizeLeft 个页面
     */
    public static synchronized void clearActivityBySizeLeft(int sizeLeft) {
        // For example, 5 pages and sizeLeft 2 finishes the newest 3; a sizeLeft at or above the
        // count gives zero or less, and nothing closes.
        finishLast(activityList.size() - sizeLeft);
    }

    /**
     * 关闭地址相同（忽略查询参数）的页面
     */
    public static synchronized void clearActivityByUrl(String url) {
        // Compares only the part before the first '?', so "a/b.js?id=1" and "a/b.js?id=2" both
        // match "a/b.js"; the loop walks a copy because finish removes from the list.
        String target = url.split("\\?")[0];
        for (ActivityHolder holder : new ArrayList<>(activityList)) {
            if (holder.url != null && holder.url.split("\\?")[0].equals(target)) {
                finish(holder);
            }
        }
    }

    private static void finishLast(int size) {
        // Stops when the list empties, so a size above the count closes everything without error.
        for (int i = 0; i < size && !activityList.isEmpty(); i++) {
            finish(activityList.get(activityList.size() - 1));
        }
    }

    private static void finish(ActivityHolder holder) {
        activityList.remove(holder);
        final Activity activity = holder.activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }
}
