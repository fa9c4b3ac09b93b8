/*
 * Static helpers that need a Context: reading a text asset, checking for a connected network,
 * showing a no-network toast and reading manifest meta-data. The asset and meta-data readers catch
 * their errors and return empty or null text instead of throwing.
 */
package com.syneRio.core.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.syneRio.core.base.ToastCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class BaseAppUtil {

    /**
     * 读取 assets 中的文本文件
     */
    public static String getJson(String fileName, Context context) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(fileName), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line gets '\n' appended, so the result ends with a newline even when the
                // file does not; on a read error, the text read so far is returned, and it is
                // empty if open failed.
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * 是否有可用网络
     */
    public static boolean isConnNet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network, which gives false.
        return info != null && info.isConnected();
    }

    public static void tipsNoNet(Context context) {
        ToastCompat.makeText(context, "网络未连接，请检查网络设置", ToastCompat.LENGTH_LONG).show();
    }

    /**
     * 读取 AndroidManifest 中 application 的 meta-data
     */
    public static String getAppMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Any meta-data type becomes text through String.valueOf, for example the integer 5
            // becomes "5"; a missing key or missing meta-data returns null.
            if (metaData != null && metaData.get(key) != null) {
                return String.valueOf(metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
