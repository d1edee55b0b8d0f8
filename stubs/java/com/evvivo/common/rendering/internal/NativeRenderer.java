/*
 * Stand-in for the renderer of the SDK's native core, which cannot be had. It keeps what it is
 * told (surface size, screen rotation, angle of view, its state) and draws nothing.
 */
package com.evvivo.common.rendering.internal;

public class NativeRenderer {
	private int width;
	private int height;
	private int screenRotation;
	private float horizontalAngle;
	private boolean surfaceCreated;
	private boolean resumed;
	private long framesDrawn;

	public void onSurfaceCreated() {
		surfaceCreated = true;
	}

	public void onSurfaceChanged(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void onSurfaceChangedWithScreenOrientationUpdate(int width, int height, int rotation, float horizontalAngle) {
		onSurfaceChanged(width, height);
		this.screenRotation = rotation;
		this.horizontalAngle = horizontalAngle;
	}

	public void onAngleOfViewHorizontalChanged(float horizontalAngle) {
		this.horizontalAngle = horizontalAngle;
	}

	public void onDrawFrame() {
		framesDrawn++;
	}

	public void onResume() {
		resumed = true;
	}

	public void onPause() {
		resumed = false;
	}

	public void destroy() {
		resumed = false;
		surfaceCreated = false;
	}
}
