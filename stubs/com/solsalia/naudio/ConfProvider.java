/*
 * Stand-in for com.solsalia.naudio.ConfProvider, the factory of the vendor in-call audio hook
 * (see Conf). It hands out Conf.getInstance(), which is null here: the capability is unavailable.
 */
package com.solsalia.naudio;

public class ConfProvider {

    public Conf getConf() {
        return Conf.getInstance();
    }
}
