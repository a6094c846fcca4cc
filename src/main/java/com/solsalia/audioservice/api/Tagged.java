package com.solsalia.audioservice.api;

/**
 * Handler of the player's state, created by MediaService by reflection (public no-argument
 * constructor) and handed to the AudioPlayer.
 */
public interface Tagged {
}
