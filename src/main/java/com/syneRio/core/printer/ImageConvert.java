/*
 * Turns a Bitmap into printer raster bytes. convertImage draws the bitmap onto a white canvas of
 * the same size, so transparent areas print as white, then calls encode to write it into an
 * in-memory stream. encode emits one ESC * command per horizontal band of 24 pixel rows and trims
 * blank trailing columns, followed by a feed. encode reads the width, height and printBitmap
 * fields that convertImage sets, so it needs that call first on the same instance.
 */
package com.syneRio.core.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageConvert {
    private Canvas canvas;
    private Bitmap printBitmap;
    private int width = 900;
    private int height = 720;
    /**
     * Number of bytes written by the last encode call, taken from the DataOutputStream.
     */
    private int size = 0;

    public byte[] convertImage(Bitmap bitmap) {
        ByteArrayOutputStream imagebos = new ByteArrayOutputStream();

        try {
            this.width = bitmap.getWidth();
            this.height = bitmap.getHeight();
            this.printBitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
            this.canvas = new Canvas(this.printBitmap);
            this.canvas.drawColor(Color.WHITE);
            this.canvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
            int result = this.encode(imagebos);
            // encode always returns 1, so the bytes are returned unless an exception was thrown.
            if (result == 1) {
                return imagebos.toByteArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                imagebos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return null;
    }

    // Encodes the bitmap as ESC * 24-dot band graphics, trimming blank trailing columns
    public int encode(OutputStream os) {
        // Room for the 5-byte header, 3 bytes per column and the 4-byte trailer; for width 384
        // that is 1221 + 1024 bytes against 1161 needed.
        byte[] temp = new byte[(this.width + 23) * 24 / 8 + 1024];
        int k = 0;
        DataOutputStream dos = null;

        try {
            dos = new DataOutputStream(os);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Rounds the height up to whole bands: a height of 50 gives 73 / 24 = 3 bands, the last
        // one padded with rows below the image.
        for(int j = 0; j <= (this.height + 23) / 24 - 1; ++j) {
            temp[0] = 27;
            temp[1] = 42;
            temp[2] = 39;
            // The column count is sent low byte first, then high byte.
            temp[3] = (byte)(this.width & 255);
            temp[4] = (byte)(this.width >> 8);
            int index = 5;
            boolean emptyLines = true;
            int countLines = 0;

            for(int i = 0; i <= this.width - 1; ++i) {
                boolean blankLine = true;

                for(int l = 0; l <= 2; ++l) {
                    k = 0;

                    for(int offset = 0; offset <= 7; ++offset) {
                        // Rows below the image stay white, whose grey level 255 is above the
                        // threshold, so padding never prints.
                        int pixelValue = 16777215;
                        int y = j * 24 + l * 8 + offset;
                        if (y < this.height) {
                            pixelValue = this.printBitmap.getPixel(i, y);
                        }

                        // Dark enough to print: the pixel's grey level, not its packed RGB value.
                        int gray = (Color.red(pixelValue) * 30 + Color.green(pixelValue) * 59 + Color.blue(pixelValue) * 11) / 100;
                        k <<= 1;
                        // For example pure red (255, 0, 0) gives grey 76 and prints, while light
                        // grey 230 does not.
                        if (gray <= 224) {
                            ++k;
                            emptyLines = false;
                            countLines = 0;
                        }
                    }

                    // Each column yields three bytes covering 8 rows each, top row in the most
                    // significant bit.
                    temp[index++] = (byte)k;
                    blankLine &= k == 0;
                }

                if (blankLine) {
                    ++countLines;
                } else {
                    countLines = 0;
                }
            }

            // countLines ends as the number of blank columns at the right edge; for width 384 with
            // 100 blank columns, 300 bytes are dropped and the header width becomes 284.
            if (!emptyLines && countLines > 0) {
                index -= countLines * 3;
                temp[3] = (byte)((this.width - countLines) % 256);
                temp[4] = (byte)((this.width - countLines) / 256);
            }

            temp[index++] = 13;
            temp[index++] = 27;
            temp[index++] = 74;
            temp[index++] = 24;
            if (dos != null) {
                try {
                    // A band with no printed pixel sends only the feed bytes, not its column data.
                    if (emptyLines) {
                        dos.writeByte(27);
                        dos.writeByte(74);
                        dos.writeByte(24);
                    } else {
                        dos.write(temp, 0, index);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (dos != null) {
            try {
                this.size = dos.size();
                dos.flush();
                dos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return 1;
    }
}
