/*
 * Returns true if any one of several Build fields (fingerprint, model, manufacturer, brand with
 * device, product, hardware) matches a known emulator string; one match is enough.
 */
package device.check.util;

import android.os.Build;

/**
 * Tells from the build properties whether the app runs on an emulator.
 */
public class EmulatorDetector
{
	public static boolean isEmulator()
	{
		return Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.startsWith("unknown")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for")
				|| Build.MANUFACTURER.contains("Genymotion")
				|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
				|| "google_sdk".equals(Build.PRODUCT)
				|| Build.PRODUCT.startsWith("sdk")
				|| "goldfish".equals(Build.HARDWARE)
				|| "ranchu".equals(Build.HARDWARE);
	}
}
