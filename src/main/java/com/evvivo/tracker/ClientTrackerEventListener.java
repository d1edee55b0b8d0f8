package com.evvivo.tracker;

import com.evvivo.common.tracking.RecognizedTarget;

/**
 * Receives the events of a client tracker: its loading and the targets it recognises, tracks and
 * loses.
 */
public interface ClientTrackerEventListener {
	public void onTargetRecognized(Tracker tracker, String targetName);

	public void onTargetLost(Tracker tracker, String targetName);

	/**
	 * Called for each frame in which the target is seen.
	 */
	public void onTracking(Tracker tracker, RecognizedTarget recognizedTarget);

	public void onExtendedTrackingQualityUpdate(Tracker tracker, String targetName, int oldTrackingQuality, int newTrackingQuality);

	public void onErrorLoading(ClientTracker clientTracker, String errorMessage);

	public void onTrackerFinishedLoading(ClientTracker clientTracker, String trackerFilePath);
}
