/*
 * Robolectric tests that drive the alarm chain end to end. A move reported to SensorService after
 * its start delay launches LockscreenViewService. That overlay, like AlarmActivity when armed,
 * flashes, plays at full music volume and vibrates until the stored PIN is entered. The launcher
 * entry starts AlarmService, which reopens the alarm screen while armed and schedules its own
 * restart. Boot and update broadcasts restart SensorService only when armed. Tests share the
 * stored preferences, the MusicPlayer singleton and the players list, which collects every
 * MediaPlayer in the order it was created, so the helpers inspect the latest one.
 */
package com.lorrezo.theftalarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.lorrezo.theftalarm.activity.AlarmActivity;
import com.lorrezo.theftalarm.activity.MainActivity;
import com.lorrezo.theftalarm.activity.StartServiceActivity;
import com.lorrezo.theftalarm.common.AlarmActivation;
import com.lorrezo.theftalarm.common.Constants;
import com.lorrezo.theftalarm.common.MusicPlayer;
import com.lorrezo.theftalarm.common.PfsMgr;
import com.lorrezo.theftalarm.common.Util;
import com.lorrezo.theftalarm.service.AlarmService;
import com.lorrezo.theftalarm.service.LockscreenViewService;
import com.lorrezo.theftalarm.service.SensorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	/**
	 * Robolectric builds a fresh application for each test, so these per-instance fields never see
	 * another test's system services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	/**
	 * Read once per test; assertSounds compares the music stream against it to prove the alarm
	 * raised the volume to the top.
	 */
	private final int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	/**
	 * Filled by the create listener in setUp, oldest first, so the last element is the player
	 * created most recently.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		// Robolectric resets its own shadows between tests but not the app's static fields, so
		// this static and the MusicPlayer singleton are cleared here to keep one test's alarm from
		// leaking into the next.
		AlarmActivation.alarmActivation = null;
		MusicPlayer.getInstance().stopMusic();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// ShadowMediaPlayer accepts only data sources registered with addMediaInfo. This one lasts
		// 1000 ms and prepares with no delay, so the default alarm sound can start at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(Constants.DEFAULT_PATH)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Starts the music stream at 4, below the maximum, so the tests can see it pushed to max
		// during the alarm and put back to 4 afterwards.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
	}

	/** Starts the service the manifest resolves for this intent, as Android does. */
	private ServiceController<? extends Service> start(Intent intent) throws Exception {
		// Resolving through the package manager makes the test fail if the manifest does not
		// declare a service for the intent.
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		@SuppressWarnings("unchecked")
		Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
		// Runs onCreate and then onStartCommand with flags 0 and start id 1, as the first start of
		// a service would.
		return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
	}

	private void assertSounds(String path) {
		// Only the newest player is checked, so an earlier player left over from the same test
		// cannot satisfy the assertions.
		MediaPlayer player = players.get(players.size() - 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		assertEquals(Uri.parse(path), shadowOf(player).getSourceUri());
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	private void assertFlashes(View view) {
		// Runs the work already due before the first colour is read, then moves the clock 100 ms
		// to reach the next flash step.
		ShadowLooper.idleMainLooper();
		int first = ((ColorDrawable) view.getBackground()).getColor();
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		int second = ((ColorDrawable) view.getBackground()).getColor();
		// Comparing the sum lets the assertion accept red then blue or blue then red, so the test
		// does not depend on which colour the flash starts with.
		assertEquals(Color.RED + Color.BLUE, first + second);
	}

	private void assertVibrates() throws InterruptedException {
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// Polls up to 100 times at 10 ms, about one second in all, for the last vibration length
		// to reach 1500 ms. The check therefore does not require the vibration to have started
		// before this method runs.
		for (int i = 0; i < 100 && shadowOf(vibrator).getMilliseconds() != 1500; i++)
			Thread.sleep(10);
		assertEquals(1500, shadowOf(vibrator).getMilliseconds());
	}

	/**
	 * Delivers a broadcast to the receivers the manifest's filters resolve, data scheme included
	 * (Robolectric's own delivery drops the scheme).
	 */
	private void broadcast(Intent intent) throws Exception {
		// Builds a new receiver for each resolved entry and calls onReceive directly with the
		// application as context, so the manifest's filters, data scheme included, decide who
		// receives the broadcast.
		for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0))
			((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
	}

	private List<View> overlays() {
		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		// Lists the views currently added to the window manager. An overlay appears here while it
		// is shown and disappears once it is removed.
		return windows.getViews();
	}

	private String nextStartedService() {
		// Takes the intent off the queue of started services, so consecutive calls walk that
		// queue. Null means nothing else was started.
		Intent intent = shadowApp.getNextStartedService();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	@Config(instrumentedPackages = "com.lorrezo.theftalarm.service") // its clock follows the looper's
	public void sensorServiceListensAfterTenSecondsAndAMoveStartsTheLockscreen() throws Exception {
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		// Only queues the start intent; start() then resolves it and runs the service.
		Util.startSensorService(app);
		ServiceController<? extends Service> controller = start(shadowApp.getNextStartedService());
		Service service = controller.get();
		// The looper's clock is paused, so 9999 ms without a listener and then 1 ms more with one
		// pins the start delay to exactly 10 s.
		ShadowLooper.idleMainLooper(9999, TimeUnit.MILLISECONDS);
		assertFalse(sensors.hasListener((SensorService) service));
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		assertTrue(sensors.hasListener((SensorService) service, accelerometer));

		// A first reading is the baseline; a change of exactly 1.5 does not trigger, nor a large
		// one less than 2 s after the last sample; a large one 2 s later does.
		float[][] readings = { { 0, 0, 9.8f }, { 1, 1, 10.3f }, { 5, 5, 5 }, { 5, 5, 5 } };
		// Tracing the waits: the baseline is followed by 2001 ms, so the second reading is
		// sampled. The third reading arrives 0 ms later and is ignored. The fourth repeats the
		// third's values 2001 ms later and still triggers, which shows the skipped reading did not
		// replace the stored sample.
		long[] waits = { 2001, 0, 2001, 0 };
		for (int i = 0; i < readings.length; i++) {
			// Before every event this confirms the previous reading started nothing, so only the
			// last reading may start the lockscreen.
			assertNull(nextStartedService());
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, readings[i]).build());
			ShadowLooper.idleMainLooper(waits[i], TimeUnit.MILLISECONDS);
		}
		assertEquals(LockscreenViewService.class.getName(), nextStartedService());
		// After handing off to the lockscreen, the service stops itself and removes its listener.
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(sensors.hasListener((SensorService) service));
	}

	@Test
	public void lockscreenOverlayFlashesSoundsVibratesAndTheRightPinStopsIt() throws Exception {
		PfsMgr.put(app, "alarm_activated", true);
		PfsMgr.put(app, "vibration_activate", true);
		PfsMgr.put(app, "pin", "1234");
		// Started with an explicit intent, as SensorService does when it reports a move.
		ServiceController<? extends Service> controller = start(new Intent(app, LockscreenViewService.class));
		// The first view in the window manager is the overlay this service added.
		View overlay = overlays().get(0);
		assertFlashes(overlay.findViewById(R.id.layout_lockscreen));
		assertSounds(Constants.DEFAULT_PATH);
		assertVibrates();

		EditText pin = overlay.findViewById(R.id.edittext_enter_pin);
		assertEquals(View.VISIBLE, pin.getVisibility());
		// A wrong PIN shows the wrong-password toast and leaves both the service and the armed
		// flag untouched.
		pin.setText("9999");
		overlay.findViewById(R.id.button_unlock).performClick();
		assertEquals(app.getString(R.string.wrong_passwd), ShadowToast.getTextOfLatestToast());
		assertFalse(shadowOf(controller.get()).isStoppedBySelf());
		assertTrue(PfsMgr.getBoolean(app, "alarm_activated", false));

		pin.setText("1234");
		overlay.findViewById(R.id.button_unlock).performClick();
		assertFalse(PfsMgr.getBoolean(app, "alarm_activated", true));
		// The stop broadcast must be the first broadcast this test records, so the alarm sends
		// nothing else before it.
		assertEquals(Constants.ACTION_STOP_ALARM, shadowApp.getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		// Destroying the service is what puts the volume back to 4, removes the overlay and
		// releases the player, which reaches END.
		controller.destroy();
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(overlays().isEmpty());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 1)).getState());
	}

	@Test
	public void lockscreenPlaysTheRecordingAndOneTapStopsItWithoutPin() throws Exception {
		// Sound type 1 makes the lockscreen play the voice recording instead of the default sound.
		PfsMgr.put(app, "sound_type", 1);
		File recording = new File(Constants.getRecordPath(app) + Constants.AUDIO_RECORDER_FILE_NAME);
		recording.getParentFile().mkdirs();
		// The file only has to exist at the record path; what it plays comes from the media info
		// registered next.
		recording.createNewFile();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(recording.getPath())), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ServiceController<? extends Service> controller = start(new Intent(app, LockscreenViewService.class));
		View overlay = overlays().get(0);
		assertSounds(recording.getPath());
		// This test stores no PIN, and the entry field is expected to be hidden, so a single tap
		// on unlock stops the service.
		assertEquals(View.GONE, overlay.findViewById(R.id.edittext_enter_pin).getVisibility());
		overlay.findViewById(R.id.button_unlock).performClick();
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}

	@Test
	public void alarmScreenWhenArmedSoundsAndStopsOnlyWithThePin() throws Exception {
		PfsMgr.put(app, "alarm_activated", true);
		PfsMgr.put(app, "vibration_activate", true);
		PfsMgr.put(app, "pin", "1234");
		// setup() carries the activity through create, start and resume, which is where the alarm
		// starts.
		ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class).setup();
		Activity activity = controller.get();
		assertFlashes(activity.findViewById(R.id.linear_layout));
		assertSounds(Constants.DEFAULT_PATH);
		assertVibrates();
		// AlarmService reopening the screen starts the sound afresh and releases the earlier player.
		Robolectric.buildActivity(AlarmActivity.class).setup();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertSounds(Constants.DEFAULT_PATH);

		// Back and the volume keys are swallowed.
		activity.onBackPressed();
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// Neither back nor the volume keys may close the screen; dispatchKeyEvent returning true
		// shows the volume keys were consumed.
		assertFalse(activity.isFinishing());

		EditText pin = activity.findViewById(R.id.edit_pin_code);
		pin.setText("12");
		// StartApp.click finds the view by its visible text and climbs to the nearest clickable
		// parent.
		StartApp.click(activity, app.getString(R.string.stopName));
		assertEquals(app.getString(R.string.wrong_pin), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		pin.setText("1234");
		StartApp.click(activity, app.getString(R.string.stopName));
		assertTrue(activity.isFinishing());
		assertFalse(PfsMgr.getBoolean(app, "alarm_activated", true));
		// A correct PIN disarms, stops AlarmService and restores the starting volume of 4.
		assertEquals(AlarmService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		controller.destroy();
	}

	@Test
	public void alarmScreenWhenNotArmedOpensTheMainScreen() {
		// Nothing is stored, so the flag reads as not armed. The screen sends the user to
		// MainActivity, closes itself and creates no player.
		Activity activity = Robolectric.buildActivity(AlarmActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertTrue(players.isEmpty());
	}

	@Test
	public void launcherEntryStartsAlarmServiceWhichOpensTheAlarmWhileArmed() throws Exception {
		// The launcher query goes through the manifest, so StartServiceActivity must be declared
		// as the launcher entry.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		boolean listed = false;
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0))
			listed |= info.activityInfo.name.equals(StartServiceActivity.class.getName());
		assertTrue(listed);
		Activity entry = Robolectric.buildActivity(StartServiceActivity.class).setup().get();
		// The entry activity only starts the service and finishes at once.
		assertTrue(entry.isFinishing());

		ServiceController<? extends Service> controller = start(shadowApp.getNextStartedService());
		// The first start happens while unarmed, so no activity is opened.
		assertNull(shadowApp.getNextStartedActivity());
		PfsMgr.put(app, "alarm_activated", true);
		// A second start command, with start id 2, after arming opens the alarm screen.
		controller.startCommand(0, 2);
		Intent opened = shadowApp.getNextStartedActivity();
		assertEquals(AlarmActivity.class.getName(), opened.getComponent().getClassName());
		// NEW_TASK is checked because the activity is started from a service rather than an
		// activity.
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertNotNull(app.getPackageManager().resolveActivity(opened, 0));

		// A settings change puts the music volume back to its maximum.
		app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
		ShadowLooper.idleMainLooper();
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Removing the task schedules the restart.
		controller.get().onTaskRemoved(null);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(AlarmService.class.getName(), restart.getComponent().getClassName());
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}

	@Test
	public void bootAndOwnUpdateRestartTheSensorServiceOnlyWhenArmed() throws Exception {
		// The three ways the app comes back after a restart. PACKAGE_REPLACED carries this
		// package's URI, which only the broadcast helper delivers with its scheme intact.
		Intent[] broadcasts = { new Intent(Intent.ACTION_BOOT_COMPLETED),
				new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())),
				new Intent(Intent.ACTION_MY_PACKAGE_REPLACED) };
		for (Intent broadcast : broadcasts) {
			PfsMgr.put(app, "alarm_activated", false);
			broadcast(broadcast);
			assertNull(nextStartedService());
			PfsMgr.put(app, "alarm_activated", true);
			broadcast(broadcast);
			// The action is the failure message, so a failure names the broadcast that misbehaved.
			// The following assertNull proves exactly one start.
			assertEquals(broadcast.getAction(), SensorService.class.getName(), nextStartedService());
			assertNull(nextStartedService());
		}
		// A replacement of some other package must not restart anything, even while the alarm is
		// still armed.
		broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other")));
		assertNull(nextStartedService());
	}
}
