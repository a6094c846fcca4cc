package com.lantemex;

import java.lang.ref.WeakReference;

/**
 * A request for one target. The target is held weakly so that a target that is gone can be
 * noticed and its request cancelled; the result arrives when a hunter completes it.
 */
class Action {

    final ImageLoader loader;
    final Request request;
    final WeakReference<Object> target;
    Result result;
    boolean cancelled;

    Action(ImageLoader loader, Request request, Object target) {
        this.loader = loader;
        this.request = request;
        this.target = new WeakReference<Object>(target);
    }

    Object getTarget() {
        return target.get();
    }
}
