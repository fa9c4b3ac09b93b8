/*
 * A RelativeLayout that inflates a layout holding an android.webkit.WebView, loads a page into it
 * and turns the whole rendered page into a compressed image file. initByUrl must run first,
 * because it fills mvp, which the snapshot methods then measure and draw. The snapshot is drawn
 * into a bitmap and saved through ImageUtil. Luban then compresses it into an app-specific folder,
 * and the resulting path reaches the CallBack asynchronously. getImageContentUri separately maps a
 * file to a MediaStore content URI.
 */
package com.syneRio.core.webView;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.syneRio.core.R;
import com.syneRio.core.base.WeexApplication;
import com.syneRio.core.common.ImageUtil;
import com.tencent.bugly.crashreport.CrashReport;
import com.top.zibin.luban.Luban;
import com.top.zibin.luban.OnCompressListener;
import com.umeng.umcrash.UMCrash;

import java.io.File;

public class WebView extends RelativeLayout {
  private Context mContext;
  /**
   * Inner web view, looked up by id in initByUrl and null until then.
   */
  private android.webkit.WebView mvp;

  public WebView(Context context) {
    super(context);
    this.mContext = context;
    // Whole-document drawing is enabled before the web view is inflated so that draw() renders the
    // full page, not just the visible part.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      android.webkit.WebView.enableSlowWholeDocumentDraw();
    }
    LinearLayout.inflate(context, R.layout.webview_capture, this);
  }

  public void initByUrl(String url) {
    mvp = findViewById(R.id.wv);
    //websettings便于设置webview属性
    mvp.getSettings().setJavaScriptEnabled(true);
    mvp.getSettings().setUseWideViewPort(true);
    mvp.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);// 设置页面自适应大小
    mvp.getSettings().setLoadWithOverviewMode(true);
    //不显示滚动条
    mvp.setHorizontalScrollBarEnabled(false);
    mvp.setVerticalScrollBarEnabled(false);
    mvp.loadUrl(url);
  }

  public void getFullWebViewSnapshotPath(CallBack callBack) {
    getFullWebViewSnapshotPath(60, callBack);
  }

  public void getFullWebViewSnapshotPath(int quality, CallBack callBack) {
    // UNSPECIFIED specs let the web view report its full content size instead of the parent's
    // bounds, so a long page yields a bitmap such as 1080×5000 rather than one the size of the
    // screen.
    int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    mvp.measure(widthMeasureSpec, heightMeasureSpec);
    mvp.layout(0, 0, mvp.getMeasuredWidth(), mvp.getMeasuredHeight());
    mvp.setDrawingCacheEnabled(true);
    mvp.buildDrawingCache();

    // ARGB_8888 takes 4 bytes per pixel, so a 1080×5000 page needs 21,600,000 bytes.
    Bitmap bitmap = Bitmap.createBitmap(mvp.getMeasuredWidth(), mvp.getMeasuredHeight(),
      Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint();

    canvas.drawBitmap(bitmap, 0, mvp.getMeasuredHeight(), paint);
    mvp.draw(canvas);
    compressPicture(bitmap, quality, callBack);
  }

  public void compressPicture(Bitmap bitmap, int quality, CallBack callBack) {
    // The bitmap is first written to the system gallery, and the returned path is the file Luban
    // reads, so compression depends on that save.
    String path = ImageUtil.saveToSystemGallery(mContext, bitmap);
    // Compressed output goes to a Luban folder under the app's external Pictures directory, which
    // is created on first use.
    String mPhotoPath = WeexApplication.context.
      getExternalFilesDir(Environment.DIRECTORY_PICTURES).
      getAbsolutePath() + "/" + "Luban";

    File mCameraFile = new File(mPhotoPath);
    if (!mCameraFile.exists()) {
      mCameraFile.mkdirs();
    }

    final File file = new File(path);
    try {
      // launch() runs the compression and reports through the listener. Files no larger than the
      // ignoreBy threshold of 100 KB are passed through without recompression.
      Luban.with(mContext)
        .load(file)
        .ignoreBy(100)
        .quality(quality)
        .setTargetDir(mCameraFile.getAbsolutePath())
        .setCompressListener(new OnCompressListener() {
          @Override
          public void onStart() {
          }

          @Override
          public void onSuccess(File file) {
            try {
              System.out.println(Uri.parse(file.toString()));
              // The Uri is parsed from a plain file path, so its string form is that same path,
              // and that is what the callback receives.
              Uri uri = Uri.parse(file.toString());
              // Read permission on that Uri is granted to a fixed external package before the path
              // is returned.
              mContext.grantUriPermission(
                "com.tencent.mm",
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);

              callBack.onReturn(uri.toString());
            } catch (Exception e) {
              System.out.println("图片处理异常");
              CrashReport.postCatchedException(e);
              UMCrash.generateCustomLog(e,
                "WEB_ERROR");
            }
          }

          @Override
          public void onError(Throwable e) {
            System.out.println("压缩失败");
            e.printStackTrace();
            CrashReport.postCatchedException(e);
            UMCrash.generateCustomLog(e,
              "WEB_ERROR");
          }
        }).launch();
    } catch (Exception e) {
      CrashReport.postCatchedException(e);
      UMCrash.generateCustomLog(e,
        "WEB_ERROR");
    }

  }

  /**
   * Returns a content URI string for the file. It reuses a MediaStore row whose DATA matches the
   * path or else inserts a new one. It returns null when the file is absent, when the insert gives
   * no Uri, or when the insert throws.
   */
  public static String getImageContentUri(Context context, File imageFile) {
    String filePath = imageFile.getAbsolutePath();
    Cursor cursor = context.getContentResolver().query(
      MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
      new String[]{MediaStore.Images.Media._ID},
      MediaStore.Images.Media.DATA + "=? ",
      new String[]{filePath},
      null);
    if (cursor != null && cursor.moveToFirst()) {
      int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
      cursor.close();
      Uri baseUri = Uri.parse("content://media/external/images/media");
      context.grantUriPermission(
        "com.tencent.mm",
        baseUri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION);
      return Uri.withAppendedPath(baseUri, "" + id).toString();
    } else {
      if (cursor != null) {
        cursor.close();
      }
      try {
        if (imageFile.exists()) {
          ContentValues values = new ContentValues();
          values.put(MediaStore.Images.Media.DATA, filePath);
          Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
          context.grantUriPermission(
            "com.tencent.mm",
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION);
          if (uri != null) {
            return uri.toString();
          }
        }
        return null;
      } catch (Exception e) {
        CrashReport.postCatchedException(e);
        UMCrash.generateCustomLog(e,
          "WEB_ERROR");
        return null;
      }
    }
  }
}
