/*
 * Ties one activity's camera preview, camera manager, tracker manager, sensor service and GL
 * renderer together, and forwards the activity's life cycle calls to them. The constructor builds
 * the camera side and gives one plugin manager to both the camera preview and the tracker manager.
 * onCreate must run before onResume: it creates the native core, opens the process-wide render
 * gate and builds the sensor service on the native handle. The GL view is optional, and the resume
 * and pause calls touch the renderer only if it was set up. Camera events come back through an
 * inner listener that configures the camera before telling the camera manager.
 */
package com.evvivo;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.evvivo.camera.CameraManager;
import com.evvivo.camera.delegate.CameraManagerDelegate;
import com.evvivo.common.camera.internal.CameraListener;
import com.evvivo.common.camera.internal.CameraPreviewAR;
import com.evvivo.common.camera.internal.PlatformCamera;
import com.evvivo.common.jni.internal.NativeBinding;
import com.evvivo.common.plugins.internal.PluginManagerInternal;
import com.evvivo.common.rendering.RenderExtension;
import com.evvivo.common.rendering.internal.CameraRenderer;
import com.evvivo.common.rendering.internal.NativeRenderer;
import com.evvivo.common.rendering.internal.RenderLoopGate;
import com.evvivo.common.services.sensors.internal.SensorService;
import com.evvivo.rendering.InternalRendering;
import com.evvivo.tracker.TrackerManager;

/**
 * Entry point of the SDK. It joins the camera, the sensors, the renderer and the trackers, and
 * runs them with the life cycle of the activity that holds it.
 */
public class EvvivoSDK extends NativeBinding {
	private final Activity activity;
	/**
	 * The same instance is handed to the camera preview and to the tracker manager, which
	 * registers its trackers here.
	 */
	private final PluginManagerInternal pluginManager = new PluginManagerInternal();
	private final CameraPreviewAR cameraPreview;
	private final CameraManagerDelegate cameraManager;
	private final TrackerManager trackerManager;

	private Context appContext;
	/**
	 * The camera listener reads the focus mode from here each time a preview starts, so onCreate
	 * must have set it before the first onResume.
	 */
	private EvvivoSDKStartupConfiguration configuration;
	private RenderExtension renderExtension;
	private SensorService sensorService;
	private CameraRenderer cameraRenderer;
	private GLSurfaceView glSurfaceView;

	public EvvivoSDK(Activity activity) {
		this.activity = activity;
		cameraPreview = new CameraPreviewAR(activity.getApplicationContext(), activity, new SDKCameraListener(), pluginManager);
		cameraPreview.setPlatformCamera(new PlatformCamera());
		cameraManager = new CameraManagerDelegate(cameraPreview);
		trackerManager = new TrackerManager(activity.getApplicationContext(), pluginManager);
	}

	public CameraManager getCameraManager() {
		return cameraManager;
	}

	public TrackerManager getTrackerManager() {
		return trackerManager;
	}

	/**
	 * Starts the native core and the sensors and applies the startup configuration. An activity
	 * that implements InternalRendering is asked for its render extension here.
	 */
	public void onCreate(Context appContext, Activity activity, EvvivoSDKStartupConfiguration configuration) {
		this.appContext = appContext;
		this.configuration = configuration;
		if (activity instanceof InternalRendering) {
			renderExtension = ((InternalRendering) activity).provideRenderExtension();
		}

		// This must run before the sensor service is built, because the service is given
		// nativeHandle as it stands after this call.
		createNative();
		RenderLoopGate.INSTANCE.open();

		sensorService = new SensorService(appContext, nativeHandle);
		sensorService.configure(null);

		cameraPreview.setCameraPosition(configuration.getCameraPosition());
	}

	/**
	 * @return the view that the camera picture and the render extension are drawn in.
	 */
	public View setupEvvivoGLSurfaceView() {
		// Uses the render extension that onCreate found, so call this after onCreate. If it is
		// never called, the SDK runs the camera and sensors without a view.
		cameraRenderer = new CameraRenderer(appContext, new NativeRenderer(), renderExtension, null);
		glSurfaceView = new GLSurfaceView(activity);
		// GLSurfaceView requires the client version to be set before setRenderer.
		glSurfaceView.setEGLContextClientVersion(2);
		glSurfaceView.setRenderer(cameraRenderer);
		return glSurfaceView;
	}

	public void onResume() {
		cameraPreview.start();
		sensorService.start();
		// The view is null unless the GL view setup method was called.
		if (glSurfaceView != null) {
			glSurfaceView.onResume();
			cameraRenderer.onResume();
		}
	}

	public void onPause() {
		cameraPreview.pause();
		sensorService.stop();
		if (glSurfaceView != null) {
			glSurfaceView.onPause();
			cameraRenderer.onPause();
		}
	}

	public void onDestroy() {
		// Camera and sensors go first, then the renderer and the gate. The native core is
		// destroyed last, after the sensor service that was built on its handle has been released.
		cameraPreview.release();
		sensorService.stop();
		sensorService.release();
		// The renderer exists only if the GL view was set up.
		if (cameraRenderer != null) {
			cameraRenderer.destroy();
		}
		RenderLoopGate.INSTANCE.close();
		destroyNative();
	}

	@Override
	protected native void createNative();

	@Override
	protected native void destroyNative();

	/**
	 * On each preview start, the parameters are read once and applied to the preview. They then go
	 * to the renderer, and only then is the camera manager notified, so its listener sees a fully
	 * configured camera.
	 */
	private class SDKCameraListener implements CameraListener {
		@Override
		public void onCameraPreviewStarted(Camera camera) {
			Camera.Parameters parameters = camera.getParameters();
			cameraPreview.applyParameters(parameters);
			cameraPreview.configure(parameters);
			// The focus mode comes from the startup configuration, so each reopened camera gets
			// the same mode.
			cameraPreview.setFocusMode(configuration.getCameraFocusMode());
			if (cameraRenderer != null) {
				cameraRenderer.setCameraParameters(parameters);
			}
			cameraManager.notifyCameraOpen(camera, cameraPreview);
		}

		@Override
		public void onCameraClosed() {
			cameraManager.notifyCameraReleased();
		}

		@Override
		public void onCameraOpenAborted() {
			cameraManager.notifyCameraOpenFailure();
		}
	}
}
