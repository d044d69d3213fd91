/*
 * Binds the record tab's calendar to three count labels and a per-day dialog. The CalendarView
 * pushes its green, yellow and red counts through the statistics listener, which writes them into
 * the three labels. A touched cell becomes the marked target and its record item opens in a
 * RecordItemDialog. onResume asks the calendar to update each time the tab comes back.
 */
package com.calvetec.optimization.specialist.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.calvetec.optimization.specialist.view.CalendarView;
import com.calvetec.optimization.specialist.view.Cell;
import com.calvetec.optimization.specialist.view.RecordItemDialog;

/**
 * The record tab: the month's calendar, its counts of normal, full and over charges, and the
 * dialog of a touched day's charges.
 */
public class RecordActivity extends Activity {

	CalendarView mCalendarView;
	TextView mGreen, mYellow, mRed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_record);
		mCalendarView = (CalendarView) findViewById(R.id.calendar_view);
		mGreen = (TextView) findViewById(R.id.charge_record_green);
		mYellow = (TextView) findViewById(R.id.charge_record_yellow);
		mRed = (TextView) findViewById(R.id.charge_record_red);

		mCalendarView.setOnStatisticsListener(new CalendarView.OnStatisticsListener() {
			public void update(int green, int yellow, int red) {
				mGreen.setText("普通充电" + green + "次");
				mYellow.setText("完全充电" + yellow + "次");
				mRed.setText("过度充电" + red + "次");
			}
		});
		mCalendarView.setOnCellTouchListener(new CalendarView.OnCellTouchListener() {
			public void onTouch(Cell cell) {
				// Clears earlier targets before marking this cell, so that only the touched day
				// carries the mark.
				mCalendarView.clearTarget();
				cell.mTarget = true;
				// The redraw is needed for the new target to appear before the dialog opens over
				// it.
				mCalendarView.invalidate();
				new RecordItemDialog(RecordActivity.this, R.style.dlg_brightness, cell.mRecordItem).show();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shows records stored while the tab was away.
		mCalendarView.update();
	}
}
