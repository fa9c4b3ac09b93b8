/*
 * A Weex component that hosts the snapshot-capable WebView, exposing a url property and two JS
 * methods that capture the rendered page as an image. initComponentHostView creates the view and
 * must run before the url setter, which loads the page and readies the view for capture. Each
 * capture checks storage permissions and shows a progress toast. When compression finishes, it
 * sends {"value": path} back to the JS callback id through the Weex bridge.
 */
package com.syneRio.core.webView;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.syneRio.core.AllowPermissions;
import com.syneRio.core.MainActivity;
import com.syneRio.core.base.ToastCompat;
import com.syneRio.core.base.WeexApplication;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.WXBridgeManager;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

import java.util.HashMap;

public class WebViewComponent extends WXComponent<WebView> {
  /**
   * Both capture methods require these storage permissions before they save an image.
   */
  protected String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

  /**
   * Stored by every constructor, so bridge replies can be addressed to this page's instance id.
   */
  WXSDKInstance wxInstance;
  WebView webView;

  public WebViewComponent(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
    super(instance, parent, type, basicComponentData);
    wxInstance = instance;
  }

  public WebViewComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
    super(instance, parent, basicComponentData);
    wxInstance = instance;
  }

  public WebViewComponent(WXSDKInstance instance, WXVContainer parent, String type, boolean isLazy, BasicComponentData basicComponentData) {
    super(instance, parent, type, isLazy, basicComponentData);
    wxInstance = instance;
  }

  public WebViewComponent(WXSDKInstance instance, WXVContainer parent, boolean isLazy, BasicComponentData basicComponentData) {
    super(instance, parent, isLazy, basicComponentData);
    wxInstance = instance;
  }

  /**
   * Delegates to AllowPermissions. A false result makes the capture methods stop after showing a
   * toast.
   */
  private Boolean checkPermissions(Activity mContext) {
    AllowPermissions mPermission = new AllowPermissions();
    Boolean hasPermission = mPermission.checkPermissions(mContext, permissions);
    return hasPermission;
  }

  @WXComponentProp(name = "url")
  public void url(String url) {
    // Relies on webView having been created in initComponentHostView. This call also sets the
    // inner view that snapshots use.
    webView.initByUrl(url);
  }

  @Override
  protected WebView initComponentHostView(Context context) {
    webView = new WebView(context);
    return webView;
  }

  @JSMethod(uiThread = true)
  public void capture(final String callBackId) {
    // Permission is checked against the app-wide main activity rather than this component's own
    // context.
    Activity ac = (Activity) MainActivity.activityContext;
    if (!checkPermissions(ac)) {
      ToastCompat.makeText(WeexApplication.context, "很遗憾你把文件读写权限禁用了。请务必开启文件读写权限享受我们提供的服务吧。", ToastCompat.LENGTH_SHORT).show();
      return;
    }
    ToastCompat.s("正在生成分享图片，请耐心等候");
    webView.getFullWebViewSnapshotPath(new CallBack() {
      @Override
      public void onReturn(String path) {
        // This runs only after compression succeeds. The JSON payload carries the returned path
        // under the key value.
        WXBridgeManager.getInstance().callback(wxInstance.getInstanceId(), callBackId, JSONObject.toJSONString(new HashMap() {
          {
            put("value", path);
          }
        }));
      }
    });
  }

  @JSMethod(uiThread = true)
  public void captureWithCompress(int quality, final String callBackId) {
    Activity ac = (Activity) MainActivity.activityContext;
    if (!checkPermissions(ac)) {
      ToastCompat.makeText(WeexApplication.context, "很遗憾你把文件读写权限禁用了。请务必开启文件读写权限享受我们提供的服务吧。", ToastCompat.LENGTH_SHORT).show();
      return;
    }
    ToastCompat.s("正在生成分享图片，请耐心等候");
    webView.getFullWebViewSnapshotPath(quality, new CallBack() {
      @Override
      public void onReturn(String path) {
        WXBridgeManager.getInstance().callback(wxInstance.getInstanceId(), callBackId, JSONObject.toJSONString(new HashMap() {
          {
            put("value", path);
          }
        }));
      }
    });
  }
}
