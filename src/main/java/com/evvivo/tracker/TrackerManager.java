package com.evvivo.tracker;

import android.content.Context;

import com.evvivo.common.plugins.internal.PluginManagerInternal;

/**
 * Creates the trackers of the SDK and registers them for the camera frames.
 */
public class TrackerManager {
	private final Context context;
	private final PluginManagerInternal pluginManager;

	public TrackerManager(Context context, PluginManagerInternal pluginManager) {
		this.context = context;
		this.pluginManager = pluginManager;
	}

	/**
	 * @param trackerUrl the target collection, a file:///android_asset/ URL.
	 * @return a tracker that loads the collection once its first listener is registered.
	 */
	public ClientTracker create2dClientTracker(String trackerUrl) {
		ClientTracker tracker = new ClientTracker(context, trackerUrl);
		pluginManager.registerPlugin(tracker);
		return tracker;
	}
}
