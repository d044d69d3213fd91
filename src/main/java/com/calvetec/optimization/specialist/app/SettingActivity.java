/*
 * Mirrors the main activity's static reminder flag in a checkbox and opens feedback. The box
 * starts from BatteryOptimizationSpecialistActivity.mRemind, and each change goes back through
 * changeRemind, so that class holds the setting. The feedback row starts FeedbackActivity.
 */
package com.calvetec.optimization.specialist.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * The settings tab: the full-charge reminder and the way into feedback.
 */
public class SettingActivity extends Activity {

	CheckBox mRemind;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_setting);
		mRemind = (CheckBox) findViewById(R.id.main_setting_remind);
		// The box is checked before the listener is attached, so this starting state is not sent
		// back to changeRemind.
		mRemind.setChecked(BatteryOptimizationSpecialistActivity.mRemind);
		mRemind.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				BatteryOptimizationSpecialistActivity.changeRemind(isChecked);
			}
		});
		findViewById(R.id.main_setting_feedback).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this, FeedbackActivity.class));
			}
		});
	}
}
