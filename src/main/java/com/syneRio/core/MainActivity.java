/*
 * Hosts the app's entry screen built on Weex. onCreate waits for the Weex engine, then renders the
 * main page from PageCacheManager if a copy is cached. If nothing is cached, it fetches the page
 * over HTTP, caches it and then renders it. While the page is fetched, and when it fails, an
 * overlay with a tip, a refresh button and a close button is shown; it is hidden once Weex reports
 * a successful render. Startup ends with a runtime-permission check, and when nothing is missing
 * the OAID from OnSupport is passed back to a Weex callback. Static fields share the current
 * activity, context and overlay views, and static helpers configure the push, storage and
 * crash-report SDKs.
 */
package com.syneRio.core;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syneRio.core.base.PageCacheManager;
import com.syneRio.core.base.WeexApplication;
import com.syneRio.core.base.WeexBasicActivity;
import com.syneRio.core.common.ActivityPoolManager;
import com.syneRio.core.common.BaseAppUtil;
import com.syneRio.core.common.INavBar;
import com.syneRio.core.helper.PushHelper;
import com.syneRio.core.http.WXHttpManager;
import com.syneRio.core.http.WXHttpTask;
import com.syneRio.core.http.WXRequestListener;
import com.syneRio.core.location.Utils;
import com.syneRio.core.weexUtil.util.ScreenUtil;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.appfram.storage.IWXStorageAdapter;
import com.taobao.weex.bridge.WXBridgeManager;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.utils.WXSoInstallMgrSdk;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the IIdentifierListener given to MdidSdkHelper.InitSdk, so the device
 * identifier arrives asynchronously in OnSupport.
 */
public class MainActivity extends WeexBasicActivity implements IIdentifierListener {

    private final String TAG = MainActivity.class.getSimpleName();

    /**
     * Request code sent with the startup permission request; onRequestPermissionsResult only shows
     * the denial dialog for results carrying this code.
     */
    private static final int PERMISSION_REQUEST_CODE = 90;

    private ProgressBar progressBar;
    private TextView tipView;

    private WXSDKInstance wXSDKInstance;

    /**
     * Static overlay views are reassigned by initLayoutView, so they refer to the views of the
     * most recently created instance.
     */
    public static RelativeLayout rootLayout;
    public static LinearLayout refreshLayout;
    public static LinearLayout refreshButtonLayout;

    public static Button refreshButton;
    public static Button closeButton;

    /**
     * Set in onCreate before the task-root check, so it points at this instance even when onCreate
     * finishes it early.
     */
    public static MainActivity sMainActivity;

    /**
     * Refreshed in both onCreate and onResume; initPushSDK reads it, so it must be set before
     * initSdk runs.
     */
    public static Context activityContext;

    private boolean permissionCheck = true;
    /**
     * Guards the one-time cache drop and reload in onException; once true, later network errors
     * fall through to the retry overlay.
     */
    private boolean reloaded;

