// Stand-in for com.manga.SdkStarter, the second start hook of the same third-party
// ad/monetisation SDK bundle (no registry serves it). Only the member the app calls; it does
// nothing.
package com.manga;

import android.app.Activity;

public class SdkStarter {
    public static void start(Activity activity) {
    }
}
