/*
 * Static configuration shared across the app: URLs, keys and ids as plain static fields, plus
 * boolean switches that other code reads and flips at run time. The string fields stay null until
 * something assigns them.
 */
package com.syneRio.core;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * APP 配置：WeexApplication 从 app-core.json 读入，模块运行时修改其中的开关
 */
public class Constant {
    public static String BUGLY_KEY;
    public static String MAIN_URL;
    public static String SYS_SOCKET_URL;
    public static String HTTPS_PEM_FILE_NAME;
    public static String IMAGE_HOST;
    public static String IMG_UPLOAD_URL;
    public static String WX_OPEN_APP_ID;
    public static String UMENG_APP_KEY;
    public static String UMENG_PUSH_APP_SECRET;
    public static String APPLICATION_ID;
    public static String WEEX_CATEGORY;
    public static String OVERDUE_IMG_URL;

    // 友盟推送只初始化一次，初始化后置为 false
    public static boolean IS_AGREED_UMEN = true;
    // true 时请求只信任 HTTPS_PEM_FILE_NAME 证书
    public static boolean HTTPS_STATUS = false;
    // 扫码模式 true 精准 false 快捷
    public static boolean IS_ACCURATE_SCAN = false;
    // 扫码页闪光灯状态
    public static boolean LIGHT_STATUS = false;

    /**
     * 图片缓存目录
     */
    public static String getSaveImgPath(Context context) {
        // The app's external Pictures folder; getExternalFilesDir gives null when external storage
        // is unavailable, and then files/images in internal storage is returned instead, which is
        // not created here.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "images");
        }
        return dir.getAbsolutePath();
    }
}
