package com.jalvatia;

import android.os.Build;

public class PBHardwareUtil {
	// Build.SERIAL exists from API level 9 on; callers check the version first
	static public String getSerial() {
		return Build.SERIAL;
	}

}
