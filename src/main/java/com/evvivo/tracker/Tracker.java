package com.evvivo.tracker;

/**
 * A tracker of the SDK; the listener's events name the tracker that sends them.
 */
public interface Tracker {
}
