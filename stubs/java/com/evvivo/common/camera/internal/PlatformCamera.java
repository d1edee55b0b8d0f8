/*
 * Stand-in for the camera input of the SDK's native core, which cannot be had. It keeps what the
 * camera tells it (preview size, angle, flags, the latest frame) and does nothing with it.
 */
package com.evvivo.common.camera.internal;

public class PlatformCamera {
	private int previewWidth;
	private int previewHeight;
	private float horizontalFieldOfView;
	private boolean coreRendering;
	private boolean cameraLandscape;
	private boolean cameraMirrored;
	private boolean backSensorRotated;
	private boolean frontSensorRotated;
	private byte[] frame;
	private int frameLength;

	public void UpdatePreviewSize(int width, int height) {
		previewWidth = width;
		previewHeight = height;
	}

	public void UpdateHorizontalFieldOfView(float angle) {
		horizontalFieldOfView = angle;
	}

	public void SetCoreRendering(boolean coreRendering) {
		this.coreRendering = coreRendering;
	}

	public void SetCameraLandscape(boolean landscape) {
		cameraLandscape = landscape;
	}

	public void SetCameraMirrored(boolean mirrored) {
		cameraMirrored = mirrored;
	}

	public void setSensorPositioning(boolean backRotated, boolean frontRotated) {
		backSensorRotated = backRotated;
		frontSensorRotated = frontRotated;
	}

	/**
	 * Keeps a copy, since the camera reuses the buffer.
	 */
	public synchronized void Update(byte[] data, int length) {
		if (frame == null || frame.length < length) {
			frame = new byte[length];
		}
		System.arraycopy(data, 0, frame, 0, length);
		frameLength = length;
	}

	public synchronized void onCameraReleased() {
		frame = null;
		frameLength = 0;
	}
}
