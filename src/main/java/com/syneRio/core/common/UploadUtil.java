package com.syneRio.core.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syneRio.core.Constant;
import com.syneRio.core.http.OkHttpWXHttpAdapter;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads pictures to the image server (Constant.IMG_UPLOAD_URL) and compresses them before.
 */
public class UploadUtil {
    private static final OkHttpClient client = OkHttpWXHttpAdapter.CLIENT.newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    /**
     * Posts the file as the multipart field "file"; returns the server's JSON reply (its "url" is
     * the stored picture's path under Constant.IMAGE_HOST), or null when the upload fails.
     */
    public static String uploadImage(File file) {
        try {
            RequestBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.parse("image/jpeg")))
                    .build();
            Request request = new Request.Builder().url(Constant.IMG_UPLOAD_URL).post(body).build();
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    return null;
                }
                return response.body().string();
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashReport.postCatchedException(e);
            return null;
        }
    }

    /**
     * The picture scaled down to fit width x height, as JPEG bytes of the given quality; null when
     * the file is no picture.
     */
    public static byte[] getCompressBytes(String path, int quality, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int srcWidth = options.outWidth;
        int srcHeight = options.outHeight;
        if (srcWidth <= 0 || srcHeight <= 0) {
            return null;
        }
        float scale = Math.min(1f, Math.min((float) width / srcWidth, (float) height / srcHeight));
        options.inSampleSize = 1;
        while (options.inSampleSize * 2 * scale <= 1) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int aimWidth = Math.max(1, Math.round(srcWidth * scale));
        int aimHeight = Math.max(1, Math.round(srcHeight * scale));
        if (bitmap.getWidth() != aimWidth || bitmap.getHeight() != aimHeight) {
            bitmap = Bitmap.createScaledBitmap(bitmap, aimWidth, aimHeight, true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    /**
     * Writes the picture, compressed as the stored photos are (1000 px, quality 80), beside it and
     * returns the new path; the given path when it can't be compressed.
     */
    public static String getCompressPath(String path) {
        byte[] bytes = getCompressBytes(path, 80, 1000, 1000);
        if (bytes == null) {
            return path;
        }
        File src = new File(path);
        File dest = new File(src.getParentFile(), "compress_" + src.getName());
        try (FileOutputStream out = new FileOutputStream(dest)) {
            out.write(bytes);
            return dest.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return path;
        }
    }
}
