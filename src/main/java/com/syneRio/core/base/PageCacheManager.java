/*
 * Caches Weex page bundles in the weex_page SQLite table, keyed by the page URL with its query
 * string removed and then URL-encoded. queryPageCache returns the stored bytes at once; only when
 * a row existed does it ask the Weex HTTP adapter for the page again, and the response callback
 * rewrites the row through updatePageCache. updatePageCache deletes before it inserts, so writes
 * made through it replace what was stored under that key. All methods are static and share the
 * database from SQLiteHelper's singleton.
 */
package com.syneRio.core.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syneRio.core.common.SQLiteHelper;
import com.syneRio.core.http.OKHttpWXResponse;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.adapter.IWXHttpAdapter;
import com.taobao.weex.common.WXRequest;
import com.taobao.weex.common.WXResponse;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 页面缓存管理
 */
public class PageCacheManager {

    /**
     * 去掉查询参数后编码，作为缓存的页面地址
     * @param pageUrl 页面url
     */
    private static String getRealPageUrl(String pageUrl){
        String realUrl = pageUrl.split("\\?")[0];
        realUrl = realUrl.replaceAll("\\?weex-samples","");
        return URLEncoder.encode(realUrl);
    }
    /**
     * 添加页面缓存
     * @param pageUrl 页面url
     * @param pageData 页面数据
     */
    public static void addPageCache(String pageUrl, byte[] pageData,String md5){
        ContentValues contentValues = new ContentValues();
        // loadTime is stored as local-time text in this pattern, not as a millisecond number.
        SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String loadtime = dateFormat.format(new Date(System.currentTimeMillis()));
        contentValues.put("url",getRealPageUrl(pageUrl));
        contentValues.put("bytes",pageData);
        contentValues.put("md5",md5);
        contentValues.put("loadTime",loadtime);
        SQLiteDatabase db = SQLiteHelper.getInstance().getWritableDatabase();
        db.insert("weex_page" , null,contentValues);
    }

    /**
     * 查询页面缓存，并在后台重新请求页面以更新缓存
     * @param pageUrl 页面url
     */
    public static byte[] queryPageCache(String pageUrl){
        Map<String,Object>  latestWebPageBytes = new HashMap();
        // The stored key is encoded, so the lookup encodes pageUrl the same way. Only the first
        // matching row is read below.
        String sql = " select * from weex_page where url = '"+getRealPageUrl(pageUrl)+"'";
        try (Cursor cursor = SQLiteHelper.getInstance().getReadableDatabase().rawQuery(sql, null)) {
            if (cursor.moveToFirst()) {
                // The url placed in the map is decoded back to its query-less form.
                latestWebPageBytes.put("url", URLDecoder.decode(cursor.getString(cursor.getColumnIndex("url"))));
                latestWebPageBytes.put("bytes", cursor.getBlob(cursor.getColumnIndex("bytes")));
                latestWebPageBytes.put("loadtime", cursor.getString(cursor.getColumnIndex("loadtime")));
                latestWebPageBytes.put("md5", cursor.getString(cursor.getColumnIndex("md5")));
            }
        } catch (Exception e) {
            // Any failure while reading shows a long toast and leaves the map empty. The method
            // then returns null and sends no request.
            ToastCompat.makeText(WeexApplication.context, "页面加载异常,检查网络或重启APP再试", ToastCompat.LENGTH_LONG).show();
        }
        // A refresh is sent only for pages that are already cached; an uncached page returns null
        // without any network call.
        if(latestWebPageBytes.size() > 0){
            String currentMd5 = (String) latestWebPageBytes.get("md5");
            IWXHttpAdapter iwxHttpAdapter = WXSDKManager.getInstance().getIWXHttpAdapter();

            WXRequest wxRequest = new WXRequest();
            // The request uses the full pageUrl, query included, while the cache key drops the
            // query.
            wxRequest.url = pageUrl;
            if (wxRequest.paramMap == null) {
                wxRequest.paramMap = new HashMap<>();
            }
            iwxHttpAdapter.sendRequest(wxRequest, new IWXHttpAdapter.OnHttpListener() {
                @Override
                public void onHttpFinish(WXResponse response) {
                    // An errorCode of -1 shows a network toast and leaves the cached row
                    // unchanged.
                    if (String.valueOf(response.errorCode).equals("-1")) {
                        ToastCompat.l("您的网络不稳定，请刷新重试!");
                    } else {
                        try{
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("bundleUrl", pageUrl);

                            byte[] responseData = response.originalData;
                            // The md5 comes from casting the response to OKHttpWXResponse. If the
                            // adapter returns another type, the ClassCastException is caught below
                            // and the cache stays as it was.
                            updatePageCache(pageUrl,responseData,((OKHttpWXResponse) response).md5);
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
                @Override
                public void onHttpStart() {

                }
                @Override
                public void onHttpUploadProgress(int i) {

                }
                @Override
                public void onHttpResponseProgress(int i) {

                }
                @Override
                public void onHeadersReceived(int i, Map<String, List<String>> map) {
                }
            });
            // The cached bytes are returned before the refresh completes, so a newer page is only
            // seen on the next call.
            return (byte[])latestWebPageBytes.get("bytes");
        } else {
            return null;
        }
    }

    /**
     * 更新页面缓存
     * @param pageUrl 页面url
     * @param pageBytes 页面streams
     */
    public static void updatePageCache(String pageUrl, byte[] pageBytes,String md5){
        // Deleting first, then inserting, leaves the key holding the new bytes, md5 and load time.
        deletePageCache(pageUrl);
        addPageCache(pageUrl,pageBytes,md5);
    }

    /**
     * 删除页面缓存
     * @param pageUrl 页面url
     */
    public static boolean deletePageCache(String pageUrl){
        String sql = " delete from weex_page where url = '"+getRealPageUrl(pageUrl)+"'";
        SQLiteHelper.getInstance().getReadableDatabase().execSQL(sql);
        // Returns true whenever execSQL returns; an SQL error throws instead of producing false.
        return true;
    }

    /**
     * 清除所有的页面缓存
     */
    public static boolean clearPageCache(){
        String sql = " delete from weex_page ";
        SQLiteHelper.getInstance().getReadableDatabase().execSQL(sql);
        return true;
    }

}
