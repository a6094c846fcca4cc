package com.lantemex;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;

/**
 * Runs on the given looper. msg.what selects the action: 3 is a collected target, 8 a hunter
 * batch, 13 an action batch; any other code throws.
 */
final class DispatcherHandler extends Handler {


    DispatcherHandler(Looper looper) {
        super(looper);
    }

    @Override
    final public void handleMessage(final Message msg) {
        switch (msg.what) {

            // the action's target was garbage collected
            case 3: {
                Action action = (Action) msg.obj;
                if (action.loader.loggingEnabled) {
                    Utils.log("Main", "canceled", action.request.logId(), "target got garbage collected");
                }
                ImageLoader.cancelExistingRequest(action.loader, action.getTarget());
                break;
            }
            // a batch of finished hunters
            case 8: {
                // For code 8, msg.obj must be a List of Hunter; the cast is unchecked, so a wrong
                // element type fails only when read.
                @SuppressWarnings("unchecked") List<Hunter> batch = (List<Hunter>) msg.obj;
                for (int i = 0, n = batch.size(); i < n; i++) {
                    Hunter hunter = batch.get(i);
                    // Each hunter completes on its own loader, so one batch may mix loaders.
                    hunter.loader.complete(hunter);
                }
                break;
            }
            // a batch of actions to resume
            case 13: {
                @SuppressWarnings("unchecked") List<Action> batch = (List<Action>) msg.obj;
                for (int i = 0, n = batch.size(); i < n; i++) {
                    Action action = batch.get(i);
                    action.loader.resumeAction(action);
                }
                break;
            }

            default:
                throw new AssertionError("Unknown handler message received: " + msg.what);
        }
    }
}
