/*
 * Glide transformation that scales a bitmap down to a maximum width while keeping its aspect
 * ratio, and leaves bitmaps that are already narrow enough unchanged. Equality, hash code and disk
 * cache key all depend on maxWidth, so Glide caches results separately for each width.
 */
package com.obnenor.app;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

public class BigBitmapTransformation extends BitmapTransformation {

    private static final String ID = "BigBitmapTransformation.1";
    private static final int VERSION = 1;

    private int maxWidth;

    public BigBitmapTransformation(int maxWidth) {
        super();
        this.maxWidth = maxWidth;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {

        // A bitmap at or below the limit is returned as is, so nothing is taken from the pool.
        if (toTransform.getWidth() <= maxWidth) {
            return toTransform;
        }

        // resize by maxWidth
        // calculate height ratio
        double ratio = (double) maxWidth / toTransform.getWidth();
        // Example: 4000x3000 with maxWidth 1000 gives ratio 0.25 and height 750, and the cast
        // drops any fraction.
        int targetHeight = (int) (toTransform.getHeight() * ratio);

        // The target box has the source's aspect ratio, so centerCrop only scales; outWidth and
        // outHeight are ignored.
        return TransformationUtils.centerCrop(pool, toTransform, maxWidth, targetHeight);

    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BigBitmapTransformation && ((BigBitmapTransformation) o).maxWidth == maxWidth;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() + maxWidth * 10;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Same ID-plus-width bytes as equals compares, so equal transformations share cached
        // files.
        messageDigest.update((ID + maxWidth).getBytes(CHARSET));
    }

}
