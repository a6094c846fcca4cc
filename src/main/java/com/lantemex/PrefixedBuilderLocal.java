package com.lantemex;

/**
 * Each thread gets its own builder, which starts with the prefix, so builders are never shared
 * across threads.
 */
final class PrefixedBuilderLocal extends ThreadLocal<StringBuilder> {

    @Override
    protected final StringBuilder initialValue() {
        return new StringBuilder("Picasso-");
    }
}
