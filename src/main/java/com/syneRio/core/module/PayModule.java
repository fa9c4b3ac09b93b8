/*
 * Starts a WeChat app payment for a Weex page. pay copies the page's parameters into static
 * fields, then a background task posts them to the server's order endpoint and reads the signed
 * prepay fields from the JSON reply. It copies those fields into a PayReq and hands it to the
 * WeChat SDK. The steps pass state through fields: the statics are written in pay before the task
 * reads them, resultunifiedorder is filled before initWXPayConfig reads it, and initWXPayConfig
 * must fill req before sendWXPayReq registers and sends it. A progress dialog covers the request,
 * and a toast reports failure when the task ends.
 */
package com.syneRio.core.module;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syneRio.core.base.ToastCompat;
import com.syneRio.core.http.WXPayUtil;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

public class PayModule extends WXModule {
    /**
     * These are static, so every module instance shares them, and each pay call overwrites them
     * before the task reads them; outTradeNo and appId are written later by initWXPayConfig.
     */
    public static String  instanceId,callbackId, outTradeNo="",fee="",body="",product_id="",type="",remark="";
    public static String  appId="";

    /**
     * Sent as PAY_CLIENT with every order request.
     */
    public static final String pay_client="App";
    private IWXAPI msgApi = null;
    private PayReq req;

    public static String url, token;
    /**
     * The returnMap object from the server reply, with timeStamp and nonceStr copied in; written
     * in doInBackground and read by initWXPayConfig.
     */
    private JSONObject resultunifiedorder;

    @JSMethod(uiThread = true)
    public void pay(Map param, final String callBackId) {
        //获取当前页面id
        instanceId = mWXSDKInstance.getInstanceId();
        callbackId = callBackId;
        // The SDK handle is made once per module instance with no app id; it is registered with
        // the server's app id only in sendWXPayReq.
        if (msgApi == null) {
            msgApi = WXAPIFactory.createWXAPI(mWXSDKInstance.getContext(), null);
        }
        // A fresh PayReq per call, so no field from an earlier payment carries over.
        req = new PayReq();

        // The path is joined with no separator, so the page's url must end in a slash; a missing
        // url yields a string starting with "null" through Java string concatenation.
        url = param.get("url")+"wx/pay/undefinedOrder";
        token = (String) param.get("token");
        fee = (String) param.get("fee");
        body = (String) param.get("body");
        product_id = (String) param.get("product_id");
        type =  (String) param.get("type");
        // The page supplies this under the key remark2, and it is posted as REMARK2.
        remark =  (String) param.get("remark2");
        // The task takes no arguments; it reads the static fields set above.
        PreWXPayAsyncTask asnc = new PreWXPayAsyncTask();
        asnc.execute();
    }
    private class PreWXPayAsyncTask extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the request starts; onPostExecute dismisses it
            // whatever the outcome.
            dialog = ProgressDialog.show(mWXSDKInstance.getContext(), "提示", "正在提交订单");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Map<String, String> data = new HashMap<>();
                data.put("FEE", fee);
                data.put("TYPE", type);
                data.put("BODY", body);
                data.put("REMARK2", remark);
                data.put("PAY_CLIENT", pay_client);
                data.put("PRODUCT_ID", product_id);

                try {
                    // The reply must hold extraData with a JSON string unifiedOrderJsonResult,
                    // which is parsed a second time, and an object returnMap; a missing part
                    // throws and the catch below returns false.
                    String jsonStr = WXPayUtil.httpPost(url, data);
                    com.alibaba.fastjson.JSONObject resp = com.alibaba.fastjson.JSON.parseObject(jsonStr);
                    com.alibaba.fastjson.JSONObject extraData = resp.getJSONObject("extraData");
                    com.alibaba.fastjson.JSONObject resultunifiedorder2 = com.alibaba.fastjson.JSON.parseObject(extraData.getString("unifiedOrderJsonResult"));

                    // A timeStamp that is not a whole number throws NumberFormatException here and
                    // ends the task with false; the value is stored back as a number and
                    // initWXPayConfig reads it with getString.
                    long timeStamp = Long.parseLong(resultunifiedorder2.getString("timeStamp"));
                    String nonceStr = resultunifiedorder2.getString("nonceStr");
                    resultunifiedorder = extraData.getJSONObject("returnMap");
                    resultunifiedorder.put("timeStamp", timeStamp);
                    resultunifiedorder.put("nonceStr", nonceStr);
                    // The SDK request is built and sent only when code is 0. Any other code, and
                    // a request or parse failure, ends the task with false.
                    int code = resp.getInteger("code");
                    if(code ==0){
                        // initWXPayConfig has to run first because sendWXPayReq registers with
                        // req.appId, which it fills.
                        initWXPayConfig();
                        sendWXPayReq();
                    }else{
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

            } catch (Exception e) {
                ToastCompat.makeText(mWXSDKInstance.getContext(), "支付配置失败：" + e.getMessage(), ToastCompat.LENGTH_LONG).show();
                return false;
            }
            // True only means the request was handed to the SDK; the return value of sendReq is
            // not checked and the payment outcome is not known here.
            return true;
        }
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if(dialog!=null){
                dialog.dismiss();
            }
            if(!aBoolean){
                ToastCompat.makeText(mWXSDKInstance.getContext(), "支付配置失败", ToastCompat.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Registers the SDK handle with the app id that came from the server, then sends the request
     * filled by initWXPayConfig.
     */
    private void sendWXPayReq() {
        msgApi.registerApp(req.appId);
        msgApi.sendReq(req);
        Log.i(">>>>>", req.partnerId);
    }
    /**
     * Maps the returnMap keys appid, mch_id, prepay_id, nonceStr, out_trade_no, timeStamp and
     * android_sign onto the request, sets the fixed package value, and keeps appid and
     * out_trade_no in the static fields.
     */
    private void initWXPayConfig() {
        appId = resultunifiedorder.getString("appid");
        req.appId =resultunifiedorder.getString("appid");
        req.partnerId =resultunifiedorder.getString("mch_id");
        if(resultunifiedorder != null){
            req.prepayId =resultunifiedorder.getString("prepay_id");
            req.packageValue = "Sign=WXpay";
        }else{
            ToastCompat.makeText(mWXSDKInstance.getContext(), "prepayid为空", ToastCompat.LENGTH_SHORT).show();
        }
        req.nonceStr =resultunifiedorder.getString("nonceStr");
        outTradeNo =resultunifiedorder.getString("out_trade_no");
        req.timeStamp = resultunifiedorder.getString("timeStamp");
        req.sign = resultunifiedorder.getString("android_sign");
    }

}
