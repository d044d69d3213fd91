package com.calvetec.optimization.specialist.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.os.BatteryManager;

import com.calvetec.optimization.specialist.app.AppHarness;
import com.calvetec.optimization.specialist.app.BatteryOptimizationSpecialistActivity;
import com.calvetec.optimization.specialist.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The status tab's battery: its worker thread animates toward the level and ends with the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryShowTest {

	@Test
	public void workerAnimatesToTheLevelAndEndsWithTheScreen() throws Exception {
		AppHarness.noServer();
		BatteryOptimizationSpecialistActivity main = AppHarness.launch();
		AppHarness.startService(main);
		AppHarness.battery(85, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING);
		ActivityController<? extends Activity> status = AppHarness.currentTabController(main);
		BatteryShow show = (BatteryShow) status.get().findViewById(R.id.status_battery_show);

		// The worker starts 2 s after the view and steps from 100 % down to the level.
		AppHarness.idleUntil(() -> show.mStr.equals("85%"));
		assertEquals("85%", show.mStr);

		Thread worker = show.mThread;
		status.pause().stop().destroy();
		worker.join(2000);
		assertFalse(worker.isAlive());
	}
}
