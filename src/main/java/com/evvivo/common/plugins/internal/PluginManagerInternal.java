package com.evvivo.common.plugins.internal;

import com.evvivo.common.plugins.Plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the plugins that the camera hands its frames to.
 */
public class PluginManagerInternal {
	private final List<Plugin> plugins = new CopyOnWriteArrayList<>();

	public void registerPlugin(Plugin plugin) {
		if (!plugins.contains(plugin)) {
			plugins.add(plugin);
		}
	}

	public List<Plugin> getPlugins() {
		return plugins;
	}
}
