// Stand-in for the ad SDK's invalidation handler (an ad service is not rebuilt here): it takes
// the client token of an invalidated ad.
package com.facebook.ads.internal.s;

public interface c_2 {
    void b(String clientToken, Object extra);
}
