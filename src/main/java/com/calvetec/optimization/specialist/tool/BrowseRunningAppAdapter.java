/*
 * Adapts a list of RunningAppInfo to rows of the process_list layout, with each row showing the
 * app's icon and label.
 */
package com.calvetec.optimization.specialist.tool;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetec.optimization.specialist.app.R;

import java.util.List;

/**
 * Rows of the running-apps list: the app's icon and label.
 */
public class BrowseRunningAppAdapter extends ArrayAdapter<RunningAppInfo> {

	public BrowseRunningAppAdapter(Context context, List<RunningAppInfo> infos) {
		// The resource id is 0 because getView inflates its own layout and never uses the
		// ArrayAdapter default.
		super(context, 0, infos);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused when the list offers one, and only new rows are inflated.
		// attachToRoot is false because the list adds the row itself.
		if (convertView == null)
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.process_list, parent, false);
		RunningAppInfo info = getItem(position);
		((ImageView) convertView.findViewById(R.id.imgApp)).setImageDrawable(info.getAppIcon());
		((TextView) convertView.findViewById(R.id.tvAppLabel)).setText(info.getAppLabel());
		return convertView;
	}
}
