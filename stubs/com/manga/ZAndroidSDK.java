// Stand-in for com.manga.ZAndroidSDK, the start hook of a third-party ad/monetisation SDK that no
// registry serves. Only the member the app calls; it does nothing.
package com.manga;

import android.app.Activity;

public class ZAndroidSDK {
    public static void init(Activity activity) {
    }
}
