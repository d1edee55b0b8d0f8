package com.evvivo.rendering;

import com.evvivo.common.rendering.RenderExtension;

/**
 * Implemented by the activity that hands the SDK a render extension to draw with.
 */
public interface InternalRendering {
	public RenderExtension provideRenderExtension();
}
