/*
 * Robolectric tests that drive MainActivity's web fragments by handing links, page events and load
 * errors straight to the shown WebView's client, then checking which fragment is visible and what
 * its WebView loaded last. Each test starts from a set-up activity whose main looper has been run
 * on by one second. The helper shown() picks the visible fragment, and follow() plays a link
 * through its client and idles again so queued switches take effect.
 */
package de.solbelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app's web pages in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest
{
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void start()
	{
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Runs work queued during setup before any test inspects the fragments or the loaded URL.
		idle();
	}

	private static void idle()
	{
		// Moves the paused main looper's clock on by one second and runs every task due by then,
		// delayed ones included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private WebFragment shown()
	{
		// Returns the first fragment that is not hidden, or null when all are; a visible fragment
		// that is not a WebFragment throws ClassCastException.
		for(Fragment fragment : activity.getSupportFragmentManager().getFragments())
		{
			if(!fragment.isHidden()) { return (WebFragment) fragment; }
		}
		return null;
	}

	private static WebView web(Fragment fragment)
	{
		return (WebView) fragment.getView().findViewById(R.id.webview);
	}

	private static WebViewClient client(Fragment fragment)
	{
		return shadowOf(web(fragment)).getWebViewClient();
	}

	/** A link in the shown page, as the WebView hands it to its client. */
	private boolean follow(String url)
	{
		// True means the app took the link as its own command; false leaves the WebView to load
		// it.
		boolean handled = client(shown()).shouldOverrideUrlLoading(web(shown()), url);
		idle();
		return handled;
	}

	@Test
	public void startShowsLoginPageAndSpinnerWhileItLoads()
	{
		WebFragment login = shown();
		assertTrue(login instanceof LoginFragment);
		String page = shadowOf(web(login)).getLastLoadedUrl();
		assertEquals("https://www.eventapp.example/pages/appLogin.php", page);

		View spinner = activity.findViewById(R.id.progress_spinner);
		// Robolectric's WebView loads nothing, so page start and finish are raised by hand.
		client(login).onPageStarted(web(login), page, null);
		idle();
		assertEquals(View.VISIBLE, spinner.getVisibility());
		client(login).onPageFinished(web(login), page);
		idle();
		assertEquals(View.GONE, spinner.getVisibility());
		assertEquals(web(login).getTitle(), activity.getTitle().toString());
	}

	@Test
	public void commandLinksSwitchFragmentsAndOpenTheAddressTheyCarry()
	{
		// An ordinary page link returns false, while the app.program command returns true and
		// switches fragments.
		assertFalse(follow("http://www.eventapp.example/pages/news.php"));
		assertTrue(follow("http://www.eventapp.example/pages/app.program"));
		WebFragment program = shown();
		assertTrue(program instanceof ProgramFragment);
		assertEquals("https://www.eventapp.example/pages/appProgram.php", shadowOf(web(program)).getLastLoadedUrl());
		client(program).onPageFinished(web(program), shadowOf(web(program)).getLastLoadedUrl());
		assertEquals(program.GetTitle(), activity.getTitle().toString());

		assertTrue(follow("app.web/http%3A//www.eventapp.example/news.php"));
		assertTrue(shown() instanceof SolbelixFragment);
		assertEquals("http://www.eventapp.example/news.php", shadowOf(web(shown())).getLastLoadedUrl());

		// a fragment shown before opens the address it is given
		assertTrue(follow("app.program/http%3A//www.eventapp.example/pages/day2.php"));
		assertTrue(shown() == program);
		assertEquals("http://www.eventapp.example/pages/day2.php", shadowOf(web(program)).getLastLoadedUrl());

		// the app left before the delayed switch runs: the switch is shown on return
		client(program).shouldOverrideUrlLoading(web(program), "app.speaker");
		controller.pause().stop();
		idle();
		controller.restart().resume();
		assertTrue(shown() instanceof SpeakerFragment);
	}

	@Test
	public void backGoesToThePreviousFragmentAndEndsTheAppAtARoot()
	{
		// Speaker, then my: back runs my to speaker to login, one step per press.
		follow("app.speaker");
		follow("app.my");
		activity.onBackPressed();
		idle();
		assertTrue(shown() instanceof SpeakerFragment);
		activity.onBackPressed();
		idle();
		assertTrue(shown() instanceof LoginFragment);
		assertFalse(activity.isFinishing());

		// the menu keeps no previous fragment either: back there ends every activity of the app
		follow("app.menu");
		assertTrue(MarkerInfoActivity.SetMarkerID("booth_7"));
		// A second activity of the app, so the test can see that back at the menu finishes it too.
		MarkerInfoActivity other = Robolectric.buildActivity(MarkerInfoActivity.class).setup().get();
		activity.onBackPressed();
		idle();
		assertTrue(activity.isFinishing());
		assertTrue(other.isFinishing());
	}

	@Test
	public void failedPageShowsTheLocalNoConnectionPageAndReloadsThePageLeftFrom()
	{
		WebFragment login = shown();
		// ERROR_HOST_LOOKUP with the four-argument callback plays a failed name lookup for the
		// login page.
		client(login).onReceivedError(web(login), WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://www.eventapp.example/pages/appLogin.php");
		idle();
		WebFragment noweb = shown();
		assertTrue(noweb instanceof NoInternetFragment);
		assertEquals("file:///android_asset/noweb.html", shadowOf(web(noweb)).getLastLoadedUrl());

		// its "try again" link, as the WebView resolves it against the local page
		assertTrue(follow("file:///android_asset/app.login"));
		assertTrue(shown() == login);
		// One reload shows the login fragment is shown again and reloads its page rather than
		// loading a new one.
		assertEquals(1, shadowOf(web(login)).getReloadInvocations());
	}

	@Test
	public void navButtonsMoveThroughThePageHistoryUnlessTheFragmentHidesThem() throws Exception
	{
		WebFragment login = shown();
		assertEquals(View.VISIBLE, login.getView().findViewById(R.id.nav_buttons).getVisibility());
		// After two pushes the current entry is b; back moves to a and forward returns to b.
		shadowOf(web(login)).pushEntryToHistory("http://www.eventapp.example/pages/a.php");
		shadowOf(web(login)).pushEntryToHistory("http://www.eventapp.example/pages/b.php");
		login.getView().findViewById(R.id.nav_back).performClick();
		assertEquals("http://www.eventapp.example/pages/a.php", web(login).getOriginalUrl());
		login.getView().findViewById(R.id.nav_forward).performClick();
		assertEquals("http://www.eventapp.example/pages/b.php", web(login).getOriginalUrl());

		follow("app.web");
		assertEquals(View.GONE, shown().getView().findViewById(R.id.nav_buttons).getVisibility());
	}
}
