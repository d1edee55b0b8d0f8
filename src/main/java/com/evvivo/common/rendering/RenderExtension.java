package com.evvivo.common.rendering;

import android.opengl.GLSurfaceView;

/**
 * Draws on top of the camera picture, in the GL callbacks of the SDK's renderer.
 */
public interface RenderExtension extends GLSurfaceView.Renderer {
	public void onResume();

	public void onPause();
}
