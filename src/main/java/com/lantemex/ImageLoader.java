package com.lantemex;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the pending action of each target: a new action for a target replaces the old one, a
 * completed hunter hands its result to its action, and a cancelled action is dropped.
 */
public class ImageLoader {

    boolean loggingEnabled;
    final Map<Object, Action> targetToAction = new WeakHashMap<Object, Action>();

    static void cancelExistingRequest(ImageLoader loader, Object target) {
        if (target == null) {
            return;
        }
        Action action = loader.targetToAction.remove(target);
        if (action != null) {
            action.cancelled = true;
        }
    }

    void complete(Hunter hunter) {
        Action action = hunter.action;
        Object target = action.getTarget();
        if (action.cancelled || target == null || targetToAction.get(target) != action) {
            return;
        }
        targetToAction.remove(target);
        action.result = hunter.result;
        if (loggingEnabled) {
            Utils.log("Main", "completed", action.request.logId(), "from " + hunter.result.loadedFrom);
        }
    }

    void resumeAction(Action action) {
        Object target = action.getTarget();
        if (target == null) {
            return;
        }
        cancelExistingRequest(this, target);
        action.cancelled = false;
        targetToAction.put(target, action);
        if (loggingEnabled) {
            Utils.log("Main", "resumed", action.request.logId(), "");
        }
    }
}
