package com.lantemex;

import android.graphics.BitmapFactory;
import android.net.NetworkInfo;

import java.io.FileNotFoundException;

public abstract class RequestHandler {
    /**
     * For the given {@link Request} can this {@link RequestHandler} load the image.
     */
    public abstract boolean canHandle(Request data);

    /**
     * Load an image for the given {@link Request}.
     */
    public abstract Result load(Request request) throws FileNotFoundException;

    /**
     * By default a handler gives no retries and never asks for one.
     */
    int getRetryCount() {
        return 0;
    }

    boolean shouldRetry(NetworkInfo info) {
        return false;
    }

    boolean isRetryable() {
        return false;
    }

    /**
     * Sets inSampleSize from the ratio of actual to required size. Example: 4000x3000 into
     * 1000x1000 gives widthRatio 4 and heightRatio 3. centerInside takes 4, otherwise 3. An image
     * already within bounds keeps 1, and a zero required dimension uses only the other ratio.
     */
    static void calculateSampleSize(int reqWidth, int reqHeight, int width, int height,
                                    BitmapFactory.Options options, Request request) {
        int sampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            if (reqHeight == 0) {
                sampleSize = (int) Math.floor((float) width / (float) reqWidth);
            } else if (reqWidth == 0) {
                sampleSize = (int) Math.floor((float) height / (float) reqHeight);
            } else {
                final int heightRatio = (int) Math.floor((float) height / (float) reqHeight);
                final int widthRatio = (int) Math.floor((float) width / (float) reqWidth);
                sampleSize = request.centerInside ? Math.max(heightRatio, widthRatio) : Math.min(heightRatio, widthRatio);
            }
        }
        options.inSampleSize = sampleSize;
        // Clears the bounds-only flag so the next decode produces pixels.
        options.inJustDecodeBounds = false;
    }

    static void calculateSampleSizeFor(int reqWidth, int reqHeight, BitmapFactory.Options options, Request request) {
        // Reads outWidth and outHeight, so the options must already have been filled by a
        // bounds-only decode.
        calculateSampleSize(reqWidth, reqHeight, options.outWidth, options.outHeight, options, request);
    }

    static boolean isJustDecodeBounds(BitmapFactory.Options options) {
        return options != null && options.inJustDecodeBounds;
    }

    /**
     * Returns null when the request has neither a target size nor a config; isJustDecodeBounds
     * accepts that null.
     */
    static BitmapFactory.Options createDecodeOptions(Request request) {
        final boolean justBounds = request.hasSize();
        final boolean hasConfig = request.config != null;
        BitmapFactory.Options options = null;
        if (justBounds || hasConfig) {
            options = new BitmapFactory.Options();
            // With a target size, the first decode reads only the bounds so the sample size can be
            // computed.
            options.inJustDecodeBounds = justBounds;
            if (hasConfig) {
                options.inPreferredConfig = request.config;
            }
        }
        return options;
    }

}
