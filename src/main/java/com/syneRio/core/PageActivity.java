/*
 * Hosts one Weex page per activity: it works out a bundle URL from the launching intent, renders
 * it into the base container and forwards activity lifecycle, results, permissions and key events
 * to the current WXSDKInstance. Remote pages go through loadPageByNet, which renders cached bytes
 * from PageCacheManager when present or else fetches through the SDK's HTTP adapter and caches the
 * reply; other schemes render an asset through loadPageByLocal. The render listener callbacks hide
 * or show the loading and refresh tips, and onException drops the cache and retries once. Static
 * fields expose the foreground page and its message button to showBtn.
 */
package com.syneRio.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syneRio.core.base.PageCacheManager;
import com.syneRio.core.base.ToastCompat;
import com.syneRio.core.base.WeexApplication;
import com.syneRio.core.common.ActivityPoolManager;
import com.syneRio.core.common.BaseAppUtil;
import com.syneRio.core.common.INavBar;
import com.syneRio.core.dragFloatAction.MyButton;
import com.syneRio.core.http.OKHttpWXResponse;
import com.syneRio.core.weexUtil.util.ScreenUtil;
import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.RenderContainer;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.adapter.IWXHttpAdapter;
import com.taobao.weex.appfram.storage.IWXStorageAdapter;
import com.taobao.weex.bridge.WXBridgeManager;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.common.WXRequest;
import com.taobao.weex.common.WXResponse;
import com.taobao.weex.utils.WXFileUtils;
import com.taobao.weex.utils.WXLogUtils;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.umeng.umcrash.UMCrash;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own render listener, so onViewCreated, onRenderSuccess and onException receive the
 * events of every instance created here.
 */
