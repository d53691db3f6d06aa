/*
 * Starts an activity with a "strurl" extra under Robolectric and waits for its stream look-up to
 * settle, giving the tests a shared launcher and a WebView accessor. Run on its own, the launch
 * test takes the activity's simple class name and the URL from system properties and prints the
 * outcome.
 */
package com.telralio.singh.cricket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The start: does the host's part for the activity named by -Dactivity with -Dstrurl, and prints what it loaded. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	static Activity start(Class<? extends Activity> type, String strurl) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("strurl", strurl);
		// setup() runs create, start and resume before the wait begins, so the dialog and WebView
		// already exist.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		ShadowWebView web = web(activity);
		// the stream look-up runs on background threads: wait until it dismisses the dialog or something loads
		for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().isShowing()
				&& web.getLastLoadedUrl() == null && web.getLastLoadData() == null; i++) {
			// The wait is capped at 200 rounds of 50 ms, about ten seconds. It ends early once the
			// dialog is dismissed or a URL or data has loaded.
			Thread.sleep(50);
			// Idling the main looper runs callbacks that the background threads posted to it, so
			// their results reach the WebView and the dialog.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	static ShadowWebView web(Activity activity) {
		// Both activities are expected to keep their WebView under R.id.sportslayout, so one
		// accessor serves either.
		return shadowOf((WebView) activity.findViewById(R.id.sportslayout));
	}

	@Test
	public void launch() throws Exception {
		// The class name is resolved inside this test's own package, so -Dactivity takes a simple
		// name such as SportsActivity.
		Activity activity = start(Class.forName(getClass().getPackageName() + "." + System.getProperty("activity"))
				.asSubclass(Activity.class), System.getProperty("strurl"));
		ShadowWebView web = web(activity);
		if (web.getWebViewClient() != null) // as a real WebView reports its page finished
			web.getWebViewClient().onPageFinished(activity.findViewById(R.id.sportslayout), null);
		System.out.println("orientation: " + activity.getRequestedOrientation() + " (0 landscape, 1 portrait)");
		System.out.println("loaded: " + (web.getLastLoadData() != null ? web.getLastLoadData().data : web.getLastLoadedUrl()));
		System.out.println("dialog showing: " + ShadowDialog.getLatestDialog().isShowing());
	}
}
