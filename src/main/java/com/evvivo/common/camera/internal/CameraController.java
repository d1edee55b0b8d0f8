/*
 * Declares the camera operations used by the camera component: its settings, the parameters and
 * camera it receives, the PlatformCamera it feeds, and opening and restarting. Since it extends
 * Component, implementations also take part in the start, stop, pause and release lifecycle.
 */
package com.evvivo.common.camera.internal;

import android.hardware.Camera;

import com.evvivo.common.Component;
import com.evvivo.common.camera.CameraSettings;

public interface CameraController extends Component
{
	public void setZoom(final float zoomLevel);
	public void setDisplayRotation(final int rotation);
	/**
	 * In BaseCamera this also chooses the preview size used by configure.
	 */
	public void applyParameters(final Camera.Parameters params);
	public void setCamera(final Camera camera);
	public void setFocusMode(CameraSettings.CameraFocusMode focusMode);
	public void setPlatformCamera(PlatformCamera platformCamera);
	public void setFlashLight(final boolean enabled);
	public boolean isFlashLightEnabled();
	public void restartCamera();
	public Camera.Parameters getParameters();
	
	public CameraSettings.CameraFocusMode getFocusMode();
	
	public float getCurrentZoomLevel();
	public float getMaxZoomLevel();
	
	public String[] getSupportedFocusModes();
	public String[] getSupportedCameraPositions();
	
	public void openCamera();
}
