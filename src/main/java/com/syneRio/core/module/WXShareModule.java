/*
 * Shares web pages, text, images and mini-program cards to WeChat and opens mini-programs for Weex
 * page calls. The share methods that need a picture store their arguments in fields and start
 * getImgTask with a type code. The task loads the bitmap off the UI thread from an http image URL,
 * a content URI or an absolute file path, and convertBitmap then picks exeShareHtml,
 * exeShareSmallApp or exeShareImg by that code. Each of these builds a square JPEG thumbnail and
 * sends a SendMessageToWX request through msgApi, which initApi creates once per instance and
 * registers. Text sharing and openWXApp need no picture and send at once.
 */
package com.syneRio.core.module;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.syneRio.core.Constant;
import com.syneRio.core.base.ToastCompat;
import com.syneRio.core.base.WeexApplication;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.regex.Pattern;

public class WXShareModule extends WXModule {
    /**
     * Shared between a share call and its later image task; a new share started before the picture
     * loads replaces them. For mini-program cards, url holds the id used as the fallback web page.
     */
    String url,title,description,smallAppId,appPath;
    /**
     * True selects the timeline scene, false a chat session.
     */
    boolean toFriendSpace;
    private IWXAPI msgApi = null;
    /**
     * Used as both width and height, so the aspect ratio is not kept; an 800×600 picture becomes
     * 180×180.
     */
    public static int THUMB_SIZE = 180;
    /**
     * Because of the patterns around the group, the extension word may appear anywhere, so a path
     * ending in .png followed by a query string still matches.
     */
    private static final Pattern IMG_URL = Pattern.compile(".*?(gif|jpeg|png|jpg|bmp).*");
    /**
     * Type codes given to getImgTask and switched on in convertBitmap.
     */
    public static int  IMG_FOR_IMG = 1001,IMG_FOR_HTML = 1002,IMG_FOR_APP = 1003;
    /**
     * Passed through as the mini-program type of the card.
     */
    int version;

