package com.jalvatia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the install-referrer broadcast and keeps its "referrer" extra under "InstallReferral"
 * in the "pbPrefrences" preferences, where PBConnectCore reads it.
 */
public class PBReferralTracker extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.getSharedPreferences("pbPrefrences", Context.MODE_PRIVATE).edit()
				.putString("InstallReferral", intent.getStringExtra("referrer")).commit();
	}
}
