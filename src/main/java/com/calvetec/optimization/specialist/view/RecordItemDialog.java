/*
 * Shows a dialog listing charge records, one row per RecordItem, with its type, duration and start
 * and end times. The rows come from the same duration and level rules that CalendarView uses to
 * count statistics. Any touch event that reaches the dialog itself closes it.
 */
package com.calvetec.optimization.specialist.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.calvetec.optimization.specialist.db.RecordItem;
import com.weibo.android.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordItemDialog extends Dialog {

	private RecordItem[] mRecordItem;
	private ListView mListView;
	private Context mContext;
	public static int mBrightness = 0;

	public RecordItemDialog(Context context, int theme, RecordItem[] ri) {
		super(context, theme);
		mContext = context;
		mRecordItem = ri;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.record_item_dialog);

		mListView = (ListView) findViewById(R.id.record_list);
		// The key array and view id array match by position: type, time and content fill the three
		// text views in that order.
		SimpleAdapter adapter = new SimpleAdapter(mContext, getData(),
				R.layout.record_list_item, new String[] {
						"type", "time", "content" }, new int[] {
						R.id.record_list_item_type, R.id.record_list_item_time,
						R.id.record_list_item_content });
		mListView.setAdapter(adapter);
	}

	private List<Map<String, Object>> getData() {
		// 新建一个数组，存放haspmap，hashmap里面存放数据，在hashmap中一个键值对就是一条数据
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		// With no records, the list is empty and the adapter shows no rows.
		if (mRecordItem == null)
			return list;

		for (int i=0; i<mRecordItem.length; i++) {

			Map<String, Object> map = new HashMap<String, Object>();
			Date sdate = new Date(mRecordItem[i].mStartTime);
			Date edate = new Date(mRecordItem[i].mEndTime);
			long time = mRecordItem[i].mEndTime - mRecordItem[i].mStartTime;
			
			String type = "普通充电";
			// Rules match CalendarView: 6 hours or more wins over the level check, then start
			// below 20 and end at 100, otherwise normal.
			if (mRecordItem[i].mEndTime - mRecordItem[i].mStartTime >= 21600000)  {
	            type = "过度充电";
	        } else if (mRecordItem[i].mStartLevel < 20 && mRecordItem[i].mEndLevel == 100) {
	        	type = "完全充电";
	        }
			
			map.put("type", type);
			// Whole hours, then leftover minutes; 5400000 ms gives 1 hour and 30 minutes.
			map.put("time",
					(time/3600000)+"小时" + (time%3600000)/60000 + "分钟");
			// Date.getHours and getMinutes give the hour and minute in the device's default time
			// zone.
			map.put("content", sdate.getHours()+":"+sdate.getMinutes()
					+" - "+edate.getHours()+":"+edate.getMinutes());

			list.add(map);
		}

		return list;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Dismisses the dialog on any touch that reaches this handler.
		dismiss();
		return false;
	}
}
