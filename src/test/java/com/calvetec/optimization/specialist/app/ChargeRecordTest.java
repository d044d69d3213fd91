/*
 * Checks charge-session recording and the record tab. One test feeds battery states through the
 * started service and backdates the open record's start time to test the ten-minute cut-off. The
 * other inserts three sessions straight into the shared MainService.mDb, then reads the tab's
 * monthly counts and taps calendar cells by pixel position to read the day dialog. setUp launches
 * the main activity and starts its service before each test.
 */
package com.calvetec.optimization.specialist.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.util.MonthDisplayHelper;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvetec.optimization.specialist.db.RecordItem;
import com.calvetec.optimization.specialist.view.CalendarView;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChargeRecordTest {
	/**
	 * Milliseconds per minute; durations below are built from it, so 9 * MINUTE is 540000 ms.
	 */
	static final long MINUTE = 60000;
	BatteryOptimizationSpecialistActivity main;
	MainService service;

	@Before
	public void setUp() throws Exception {
		AppHarness.noServer();
		main = AppHarness.launch();
		service = AppHarness.startService(main);
	}

	/**
	 * Date key for today: java.sql.Date.toString gives yyyy-mm-dd in the default time zone, the
	 * same form record() writes into mDate, so find(today()) sees sessions that start today.
	 */
	private String today() {
		return new Date(System.currentTimeMillis()).toString();
	}

	@Test
	public void sessionOfTenMinutesOrMoreIsStoredShorterIsNot() {
		AppHarness.battery(30, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING);
		// Moving the open record's start back 9 minutes makes the unplug below end a session just
		// under ten minutes long, which must not be stored.
		service.mRecordItem.mStartTime -= 9 * MINUTE;
		AppHarness.battery(35, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertNull(MainService.mDb.find(today()));

		AppHarness.battery(40, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_CHARGING);
		// A second charging report while already charging must not restart the session: the stored
		// start level stays 40, not 45.
		AppHarness.battery(45, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_CHARGING);
		// Exactly ten minutes: the boundary itself counts as long enough to store.
		service.mRecordItem.mStartTime -= 10 * MINUTE;
		AppHarness.battery(60, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
		RecordItem[] stored = MainService.mDb.find(today());
		assertEquals(1, stored.length);
		assertEquals(40, stored[0].mStartLevel);
		assertEquals(60, stored[0].mEndLevel);
		// The expected 10 minutes comes from the backdating; the 1000 ms delta absorbs the time
		// that passes between the calls.
		assertEquals(10 * MINUTE, stored[0].mEndTime - stored[0].mStartTime, 1000);
	}

	/**
	 * Builds a session on day's date starting at startHour, keeping day's minute, second and
	 * millisecond fields; mDate comes from the start, so a session is filed under the day it
	 * begins. For hours = 7, mEndTime is start + 7 * 60 * 60000 = 25200000 ms; hours * 60 is an
	 * int, but multiplying it by MINUTE makes the result a long.
	 */
	private static RecordItem record(Calendar day, int startHour, int hours, int startLevel, int endLevel) {
		Calendar start = (Calendar) day.clone();
		start.set(Calendar.HOUR_OF_DAY, startHour);
		RecordItem item = new RecordItem();
		item.mStartTime = start.getTimeInMillis();
		item.mEndTime = item.mStartTime + hours * 60 * MINUTE;
		item.mStartLevel = startLevel;
		item.mEndLevel = endLevel;
		item.mDate = new Date(item.mStartTime).toString();
		return item;
	}

	private static List<String> dialogRows() {
		// Reads the newest dialog's record list; each adapter item is a Map whose type, time and
		// content entries are joined with spaces, and an empty adapter gives an empty list.
		ListAdapter adapter = ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.record_list)).getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) adapter.getItem(i);
			rows.add(row.get("type") + " " + row.get("time") + " " + row.get("content"));
		}
		return rows;
	}

	private static void touch(CalendarView calendar, int x, int y) {
		// Sends only ACTION_DOWN with no matching UP, so the calendar has to act on the down event
		// for these taps to register.
		calendar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
	}

	private static String counts(Activity record) {
		return ((TextView) record.findViewById(R.id.charge_record_green)).getText() + " "
				+ ((TextView) record.findViewById(R.id.charge_record_yellow)).getText() + " "
				+ ((TextView) record.findViewById(R.id.charge_record_red)).getText();
	}

	/** In a locale whose weeks start on Monday, the grid still starts on Sunday, under its labels. */
	@Test
	@Config(qualifiers = "de-rDE")
	public void recordTabCountsMonthAndOpensDayDialog() throws Exception {
		Calendar day = Calendar.getInstance();
		// Minute zero makes the inserted sessions start on the hour, so the dialog's times come
		// out as whole hours such as 1:0.
		day.set(Calendar.MINUTE, 0);
		MainService.mDb.insert(record(day, 1, 1, 30, 80));
		MainService.mDb.insert(record(day, 2, 2, 10, 100));
		// The three sessions, 1, 2 and 7 hours long, all start and end within today, and each is
		// expected to fall in a different one of the three counted categories.
		MainService.mDb.insert(record(day, 3, 7, 10, 100));

		main.findViewById(R.id.rbt_record).performClick();
		Activity record = AppHarness.currentTab(main);
		assertEquals("普通充电1次 完全充电1次 过度充电1次", counts(record));

		// The grid starts at (20, 90) in the placeholder art, with 60x50 px cells, Sunday first.
		CalendarView calendar = (CalendarView) record.findViewById(R.id.calendar_view);
		// The two-argument MonthDisplayHelper always starts weeks on Sunday, matching the grid
		// whatever the German locale's own week start.
		MonthDisplayHelper month = new MonthDisplayHelper(day.get(Calendar.YEAR), day.get(Calendar.MONTH));
		int today = day.get(Calendar.DAY_OF_MONTH);
		// Centre of today's cell: with today in column 3, row 2, the tap lands at (20 + 180 + 30,
		// 90 + 100 + 25) = (230, 215).
		touch(calendar, 20 + 60 * month.getColumnOf(today) + 30, 90 + 50 * month.getRowOf(today) + 25);
		assertEquals("[普通充电 1小时0分钟 1:0 - 2:0, 完全充电 2小时0分钟 2:0 - 4:0, 过度充电 7小时0分钟 3:0 - 10:0]",
				dialogRows().toString());

		// A different day of the same month that holds no sessions, so its dialog must list
		// nothing.
		int other = today == 1 ? 2 : 1;
		touch(calendar, 20 + 60 * month.getColumnOf(other) + 30, 90 + 50 * month.getRowOf(other) + 25);
		assertEquals(0, dialogRows().size());

		// The right arrow, 100 px right of the title's centre at y = 35, goes to next month.
		touch(calendar, 230 + 100, 35);
		// 230 is the grid's horizontal centre, 20 + 7 * 60 / 2; once the calendar shows next
		// month, none of today's sessions are counted.
		assertEquals("普通充电0次 完全充电0次 过度充电0次", counts(record));
	}
}
