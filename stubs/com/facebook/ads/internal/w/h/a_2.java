// Stand-in for the ad SDK's error reporter (an ad service is not rebuilt here): it only logs.
package com.facebook.ads.internal.w.h;

import android.content.Context;
import android.util.Log;

public class a_2 {
    public static void b(Context context, String category, int code, Exception error) {
        Log.w("AdSdk", category + " " + code, error);
    }
}
