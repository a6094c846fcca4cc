/*
 * Immutable pair of an AdLoader and a flag that says whether a retry should force a load.
 */
package com.prilavio.toolrecordercall.ads;

class AdRetryRequest {

    final AdLoader loader;

    final boolean forceLoad;

    AdRetryRequest(AdLoader loader, boolean forceLoad)
    {
        this.loader = loader;
        this.forceLoad = forceLoad;
    }
    
}
