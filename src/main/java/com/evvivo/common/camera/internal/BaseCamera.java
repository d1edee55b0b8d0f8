/*
 * Runs one Android camera for frame processing. It opens the camera at the chosen position, then
 * feeds each preview frame to a PlatformCamera and to every registered plugin, and returns the
 * buffer to the camera. Settings such as zoom, focus, flash and position are read from or written
 * to the open camera's parameters. A camera handed in through setCamera is used for the next open
 * in place of one chosen by position. Subclasses decide the target preview size and how the
 * preview is started.
 */
package com.evvivo.common.camera.internal;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.evvivo.common.Component;
import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.plugins.Plugin;
import com.evvivo.common.plugins.internal.PluginManagerInternal;
import com.evvivo.common.tracking.Frame;
import com.evvivo.common.tracking.FrameSize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A helper class for accessing the camera.
 */
public abstract class BaseCamera implements Camera.PreviewCallback, CameraController
{
	/**
	 * Log tag named after the concrete class.
	 */
	protected static final String TAG = BaseCamera.class.getSimpleName();

	/**
	 * The opened camera that all settings and frames go through; null while closed or after a
	 * failed open.
	 */
	protected Camera activeCamera = null;
	/**
	 * Requested facing; openDefaultCamera overwrites it with the facing of the camera it actually
	 * opened.
	 */
	private CameraSettings.CameraPosition cameraPosition = CameraSettings.CameraPosition.BACK;
	protected Component.State state = Component.State.STOPPED;
	/**
	 * Parameters saved by applyParameters; getMaxZoomLevel reads only these.
	 */
	private Parameters parameters;
	
	private final Context	context;
	private final	PluginManagerInternal pluginManager;
	
	public BaseCamera(Context context, PluginManagerInternal pluginManager)
	{
		this.context = context;
		this.pluginManager = pluginManager;
	}

	/**
	 * Camera supplied through setCamera; acquireCamera prefers it over opening one, and it is
	 * cleared once used.
	 */
	protected Camera camera;
	
	protected boolean previewing;
	protected Size previewSize;
	protected List<Size> supportedPreviewSizes;
	protected PlatformCamera platformCamera;
	
	/**
	 * Set by restartCamera so that the next preview frame sends the mirror flag for the current
	 * position.
	 */
	private boolean needsMirrorUpdate;

	/**
	 * Returns an exact width and height match at once; otherwise the size with the smallest sum of
	 * width and height differences, the earlier one winning a tie. For a target of 640x480,
	 * 800x600 scores 160+120=280 and 640x360 scores 0+120=120, so 640x360 is chosen. A null or
	 * empty list gives null.
	 */
	protected static Size findClosestPreviewSize(List<Size> sizes, int width, int height)
	{
		if (sizes == null)
		{
			return null;
		}
		
		Size bestSize = null;
		
		for (Size currentSize : sizes)
		{
			if (currentSize.width == width && currentSize.height == height)
			{
				return currentSize;
			}

			// select bestSize based on PRACTICAL distance, not the EUCLID distance
			if(bestSize != null && Math.abs(currentSize.width - width) + Math.abs(currentSize.height - height) >= Math.abs(bestSize.width - width) + Math.abs(bestSize.height - height) )
			{
				//current size is worse than best, do nothing
			}
			else
			{
				bestSize = currentSize;
			}
		}

		return bestSize;
	}

	protected abstract boolean isCoreRendering();
	
	protected abstract int getPreviewHeight();

	protected abstract int getPreviewWidth();
	
	protected abstract void startPreview() throws IOException;
	
