/*
 * Runs the 2D client tracker inside a full SDK instance whose camera is a shadow camera. Frames
 * are fed through CameraFixture.deliverFrame, where each frame is a string naming the markers in
 * view. A single listener records each event as a short string in order, so the tests compare the
 * whole event sequence. setUp creates, starts and resumes the SDK before fetching its active
 * camera; tearDown pauses and destroys it, closes the render loop gate and clears the camera info.
 */
package com.evvivo.tracker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.hardware.Camera;

import com.evvivo.CameraFixture;
import com.evvivo.EvvivoSDK;
import com.evvivo.EvvivoSDKStartupConfiguration;
import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.rendering.internal.RenderLoopGate;
import com.evvivo.common.tracking.RecognizedTarget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/** The 2D client tracker, fed by the camera's frames. */
@RunWith(RobolectricTestRunner.class)
public class ClientTrackerTest
{
	/**
	 * Ordered log of listener events; quality updates are not recorded.
	 */
	private final List<String> events = new ArrayList<>();
	private final ClientTrackerEventListener listener = new ClientTrackerEventListener()
	{
		@Override
		public void onTargetRecognized(Tracker tracker, String targetName) { events.add("recognized " + targetName); }
		@Override
		public void onTargetLost(Tracker tracker, String targetName) { events.add("lost " + targetName); }
		@Override
		public void onTracking(Tracker tracker, RecognizedTarget recognizedTarget) { events.add("tracking " + recognizedTarget.getName()); }
		@Override
		public void onExtendedTrackingQualityUpdate(Tracker tracker, String targetName, int oldTrackingQuality, int newTrackingQuality) { }
		@Override
		public void onErrorLoading(ClientTracker clientTracker, String errorMessage) { events.add("error"); }
		@Override
		public void onTrackerFinishedLoading(ClientTracker clientTracker, String trackerFilePath) { events.add("loaded " + trackerFilePath); }
	};
	private EvvivoSDK sdk;
	private Camera camera;

	@Before
	public void setUp()
	{
		CameraFixture.install("100", Camera.CameraInfo.CAMERA_FACING_BACK);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		sdk = new EvvivoSDK(activity);
		// Back camera with continuous focus.
		sdk.onCreate(activity, activity, new EvvivoSDKStartupConfiguration("", CameraSettings.CameraPosition.BACK, CameraSettings.CameraFocusMode.CONTINUOUS));
		sdk.onResume();
		// Read after onResume; this is the camera the tests feed frames to.
		camera = CameraFixture.activeCamera(sdk);
	}

	@After
	public void tearDown()
	{
		sdk.onPause();
		sdk.onDestroy();
		RenderLoopGate.INSTANCE.close();
		ShadowCamera.clearCameraInfo();
	}

	@Test
	public void trackerLoadsItsTargetsAndReportsThemRecognisedTrackedAndLost()
	{
		ClientTracker tracker = sdk.getTrackerManager().create2dClientTracker("file:///android_asset/tracker.wtc");
		// Delivered before the listener is registered, yet the expected log starts with the load
		// event.
		CameraFixture.deliverFrame(camera, "marker_3");
		tracker.registerTrackerEventListener(listener);
		CameraFixture.deliverFrame(camera, "marker_3");
		// A second marker in the same frame is recognised and tracked, and marker_3 is tracked
		// again after it.
		CameraFixture.deliverFrame(camera, "marker_3 marker_1");
		// marker_9 adds no recognition. Both earlier markers are reported lost, in an order the
		// test does not fix, hence the set comparison.
		CameraFixture.deliverFrame(camera, "marker_9");
		assertEquals(Arrays.asList("loaded file:///android_asset/tracker.wtc",
			"recognized marker_3", "tracking marker_3",
			"recognized marker_1", "tracking marker_1", "tracking marker_3"), events.subList(0, 6));
		assertEquals(new HashSet<>(Arrays.asList("lost marker_1", "lost marker_3")), new HashSet<>(events.subList(6, events.size())));
	}

	@Test
	public void missingCollectionReportsAnErrorAndRecognisesNothing()
	{
		// Loading a collection that does not exist reports only an error, and the frame that
		// follows yields no recognition.
		sdk.getTrackerManager().create2dClientTracker("file:///android_asset/missing.wtc").registerTrackerEventListener(listener);
		CameraFixture.deliverFrame(camera, "marker_1");
		assertEquals(Arrays.asList("error"), events);
	}
}
