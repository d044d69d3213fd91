/*
 * Covers the settings tab and what the main activity keeps between starts. It checks the
 * full-charge reminder checkbox, the mSina and mTencent flags and Sina token fields saved through
 * the activity's change methods, and the statistics request and channel event sent at start. It
 * also checks that a silent statistics server does not hold up the launch. Each test gets its own
 * AppHarness.Server, and query() decodes a logged request's parameters for this class and for
 * FeedbackTest.
 */
package com.calvetec.optimization.specialist.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;
import android.widget.CheckBox;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	AppHarness.Server server;

	@Before
	public void setUp() throws Exception {
		server = new AppHarness.Server();
	}

	@After
	public void tearDown() {
		server.close();
	}

	/**
	 * Splits the raw query on &, keeps the part before the first = as an undecoded key, and
	 * URL-decodes the rest as UTF-8. For example, a=b%20c&d= gives a -> b c and d -> empty, and a
	 * later duplicate key replaces an earlier one. A pair with no = makes substring throw, and a
	 * URI without a query fails on null.
	 */
	static Map<String, String> query(URI uri) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : uri.getRawQuery().split("&"))
			params.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		return params;
	}

	/**
	 * Charging at 99, then full at 100: the transition the reminder reacts to.
	 */
	private static void fullCharge() {
		AppHarness.battery(99, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING);
		AppHarness.battery(100, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_FULL);
	}

	@Test
	public void remindSettingIsKeptAndPostsFullChargeNotification() throws Exception {
		BatteryOptimizationSpecialistActivity main = AppHarness.launch();
		AppHarness.startService(main);
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		fullCharge();
		// The reminder starts off, so a full charge posts nothing.
		assertEquals(0, shadowOf(notifications).size());

		main.findViewById(R.id.rbt_setting).performClick();
		Activity setting = AppHarness.currentTab(main);
		CheckBox remind = (CheckBox) setting.findViewById(R.id.main_setting_remind);
		assertFalse(remind.isChecked());
		remind.performClick();
		// Clearing the static before relaunching shows that the true value comes back from saved
		// settings, not from memory.
		BatteryOptimizationSpecialistActivity.mRemind = false;
		AppHarness.launch();
		assertTrue(BatteryOptimizationSpecialistActivity.mRemind);

		fullCharge();
		// With the reminder on, the same charge posts a notification, whose title and text are
		// checked below.
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("温馨提醒", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("充电已完成", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void weiboSettingsAreReadBackOnNextStart() throws Exception {
		AppHarness.launch();
		BatteryOptimizationSpecialistActivity.changeSina(true);
		BatteryOptimizationSpecialistActivity.changeTencent(true);
		BatteryOptimizationSpecialistActivity.changeSinaAuth("token", "3600");
		BatteryOptimizationSpecialistActivity.changeSinaAuthTime(1234L);
		// Every static is cleared after saving, so the second launch must read each value back
		// from storage.
		BatteryOptimizationSpecialistActivity.mSina = BatteryOptimizationSpecialistActivity.mTencent = false;
		BatteryOptimizationSpecialistActivity.mSinaAccessToken = BatteryOptimizationSpecialistActivity.mSinaExpiresIn = "";
		BatteryOptimizationSpecialistActivity.mSinaAuthTime = 0;

		AppHarness.launch();
		assertTrue(BatteryOptimizationSpecialistActivity.mSina);
		assertTrue(BatteryOptimizationSpecialistActivity.mTencent);
		assertEquals("token", BatteryOptimizationSpecialistActivity.mSinaAccessToken);
		assertEquals("3600", BatteryOptimizationSpecialistActivity.mSinaExpiresIn);
		assertEquals(1234L, BatteryOptimizationSpecialistActivity.mSinaAuthTime);
	}

	@Test
	public void startSendsStatisticsAndLogsChannelEventOnce() throws Exception {
		AppHarness.launch();
		// Launching twice checks that the channel event is logged only once across both starts.
		AppHarness.launch();

		// The statistics request is sent in the background, so the test waits until the server has
		// logged it.
		AppHarness.idleUntil(() -> server.request("android_statis.php") != null);
		Map<String, String> params = query(server.request("android_statis.php"));
		assertFalse(params.get("uid").isEmpty());
		assertEquals(Build.MODEL, params.get("device"));
		assertEquals(Build.VERSION.RELEASE, params.get("os_version"));
		assertEquals("1.0", params.get("app_version"));
		assertEquals(Locale.getDefault().getCountry(), params.get("country"));
		assertEquals(Locale.getDefault().getLanguage(), params.get("language"));
		assertEquals("电池优化专家", params.get("appname"));
		// The channel sent as appfrom matches the channel in the logged event checked below.
		assertEquals("000111", params.get("appfrom"));
		assertTrue(params.containsKey("mac"));

		int events = 0;
		// FlurryAgent logs each event as event, its id and its parameter map, so this prefix
		// matches the event analyse with the single parameter channel=000111.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent"))
			if (item.msg.startsWith("event analyse {channel=000111}"))
				events++;
		assertEquals(1, events);
	}

	@Test
	public void startDoesNotWaitForTheStatisticsServer() throws Exception {
		// A server that takes the connection and never answers.
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			// Port 0 picks a free port; the backlog of 50 lets the connection be made even though
			// nothing ever reads from it, and the launch is routed through this socket.
			AppHarness.proxy(silent.getLocalPort());
			long start = System.nanoTime();
			AppHarness.launch();
			// 10000000000 ns is 10 s: the launch must return well before a stalled request would.
			assertTrue(System.nanoTime() - start < 10000000000L);
		}
	}
}
