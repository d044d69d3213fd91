/*
 * Checks the status and charge tabs against simulated battery broadcasts. Before each test, a main
 * activity is launched with its service running and with network requests failing. rows() reads
 * the status list's adapter maps as title=content strings. lights() joins the charge tab's three
 * stage labels and stars each one whose default view is not visible.
 */
package com.calvetec.optimization.specialist.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryFlowTest {
	BatteryOptimizationSpecialistActivity main;

	@Before
	public void setUp() throws Exception {
		AppHarness.noServer();
		main = AppHarness.launch();
		AppHarness.startService(main);
	}

	private static List<String> rows(Activity status) {
		ListAdapter adapter = ((android.widget.ListView) status.findViewById(R.id.battery_status_list)).getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) adapter.getItem(i);
			rows.add(row.get("title") + "=" + row.get("content"));
		}
		return rows;
	}

	@Test
	public void statusTabShowsEachBroadcast() throws Exception {
		AppHarness.battery(85, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING);
		// The tab is opened once. The second pair of assertions shows that the open tab follows
		// later broadcasts without being reopened.
		Activity status = AppHarness.currentTab(main);
		assertEquals("[电池状态=正在充电, 电源=交流电源, 健康状况=良好, 电量=85%, 温度=31.0 ℃, 电压=4100 mV, 电池技术=Li-ion]",
				rows(status).toString());
		assertEquals("当前电量85%", ((TextView) status.findViewById(R.id.main_status_title)).getText().toString());

		// Plugged 0 maps to the not-plugged label, and level 40 over scale 100 gives 40%.
		AppHarness.battery(40, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals("[电池状态=正在放电, 电源=未接电源, 健康状况=良好, 电量=40%, 温度=31.0 ℃, 电压=4100 mV, 电池技术=Li-ion]",
				rows(status).toString());
		assertEquals("当前电量40%", ((TextView) status.findViewById(R.id.main_status_title)).getText().toString());
	}

	private static String lights() {
		StringBuilder s = new StringBuilder();
		// GREEN to RED is walked as a range of ints, so these constants must be consecutive, with
		// GREEN the lowest.
		for (int i = ChargeActivity.GREEN; i <= ChargeActivity.RED; i++)
			s.append(ChargeActivity.mLightStatus[i].getText())
					.append(ChargeActivity.mLightDefault[i].getVisibility() == View.VISIBLE ? "" : "*").append(' ');
		return s.toString().trim();
	}

	@Test
	public void chargeTabShowsStagesAndEstimate() throws Exception {
		// Clicking the charge button switches the current tab, so currentTab then launches the
		// charge activity.
		main.findViewById(R.id.rbt_charge).performClick();
		Activity charge = AppHarness.currentTab(main);
		TextView estimate = (TextView) charge.findViewById(R.id.main_charge_title);

		// At 95% on AC, the first stage reads done and the second in progress, both starred, and
		// no estimate is shown yet.
		AppHarness.battery(95, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING);
		assertEquals("已完成* 进行中* 等待中", lights());
		assertEquals("", estimate.getText().toString());

		// After 90% on USB, the estimate must read 0 hours 20 minutes.
		AppHarness.battery(90, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_CHARGING);
		assertEquals("预计充电时间0小时20分", estimate.getText().toString());

		// Unplugging puts all three stages back to waiting, with their default views shown again.
		AppHarness.battery(50, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals("等待中 等待中 等待中", lights());
	}
}
