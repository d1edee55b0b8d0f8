package com.evvivo.common.camera;

/**
 * Camera positions and focus modes that the SDK knows.
 */
public class CameraSettings {
	/**
	 * DEFAULT opens the first camera, whichever way it faces.
	 */
	public enum CameraPosition {
		DEFAULT, FRONT, BACK
	}

	/**
	 * ONCE focuses once (auto focus), CONTINUOUS keeps focusing.
	 */
	public enum CameraFocusMode {
		ONCE, CONTINUOUS
	}
}
