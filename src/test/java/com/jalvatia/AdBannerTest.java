package com.jalvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calvetec.optimization.specialist.app.AppHarness;
import com.calvetec.optimization.specialist.app.BatteryOptimizationSpecialistActivity;
import com.calvetec.optimization.specialist.app.R;
import com.google.ads.AdView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		PBDisplayAd.sSwitchAdMob = 0;
	}

	@After
	public void tearDown() {
		server.close();
	}

	private static String switching(int interval, int duration, int adMob) {
		return "{\"JalvaTia\":{\"Impress-Interval\":" + interval + ",\"Impress-Duration\":" + duration
				+ "},\"other-sdks\":{\"AdMob\":" + adMob + ",\"InMobi\":0}}";
	}

	private static View banner(BatteryOptimizationSpecialistActivity main) throws InterruptedException {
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
		assertTrue(request, request.contains("size=320x50"));
		assertTrue(request, request.contains("app_id=YOUR_JALVATIA_APP_ID"));
		assertTrue(request, request.contains("app_version=1.0"));
		assertTrue(request, request.contains("device_name=" + Build.MODEL));
		assertTrue(request, request.contains("os_version=" + Build.VERSION.RELEASE));
		assertTrue(request, request.matches(".*udid=[^&]+.*"));
	}

	@Test
	public void switchingSetsIntervalAndDurationWithinRangeElseDefault() throws Exception {
		server.answer("switching", switching(60, 10, 0));
		AppHarness.launch();
		AppHarness.idleUntil(() -> PBDisplayAd.sInterval == 60000 && PBDisplayAd.sDuration == 10000);
		assertEquals(60000, PBDisplayAd.sInterval);
		assertEquals(10000, PBDisplayAd.sDuration);

		tearDown();
		setUp();
		server.answer("switching", switching(301, 4, 0));
		AppHarness.launch();
		AppHarness.idleUntil(() -> PBDisplayAd.sInterval != 60000 && PBDisplayAd.sDuration != 10000);
		assertEquals(75000, PBDisplayAd.sInterval);
		assertEquals(15000, PBDisplayAd.sDuration);
	}

	@Test
	public void noAdAnswerShowsTheOtherNetworksBannerWhenSwitchedOn() throws Exception {
		server.answer("switching", switching(60, 10, 1));
		BatteryOptimizationSpecialistActivity main = AppHarness.launch();
		// The start's own banner request has had its answer (none) before the no-ad answer is set.
		AppHarness.idleUntil(() -> PBDisplayAd.sSwitchAdMob == 1 && server.request("display_ad") != null);
		server.answer("display_ad", "0");
		PBConnect.getPBConnectInstance().getDisplayAd(PBDisplayAdSize.PB_AD_BANNERSIZE_320X50, true, main);
		assertTrue(banner(main) instanceof AdView);
	}

	@Test
	public void noAnswerWithoutRetryTellsTheNotifierItFailed() throws Exception {
		AppHarness.launch();
		List<String> failures = new CopyOnWriteArrayList<String>();
		PBConnect.getPBConnectInstance().getDisplayAd(PBDisplayAdSize.PB_AD_BANNERSIZE_320X50, false,
				new PBDisplayAdNotifier() {
					public void getDisplayAdResponse(View view) {
					}

					public void getDisplayAdResponseFailed(String error) {
						failures.add(error);
					}

					public void getDisplayAdHide() {
					}

					public void getDisplayAdUpdate() {
					}
				});
		AppHarness.idleUntil(() -> !failures.isEmpty());
		assertEquals("[Network error.]", failures.toString());
		assertFalse(server.requests.isEmpty());
	}
}
