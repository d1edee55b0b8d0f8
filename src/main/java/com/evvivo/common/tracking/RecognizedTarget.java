package com.evvivo.common.tracking;

/**
 * A target seen in a camera frame: its name in the target collection and the matrices to draw
 * over it with.
 */
public class RecognizedTarget {
	private final String name;
	private final float[] projectionMatrix;
	private final float[] viewMatrix;

	public RecognizedTarget(String name, float[] projectionMatrix, float[] viewMatrix) {
		this.name = name;
		this.projectionMatrix = projectionMatrix;
		this.viewMatrix = viewMatrix;
	}

	public String getName() {
		return name;
	}

	public float[] getProjectionMatrix() {
		return projectionMatrix;
	}

	public float[] getViewMatrix() {
		return viewMatrix;
	}
}
