/*
 * Fetches and decodes the url through Fresco's image pipeline and sets a copy of the bitmap on the
 * view. It then tells the strategy's image listener, when there is one, whether the load worked.
 */
package com.syneRio.core.weexUtil.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.dom.WXImageQuality;

/**
 * 用 Fresco 的图片管道下载解码，显示到 ImageView
 */
public class FrescoImageAdapter implements IWXImgLoaderAdapter {

    @Override
    public void setImage(final String url, final ImageView view, WXImageQuality quality, final WXImageStrategy strategy) {
        // With no view nothing happens, and the listener is not told.
        if (view == null) {
            return;
        }
        // An empty or null url clears the view, again without telling the listener.
        if (TextUtils.isEmpty(url)) {
            view.setImageBitmap(null);
            return;
        }
        DataSource<CloseableReference<CloseableImage>> dataSource =
                Fresco.getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(url), view.getContext());
        // The UI-thread executor delivers results on the main thread, so the view can be set
        // directly.
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(Bitmap bitmap) {
                // the pipeline releases its bitmap after this call
                view.setImageBitmap(bitmap == null ? null : bitmap.copy(bitmap.getConfig(), false));
                // A null bitmap clears the view and reports failure.
                finish(bitmap != null);
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                finish(false);
            }

            // The strategy and its listener are both optional.
            private void finish(boolean result) {
                if (strategy != null && strategy.getImageListener() != null) {
                    strategy.getImageListener().onImageFinish(url, view, result, null);
                }
            }
        }, UiThreadImmediateExecutorService.getInstance());
    }
}
