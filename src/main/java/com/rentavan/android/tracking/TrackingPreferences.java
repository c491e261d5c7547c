/*
 * Holds shared string constants for tracking: PREFERENCES, plus keys for recording, live and pause
 * state, timer base, track length, average speed and time.
 */
package com.rentavan.android.tracking;

/**
 * This interface contains all the constants, which are needed for Tracking.
 */
public interface TrackingPreferences {
    String PREFERENCES = "track";
    String KEY_PAUSE_LIVE_TRACKING = "pause-livetracking";
    String KEY_RECORDING = "recording";
    String KEY_LIVE = "live";
    String KEY_TIMER_BASE = "timer_base";

    @SuppressWarnings("WeakerAccess")
    String KEY_PAUSE_TRACKING = "pause-tracking";
    String KEY_TRACK_LENGTH = "track_length";
    String KEY_AVERAGE_SPEED = "track_average_speed";
    String KEY_TIME = "time";

    @SuppressWarnings("WeakerAccess")
    void checkstyle();
}