public class PageActivity extends AppCompatActivity implements IWXRenderListener {
    private static final String TAG = "PageActivity";
    private ViewGroup container;
    private WXSDKInstance mInstance;
    private ProgressBar progressBar;
    private TextView tipView;
    private TextView errorView;
    public LinearLayout refreshLayout;
    public LinearLayout refreshButtonLayout;
    public Button refreshButton;
    public Button closeButton;
    /**
     * Static so code outside the activity can reach the views of the page in front; onResume
     * reassigns them and onDestroy clears only its own.
     */
    public static RelativeLayout rootLayout;
    public static Activity wxPageActivityInstance;
    /**
     * Config passed to every render call; its "bundleUrl" entry is rewritten before each render so
     * the page sees the URL it came from.
     */
    private HashMap pageConfigMap = new HashMap();
    private Uri pageUri;
    /**
     * Set by loadPageByNet and read later by the asynchronous HTTP callback, the refresh button
     * and the analytics page start and end calls.
     */
    String currPage = "";
    /**
     * Limits the automatic cache-drop-and-reload in onException to a single attempt per activity.
     */
    private boolean reloaded;
    private BroadcastReceiver broadcastReceiver;
    public static final String WEEX_PAGE = "wxpage";
    ActivityPoolManager.ActivityHolder activityHolder;
    public static ImageView customButton;
    public static MyButton customImageButton;
    public static TextView unReadMessageNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_activity);
        // Registers with the Weex engine a nav bar setter tied to this activity, so page
        // navigation calls reach it.
        WXSDKEngine.setActivityNavBarSetter(INavBar.getInstance(this));

        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR needs API 23, hence the version check; the content is
        // laid out under the status bar in sticky immersive mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        WeexApplication.ifFirstInApp = false;
        wxPageActivityInstance = this;

        pageUri = getIntent().getData();
        Bundle bundle = getIntent().getExtras();
        // With neither data nor extras the activity falls back to a fixed sample bundle URL.
        if (pageUri == null && bundle == null) {
            pageUri = Uri.parse("http://h5.m.taobao.com?_wx_tpl=http://g.tbcdn.cn/weex/weex-tc/0.1.2/build/TC__Home.js?weex-samples");
        }
        if (bundle != null) {
            String url = bundle.getString("bundleUrl");
            Log.i(TAG, "bundleUrl==" + url);
            if (url != null) {
                // A marker query is appended: "a.js" becomes "a.js?weex-samples" and "a.js?x=1"
                // becomes "a.js?x=1&weex-samples".
                url += url.contains("?") ? "&weex-samples" : "?weex-samples";
                pageConfigMap.put("bundleUrl", url);
                pageUri = Uri.parse(url);
            }
        } else {
            // Here the marker always follows "?", even if the data URI already has a query.
            pageConfigMap.put("bundleUrl", pageUri.toString() + "?weex-samples");
        }
        // Reached only when extras exist without "bundleUrl" and the intent has no data.
        if (pageUri == null) {
            ToastCompat.makeText(this, "the uri is empty!", ToastCompat.LENGTH_SHORT).show();
            finish();
            return;
        }

        String indexUrl = "";
        // Must run before either load method, since both use the container and tip views it finds.
        initLayoutView();
        if (WEEX_PAGE.equals(pageUri.getScheme())) {
            Uri.Builder builder = pageUri.buildUpon().scheme("http");
            pageUri = builder.build();
            indexUrl = pageUri.toString();
            loadPageByNet(pageUri.toString());
        } else {
            if (TextUtils.equals("http", pageUri.getScheme()) || TextUtils.equals("https", pageUri.getScheme())) {
                // For http and https the real bundle may sit in the _wx_tpl query parameter;
                // without it the whole URI is the bundle.
                indexUrl = pageUri.getQueryParameter("_wx_tpl");
                if (TextUtils.isEmpty(indexUrl)) {
                    indexUrl = pageUri.toString();
                }
                loadPageByNet(indexUrl);
            } else {

                // Any other scheme, such as file, is rendered from the app's assets.
                loadPageByLocal(false);
            }
        }
        // Both load paths call initInstance before returning, so mInstance is set here.
        mInstance.onActivityCreate();
        if (!BaseAppUtil.isConnNet(this))
            BaseAppUtil.tipsNoNet(this);

        // The pool entry is keyed by indexUrl, which stays empty for local pages; onDestroy
        // releases it.
        activityHolder = ActivityPoolManager.add(indexUrl, this);

        getUserInfo();

        customImageButton = findViewById(R.id.custom_message);
        customButton = findViewById(R.id.customButton);
        unReadMessageNum = findViewById(R.id.messageNum);

        customImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The JS side stores its callback and instance ids under the "kefu" storage key;
                // each tap invokes that callback, and the final true keeps it alive for later
                // taps.
                String clickLogoCallbackId = String.valueOf(ENV.getStorage("kefu", "clickLogo"));
                String clickLogoInstanceId = String.valueOf(ENV.getStorage("kefu", "instanceId"));
                Map<String, Object> dataInfo = new HashMap() {{
                    put("ONCLICK", "点击");
                }};
                WXBridgeManager.getInstance().callback(clickLogoInstanceId, clickLogoCallbackId, dataInfo, true);
            }
        });
    }

    /**
     * Posts to the UI thread of the page that last resumed; the null checks cover the button being
     * cleared by onDestroy.
     */
    public static void showBtn(final Boolean show) {
        wxPageActivityInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    if (PageActivity.customImageButton != null) {
                        PageActivity.customImageButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (PageActivity.customImageButton != null) {
                        PageActivity.customImageButton.setVisibility(View.GONE);
                    }
                }
            }
        });


    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void getUserInfo() {
        WeexApplication.wxStorage.getItem("login_user_info", new IWXStorageAdapter.OnResultReceivedListener() {
            @Override
            public void onReceived(Map<String, Object> info) {
                // Skips a missing entry or one whose value prints as "null"; a parse failure goes
                // to the crash reporter instead of crashing.
                if (info.containsKey("data")&&!"null".equals(String.valueOf(info.get("data")))) {
                    String userInfo = String.valueOf(info.get("data"));
                    try{
                        JSONObject userInfoObj = JSON.parseObject(userInfo);
                        if (userInfoObj!=null){
                            // Signs in the analytics profile as SERVICE_ID + "_" + LOGIN_ID, for
                            // example "S1_u42".
                            MobclickAgent.onProfileSignIn(userInfoObj.getString("USER.SERVICE_ID") + "_" + userInfoObj.getString("USER.LOGIN_ID"));
                        }
                    }catch (Exception e){
                        CrashReport.postCatchedException(e);
                    }

                }

            }
        });
    }


    private String assembleFilePath(Uri uri) {
        if (uri != null && uri.getPath() != null)
            return uri.getPath().replaceFirst("/", "");
        return "";
    }

    private void initLayoutView() {

        container = findViewById(R.id.baseContainer);

        progressBar = findViewById(R.id.indexProgressBar);
        tipView = findViewById(R.id.indexTip);
        errorView = findViewById(R.id.loadError);
        rootLayout = findViewById(R.id.baseIndex);
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshButtonLayout = findViewById(R.id.refreshButtonLayout);
        refreshButton = findViewById(R.id.refreshButton);
        closeButton = findViewById(R.id.closeButton);
    }

    /**
     * Rebound each time refresh tips are shown, so the refresh button always reloads the URL
     * passed last.
     */
    private void initListener(final String indexUrl) {

        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadPageByNet(indexUrl);
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Creates an instance only when none exists; callers that want a fresh one null mInstance
     * first.
     */
    private void initInstance() {
        if (mInstance == null) {
            RenderContainer container = new RenderContainer(this);
            mInstance = new WXSDKInstance(this);
            mInstance.setRenderContainer(container);
            mInstance.registerRenderListener(this);
            mInstance.setTrackComponent(true);
        }
    }


    private void loadPageByLocal(boolean reRender) {
        // With reRender the old instance is destroyed so initInstance builds a new one instead of
        // reusing it.
        if (reRender && mInstance != null) {
            mInstance.destroy();
            mInstance = null;
        }
        initInstance();
        // Rendering is posted to the container's queue, so it runs after the current layout work.
        container.post(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                Rect outRect = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
                pageConfigMap.put("bundleUrl", pageUri.toString());
                String renderUrl = pageUri.toString();
                // A file URI is turned into an asset path; any other scheme, or none, uses the
                // full URI string.
                if (pageUri.getScheme() != null)
                    if (pageUri.getScheme().equals("file"))
                        renderUrl = assembleFilePath(pageUri);
                    else
                        renderUrl = pageUri.toString();
                mInstance.render(TAG,
                        WXFileUtils.loadAsset(renderUrl, PageActivity.this)
                        , pageConfigMap, null, WXRenderStrategy.APPEND_ASYNC);
            }
        });
    }

    /**
     * Every call discards the current instance and replaces the container's child, so a refresh or
     * retry starts from an empty view.
     */
    private void loadPageByNet(final String indexUrl) {
        this.currPage = indexUrl;
        CrashReport.putUserData(WeexApplication.context, "page", indexUrl);
        if (mInstance != null) {
            mInstance.destroy();
            mInstance = null;
        }

        RenderContainer container = new RenderContainer(this);
        this.container.removeAllViews();
        this.container.addView(container);

        initInstance();
        // A cache hit renders right away at display size and skips the network and the loading
        // tip.
        byte[] pageCache = PageCacheManager.queryPageCache(indexUrl);
        if (pageCache != null) {
            System.out.println("请求本地页面" + indexUrl);
            pageConfigMap.put("bundleUrl", indexUrl);
            try {
                mInstance.render(TAG,
                        new String(pageCache, "utf-8")
                        , pageConfigMap,
                        null, ScreenUtil.getDisplayWidth(this), ScreenUtil.getDisplayHeight(this), WXRenderStrategy.APPEND_ASYNC);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            showLoadTips();
            System.out.println("请求网络页面" + indexUrl);
            final IWXHttpAdapter adapter = WXSDKManager.getInstance()
                    .getIWXHttpAdapter();
            WXRequest wxRequest = new WXRequest();
            wxRequest.url = indexUrl;
            // The adapter gets a non-null parameter map.
            if (wxRequest.paramMap == null) {
                wxRequest.paramMap = new HashMap<>();
            }
            adapter.sendRequest(wxRequest, new IWXHttpAdapter.OnHttpListener() {
                @Override
                public void onHttpStart() {
                    errorView.setText("开始加载");
                }

                @Override
                public void onHeadersReceived(int index, Map<String, List<String>> headers) {
                }

                @Override
                public void onHttpUploadProgress(int uploadProgress) {
                }

                @SuppressWarnings("rawtypes")
                @Override
                public void onHttpResponseProgress(int loadedLength) {
                }

                @Override
                public void onHttpFinish(WXResponse response) {
                    // Only error codes 404 and -1 count as failure and show the refresh prompt;
                    // any other code is cached and rendered.
                    if (String.valueOf(response.errorCode).equals("404") || String.valueOf(response.errorCode).equals("-1")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorView.setVisibility(View.VISIBLE);
                                errorView.setText(response.errorMsg);
                                showRefreshTips("您的网络不稳定，请刷新重试!", currPage);
                            }
                        });
                    } else {
                        try {
                            // currPage, not the captured indexUrl, is used here, so the cache key
                            // and bundleUrl follow the latest loadPageByNet call.
                            pageConfigMap.put("bundleUrl", currPage);
                            byte[] data = (response.originalData);
                            // The cast expects the HTTP adapter to return OKHttpWXResponse; a
                            // failure here, in caching or in rendering lands in the catch below.
                            PageCacheManager.addPageCache(currPage, data, ((OKHttpWXResponse) response).md5);
                            mInstance.render(TAG,
                                    new String(data, "utf-8")
                                    , pageConfigMap,
                                    null, ScreenUtil.getDisplayWidth(PageActivity.this), ScreenUtil.getDisplayHeight(PageActivity.this), WXRenderStrategy.APPEND_ASYNC);
                        } catch (final Exception e) {
                            // UI changes are posted to the main thread because the HTTP callback
                            // is not assumed to run on it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    errorView.setVisibility(View.VISIBLE);
                                    errorView.setText(e.getMessage());
                                    newShowRefreshTips("您的网络不稳定，请刷新重试!", currPage);
                                }
                            });
                            e.printStackTrace();
                            CrashReport.postCatchedException(e);
                            UMCrash.generateCustomLog(e, "FINISH_LOAD_ERROR");
                        }
                    }
                }
            });
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each lifecycle forward checks mInstance, since loading or a failed render can leave it
        // null.
        if (mInstance != null)
            mInstance.onActivityDestroy();
        if (activityHolder != null)
            ActivityPoolManager.destory(activityHolder);
        this.container = null;
        // Statics are cleared only if no later PageActivity has already replaced them in its
        // onResume.
        if (wxPageActivityInstance == this) {
            wxPageActivityInstance = null;
            customImageButton = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(currPage);
        MobclickAgent.onResume(this);
        // Re-points the statics at this activity so showBtn and other static users reach the page
        // now in front.
        wxPageActivityInstance = this;
        customImageButton = findViewById(R.id.custom_message);
        customButton = findViewById(R.id.customButton);
        unReadMessageNum = findViewById(R.id.messageNum);
        if (mInstance != null) {
            mInstance.onActivityResume();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mInstance != null) {
            mInstance.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mInstance != null) {
            mInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }

    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {
        WXLogUtils.e("into--[onViewCreated]");
        // Adds the view only when it has no parent, as adding a view that already has one throws.
        if (view.getParent() == null) {
            container.addView(view);
        }
        container.requestLayout();

        Log.d("WARenderListener", "renderSuccess");
    }

    @Override
    public void onRenderSuccess(WXSDKInstance instance, int width, int height) {
        hindRefreshTips();
        // Keeps the instance that actually rendered as the one later lifecycle calls reach.
        mInstance = instance;
    }

    @Override
    public void onRefreshSuccess(WXSDKInstance instance, int width, int height) {
        hindRefreshTips();
    }


    @Override
    public void onException(WXSDKInstance instance, String errCode, String msg) {
        // The retry rebuilds indexUrl with the same scheme rules as onCreate; a wxpage URI is
        // switched to http in pageUri too.
        if (!reloaded && (errCode.equals("-1001") || errCode.equals("wx_create_instance_error"))) {
            // drop the cached page and reload it once, from the network or the local file
            reloaded = true;
            String indexUrl = "";
            if (WEEX_PAGE.equals(pageUri.getScheme())) {
                Uri.Builder builder = pageUri.buildUpon().scheme("http");
                pageUri = builder.build();
                indexUrl = pageUri.toString();
            } else {
                if (TextUtils.equals("http", pageUri.getScheme()) || TextUtils.equals("https", pageUri.getScheme())) {
                    indexUrl = pageUri.getQueryParameter("_wx_tpl");
                    if (TextUtils.isEmpty(indexUrl)) {
                        indexUrl = pageUri.toString();
                    }
                }
            }
            // An empty indexUrl means a non-http local page, which is re-rendered from assets with
            // a fresh instance.
            if (TextUtils.isEmpty(indexUrl)) {
                loadPageByLocal(true);
                return;
            }
            PageCacheManager.deletePageCache(indexUrl);
            final String url = indexUrl;
            // The reload waits 1800 ms and is skipped if the activity was destroyed meanwhile.
            container.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isDestroyed()) {
                        loadPageByNet(url);
                    }
                }
            }, 1800);
        } else {
            String errInfo = "";
            if (!TextUtils.isEmpty(errCode)) {
                String errorCode = errCode;
                String codeType = "1";
                // errCode "2|E100" gives codeType "2" and errorCode "E100", so the short format
                // with the full errCode is used; "E100" without a pipe keeps codeType "1" and gets
                // the detailed format.
                String[] errorInfo = errCode.split("\\|");
                if (errorInfo.length > 1) {
                    errorCode = errorInfo[1];
                    codeType = errCode.substring(0, errCode.indexOf("|"));
                }
                if (TextUtils.equals("1", codeType)) {
                    errInfo = "codeType:" + codeType + "\n errCode:" + errorCode + "\n ErrorInfo:" + msg;
                } else {
                    errInfo = "errCode:" + errCode + " Render ERROR:" + msg;
                }
            }
            ToastCompat.l("该页面存在异常数据，请重试或联系客服~" + errInfo);
            //处理自定义异常
            CrashReport.postCatchedException(new Exception(errInfo));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            MobclickAgent.onPageEnd(currPage);
            MobclickAgent.onPause(this);
            // The instance is paused only if it still has a context; any exception from analytics
            // or the pause is reported rather than thrown.
            if (mInstance!=null && mInstance.getContext()!=null){
                mInstance.onActivityPause();
            }
        } catch (Exception E) {
            E.printStackTrace();
            CrashReport.postCatchedException(E);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mInstance != null)
            mInstance.onActivityStop();
    }

    /**
     * Shows the loading tip inside the refresh layout but keeps the refresh and close buttons
     * hidden.
     */
    void showLoadTips() {
        progressBar.setVisibility(View.GONE);
        tipView.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.VISIBLE);
        refreshButtonLayout.setVisibility(View.GONE);
        tipView.setText("页面载入中.....");
    }

    void showRefreshTips(String tips, final String url) {
        progressBar.setVisibility(View.GONE);
        tipView.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.VISIBLE);
        refreshButtonLayout.setVisibility(View.VISIBLE);
        tipView.setText(tips);
        initListener(url);
    }

    void newShowRefreshTips(String tips, final String url) {
        progressBar.setVisibility(View.GONE);
        tipView.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.VISIBLE);
        refreshButtonLayout.setVisibility(View.VISIBLE);
        tipView.setText(tips);
        initListener(url);
    }

    /**
     * Called on render or refresh success to hide every loading and error tip.
     */
    void hindRefreshTips() {
        progressBar.setVisibility(View.GONE);
        tipView.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);
        refreshButtonLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed, so the activity does not finish by itself; the page receives an
            // "androidBackClick" global event and decides.
            case KeyEvent.KEYCODE_BACK:
                Map<String, Object> parms = new HashMap<String, Object>();
                parms.put("event", "back");
                mInstance.fireGlobalEventCallback("androidBackClick", parms);
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-up events from hardware devices, not the virtual keyboard, are forwarded; super
        // is always called, so onKeyUp still runs.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getDeviceId() != KeyCharacterMap.VIRTUAL_KEYBOARD) {

            String content = convertKeyToString(event.getKeyCode());
            if (content != null) {
                String instanceId = String.valueOf(ENV.getStorage("keyboard-event", "instanceId", ""));
                String callbackId = String.valueOf(ENV.getStorage("keyboard-event", "callbackId", ""));
                // Nothing is sent until the JS side has stored both ids under the "keyboard-event"
                // key.
                if (!TextUtils.isEmpty(instanceId) && !TextUtils.isEmpty(callbackId)) {
                    Map<String, Object> dataInfo = new HashMap() {{
                        put("content", content);
                    }};
                    WXBridgeManager.getInstance().callback(instanceId, callbackId, dataInfo, true);
                }
            }

        }


        return super.dispatchKeyEvent(event);

    }

    /**
     * Maps digits, enter, delete, tab, numpad minus and period to short strings; any other key
     * gives null and is not forwarded.
     */
    private String convertKeyToString(int keyCode) {
        String content = null;
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                content = "0";
                break;
            case KeyEvent.KEYCODE_1:
                content = "1";
                break;
            case KeyEvent.KEYCODE_2:
                content = "2";
                break;
            case KeyEvent.KEYCODE_3:
                content = "3";
                break;
            case KeyEvent.KEYCODE_4:
                content = "4";
                break;
            case KeyEvent.KEYCODE_5:
                content = "5";
                break;
            case KeyEvent.KEYCODE_6:
                content = "6";
                break;
            case KeyEvent.KEYCODE_7:
                content = "7";
                break;
            case KeyEvent.KEYCODE_8:
                content = "8";
                break;
            case KeyEvent.KEYCODE_9:
                content = "9";
                break;
            case KeyEvent.KEYCODE_ENTER:
                content = "enter";
                break;
            case KeyEvent.KEYCODE_DEL:
                content = "del";
                break;
            case KeyEvent.KEYCODE_TAB:
                content = "tab";
                break;
            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                content = "-";
                break;
            case KeyEvent.KEYCODE_PERIOD:
                content = ".";
                break;
        }

        return content;
    }
}