	/**
	 * Selects the supported zoom ratio of the camera that is closest to the
	 * given zoom level.
	 *
	 * @param zoom The requested zoom level, 1.0f meaning no zoom.
	*/
	@Override
	public void setZoom(float zoom) 
	{
		// Does nothing while no camera is open or the camera has no zoom.
		if (activeCamera != null) 
		{
			Parameters params = activeCamera.getParameters();
			if (params.isZoomSupported()) 
			{
				// A candidate must score below the requested zoom to be chosen, so for a zoom of
				// 1.0 or less index 0 is always used.
				float minDiff = zoom;
				int position = 0;

				List<Integer> ratios = params.getZoomRatios();
				for (int i = 0; i < ratios.size(); i++) 
				{
					// Zoom ratios are in hundredths, so 200 means 2x. The larger of the two
					// quotients is 1.0 for an exact match and grows either way. For zoom 2.0 and
					// ratios 100, 150, 200 the scores are 2.0, 1.33 and 1.0, and index 2 is
					// chosen.
					float mult1 = ratios.get(i) / zoom / 100.0f;
					float mult2 = zoom * 100.0f / ratios.get(i);
					float curdiff = Math.max(mult1, mult2);
					
					if (curdiff < minDiff) {
						minDiff = curdiff;
						position = i;
					}
				}
				
				// The camera takes an index into its list of zoom ratios, not the ratio itself.
				params.setZoom(position);
				activeCamera.setParameters(params);
			}
		}
	}
	
	@Override
	public void applyParameters(Camera.Parameters params)
	{
		// Picks the preview size for these parameters and keeps them for getMaxZoomLevel and
		// configure; null parameters leave everything unchanged.
		if (params != null) 
		{
			int pw = getPreviewWidth();
			int ph = getPreviewHeight();

			this.supportedPreviewSizes = params.getSupportedPreviewSizes();
			this.previewSize = findClosestPreviewSize(supportedPreviewSizes, pw, ph);

			this.parameters = params;
		}
	}
	
	@Override
	public void setCamera(Camera camera)
	{
		this.camera = camera;
	}
	
	@Override
	public void setFocusMode(CameraSettings.CameraFocusMode focusMode)
	{
		if (this.activeCamera != null) 
		{
			Parameters params = this.activeCamera.getParameters();
			// ONCE maps to auto focus and CONTINUOUS to continuous video focus; any other mode is
			// treated as auto focus.
			String mode = (CameraSettings.CameraFocusMode.ONCE == focusMode) ? Parameters.FOCUS_MODE_AUTO : 
				(CameraSettings.CameraFocusMode.CONTINUOUS == focusMode) ? Parameters.FOCUS_MODE_CONTINUOUS_VIDEO : 
					Parameters.FOCUS_MODE_AUTO;
	
			// A mode the camera does not list is ignored, and the current focus mode stays.
			if (params.getSupportedFocusModes().contains(mode)) 
			{
				try 
				{
					params.setFocusMode(mode);
		
					if (CameraSettings.CameraFocusMode.ONCE == focusMode) 
					{	
						// clear focus areas before focusing once
						if( params.getMaxNumFocusAreas() > 0)
						{
							// Null focus areas let the camera choose where to focus.
							params.setFocusAreas(null);
						}
						
						// The parameters are applied before autoFocus so that the camera focuses
						// in auto mode.
						this.activeCamera.setParameters(params);
						// invoke autofocus once
						this.activeCamera.autoFocus(new Camera.AutoFocusCallback()
													{
														@Override
														public void onAutoFocus(boolean successful, Camera camera)
														{
															Log.i(CameraPreviewAR.TAG, "Autofocus Ok");
														}
													});
					} 
					else 
					{
						// Continuous focus runs on its own, so any autofocus still running is
						// cancelled.
						this.activeCamera.setParameters(params);
						// cancel any autofocus currently active
						this.activeCamera.cancelAutoFocus();
					}
				} 
				catch (Exception e) 
				{
					// Failures from the camera are only logged, and the earlier focus mode may
					// stay.
					Log.w(TAG, "Could not set focus mode", e);
				}
			}
		}
	}
	
