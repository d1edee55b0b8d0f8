package com.evvivo.common.camera.internal;

import android.hardware.Camera;

/**
 * Callback listener for camera events. </br>
 */
public interface CameraListener
{
	/**
	 * Notification that the camera has been opened and the system is waiting for the camera to report frames.
	 */
	public void onCameraPreviewStarted(Camera camera);
	
	/**
	 * Notification that the camera has been closed and shutdown.
	 */
	public void onCameraClosed();

	/**
	 * Camera open operation has been aborted by stop having been called before camera has actually started.
	 */
	public void onCameraOpenAborted();

}
