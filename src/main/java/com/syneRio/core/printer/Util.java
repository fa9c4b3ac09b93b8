package com.syneRio.core.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.hmsscankit.WriterException;
import com.huawei.hms.ml.scan.HmsBuildBitmapOption;
import com.huawei.hms.ml.scan.HmsScan;

import java.io.IOException;

import taobe.tec.jcc.JChineseConvertor;

public class Util {
    /**
     * Returns null when the converter instance cannot be loaded, so callers must handle a null
     * result.
     */
    public static String SimToTra(String msg) {
        String str = null;
        JChineseConvertor jChineseConvertor = null;
        try {
            jChineseConvertor = JChineseConvertor.getInstance();
            str=jChineseConvertor.s2t(msg);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return str;
    }
    public static Bitmap createBarcode(String content,int strWidth,int strHeight){
        // Defaults to drawing the content as text under the bars.
        return createBarcode(content,strWidth, strHeight,true);
    }
    public static Bitmap createBarcode(String content,int strWidth,int strHeight,boolean isContent){
        // Null or empty content returns null before the scan kit is called.
        if(TextUtils.isEmpty(content)){
            return null;
        }
        /***
         * call huawei scan
         */
        int barcodeFormat = HmsScan.CODE128_SCAN_TYPE;
        HmsBuildBitmapOption option = new HmsBuildBitmapOption.Creator().setBitmapBackgroundColor(Color.WHITE)
                .setBitmapColor(Color.BLACK). setBitmapMargin(3).create();
        try {
            /**
             * content:Content of the information to be encoded
             * barcodeFlow:Scan code type of the barcode to build
             * barcodeWidth：Width of the barcode image to build
             * barcodeHeight：Height of the barcode image to build
             * options：Custom setting of the constructed bitmap
             * buildBitmap(String content, int barcodeFlow, int barcodeWidth, int barcodeHeight, HmsBuildBitmapOption options)
             */
            Bitmap buildBitmap = ScanUtil.buildBitmap(content, barcodeFormat, strWidth, strHeight, option);
            // showContent draws onto a new, taller bitmap rather than the one just built.
            if (isContent){//如果需要显示文字
                buildBitmap = showContent(buildBitmap,content);
            }
            return buildBitmap;
        } catch (WriterException e) {
            return null;
        }

    }
    /**
     * 生成的条形码下面加文字
     * @param bitmap  需要添加的 bitmap
     * @param content 需要添加的文字，这里写与条形码相同的内容
     * @return 带文字的新 bitmap，参数无效时返回 null
     */
    private static Bitmap showContent(Bitmap bitmap,String content){
        if (TextUtils.isEmpty(content)||bitmap==null){
            return null;
        }
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(20f);
        int width = (int) paint.measureText(content);//文字的宽度
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        int height = (int) (fontMetrics.bottom - fontMetrics.top);//画笔的高度
        // The text is scaled to eight tenths of the barcode's width, e.g. 300 px bars and 120 px
        // text give 2.0.
        paint.setTextScaleX(bitmap.getWidth() * 0.8f / width);//以画笔的角度，缩小到条形码的宽度。
        // The baseline sits one line height below the barcode's bottom edge.
        int paintY = bitmap.getHeight() + height;//文字纵坐标应该所在的位置
        // Leaves two line heights below the bars, e.g. 100 px bars with a 26 px line give 152 px.
        Bitmap bitmap1 = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight()+height*2, Bitmap.Config.ARGB_4444);//在条形码高度下方留出文字的空间，确保文字全部显示出来
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap1);//指定画布内容为生成的bitmap。
        canvas.drawColor(Color.WHITE);//背景色
        canvas.drawBitmap(bitmap,0,0,null);//绘制生成的条形码的bitmap
        // The text starts a tenth of the way across, e.g. 30 px on a 300 px barcode, and ends a
        // tenth before the right edge.
        canvas.drawText(content,bitmap.getWidth()/10,paintY,paint);
        canvas.save();
        canvas.restore();
        return bitmap1;
    }

}
