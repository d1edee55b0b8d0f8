/*
 * Drives the camera renderer's GL callbacks by hand, using a fake native core and a fake render
 * extension. The core, the extension and the surface size listener all append to one shared list,
 * so the order of calls across them can be asserted as one sequence. Whenever the core is told of
 * a new angle, the horizontal field of view is captured in a field, and fieldOfView reads it after
 * drawing a frame with the camera parameters set.
 */
package com.evvivo.common.rendering.internal;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.hardware.Camera;

import com.evvivo.CameraFixture;
import com.evvivo.common.rendering.RenderExtension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/** The renderer's GL callbacks, its field of view and the app's render extension. */
@RunWith(RobolectricTestRunner.class)
public class CameraRendererTest
{
	/**
	 * Shared call log whose entries are compared in order, so every fake must append rather than
	 * replace.
	 */
	private final List<String> calls = new ArrayList<>();
	private float angle = 0.0f;
	private Camera.Parameters parameters;
	private CameraRenderer renderer;

	@Before
	public void setUp()
	{
		parameters = CameraFixture.install("100,150,200", Camera.CameraInfo.CAMERA_FACING_BACK);
		NativeRenderer core = new NativeRenderer()
		{
			@Override
			public void onAngleOfViewHorizontalChanged(float horizontalAngle) { angle = horizontalAngle; }
			@Override
			public void onDrawFrame() { calls.add("core draw"); }
			@Override
			public void onSurfaceChangedWithScreenOrientationUpdate(int width, int height, int rotation, float horizontalAngle) { calls.add("core rotation " + rotation); }
		};
		RenderExtension extension = new RenderExtension()
		{
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) { calls.add("created"); }
			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) { calls.add("changed " + width + "x" + height); }
			@Override
			public void onDrawFrame(GL10 gl) { calls.add("draw"); }
			@Override
			public void onResume() { }
			@Override
			public void onPause() { }
		};
		Application context = RuntimeEnvironment.getApplication();
		renderer = new CameraRenderer(context, core, extension, (width, height) -> calls.add("size " + width + "x" + height));
	}

	@After
	public void tearDown()
	{
		ShadowCamera.clearCameraInfo();
	}

	/**
	 * The parameters are set first and a frame is drawn, and only then is the angle the renderer
	 * passed to the core read.
	 */
	private float fieldOfView()
	{
		renderer.setCameraParameters(parameters);
		renderer.onDrawFrame(null);
		return angle;
	}

	@Test
	public void glCallbacksReachTheCoreAndTheExtensionWithTheFieldOfViewOfTheZoom()
	{
		renderer.onSurfaceCreated(null, null);
		// Called twice with the same size. The expected log shows the core's rotation update only
		// after the first call, while the size listener and the extension hear both.
		renderer.onSurfaceChanged(null, 480, 800);
		renderer.onSurfaceChanged(null, 480, 800);
		// 62.5 degrees is the expected unzoomed angle for the fixture's parameters.
		assertEquals(62.5f, fieldOfView(), 0.001f);
		// On each frame the core draws before the extension.
		assertEquals(Arrays.asList("created", "size 480x800", "core rotation 0", "changed 480x800", "size 480x800", "changed 480x800", "core draw", "draw"), calls);

		parameters.setZoom(2);
		// Zoom index 2 is ratio 2.0, which halves the tangent of the half angle: tan(31.25°) ≈
		// 0.607, halved to 0.303, atan gives ≈ 16.88°, doubled ≈ 33.8°.
		assertEquals(2 * Math.toDegrees(Math.atan(Math.tan(Math.toRadians(62.5 / 2)) / 2)), fieldOfView(), 0.001);
		parameters.set("zoom-supported", "false");
		// Switching zoom off restores the unzoomed angle, although the zoom index is still 2.
		assertEquals(62.5f, fieldOfView(), 0.001f);
	}

	@Test
	public void unusableAnglesGiveTheDefaultFieldOfView()
	{
		// A reported horizontal angle of 90, and a missing angle, both fall back to 54 degrees.
		parameters.set("horizontal-view-angle", "90");
		assertEquals(54.0f, fieldOfView(), 0.0f);
		parameters.remove("horizontal-view-angle");
		assertEquals(54.0f, fieldOfView(), 0.0f);
	}
}
