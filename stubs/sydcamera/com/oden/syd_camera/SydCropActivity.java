// Stand-in for the SydCamera library's crop screen (com.oden.syd_camera): shows the picture of
// cropSrcPicPath (or CameraParaUtil.pictureBitmap) under cropTitle; "裁剪" keeps its centred
// square, saves it as a JPEG of cropQuality and returns the path under CropParaUtil.cropDestPicPath.
package com.oden.syd_camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oden.syd_camera.camera.CameraParaUtil;
import com.oden.syd_camera.crop.CropParaUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SydCropActivity extends Activity {
    private Bitmap mSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String src = getIntent().getStringExtra(CropParaUtil.cropSrcPicPath);
        mSource = src != null ? BitmapFactory.decodeFile(src) : CameraParaUtil.pictureBitmap;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra(CropParaUtil.cropTitle));
        root.addView(title);
        ImageView image = new ImageView(this);
        image.setImageBitmap(mSource);
        root.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button crop = new Button(this);
        crop.setText("裁剪");
        crop.setOnClickListener(v -> crop());
        root.addView(crop);
        setContentView(root);
    }

    private void crop() {
        if (mSource == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        int side = Math.min(mSource.getWidth(), mSource.getHeight());
        Bitmap cropped = Bitmap.createBitmap(mSource, (mSource.getWidth() - side) / 2, (mSource.getHeight() - side) / 2, side, side);
        File dir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "SydCrop");
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        dir.mkdirs();
        try (OutputStream os = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, getIntent().getIntExtra(CropParaUtil.cropQuality, 90), os);
            setResult(RESULT_OK, new Intent().putExtra(CropParaUtil.cropDestPicPath, file.getAbsolutePath()));
        } catch (IOException e) {
            CropParaUtil.croppedBitmap = cropped;
            setResult(1602);
        }
        finish();
    }
}
