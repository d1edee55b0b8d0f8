package com.evvivo.camera;

import com.evvivo.common.camera.CameraSettings;

/**
 * Controls the camera that the SDK runs: zoom, flash, focus mode and position.
 */
public interface CameraManager {
	public void disableCameraFlashLight();

	public void enableCameraFlashLight();

	public CameraSettings.CameraPosition getCameraPosition();

	public float getCurrentZoomLevel();

	public CameraSettings.CameraFocusMode getFocusMode();

	public CameraManagerListener getListener();

	public float getMaxZoomLevel();

	public boolean isCameraFlashLightEnabled();

	/**
	 * A change of position restarts the camera.
	 */
	public void setCameraPosition(CameraSettings.CameraPosition position);

	public void setFocusMode(CameraSettings.CameraFocusMode focusMode);

	public void setListener(CameraManagerListener listener);

	public void setZoomLevel(float zoomLevel);
}