    /**
     * Seven permissions checked at startup; only those returned by getDeniedPermissions are
     * actually requested.
     */
    protected String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.BLUETOOTH_ADMIN};

    private void loadPages(){
        wXSDKInstance.renderByUrl("WXSample", "http://dotwe.org/raw/dist/38e202c16bdfefbdb88a8754f975454c.bundle.wx", null, null, WXRenderStrategy.APPEND_ASYNC);
    }

    /**
     * Re-posts itself on the view's message queue every 1 ms until WXSDKEngine reports it is
     * initialized, then calls loadPages once.
     */
    private void asyncLoadPages(final View view){
        if (!WXSDKEngine.isInitialized()){
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    asyncLoadPages(view);
                }
            }, 1L);
        }else{
            loadPages();
        }
    }

    /**
     * 程序入口
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //2、状态栏设置
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        //1、设置第一页主布局
        setContentView(R.layout.main_activity);
        // Hands the indexContainer view to the base class as the Weex render container; it must be
        // set before any render call below.
        setContainer((ViewGroup) findViewById(R.id.indexContainer));
        sMainActivity = this;

        /**
         * 屏蔽非法请求，并且skip回首页
         */
        if (!isTaskRoot() && !WeexApplication.ifFirstInApp) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        // 透明状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the status bar uses dark icons, and the layout extends under it.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        /**
         * 注册weex bar 内容设置setter
         */
        WXSDKEngine.setActivityNavBarSetter(INavBar.getInstance(this));
        activityContext = this;
        // The final argument is this activity, so the identifier result is delivered to OnSupport
        // rather than returned here.
        MdidSdkHelper.InitSdk(this, true, this);

        /**
         * 安卓系统加载过程，文件的加载，屏幕组件的初始化等
         */
        if (!WXSoInstallMgrSdk.isCPUSupport()) {
            initLayoutView();
            showRefreshTips("Sorry, your current device is x86 architecture.\n " +
                    "We only\n" +
                    "        support arm architecture devices!");
            return;
        } else {
            // A missing network only triggers a notice; loading still continues and falls back to
            // the cache or the retry overlay.
            if(!BaseAppUtil.isConnNet(this)){
                BaseAppUtil.tipsNoNet(this);
            }

            String indexUrl = Constant.MAIN_URL;
            // initLayoutView must run before initListener, because initListener attaches handlers
            // to the buttons it looks up.
            initLayoutView();
            initListener(indexUrl);

            /**
             * 等待weex的sdk初始化成功
             */
            while (!WXSDKEngine.isInitialized()){
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            System.out.println(" load page : " + WXSDKEngine.isInitialized());

            //开始加载页面，将从缓存进行读取页面数据
            byte[] cachePage = PageCacheManager.queryPageCache(indexUrl);
            // A null result means no cached copy exists, so the page is fetched over the network
            // instead.
            if (cachePage == null) {
                loadPageByNet(indexUrl);
            } else {
                String template = null;
                Map<String, Object> option = new HashMap<>();
                // The cached render tags its bundle URL with a "?weex-samples" suffix, while the
                // network path uses the request URL unchanged.
                option.put(WXSDKInstance.BUNDLE_URL, indexUrl + "?weex-samples");
                try {
                    template = new String(cachePage, "utf-8");
                    mActivityInstance.render("MainActivity", template, option, null, ScreenUtil.getDisplayWidth(this), ScreenUtil.getDisplayHeight(this), WXRenderStrategy.APPEND_ASYNC);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // If the cached bytes cannot be decoded as UTF-8, the page is fetched over the
                    // network instead.
                    loadPageByNet(indexUrl);
                }
            }
        }

        // Only a fully started activity registers with ActivityPoolManager; onDestroy releases the
        // holder only when it is non-null.
        activityHolder = ActivityPoolManager.add(Constant.MAIN_URL, this);
        checkPermissions(permissions);
    }

    /**
     * 初始化sdk加载
     */
    public static void initSdk(){
        initPushSDK();
        initImPush();
        initBugly();
    }

    /**
     * 初始化bugly更新
     */
    private static void initBugly(){
        // The Beta settings are assigned before initCrashReport, and this whole block is skipped
        // when Beta.getInstance() returns null.
        if(Beta.getInstance()!=null){
            Beta.initDelay = 800;
            // 设置是否自动检查升级
            Beta.autoCheckUpgrade = true;
            // 设置是否自动下载
            Beta.autoDownloadOnWifi = true;
            // 设置是否显示弹窗中的apk信息
            Beta.canShowApkInfo = false;
            Beta.appChannel = BaseAppUtil.getAppMetaData(WeexApplication.context, "BUGLY_APP_CHANNEL");
            /**
             * 第三个参数为SDK调试模式开关，调试模式的行为特性如下：
             * 输出详细的Bugly SDK的Log；
             * 每一条Crash都会被立即上报；
             * 自定义日志将会在Logcat中输出。
             * 建议在测试阶段建议设置成true，发布时设置为false。
             */
            CrashReport.initCrashReport(WeexApplication.context, Constant.BUGLY_KEY,  false);
        }
    }

    /**
     * 写入 IM 推送相关的存储项
     */
    public static void initImPush(){
        /**
         * imChannelId
         */
        WeexApplication.wxStorage.setItem("CHANNEL_ID", "IM_PUSH_SEND", new IWXStorageAdapter.OnResultReceivedListener() {
            @Override
            public void onReceived(Map<String, Object> map) {
                System.out.println(" received " + JSON.toJSONString(map));
            }
        });

        /**
         * pushAndroid
         */
        WeexApplication.wxStorage.setItem("PUSH_TYPE", "ANDROID", new IWXStorageAdapter.OnResultReceivedListener() {
            @Override
            public void onReceived(Map<String, Object> map) {
                System.out.println(" received2 " + JSON.toJSONString(map));
            }
        });
    }

    /**
     * 初始化友盟sdk
     */
    private static void initPushSDK(){
        System.out.println("初始化友盟sdk");
        // IS_AGREED_UMEN acts as a one-shot flag: it is cleared after the first pass, so later
        // initSdk calls skip push setup even if it was skipped for a non-main process.
        if (Constant.IS_AGREED_UMEN) {
            if (PushHelper.isMainProcess(activityContext)) {
                // PushHelper.init runs on a new background thread and only in the main process.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //初始化友盟推送sdk
                        PushHelper.init(activityContext);
                    }
                }).start();
            }
            Constant.IS_AGREED_UMEN = false;
        }
    }

    private void initLayoutView(){
        progressBar = findViewById(R.id.indexProgressBar);
        tipView = findViewById(R.id.indexTip);
        rootLayout = findViewById(R.id.rootIndex);
        //显示重试视图的布局
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshButtonLayout = findViewById(R.id.refreshButtonLayout);
        refreshButton = findViewById(R.id.refreshButton);
        //关闭应用按钮
        closeButton = findViewById(R.id.closeButton);
    }

    /**
     * 设置刷新与关闭按钮的点击事件
     * @param indexUrl
     */
    private void initListener(final String indexUrl){
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPageByNet(indexUrl);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * 加载模版 发起网络请求
     * @param indexUrl
     */
    public void loadPageByNet(final String indexUrl) {
        // Shows the "loading" tip with the retry buttons hidden until the request succeeds or
        // fails.
        showLoadTips();
        WXHttpTask wxTask = new WXHttpTask();
        wxTask.url = indexUrl;
        wxTask.requestListener = new WXRequestListener() {
            @Override
            public void onSuccess(WXHttpTask wxTask) {
                try {
                    Map<String, Object> option = new HashMap<>();
                    option.put(WXSDKInstance.BUNDLE_URL, wxTask.url);
                    byte[] templates = wxTask.response.data;
                    // The response is cached together with its md5 before rendering, so the next
                    // onCreate can render from the cache without a request.
                    PageCacheManager.addPageCache(indexUrl, templates, wxTask.response.md5);
                    mActivityInstance.render("MainActivity", new String(templates, "utf-8"),
                            option, null, ScreenUtil.getDisplayWidth(MainActivity.this), ScreenUtil.getDisplayHeight(MainActivity.this), WXRenderStrategy.APPEND_ASYNC);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    showRefreshTips();
                } catch (Exception e) {
                    e.printStackTrace();
                    showRefreshTips();
                }

            }

            @Override
            public void onError(WXHttpTask wxTask) {
                showRefreshTips();
            }
        };
        WXHttpManager.getInstance().sendRequest(wxTask);
    }

    /**
     * 回调 获取 oaid
     */
    @Override
    public void OnSupport(boolean b, IdSupplier idSupplier) {
        // A null supplier stores "-2" (ERROR_DEVICE_INFO), which backDeviceId still forwards
        // because it only skips "-1".
        if(idSupplier==null){
            oaid = ERROR_DEVICE_INFO;
            return;
        }
        System.out.println("get deviceInfo - oaid ~~~~~");
        oaid=  String.valueOf(idSupplier.getOAID());
    }

    /**
     * 获取 oaid
     */
    public static void backDeviceId() {
         // "-1" 表示尚未获取到 oaid
        if(!MainActivity.oaid.equals("-1")){
            String callbackId = (String)ENV.getStorage("device-event", "callbackId");
            String instanceId = (String)ENV.getStorage("device-event", "instanceId");
            Map<String, Object> params = new HashMap<>();
            params.put("oaid",MainActivity.oaid);
            WXBridgeManager.getInstance().callback(instanceId, callbackId, JSONObject.toJSONString(params));
            System.out.println(JSON.toJSONString(params));
        }
    }

    /**
     * The progress bar stays hidden; only the tip text and the overlay without buttons are shown.
     */
    void showLoadTips() {
        progressBar.setVisibility(View.GONE);
        tipView.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.VISIBLE);
        refreshButtonLayout.setVisibility(View.GONE);
        tipView.setText("载入中...");
    }

    void showRefreshTips(){
        showRefreshTips("您的网络不稳定，请刷新重试!");
    }

    /**
     * Unlike showLoadTips, this also shows the refresh/close button row so the user can retry or
     * quit.
     */
    void showRefreshTips(String message) {
        progressBar.setVisibility(View.GONE);
        tipView.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.VISIBLE);
        refreshButtonLayout.setVisibility(View.VISIBLE);
        tipView.setText(message);
    }

    /**
     * Called after a successful render to remove the whole overlay.
     */
    void hindRefreshTips() {
        progressBar.setVisibility(View.GONE);
        tipView.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);
        refreshButtonLayout.setVisibility(View.GONE);
    }

    /**
     * Missing permissions are requested with code 90 and handled in onRequestPermissionsResult.
     * The OAID is passed back directly only when the list is empty.
     */
    private void checkPermissions(String... permissions) {
        List<String> needRequestPermissonList = getDeniedPermissions(permissions);
        if (null != needRequestPermissonList && needRequestPermissonList.size() > 0) {
            ActivityCompat.requestPermissions(this,
                    needRequestPermissonList.toArray(new String[needRequestPermissonList.size()]),
                    PERMISSION_REQUEST_CODE);
        }else{
            getDeviceId_2();
        }
    }

    /**
     * 获取权限集中被拒绝的
     *
     * @param permissions
     * @return
     */
    private List<String> getDeniedPermissions(String[] permissions) {
        // A permission is listed when it is not granted, or when the system would show a rationale
        // for it. For example, a granted CAMERA with no rationale is left out, and an empty input
        // gives an empty list.
        List<String> needRequestPermissonList = new ArrayList();
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(this, perm) !=
                    PackageManager.PERMISSION_GRANTED || ActivityCompat.shouldShowRequestPermissionRationale(
                    this, perm)) {
                needRequestPermissonList.add(perm);
            }
        }
        return needRequestPermissonList;
    }

    /**
     * 检测是否说有的权限都已经授权
     * @param grantResults
     * @return
     */
    private boolean verifyPermissions(int[] grantResults) {
        // Returns false at the first result that is not PERMISSION_GRANTED; an empty array counts
        // as all granted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 显示提示对话框
     */
    private void showNoPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("当前应用缺少必要权限。\n\n请点击\"设置\"-\"权限\"-打开所需权限。");
        // 拒绝, 退出应用
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        builder.setPositiveButton("设置",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings();
                    }
                });
        // The dialog cannot be dismissed by back or an outside touch, so the user must choose
        // cancel (finish) or settings.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * 打开设置权限界面
     */
    private void openAppSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI points the settings screen at this app's own detail page.
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * 权限申请回调
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dialog appears only for this activity's own request code. All results, whatever
        // their code, are still forwarded to the Weex instance so its modules receive them.
        if (requestCode == PERMISSION_REQUEST_CODE && !verifyPermissions(grantResults)) {
            showNoPermissionDialog();
            permissionCheck = false;
        }
        if (null != mActivityInstance) {
            mActivityInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public static void getDeviceId_2() {
        backDeviceId();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (null != mActivityInstance) {
            mActivityInstance.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRenderSuccess(WXSDKInstance instance, int width, int height) {
        super.onRenderSuccess(instance, width, height);
        hindRefreshTips();
    }

    @Override
    public void onException(WXSDKInstance instance, String errCode, String msg) {
        super.onException(instance, errCode, msg);
        // The first "wx_network_error" drops the cached main page and fetches it again after 1800
        // ms, unless the activity has been destroyed by then. Any later error, or any other code,
        // shows the error overlay instead.
        if(!reloaded && TextUtils.equals(errCode, "wx_network_error")){
            // drop the cached page and reload it once
            reloaded = true;
            final String indexUrl = Constant.MAIN_URL;
            PageCacheManager.deletePageCache(indexUrl);
            getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isDestroyed()) {
                        loadPageByNet(indexUrl);
                    }
                }
            }, 1800);
        }else{
            String errMsg = "";
            if(!TextUtils.isEmpty(errCode)){
                //224|40013
                String[] errCodeArray = errCode.split("\\|");
                String codeType = "1";
                String code = errCode;
                if(errCodeArray.length>1){
                    code = errCodeArray[1];
                    codeType = errCode.substring(0, errCode.indexOf("|"));
                }
                errMsg = TextUtils.equals("1", codeType)? ("codeType:"+codeType + "\n errCode:"+code+"\n ErrorInfo:" + msg) : ("errCode:"+errCode+" Render ERROR:" + msg);
            }
            showRefreshTips("页面载入异常,请检查网络或重启APP！" + "\n错误码：" + errMsg);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(activityHolder!=null){
            ActivityPoolManager.destory(activityHolder);
        }
        // Sends the close broadcast intent from Utils on every destroy, including the early finish
        // in onCreate.
        this.sendBroadcast(Utils.getCloseBrodecastIntent());
    }

    ActivityPoolManager.ActivityHolder activityHolder;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps activityContext pointing at the resumed instance.
        activityContext = this;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is consumed and sent to the Weex page as the global event "androidBackClick" with
        // {"event":"back"}. super.onKeyUp is skipped, so the page decides how to navigate.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            Map<String, Object> params = new HashMap<>();
            params.put("event", "back");
            mActivityInstance.fireGlobalEventCallback("androidBackClick", params);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Value stored in oaid when OnSupport receives no IdSupplier.
     */
    public static final String ERROR_DEVICE_INFO = "-2";
    /**
     * Holds "-1" until OnSupport replaces it with the device OAID or ERROR_DEVICE_INFO.
     */
    public static String oaid = "-1";

}
