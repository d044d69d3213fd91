package com.calvetec.optimization.specialist.tool;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.Toast;

import com.jalvatia.PBURLConnection;

import java.io.IOException;
import java.net.URI;
import java.util.regex.Pattern;

public class Tools {

	public static void showInfo(Context context, String info) {
		Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Opens the system's app-details screen of the package.
	 */
	public static void showInstalledAppDetails(Context context, String packageName) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
		context.startActivity(intent);
	}

	public static boolean isEmail(String str) {
		return Pattern.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+", str);
	}

	/**
	 * An 11-digit mobile number, such as 13800138000.
	 */
	public static boolean isPhoneNumber(String str) {
		return Pattern.matches("1\\d{10}", str);
	}

	/**
	 * GETs the URL, whose values the caller has encoded; other non-ASCII characters are encoded on
	 * the way. Throws when no answer comes.
	 */
	public static String getHttpContent(String url) throws Exception {
		String body = new PBURLConnection().connectToURL(new URI(url).toASCIIString());
		if (body == null)
			throw new IOException("no answer from " + url);
		return body;
	}

	public static String getLocalMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getMacAddress();
	}
}
