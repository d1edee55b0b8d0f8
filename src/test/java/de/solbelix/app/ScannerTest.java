/*
 * Tests the marker scanner activity and the marker info activity through Robolectric activity
 * controllers. openScanner grants the camera permission and installs a shadow camera with the
 * given zoom ratios. It then builds the scanner and reaches into its SDK by reflection for the
 * active camera and the GL renderer, whose surface it creates by hand so that drawing can run.
 * Small helpers read the scanner's private views and send touches to the AR view. Auto zoom runs
 * on the wall clock, so awaitZoom alternates real sleeps with looper idling. One test runs a local
 * event site so marker pictures and pages can load.
 */
package de.solbelix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.evvivo.CameraFixture;
import com.evvivo.EvvivoSDK;

import eventsite.EventSite;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** The marker scanner and the marker info screen. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest
{
	/**
	 * Used both to grant the permission and to compare against what the scanner requested.
	 */
	private static final String[] CAMERA = {Manifest.permission.CAMERA};

	private ActivityController<ARFragmentNative> controller;
	private ARFragmentNative scanner;
	private Camera camera;
	private GLSurfaceView.Renderer renderer;

	@After
	public void tearDown()
	{
		// Tests that never open the scanner leave controller null, and a scanner that is already
		// destroyed must not be driven through its lifecycle again.
		if((controller != null) && !scanner.isDestroyed()) { controller.pause().stop().destroy(); }
		ShadowCamera.clearCameraInfo();
	}

	private static void idle(long millis)
	{
		// Advances the main looper's clock by the given time, running any tasks that fall due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Opens the scanner with the camera permission granted, and gives its view a GL surface. */
	private void openScanner(String zoomRatios)
	{
		// Granted before the activity is built, since without it the scanner finishes at once.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
		CameraFixture.install(zoomRatios, Camera.CameraInfo.CAMERA_FACING_BACK);
		controller = Robolectric.buildActivity(ARFragmentNative.class).setup();
		scanner = controller.get();
		EvvivoSDK sdk = ReflectionHelpers.getField(scanner, "_evvivoSDK");
		camera = CameraFixture.activeCamera(sdk);
		// The renderer is called directly at 480x800, because no GL thread runs here.
		renderer = CameraFixture.renderer(arView());
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 800);
	}

	private View arView()
	{
		return ReflectionHelpers.getField(ReflectionHelpers.getField(scanner, "_evvivoSDK"), "glSurfaceView");
	}

	private View spinner()
	{
		return ReflectionHelpers.getField(scanner, "progress_bar");
	}

	private CharSequence hint()
	{
		return ((TextView) ReflectionHelpers.getField(scanner, "usage_text_view")).getText();
	}

	private void touch(int action, float x, float y)
	{
		// The event has down time and event time 0 and no modifier state; x and y are in the
		// view's pixels.
		arView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** The auto zoom runs on the wall clock: lets it run until the camera's zoom index is reached. */
	private int awaitZoom(int index) throws InterruptedException
	{
		// At most 500 rounds of a 10 ms sleep plus 10 ms of looper time, about five seconds. The
		// zoom reached is returned even if it missed the target, so the caller's assertion reports
		// the actual index.
		for(int t = 0; (t < 500) && (camera.getParameters().getZoom() != index); t++)
		{
			Thread.sleep(10);
			idle(10);
		}
		return camera.getParameters().getZoom();
	}

	@Test
	public void markerCommandOpensTheScannerOnceTheCameraPermissionIsGranted()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// One second lets the login fragment load before its WebView is used.
		idle(1000);
		Fragment login = main.getSupportFragmentManager().findFragmentById(R.id.fragments);
		WebView web = (WebView) login.getView().findViewById(R.id.webview);
		// The app intercepts the marker command address and starts the scanner instead of loading
		// the page.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.eventapp.example/pages/app.marker"));
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ARFragmentNative.class.getName(), open.getComponent().getClassName());

		// without the permission the scanner asks for it through the calling activity and closes
		ARFragmentNative refused = Robolectric.buildActivity(ARFragmentNative.class, open).create().get();
		assertTrue(refused.isFinishing());
		// The request goes out through the main activity, which is why the main activity's shadow
		// records it.
		assertArrayEquals(CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions);
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());

		// A denied result starts nothing; a granted one starts the scanner again.
		main.onRequestPermissionsResult(0, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
		assertNull(shadowOf(main).getNextStartedActivity());
		main.onRequestPermissionsResult(0, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(ARFragmentNative.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void scannerShowsTheSpinnerUntilTheTargetsLoadAndTheHintOnceTheCameraZooms()
	{
		// Ratios of 1.0, 1.5 and 2.0 mean zoom is supported, so the hint is shown.
		openScanner("100,150,200");
		assertTrue(shadowOf(camera).isPreviewing());
		assertTrue(hint().toString().startsWith("Touch and hold to auto-zoom"));
		// The spinner stays visible until the targets load, which happens within one second of
		// looper time.
		assertEquals(View.VISIBLE, spinner().getVisibility());
		idle(1000);
		assertEquals(View.GONE, spinner().getVisibility());
	}

	@Test
	public void cameraWithoutZoomShowsNoHint()
	{
		// With the single ratio 1.0 the camera cannot zoom, so the hint is empty.
		openScanner("100");
		assertEquals("", hint().toString());
	}

	@Test
	public void touchAndHoldZoomsInReleaseZoomsOutSlideZoomsByHandAndPauseResets() throws Exception
	{
		openScanner("100,150,200");
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		// Holding zooms in on the wall clock. Any index above 0 passes, since the zoom may not
		// reach 2 within the wait.
		assertTrue(awaitZoom(2) > 0);
		touch(MotionEvent.ACTION_UP, 100, 100);
		// Releasing zooms back out to index 0.
		assertEquals(0, awaitZoom(0));

		touch(MotionEvent.ACTION_DOWN, 100, 100);
		// Sliding 50 and then 150 pixels to the right sets the zoom by hand, and index 2 is
		// reached at once, without waiting.
		touch(MotionEvent.ACTION_MOVE, 150, 100);
		touch(MotionEvent.ACTION_MOVE, 250, 100);
		assertEquals(2, camera.getParameters().getZoom());
		// Pausing the scanner resets the zoom to 0.
		controller.pause();
		assertEquals(0, camera.getParameters().getZoom());
	}

	@Test
	public void recognisedMarkersAreDrawnWithTheirPictureAndOpenTheirInfoScreen() throws Exception
	{
		// A local event site serves the pictures and pages and is closed when the test ends.
		try(EventSite site = EventSite.start())
		{
			openScanner("100,150,200");
			// Lets the targets load before any frame is delivered.
			idle(1000);
			// a name SetMarkerID refuses opens nothing
			scanner.onTargetRecognized(null, "marker");
			// After two seconds of looper time, the refused name has still opened nothing.
			idle(2000);
			assertNull(shadowOf(scanner).getNextStartedActivity());

			// The render extension and its marker are read by reflection to follow the picture
			// loading.
			Object extension = ReflectionHelpers.getField(scanner, "_renderExtension");
			Object marker = ReflectionHelpers.getField(extension, "marker");

			CameraFixture.deliverFrame(camera, "marker_1");
			AsyncTask<?, ?, ?> picture = ReflectionHelpers.getField(marker, "texture");
			// get blocks until the picture task finishes.
			assertNotNull(picture.get());
			renderer.onDrawFrame(null);
			// Drawing a frame after the picture has arrived builds its GL program, so the handle
			// is no longer -1.
			assertTrue((int) ReflectionHelpers.getField(marker, "program_tex") != -1);

			// lost, then a second marker within the same session
			CameraFixture.deliverFrame(camera, "");
			// An empty frame loses the marker and clears the recognised target.
			assertNull(ReflectionHelpers.getField(extension, "_currentlyRecognizedTarget"));
			CameraFixture.deliverFrame(camera, "marker_2");
			AsyncTask<?, ?, ?> second = ReflectionHelpers.getField(marker, "texture");
			// A new marker in the same session starts a new picture task, which must also
			// complete.
			assertNotNull(second.get());
			assertNotNull(ReflectionHelpers.getField(extension, "_currentlyRecognizedTarget"));

			// The info screen opens after more than 1400 ms of looper time, and no later than 1600
			// ms.
			idle(1400);
			assertNull(shadowOf(scanner).getNextStartedActivity());
			idle(200);
			assertEquals(MarkerInfoActivity.class.getName(), shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void setMarkerIdAcceptsOnlyKeyValueNamesAndKeepsTheLastAccepted()
	{
		// The name must be a key, one underscore and a non-empty value. Null, empty, no
		// underscore, a trailing underscore and two underscores are all refused.
		assertTrue(MarkerInfoActivity.SetMarkerID("marker_2"));
		assertFalse(MarkerInfoActivity.SetMarkerID(null));
		assertFalse(MarkerInfoActivity.SetMarkerID(""));
		assertFalse(MarkerInfoActivity.SetMarkerID("marker"));
		assertFalse(MarkerInfoActivity.SetMarkerID("marker_"));
		assertFalse(MarkerInfoActivity.SetMarkerID("a_b_c"));

		// The info screen loads the page for the last accepted name, marker 2, because every later
		// call was refused.
		ActivityController<MarkerInfoActivity> info = Robolectric.buildActivity(MarkerInfoActivity.class).setup();
		WebView web = (WebView) info.get().findViewById(R.id.webview);
		assertEquals("https://www.eventapp.example/pages/appMarker.php?marker=2", shadowOf(web).getLastLoadedUrl());
		// Back closes the info screen.
		info.get().onBackPressed();
		assertTrue(info.get().isFinishing());
	}

	@Test
	public void backLeavesTheScannerForTheMainActivityItCameFrom() throws Exception
	{
		openScanner("100,150,200");
		// Back starts the main activity with CLEAR_TOP rather than just finishing the scanner.
		scanner.onBackPressed();
		Intent back = shadowOf(scanner).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		ActivityInfo main = scanner.getPackageManager().getActivityInfo(new ComponentName(scanner, MainActivity.class), 0);
		// Because the main activity is declared singleTop, CLEAR_TOP reuses the instance the
		// scanner came from instead of creating a new one.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, main.launchMode);
	}
}
