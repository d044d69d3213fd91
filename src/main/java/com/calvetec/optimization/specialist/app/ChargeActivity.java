/*
 * Shows a battery gauge and three charging stages (fast, continuous, trickle) as lights, using the
 * readings stored in BatteryOptimizationSpecialistActivity. The views and animation sit in static
 * fields, so that activity's broadcast receiver can call the static update() without holding an
 * instance. update() does nothing until onCreate has set mBatteryShow, and onResume calls it again
 * so the screen shows the latest values when it returns to the front.
 */
package com.calvetec.optimization.specialist.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetec.optimization.specialist.view.BatteryShow;

public class ChargeActivity extends Activity {
	
	/**
	 * Each array is indexed by GREEN, YELLOW and RED, which are the three stages in charging
	 * order.
	 */
	static ImageView[] mLightDefault = new ImageView[3];
	static ImageView[] mLightClosed = new ImageView[3];
	static ImageView[] mLightColor = new ImageView[3];
	static TextView[] mLightTitle = new TextView[3];
	static TextView[] mLightStatus = new TextView[3];
	static BatteryShow mBatteryShow = null;
	static TextView mTitle;

	static final int GREEN = 0;
	static final int YELLOW = 1;
	static final int RED = 2;
	
	static final String[] TITLE = {"快速充电","连续充电","涓流充电"};
	/**
	 * Each stage's own light, in the same order; reset() puts it back after a stage was shown as
	 * finished.
	 */
	static final int[] LIGHT = {R.drawable.light_green, R.drawable.light_yellow, R.drawable.light_red};
	
	/**
	 * Fades from fully shown to hidden over 2 seconds, then back, forever; it makes the current
	 * stage pulse.
	 */
	static Animation mAnimation = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_charge);
		mBatteryShow = (BatteryShow) findViewById(R.id.charge_battery_show);
		mBatteryShow.mTouch=false;
		mLightDefault[GREEN] = (ImageView) findViewById(R.id.light_default_green);
		mLightDefault[YELLOW] = (ImageView) findViewById(R.id.light_default_yellow);
		mLightDefault[RED] = (ImageView) findViewById(R.id.light_default_red);
		mLightClosed[GREEN] = (ImageView) findViewById(R.id.light_closed_green);
		mLightClosed[YELLOW] = (ImageView) findViewById(R.id.light_closed_yellow);
		mLightClosed[RED] = (ImageView) findViewById(R.id.light_closed_red);
		mLightColor[GREEN] = (ImageView) findViewById(R.id.light_color_green);
		mLightColor[YELLOW] = (ImageView) findViewById(R.id.light_color_yellow);
		mLightColor[RED] = (ImageView) findViewById(R.id.light_color_red);
		mLightTitle[GREEN] = (TextView) findViewById(R.id.light_title_green);
		mLightTitle[YELLOW] = (TextView) findViewById(R.id.light_title_yellow);
		mLightTitle[RED] = (TextView) findViewById(R.id.light_title_red);
		mLightStatus[GREEN] = (TextView) findViewById(R.id.light_status_green);
		mLightStatus[YELLOW] = (TextView) findViewById(R.id.light_status_yellow);
		mLightStatus[RED] = (TextView) findViewById(R.id.light_status_red);
		mTitle = (TextView) findViewById(R.id.main_charge_title);
		
		mAnimation = new AlphaAnimation(1.0f, 0.0f);
		mAnimation.setDuration(2000);
		mAnimation.setRepeatMode(Animation.REVERSE);
		mAnimation.setRepeatCount(Animation.INFINITE);
	}
	
	/**
	 * Puts all three stages back to waiting: animation cleared, own light color, default overlay
	 * visible, white title and the "等待中" status.
	 */
	static private void reset(){
		for(int i = GREEN; i <= RED; i++){
			mLightColor[i].setAnimation(null);
			mLightColor[i].setImageResource(LIGHT[i]);
			mLightDefault[i].setVisibility(View.VISIBLE);
			mLightTitle[i].setTextColor(Color.WHITE);
			mLightTitle[i].setText(TITLE[i]);
			mLightStatus[i].setTextColor(Color.WHITE);
			mLightStatus[i].setText("等待中");
		}
	}
	
	/**
	 * Redraws the gauge, lights the stage that matches the charge level while the phone is plugged
	 * in, and sets an estimated charging time.
	 */
	public static void update(){
		if(mBatteryShow!=null){
			mBatteryShow.update(BatteryOptimizationSpecialistActivity.mBattery_power);
			String title = "";
			// Only AC or USB charging lights a stage; any other plugged value, including 0 for
			// unplugged, just resets all the lights.
			switch(BatteryOptimizationSpecialistActivity.mBattery_plugged){
			case BatteryManager.BATTERY_PLUGGED_AC:
			case BatteryManager.BATTERY_PLUGGED_USB:
				reset();
				// A level below 90 selects GREEN, 90 to 99 selects YELLOW, and 100 or more selects
				// RED; for example, 95 pulses the yellow light and shows green as finished.
				int on = RED;
				if(BatteryOptimizationSpecialistActivity.mBattery_power<90)
					on = GREEN;
				else if(BatteryOptimizationSpecialistActivity.mBattery_power<100)
					on = YELLOW;
				mLightDefault[on].setVisibility(View.INVISIBLE);
				mLightColor[on].startAnimation(mAnimation);
				mLightTitle[on].setTextColor(0xFF96E332);
				// Each stage before the current one is marked finished, with "已完成" and a yellow
				// light.
				for(int i = GREEN; i<on; i++){
					mLightColor[i].setImageResource(R.drawable.light_yellow);
					mLightStatus[i].setText("已完成");
					mLightDefault[i].setVisibility(View.INVISIBLE);
				}
				mLightStatus[on].setText("进行中");
				break;
			default:
				reset();
				break;
			}
			// An estimate is given only at exact multiples of ten, with 20 minutes for each 10
			// points left; any other level, such as 45, leaves the title empty. This step runs
			// whether or not the phone is plugged in.
			switch(BatteryOptimizationSpecialistActivity.mBattery_power){
			case 0:
				title = "预计充电时间3小时20分";
				break;
			case 10:
				title = "预计充电时间3小时00分";
				break;
			case 20:
				title = "预计充电时间2小时40分";
				break;
			case 30:
				title = "预计充电时间2小时20分";
				break;
			case 40:
				title = "预计充电时间2小时00分";
				break;
			case 50:
				title = "预计充电时间1小时40分";
				break;
			case 60:
				title = "预计充电时间1小时20分";
				break;
			case 70:
				title = "预计充电时间1小时00分";
				break;
			case 80:
				title = "预计充电时间0小时40分";
				break;
			case 90:
				title = "预计充电时间0小时20分";
				break;
			case 100:
				title = "充电完成";
				break;
			}
			mTitle.setText(title);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		update();
	}
	

}
