/*
 * Bootstraps the app when its process starts. It loads settings from a JSON asset into Constant,
 * builds the Weex engine with custom HTTP, image, WebSocket and JS-exception adapters, and
 * registers the native modules and components that JS pages can call. It also sets up image
 * loading, push, the map style files, a Bluetooth service and speech. Hardware barcode scanners
 * are wired in through broadcast receivers; each result goes back to JS through
 * WXBridgeManager.callback, using the instance and callback ids a page stored under "scan-event".
 * Static fields such as context and wxStorage are only usable after onCreate has run.
 */
package com.syneRio.core.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.ScanManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import com.alibaba.fastjson.JSONObject;
import com.calnedex.ruyiOrder.module.ImEventModule;
import com.syneRio.core.Constant;
import com.syneRio.core.ENV;
import com.syneRio.core.R;
import com.syneRio.core.blueTooth.BlueToothManager;
import com.syneRio.core.common.BaseAppUtil;
import com.syneRio.core.common.INavBar;
import com.syneRio.core.common.SQLiteHelper;
import com.syneRio.core.common.SpeechUtils;
import com.syneRio.core.helper.PushHelper;
import com.syneRio.core.http.OkHttpWXHttpAdapter;
import com.syneRio.core.location.WXMapComponent;
import com.syneRio.core.module.BlueToothModule;
import com.syneRio.core.module.EventCenterModule;
import com.syneRio.core.module.GeolocationCenterModule;
import com.syneRio.core.module.LocationCenterModule;
import com.syneRio.core.module.PayModule;
import com.syneRio.core.module.PhotoCenterModule;
import com.syneRio.core.module.ScanCenterModule;
import com.syneRio.core.module.ToastCenterModule;
import com.syneRio.core.module.VideoCenterModule;
import com.syneRio.core.module.WXShareModule;
import com.syneRio.core.printer.BluetoothConnectService;
import com.syneRio.core.webView.WebViewComponent;
import com.syneRio.core.weexUtil.adapter.DefaultWebSocketAdapterFactory;
import com.syneRio.core.weexUtil.adapter.FrescoImageAdapter;
import com.syneRio.core.weexUtil.adapter.FrescoImageComponent;
import com.syneRio.core.weexUtil.adapter.JSExceptionAdapter;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.listener.RequestListener;
import com.facebook.imagepipeline.listener.RequestLoggingListener;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.taobao.weex.InitConfig;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.appfram.storage.DefaultWXStorage;
import com.taobao.weex.bridge.WXBridgeManager;
import com.taobao.weex.common.WXException;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WeexApplication extends MultiDexApplication {

    /**
     * Action that mScanReceiver listens for once initYBXScan has registered it.
     */
    private static final String SCAN_ACTION = "urovo.rcv.message";//扫描结束action
    /**
     * Set to true at every onCreate; nothing in this class resets it.
     */
    public static boolean ifFirstInApp;
    private Vibrator mVibrator;

    //声音相关
    private SoundPool soundpool = null;
    /**
     * Sample id returned by SoundPool.load in initYBXScan and played on each scan from that
     * scanner.
     */
    private int soundid;
    private ScanManager mScanManager;

    /**
     * Base context stored in onCreate and kept static. Code without a Context, such as
     * PageCacheManager's error toast, reads it from here.
     */
    public static Context context;
    /**
     * Action names and intent-extra keys for the broadcast-based scanners. Each action is
     * registered for exactly one receiver below, and each receiver reads its own extra key: DATA,
     * IDATA or MOBYDATA.
     */
    private static final String ACTION_DATA_CODE_RECEIVED = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED";
    private static final String DATA = "data";
    private static final String MOBYDATA = "com.android.decode.intentwedge.barcode_string";
    private static final String IDATA = "value";
    private static final String IDATE_DATA_CODE_RECEIVED = "android.intent.action.SCANRESULT";
    private static final String MOBYDATA_CODE_RECEIVED = "com.android.decodewedge.decode_action";

    /**
     * Storage built from context in onCreate and shared statically.
     */
    public static DefaultWXStorage wxStorage;

    public static Boolean isOpenLocation = false;

    /**
     * Handles broadcasts for the ACTION_DATA_CODE_RECEIVED action. A missing or empty code is
     * ignored; otherwise the code is wrapped as a map with key "code" and sent to the JS callback
     * whose ids the page saved in storage. The trailing true is Weex's keep-alive flag, so one
     * registration can receive many scans.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String code = intent.getStringExtra(DATA);
            if (code != null && !code.isEmpty()) {
                final String instanceId = String.valueOf(ENV.getStorage("scan-event", "instanceId", ""));
                final String callbackId = String.valueOf(ENV.getStorage("scan-event", "callbackId", ""));
                if (instanceId != null && callbackId != null) {
                    WXBridgeManager.getInstance().callback(instanceId, callbackId, new HashMap() {{
                        put("code", code);
                    }}, true);
                }
            }
        }
    };

    /**
     * Same flow as receiver, but the scanned text is read from the IDATA extra.
     */
    private BroadcastReceiver idateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String code = intent.getStringExtra(IDATA);
            if (code != null && !code.isEmpty()) {
                final String instanceId = String.valueOf(ENV.getStorage("scan-event", "instanceId", ""));
                final String callbackId = String.valueOf(ENV.getStorage("scan-event", "callbackId", ""));
                if (instanceId != null && callbackId != null) {
                    WXBridgeManager.getInstance().callback(instanceId, callbackId, new HashMap() {{
                        put("code", code);
                    }}, true);
                }
            }
        }
    };

    /**
     * Same flow again, reading the MOBYDATA string extra.
     */
    private BroadcastReceiver mobydataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String code = intent.getStringExtra(MOBYDATA);
            if (code != null && !code.isEmpty()) {
                final String instanceId = String.valueOf(ENV.getStorage("scan-event", "instanceId", ""));
                final String callbackId = String.valueOf(ENV.getStorage("scan-event", "callbackId", ""));
                if (instanceId != null && callbackId != null) {
                    WXBridgeManager.getInstance().callback(instanceId, callbackId, new HashMap() {{
                        put("code", code);
                    }}, true);
                }
            }
        }
    };

    /**
     * Receives results from the ScanManager scanner opened in initYBXScan. It uses soundpool,
     * soundid, mVibrator and mScanManager, which that method sets before it registers this
     * receiver.
     */
    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Sound and vibration run before any data check, so they fire even when the broadcast
            // carries no barcode.
            soundpool.play(soundid, 1, 1, 0, 0, 1);
            mVibrator.vibrate(100);// APP的振动,手机必须支持振动功能
            byte[] barcode = intent.getByteArrayExtra("barocode");
            if (barcode == null) {
                return;
            }
            // The reported length is used only when it fits the array. With a 12-byte array, a
            // length of 20 or -1 is replaced by 12, while the default 0 (no extra) yields an empty
            // string.
            int barocodelen = intent.getIntExtra("length", 0);
            if (barocodelen < 0 || barocodelen > barcode.length) {
                barocodelen = barcode.length;
            }
            byte barcodeType = intent.getByteExtra("barcodeType", (byte) 0);
            Log.i("debug", "----codetype--" + barcodeType);
            // Bytes are decoded with the platform default charset; barcodeType is only logged.
            final String barcodeStr = new String(barcode, 0, barocodelen);
            // Decoding is stopped for each result. Unlike the other receivers, the code and ids
            // are passed to JS without an emptiness check.
            mScanManager.stopDecode();
            final String instanceId = String.valueOf(ENV.getStorage("scan-event", "instanceId", ""));
            final String callbackId = String.valueOf(ENV.getStorage("scan-event", "callbackId", ""));
            WXBridgeManager.getInstance().callback(instanceId, callbackId, new HashMap() {{
                put("code", barcodeStr);
            }}, true);
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();
        // Marks a fresh process start.
        ifFirstInApp = true;
        // Config must load first, because the custom options below use the APPLICATION_ID it sets.
        initConfigJson();
        // context is assigned before wxStorage, initImageloader and initAMapStyle, all of which
        // use it.
        context =this.getBaseContext();
        wxStorage = new DefaultWXStorage(context);
        // ToastCompat needs the application before any toast is made, including the toasts raised
        // by PageCacheManager.
        ToastCompat.init(this);
        // If config loading failed before applicationId was read, these options carry whatever
        // APPLICATION_ID already held.
        WXSDKEngine.addCustomOptions("appName", Constant.APPLICATION_ID);
        WXSDKEngine.addCustomOptions("appGroup", Constant.APPLICATION_ID);
        // Custom options are added before initialize. The HTTP adapter set here is the one
        // PageCacheManager obtains from WXSDKManager to refresh its cache.
        WXSDKEngine.initialize(this,
                new InitConfig.Builder()
                        //用来扩展到 weex sdk 的内置方法,但是默认的 weex sdk 中不会去实现,需要用户自己去实现。
                        .setHttpAdapter(new OkHttpWXHttpAdapter())
                        .setImgAdapter(new FrescoImageAdapter())
                        .setWebSocketAdapterFactory(new DefaultWebSocketAdapterFactory())
                        .setJSExceptionAdapter(new JSExceptionAdapter())
                        .build()
        );
        // Fresco setup and all registrations share one try block. A WXException from any
        // registration skips the remaining ones and the nav-bar setter; it is printed and
        // reported, and startup continues.
        try{
            Set<RequestListener> requestListeners = new HashSet<>();
            requestListeners.add(new RequestLoggingListener());
            Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                    .setRequestListeners(requestListeners)
                    .build());

            //扩展 module 到 weex 容器中,这个模块的方法可以直接在 JS 中调用
            WXSDKEngine.registerModule("event", EventCenterModule.class);//事件组件
            WXSDKEngine.registerModule("locationEvent", LocationCenterModule.class);//定位组件
            WXSDKEngine.registerModule("photoEvent", PhotoCenterModule.class);//拍照库组件
            WXSDKEngine.registerModule("geolocation", GeolocationCenterModule.class);//高德地图定位组件
            WXSDKEngine.registerModule("scanEvent", ScanCenterModule.class);//扫码组件

            WXSDKEngine.registerModule("wxPayEvent", PayModule.class);//支付组件
            WXSDKEngine.registerModule("toastEvent", ToastCenterModule.class);//提示组件
            WXSDKEngine.registerModule("wxShareEvent", WXShareModule.class);//微信分享朋友圈
            WXSDKEngine.registerModule("blueToothModule", BlueToothModule.class);//蓝牙相关
            WXSDKEngine.registerModule("videoEvent", VideoCenterModule.class);
            WXSDKEngine.registerModule("imEvent", ImEventModule.class);

            //扩展 Component 组件到 weex 容器中
            WXSDKEngine.registerComponent("image", FrescoImageComponent.class);//扩展 image 组件到 weex 容器中
            WXSDKEngine.registerComponent("bubu-web", WebViewComponent.class);//扩展 web 组件到 weex 容器中
            WXSDKEngine.registerComponent("bubu-map", WXMapComponent.class);//扩展 高德地图 组件到 weex 容器中
            WXSDKEngine.setActivityNavBarSetter(INavBar.getInstance(this));
        } catch (WXException e){
            e.printStackTrace();
            CrashReport.postCatchedException(e);
        }
        // Image loading runs after context is set, because its disk cache folder comes from
        // Constant.getSaveImgPath(context).
        initImageloader();				/*部分初始化开始*/
        PushHelper.preInit(this);       /*推送预初始化*/
        initYBXScan();                  /*扫码器初始*/
        initSunMiScan();                /*Sunmi扫码器初始*/
        initAMapStyle();                /*高德地图样式文件初始化*/
        closeAndroidPDialog();          /*Android p等限制关闭*/
        // A failure to start the Bluetooth service is reported and does not stop the remaining
        // setup.
        try {
            startService(new Intent(this, BluetoothConnectService.class));
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
        }
        // Each of these scanner setups registers its receiver only when Build.BRAND matches its
        // string; on other devices the call does nothing.
        initDataScan();
        initMobydataScan();
        SpeechUtils.getInstance(context);         /*语音初始化*/
    }

    //获取APP的配置Json
    private void initConfigJson() {
        // fastjson's getString returns null for an absent key, so a missing entry leaves that
        // Constant field null rather than failing.
        String configJsonStr = BaseAppUtil.getJson("app-core.json", this);
        try {
            JSONObject appConfigJson = JSONObject.parseObject(configJsonStr);
            Constant.BUGLY_KEY = appConfigJson.getString("buglyKey");
            Constant.MAIN_URL = appConfigJson.getString("mainUrl");
            Constant.SYS_SOCKET_URL = appConfigJson.getString("sysSocketUrl");
            Constant.HTTPS_PEM_FILE_NAME = appConfigJson.getString("httpsPemFile");
            Constant.IMAGE_HOST = appConfigJson.getString("imageHost");
            Constant.IMG_UPLOAD_URL = appConfigJson.getString("imageUploadUrl");
            Constant.WX_OPEN_APP_ID = appConfigJson.getString("wxOpenAppId");
            Constant.UMENG_APP_KEY = appConfigJson.getString("umengAppKey");
            Constant.UMENG_PUSH_APP_SECRET = appConfigJson.getString("umengPushAppSecret");
            Constant.APPLICATION_ID = appConfigJson.getString("applicationId");
            // Derived value: an applicationId of "a.b" gives the category
            // "weex.intent.category.a.b".
            Constant.WEEX_CATEGORY = "weex.intent.category." + Constant.APPLICATION_ID;
            Constant.OVERDUE_IMG_URL = appConfigJson.getString("overImgUrl");
        } catch (Exception e) {
            // Any failure, such as a null or malformed JSON string, is reported and a short toast
            // is shown. Fields assigned before the failing line keep their new values; later ones
            // keep their old values.
            CrashReport.postCatchedException(e);
            Toast.makeText(this, "APP配置读取失败", Toast.LENGTH_SHORT).show();
        }
    }

    /*Sunmi扫描枪*/
    private void initSunMiScan(){
        // String.equals is case-sensitive, so the brand must match exactly for the receiver to be
        // registered.
        if(Build.BRAND.equals("SUNMI")){
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_DATA_CODE_RECEIVED);
            registerReceiver(receiver, filter);
        }
    }
    private void initDataScan(){
        if(Build.BRAND.equals("iData")){
            IntentFilter filter = new IntentFilter();
            filter.addAction(IDATE_DATA_CODE_RECEIVED);
            registerReceiver(idateReceiver, filter);
        }
    }

    private void initMobydataScan(){
        if(Build.BRAND.equals("Mobydata")){
            IntentFilter filter = new IntentFilter();
            filter.addAction(MOBYDATA_CODE_RECEIVED);
            registerReceiver(mobydataReceiver, filter);
        }
    }

    //初始化ImageLoad
    public void initImageloader() {
        // Default options for every ImageLoader request: failed loads show R.drawable.error, and
        // images are cached both in memory and on disk. Decoding also honours EXIF orientation and
        // subsamples by powers of two.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.error) // 设置图片下载失败在ImageView上显示的图片。
                .resetViewBeforeLoading(false) // 设置图片在下载前是否重置，复位。可以在ImageView可复用的情况下使用。
                .delayBeforeLoading(0)  // 下载前的延迟时间。
                .cacheInMemory(true) // 设置下载的图片是否缓存在内存中。
                .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中。
                .considerExifParams(true)  // 是否考虑JPEG图像EXIF参数（旋转， 翻转）。
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2) // 设置图片以如何的编码方式显示在ImageView上。
                .bitmapConfig(Bitmap.Config.ARGB_8888)   // 设置图片的解码类型。
                .displayer(new SimpleBitmapDisplayer())  // 设置下载好的图片在显示在ImageView之前的可定制性的回调。
                .handler(new Handler())// Handler
                .build();

        //缓存的文件的地址
        File cacheDir = new File(Constant.getSaveImgPath(context));
        //不存在时创建此文件夹
        if (!cacheDir.exists()){
            cacheDir.mkdirs();
        }
        // 设置ImageLoader的配置参数
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCacheExtraOptions(480, 800) // max width, max height低于最大宽度和高度将被缓存在内存中
                .diskCacheExtraOptions(480, 800, null) // 为硬盘缓存额外设定的宽高
                .threadPoolSize(3) // 线程池内加载的数量
                .threadPriority(Thread.NORM_PRIORITY - 1) // 线程的优先级
                .tasksProcessingOrder(QueueProcessingType.FIFO) // 拿图片的顺序
                .denyCacheImageMultipleSizesInMemory() // 防止同一个图片，会以多种大小缓存在内存中
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))   //在内存缓存中缓存的最大大小
                .memoryCacheSize(2 * 1024 * 1024)   // 可以缓存的内存的大小
                .memoryCacheSizePercentage(13)  // 可以缓存的内存大小
                .diskCache(new UnlimitedDiskCache(cacheDir)) // 硬盘缓存的位置
                .diskCacheSize(50 * 1024 * 1024) // 可以缓存的文件大小
                .diskCacheFileCount(1000) // 缓存的最大文件的数量
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())  // 命名规则
                .imageDownloader(new BaseImageDownloader(getApplicationContext())) // 链接加载
                .imageDecoder(new BaseImageDecoder(true)) // 图片编码器---platform down
                .defaultDisplayImageOptions(options) // 初始化options
                .writeDebugLogs()
                .build();
        // Numbers above: 2 * 1024 * 1024 is 2,097,152 bytes (2 MB) for the memory cache, and 50 *
        // 1024 * 1024 is 52,428,800 bytes for the disk cache. NORM_PRIORITY - 1 is 4 for the three
        // loader threads. ImageLoader is a singleton, so this init applies app-wide.
        ImageLoader.getInstance().init(configuration);// 全局初始化此配置
    }

    //扫描器初始化
    public void initYBXScan(){
        // Order matters here: the scanner, vibrator and sound are prepared before
        // registerReceiver, so mScanReceiver only runs once every field it uses is set. If any
        // step throws, the receiver is never registered.
        try {
            //初始化扫描设备
            mScanManager = new ScanManager();
            mScanManager.openScanner();
            mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            mScanManager.switchOutputMode(0);
            //声音文件
            soundpool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 100);
            // SoundPool loads the sample asynchronously from this device file path; play returns 0
            // and makes no sound until loading finishes.
            soundid = soundpool.load("/etc/Scan_new.ogg", 1);
            //广播接收扫描结果
            IntentFilter filter = new IntentFilter();
            filter.addAction(SCAN_ACTION);
            registerReceiver(mScanReceiver, filter);
        }
        catch (Exception e){
            CrashReport.postCatchedException(e);
        }
        catch (Error e){
            // Error is caught as well as Exception, so class or native linkage failures from the
            // scanner classes are reported instead of ending onCreate.
            CrashReport.postCatchedException(e);
        }
    }

    //复制高德地图自定义样式文件到外部私有目录
    public void initAMapStyle(){
        // Eight style files, each a base name and an _extra variant, are copied under exactly
        // these names.
        List<String> mapStyleName=new ArrayList<>();
        mapStyleName.add("gray_hill");
        mapStyleName.add("gray_hill_extra");
        mapStyleName.add("green_grass");
        mapStyleName.add("green_grass_extra");
        mapStyleName.add("black_ghost");
        mapStyleName.add("black_ghost_extra");
        mapStyleName.add("blue_polar");
        mapStyleName.add("blue_polar_extra");
        try {
            for (String name : mapStyleName) {
                //外部私有目录
                File parentFile = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                // The target is a "data" folder inside the app's external Downloads files
                // directory; mkdir creates only that last level.
                File file = new File(parentFile.getAbsoluteFile(), "data");
                if (!file.exists()) {
                    file.mkdir();
                }
                File extraStyleFile = new File(file.getAbsoluteFile(), name + ".data");
                // Files already present are skipped, so each file is copied once and later starts
                // do no work for it.
                if (extraStyleFile.exists()) {
                    continue;
                }
                InputStream inputStream = getResources().getAssets().open("styleMap/" + name + ".data");
                extraStyleFile.createNewFile();
                FileOutputStream outputStream = new FileOutputStream(extraStyleFile);
                int len;
                byte[] buffer = new byte[1024];
                // Copies in 1024-byte chunks; read returns -1 at end of stream, which ends the
                // loop.
                while ((len = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();
            }
        } catch (IOException e) {
            // The try wraps the whole loop, so an IOException stops the files after the failing
            // one. The next start retries any file that still does not exist.
            e.printStackTrace();
        }
    }

    @Override
    public void onTerminate() {
        // The readable and writable handles are closed before the helper itself, then Bluetooth
        // connections, and the framework's onTerminate runs last.
        SQLiteHelper.getInstance().getReadableDatabase().close();
        SQLiteHelper.getInstance().getWritableDatabase().close();
        SQLiteHelper.getInstance().close();
        BlueToothManager.closeAll();
        super.onTerminate();
    }

    //关闭Android p等限制
    private void closeAndroidPDialog(){
        try {
            // This step only looks up the hidden String constructor and marks it accessible.
            // Nothing is constructed, and any failure is printed and ignored.
            Class clazz = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = clazz.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Obtains the current ActivityThread through its static currentActivityThread method,
            // hence invoke(null), and sets its mHiddenApiWarningShown field to true. Any
            // reflection failure is printed and ignored.
            Class<?> cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
