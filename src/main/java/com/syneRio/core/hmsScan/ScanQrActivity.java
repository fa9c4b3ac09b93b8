/*
 * Full-screen barcode and QR scanner built on Scan Kit's RemoteView, which returns the decoded
 * text to the calling activity. onCreate computes a square scan box centred on the screen and
 * builds a continuously scanning RemoteView limited to that box and to a set of 1D and 2D formats.
 * A code is returned only after it is read at least twice in a row, or four times in accurate
 * mode; an empty callback finishes with an empty result. The flash choice is kept in the static
 * Constant.LIGHT_STATUS so later scanners in the process restore it. Each lifecycle callback is
 * forwarded to the RemoteView.
 */
package com.syneRio.core.hmsScan;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.syneRio.core.Constant;
import com.syneRio.core.R;
import com.huawei.hms.hmsscankit.OnLightVisibleCallBack;
import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScan;

import java.util.HashMap;

public class ScanQrActivity extends AppCompatActivity {

    private RemoteView remoteView; // 华为SDK相关类
    FrameLayout frameLayout;   // desplay the preview stream of the remoteView
    ImageView flushBtn;       //controls the flash light
    /**
     * Icons for the flash on (index 0) and off (index 1), used by the toggle and by the delayed
     * auto-on.
     */
    private int[] img = {R.mipmap.flashlight_on, R.mipmap.flashlight_off};
    private TranslateAnimation animation; //add animation on the ScanActivity
    View line; // the simulation line for scanning
    int mSceenWidth;
    int mSceenHeight;
    /**
     * Side of the square scan box in dp; it is multiplied by the screen density to get pixels.
     */
    final int SCAN_FRAME_SIZE = 340;
    private ImageView go_back;
    public HashMap scanMap = new HashMap();

