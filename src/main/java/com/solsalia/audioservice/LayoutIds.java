package com.solsalia.audioservice;

import com.prilavio.toolrecordercall.R;

/**
 * The layouts MediaService uses, taken from the app's resources.
 */
final class LayoutIds {
    static final int overlay = R.layout.overlay;

    private LayoutIds() {
    }
}
