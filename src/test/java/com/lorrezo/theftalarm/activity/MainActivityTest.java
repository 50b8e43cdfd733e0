/*
 * Robolectric tests for the main screen, each launched through the manifest's launcher entry with
 * StartApp.launch. They cover arming with or without overlay permission, including the 2 s recheck
 * after returning from the permission screen. They also cover disarming, keeping the toggle in
 * step with the stored flag, requesting runtime permissions on resume, and the rating prompt
 * driven by the stored launch count. The last checks cover the Help, More apps and Settings
 * buttons and the banner container. Preferences and the static ShadowSettings overlay flag are the
 * state each test sets before launching.
 */
package com.lorrezo.theftalarm.activity;

import static com.lorrezo.theftalarm.StartApp.click;
import static com.lorrezo.theftalarm.StartApp.launch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdView;
import com.lorrezo.theftalarm.R;
import com.lorrezo.theftalarm.common.Constants;
import com.lorrezo.theftalarm.common.PfsMgr;
import com.lorrezo.theftalarm.service.SensorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);

	private ToggleButton toggle(Activity activity) {
		// The arming toggle; its checked state mirrors the stored "alarm_activated" flag.
		return activity.findViewById(R.id.active_alarm);
	}

	@Test
	public void armWithOverlayPermissionStartsSensorService() throws Exception {
		// The overlay flag lives in a static shadow, so each test sets it before launching.
		ShadowSettings.setCanDrawOverlays(true);
		Activity activity = launch().get();
		toggle(activity).performClick();
		// With overlay permission, one click arms at once: it shows the 10 s toast, stores the
		// flag and starts SensorService.
		assertEquals("Alarm will activate after 10s", ShadowToast.getTextOfLatestToast());
		assertTrue(PfsMgr.getBoolean(app, "alarm_activated", false));
		assertEquals(SensorService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void armWithoutOverlayPermissionAsksThenArmsOrTurnsOffTwoSecondsLater() throws Exception {
		ShadowSettings.setCanDrawOverlays(false);
		Activity activity = launch().get();
		toggle(activity).performClick();
		// Without permission, the click opens the system overlay screen for this package and
		// starts nothing.
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
		assertEquals("package:" + app.getPackageName(), asked.getDataString());
		assertNull(shadowApp.getNextStartedService());

		// Granted: armed and stored, so the toggle and BootReceiver see it later.
		ShadowSettings.setCanDrawOverlays(true);
		// The result is delivered as canceled in both cases, so the outcome rests only on the
		// permission check the screen makes afterwards.
		shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
		// 1999 ms then 1 ms shows the check runs exactly 2 s after the result comes back.
		ShadowLooper.idleMainLooper(1999, TimeUnit.MILLISECONDS);
		assertNull(shadowApp.getNextStartedService());
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		assertEquals(SensorService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
		assertTrue(PfsMgr.getBoolean(app, "alarm_activated", false));

		// Still denied: the toggle goes back off and nothing is armed.
		PfsMgr.put(app, "alarm_activated", false);
		ShadowSettings.setCanDrawOverlays(false);
		// setChecked fires no click listener, so the toggle looks armed without sending a second
		// permission request.
		toggle(activity).setChecked(true);
		shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
		// Still denied after the 2 s delay: the toggle is switched back off and neither a service
		// start nor the flag is left behind.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertFalse(toggle(activity).isChecked());
		assertNull(shadowApp.getNextStartedService());
		assertFalse(PfsMgr.getBoolean(app, "alarm_activated", false));
	}

	@Test
	public void disarmClearsFlagAndStopsSensorService() throws Exception {
		PfsMgr.put(app, "alarm_activated", true);
		Activity activity = launch().get();
		// Clicking an armed toggle clears the flag and stops SensorService.
		toggle(activity).performClick();
		assertFalse(PfsMgr.getBoolean(app, "alarm_activated", true));
		assertEquals(SensorService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void toggleFollowsStoredFlagAtStartAndOnStopBroadcast() throws Exception {
		PfsMgr.put(app, "alarm_activated", true);
		Activity activity = launch().get();
		assertTrue(toggle(activity).isChecked());
		PfsMgr.put(app, "alarm_activated", false);
		// Broadcasts go to dynamically registered receivers only when the looper is idled. The
		// screen re-reads the stored flag instead of simply flipping the toggle.
		app.sendBroadcast(new Intent(Constants.ACTION_STOP_ALARM));
		ShadowLooper.idleMainLooper();
		assertFalse(toggle(activity).isChecked());
	}

	@Test
	public void missingPermissionsAreAskedOnResumeAndADenialClosesTheScreen() throws Exception {
		Activity activity = launch().get();
		// Both permissions are requested together in this order, and the request code is reused
		// for the simulated answers.
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE }, asked);
		int code = shadowOf(activity).getLastRequestedPermission().requestCode;

		// An empty result, as Android delivers when a request is interrupted, does not close the
		// screen, nor does all granted. A single denial does.
		activity.onRequestPermissionsResult(code, asked, new int[0]);
		activity.onRequestPermissionsResult(code, asked, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		assertFalse(activity.isFinishing());
		activity.onRequestPermissionsResult(code, asked, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
		assertTrue(activity.isFinishing());
	}

	@Test
	public void grantedPermissionsAreNotAskedAgain() throws Exception {
		// Permissions granted before launch mean nothing is requested on resume.
		shadowApp.grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity activity = launch().get();
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void backOnTenthLaunchAsksForRatingAndRateOpensTheMarket() throws Exception {
		PfsMgr.put(app, "launch_count", 9);
		Activity activity = launch().get();
		// Launching raises the stored count from 9 to 10, and back on that launch shows the rating
		// dialog instead of closing.
		assertEquals(10, PfsMgr.getInt(app, "launch_count", 0));
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The positive button stores that the user rated and opens the store's details page for
		// this package.
		assertTrue(PfsMgr.getBoolean(app, "rating", false));
		assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());

		// Once rated, back on a tenth launch just closes.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void ratingExitClosesAndOtherLaunchesCloseOnBack() throws Exception {
		// A count of 19 becomes 20 on launch, which also prompts. The negative button closes the
		// screen without storing a rating.
		PfsMgr.put(app, "launch_count", 19);
		Activity activity = launch().get();
		activity.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
		assertFalse(PfsMgr.getBoolean(app, "rating", false));

		ShadowAlertDialog.reset();
		// This launch counts 21, and back closes without any dialog; reset() makes sure an older
		// dialog cannot be mistaken for a new one.
		Activity eleventh = launch().get();
		eleventh.onBackPressed();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(eleventh.isFinishing());
	}

	@Test
	public void helpShowsTheBundledPage() throws Exception {
		Activity activity = launch().get();
		click(activity, "Help");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		// The help activity is built from the exact intent the button sent, so any extras it needs
		// come from there.
		Activity help = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		ShadowWebView web = shadowOf((android.webkit.WebView) help.findViewById(R.id.webview_upgrade));
		assertEquals("file:///android_asset/application.html", web.getLastLoadedUrl());
		// The page is loaded from the bundled assets, and the asset must exist.
		assertNotNull(app.getAssets().open("application.html"));
	}

	@Test
	public void moreAppsOpensMarketSearchAndNoMarketAppIsCaught() throws Exception {
		Activity activity = launch().get();
		click(activity, "More apps");
		assertEquals("market://search?q=Example Studio", shadowOf(activity).getNextStartedActivity().getDataString());

		// checkActivities(true) makes startActivity throw when nothing resolves the intent. The
		// screen staying open shows the failure is caught.
		shadowApp.checkActivities(true);
		click(activity, "More apps");
		assertFalse(activity.isFinishing());
	}

	@Test
	public void bannerIsPlacedInItsContainer() throws Exception {
		Activity activity = launch().get();
		LinearLayout banner = activity.findViewById(R.id.linear_layout_adview);
		// The container is expected to hold exactly one child, the ad banner.
		assertEquals(1, banner.getChildCount());
		assertTrue(banner.getChildAt(0) instanceof AdView);
	}

	@Test
	public void settingsButtonOpensSettings() throws Exception {
		Activity activity = launch().get();
		click(activity, "Settings");
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
