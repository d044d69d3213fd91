/*
 * Drives the power-saving tab. When the tab opens, its toggles must show the device's Wi-Fi, sync,
 * ring volume and Bluetooth state, and a click must switch each one. The brightness toggle opens a
 * BrightnessDialog whose OK applies the new value and whose Cancel discards it. Tapping a row of
 * the running-apps list opens the system details page for that app. Device state is set through
 * Robolectric's shadows before the tab is first opened.
 */
package com.calvetec.optimization.specialist.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.calvetec.optimization.specialist.view.BrightnessDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PowerSavingTest {
	/**
	 * These initializers run once per test, since JUnit creates a new instance for each test
	 * method.
	 */
	Context app = RuntimeEnvironment.getApplication();
	WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	BatteryOptimizationSpecialistActivity main;

	@Before
	public void setUp() throws Exception {
		AppHarness.noServer();
		main = AppHarness.launch();
		AppHarness.startService(main);
	}

	private Activity powerSaving() throws Exception {
		main.findViewById(R.id.rbt_power_saving).performClick();
		return AppHarness.currentTab(main);
	}

	private static boolean checked(Activity activity, int id) {
		return ((ToggleButton) activity.findViewById(id)).isChecked();
	}

	@Test
	public void togglesFollowAndSwitchTheDevice() throws Exception {
		// Set before the tab is opened, so the toggles read this state when they are built.
		wifi.setWifiEnabled(true);
		ContentResolver.setMasterSyncAutomatically(false);
		audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		BluetoothAdapter.getDefaultAdapter().enable();
		Activity tab = powerSaving();
		assertTrue(checked(tab, R.id.tb_wifi));
		assertFalse(checked(tab, R.id.tb_sync));
		assertTrue(checked(tab, R.id.tb_audio));
		assertTrue(checked(tab, R.id.tb_bluetooth));

		// Wi-Fi was on, so the click turns it off and reports that in a toast.
		tab.findViewById(R.id.tb_wifi).performClick();
		assertEquals("正在关闭wifi...", ShadowToast.getTextOfLatestToast());
		assertFalse(wifi.isWifiEnabled());

		tab.findViewById(R.id.tb_sync).performClick();
		assertEquals("正在打开同步...", ShadowToast.getTextOfLatestToast());
		assertTrue(ContentResolver.getMasterSyncAutomatically());

		// Turning audio off sets the ring volume to 0, and turning it on again restores the
		// earlier 5, so the tab keeps the previous volume between the two clicks.
		tab.findViewById(R.id.tb_audio).performClick();
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
		assertFalse(checked(tab, R.id.tb_audio));
		tab.findViewById(R.id.tb_audio).performClick();
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
		assertTrue(checked(tab, R.id.tb_audio));

		tab.findViewById(R.id.tb_bluetooth).performClick();
		assertEquals("正在关闭蓝牙...", ShadowToast.getTextOfLatestToast());
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());

		// GPS is not switched directly; the click opens the system location settings.
		tab.findViewById(R.id.tb_gps).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(tab).getNextStartedActivity().getAction());
	}

	@Test
	public void brightnessDialogSetsOrLeavesTheBrightness() throws Exception {
		// Brightness 30 leaves the toggle unchecked and shows as progress 0 in the dialog.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 30);
		Activity tab = powerSaving();
		assertFalse(checked(tab, R.id.tb_brightness));

		tab.findViewById(R.id.tb_brightness).performClick();
		BrightnessDialog dialog = (BrightnessDialog) ShadowDialog.getLatestDialog();
		SeekBar bar = (SeekBar) dialog.findViewById(R.id.brightness_seekbar);
		assertEquals(0, bar.getProgress());
		bar.setProgress(100);
		dialog.findViewById(R.id.brightness_ok).performClick();
		// The effect of OK is checked only after the main looper has run its queued work.
		AppHarness.idle();
		// Progress 100 is saved as 130, which matches brightness = progress + 30 at both points
		// the test observes.
		assertEquals(130, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		assertTrue(checked(tab, R.id.tb_brightness));

		tab.findViewById(R.id.tb_brightness).performClick();
		dialog = (BrightnessDialog) ShadowDialog.getLatestDialog();
		bar = (SeekBar) dialog.findViewById(R.id.brightness_seekbar);
		// Reopening the dialog reads 130 back as progress 100.
		assertEquals(100, bar.getProgress());
		bar.setProgress(0);
		dialog.findViewById(R.id.brightness_cancel).performClick();
		AppHarness.idle();
		// Cancel discards the move to 0, so the brightness and the toggle are unchanged.
		assertEquals(130, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		assertTrue(checked(tab, R.id.tb_brightness));
	}

	@Test
	public void runningAppsListOpensAppDetails() throws Exception {
		Activity tab = powerSaving();
		ListView list = (ListView) tab.findViewById(R.id.main_powser_saving_list);
		// The list's adapter is set later, once the running apps are gathered, so the test waits
		// for it.
		AppHarness.idleUntil(() -> list.getAdapter() != null);
		assertTrue(list.getAdapter().getCount() > 0);

		// Row 0 is expected to be this app itself, since its package is what the details intent
		// must carry.
		list.performItemClick(null, 0, 0);
		Intent details = shadowOf(tab).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:" + app.getPackageName(), details.getDataString());
	}
}