    /**
     * Last decoded text and how many consecutive times it has been seen. Together they ensure that
     * a value seen only once is never returned.
     */
    String lastCode = null;
    int repeatTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scanqr);
        line = findViewById(R.id.scan_qr_line);
        frameLayout = findViewById(R.id.scan_qr_rim);
        flushBtn = findViewById(R.id.flush_btn);
        go_back = findViewById(R.id.go_back);
        go_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // density converts dp to px, so 340 dp at density 3.0 is 1020 px.
        float pxRate = getResources().getDisplayMetrics().density;

        mSceenWidth = getResources().getDisplayMetrics().widthPixels;// 手机屏幕默认宽度
        mSceenHeight = getResources().getDisplayMetrics().heightPixels;// 手机屏幕默认高度
        // the scanning box is the same as Scan_rim
        Rect rect = new Rect();
        // Centres the box. On a 1080x2340 screen at density 3.0, half of 1020 is 510, giving left
        // 30, right 1050, top 660 and bottom 1680.
        rect.left = mSceenWidth / 2 - (int) (SCAN_FRAME_SIZE * pxRate) / 2;
        rect.right = mSceenWidth / 2 + (int) (SCAN_FRAME_SIZE * pxRate) / 2;
        rect.top = mSceenHeight / 2 - (int) (SCAN_FRAME_SIZE * pxRate) / 2;
        rect.bottom = mSceenHeight / 2 + (int) (SCAN_FRAME_SIZE * pxRate) / 2;
        // initial the scankit
        remoteView = new RemoteView.Builder().setContext(this).setContinuouslyScan(true).setBoundingBox(rect).setFormat
                (
                        HmsScan.QRCODE_SCAN_TYPE, HmsScan.ISBN_NUMBER_FORM, HmsScan.ARTICLE_NUMBER_FORM, HmsScan
                                .CODABAR_SCAN_TYPE, HmsScan.CODE39_SCAN_TYPE, HmsScan.CODE93_SCAN_TYPE, HmsScan
                                .CODE128_SCAN_TYPE, HmsScan.EAN8_SCAN_TYPE, HmsScan.EAN13_SCAN_TYPE,HmsScan
                                .UPCCODE_A_SCAN_TYPE, HmsScan.UPCCODE_E_SCAN_TYPE).build();
        // if light is suitable to be on;
        remoteView.setOnLightVisibleCallback(new OnLightVisibleCallBack() {
            @Override
            public void onVisibleChanged(boolean visible) {
                // The flash button and its label are only shown here, never hidden again, even if
                // visibility later becomes false.
                if (visible) {
                    flushBtn.setVisibility(View.VISIBLE);
                    findViewById(R.id.flush_word).setVisibility(View.VISIBLE);
                }
            }
        });
        // Each scanner instance starts with no remembered code.
        lastCode = null;
        //start to decoding process
        remoteView.setOnResultCallback(new OnResultCallback() {
            @Override
            public void onResult(HmsScan[] result) {
                // A null, empty or empty-valued result counts as no code: the activity vibrates
                // and finishes with result_type 2 and an empty result_string.
                if (result != null && result.length > 0 &&
                        result[0] != null && !TextUtils.isEmpty(result[0].getOriginalValue())) {

                    // The same text as the previous callback counts as a repeat; a different text
                    // goes to the else branch and restarts the count at 1.
                    if( lastCode!=null && lastCode.equals(result[0].originalValue)){
                        // In accurate mode repeatTime is 1 on first sight and rises by one per
                        // repeat, so the code is returned on the fourth consecutive read (1, 2, 3,
                        // then 3 > 2).
                        if( Constant.IS_ACCURATE_SCAN==true) {
                            if (repeatTime > 2) {
                                setVibrator();
                                // result_type 1 marks a decoded code, and the caller gets the raw
                                // text in result_string.
                                Intent mIntent = new Intent();
                                Bundle mBundle = new Bundle();
                                mBundle.putInt("result_type", 1);
                                mBundle.putString("result_string", result[0].originalValue);
                                mIntent.putExtras(mBundle);
                                setResult(RESULT_OK, mIntent);
                                finish();
                            } else {
                                repeatTime++;
                            }
                        }else{
                            // Normal mode returns on the second consecutive read of the same text.
                            setVibrator();
                            Intent mIntent = new Intent();
                            Bundle mBundle = new Bundle();
                            mBundle.putInt("result_type", 1);
                            mBundle.putString("result_string", result[0].originalValue);
                            mIntent.putExtras(mBundle);
                            setResult(RESULT_OK, mIntent);
                            finish();
                        }

                    }else {
                        lastCode = result[0].originalValue;
                        repeatTime =1;
                    }

                } else {
                    setVibrator();
                    Intent mIntent = new Intent();
                    Bundle mBundle = new Bundle();
                    mBundle.putInt("result_type", 2);
                    mBundle.putString("result_string", "");
                    mIntent.putExtras(mBundle);
                    setResult(RESULT_OK, mIntent);
                    finish();
                }
            }
        });
        // 为activity 的 OnCreate方法导入指定的Scan 生命周期
        remoteView.onCreate(savedInstanceState);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameLayout.addView(remoteView, params);
        // turns on the light if the default model status was setted as true.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits one second off the UI thread, then on the UI thread turns the flash
                    // back on if a previous scanner left LIGHT_STATUS true.
                    Thread.sleep(1000);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (Constant.LIGHT_STATUS) {
                                // switchLight toggles the light, so this assumes it starts off.
                                remoteView.switchLight();
                                flushBtn.setImageResource(img[0]);
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        // Wires the flash button; it may stay hidden until the light callback shows it.
        setFlashOperation();
    }

    private void setVibrator() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Vibrates for 300 ms as feedback just before each result is returned.
        vibrator.vibrate(300);
    }

    private void setFlashOperation() {
        flushBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles based on the kit's actual light status rather than the flag, then stores
                // the new state in LIGHT_STATUS for the next scanner.
                if (remoteView.getLightStatus()) {
                    remoteView.switchLight();
                    flushBtn.setImageResource(img[1]);
                    Constant.LIGHT_STATUS = false;
                } else {
                    remoteView.switchLight();
                    flushBtn.setImageResource(img[0]);
                    Constant.LIGHT_STATUS = true;
                }

            }
        });
    }

    // LifeCycle related functions
    @Override
    protected void onResume() {
        super.onResume();
        if (remoteView != null) {
            remoteView.onResume();
        }
        // The animation is built once and reused. The line slides 720 px down over 2 s and repeats
        // forever; that distance is fixed in pixels, not scaled by density like the scan box.
        if (animation == null) {
            //down move 720 pixels
            animation = new TranslateAnimation(0, 0, 0, 720);
        }
        line.setVisibility(View.VISIBLE);
        animation.setDuration(2000);
        animation.setRepeatCount(Animation.INFINITE);
        line.startAnimation(animation);
        animation.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (remoteView != null) {
            remoteView.onStart();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume always runs before onPause and creates the animation, so it is non-null here.
        animation.cancel();
        if (remoteView != null) {
            remoteView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        // Releasing the RemoteView here frees the camera preview along with the activity.
        super.onDestroy();
        if (remoteView != null) {
            remoteView.onDestroy();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (remoteView != null) {
            remoteView.onStop();
        }
    }
}
