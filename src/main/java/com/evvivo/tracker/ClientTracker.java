/*
 * A plugin that receives every camera frame and reports recognised targets to its listeners.
 * Nothing is loaded until the first listener registers. load then reads the target collection from
 * the app's assets. Any failure, including a collection with no targets, leaves the engine null,
 * so frames are ignored. For each frame, the set of names tracked so far separates first sightings
 * from continued tracking and finds targets that have dropped out.
 */
package com.evvivo.tracker;

import android.content.Context;

import com.evvivo.common.plugins.Plugin;
import com.evvivo.common.tracking.Frame;
import com.evvivo.common.tracking.RecognizedTarget;
import com.evvivo.tracker.internal.RecognitionEngine;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Recognises the 2D targets of a target collection in the camera frames.
 */
public class ClientTracker implements Tracker, Plugin {
	private static final String ASSET_PREFIX = "file:///android_asset/";

	private final Context context;
	private final String trackerUrl;
	private final List<ClientTrackerEventListener> listeners = new CopyOnWriteArrayList<>();
	private final Set<String> trackedTargets = new HashSet<>();
	private RecognitionEngine engine = null;
	/**
	 * Set once and never cleared, so load runs at most once, even when it fails.
	 */
	private boolean loadStarted = false;

	ClientTracker(Context context, String trackerUrl) {
		this.context = context;
		this.trackerUrl = trackerUrl;
	}

	/**
	 * The first listener starts the loading of the target collection.
	 */
	public void registerTrackerEventListener(ClientTrackerEventListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
		// Listeners registered after the first one hear no load event.
		if (!loadStarted) {
			loadStarted = true;
			load();
		}
	}

	private void load() {
		try {
			if (!trackerUrl.startsWith(ASSET_PREFIX)) {
				throw new IOException("Not an asset: " + trackerUrl);
			}
			InputStream in = context.getAssets().open(trackerUrl.substring(ASSET_PREFIX.length()));
			try {
				engine = new RecognitionEngine(in);
			} finally {
				in.close();
			}
			// A collection with zero targets counts as a load error, and the engine is dropped so
			// frames are ignored.
			if (engine.getTargetCount() == 0) {
				engine = null;
				throw new IOException("No targets in " + trackerUrl);
			}
		} catch (IOException e) {
			for (ClientTrackerEventListener listener : listeners) {
				listener.onErrorLoading(this, e.getMessage());
			}
			return;
		}
		for (ClientTrackerEventListener listener : listeners) {
			listener.onTrackerFinishedLoading(this, trackerUrl);
		}
	}

	/**
	 * Reports the first sight of a target, each frame it is seen in, and its loss.
	 */
	@Override
	public void cameraFrameAvailable(Frame frame) {
		if (engine == null) {
			return;
		}
		Set<String> seen = new HashSet<>();
		for (RecognizedTarget target : engine.recognize(frame)) {
			seen.add(target.getName());
			// add returns true only for a name not yet tracked. A target seen in frames 1 and 2
			// but not frame 3 gives recognised plus tracking in frame 1, tracking in frame 2, and
			// lost in frame 3.
			boolean firstSight = trackedTargets.add(target.getName());
			for (ClientTrackerEventListener listener : listeners) {
				if (firstSight) {
					listener.onTargetRecognized(this, target.getName());
				}
				listener.onTracking(this, target);
			}
		}
		// Names are removed through the iterator because the set is being walked.
		for (Iterator<String> it = trackedTargets.iterator(); it.hasNext(); ) {
			String name = it.next();
			if (!seen.contains(name)) {
				it.remove();
				for (ClientTrackerEventListener listener : listeners) {
					listener.onTargetLost(this, name);
				}
			}
		}
	}
}
