package com.calvetec.optimization.specialist.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;

import com.weibo.android.R;

/**
 * Sets the screen brightness. The bar runs from 0 to 255 - 30 and stands for the brightness less
 * 30, as mBrightness does.
 */
public class BrightnessDialog extends Dialog {

	/** The screen brightness less 30; PowerSavingActivity sets it before the dialog opens. */
	public static int mBrightness = 0;
	private SeekBar mSeekBar;

	public BrightnessDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brightness_dialog);
		mSeekBar = (SeekBar) findViewById(R.id.brightness_seekbar);
		mSeekBar.setMax(255 - 30);
		mSeekBar.setProgress(mBrightness);
		findViewById(R.id.brightness_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Settings.System.putInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
						mSeekBar.getProgress() + 30);
				dismiss();
			}
		});
		findViewById(R.id.brightness_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});
	}
}
