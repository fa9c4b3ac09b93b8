/*
 * Exposes photo capture, gallery selection, cropping, offline storage and upload to Weex
 * JavaScript pages. Entry methods write their options into ENV storage under MODULE_TAG, then
 * takePhotoByPath checks camera permission and either shows a choice menu or opens the camera
 * directly. onActivityResult sends the returned image path to cropping, to the SQLite img table
 * (storeImage) or back to the page (saveImage). Uploads run on worker threads (postThread,
 * postImg) that post Messages to handler, which collects batch results or writes the returned
 * ossPath back into the img row. Options are shared module-wide rather than passed per call, so
 * each flow reads whatever the latest entry call stored.
 */
package com.syneRio.core.module;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syneRio.core.Constant;
import com.syneRio.core.ENV;
import com.syneRio.core.PageActivity;
import com.syneRio.core.PictureGalley.ImagePagerActivity;
import com.syneRio.core.R;
import com.syneRio.core.base.ToastCompat;
import com.syneRio.core.base.WeexApplication;
import com.syneRio.core.common.ImageExifUtil;
import com.syneRio.core.common.SQLiteHelper;
import com.syneRio.core.common.UploadUtil;
import com.syneRio.core.common.bottomDialog.BottomDialog;
import com.syneRio.core.common.bottomDialog.Item;
import com.syneRio.core.common.bottomDialog.OnItemClickListener;
import com.oden.syd_camera.SydCameraActivity;
import com.oden.syd_camera.SydCropActivity;
import com.oden.syd_camera.camera.CameraParaUtil;
import com.oden.syd_camera.crop.CropParaUtil;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.appfram.storage.IWXStorageAdapter;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.bridge.WXBridgeManager;
import com.taobao.weex.common.WXModule;
import com.tencent.bugly.crashreport.CrashReport;
import com.top.zibin.luban.Luban;
import com.top.zibin.luban.OnCompressListener;
import com.umeng.umcrash.UMCrash;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoCenterModule extends WXModule {

    /**
     * Namespace passed to ENV for every putStorage/getStorage call, so all module state lives
     * under this one key.
     */
    public final static String MODULE_TAG = "PhotoCenterModule";
    /**
     * Request code for the Matisse gallery picker; onActivityResult matches on it to run the
     * compression branch.
     */
    public final static int PHOTO_REQUEST_GALLERY = 2;
    private static boolean localPath = false;
    /**
     * Request code for the system camera intent started by takePhotoBySystemCamera.
     */
    private final static int PHOTO_REQUEST_CAREMA = 3010;

    /**
     * Built without an explicit Looper, so messages are handled on the thread that created the
     * module; worker threads post here so that the counting and database writes below run one
     * message at a time.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            // Code 100 means one postThread upload of a getPhotoUrl batch has finished.
            if (msg.what == 100) {


                // Counts finished uploads; messages are handled one at a time, so increments do
                // not race. Example: a batch of 3 stores pathList 3, and the third message raises
                // endList to 3 and triggers the callback.
                int endList = (int) getStorage("endList") + 1;
                String callbackId = (String) getStorage("callbackId");
                String[] imgArr = (String[]) getStorage("imgArr");
                putStorage("endList", endList);
                if (endList >= (int) getStorage("pathList")) {
                    List imgList = new ArrayList();
                    // Slots stay in the order of the original paths because each postThread writes
                    // its own index; null slots and responses without a url key are dropped, and
                    // kept urls get Constant.IMAGE_HOST prepended.
                    for (int i = 0; i < imgArr.length; i++) {
                        if (imgArr[i] != null) {
                            if (JSONObject.parseObject(imgArr[i]).containsKey("url")) {
                                imgList.add(Constant.IMAGE_HOST + JSONObject.parseObject(imgArr[i]).get("url"));
                            }
                        }
                    }
                    // Sends the collected urls as a JSON array string to the callback id that
                    // getPhotoUrl stored.
                    WXBridgeManager.getInstance().callback(mWXSDKInstance.getInstanceId(), callbackId, JSONObject.toJSONString(imgList));
                }
            } else if (msg.what == 1000 || msg.what == 1002) {
                HashMap hashMap = (HashMap) msg.obj;
                String ossPath = (String) hashMap.get("ossPath");
                // Upload results of five characters or fewer are treated as no path and leave the
                // row unchanged.
                if (ossPath != null && ossPath.trim().length() > 5) {
                    try {
                        SQLiteHelper helper = SQLiteHelper.getInstance();
                        SQLiteDatabase db = helper.getWritableDatabase();
                        // Locks on the same database object that uploadItem locks while reading
                        // the row.
                        synchronized (db) {
                            // Code 1002 only records ossPath; code 1000 also sets state to done.
                            // The row is matched by id, uid and serviceId taken from the map.
                            String sql = "update img set ossPath = ? where _id = " + hashMap.get("id") + " and uid = " + hashMap.get("uid") + " and serviceId  = " + hashMap.get("serviceId");
                            if (msg.what == 1000) {
                                sql = "update img set state = 'done', ossPath = ? where _id = " + hashMap.get("id") + " and uid = " + hashMap.get("uid") + " and serviceId  = " + hashMap.get("serviceId");
                            }
                            db.execSQL(sql, new Object[]{ossPath});
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        CrashReport.postCatchedException(e);
                        UMCrash.generateCustomLog(e, "IMAGE_ERROR");
                        // Returns before the local file is deleted, so a failed database write
                        // keeps the image on disk.
                        return;
                    }
                    if (hashMap.containsKey("localPath") && !(hashMap.get("localPath") == null || String.valueOf(hashMap.get("localPath")).trim().equals(""))) {
                        String localPath = String.valueOf(hashMap.get("localPath"));
                        if (localPath.startsWith("file://")) {
                            localPath = localPath.substring(7);
                        }
                        deletePhoto(mWXSDKInstance, localPath);
                    }
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Starts a capture whose result goes back to the page (toDb false). With onlyCamera, maxNum is
     * forced to 1; otherwise values outside 1 to 9 become 1, e.g. 0 or 12 gives 1. aimWidth,
     * quality and localPath are left as earlier calls stored them.
     */
    @JSMethod
    public void takePhoto(int maxNum, boolean onlyCamera) {
        if (onlyCamera) {
            putStorage("maxNum", 1);
        } else {
            if (maxNum < 1 || maxNum > 9) {
                maxNum = 1;
                putStorage("maxNum", maxNum);
            } else {
                putStorage("maxNum", maxNum);
            }

        }

        putStorage("onlyCamera", onlyCamera);
        putStorage("toDb", false);
        takePhotoByPath();
    }

    /**
     * Config values are read through String.valueOf, so both true and "true" work; a non-numeric
     * maxNum, aimWidth or quality throws NumberFormatException before anything is started.
     */
    @JSMethod
    public void takePhotoByConfig(Map config) {

        int maxNum = 1;
        boolean onlyCamera = false;
        if (config.containsKey("onlyCamera")) {
            onlyCamera = Boolean.parseBoolean(String.valueOf(config.get("onlyCamera")));
        }
        if (config.containsKey("localPath")) {
            localPath = Boolean.parseBoolean(String.valueOf(config.get("localPath")));
        }
        if (config.containsKey("maxNum")) {
            maxNum = Integer.parseInt(String.valueOf(config.get("maxNum")));
        }

        if (config.containsKey("aimWidth")) {
            putStorage("aimWidth", Integer.parseInt(String.valueOf(config.get("aimWidth"))));
        } else {
            // Absent options are stored as null so a value from an earlier call is not carried
            // into this capture.
            putStorage("aimWidth", null);
        }

        if (config.containsKey("quality")) {
            putStorage("quality", Integer.parseInt(String.valueOf(config.get("quality"))));
        } else {
            putStorage("quality", null);
        }

        // Same clamping as takePhoto: onlyCamera forces 1, and a maxNum outside 1 to 9 becomes 1.
        if (onlyCamera) {
            putStorage("maxNum", 1);
        } else {
            if (maxNum < 1 || maxNum > 9) {
                maxNum = 1;
                putStorage("maxNum", maxNum);
            } else {
                putStorage("maxNum", maxNum);
            }
        }

        putStorage("onlyCamera", onlyCamera);
        putStorage("toDb", false);
        takePhotoByPath();
    }

    /**
     * Single-shot camera capture that by default stores the photo in the img table. Defaults are
     * written into the caller's config map: maxWidth 1000, quality 80, upload false, mustGps true
     * and oldId 0.
     */
    @JSMethod
    public void takePhotoOnly(Map config) {
        if (!config.containsKey("maxWidth")) {
            config.put("maxWidth", 1000);
        }
        if (!config.containsKey("quality")) {
            config.put("quality", 80);
        }
        if (!config.containsKey("upload")) {
            config.put("upload", false);
        }
        if (config.containsKey("aimWidth")) {
            putStorage("aimWidth", Integer.parseInt(String.valueOf(config.get("aimWidth"))));
        } else {
            putStorage("aimWidth", null);
        }
        // A config that sets mustGps but has no longitude shows a location warning toast and still
        // continues with the capture.
        if (!config.containsKey("mustGps")) {
            config.put("mustGps", true);
        } else if (!config.containsKey("longitude")) {
            ToastCompat.makeText(mWXSDKInstance.getContext(), "无法获取当前位置！请重新签到！", ToastCompat.LENGTH_LONG).show();
        }
        if (config.containsKey("localPath")) {
            localPath = Boolean.parseBoolean(String.valueOf(config.get("localPath")));
        }
        if (!config.containsKey("oldId")) {
            config.put("oldId", 0);
        }
        // uid, meetId, content and serviceId are required because storeImage casts them from
        // storage; if any is missing a toast is shown and nothing is stored or started.
        if (!config.containsKey("uid") || !config.containsKey("meetId") || !config.containsKey("content") || !config.containsKey("serviceId")) {
            ToastCompat.makeText(mWXSDKInstance.getContext(), "拜访信息有误!请重试！", ToastCompat.LENGTH_LONG).show();
            return;
        }
        int maxNum = 1;
        boolean onlyCamera = true;
        putStorage("maxNum", maxNum);
        putStorage("onlyCamera", onlyCamera);
        // upload false (the default) gives toDb true, so onActivityResult routes the photo to
        // storeImage. The cast needs a Boolean value; a string here throws ClassCastException.
        putStorage("toDb", !(boolean) config.get("upload"));

        putStorage("longitude", config.get("longitude"));
        putStorage("latitude", config.get("latitude"));
        putStorage("address", config.get("address"));
        putStorage("maxWidth", config.get("maxWidth"));
        putStorage("quality", config.get("quality"));
        putStorage("mustGps", config.get("mustGps"));
        putStorage("uid", config.get("uid"));
        // oldId other than 0 makes storeImage delete that row after inserting the new one,
        // replacing an earlier photo.
        putStorage("oldId", config.get("oldId"));
        putStorage("meetId", config.get("meetId"));
        putStorage("serviceId", config.get("serviceId"));
        putStorage("content", config.get("content"));

        takePhotoByPath();
    }

    /**
     * Returns a marker telling the page to read the IMG_LIST storage item, which saveImage writes.
     */
    @JSMethod
    public Map getPhoto() {
        Map map = new HashMap<>();
        map.put("type", "android");
        map.put("value", "IMG_LIST");
        return map;
    }

    /**
     * Starts one postThread per path and returns an empty list at once; results reach the page
     * through callbackId once handler has counted every completion. Batch state is stored before
     * any thread starts so handler sees the size. With an empty imgs list no thread runs and no
     * callback is made.
     */
    @JSMethod
    public List<String> getPhotoUrl(List<String> imgs, boolean withTime, String callbackId) {
        putStorage("withTime", withTime);
        putStorage("callbackId", callbackId);
        List imgList = new ArrayList();
        putStorage("imgList", imgList);
        putStorage("pathList", imgs.size());
        putStorage("endList", 0);
        String[] imgArr = new String[imgs.size()];
        putStorage("imgArr", imgArr);

        ToastCompat.makeText(mWXSDKInstance.getContext(), "正在上传图片，请稍等", ToastCompat.LENGTH_SHORT).show();

        List imgLists = new ArrayList();
        for (int i = 0; i < imgs.size(); i++) {
            new postThread(imgs.get(i), i).start();
        }

        return imgLists;
    }

    /**
     * Uploads one file and stores the raw response string into its own slot of the shared imgArr,
     * then posts code 100 so handler can count it.
     */
    class postThread extends Thread {
        private String path;
        private int index;

        public postThread(String path, int index) {
            this.path = path;
            this.index = index;
        }

        public void run() {
            System.out.println("local:" + this.path);
            String result = UploadUtil.uploadImage(new File(this.path));
            System.out.println("net:" + result);

            String[] imgArr = (String[]) getStorage("imgArr");
            // Each thread writes a distinct index, so slots do not collide; a null response leaves
            // the slot null and handler skips it.
            imgArr[this.index] = result;
            putStorage("imgArr", imgArr);
            Message message = new Message();
            message.what = 100;
            handler.sendMessage(message);


        }
    }

    /**
     * Uploads the image of one img row and reports through handler (for the database update) and
     * the uploadImgPool event. code is 1000 or 1002 as chosen by uploadItem and is sent back
     * unchanged.
     */
    class postImg extends Thread {

        private Map map;
        private int code;

        public postImg(Map map, int code) {
            this.map = map;
            this.code = code;
        }

        public void run() {

            try {
                File sendFile = null;
                // A non-blank localPath wins; otherwise the row's bytes blob is written to a new
                // file named by the current time under the app's external Pictures/Picture
                // directory.
                if (!map.containsKey("localPath") || map.get("localPath") == null || String.valueOf(map.get("localPath")).trim().length() <= 0) {
                    if (map.containsKey("bytes") && map.get("bytes") != null && String.valueOf(map.get("bytes")).trim().length() > 0) {
                        byte[] bytes = (byte[]) map.get("bytes");
                        String fileName = System.currentTimeMillis() + ".jpg";
                        String localDir = WeexApplication.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Picture";

                        File fileDir = new File(localDir, fileName);
                        if (!fileDir.getParentFile().exists()) {
                            fileDir.getParentFile().mkdirs();
                        }
                        sendFile = byte2File(bytes, fileDir.getParent(), fileName);
                    }

                } else {
                    String localPath = String.valueOf(map.get("localPath"));
                    if (localPath.startsWith("file://")) {
                        localPath = localPath.substring(7);
                    }
                    sendFile = new File(localPath);
                }
                if (sendFile != null) {
                    String result = UploadUtil.uploadImage(sendFile);
                    if (result != null && result.trim().length() > 0) {
                        // This local map is the parsed response; this.map is still the row map.
                        JSONObject map = JSONObject.parseObject(result);
                        String ossPath = map.getString("url");
                        // Success needs a url longer than five characters; bytes and base64 are
                        // removed before the map goes to handler and to the page, and the raw
                        // response is kept as fileInfo.
                        if (ossPath != null && ossPath.length() > 5) {
                            this.map.remove("bytes");
                            this.map.remove("base64");
                            this.map.put("ossPath", ossPath);
                            this.map.put("fileInfo", result);
                            this.map.put("uploadStatus", "success");
                            Message msg = new Message();
                            msg.what = this.code;
                            msg.obj = this.map;
                            handler.sendMessage(msg);
                            // The event fires from this worker thread, possibly before handler has
                            // written ossPath to the database.
                            mWXSDKInstance.fireGlobalEventCallback("uploadImgPool", this.map);
                            // Returning here skips the failure event below.
                            return;
                        }

                    }

                }

            } catch (Exception e) {
                CrashReport.postCatchedException(e);
                UMCrash.generateCustomLog(e, "IMAGE_ERROR");
                // The exception message is kept and the code falls through to report fail.
                map.put("uploadStatusStr", e.getMessage());
            }

            // Reached after an exception, when there is no file to send, or when the response is
            // empty or has no usable url.
            this.map.put("uploadStatus", "fail");
            //统一上传成功、失败的回调格式
            mWXSDKInstance.fireGlobalEventCallback("uploadImgPool", this.map);
        }
    }

    /**
     * Returns img rows matching uid, serviceId and the optional meetId and state to the callback,
     * newest first. Uploaded rows are returned as is; pending rows are returned only if their
     * image data can still be used. cb is always invoked, with an empty list if the query fails.
     */
    @JSMethod
    public void getOfflinePhotos(Map config, JSCallback cb) {
        List list = new ArrayList();
        Cursor cursor = null;

        try {
            SQLiteHelper helper = SQLiteHelper.getInstance();
            SQLiteDatabase db = helper.getWritableDatabase();
            // uid and serviceId default to 0 when absent; non-numeric values throw and end with an
            // empty result.
            int uid = 0;
            if (config.containsKey("uid")) {
                uid = Integer.parseInt(String.valueOf(config.get("uid")));
            }
            int serviceId = 0;
            if (config.containsKey("serviceId")) {
                serviceId = Integer.parseInt(String.valueOf(config.get("serviceId")));
            }
            String meetSql = "";
            if (config.containsKey("meetId")) {
                // JavaScript null or NaN arrives as the strings "null" or "NaN" and is replaced
                // with -100 so parseInt does not throw.
                if (String.valueOf(config.get("meetId")).equals("null") || String.valueOf(config.get("meetId")).equals("NaN")) {
                    config.put("meetId", "-100");
                }
                int meetId = Integer.parseInt(String.valueOf(config.get("meetId")));
                meetSql = " and meetId = " + meetId;
            }
            String stateSql = "";
            String[] selectionArgs = null;
            // state is bound as a query argument; the other filters are numbers appended to the
            // SQL text.
            if (config.containsKey("state")) {
                stateSql = " and state = ?";
                selectionArgs = new String[]{String.valueOf(config.get("state"))};
            }

            // Per-call flag, separate from the static field, choosing whether rows carry base64 or
            // localPath.
            boolean localPath = false;
            if (config.containsKey("localPath")) {
                localPath = Boolean.parseBoolean(String.valueOf(config.get("localPath")));
            }

            String sql = "select * from img where uid=" + uid + meetSql + stateSql + " and serviceId = " + serviceId + " order by _id desc";

            cursor = db.rawQuery(sql, selectionArgs);
            while (cursor.moveToNext()) {
                String base64 = cursor.getString(cursor.getColumnIndex("base64"));
                String ossPath = cursor.getString(cursor.getColumnIndex("ossPath"));
                String indexId = cursor.getString(cursor.getColumnIndex("_id"));
                String localPath_temp = cursor.getString(cursor.getColumnIndex("localPath"));
                // Rows with any ossPath are returned without checking their local data.
                if (ossPath != null && !"".equals(ossPath)) {
                    // 已上传，直接返回
                } else {
                    // Pending rows with neither base64 nor localPath are skipped; rows with only
                    // base64 pass straight through.
                    if (!(base64 == null || "".equals(base64)) || !(localPath_temp == null || "".equals(localPath_temp))) {
                        if (localPath_temp != null && localPath_temp.length() > 5) {
                            String filePath = localPath_temp;
                            if (filePath.startsWith("file://")) {
                                filePath = filePath.substring(7);
                            }
                            FileInputStream fileInputStream = null;
                            File file = new File(filePath);
                            // When the local file is gone, the row's ossPath and localPath are
                            // both rewritten to Constant.OVERDUE_IMG_URL and the row is still
                            // returned with that value.
                            if (!file.exists()) {
                                //实现数据回退(当某图片未上传成功且本地已删除)
                                String overdueImgUrl = Constant.OVERDUE_IMG_URL;
                                ossPath = overdueImgUrl;
                                localPath_temp = overdueImgUrl;
                                SQLiteDatabase db_temp = SQLiteHelper.getInstance().getWritableDatabase();
                                String sql_temp = "update img set ossPath = '" + ossPath + "' ,localPath = '" + localPath_temp + "' where _id = " + indexId;
                                db_temp.execSQL(sql_temp);
                            } else {
                                try {
                                    fileInputStream = new FileInputStream(file);
                                    // 文件过小或无法读取时跳过该条记录
                                    if (fileInputStream.available() < 100) {
                                        continue;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    CrashReport.postCatchedException(e);
                                    UMCrash.generateCustomLog(e, "IMAGE_ERROR");
                                    continue;
                                } finally {
                                    try {
                                        if (fileInputStream != null) {
                                            fileInputStream.close();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        CrashReport.postCatchedException(e);
                                        UMCrash.generateCustomLog(e, "IMAGE_ERROR");
                                    }
                                }
                            }
                        }
                    } else {
                        continue;
                    }
                }
                Map data = new HashMap();
                data.put("serviceId", cursor.getInt(cursor.getColumnIndex("serviceId")));
                data.put("uid", cursor.getInt(cursor.getColumnIndex("uid")));
                data.put("meetId", cursor.getInt(cursor.getColumnIndex("meetId")));
                data.put("time", cursor.getString(cursor.getColumnIndex("time")));
                data.put("address", cursor.getString(cursor.getColumnIndex("address")));
                data.put("lan", cursor.getString(cursor.getColumnIndex("lan")));
                data.put("lng", cursor.getString(cursor.getColumnIndex("lng")));
                data.put("id", cursor.getInt(cursor.getColumnIndex("_id")));
                data.put("state", cursor.getString(cursor.getColumnIndex("state")));
                data.put("content", cursor.getString(cursor.getColumnIndex("content")));
                data.put("ossPath", ossPath);
                data.put("exif", cursor.getString(cursor.getColumnIndex("exif")));
                if (!localPath) {
                    data.put("base64", base64);
                } else {
                    data.put("localPath", localPath_temp);
                }
                System.out.println("待上传照片" + data);
                list.add(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashReport.postCatchedException(e);
            UMCrash.generateCustomLog(e, "IMAGE_ERROR");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        cb.invoke(list);
    }


    /**
     * Uploads the row and records ossPath without changing its state (handler code 1002).
     */
    @JSMethod
    public void getUrlByUploadImg(int uid, int serviceId, int id) {
        uploadItem(uid, serviceId, id, 1002);
    }

    /**
     * Uploads the row, records ossPath and sets state to done (handler code 1000).
     */
    @JSMethod
    public void uploadImg(int uid, int serviceId, int id) {
        uploadItem(uid, serviceId, id, 1000);
    }

    /**
     * Loads one img row by id, uid and serviceId into a map, then either reports it or starts
     * postImg. The read is done inside the same lock handler uses for its update.
     */
    private void uploadItem(int uid, int serviceId, int id, int code) {
        Map map = new HashMap();
        boolean has_photo = false;
        String ossPath = null;
        SQLiteDatabase db = SQLiteHelper.getInstance().getWritableDatabase();
        synchronized (db) {
            Cursor cursor = db.rawQuery("select * from img where _id= " + id + " and uid =" + uid + " and serviceId = " + serviceId, null);
            if (cursor.moveToFirst()) {
                has_photo = true;
                byte[] bytes = cursor.getBlob(cursor.getColumnIndex("bytes"));
                map.put("bytes", bytes);
                map.put("serviceId", cursor.getInt(cursor.getColumnIndex("serviceId")));
                map.put("uid", cursor.getInt(cursor.getColumnIndex("uid")));
                map.put("meetId", cursor.getInt(cursor.getColumnIndex("meetId")));
                map.put("time", cursor.getString(cursor.getColumnIndex("time")));
                map.put("address", cursor.getString(cursor.getColumnIndex("address")));
                map.put("lan", cursor.getString(cursor.getColumnIndex("lan")));
                map.put("lng", cursor.getString(cursor.getColumnIndex("lng")));
                map.put("id", cursor.getInt(cursor.getColumnIndex("_id")));
                map.put("state", cursor.getString(cursor.getColumnIndex("state")));
                map.put("base64", cursor.getString(cursor.getColumnIndex("base64")));
                map.put("content", cursor.getString(cursor.getColumnIndex("content")));
                map.put("localPath", cursor.getString(cursor.getColumnIndex("localPath")));
                map.put("exif", cursor.getString(cursor.getColumnIndex("exif")));
                ossPath = cursor.getString(cursor.getColumnIndex("ossPath"));
                map.put("ossPath", ossPath);
            }
            cursor.close();
        }

        // No matching row gives an immediate fail event with uploadStatusStr noPhoto.
        if (!has_photo) {
            map.put("uploadStatus", "fail");
            map.put("uploadStatusStr", "noPhoto");

            //统一上传成功、失败的回调格式
            mWXSDKInstance.fireGlobalEventCallback("uploadImgPool", map);
            return;
        }

        // A null, literal "null" or short (ten characters or fewer after trim) ossPath counts as
        // not uploaded, e.g. the empty string that storeImage writes. Otherwise success is
        // reported at once with no new upload and no database change.
        if (ossPath == null || ossPath.equals("null") || ossPath.trim().length() <= 10) {
            postImg postImg = new postImg(map, code);
            postImg.start();
        } else {
            map.put("uploadStatus", "success");
            //统一上传成功、失败的回调格式
            mWXSDKInstance.fireGlobalEventCallback("uploadImgPool", map);
        }

    }


    /**
     * Stores the JavaScript callback id that saveImage later calls with the chosen images; it has
     * to be set before the capture finishes for the page to get that callback.
     */
    @JSMethod
    public void getIosPhoto(String callbackId) {
        putStorage("getPhotoCallbackId", callbackId);
    }

    /**
     * Each map is serialized to a JSON string and the list is handed to ImagePagerActivity,
     * opening at index pageNum.
     */
    @JSMethod
//    查看图集，pageNum:查看第几张
    public void photoTransition(List<Map> config, int pageNum) {
        ArrayList list = new ArrayList();
        for (Map map : config) {
            list.add(JSON.toJSONString(map));
        }

        Intent i = new Intent(mWXSDKInstance.getContext(), ImagePagerActivity.class);
        i.putExtra("image_infos", list);
        i.putExtra("image_index", pageNum);
        mWXSDKInstance.getContext().startActivity(i);
    }

    /**
     * Deletes only the database row; any file it points to is left in place.
     */
    @JSMethod
    public void deleteImg(int id) {
        deleteImgItem(mWXSDKInstance, id);

    }

    /**
     * Sets the row's state to done and reports success or fail to the callback; the maps are
     * anonymous HashMap subclasses filled in an instance initializer.
     */
    @JSMethod
//    需要uid,serviceId ,id
    public void endUpload(int uid, int serviceId, int id, JSCallback cb) {
        try {
            SQLiteHelper helper = SQLiteHelper.getInstance();
            SQLiteDatabase db = helper.getWritableDatabase();

            String sql = "update img set state = 'done' where _id = " + id + " and uid = " + uid + " and serviceId  = " + serviceId;

            db.execSQL(sql);
            cb.invoke(new HashMap() {
                {
                    put("status", "success");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            CrashReport.postCatchedException(e);
            UMCrash.generateCustomLog(e, "IMAGE_ERROR");
            cb.invoke(new HashMap() {
                {
                    put("status", "fail");
                }
            });
        }
    }


    /**
     * Inserts a pending row for a photo taken through takePhotoOnly, then fires takePhotoPool with
     * the newest row. Location, uid, serviceId, meetId and content come from storage written by
     * takePhotoOnly.
     */
    public static void storeImage(WXSDKInstance mWXSDKInstance, String path) {
        ContentValues values = new ContentValues();

        // Bytes mode compresses to the stored quality inside a maxWidth by maxWidth box (defaults
        // 80 and 1000); if compression returns null, neither bytes nor base64 is stored.
        if (!localPath) {
            int width = Integer.parseInt(String.valueOf(getStorage("maxWidth", 1000)));
            int quality = Integer.parseInt(String.valueOf(getStorage("quality", 80)));
            byte[] bytes = UploadUtil.getCompressBytes(path, quality, width, width);
            if (bytes != null) {
                String base64 = Base64.encodeToString(bytes, Base64.DEFAULT);

                values.put("bytes", bytes);
                values.put("base64", base64);
            }
        } else {
            values.put("localPath", "file://" + path);
        }


        // EXIF is read from the file here, before deletePhoto below can remove it.
        String exif = JSONObject.toJSONString(ImageExifUtil.convertExifInfo(path));

        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeString = dateFormat.format(date);
        // The int casts need uid, serviceId and meetId stored as Integer values; a missing value
        // fails on unboxing.
        int uid = (int) getStorage("uid");
        values.put("uid", uid);
        values.put("lan", (String) getStorage("latitude"));
        values.put("lng", (String) getStorage("longitude"));
        values.put("address", (String) getStorage("address"));
        values.put("serviceId", (int) getStorage("serviceId"));
        values.put("time", timeString);
        // state wait with an empty ossPath marks the row as pending; uploadItem treats an ossPath
        // this short as not uploaded.
        values.put("state", "wait");
        values.put("content", (String) getStorage("content"));
        values.put("meetId", (int) getStorage("meetId"));
        values.put("ossPath", "");
        values.put("exif", exif);

        SQLiteHelper sqLiteHelper = SQLiteHelper.getInstance();
        SQLiteDatabase database = sqLiteHelper.getWritableDatabase();
        database.insert("img", null, values);

        // In bytes mode the image now lives in the row, so the file is removed; in localPath mode
        // the row refers to the file, so it is kept.
        if (!localPath) {
            deletePhoto(mWXSDKInstance, path);
        }
        if (((int) getStorage("oldId")) != 0) {
            deleteImgItem(mWXSDKInstance, (int) getStorage("oldId"));
        }

        // getFirstPhoto reads the row with the highest _id, which is the one just inserted unless
        // another insert happened in between.
        mWXSDKInstance.fireGlobalEventCallback("takePhotoPool", getFirstPhoto(mWXSDKInstance));
    }


    /**
     * Turns a picker Uri into a filesystem path: null for a null uri, the Uri path for file or
     * scheme-less uris, and the MediaStore DATA column for content uris.
     */
    public static String getRealFilePath(final Context context, final Uri uri) {
        if (null == uri) return null;
        String data = null;
        String scheme = uri.getScheme();
        if (scheme == null)
            data = uri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        if (TextUtils.isEmpty(data) && uri != null) {
            String filePath = uri.toString();
            String uriFilePath = filePath.substring(filePath.lastIndexOf("/"));
            File externalPublicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File file = new File(externalPublicDir, uriFilePath);
            if (file.exists()) {
                data = file.getAbsolutePath();
            } else {
                File externalPrivateDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                file = new File(externalPrivateDir, uriFilePath);
                data = file.getAbsolutePath();
            }
        }
        return data;
    }

    /**
     * Wraps a single path in a one-item list for the list overload.
     */
    private static void saveImage(WXSDKInstance mWXSDKInstance, final String picturePath) {
        saveImage(mWXSDKInstance, new ArrayList() {
            {
                add(picturePath);
            }
        });
    }

    /**
     * Writes the list as a JSON array to the IMG_LIST storage item read via getPhoto, then calls
     * the stored getPhotoCallbackId from a new thread with type ios and the same list.
     */
    private static void saveImage(WXSDKInstance mWXSDKInstance, final List<String> imgList) {
        WeexApplication.wxStorage.setItem("IMG_LIST", JSONArray.toJSONString(imgList), null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Waits 100 ms after the storage write is issued before calling back.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // If no callback id was stored, String.valueOf gives the text null as the id.
                WXBridgeManager.getInstance().callback(mWXSDKInstance.getInstanceId(), String.valueOf(getStorage("getPhotoCallbackId")), new JSONObject() {
                    {
                        put("type", "ios");
                        put("value", imgList);
                    }
                });
            }
        }).start();
    }

    /**
     * Cancelled results are ignored. Any other result first goes through onResultExceptionHandle;
     * only RESULT_OK continues to routing by request code.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_CANCELED) {
//                        要是碰到取消了，就什么都不管他
            return;
        }
        onResultExceptionHandle(mWXSDKInstance, resultCode);
        if (resultCode == Activity.RESULT_OK) {
            try {

                if (data != null) {
                    // A returned intent with systemCamera true starts the system camera instead,
                    // reusing the stored ifCrop, and stops this result.
                    boolean systemCamera = data.getBooleanExtra("systemCamera", false);
                    if (systemCamera) {
                        takePhotoBySystemCamera(Boolean.parseBoolean(String.valueOf(getStorage("ifCrop", false))));
                        return;
                    }
                }
                // The system camera returns no path, so the file chosen by takePhotoBySystemCamera
                // is read back from storage and compressed before routing. Crop wins over toDb,
                // and toDb over returning to the page.
                if (requestCode == PHOTO_REQUEST_CAREMA) {
                    String imagePathStr = String.valueOf(getStorage("takePhotoBySystemCameraPath"));
                    System.out.println("图片路径bf:" + requestCode);
                    File file = new File(imagePathStr);
                    if (file.exists()) {
                        imagePathStr = UploadUtil.getCompressPath(imagePathStr);

                        System.out.println("图片路径" + imagePathStr);
                        if ((boolean) getStorage("ifCrop")) {
                            startCrop(mWXSDKInstance, imagePathStr);
                        } else if ((boolean) getStorage("toDb")) {
                            storeImage(mWXSDKInstance, imagePathStr);
                        } else {
                            saveImage(mWXSDKInstance, imagePathStr);
                        }
                    } else {
                        // Shown when the camera did not create the expected file.
                        ToastCompat.s("拍照异常!");
                    }
                } else {

                    String imagePathStr = "";
                    // 1501 is the custom camera request from startTakePhotoByDIY; its path comes
                    // in the intent extra and is routed the same way as the system camera result.
                    if (requestCode == 1501) {
                        imagePathStr = data.getStringExtra(CameraParaUtil.picturePath);
                        System.out.println("图片路径啊啊" + imagePathStr);
                        if ((boolean) getStorage("ifCrop")) {
                            startCrop(mWXSDKInstance, imagePathStr);
                        } else if ((boolean) getStorage("toDb")) {
                            storeImage(mWXSDKInstance, imagePathStr);
                        } else {
                            saveImage(mWXSDKInstance, imagePathStr);
                        }

                    } else if (requestCode == 1601) {
                        imagePathStr = data.getStringExtra(CropParaUtil.cropDestPicPath);
                        saveImage(mWXSDKInstance, imagePathStr);

                    } else if (requestCode == PHOTO_REQUEST_GALLERY) {
                        // Gallery picks are resolved to paths and compressed before saving. After
                        // the loop the wait pool holds every picked path and the end pool is
                        // empty.
                        List<String> images = new ArrayList<>();

                        List<Uri> mSelected = Matisse.obtainResult(data);
                        for (Uri uri : mSelected) {
                            images.add(getRealFilePath(mWXSDKInstance.getContext(), uri));
                            putStorage("waitCompressImagePoolList", images);
                            putStorage("endCompressImagePoolList", new ArrayList<String>());
                        }

                        if (images.size() > 0) {
                            // Luban skips files under 100 KB and calls onSuccess once per file, so
                            // results are gathered until both pools are the same size.
                            Luban.with(mWXSDKInstance.getContext())
                                    .load(images)                                   // 传人要压缩的图片列表
                                    .ignoreBy(100)                                  // 忽略不压缩图片的大小
                                    .setCompressListener(new OnCompressListener() { //设置回调
                                        @Override
                                        public void onStart() {
                                        }

                                        @Override
                                        public void onSuccess(File file) {
                                            try {
                                                ArrayList<String> endImgs = (ArrayList<String>) getStorage("endCompressImagePoolList");
                                                ArrayList<String> waitImgs = (ArrayList<String>) getStorage("waitCompressImagePoolList");
                                                endImgs.add(file.getAbsolutePath());
                                                putStorage("endCompressImagePoolList", endImgs);
                                                // A single pick with crop chosen goes to cropping;
                                                // otherwise the list is saved once every file has
                                                // reported, e.g. three picks are saved on the third
                                                // onSuccess.
                                                if (waitImgs.size() == 1 && (boolean) getStorage("ifCrop")) {
                                                    startCrop(mWXSDKInstance, file.getAbsolutePath());
                                                } else {
                                                    if (endImgs.size() == waitImgs.size()) {
                                                        saveImage(mWXSDKInstance, endImgs);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                ToastCompat.s("图片处理异常");
                                                CrashReport.postCatchedException(e);
                                                UMCrash.generateCustomLog(e, "IMAGE_ERROR");
                                            }

                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            // On a compression error the original paths are used:
                                            // a single crop pick is cropped uncompressed,
                                            // otherwise the whole uncompressed selection is saved.
                                            if (images.size() == 1 && (boolean) getStorage("ifCrop")) {
                                                startCrop(mWXSDKInstance, images.get(0));
                                            } else {
                                                saveImage(mWXSDKInstance, images);
                                                CrashReport.postCatchedException(e);
                                                UMCrash.generateCustomLog(e, "IMAGE_ERROR");
                                            }
                                        }
                                    }).launch();    //启动压缩
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                CrashReport.postCatchedException(e);
                UMCrash.generateCustomLog(e, "IMAGE_ERROR");
            }
        }
    }

    /**
     * Only the first grant result, CAMERA, is checked; when granted, takePhotoByPath is called
     * again and re-checks. An empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhotoByPath();
                } else if (grantResults.length > 0) {
                    ToastCompat.makeText(mWXSDKInstance.getContext(), "很遗憾你把相机权限禁用了。请务必开启相机权限享受我们提供的服务吧。", ToastCompat.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Request code for the permission request made from the dialog in takePhotoByPath.
     */
    private static final int PERMISSIONS_CODE = 20022;

    /**
     * Starts the system camera writing to a new timestamped file in the app's external
     * Pictures/Pictures directory. The path is stored because the camera result carries none and
     * onActivityResult reads it back.
     */
    private void takePhotoBySystemCamera(boolean ifCrop) {
        putStorage("ifCrop", ifCrop);

        String fileName = System.currentTimeMillis() + ".jpg";

        String localPath = WeexApplication.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Pictures";
        File fileDir = new File(localPath);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        File imagePath = new File(fileDir.getAbsolutePath(), fileName);
        putStorage("takePhotoBySystemCameraPath", imagePath.getAbsolutePath());
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(mWXSDKInstance.getContext(), Constant.APPLICATION_ID + ".fileProvider", imagePath); //创建文件的uri

        } else {
            uri = Uri.fromFile(imagePath);
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, PHOTO_REQUEST_CAREMA);
    }

    /**
     * Common start of every capture. Without camera permission on Android M and above it shows a
     * purpose dialog and returns; choosing yes requests the permissions, and the flow restarts
     * from onRequestPermissionsResult.
     */
    public void takePhotoByPath() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkSelfPermission = ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.CAMERA);
            if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
                String[] strings = new String[]{"【相机权限】用于进行头像、商品图片、拜访任务的拍照等场景"};
                AlertDialog.Builder builder = new AlertDialog.Builder(mWXSDKInstance.getContext()).setTitle("权限申请用途说明")
                        .setItems(strings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_CODE);
                            }
                        }).setNegativeButton("否", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ToastCompat.makeText(mWXSDKInstance.getContext(), "请设置相机权限，以便使用相应功能", ToastCompat.LENGTH_LONG).show();
                            }
                        });
                builder.show();
                return;
            }
        }
        // onlyCamera must already be stored by an entry method; the cast fails on a missing value.
        boolean onlyCamera = (boolean) getStorage("onlyCamera");

        // Without onlyCamera a bottom menu offers picking, picking with crop, shooting with crop,
        // and shooting; with onlyCamera the camera opens directly with no crop.
        if (!onlyCamera) {
            BottomDialog bottomDialog = new BottomDialog(mWXSDKInstance.getContext());

            bottomDialog.title("选择方式");
            bottomDialog.orientation(LinearLayout.VERTICAL);
            bottomDialog.inflateMenu(R.menu.camera, new OnItemClickListener() {
                @Override
                public void click(Item item) {
                    // Cropping is only set for a single pick (maxNum 1); asking to crop several
                    // shows a toast, and the picker still opens below.
                    if (item.getTitle().equals("从相册中选取照片") || item.getTitle().equals("选图并裁剪")) {
                        int num = (int) getStorage("maxNum");
                        if (num == 1) {
                            if (item.getTitle().equals("选图并裁剪")) {
                                putStorage("ifCrop", true);
                            } else {
                                putStorage("ifCrop", false);
                            }
                        } else {
                            if (item.getTitle().equals("选图并裁剪")) {
                                ToastCompat.makeText(mWXSDKInstance.getContext(), "暂时只支持单张图片的裁剪", ToastCompat.LENGTH_SHORT).show();
                            } else {
                                putStorage("ifCrop", false);
                            }
                        }
                        // The picker is opened from PageActivity.wxPageActivityInstance, allows at
                        // most maxNum images, has its own capture disabled, and returns with
                        // PHOTO_REQUEST_GALLERY.
                        Matisse.from(PageActivity.wxPageActivityInstance)
                                .choose(MimeType.ofImage(), true)
                                .countable(true)
                                .maxSelectable(num)
                                .gridExpectedSize(400)
                                .capture(false)
                                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                                .captureStrategy(new CaptureStrategy(true, mWXSDKInstance.getContext().getPackageName() + ".fileProvider"))
                                .thumbnailScale(0.85f)
                                .imageEngine(new GlideEngine())
                                .forResult(PHOTO_REQUEST_GALLERY);

                    } else if (item.getTitle().equals("拍照并裁剪")) {
                        putStorage("ifCrop", true);
                        startTakePhoto(true);
                    } else if (item.getTitle().equals("拍照")) {
                        putStorage("ifCrop", false);
                        startTakePhoto(false);
                    }

                    // The menu is dismissed after any item, including ones whose titles match no
                    // branch.
                    bottomDialog.dimiss();

                }
            });
            bottomDialog.show();
        } else {
            putStorage("ifCrop", false);
            startTakePhoto(false);
        }

    }

    /**
     * Chooses the camera from the CAMERA_TYPE storage item: only SYSTEM selects the system camera;
     * any other value, a missing or "null" value, or an exception from storage uses the custom
     * camera.
     */
    private void startTakePhoto(boolean ifCrop) {
        try {
            WeexApplication.wxStorage.getItem("CAMERA_TYPE", new IWXStorageAdapter.OnResultReceivedListener() {
                @Override
                public void onReceived(Map<String, Object> map) {
                    if (map.containsKey("data") && !"null".equals(String.valueOf(map.get("data")))) {
                        if (String.valueOf(map.get("data")).equals("SYSTEM")) {
                            takePhotoBySystemCamera(ifCrop);
                        } else {
                            startTakePhotoByDIY(ifCrop);
                        }
                    } else {
                        startTakePhotoByDIY(ifCrop);
                    }
                }
            });
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            UMCrash.generateCustomLog(e, "IMAGE_ERROR");
            startTakePhotoByDIY(ifCrop);
        }

    }

    /**
     * Opens the custom camera with the stored quality, aimWidth and rateWeight (defaults 80, 1100
     * and 0.6), and a preview width of twice aimWidth, e.g. 2200 for 1100. Its result arrives with
     * request code 1501.
     */
    private void startTakePhotoByDIY(boolean ifCrop) {
        double rateWeight = Double.parseDouble(String.valueOf(getStorage("rateWeight", 0.6)));

        int quality = Integer.parseInt(String.valueOf(getStorage("quality", 80)));
        int aimWidth = Integer.parseInt(String.valueOf(getStorage("aimWidth", 1100)));
        putStorage("ifCrop", ifCrop);
        Intent intent = new Intent(mWXSDKInstance.getContext(), SydCameraActivity.class);
        intent.putExtra(CameraParaUtil.picQuality, quality);  //输出图片质量
        intent.putExtra(CameraParaUtil.picWidth, aimWidth);  //输出图片宽度
        intent.putExtra(CameraParaUtil.rateWeight, rateWeight);  //屏幕宽高比
        intent.putExtra(CameraParaUtil.previewWidth, aimWidth * 2);  //输出预览视窗宽度
        ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, 1501);
    }

    /**
     * Opens the crop screen on an image file; the result arrives with request code 1601.
     */
    private static void startCrop(WXSDKInstance mWXSDKInstance, String resultPath) {//从硬盘拿到图片进行裁剪
        Intent intent = new Intent(mWXSDKInstance.getContext(), SydCropActivity.class);

        intent.putExtra(CropParaUtil.cropTitle, "图片裁剪");  //顶部标题
        intent.putExtra(CropParaUtil.cropSrcPicPath, resultPath);  //临时裁剪图片路径
        ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, 1601);
    }

    /**
     * Opens the crop screen with no source path and output quality 70, for the case handled in
     * onResultExceptionHandle.
     */
    private static void startCropForBitmap(WXSDKInstance mWXSDKInstance) {//从bitmap拿到图片进行裁剪
        Intent intent = new Intent(mWXSDKInstance.getContext(), SydCropActivity.class);

        intent.putExtra(CropParaUtil.cropQuality, 70);  //输出图片质量

        intent.putExtra(CropParaUtil.cropTitle, "图片裁剪");  //顶部标题
        ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, 1601);
    }

    /**
     * Result code 1502 with a bitmap still held in CameraParaUtil.pictureBitmap opens the crop
     * screen on that bitmap instead of a file.
     */
    private static void onResultExceptionHandle(WXSDKInstance mWXSDKInstance, int resultCode) {
        if (resultCode == 1502 && CameraParaUtil.pictureBitmap != null) { //保存bitmap出错
            startCropForBitmap(mWXSDKInstance); //直接使用bitmap进行裁剪，不需要保存
        }

        if (resultCode == 1602) { //裁剪后获取bitmap出错
            Bitmap croppedBitmap = CropParaUtil.croppedBitmap;
        }
    }

    /**
     * Static so the static helpers (storeImage, saveImage) and worker threads share the same
     * namespaced state as the instance methods.
     */
    private static void putStorage(String key, Object data) {

        ENV.putStorage(MODULE_TAG, key, data);
    }

    private static Object getStorage(String key) {

        return ENV.getStorage(MODULE_TAG, key);
    }

    /**
     * Returns defaultValue per ENV's own rules when the key has no value.
     */
    private static Object getStorage(String key, Object defaultValue) {

        return ENV.getStorage(MODULE_TAG, key, defaultValue);
    }

    /**
     * Returns the row with the highest _id in the whole table, whatever its uid or serviceId; an
     * empty table gives an empty map. The static localPath flag chooses whether base64 or
     * localPath is included.
     */
    public static Map getFirstPhoto(WXSDKInstance mWXSDKInstance) {

        SQLiteHelper helper = SQLiteHelper.getInstance();
        SQLiteDatabase db = helper.getWritableDatabase();
        String sql = "select * from img order by _id desc limit 0,1";

        Cursor cursor = db.rawQuery(sql, null);
        Map map = new HashMap();
        if (cursor.moveToFirst()) {
            map.put("serviceId", cursor.getInt(cursor.getColumnIndex("serviceId")));
            map.put("uid", cursor.getInt(cursor.getColumnIndex("uid")));
            map.put("meetId", cursor.getInt(cursor.getColumnIndex("meetId")));
            map.put("time", cursor.getString(cursor.getColumnIndex("time")));
            map.put("address", cursor.getString(cursor.getColumnIndex("address")));
            map.put("lan", cursor.getString(cursor.getColumnIndex("lan")));
            map.put("lng", cursor.getString(cursor.getColumnIndex("lng")));
            map.put("id", cursor.getInt(cursor.getColumnIndex("_id")));
            map.put("state", cursor.getString(cursor.getColumnIndex("state")));
            map.put("content", cursor.getString(cursor.getColumnIndex("content")));
            map.put("ossPath", cursor.getString(cursor.getColumnIndex("ossPath")));
            map.put("exif", cursor.getString(cursor.getColumnIndex("exif")));
            if (!localPath) {
                map.put("base64", cursor.getString(cursor.getColumnIndex("base64")));
            } else {
                map.put("localPath", cursor.getString(cursor.getColumnIndex("localPath")));
            }
        }
        cursor.close();
        return map;

    }


    /**
     * Deletes by _id alone, without checking uid or serviceId, and leaves files untouched.
     */
    public static void deleteImgItem(WXSDKInstance mWXSDKInstance, int id) {
        SQLiteHelper helper = SQLiteHelper.getInstance();
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("delete from img where _id= " + id);
    }

    /**
     * Writes buf to filePath/fileName, creating the directory first. The File object is returned
     * once created, even if writing then throws; null only if the failure came before it was
     * built.
     */
    public File byte2File(byte[] buf, String filePath, String fileName) {
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        File file = null;
        try {
            File dir = new File(filePath);
            if (!dir.exists()) {// 判断文件目录是否存在
                dir.mkdirs();
            }
            file = new File(filePath + File.separator + fileName);
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(buf);
        } catch (Exception e) {
            ToastCompat.makeText(mWXSDKInstance.getContext(), "您手机的可用内存不足！如有异常，请关闭无用程序之后再试！", ToastCompat.LENGTH_SHORT).show();
            e.printStackTrace();
        } finally {
            // Closing the buffered stream also closes fos; the second close is wrapped so its
            // failure is only printed.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return file;
    }


    /**
     * Removes a photo in three steps: deletes MediaStore image entries whose DATA equals the path,
     * deletes the file, then broadcasts a media scan of the path so galleries refresh. An empty
     * path or missing context does nothing.
     */
    public static void deletePhoto(WXSDKInstance mWXSDKInstance, String resultPath_temp) {
        if (TextUtils.isEmpty(resultPath_temp) || mWXSDKInstance.getContext() == null) {
            return;
        }
        //删除preview的图片
//                方案一：
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = mWXSDKInstance.getContext().getContentResolver();
        cr.delete(uri, MediaStore.Images.ImageColumns.DATA + "=?", new String[]{resultPath_temp});
//                方案二：
        File file = new File(resultPath_temp);
        if (!TextUtils.isEmpty(resultPath_temp) && file.exists()) {
            file.delete();
        }
//                方案三：
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri2 = Uri.fromFile(file);
        intent.setData(uri2);
        WeexApplication.context.sendBroadcast(intent);
    }
}
