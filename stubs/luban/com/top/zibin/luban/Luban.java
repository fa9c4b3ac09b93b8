// Stand-in for the Luban image compressor (com.top.zibin.luban, not served by any registry here):
// scales each picture down (long side at most 1280 px) and writes it again as a JPEG, in the
// background; the listener hears onStart, then onSuccess or onError for each file, on the main
// thread. Files not larger than ignoreBy KB come back as they are.
package com.top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Luban {
    private static final int MAX_SIDE = 1280;

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context mContext;
        private final List<File> mFiles = new ArrayList<>();
        private int mIgnoreBy = 100;
        private int mQuality = 60;
        private String mTargetDir;
        private OnCompressListener mListener;

        Builder(Context context) {
            mContext = context;
        }

        public Builder load(File file) {
            mFiles.add(file);
            return this;
        }

        public Builder load(List<String> paths) {
            for (String path : paths) {
                mFiles.add(new File(path));
            }
            return this;
        }

        public Builder ignoreBy(int sizeKb) {
            mIgnoreBy = sizeKb;
            return this;
        }

        public Builder quality(int quality) {
            mQuality = quality;
            return this;
        }

        public Builder setTargetDir(String targetDir) {
            mTargetDir = targetDir;
            return this;
        }

        public Builder setCompressListener(OnCompressListener listener) {
            mListener = listener;
            return this;
        }

        public void launch() {
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (final File file : mFiles) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onStart();
                            }
                        });
                        try {
                            final File result = compress(file);
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    mListener.onSuccess(result);
                                }
                            });
                        } catch (final IOException | RuntimeException e) {
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    mListener.onError(e);
                                }
                            });
                        }
                    }
                }
            }).start();
        }

        private File compress(File file) throws IOException {
            if (file.isFile() && file.length() <= mIgnoreBy * 1024L) {
                return file;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                throw new IOException("not an image: " + file);
            }
            int sampleSize = 1;
            // Doubles the sample size until the long side fits, e.g. 4000×3000 tries 1, 2 and 4
            // and decodes at 1000×750; Luban chooses its sample size from the picture's aspect
            // ratio and long side instead, so its sizes can differ.
            while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            // The picture is written as decoded, with no EXIF rotation, unlike Luban, which turns
            // JPEGs by their orientation tag.
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (bitmap == null) {
                throw new IOException("cannot decode: " + file);
            }
            File dir = mTargetDir != null ? new File(mTargetDir) : new File(mContext.getCacheDir(), "luban_disk_cache");
            dir.mkdirs();
            File out = File.createTempFile("luban", ".jpg", dir);
            try (OutputStream os = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, mQuality, os);
            } finally {
                bitmap.recycle();
            }
            return out;
        }
    }
}
