package com.evvivo;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.view.View;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** Cameras for the tests, as a phone reports them, and the parts of the SDK that have no hook. */
public final class CameraFixture
{
	private CameraFixture() { }

	/**
	 * Adds a camera for each facing given (index = camera id), with the given zoom ratios and
	 * view angles, and returns the parameters of the first. Undo with ShadowCamera.clearCameraInfo().
	 */
	public static Camera.Parameters install(String zoomRatios, int... facings)
	{
		Camera.Parameters first = null;
		for(int id = 0; id < facings.length; id++)
		{
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facings[id];
			info.orientation = 90;
			ShadowCamera.addCameraInfo(id, info);
			Camera camera = Camera.open(id);
			Camera.Parameters parameters = camera.getParameters();
			parameters.set("zoom-supported", "true");
			parameters.set("zoom-ratios", zoomRatios);
			parameters.set("max-zoom", String.valueOf(zoomRatios.split(",").length - 1));
			parameters.set("zoom", "0");
			parameters.set("horizontal-view-angle", "62.5");
			parameters.set("vertical-view-angle", "48.0");
			shadowOf(parameters).setSupportedFocusModes("auto", "continuous-video");
			camera.release();
			if(first == null) { first = parameters; }
		}
		return first;
	}

	/** The camera that the SDK has open, or null. */
	public static Camera activeCamera(EvvivoSDK sdk)
	{
		return ReflectionHelpers.getField(ReflectionHelpers.getField(sdk, "cameraPreview"), "activeCamera");
	}

	/** The renderer of the SDK's view; the tests call it as the GL thread would, which has no surface here. */
	public static GLSurfaceView.Renderer renderer(View glSurfaceView)
	{
		return ReflectionHelpers.getField(glSurfaceView, "mRenderer");
	}

	/** Delivers a preview frame that shows the given text, as a printed marker would. */
	public static byte[] deliverFrame(Camera camera, String shown)
	{
		byte[] buffer = shadowOf(camera).getAddedCallbackBuffers().get(0);
		java.util.Arrays.fill(buffer, (byte) 0);
		byte[] text = shown.getBytes();
		System.arraycopy(text, 0, buffer, 1000, text.length);
		shadowOf(camera).invokePreviewCallback(buffer);
		return buffer;
	}
}
