package com.galrodor.resortnavigator.utils;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class MultimediaUtils {

    // Checks if an image is stored in cache before updating the image view
    // Images stored in cache with original URI string
    // TODO: Detect error when loading the image (ie. image link is broken) and display backup drawable
    public static void setDrawableFromCache(String currentImageLink,  Context context, ImageView imageView) {
        // Fresco keys the cache by this URI, so the same string must be used for lookup and fetch.
        Uri uri = Uri.parse(currentImageLink);
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        // check if image is already in memory, so don't request it from uri
        if (imagePipeline.isInBitmapMemoryCache(uri)) {
            imageView.setImageURI(uri);
            return;
        }
        // Check if image is in disk cache
        DataSource<Boolean> inDiskCacheSource = imagePipeline.isInDiskCache(uri);
        inDiskCacheSource.subscribe(new BaseDataSubscriber<Boolean>() {
            @Override
            protected void onNewResultImpl(DataSource<Boolean> dataSource) {
                // Only the final result is used. Intermediate results are ignored.
                if (!dataSource.isFinished()) {
                    return;
                }
                // If image is in cache, then it can be loaded by the ImageView
                // otherwise the image must be fetched and placed into cache
                boolean isInCache = dataSource.getResult();
                StyleUtils.debugText("isInCache", isInCache);
                if (!isInCache) {
                    ImageRequest imageRequest =
                    ImageRequestBuilder.newBuilderWithSource(uri)
                        .build();
                    // This only fills the cache. The view is not updated, so the image appears on
                    // a later call.
                    imagePipeline.fetchEncodedImage(imageRequest, context);
                } else {
                    StyleUtils.debugText("settingimageuri");
                    imageView.setImageURI(uri);
                }
            }

            @Override
            protected void onFailureImpl(DataSource<Boolean> dataSource) {
                StyleUtils.debugText("onFailureImpl");
            }
        }, UiThreadImmediateExecutorService.getInstance());

    }
}
