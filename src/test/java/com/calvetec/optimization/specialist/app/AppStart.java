/*
 * Prints a text snapshot of the app after one simulated charging broadcast. It makes network
 * requests fail, launches the main activity, starts its service, sends an 85% AC charging
 * broadcast and opens the current tab. It then prints the app title, the tab buttons with the
 * checked one in brackets, and each status row's text cells.
 */
package com.calvetec.optimization.specialist.app;

import android.app.Activity;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): runs the app as the phone would and prints what the main
 * screen and the status tab show. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Requests fail at once instead of leaving the machine.
		AppHarness.noServer();
		BatteryOptimizationSpecialistActivity main = AppHarness.launch();
		AppHarness.startService(main);
		AppHarness.battery(85, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING);
		// The tab is launched after the broadcast, so its onResume reads the 85% values.
		Activity tab = AppHarness.currentTab(main);

		StringBuilder out = new StringBuilder("\n==== " + main.getString(R.string.app_name) + " ====\n");
		out.append("title: ").append(((TextView) main.findViewById(R.id.title)).getText()).append('\n');
		RadioGroup tabs = (RadioGroup) main.findViewById(R.id.main_tab);
		out.append("tabs:");
		for (int i = 0; i < tabs.getChildCount(); i++) {
			RadioButton button = (RadioButton) tabs.getChildAt(i);
			out.append(' ').append(button.isChecked() ? "[" + button.getText() + "]" : button.getText());
		}
		out.append("\n---- ").append(tab.getClass().getSimpleName()).append(" ----\n");
		out.append(((TextView) tab.findViewById(R.id.main_status_title)).getText()).append('\n');
		ListView list = (ListView) tab.findViewById(R.id.battery_status_list);
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// The adapter builds each row directly, so the rows print even though the list was
			// never laid out.
			ViewGroup row = (ViewGroup) rows.getView(i, null, list);
			for (int j = 0; j < row.getChildCount(); j++) {
				View cell = row.getChildAt(j);
				// Only TextViews are printed, which skips the icon. Two spaces follow every cell
				// except the row's last child.
				if (cell instanceof TextView)
					out.append(((TextView) cell).getText()).append(j + 1 < row.getChildCount() ? "  " : "");
			}
			out.append('\n');
		}
		System.out.println(out);
	}
}
