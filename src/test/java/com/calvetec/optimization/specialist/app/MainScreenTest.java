/*
 * Checks the main activity's shell. Launching it must start MainService, and each bottom radio
 * button must select its tab and set the title to that tab's name. ModeActivity must be declared
 * and must inflate its layout.
 */
package com.calvetec.optimization.specialist.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.noServer();
	}

	@Test
	public void radioButtonsSwitchTabAndTitleAndServiceIsStarted() throws Exception {
		BatteryOptimizationSpecialistActivity main = AppHarness.launch();
		// peek leaves the intent queued, unlike getNextStartedService, which would take it off.
		Intent service = shadowOf(main).peekNextStartedService();
		assertEquals(MainService.class.getName(), service.getComponent().getClassName());

		// Parallel arrays: buttons[i] must select the tab whose tag and title both equal the
		// string names[i].
		int[] buttons = { R.id.rbt_charge, R.id.rbt_record, R.id.rbt_power_saving, R.id.rbt_setting, R.id.rbt_status };
		int[] names = { R.string.main_charge, R.string.main_record, R.string.main_power_saving, R.string.main_setting,
				R.string.main_status };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(main.getString(names[i]), main.getTabHost().getCurrentTabTag());
			assertEquals(main.getString(names[i]), ((TextView) main.findViewById(R.id.title)).getText().toString());
		}
	}

	@Test
	public void modeScreenIsDeclaredAndOpensWithItsLayout() {
		Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), ModeActivity.class.getName());
		// A non-null resolution proves the activity is declared in the manifest.
		assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
		ModeActivity mode = org.robolectric.Robolectric.buildActivity(ModeActivity.class, intent).setup().get();
		android.view.ViewGroup content = (android.view.ViewGroup) mode.findViewById(android.R.id.content);
		// The content view holds just the inflated layout, whose root is a LinearLayout.
		assertEquals(1, content.getChildCount());
		assertEquals(android.widget.LinearLayout.class, content.getChildAt(0).getClass());
	}
}
