package com.solsalia.audioservice;

import com.prilavio.toolrecordercall.R;

/**
 * The drawables MediaService uses, taken from the app's resources.
 */
final class DrawableIds {
    static final int ic_overlay_recording = R.drawable.ic_overlay_recording;
    static final int ic_overlay_not_recording = R.drawable.ic_overlay_not_recording;
    static final int ic_play_arrow_black_48dp = R.drawable.ic_player_play;
    static final int ic_stop_black_48dp = R.drawable.ic_player_stop;
    static final int ic_pause_black_48dp = R.drawable.ic_player_pause;

    private DrawableIds() {
    }
}
