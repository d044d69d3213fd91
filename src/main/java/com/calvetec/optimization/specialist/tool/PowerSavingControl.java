package com.calvetec.optimization.specialist.tool;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

/**
 * Reads and switches the six power-saving settings.
 */
public class PowerSavingControl {
	private WifiManager mWifiManager;
	private BluetoothAdapter mBluetoothAdapter;
	/** Ringer volume to bring back when the sound is turned on again; 0 until it was turned off. */
	private int mVolume = 0;

	public void init(Context context) {
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	public boolean getWifi() {
		return mWifiManager.isWifiEnabled();
	}

	public void toggleWifi() {
		mWifiManager.setWifiEnabled(!mWifiManager.isWifiEnabled());
	}

	/** The master auto-sync setting. */
	public boolean getSync(Context context) {
		return ContentResolver.getMasterSyncAutomatically();
	}

	public void toggleSync(Context context) {
		ContentResolver.setMasterSyncAutomatically(!ContentResolver.getMasterSyncAutomatically());
	}

	public boolean getGPS(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Apps cannot switch GPS themselves: opens the system's location settings for the user.
	 */
	public void toggleGPS(Context context) {
		context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	/** The ringer volume; 0 means the sound is off. */
	public int getAudio(Context context) {
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return audio.getStreamVolume(AudioManager.STREAM_RING);
	}

	/**
	 * Turns the ringer off (volume 0), or back on at the volume it had, else at its maximum.
	 */
	public void toggleAudio(Context context) {
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int volume = audio.getStreamVolume(AudioManager.STREAM_RING);
		if (volume > 0) {
			mVolume = volume;
			volume = 0;
		} else {
			volume = mVolume > 0 ? mVolume : audio.getStreamMaxVolume(AudioManager.STREAM_RING);
		}
		audio.setStreamVolume(AudioManager.STREAM_RING, volume, 0);
	}

	public boolean getBluetooth() {
		return mBluetoothAdapter.isEnabled();
	}

	public void toggleBluetooth() {
		if (mBluetoothAdapter.isEnabled())
			mBluetoothAdapter.disable();
		else
			mBluetoothAdapter.enable();
	}
}
