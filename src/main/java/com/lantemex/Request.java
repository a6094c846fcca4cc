package com.lantemex;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * An image to load: where it comes from, the size it is wanted at (0 for "as is") and how to
 * decode it.
 */
public final class Request {

    final Uri uri;
    final int targetWidth;
    final int targetHeight;
    final boolean centerInside;
    final Bitmap.Config config;

    Request(Uri uri, int targetWidth, int targetHeight, boolean centerInside, Bitmap.Config config) {
        this.uri = uri;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.centerInside = centerInside;
        this.config = config;
    }

    boolean hasSize() {
        return targetWidth != 0 || targetHeight != 0;
    }

    String logId() {
        return "[" + uri + "]";
    }
}
