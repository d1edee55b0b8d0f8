/*
 * Exposes camera controls by forwarding each call to a BaseCamera, and passes camera open, open
 * failure and release events on to one optional listener. Each notify method does nothing while no
 * listener is set. notifyCameraOpen also replaces the held camera with the requesting one, so
 * controls called after it act on that camera.
 */
package com.evvivo.camera.delegate;

import android.hardware.Camera;

import com.evvivo.camera.CameraManager;
import com.evvivo.camera.CameraManagerListener;
import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.camera.internal.BaseCamera;

public class CameraManagerDelegate implements CameraManager {
	/**
	 * Null until setListener is called; setListener(null) turns the notifications off again.
	 */
	private CameraManagerListener listener = null;
	/**
	 * Receives every control call; the constructor sets it and notifyCameraOpen replaces it.
	 */
	private BaseCamera baseCamera;

	public CameraManagerDelegate(BaseCamera newBaseCamera) {
		baseCamera = newBaseCamera;
	}

	public void notifyCameraReleased() {
		if (listener != null) {
			listener.onCameraReleased();
		}
	}

	public void notifyCameraOpen(Camera openCamera, BaseCamera requestingCamera) {
		// Swapped before the listener runs, so a listener that calls back into these controls
		// already reaches the camera that opened.
		baseCamera = requestingCamera;

		if (listener != null) {
			listener.onCameraOpen(openCamera);
		}
	}

	public void notifyCameraOpenFailure() {
		if (listener != null) {
			listener.onCameraOpenFailure();
		}
	}

	@Override
	public void disableCameraFlashLight() {
		baseCamera.setFlashLight(false);

	}

	@Override
	public void enableCameraFlashLight() {
		baseCamera.setFlashLight(true);
	}

	@Override
	public CameraSettings.CameraPosition getCameraPosition() {
		return baseCamera.getCameraPosition();
	}

	@Override
	public float getCurrentZoomLevel() {
		return baseCamera.getCurrentZoomLevel();
	}

	@Override
	public CameraSettings.CameraFocusMode getFocusMode() {
		return baseCamera.getFocusMode();
	}

	@Override
	public CameraManagerListener getListener() {
		return listener;
	}

	@Override
	public float getMaxZoomLevel() {
		return baseCamera.getMaxZoomLevel();
	}

	@Override
	public boolean isCameraFlashLightEnabled() {
		return baseCamera.isFlashLightEnabled();
	}

	@Override
	public void setCameraPosition(CameraSettings.CameraPosition position) {
		baseCamera.setCameraPosition(position);
	}

	@Override
	public void setFocusMode(CameraSettings.CameraFocusMode focusMode) {
		baseCamera.setFocusMode(focusMode);
	}

	@Override
	public void setListener(CameraManagerListener newListener) {
		listener = newListener;
	}

	@Override
	public void setZoomLevel(float zoomLevel) {
		// BaseCamera.setZoom maps this level to the nearest supported zoom ratio, so the level
		// read back later can differ.
		baseCamera.setZoom(zoomLevel);
	}
}
