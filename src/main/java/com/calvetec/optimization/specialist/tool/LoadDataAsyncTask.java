/*
 * Gathers the running app processes off the main thread and delivers them back on it.
 * doInBackground asks ActivityManager for the processes and PackageManager for each one's label,
 * icon and package name, building RunningAppInfo objects. onPostExecute hands the list to the
 * listener, which must be set before execute because it is called without a null check.
 */
package com.calvetec.optimization.specialist.tool;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the running app processes in the background and hands them to the listener.
 */
public class LoadDataAsyncTask extends AsyncTask<Integer, Void, List<RunningAppInfo>> {

	public interface OnLoadFinishListener {
		public void onFinish(List<RunningAppInfo> infos);
	}

	private Context mContext;
	private OnLoadFinishListener mOnLoadFinishListener;

	public LoadDataAsyncTask(Context context) {
		mContext = context;
	}

	public void setOnLoadFinishListener(OnLoadFinishListener listener) {
		mOnLoadFinishListener = listener;
	}

	@Override
	protected List<RunningAppInfo> doInBackground(Integer... params) {
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		PackageManager pm = mContext.getPackageManager();
		List<RunningAppInfo> infos = new ArrayList<RunningAppInfo>();
		for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
			try {
				// The process name is looked up as a package name; a process named otherwise lands
				// in the catch below.
				ApplicationInfo app = pm.getApplicationInfo(process.processName, 0);
				infos.add(new RunningAppInfo(app.loadLabel(pm).toString(), app.loadIcon(pm), app.packageName));
			} catch (PackageManager.NameNotFoundException e) {
				// A process that is no installed package, such as a system daemon, is left out.
			}
		}
		return infos;
	}

	@Override
	protected void onPostExecute(List<RunningAppInfo> infos) {
		// Runs on the main thread, so the listener may update views directly.
		mOnLoadFinishListener.onFinish(infos);
	}
}
