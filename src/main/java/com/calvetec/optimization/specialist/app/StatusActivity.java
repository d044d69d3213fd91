/*
 * Shows the battery readings that BatteryOptimizationSpecialistActivity keeps in static fields as
 * a gauge, a title and a seven-row list. onCreate binds the views. updateStatus runs on each
 * onResume; it turns level and scale into a percent and rebuilds the list adapter from parallel
 * arrays. status(), plugged() and health() map BatteryManager codes to labels and fall back for
 * any other code.
 */
package com.calvetec.optimization.specialist.app;

import android.app.Activity;
import android.os.BatteryManager;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calvetec.optimization.specialist.view.BatteryShow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Views are static so the static updateStatus(), called from the main activity's receiver, can
 * reach them. They stay null until onCreate runs.
 */
public class StatusActivity extends Activity {

	static BatteryShow mBatteryShow = null;
	static TextView mTitle;
	static ListView mList;

	/**
	 * TITLE, ICON and the content array in updateStatus are parallel, with index i of each making
	 * row i, so all three must keep the same order and length of seven.
	 */
	static final String[] TITLE = { "电池状态", "电源", "健康状况", "电量", "温度", "电压", "电池技术" };
	static final int[] ICON = { R.drawable.battery_status, R.drawable.battery_plugged, R.drawable.battery_health,
			R.drawable.battery_power, R.drawable.battery_temperature, R.drawable.battery_voltage,
			R.drawable.battery_technology };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_status);
		mBatteryShow = (BatteryShow) findViewById(R.id.status_battery_show);
		mTitle = (TextView) findViewById(R.id.main_status_title);
		mList = (ListView) findViewById(R.id.battery_status_list);
	}

	public static void updateStatus() {
		// Does nothing until onCreate has bound mBatteryShow.
		if (mBatteryShow != null) {
			// Level and scale come from the latest broadcast: level 85 over scale 100 gives 85,
			// and level 170 over scale 200 also gives 85.
			int level = BatteryOptimizationSpecialistActivity.mBattery_power;
			int scale = BatteryOptimizationSpecialistActivity.mMaximum_power;
			// Before the first broadcast the scale is 0; the level is shown as it is.
			int percent = scale > 0 ? level * 100 / scale : level;
			mBatteryShow.update(percent);
			mTitle.setText("当前电量" + percent + "%");

			// Temperature arrives in tenths of a degree, so 310 shows as 31.0 ℃; voltage is shown
			// as stored, in mV.
			String[] content = { status(), plugged(), health(), percent + "%",
					BatteryOptimizationSpecialistActivity.mBattery_temperature / 10.0 + " ℃",
					BatteryOptimizationSpecialistActivity.mBattery_voltage + " mV",
					BatteryOptimizationSpecialistActivity.mBattery_technology };
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			// The loop runs over TITLE.length, so content must have at least as many entries or
			// indexing fails.
			for (int i = 0; i < TITLE.length; i++) {
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("icon", ICON[i]);
				row.put("title", TITLE[i]);
				row.put("content", content[i]);
				rows.add(row);
			}
			// A fresh SimpleAdapter is set on every call so the list shows the newest readings.
			// The three keys map in order onto the row layout's icon, title and content views.
			mList.setAdapter(new SimpleAdapter(mList.getContext(), rows, R.layout.battery_status_list,
					new String[] { "icon", "title", "content" }, new int[] { R.id.battery_status_item_icon,
							R.id.battery_status_item_title, R.id.battery_status_item_content }));
		}
	}

	static private String status() {
		switch (BatteryOptimizationSpecialistActivity.mBattery_status) {
		case BatteryManager.BATTERY_STATUS_CHARGING:
			return "正在充电";
		case BatteryManager.BATTERY_STATUS_DISCHARGING:
			return "正在放电";
		case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
			return "未充电";
		case BatteryManager.BATTERY_STATUS_FULL:
			return "已充满";
		default:
			// Any status code not listed above shows as unknown.
			return "未知";
		}
	}

	static private String plugged() {
		switch (BatteryOptimizationSpecialistActivity.mBattery_plugged) {
		case BatteryManager.BATTERY_PLUGGED_AC:
			return "交流电源";
		case BatteryManager.BATTERY_PLUGGED_USB:
			return "USB";
		default:
			// Codes other than AC and USB, such as 0 when unplugged, show as not plugged in.
			return "未接电源";
		}
	}

	static private String health() {
		switch (BatteryOptimizationSpecialistActivity.mBattery_health) {
		case BatteryManager.BATTERY_HEALTH_GOOD:
			return "良好";
		case BatteryManager.BATTERY_HEALTH_OVERHEAT:
			return "过热";
		case BatteryManager.BATTERY_HEALTH_DEAD:
			return "损坏";
		case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
			return "电压过高";
		case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
			return "故障";
		case BatteryManager.BATTERY_HEALTH_COLD:
			return "过冷";
		default:
			return "未知";
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is rebuilt from the current static readings each time the tab comes to the
		// front.
		updateStatus();
	}
}
