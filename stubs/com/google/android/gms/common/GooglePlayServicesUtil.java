/*
 * Stand-in for Google Play services (a sign-in service, not rebuilt): available when the device
 * has the package com.google.android.gms.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	/**
	 * Only SERVICE_MISSING counts as recoverable in this stub; Play services also counts disabled
	 * or out-of-date services.
	 */
	public static boolean isUserRecoverableError(int code) {
		return code == ConnectionResult.SERVICE_MISSING;
	}

	public static String getErrorString(int code) {
		switch (code) {
		case ConnectionResult.SUCCESS: return "SUCCESS";
		case ConnectionResult.SERVICE_MISSING: return "SERVICE_MISSING";
		case ConnectionResult.SIGN_IN_REQUIRED: return "SIGN_IN_REQUIRED";
		default: return "UNKNOWN_ERROR_CODE(" + code + ")";
		}
	}
}
