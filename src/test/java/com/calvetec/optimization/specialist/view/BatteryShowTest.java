package com.calvetec.optimization.specialist.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.calvetec.optimization.specialist.app.AppHarness;
import com.calvetec.optimization.specialist.app.BatteryOptimizationSpecialistActivity;
import com.calvetec.optimization.specialist.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The status tab's battery: its worker thread animates toward the level, stands still while a
 * finger drags it, and ends with the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryShowTest {

	private static void touch(BatteryShow show, int action, float x) {
		show.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10, 0));
	}

	@Test
	public void dragHoldsTheValueReleaseAnimatesToTheLevelAndClosingEndsTheWorker() throws Exception {
		AppHarness.noServer();
		BatteryOptimizationSpecialistActivity main = AppHarness.launch();
		AppHarness.startService(main);
		AppHarness.battery(85, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING);
		ActivityController<? extends Activity> status = AppHarness.currentTabController(main);
		BatteryShow show = (BatteryShow) status.get().findViewById(R.id.status_battery_show);

		// x = 114 is 50 %; the worker starts 2 s after the view and would pull it toward 85.
		touch(show, MotionEvent.ACTION_DOWN, 114);
		Thread.sleep(2500);
		AppHarness.idle();
		assertEquals("50%", show.mStr);

		touch(show, MotionEvent.ACTION_UP, 114);
		AppHarness.idleUntil(() -> show.mStr.equals("85%"));
		assertEquals("85%", show.mStr);

		Thread worker = show.mThread;
		status.pause().stop().destroy();
		worker.join(2000);
		assertFalse(worker.isAlive());
	}
}
