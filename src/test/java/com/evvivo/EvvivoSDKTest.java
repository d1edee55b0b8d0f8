/*
 * Robolectric tests that drive the SDK through an activity's life cycle against shadow cameras and
 * sensors. Each test installs its cameras through CameraFixture and builds the SDK with create,
 * which records the camera listener's events as strings. The tests then check the camera, sensors,
 * renderer and frame delivery after each step. The render gate is a process-wide singleton, so
 * tearDown closes it and clears the shadow cameras before the next test.
 */
package com.evvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.evvivo.camera.CameraManager;
import com.evvivo.camera.CameraManagerListener;
import com.evvivo.common.camera.CameraSettings.CameraFocusMode;
import com.evvivo.common.camera.CameraSettings.CameraPosition;
import com.evvivo.common.plugins.internal.PluginManagerInternal;
import com.evvivo.common.rendering.internal.CameraRenderer;
import com.evvivo.common.rendering.internal.RenderLoopGate;
import com.evvivo.common.tracking.Frame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The SDK's life cycle, its camera manager and the camera frames. */
@RunWith(RobolectricTestRunner.class)
public class EvvivoSDKTest
{
	/**
	 * Filled by the listener that create installs, in the order the events arrive; the tests
	 * compare it as a whole.
	 */
	private final List<String> events = new ArrayList<>();
	private Activity activity;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown()
	{
		RenderLoopGate.INSTANCE.close();
		ShadowCamera.clearCameraInfo();
	}

	private EvvivoSDK create(CameraPosition position, CameraFocusMode focusMode)
	{
		EvvivoSDK sdk = new EvvivoSDK(activity);
		sdk.getCameraManager().setListener(new CameraManagerListener()
		{
			@Override
			public void onCameraOpen(Camera camera) { events.add("open"); }
			@Override
			public void onCameraReleased() { events.add("released"); }
			@Override
			public void onCameraOpenFailure() { events.add("failure"); }
		});
		// The SDK code reads only the camera position and focus mode from this configuration.
		sdk.onCreate(activity.getApplicationContext(), activity, new EvvivoSDKStartupConfiguration("", position, focusMode));
		return sdk;
	}

	@Test
	public void lifeCycleStartsPausesAndReleasesCameraSensorsAndRenderer()
	{
		CameraFixture.install("100,150,200", Camera.CameraInfo.CAMERA_FACING_BACK);
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// These two sensors make the two listeners that are expected after onResume and gone after
		// onPause.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));

		EvvivoSDK sdk = create(CameraPosition.BACK, CameraFocusMode.CONTINUOUS);
		assertTrue(RenderLoopGate.INSTANCE.isOpen());
		// The renderer is read from the view's field because no GL thread runs in these tests.
		CameraRenderer renderer = (CameraRenderer) CameraFixture.renderer(sdk.setupEvvivoGLSurfaceView());

		sdk.onResume();
		Camera camera = CameraFixture.activeCamera(sdk);
		assertTrue(shadowOf(camera).isPreviewing());
		// CONTINUOUS should become continuous-video, one of the two focus modes the fixture
		// offers.
		assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, camera.getParameters().getFocusMode());
		assertEquals(2, shadowOf(sensors).getListeners().size());
		assertTrue(renderer.resumed);

		sdk.onPause();
		// Pause releases the camera, so the second resume opens a new one and the listener hears
		// open twice.
		assertTrue(shadowOf(camera).isReleased());
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertFalse(renderer.resumed);

		sdk.onResume();
		assertTrue(shadowOf(CameraFixture.activeCamera(sdk)).isPreviewing());
		assertEquals(Arrays.asList("open", "open"), events);

