package com.evvivo.common.tracking;

/**
 * One camera preview frame: the camera's buffer and the preview size.
 */
public class Frame {
	private final byte[] data;
	private final FrameSize size;

	public Frame(byte[] data, FrameSize size) {
		this.data = data;
		this.size = size;
	}

	public byte[] getData() {
		return data;
	}

	public FrameSize getSize() {
		return size;
	}
}
