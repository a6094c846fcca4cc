// Stand-in for the ad SDK's error-code table (an ad service is not rebuilt here).
package com.facebook.ads.internal.w.h;

public class b_2 {
    public static final int j = 0;
}
