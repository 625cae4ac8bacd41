package com.media.sync;

/**
 * Options for a MediaSource. PlaybackController only ever passes a default instance, so it holds
 * nothing.
 */
public class MovieOptions {
}