	public void setCameraPosition(CameraSettings.CameraPosition cameraPosition)
	{
		// Only a change of position reopens the camera; without an open camera the new position
		// takes effect at the next open.
		if (this.cameraPosition != cameraPosition)
		{
			this.cameraPosition = cameraPosition;
			this.restartCamera();
		}
	}

	@Override
	public void setPlatformCamera(PlatformCamera platformCamera)
	{
		this.platformCamera = platformCamera;
	}
	
	@Override
	public void setFlashLight(boolean enabled)
	{
		if (this.activeCamera != null) 
		{
			Parameters params = this.activeCamera.getParameters();
			
			// Torch is used only when the camera reports a flash mode and lists torch; otherwise
			// the call does nothing.
			boolean flashSupported = params.getFlashMode() != null && params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH); 
			
			if (flashSupported)
			{
				params.setFlashMode(enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
				this.activeCamera.setParameters(params);
			}
		}
	}
	
	/**
	 * Sets one flag when a back camera is mounted at 270 degrees and the other when a front camera
	 * is mounted at 90 degrees, across all cameras, and passes both to the platform camera.
	 */
	private void updateSensorPositioning()
	{
		boolean front = false;
		boolean back = false;
		
		int cameraCount = Camera.getNumberOfCameras();
		Camera.CameraInfo info = new Camera.CameraInfo();

		for (int i = 0; i < cameraCount; i++) 
		{
			Camera.getCameraInfo(i, info);
			
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && info.orientation == 270)
			{
				back = true;
			}
			
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && info.orientation == 90)
			{
				front = true;
			}
		}
		
		platformCamera.setSensorPositioning(back, front);
	}
	
	/**
	 * Needs a preview size, from applyParameters or startPreview, and a platform camera, or
	 * returns false with nothing sent. customValues must be Camera.Parameters, or the cast throws.
	 * Sends the preview size, horizontal view angle, rendering mode, landscape flag, front
	 * mirroring and sensor mounting.
	 */
	@Override
	public boolean configure(Object customValues)
	{
		if (previewSize == null || platformCamera == null)
		{
			return false;
		}
		platformCamera.UpdatePreviewSize(previewSize.width, previewSize.height);
		
		Camera.Parameters parameters = (Camera.Parameters)customValues;
		platformCamera.UpdateHorizontalFieldOfView(parameters.getHorizontalViewAngle());
		
		platformCamera.SetCoreRendering(isCoreRendering());
		platformCamera.SetCameraLandscape(isCameraLandscape());

        platformCamera.SetCameraMirrored(cameraPosition == CameraSettings.CameraPosition.FRONT);

		updateSensorPositioning();
		
		return true;
	}

	@Override
	public void reset()
	{
	}

	/**
	 * Only a started component is stopped and reported as released; the preview flag is cleared in
	 * every case.
	 */
	@Override
	public void release()
	{
		if (isStarted())
		{
			stop();
			platformCamera.onCameraReleased();
		}

		previewing = false;
	}

	@Override
	public boolean isStarted()
	{
		return state == State.STARTED;
	}

	@Override
	public String getName()
	{
		return "camera";
	}

	@Override
	public boolean isFlashLightEnabled()
	{
		boolean enabled = false;
		if (activeCamera != null)
		{
			Parameters params = activeCamera.getParameters();
			if (params.getFlashMode() != null)
			{
				enabled = params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH);
			}
		}
		return enabled;
	}
	
	/**
	 * Reopens the camera, for example after a change of position. Clearing camera first makes
	 * acquireCamera open one by position rather than reuse an injected camera. Without an open
	 * camera only the platform camera is updated.
	 */
	@Override
	public void restartCamera()
	{
		if (activeCamera != null)
		{
			// The frame callback is removed before the camera is released, so no frame arrives for
			// a released camera.
			activeCamera.setPreviewCallbackWithBuffer(null);
			activeCamera.stopPreview();

			previewing = false;

			camera = null;
			activeCamera.release();

			try
			{
				activeCamera = acquireCamera();
				startPreview();
			}
			catch (Exception e)
			{
				// On a failed reopen the camera is released and left null, so later settings calls
				// do nothing.
				if (activeCamera != null)
				{
					activeCamera.release();
				}
				activeCamera = null;
				Log.e(TAG, "Exception on setting up Camera", e);
			}
		}

		if (previewSize != null  && platformCamera != null)
		{
			platformCamera.UpdatePreviewSize(previewSize.width, previewSize.height);
			platformCamera.SetCoreRendering(isCoreRendering());
			platformCamera.SetCameraLandscape(isCameraLandscape());

			// The mirror flag is sent from onPreviewFrame on the next frame rather than here.
			needsMirrorUpdate = true;
		}
	}

	@Override
	public Parameters getParameters()
	{
		// Needs an open camera; with none the call throws NullPointerException.
		return activeCamera.getParameters();
	}
	
	public CameraSettings.CameraPosition getCameraPosition()
	{
		return cameraPosition;
	}
	
	/**
	 * Runs for each filled preview buffer. Every plugin gets its own Frame that wraps the same
	 * byte array. The buffer is given back to the camera at the end, so it can be filled again;
	 * frames stop if buffers are not returned.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		if (platformCamera != null)
		{
			if (needsMirrorUpdate)
			{
				platformCamera.SetCameraMirrored(cameraPosition == CameraSettings.CameraPosition.FRONT);
				needsMirrorUpdate = false;
			}

			platformCamera.Update(data, data.length);

			for (final Plugin plugin : this.pluginManager.getPlugins())
			{
				plugin.cameraFrameAvailable(new Frame(data, new FrameSize(previewSize.width, previewSize.height)));
			}
		}
		
		activeCamera.addCallbackBuffer(data);
	}
	
	@Override
	public CameraSettings.CameraFocusMode getFocusMode()
	{
		// Auto focus reads as ONCE and any other mode as CONTINUOUS; with no open camera the
		// result is ONCE.
		return activeCamera != null ? 
			Camera.Parameters.FOCUS_MODE_AUTO.equals(activeCamera.getParameters().getFocusMode()) ? 
					CameraSettings.CameraFocusMode.ONCE : CameraSettings.CameraFocusMode.CONTINUOUS 
				: CameraSettings.CameraFocusMode.ONCE;
	}
	
	@Override
	public float getCurrentZoomLevel()
	{
		float zoomLevel = 1.0f;
		if (activeCamera != null) 
		{
			Parameters params = activeCamera.getParameters();

			// A camera without zoom has no ratios and stays at 1.0.
			if (params.isZoomSupported())
			{
				List<Integer> ratios = params.getZoomRatios();
				// The current zoom index selects a ratio in hundredths; index 2 with ratio 200
				// gives 2.0.
				zoomLevel = ratios.get(params.getZoom()) / 100.0f;
			}
		}
		
		return zoomLevel;
	}
	
	@Override
	public float getMaxZoomLevel()
	{
		float maxZoom = 1.0f;
		// Reads the parameters stored by applyParameters, not the live camera, so that call must
		// come first. The result is at least 1.0, and 1.0 for a camera without zoom.
		if (parameters.isZoomSupported())
		{
			List<Integer> ratios = parameters.getZoomRatios();
			for (Integer currentZoom : ratios)
			{
				// Keeps the largest ratio; ratios 100, 150 and 400 give 4.0.
				maxZoom = (maxZoom < currentZoom / 100.0f) ? (currentZoom / 100.0f) : maxZoom;
			}
		}
		
		return maxZoom;	
	}

	@Override
	public String[] getSupportedFocusModes()
	{
		// Lists enum names: ONCE when auto focus is offered, CONTINUOUS when continuous video
		// focus is offered; empty with no open camera.
		List<String> supportedFocusModes = new ArrayList<>(2);

		if (activeCamera != null)
		{
			Parameters params = activeCamera.getParameters();

			if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
			{
				supportedFocusModes.add(CameraSettings.CameraFocusMode.ONCE.name());
			}
			if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
			{
				supportedFocusModes.add(CameraSettings.CameraFocusMode.CONTINUOUS.name());
			}
		}

		return supportedFocusModes.toArray(new String[supportedFocusModes.size()]);
	}

	@Override
	public String[] getSupportedCameraPositions()
	{
		// One entry per camera in index order, so two back cameras give BACK twice.
		List<String> supportedPositions = new ArrayList<>(2);
		int cameraCount = Camera.getNumberOfCameras();
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
			Camera.getCameraInfo(camIdx, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				supportedPositions.add(CameraSettings.CameraPosition.BACK.name());
			}
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				supportedPositions.add(CameraSettings.CameraPosition.FRONT.name());
			}
		}
		return supportedPositions.toArray(new String[supportedPositions.size()]);
	}
	
	protected Camera acquireCamera()
	{
		// An injected camera is used if present; otherwise a camera is opened by the current
		// position.
		return camera != null ? camera : openDefaultCamera();
	}

	@Override
	public void openCamera()
	{
		// Does nothing if a camera is already open. On failure the camera is released and left
		// null, and the error is only logged.
		if (activeCamera == null)
		{
			try
			{
				activeCamera = acquireCamera();
				// The injected camera is used once, so a later restart opens by position.
				camera = null;

				startPreview();
			}
			catch (Exception e)
			{
				if (activeCamera != null)
				{
					activeCamera.release();
				}
				activeCamera = null;
				Log.e(TAG, "Exception on setting up Camera", e);
			}
		}
	}

	/**
	 * True when exactly one of the two tests holds: metrics wider than tall at rotation 0 give
	 * true, and the same metrics at rotation 90 give false.
	 */
	protected boolean isCameraLandscape()
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		
		int displayRotation = display.getRotation();
		
		display.getMetrics(displayMetrics);
			
		// when the display is inherently in landscape 
		boolean landscapeDisplay = displayMetrics.widthPixels > displayMetrics.heightPixels;
	
		// it's because of a rotation
		boolean landscapeRotated = Surface.ROTATION_90 == displayRotation || Surface.ROTATION_270 == displayRotation;
		
		// if one of landscapeDisplay or landscapeRotated is true and the other is false
		boolean cameraLandscape = landscapeRotated ^ landscapeDisplay;

		return cameraLandscape;
	}



	/**
	 * DEFAULT, or a device with one camera, opens index 0. Otherwise the first camera facing the
	 * requested way is opened, falling back to index 0 when none does. The stored position is then
	 * set to the actual facing, so DEFAULT turns into FRONT or BACK.
	 */
	public Camera openDefaultCamera()
	{
		int cameraToOpen = 0;
		CameraSettings.CameraPosition cameraPosition = this.cameraPosition;
		
		int cameraCount = Camera.getNumberOfCameras(); 
		if (cameraPosition != CameraSettings.CameraPosition.DEFAULT && cameraCount > 1)
		{
			boolean useBackCamera = cameraPosition == CameraSettings.CameraPosition.BACK;
			boolean isBackCamera = true;
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			
			for (int camIdx = 0; camIdx < cameraCount; camIdx++) 
			{
				Camera.getCameraInfo(camIdx, cameraInfo);
				
				isBackCamera = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK; 
				// Asking for FRONT matches any camera that is not back-facing.
				if (isBackCamera == useBackCamera)
				{
					cameraToOpen = camIdx;
					break;
				}
			}
		}
		
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraToOpen, cameraInfo);
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
		{
			this.cameraPosition = CameraSettings.CameraPosition.FRONT;
		} 
		else 
		{
			this.cameraPosition = CameraSettings.CameraPosition.BACK;
		}

		return Camera.open(cameraToOpen);
	}
}
