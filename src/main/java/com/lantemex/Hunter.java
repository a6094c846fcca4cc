package com.lantemex;

/**
 * The work of loading one action's request; once it has its result the loader completes it.
 */
class Hunter {

    final ImageLoader loader;
    final Action action;
    Result result;

    Hunter(ImageLoader loader, Action action) {
        this.loader = loader;
        this.action = action;
    }
}
