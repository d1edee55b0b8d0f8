package com.evvivo;

import com.evvivo.common.camera.CameraSettings;

/**
 * What the SDK starts with: the licence key, the camera position and the focus mode.
 */
public class EvvivoSDKStartupConfiguration {
	private final String licenseKey;
	private final CameraSettings.CameraPosition cameraPosition;
	private final CameraSettings.CameraFocusMode cameraFocusMode;

	public EvvivoSDKStartupConfiguration(String licenseKey, CameraSettings.CameraPosition cameraPosition, CameraSettings.CameraFocusMode cameraFocusMode) {
		this.licenseKey = licenseKey;
		this.cameraPosition = cameraPosition;
		this.cameraFocusMode = cameraFocusMode;
	}

	public CameraSettings.CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public CameraSettings.CameraFocusMode getCameraFocusMode() {
		return cameraFocusMode;
	}
}
