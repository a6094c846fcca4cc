// Stand-in for the ad SDK's own install-state enum (an ad service is not rebuilt here).
package com.facebook.ads.internal.a;

public enum d_2 {
    NONE,
    INSTALLED,
    NOT_INSTALLED
}
