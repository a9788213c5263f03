package ag.simplicity.lisa.util;

import ag.simplicity.lisa.BuildConfig;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public class InfoHelper {
	
	/**
	 * Retrieve device's Android SDK version
	 */
	public static String retrieveOSVersion() {
		// API level as text, so 30 becomes "30".
		return Integer.toString(Build.VERSION.SDK_INT);
	}
	
	/**
	 * Retrieve device's model
	 */
	public static String retrieveDeviceModel() {
		return Build.MODEL;
	}
		
	/**
	 * Retrieve app's package name
	 */
	public static String retrievePackageName(final Activity activity) {
		// Stays empty if the lookup fails.
		String name = "";
		try {
			
			name = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).packageName;
		} catch (PackageManager.NameNotFoundException e) {
			// do nothing
		}
		return name;
	}
	
	/**
	 * Retrieve app's build number
	 */
	public static int retrieveAppBuild() {
		// This and the values below are fixed at build time rather than read from the installed
		// package.
		return BuildConfig.VERSION_CODE;
	}
	
	/**
	 * Retrieve app's name
	 */
	public static String retrieveAppName() {
		return "LISA";
	}
	
	/**
	 * Retrieve app's current version
	 */
	public static String retrieveAppVersion() {
		return BuildConfig.VERSION_NAME;
	}
	
	/**
	 * Retrieve OS name
	 */
	public static String retrieveOSName() {
		return "Android";
	}
}
