/*
 * Checks three behaviours of the camera layer under Robolectric's shadow camera: picking a preview
 * size from a list, mapping a zoom level to an index in the supported zoom ratios, and cancelling
 * an open that was posted from another thread. CameraFixture.install registers the shadow cameras
 * with the given zoom ratios and returns their parameters, so each test reads the chosen zoom
 * straight from that object. tearDown clears the registered camera info so no test sees another's
 * cameras.
 */
package com.evvivo.common.camera.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import com.evvivo.CameraFixture;
import com.evvivo.common.plugins.internal.PluginManagerInternal;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/** The camera's rules: the preview size and the zoom ratio it picks, and when it opens. */
@RunWith(RobolectricTestRunner.class)
public class BaseCameraTest
{
	@After
	public void tearDown()
	{
		ShadowCamera.clearCameraInfo();
	}

	/**
	 * For 640x480 the exact size wins wherever it sits in the list. Low is 120 off in height and
	 * wide is 80 off in width, so wide is closer. SameDistance is also 80 off in width, and the
	 * tie keeps wide because it is listed first. An empty or null list gives null.
	 */
	@Test
	public void findClosestPreviewSizePrefersAnExactMatchThenTheSmallestDistance()
	{
		CameraFixture.install("100", Camera.CameraInfo.CAMERA_FACING_BACK);
		Camera camera = Camera.open(0);
		Camera.Size wide = camera.new Size(720, 480);
		Camera.Size low = camera.new Size(640, 360);
		Camera.Size exact = camera.new Size(640, 480);
		Camera.Size sameDistance = camera.new Size(560, 480);

		assertSame(exact, BaseCamera.findClosestPreviewSize(Arrays.asList(wide, exact, low), 640, 480));
		assertSame(wide, BaseCamera.findClosestPreviewSize(Arrays.asList(low, wide), 640, 480));
		assertSame(wide, BaseCamera.findClosestPreviewSize(Arrays.asList(wide, sameDistance), 640, 480));
		assertNull(BaseCamera.findClosestPreviewSize(Collections.<Camera.Size>emptyList(), 640, 480));
		assertNull(BaseCamera.findClosestPreviewSize(null, 640, 480));
		camera.release();
	}

	@Test
	public void setZoomPicksTheSupportedRatioClosestToTheLevel()
	{
		// The ratios are in hundredths, so the supported zooms are 1.0, 1.5 and 2.0, at indexes 0
		// to 2.
		Camera.Parameters parameters = CameraFixture.install("100,150,200", Camera.CameraInfo.CAMERA_FACING_BACK);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CameraPreviewAR camera = new CameraPreviewAR(activity, activity, null, new PluginManagerInternal());
		camera.start();

		// Each level goes to the nearest ratio. 1.2 is 0.2 from 1.0 and 0.3 from 1.5, giving 0;
		// 1.3 gives 1; 1.8 gives 2. 3.0 lies above every ratio and takes the largest, index 2, and
		// 0.5 takes the smallest, index 0.
		float[] levels = {1.2f, 1.3f, 1.8f, 3.0f, 0.5f};
		int[] expected = {0, 1, 2, 2, 0};
		for(int i = 0; i < levels.length; i++)
		{
			camera.setZoom(levels[i]);
			assertEquals("level " + levels[i], expected[i], parameters.getZoom());
		}

		// a camera without zoom reports no ratios
		parameters.set("zoom-supported", "false");
		parameters.remove("zoom-ratios");
		// Once zoom is switched off and no ratios remain, both the current and the maximum level
		// fall back to 1.0.
		assertEquals(1.0f, camera.getCurrentZoomLevel(), 0.0f);
		camera.applyParameters(parameters);
		assertEquals(1.0f, camera.getMaxZoomLevel(), 0.0f);
		camera.stop();
	}

	@Test
	public void aStopBeforeThePostedOpenCancelsOnlyThatOpen() throws Exception
	{
		CameraFixture.install("100", Camera.CameraInfo.CAMERA_FACING_BACK);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CameraPreviewAR camera = new CameraPreviewAR(activity, activity, null, new PluginManagerInternal());
		// start runs on a thread other than the main one, so the open is posted to the main looper
		// rather than run at once. join makes sure the post has happened before stop is called.
		Thread start = new Thread(camera::start);
		start.start();
		start.join();
		camera.stop();
		// The posted open only runs after stop, and it must leave no camera open.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(camera.activeCamera);

		// Called on the test's main thread, start opens the camera without the looper being idled,
		// so the earlier stop cancelled only the one posted open.
		camera.start();
		assertNotNull(camera.activeCamera);
		camera.stop();
	}
}
