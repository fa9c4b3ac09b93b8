package com.melritor.driver;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

/**
 * Bitmap helpers of BasePrintCmd's image commands.
 */
public class BitmapConvertUtil {

    public static Bitmap returnBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Scales the bitmap down, keeping its ratio, until it fits reqWidth x reqHeight.
     */
    public static Bitmap decodeSampledBitmapFromBitmap(Bitmap bitmap, int reqWidth, int reqHeight) {
        float scale = Math.min(1f, Math.min((float) reqWidth / bitmap.getWidth(), (float) reqHeight / bitmap.getHeight()));
        if (scale >= 1f) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * Packs the bitmap into 8-dot bands as printImageSync reads them: byte [band * width + x] holds
     * the dots of column x in that band, top dot in the high bit. The width is rounded up to 8 and
     * the band count up to a multiple of 3 (one 24-dot line), blank where the bitmap ends.
     */
    public static byte[] getNVLogoByte(Bitmap bitmap) {
        int width = (bitmap.getWidth() + 7) / 8 * 8;
        int bands = ((bitmap.getHeight() + 7) / 8 + 2) / 3 * 3;
        byte[] data = new byte[bands * width];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                int gray = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100;
                if (Color.alpha(pixel) >= 128 && gray < 128) {
                    data[(y / 8) * width + x] |= (byte) (0x80 >> (y % 8));
                }
            }
        }
        return data;
    }
}
