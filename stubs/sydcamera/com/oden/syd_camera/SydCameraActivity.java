// Stand-in for the SydCamera library's camera screen (com.oden.syd_camera; a camera is a device):
// a plain preview area and a shutter. The shutter saves a picture of the preview, picWidth wide
// and picWidth / rateWeight high, as a JPEG of picQuality, and returns its path under
// CameraParaUtil.picturePath; "系统相机" asks the caller to use the system camera instead.
package com.oden.syd_camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.oden.syd_camera.camera.CameraParaUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SydCameraActivity extends Activity {
    private static final int PREVIEW_COLOR = Color.rgb(60, 120, 60);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        View preview = new View(this);
        preview.setBackgroundColor(PREVIEW_COLOR);
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button shutter = new Button(this);
        shutter.setText("拍照");
        shutter.setOnClickListener(v -> takePicture());
        root.addView(shutter);
        Button system = new Button(this);
        system.setText("系统相机");
        system.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("systemCamera", true));
            finish();
        });
        root.addView(system);
        setContentView(root);
    }

    private void takePicture() {
        Intent in = getIntent();
        int width = in.getIntExtra(CameraParaUtil.picWidth, 1100);
        double rate = in.getDoubleExtra(CameraParaUtil.rateWeight, 0.6);
        Bitmap bitmap = Bitmap.createBitmap(width, (int) (width / rate), Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(PREVIEW_COLOR);
        File dir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "SydCamera");
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        dir.mkdirs();
        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, in.getIntExtra(CameraParaUtil.picQuality, 80), os);
            setResult(RESULT_OK, new Intent().putExtra(CameraParaUtil.picturePath, file.getAbsolutePath()));
        } catch (IOException e) {
            CameraParaUtil.pictureBitmap = bitmap;
            setResult(1502);
        }
        finish();
    }
}
