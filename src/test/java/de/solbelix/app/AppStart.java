/*
 * Launches the app through the package manager's launch intent and marks the main page as loaded.
 * It prints the launcher activity, the title, the shown fragment and the page address, then draws
 * the whole window into a bitmap and saves it as a PNG. Native graphics mode makes the drawing
 * produce real pixels.
 */
package de.solbelix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone's launcher would, prints what the screen holds and writes a
 * screenshot to target/start.png. Not a test: run it with mvn -B test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		// The launch intent names the launcher activity, which is then loaded by name and must be
		// a MainActivity subclass.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("de.solbelix.app");
		Class<?> launcher = Class.forName(launch.getComponent().getClassName());
		MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher.asSubclass(MainActivity.class), launch).setup().get();
		// One second of main looper time lets posted startup work run before the views are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		WebView web_view = (WebView) activity.findViewById(R.id.webview);
		// The WebView here loads nothing: report the page as loaded, as the browser would.
		String page = shadowOf(web_view).getLastLoadedUrl();
		// Both callbacks receive the URL the WebView was last asked to load, so the app's page
		// handling runs as if that page had arrived.
		shadowOf(web_view).getWebViewClient().onPageStarted(web_view, page, null);
		shadowOf(web_view).getWebViewClient().onPageFinished(web_view, page);
		// Idles again so that work posted when the page finishes runs before anything is printed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		System.out.println("launcher activity: " + launcher.getName());
		System.out.println("title: " + activity.getTitle());
		System.out.println("fragment shown: " + activity.getSupportFragmentManager().findFragmentById(R.id.fragments).getClass().getSimpleName());
		System.out.println("page loaded: " + page);

		View root = activity.getWindow().getDecorView();
		// Sized from the decor view, which setup has already laid out.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// The path is relative to the working directory, and the target folder must already exist.
		try(OutputStream out = new FileOutputStream("target/start.png"))
		{
			// PNG is lossless, so the quality value of 100 does not change the output.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/start.png");
	}
}
