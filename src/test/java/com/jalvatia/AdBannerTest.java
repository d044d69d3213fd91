/*
 * Tests the ad library behind the main screen's banner against an AppHarness.Server. It checks the
 * banner request and where the banner appears, how the switching reply sets the display interval,
 * duration and AdMob fallback, and the failure callbacks. It also checks that a detached banner
 * view stops its timers, the orientation and ID fallbacks in PBConnectCore, and action reporting
 * and release. Several tests read or set static fields of PBDisplayAd and PBConnectCore, so setUp
 * resets the singleton and the AdMob switch, and tests that change sInterval or sDuration restore
 * them.
 */
package com.jalvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calvetec.optimization.specialist.app.AppHarness;
import com.calvetec.optimization.specialist.app.BatteryOptimizationSpecialistActivity;
import com.calvetec.optimization.specialist.app.R;
import com.google.ads.AdView;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {
	AppHarness.Server server;

	@Before
	public void setUp() throws Exception {
		server = new AppHarness.Server();
		// A fresh SDK for each start, as in a new process.
		Field instance = PBConnect.class.getDeclaredField("jalvatiaConnectInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// The AdMob switch is static and would otherwise carry over from a test that turned it on.
		PBDisplayAd.sSwitchAdMob = 0;
	}

	@After
	public void tearDown() {
		server.close();
	}

	/**
	 * Builds a switching reply with the interval and duration in seconds under JalvaTia and the
	 * AdMob switch under other-sdks, with InMobi always 0.
	 */
	private static String switching(int interval, int duration, int adMob) {
		return "{\"JalvaTia\":{\"Impress-Interval\":" + interval + ",\"Impress-Duration\":" + duration
				+ "},\"other-sdks\":{\"AdMob\":" + adMob + ",\"InMobi\":0}}";
	}

	private static View banner(BatteryOptimizationSpecialistActivity main) throws InterruptedException {
		// Waits for the library to add its view to main_ad and returns that view's first child,
		// the banner itself.
		ViewGroup ad = (ViewGroup) main.findViewById(R.id.main_ad);
		AppHarness.idleUntil(() -> ad.getChildCount() > 0);
		return ((ViewGroup) ad.getChildAt(0)).getChildAt(0);
	}

	@Test
	public void bannerIsFetchedAndShownInMainAd() throws Exception {
		server.answer("display_ad", "<html><body>banner</body></html>");
		BatteryOptimizationSpecialistActivity main = AppHarness.launch();
		assertTrue(banner(main) instanceof WebView);

		String request = server.request("display_ad").toString();
		// Each check passes the request as the message, so a failure shows what was actually sent.
		assertTrue(request, request.contains("size=320x50"));
		assertTrue(request, request.contains("app_id=YOUR_JALVATIA_APP_ID"));
		assertTrue(request, request.contains("app_version=1.0"));
		assertTrue(request, request.contains("device_name=" + Build.MODEL));
		assertTrue(request, request.contains("os_version=" + Build.VERSION.RELEASE));
		// The udid parameter must be present and non-empty.
		assertTrue(request, request.matches(".*udid=[^&]+.*"));
	}

	@Test
	public void switchingSetsIntervalAndDurationWithinRangeElseDefault() throws Exception {
		server.answer("switching", switching(60, 10, 0));
		AppHarness.launch();
		// The reply's seconds are stored as milliseconds: 60 becomes 60000 and 10 becomes 10000.
		AppHarness.idleUntil(() -> PBDisplayAd.sInterval == 60000 && PBDisplayAd.sDuration == 10000);
		assertEquals(60000, PBDisplayAd.sInterval);
		assertEquals(10000, PBDisplayAd.sDuration);

		// Running tearDown and setUp by hand gives the second launch a new server and a new
		// singleton.
		tearDown();
		setUp();
		server.answer("switching", switching(301, 4, 0));
		AppHarness.launch();
		// Both values must move away from the first run's values before they are checked.
		AppHarness.idleUntil(() -> PBDisplayAd.sInterval != 60000 && PBDisplayAd.sDuration != 10000);
		assertEquals(75000, PBDisplayAd.sInterval);
		// An interval of 301 s and a duration of 4 s are both rejected, which leaves the defaults
		// of 75 s and 15 s.
		assertEquals(15000, PBDisplayAd.sDuration);
	}

	@Test
	public void noAdAnswerShowsTheOtherNetworksBannerWhenSwitchedOn() throws Exception {
		server.answer("switching", switching(60, 10, 1));
		BatteryOptimizationSpecialistActivity main = AppHarness.launch();
		// The start's own banner request has had its answer (none) before the no-ad answer is set.
		AppHarness.idleUntil(() -> PBDisplayAd.sSwitchAdMob == 1 && server.request("display_ad") != null);
		// An answer of 0 means no ad; with the AdMob switch on, this retrying request falls back
		// to an AdView.
		server.answer("display_ad", "0");
		PBConnect.getPBConnectInstance().getDisplayAd(PBDisplayAdSize.PB_AD_BANNERSIZE_320X50, true, main);
		assertTrue(banner(main) instanceof AdView);
	}

	@Test
	public void noAnswerWithoutRetryTellsTheNotifierItFailed() throws Exception {
		AppHarness.launch();
		// A thread-safe list, because the notifier may be called from a worker thread; a call made
		// off the main thread tags its message, which fails the assertion below.
		List<String> failures = new CopyOnWriteArrayList<String>();
		PBConnect.getPBConnectInstance().getDisplayAd(PBDisplayAdSize.PB_AD_BANNERSIZE_320X50, false,
				new PBDisplayAdNotifier() {
					public void getDisplayAdResponse(View view) {
					}

					public void getDisplayAdResponseFailed(String error) {
						failures.add(error + (Looper.getMainLooper().isCurrentThread() ? "" : " off the main thread"));
					}

					public void getDisplayAdHide() {
					}

					public void getDisplayAdUpdate() {
					}
				});
		AppHarness.idleUntil(() -> !failures.isEmpty());
		// With no display_ad answer and no retry, exactly one failure arrives, and it arrives on
		// the main thread.
		assertEquals("[Network error.]", failures.toString());
		assertFalse(server.requests.isEmpty());
	}

	/**
	 * Counts the display_ad requests logged by the current server.
	 */
	private int adRequests() {
		int count = 0;
		for (URI request : server.requests)
			if (request.toString().contains("display_ad"))
				count++;
		return count;
	}

	@Test
	public void detachedBannerStartsNoMoreTimers() throws Exception {
		server.answer("display_ad", "<html><body>banner</body></html>");
		int duration = PBDisplayAd.sDuration, interval = PBDisplayAd.sInterval;
		// A 300 ms display duration lets the test wait out three of them in 900 ms.
		PBDisplayAd.sDuration = 300;
		try {
			BatteryOptimizationSpecialistActivity main = AppHarness.launch();
			banner(main);
			ViewGroup ad = (ViewGroup) main.findViewById(R.id.main_ad);
			PBDisplayAdView view = (PBDisplayAdView) ad.getChildAt(0);
			// Detaching the view from main_ad must cancel its pending timers.
			ad.removeAllViews();
			// Its display-duration timer went with it: nothing takes the banner down later.
			Thread.sleep(900);
			AppHarness.idle();
			// The banner is still inside the detached view, so no duration timer removed it.
			assertEquals(1, view.getChildCount());

			// A request that fails after the detach schedules no retry.
			tearDown();
			// A new server with no answers, so the next banner request fails.
			server = new AppHarness.Server();
			PBDisplayAd.sInterval = 50;
			// Runs one interval tick by hand on the detached view. With a 50 ms interval, 500 ms
			// would allow about ten retries, yet only this tick's own request may reach the
			// server.
			view.new IntervalTask().run();
			Thread.sleep(500);
			assertEquals(1, adRequests());
		} finally {
			PBDisplayAd.sDuration = duration;
			PBDisplayAd.sInterval = interval;
		}
	}

	@Test
	public void fullScreenAdParamsGiveTheScreenOrientation() throws Exception {
		AppHarness.launch();
		// Portrait gives orientation=vertical; after the qualifiers switch to landscape, the same
		// call gives horizontal.
		assertTrue(PBConnectCore.getFullScreenADParams().endsWith("&orientation=vertical"));
		RuntimeEnvironment.setQualifiers("+land");
		assertTrue(PBConnectCore.getFullScreenADParams().endsWith("&orientation=horizontal"));
	}

	@Test
	public void missingDeviceAndUserIdsFallBack() throws Exception {
		BatteryOptimizationSpecialistActivity main = AppHarness.launch();
		// Without the phone-state permission the serial or a generated ID stands in.
		shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		// Rerunning the connect request without phone-state permission must still produce a device
		// ID.
		PBConnectCore.requestPBConnect(main, "YOUR_JALVATIA_APP_ID");
		assertNotNull(PBConnectCore.getDeviceID());

		// A cleared user ID takes the device ID at the next start.
		PBConnectCore.setUserID(null);
		PBConnectCore.requestPBConnect(main, "YOUR_JALVATIA_APP_ID");
		// After that restart, the user ID equals the device ID.
		assertEquals(PBConnectCore.getDeviceID(), PBConnectCore.getUserID());
	}

	@Test
	public void actionCompleteSendsTheActionAsTheOnlyAppIdAndReleaseStopsCallsSafely() throws Exception {
		AppHarness.launch();
		PBConnectCore.getInstance().actionComplete("action-1");
		AppHarness.idleUntil(() -> server.request("verifier=") != null);
		String query = server.request("verifier=").getRawQuery();
		// The action ID must lead the query as app_id, and app_id= must appear only once: split
		// with limit -1 keeps empty trailing parts, so the number of pieces minus one is the
		// count.
		assertTrue(query, query.startsWith("app_id=action-1&"));
		assertEquals(query, 1, query.split("app_id=", -1).length - 1);

		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Background threads that throw after release reach the default handler, and collecting
		// them here turns such a crash into a failed assertion; the finally block restores the
		// previous handler.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			PBConnectCore.getInstance().release();
			PBConnectCore.setUserID("user-1");
			// Waits until setUserID has logged, then gives its background work 300 ms more to
			// throw before the check.
			AppHarness.idleUntil(() -> !ShadowLog.getLogsForTag(PBConnectCore.JALVATIA_CONNECT).stream()
					.filter(item -> item.msg.equals("setUserID...")).findAny().isEmpty());
			Thread.sleep(300);
			assertEquals("[]", crashes.toString());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}
}
