/*
 * Implemented by the host activity to hand ContactPhotoFragment the caller's photo, or null.
 */
package com.prilavio.toolrecordercallcore.player;

import android.graphics.Bitmap;

public interface ContactPhotoProvider {
    Bitmap getContactPhoto();
}
