package com.solsalia.audioservice;

import com.prilavio.toolrecordercall.R;

/**
 * The view ids MediaService looks up, taken from the app's resources.
 */
final class ViewIds {
    static final int recordButton = R.id.recordButton;
    static final int closeButton = R.id.closeButton;

    private ViewIds() {
    }
}
