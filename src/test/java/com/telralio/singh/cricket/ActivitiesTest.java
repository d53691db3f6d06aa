/*
 * Robolectric tests start SportsActivity and NativePlayerActivity through Launch.start with a
 * "strurl" extra. They check what the WebView loaded, the requested orientation, and whether the
 * loading dialog is still showing. The native stream tests run a local HttpServer whose pages form
 * a chain: a key page names a channel, the channel page holds a loadbalancer address and a play
 * path, and the balancer reply gives the host.
 */
package com.telralio.singh.cricket;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

	@Test
	public void sportsEmbeddedPlayerLoadsHtmlInPortraitWithDialogUntilPageFinished() throws Exception {
		// The "PORTRAITSCR" prefix is expected to be removed, so only the markup after it reaches
		// loadData.
		String html = "<h1>Live</h1><p>Score</p>";
		Activity activity = Launch.start(SportsActivity.class, "PORTRAITSCR" + html);
		ShadowWebView web = Launch.web(activity);
		assertEquals(html, web.getLastLoadData().data);
		assertEquals(SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertTrue((activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON) != 0);
		Dialog loader = ShadowDialog.getLatestDialog();
		assertTrue(loader.isShowing());
		// Calling the client's onPageFinished directly stands in for the page finishing, which is
		// expected to dismiss the dialog.
		web.getWebViewClient().onPageFinished(activity.findViewById(R.id.sportslayout), null);
		assertFalse(loader.isShowing());
	}

	@Test
	public void sportsFullScreenModeLoadsUrlWithoutMarkerNorFivInLandscape() throws Exception {
		// Worked example: besides dropping the "FULLSCRENMODE" prefix, every "fiv" is expected to
		// be removed, so "/fivplay/live.fiv?c=fiv2" becomes "/play/live.?c=2".
		Activity activity = Launch.start(SportsActivity.class, "FULLSCRENMODEhttp://127.0.0.1/fivplay/live.fiv?c=fiv2");
		assertEquals("http://127.0.0.1/play/live.?c=2", Launch.web(activity).getLastLoadedUrl());
		assertEquals(SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void nativeFastUrlIsLoadedAsItIs() throws Exception {
		// A URL containing "FASTURL" is expected to load unchanged, with no look-up and no dialog
		// left showing.
		String strurl = "http://127.0.0.1/live?FASTURL";
		assertEquals(strurl, Launch.web(Launch.start(NativePlayerActivity.class, strurl)).getLastLoadedUrl());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void nativeStreamLookUpLoadsBalancedHostAndPathOfKeyedChannel() throws Exception {
		// Port 0 lets the system pick a free port, which the next line reads back to build the
		// site address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String site = "http://127.0.0.1:" + server.getAddress().getPort();
		serve(server, "/key", "ch7");
		serve(server, "/ch7", "<script>var loadbalancer = \"" + site + "/lb\";</script>"
				+ "<script>function setupVideo() { play(\":8088/live/ch7.m3u8\"); }</script>");
		serve(server, "/lb", "name=stream.test");
		server.start();
		try {
			Intent intent = new Intent().putExtra("strurl", site + "/key," + site + "/channel_key");
			// This activity is destroyed straight after setup, while its look-up may still be
			// running.
			Activity gone = Robolectric.buildActivity(NativePlayerActivity.class, intent).setup().destroy().get();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			// Traced through the chain, the key page yields "ch7", the balancer reply yields host
			// "stream.test", and the play path ":8088/live/ch7.m3u8" is appended after it, giving
			// the expected URL.
			assertLookUp("http://stream.test:8088/live/ch7.m3u8", site);
			// This check runs only after the second look-up has finished, which gives the
			// destroyed activity's background work time to complete; it is expected to have loaded
			// nothing.
			assertNull(Launch.web(gone).getLastLoadedUrl());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void nativeUnreadableKeyPageEndsWithDialogGoneAndNothingLoaded() throws Exception {
		// Opening and then closing a socket leaves a local port with nothing listening, so every
		// request to it is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		assertLookUp(null, "http://127.0.0.1:" + closed.getLocalPort());
	}

	private static void assertLookUp(String expected, String site) throws Exception {
		Activity activity = Launch.start(NativePlayerActivity.class, site + "/key," + site + "/channel_key");
		assertEquals(expected, Launch.web(activity).getLastLoadedUrl());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private static void serve(HttpServer server, String path, String body) {
		server.createContext(path, exchange -> {
			// The bodies here are plain ASCII, so the character count sent as the content length
			// equals the number of bytes written.
			exchange.sendResponseHeaders(200, body.length());
			exchange.getResponseBody().write(body.getBytes());
			exchange.close();
		});
	}
}
