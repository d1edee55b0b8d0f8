/*
 * Exercises reflection helpers that call a method by name only when the running API level allows
 * it, along with helpers that turn the camera picture to match the display and choose a focus
 * mode. A real WebSettings object is the reflection target, so each call's effect is read back
 * through its ordinary getter. Build.VERSION.SDK_INT is rewritten by reflection to act as an older
 * device and is restored afterwards.
 */
package com.evvivo.common.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evvivo.CameraFixture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** Calls by reflection behind the API level table, and the camera helpers. */
@RunWith(RobolectricTestRunner.class)
public class ApiCompatTest
{
	/**
	 * Created for each test instance, so a value set in one test does not carry into the next.
	 */
	private final WebSettings settings = new WebView(RuntimeEnvironment.getApplication()).getSettings();

	@After
	public void tearDown()
	{
		ShadowCamera.clearCameraInfo();
	}

	@Test
	public void callAndInvokeReachMethodsByReflection()
	{
		// invoke sets the flag, and call reads it back as a boxed Boolean.
		ApiCompat.invoke(settings, "setMediaPlaybackRequiresUserGesture", false);
		assertEquals(Boolean.FALSE, ApiCompat.call(settings, "getMediaPlaybackRequiresUserGesture"));
		// call looks the method up by the arguments' own classes, so a boolean parameter is not found
		assertNull(ApiCompat.call(settings, "setMediaPlaybackRequiresUserGesture", true));
		// The failed lookup left the value set by invoke untouched.
		assertFalse(settings.getMediaPlaybackRequiresUserGesture());
		// isGlassAvailable reports false in this environment.
		assertFalse(ApiCompat.isGlassAvailable());
	}

	@Test
	public void methodsOfTheTableAreNotCalledBelowTheirApiLevel()
	{
		int sdk = Build.VERSION.SDK_INT;
		// At level 16 the table keeps the setter from being called, so the WebView default of true
		// survives.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
		try
		{
			ApiCompat.invoke(settings, "setMediaPlaybackRequiresUserGesture", false);
			assertTrue(settings.getMediaPlaybackRequiresUserGesture());
		}
		finally
		{
			// Restored in finally, so a failed assertion cannot leave later tests running at level
			// 16.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void cameraDisplayOrientationAndFocusModeFollowTheDeviceAndTheCamera()
	{
		// Two cameras are installed: index 0 faces back and index 1 faces front.
		Camera.Parameters parameters = CameraFixture.install("100", Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Camera camera = Camera.open(0);
		ApiCompat.setCameraDisplayOrientation(activity, 0, camera);
		// At display rotation 0 the back camera needs a 90 degree turn.
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		// the front camera's picture is mirrored, so it turns the other way
		Camera front = Camera.open(1);
		ApiCompat.setCameraDisplayOrientation(activity, 1, front);
		assertEquals(270, shadowOf(front).getDisplayOrientation());
		front.release();
		// With the display turned to 270, the back camera's turn changes from 90 to 180, which
		// equals (90 - 270 + 360) mod 360.
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		ApiCompat.setCameraDisplayOrientation(activity, 0, camera);
		assertEquals(180, shadowOf(camera).getDisplayOrientation());

		// The fixture's camera offers continuous video focus, and that mode is taken when it is
		// supported.
		ApiCompat.setBestFocusMode(parameters);
		assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, parameters.getFocusMode());
		// With only auto focus supported, auto is chosen.
		shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
		ApiCompat.setBestFocusMode(parameters);
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
		// With only fixed focus supported, the mode stays at the previous auto, so the helper
		// leaves the mode unchanged when neither of those two modes is offered.
		shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_FIXED);
		ApiCompat.setBestFocusMode(parameters);
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
		camera.release();
	}
}
