/*
 * Lets a Weex page pick a video, optionally compress it and upload it, reporting progress to one
 * JS callback that is called many times. uploadVideo stores the settings and opens a picker.
 * onActivityResult resolves the chosen file, rejects files over 300 MB and passes the path to
 * compress, which either uploads the file directly or first compresses a copy into the Downloads
 * directory. Every callback map carries state 0 for progress, 1 for done with the url, or -1 for
 * failure. Percent runs from 0 to 50 during compression, 50 to 90 during upload, and 100 at the
 * end.
 */
package com.syneRio.core.module;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.alibaba.fastjson.JSONObject;
import com.syneRio.core.Constant;
import com.syneRio.core.base.ToastCompat;
import com.syneRio.core.videoUpload.FileUtils;
import com.syneRio.core.videoUpload.HttpUtil;
import com.syneRio.core.videoUpload.ProgressListener;
import com.syneRio.core.videoUpload.videocompressor.VideoCompress;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.WXBridgeManager;
import com.taobao.weex.common.WXModule;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.umcrash.UMCrash;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class VideoCenterModule extends WXModule {

    public static final int VEDIO_CODE = 101;
    /**
     * Set on every uploadVideo call; a second call replaces them, so later progress from the first
     * upload reaches the new callback.
     */
    String uploadVideoCallBackId;
    /**
     * -1 skips compression; any other value is passed to VideoCompressTask.
     */
    int compressType = 1;
    String instanceId;

    @JSMethod
    public void uploadVideo(int percent, String callBackId) {
        compressType = percent;//压缩比例
        uploadVideoCallBackId = callBackId;
        instanceId =  mWXSDKInstance.getInstanceId();

        Intent intent = new Intent();
        // The picker answers through onActivityResult with request code VEDIO_CODE.
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        ((Activity)mWXSDKInstance.getContext()).startActivityForResult(intent,VEDIO_CODE);

    }
    void compress(String origin){
        if(compressType == -1){
            upload(origin);
        }else {
            // Each run gets its own name from the current milliseconds, such as VID_ followed by
            // the time and .mp4, in the public Downloads directory.
            String  destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+File.separator+
                    "VID_"+System.currentTimeMillis()+".mp4";
            System.out.println("压缩到"+destination);
            new VideoCompress.VideoCompressTask(new VideoCompress.CompressListener() {
                @Override
                public void onStart() {
                    System.out.println("压缩开始");
                }
                @Override
                public void onSuccess() {
                    System.out.println("压缩成功");
                    // The compressed copy at destination is uploaded, not the original.
                    upload(destination);
                }
                @Override
                public void onFail() {
                    System.out.println("压缩失败");
                    // The final true on each callback keeps the JS callback alive so it can be
                    // called again.
                    WXBridgeManager.getInstance().callback(instanceId, uploadVideoCallBackId, new HashMap(){{
                        put("state", -1);}},true);
                }
                @Override
                public void onProgress(float percent) {
                    WXBridgeManager.getInstance().callback(instanceId, uploadVideoCallBackId, new HashMap(){{
                        // Compression progress is halved so it fills 0 to 50; for example 80.0 is
                        // sent as 40, and 99.9 is cut to 49 by the int cast.
                        put("percent", (int)(percent/2));
                        put("state", 0);}},true);
                }
            },compressType).execute(new String[]{origin, destination});
        }

    }
    void upload(String origin){
        File file = new File(origin);
        HttpUtil.postFile(Constant.IMG_UPLOAD_URL + "uploadvideo", new ProgressListener() {
            @Override
            public void onProgress(long bytesWritten, long contentLength, boolean done) {
                // Integer ratio of the two listener values, e.g. 30 and 60 give p = 50. A
                // contentLength of 0 throws ArithmeticException.
                int p = (int) ((bytesWritten*100)/contentLength);
                WXBridgeManager.getInstance().callback(instanceId, uploadVideoCallBackId, new HashMap(){{
                    // Upload progress fills 50 to 90: p = 50 gives 50/2 = 25, 25*4 = 100, 100/5 =
                    // 20, so 70; p = 100 gives 90, and the success callback then sends 100.
                    put("percent", 50+((p/2*4)/5));
                    put("state", 0);}},true);
            }
        }, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The error goes to both crash reporters before the page is told state -1.
                e.printStackTrace();
                CrashReport.postCatchedException(e);
                UMCrash.generateCustomLog(e,"VIDEO_ERROR");
                WXBridgeManager.getInstance().callback(instanceId, uploadVideoCallBackId, new HashMap(){{
                    put("state", -1);}},true);
            }
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if(response != null){
                    // The body is read once and must be JSON; a JSON reply with no url key still
                    // reports state 1 with url null, while any parse error reports state -1.
                    String res = response.body().string();
                    try {
                        final String url = JSONObject.parseObject(res).getString("url");
                        WXBridgeManager.getInstance().callback(instanceId, uploadVideoCallBackId, new HashMap(){{
                            put("state", 1);
                            put("percent", 100);
                            put("url", url);}},true);
                    }catch (Exception e){
                        e.printStackTrace();
                        ToastCompat.s("上传失败，文件太大");
                        WXBridgeManager.getInstance().callback(instanceId, uploadVideoCallBackId, new HashMap(){{
                            put("state", -1);}},true);
                    }
                }
            }
        },file);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling the picker returns with no callback to the page.
        if(resultCode == Activity.RESULT_CANCELED) return;
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case VEDIO_CODE:
                    try {
                        // Null data or an unresolvable path lands in the catch below, which answers
                        // state -1.
                        String path = FileUtils.getFilePathByUri(mWXSDKInstance.getContext(), data.getData());
                        File file = new File(path);
                        // A missing file also returns with no callback.
                        if(!file.exists())return;
                        // 1024*1024*300 is 314,572,800 bytes, which fits in an int and is compared
                        // against the long file length.
                        if(file.length()>1024*1024*300){
                            ToastCompat.s("视频不能超过300M!");
                            return;
                        }
                        compress(path);
                    }catch (Exception e) {
                        try {
                            e.printStackTrace();
                        }catch (Exception e2){
                            e2.printStackTrace();
                            CrashReport.postCatchedException(e2);
                            UMCrash.generateCustomLog(e2,"VIDEO_ERROR");
                        }
                        WXBridgeManager.getInstance().callback(instanceId, uploadVideoCallBackId, new HashMap(){{
                            put("state", -1);}},true);
                    }catch (OutOfMemoryError e) {
                        try {
                            e.printStackTrace();
                        }catch (Exception e2){
                            e2.printStackTrace();
                            CrashReport.postCatchedException(e2);
                            UMCrash.generateCustomLog(e2,"VIDEO_ERROR");
                        }
                    }
                    break;
            }
        }
    }

}
