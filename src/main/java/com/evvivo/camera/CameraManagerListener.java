package com.evvivo.camera;

import android.hardware.Camera;

/**
 * Receives the camera events of the SDK.
 */
public interface CameraManagerListener {
	/**
	 * The camera is open, its preview runs and its parameters are applied.
	 */
	public void onCameraOpen(Camera camera);

	public void onCameraReleased();

	public void onCameraOpenFailure();
}
