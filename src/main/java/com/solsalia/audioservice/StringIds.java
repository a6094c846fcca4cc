package com.solsalia.audioservice;

import com.prilavio.toolrecordercall.R;

/**
 * The strings MediaService uses, taken from the app's resources.
 */
final class StringIds {
    static final int app_name = R.string.app_name;

    private StringIds() {
    }
}
