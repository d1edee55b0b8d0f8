package com.evvivo.common.rendering.internal;

/**
 * Open while the SDK runs, from its onCreate to its onDestroy. Loops of the SDK, such as the
 * sensor thread, end once it is closed.
 */
public enum RenderLoopGate {
	INSTANCE;

	private volatile boolean open = false;

	public void open() {
		open = true;
	}

	public void close() {
		open = false;
	}

	public boolean isOpen() {
		return open;
	}
}
