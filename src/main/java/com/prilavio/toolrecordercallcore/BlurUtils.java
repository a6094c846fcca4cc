package com.prilavio.toolrecordercallcore;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

/**
 * Blurred contact photo backgrounds. The blur is a plain Java box blur (a horizontal then a
 * vertical running-sum pass over the pixels), so it needs no RenderScript.
 */
public class BlurUtils {

    /**
     * Returns a blurred copy; the source bitmap is left as it is. A radius below 1 gives an
     * unblurred copy.
     */
    public static Bitmap blur(Bitmap source, int radius) {
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        int[] line = new int[Math.max(w, h)];
        for (int y = 0; y < h; y++) {
            blurLine(pixels, y * w, 1, w, radius, line);
        }
        for (int x = 0; x < w; x++) {
            blurLine(pixels, x, w, h, radius, line);
        }

        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Averages each pixel of one row or column with its neighbours up to radius away, the edge
     * pixels standing in for those outside the picture.
     */
    private static void blurLine(int[] pixels, int start, int step, int count, int radius, int[] out) {
        int window = radius * 2 + 1;
        int sa = 0, sr = 0, sg = 0, sb = 0;

        for (int i = -radius; i <= radius; i++) {
            int p = pixels[start + clamp(i, count) * step];
            sa += (p >>> 24);
            sr += (p >> 16) & 0xff;
            sg += (p >> 8) & 0xff;
            sb += p & 0xff;
        }

        for (int i = 0; i < count; i++) {
            out[i] = ((sa / window) << 24) | ((sr / window) << 16) | ((sg / window) << 8) | (sb / window);

            int pOut = pixels[start + clamp(i - radius, count) * step];
            int pIn = pixels[start + clamp(i + radius + 1, count) * step];
            sa += (pIn >>> 24) - (pOut >>> 24);
            sr += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
            sg += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
            sb += (pIn & 0xff) - (pOut & 0xff);
        }

        for (int i = 0; i < count; i++) {
            pixels[start + i * step] = out[i];
        }
    }

    private static int clamp(int i, int count) {
        return (i < 0) ? 0 : ((i >= count) ? count - 1 : i);
    }

    /**
     * Sets the bitmap as the background of the view, the player's R.id.playerContentArea.
     */
    public static void applyBackground(Activity activity, View view, Bitmap bitmap) {
        if (view == null || bitmap == null) {
            return;
        }
        view.setBackground(new BitmapDrawable(activity.getResources(), bitmap));
    }
}
