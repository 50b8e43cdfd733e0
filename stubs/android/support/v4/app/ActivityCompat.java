// Stand-in for the support library's ActivityCompat (not served on Maven Central): the one
// member the app calls, handed on to the platform's own call.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		// Requires API 23, unlike the support library's fallback.
		activity.requestPermissions(permissions, requestCode);
	}
}
