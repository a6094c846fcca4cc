/*
 * Immutable pair of an AdLoader and a flag that says whether to force loading.
 */
package com.prilavio.toolrecordercall.ads;

class AdLoadRequest {

    final AdLoader loader;

    final boolean forceLoad;

    AdLoadRequest(AdLoader loader, boolean forceLoad)
    {
        this.loader = loader;
        this.forceLoad = forceLoad;
    }
    
}
