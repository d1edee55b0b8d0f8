/*
 * Camera for frame processing that never displays its preview. start opens the camera on the
 * Activity's UI thread, and startPreview sets the preview size, buffers and focus before streaming
 * frames to BaseCamera.onPreviewFrame. A stop that comes before the queued open makes that open
 * abort instead. pause releases the camera but keeps the started state, so a later start opens it
 * again. Camera listener callbacks report preview start, close and aborted opens.
 */
package com.evvivo.common.camera.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Build;

import com.evvivo.common.compat.ApiCompat;
import com.evvivo.common.plugins.internal.PluginManagerInternal;

import java.io.IOException;

/**
 * A helper class for accessing the camera.
 */
public class CameraPreviewAR extends BaseCamera
{
	/**
	 * Target preview size; findClosestPreviewSize picks the nearest size the camera offers.
	 */
	private static int defaultWidth = 640;
	private static int defaultHeight = 480;
	
	// preview dimensions used when running on Google Glass
	private static int glassWidth = 320;
	private static int glassHeight = 240;
	
	private CameraListener cameraListener;
	/**
	 * Must be an Activity, or start throws IllegalArgumentException.
	 */
	private Context activityContext = null;
	private SurfaceTexture surfaceTexture;
	
	/**
	 * Set by a stop that arrives while no camera is open and no pause is in effect, so that a
	 * pending open from start aborts.
	 */
	private boolean stopRequested = false;
	/**
	 * Set when pause has released the camera; a stop in that state only records the stopped state.
	 */
	private boolean suspended = false;
	
	public CameraPreviewAR(Context context, Context activityContext, CameraListener cameraListener, PluginManagerInternal pluginManager)
	{
		super(context, pluginManager);
		this.activityContext = activityContext;
		this.cameraListener = cameraListener;
	}
	
	@Override
	public boolean start() 
	{
		// The camera is opened later on the UI thread. A stop() arriving before that run sets
		// stopRequested, and the open is replaced by onCameraOpenAborted; each start clears it.
		state = State.STARTED;
		
		//to make call idempotent
		if (this.activeCamera == null)
		{
			suspended  = false;
			stopRequested = false;
			if (activityContext instanceof Activity)
			{
				Activity activity = (Activity)activityContext;
				activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (!stopRequested)
							{
								openCamera();
							}
							else
							{
								if(cameraListener != null)
								{
									cameraListener.onCameraOpenAborted();
								}
							}
						}
					});
			}
			else
			{
				throw new IllegalArgumentException("The activityContext_ argument passed to the constructor of CameraPreviewAR is to be of type Activity.");
			}

			return true;
		}
		
		// False means a camera was already open and nothing was queued.
		return false;
	}
	
	@Override
	public void stop()
	{
		state = State.STOPPED;
		
		if (activeCamera != null)
		{
			activeCamera.setPreviewCallbackWithBuffer(null);
			activeCamera.stopPreview();
			
			previewing = false;
				
			activeCamera.release();
			camera = null;
			activeCamera = null;
			
			if (cameraListener != null)
			{
				cameraListener.onCameraClosed();
			}
		}
		else
		if (!suspended)
		{	
			stopRequested = true;
		}
	}
		
	@Override
	public void pause()
	{
		// Only a camera that is open and started is released; the state stays STARTED, so start
		// reopens it and release still runs stop.
		if (activeCamera != null)
		{	
			//if has been stopped before, do nothing
			if (state == State.STARTED)
			{
				activeCamera.setPreviewCallbackWithBuffer(null);
				activeCamera.stopPreview();
				
				previewing = false;
		
				activeCamera.release();
				activeCamera = null;
				camera = null;
				
				suspended = true;
			}
		}
	}
	
	@Override
	public void startPreview() throws IOException
	{
		// Does nothing without an open camera or while a preview is already running.
		if ((activeCamera != null) & !previewing)
		{
			Parameters params = activeCamera.getParameters();
	
			supportedPreviewSizes = params.getSupportedPreviewSizes();
			previewSize = findClosestPreviewSize(supportedPreviewSizes, getPreviewWidth(), getPreviewHeight());
			params.setPreviewSize(previewSize.width, previewSize.height);
	
			if (Build.MODEL.equalsIgnoreCase("Nexus 4"))
			{
				params.setRecordingHint(true);
			}
			else if (ApiCompat.isGlassAvailable())
			{
				// Preview fps ranges are given in thousandths, so this fixes the preview at 30
				// fps.
				params.setPreviewFpsRange(30000, 30000);
			}
	
			// high API level functionality
			ApiCompat.setBestFocusMode(params);
	
			activeCamera.setErrorCallback(new Camera.ErrorCallback()
			{
				@Override
				public void onError(int error, Camera camera)
				{
					// A camera error releases the camera and leaves it null without notifying the
					// listener.
					if( activeCamera != null)
					{
						activeCamera.release();
						activeCamera = null;
					}
				}
			});
	
			// The camera's default preview format uses 12 bits per pixel, so each buffer holds
			// width*height*3/2 bytes, 460800 for 640x480. Two buffers allow one to be filled while
			// the other is processed.
			activeCamera.addCallbackBuffer(new byte[previewSize.width * previewSize.height * 3 / 2]);
			activeCamera.addCallbackBuffer(new byte[previewSize.width * previewSize.height * 3 / 2]);
			activeCamera.setPreviewCallbackWithBuffer(this);
	
			activeCamera.setParameters(params);
		
			// The previous camera's texture is released before a new one takes its place.
			if (surfaceTexture != null)
			{
				surfaceTexture.release();
			}
			//fake SurfaceTexture, needed for permanent onPreviewFrame callbacks
			surfaceTexture = new SurfaceTexture(10);
			activeCamera.setPreviewTexture(surfaceTexture);
			// Frames begin arriving in onPreviewFrame only from this call on.
			activeCamera.startPreview();
			
			previewing = true;
			
			if (cameraListener != null)
			{
				cameraListener.onCameraPreviewStarted(activeCamera);
			}
		}
	}

	@Override
	protected boolean isCoreRendering() 
	{
		return true;
	}

	@Override
	protected int getPreviewHeight() 
	{
		// Glass uses the smaller target size, and the same check picks the width.
		return ApiCompat.isGlassAvailable() ? CameraPreviewAR.glassHeight : CameraPreviewAR.defaultHeight;
	}

	@Override
	protected int getPreviewWidth() 
	{
		return ApiCompat.isGlassAvailable() ? CameraPreviewAR.glassWidth : CameraPreviewAR.defaultWidth;
	}

	@Override
	public void setDisplayRotation(int displayRotation)
	{
		// nothing to do, the preview is not displayed
	}
}