    @JSMethod(uiThread = true)
    public void shareHtml(String url, String title, String description, String imgUrl, boolean toFriendSpace) {
        initApi();
        this.url = url;
        this.title = title;
        this.description = description;
        this.toFriendSpace = toFriendSpace;
        // A new task is made for each call because an AsyncTask instance can run only once.
        getImgTask getImgTask = new getImgTask(IMG_FOR_HTML);
        getImgTask.execute(imgUrl);
    }
    public void exeShareHtml(Bitmap bitmap) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        // A picture already of thumbnail size comes back from scaling as it is, so it is kept.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        if (thumbBmp != bitmap) {
            // The original is recycled once scaled and must not be used after this point.
            bitmap.recycle();
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
        msg.thumbData = output.toByteArray();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current milliseconds serve as the request's transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = (toFriendSpace) ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        msgApi.sendReq(req);
    }

    //分享文字到微信
    @JSMethod(uiThread = true)
    public void shareText(String content,boolean scene) {
        initApi();
        WXTextObject textObject = new WXTextObject();
        textObject.text = content;
        WXMediaMessage mediaMessage = new WXMediaMessage();
        mediaMessage.mediaObject = textObject;
        mediaMessage.description = content;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = mediaMessage;
        // True sends to the timeline, false to a chat session.
        req.scene =  scene ? SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
        msgApi.sendReq(req);
    }

    //图片分享到微信
    @JSMethod(uiThread = true)
    public void shareImg(String imgUrl,String description,boolean toFriendSpace){
        initApi();
        System.out.println("微信分享图片"+imgUrl+"description"+description);
        this.description = description;
        this.toFriendSpace = toFriendSpace;
        getImgTask getImgTask = new getImgTask(IMG_FOR_IMG);
        getImgTask.execute(imgUrl);
    }
    public void exeShareImg(Bitmap bitmap) {
        // The image object is built from the full bitmap before that bitmap is recycled below, so
        // this order must stay.
        WXImageObject imgObj = new WXImageObject(bitmap);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        msg.description = description;
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        if (thumbBmp != bitmap) {
            bitmap.recycle();
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
        msg.thumbData = output.toByteArray();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene =  toFriendSpace?SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
        msgApi.sendReq(req);
    }

    //分享小程序卡片
    @JSMethod(uiThread = true)
    public void shareSmallApp(String id, String appId, String path, String imgUrl, String title, String description, boolean toFriendSpace,int version) {
        initApi();
        this.url = id;
        this.title = title;
        this.smallAppId = appId;
        this.appPath = path;
        this.description = description;
        this.toFriendSpace = toFriendSpace;
        this.version = version;
        getImgTask getImgTask = new getImgTask(IMG_FOR_APP);
        getImgTask.execute(imgUrl);
    }
    @JSMethod(uiThread = true)
    public void openWXApp(Map param){
        // The page supplies the keys APPID, path and userName.
        String APPID = (String) param.get("APPID");
        String path = (String) param.get("path");
        String userName = (String) param.get("userName");
        // A separate SDK handle is made with the page's APPID on each call; msgApi and initApi are
        // not used here.
        IWXAPI api = WXAPIFactory.createWXAPI(mWXSDKInstance.getContext(), APPID);
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName; // 填小程序原始id
        req.path = path;                  //拉起小程序页面的可带参路径
        // Always the release build, whereas shared cards use the version field.
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 打开正式版
        api.sendReq(req);
    }
    public void exeShareSmallApp(Bitmap bitmap) {
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = url;                      //兼容低版本的网页链接
        miniProgramObj.userName = smallAppId;     // 小程序原始id
        miniProgramObj.path = appPath;            //小程序页面路径
        miniProgramObj.miniprogramType = version;// 正式版:0，测试版:1，体验版:2
        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = title;
        msg.description = description;
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        if (thumbBmp != bitmap) {
            bitmap.recycle();
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
        msg.thumbData = output.toByteArray();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Mini-program cards always go to a chat session.
        req.scene =   SendMessageToWX.Req.WXSceneSession;
        msgApi.sendReq(req);
    }
    public void initApi(){
        if (msgApi == null) {
            msgApi = WXAPIFactory.createWXAPI(mWXSDKInstance.getContext(), null);
        }
        // Registration runs on every call, even when the handle already exists.
        msgApi.registerApp(Constant.WX_OPEN_APP_ID);

    }

    /**
     * Any failure, including a URL that is not HTTP (the cast throws) or data that BitmapFactory
     * cannot decode, gives null, which convertBitmap reports with a toast.
     */
    public static Bitmap getBitmap(String bitmapUrl) {
        URL url;
        Bitmap bitmap = null;
        try {
            url = new URL(bitmapUrl);
            URLConnection conn = url.openConnection();
            ((HttpURLConnection) conn).getContentLength();
            conn.connect();
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            bitmap = BitmapFactory.decodeStream(bis);
            bis.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
    /**
     * All four checks must pass; the pattern is matched in lower case, but the http prefix check
     * is case-sensitive, so an upper-case HTTP scheme fails.
     */
    public static boolean isImgUrl(String bitmapUrl){
        return bitmapUrl!=null
                && bitmapUrl.trim().length()!=0
                && IMG_URL.matcher(bitmapUrl.toLowerCase()).matches()
                && bitmapUrl.startsWith("http");
    }
    public class getImgTask extends AsyncTask<String, Void, Bitmap> {
        int type;
        public getImgTask(int type){
            super();
            this.type = type;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String url = params[0];
            try {
                Bitmap bitmap=null;
                if(isImgUrl(url)){
                    bitmap = getBitmap(url);
                }else if(url.startsWith("content://")){
                    bitmap = MediaStore.Images.Media.getBitmap(mWXSDKInstance.getContext().getContentResolver(), Uri.parse(url));
                }else if(url.startsWith("/")){
                    bitmap = BitmapFactory.decodeFile(url);
                }
                // A url that matches none of the three forms gives null.
                return bitmap;
            } catch (Exception e) {
                ToastCompat.makeText(mWXSDKInstance.getContext(), "失败：" + e.getMessage(), ToastCompat.LENGTH_LONG).show();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // onPostExecute runs on the UI thread, so the share methods are called there.
            convertBitmap(bitmap,type);
        }
    }
    //1001图片 1002HTML  1003APP小程序
    private void convertBitmap(Bitmap bitmap, int type) {
        if(bitmap != null){
            if(type == IMG_FOR_HTML){
                exeShareHtml(bitmap);
            }else if(type == IMG_FOR_APP){
                exeShareSmallApp(bitmap);
            }else if(type == IMG_FOR_IMG){
                exeShareImg(bitmap);
            }
        }else{
            ToastCompat.makeText(WeexApplication.context, "分享异常：图片异常！", ToastCompat.LENGTH_SHORT).show();
        }
    }
}
