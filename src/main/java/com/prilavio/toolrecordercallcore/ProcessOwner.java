package com.prilavio.toolrecordercallcore;

import android.content.Context;

/**
 * The context whose process ProcessKillRunnable checks.
 */
class ProcessOwner {
    Context context;

    ProcessOwner(Context context) {
        this.context = context;
    }
}