		sdk.onPause();
		sdk.onDestroy();
		assertFalse(RenderLoopGate.INSTANCE.isOpen());
		// After destroyNative, the native handle is expected to be back at zero.
		assertEquals(0L, (long) ReflectionHelpers.getField(sdk, "nativeHandle"));
	}

	@Test
	public void cameraManagerControlsZoomFlashFocusAndPosition()
	{
		Camera.Parameters back = CameraFixture.install("100,150,200", Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
		// The back camera offers off and torch, so the flash can be switched both ways.
		shadowOf(back).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		back.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		EvvivoSDK sdk = create(CameraPosition.BACK, CameraFocusMode.ONCE);
		sdk.onResume();
		CameraManager manager = sdk.getCameraManager();

		assertEquals(CameraFocusMode.ONCE, manager.getFocusMode());
		// ONCE should make the opened camera request auto focus.
		assertTrue(shadowOf(CameraFixture.activeCamera(sdk)).hasRequestedAutoFocus());
		manager.setFocusMode(CameraFocusMode.CONTINUOUS);
		assertEquals(CameraFocusMode.CONTINUOUS, manager.getFocusMode());

		// The zoom ratios 100,150,200 stand for levels 1.0, 1.5 and 2.0, so the maximum is 2.0 and
		// a request for 1.4 should settle on the 1.5 step.
		assertEquals(2.0f, manager.getMaxZoomLevel(), 0.0f);
		manager.setZoomLevel(1.4f);
		assertEquals(1.5f, manager.getCurrentZoomLevel(), 0.0f);

		manager.enableCameraFlashLight();
		assertTrue(manager.isCameraFlashLightEnabled());
		manager.disableCameraFlashLight();
		assertFalse(manager.isCameraFlashLightEnabled());

		assertEquals(CameraPosition.BACK, manager.getCameraPosition());
		// Switching to FRONT restarts the camera with id 1, the front camera installed second, and
		// the listener hears a second open.
		manager.setCameraPosition(CameraPosition.FRONT);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(CameraPosition.FRONT, manager.getCameraPosition());
		assertEquals(Arrays.asList("open", "open"), events);
		sdk.onPause();
		sdk.onDestroy();
	}

	@Test
	public void listenerHearsTheCameraReleasedAndAnOpenThatWasAborted() throws Exception
	{
		CameraFixture.install("100", Camera.CameraInfo.CAMERA_FACING_BACK);
		EvvivoSDK sdk = create(CameraPosition.DEFAULT, CameraFocusMode.CONTINUOUS);
		sdk.onResume();
		// DEFAULT opens the first camera, and the position reported is that camera's real facing.
		assertEquals(CameraPosition.BACK, sdk.getCameraManager().getCameraPosition());
		sdk.onDestroy();
		// Destroying while the camera is open is heard as released.
		assertEquals(Arrays.asList("open", "released"), events);

		// resumed off the UI thread, destroyed before the UI thread opens the camera
		events.clear();
		final EvvivoSDK late = create(CameraPosition.BACK, CameraFocusMode.CONTINUOUS);
		Thread resume = new Thread(late::onResume);
		resume.start();
		resume.join();
		late.onDestroy();
		// The main looper runs only after onDestroy, so the open queued by the worker's onResume
		// meets a destroyed SDK and is heard as failure alone.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("failure"), events);
	}

	@Test
	public void eachFrameReachesEveryPluginAndItsBufferIsHandedBack()
	{
		CameraFixture.install("100", Camera.CameraInfo.CAMERA_FACING_BACK);
		EvvivoSDK sdk = create(CameraPosition.BACK, CameraFocusMode.CONTINUOUS);
		sdk.onResume();
		List<Frame> frames = new ArrayList<>();
		((PluginManagerInternal) ReflectionHelpers.getField(sdk, "pluginManager")).registerPlugin(frames::add);

		Camera camera = CameraFixture.activeCamera(sdk);
		byte[] buffer = CameraFixture.deliverFrame(camera, "frame");
		assertEquals(1, frames.size());
		// The frame wraps the camera's own callback buffer rather than a copy of it.
		assertSame(buffer, frames.get(0).getData());
		// The frame is expected to carry the preview size, 640 by 480.
		assertEquals(640, frames.get(0).getSize().getWidth());
		assertEquals(480, frames.get(0).getSize().getHeight());
		List<byte[]> queued = shadowOf(camera).getAddedCallbackBuffers();
		// The buffer is queued again as the last callback buffer, so the camera reuses it for
		// later frames.
		assertSame(buffer, queued.get(queued.size() - 1));
		sdk.onPause();
		sdk.onDestroy();
	}
}
