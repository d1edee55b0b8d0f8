package com.evvivo.common.plugins;

import com.evvivo.common.tracking.Frame;

/**
 * A part of the SDK that works on the camera frames. Registered plugins get every frame.
 */
public interface Plugin {
	public void cameraFrameAvailable(Frame frame);
}
