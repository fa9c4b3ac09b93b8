/*
 * Covers the "wxPayEvent" module's pay method, which posts an order form to the URL it is given
 * and, when the reply's code is 0, hands a PayReq built from the reply to the WeChat pay entry
 * activity. The WeChat open SDK checks that its target package is installed and signed, so
 * installWeChat registers a package in Robolectric's package manager with the SDK's expected
 * signature and a pay entry class name. pay() queues the server reply, calls the module and
 * returns the recorded request, and sentToWeChat waits for the intent the SDK starts. Both static
 * helpers are reused by ModulesShareTest.
 */
package com.syneRio.core.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.WXBridgeManager;
import com.tencent.mm.opensdk.modelpay.PayReq;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ModulesPayTest {
    private final MockWebServer server = new MockWebServer();
    private Activity page;
    private WXSDKInstance instance;

    /** Installs a package that the WeChat SDK takes for WeChat (its signature check passes). */
    static void installWeChat(Activity page) throws Exception {
        // The signature is read from the SDK's private static field by reflection, so the fake
        // package matches whatever the SDK expects.
        Field field = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        field.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[]{new Signature((String) field.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.tencent.mm";
        info.applicationInfo.metaData = new Bundle();
        // The SDK reads the pay entry class from this metadata; the pay test asserts that the
        // started intent targets it.
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        shadowOf(page.getPackageManager()).installPackage(info);
    }

    /** What the SDK handed to WeChat, waiting for the module's background task. */
    static Intent sentToWeChat(Activity page, long millis) throws InterruptedException {
        // Runs the main looper and sleeps 20 ms per round until an intent appears or the time is
        // up; it returns null on timeout, which the negative tests rely on.
        long end = System.currentTimeMillis() + millis;
        Intent intent;
        while ((intent = shadowOf(page).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return intent;
    }

    @Before
    public void setUp() throws Exception {
        page = Robolectric.buildActivity(Activity.class).setup().get();
        instance = new WXSDKInstance(page);
        installWeChat(page);
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * The reply's code is chosen by the caller; the order fields map to appId, partnerId, prepayId
     * and sign, while unifiedOrderJsonResult is a JSON string, not an object, that supplies
     * timeStamp and nonceStr.
     */
    private RecordedRequest pay(int code) throws Exception {
        JSONObject order = new JSONObject();
        order.put("appid", "wxappid01");
        order.put("mch_id", "mch01");
        order.put("prepay_id", "prepay01");
        order.put("out_trade_no", "trade01");
        order.put("android_sign", "sign01");
        JSONObject extra = new JSONObject();
        extra.put("returnMap", order);
        extra.put("unifiedOrderJsonResult", "{\"timeStamp\":\"1700000000\",\"nonceStr\":\"nonce01\"}");
        JSONObject reply = new JSONObject();
        reply.put("code", code);
        reply.put("extraData", extra);
        server.enqueue(new MockResponse().setBody(reply.toJSONString()));

        JSONObject param = new JSONObject();
        // The module posts to /wx/pay/undefinedOrder under this base URL; the arguments are the
        // parameter object followed by the callback id "cb1".
        param.put("url", server.url("/").toString());
        param.put("fee", "0.01");
        param.put("type", "VIP");
        param.put("body", "order body");
        param.put("product_id", "P9");
        param.put("remark2", "note");
        JSONArray args = new JSONArray();
        args.add(param);
        args.add("cb1");
        WXBridgeManager.getInstance().callModuleMethod(instance.getInstanceId(), "wxPayEvent", "pay", args);
        // Waits up to 5 seconds and returns null if no request arrives.
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    @Test
    public void payPostsTheOrderAndHandsTheSignedRequestToWeChat() throws Exception {
        RecordedRequest request = pay(0);
        assertEquals("/wx/pay/undefinedOrder", request.getPath());
        assertEquals("POST", request.getMethod());
        String form = request.getBody().readUtf8();
        // The form uses upper-case names and URL encoding, so "order body" becomes order%20body;
        // PAY_CLIENT=App is added by the module and does not come from the parameters.
        for (String field : new String[]{"FEE=0.01", "TYPE=VIP", "BODY=order%20body", "REMARK2=note", "PAY_CLIENT=App", "PRODUCT_ID=P9"}) {
            assertTrue(form, form.contains(field));
        }
        Intent intent = sentToWeChat(page, 5000);
        assertEquals("com.tencent.mm.PayEntry", intent.getComponent().getClassName());
        PayReq req = new PayReq();
        req.fromBundle(intent.getExtras());
        assertEquals("wxappid01", req.appId);
        assertEquals("mch01", req.partnerId);
        assertEquals("prepay01", req.prepayId);
        assertEquals("nonce01", req.nonceStr);
        assertEquals("1700000000", req.timeStamp);
        assertEquals("sign01", req.sign);
        assertEquals("Sign=WXpay", req.packageValue);
    }

    @Test
    public void anotherCodeSendsNothingToWeChat() throws Exception {
        // With code 1 the request is still sent, but no intent may reach WeChat within one second.
        pay(1);
        assertNull(sentToWeChat(page, 1000));
    }
}
