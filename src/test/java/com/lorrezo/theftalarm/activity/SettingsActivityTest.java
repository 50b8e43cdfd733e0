/*
 * Robolectric tests for the settings screen, opened each time from the main screen's Settings
 * button. The Tracks provider stands in for MediaStore with two tracks, so the media list shows
 * the bundled siren followed by those rows. The tests cover showing stored choices, the sound-type
 * choice opening either the media list or the recorder dialog, and previewing at full volume with
 * restore on OK or Cancel. They also cover the recorder's timer and its static MediaRecorder, the
 * PIN change rules, vibration, and the slide animations when closing. The players list and the
 * starting volume of 5 let the tests see previews start, get released and hand the volume back.
 */
package com.lorrezo.theftalarm.activity;

import static com.lorrezo.theftalarm.StartApp.click;
import static com.lorrezo.theftalarm.StartApp.launch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.lorrezo.theftalarm.R;
import com.lorrezo.theftalarm.common.Constants;
import com.lorrezo.theftalarm.common.MusicPlayer;
import com.lorrezo.theftalarm.common.PfsMgr;
import com.lorrezo.theftalarm.common.VoiceRecorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/** MediaStore with two music tracks. */
	public static class Tracks extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Ignores every argument and returns a fresh cursor with the same two rows, holding name
		 * and path columns, for any query on this authority.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA });
			cursor.addRow(new Object[] { "one.mp3", "/music/one.mp3" });
			cursor.addRow(new Object[] { "two.mp3", "/music/two.mp3" });
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final AudioManager audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		MusicPlayer.getInstance().stopMusic();
		// Registering the provider under the MediaStore authority routes the screen's media
		// queries here.
		Robolectric.buildContentProvider(Tracks.class).create(MediaStore.AUTHORITY);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// A volume of 5, below the maximum, so a preview at full volume and the later restore to 5
		// both show.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
	}

	/** Opens the settings screen from the main screen's Settings button. */
	private Activity openSettings() throws Exception {
		Activity main = launch().get();
		click(main, "Settings");
		// The activity is built from the intent the Settings button actually sent, so whatever it
		// carries reaches the screen.
		return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** removeDialog was called: showing the id again builds a new dialog. */
	private void assertRemoved(Activity activity, int id, Dialog dialog) {
		activity.showDialog(id);
		assertNotSame(dialog, ShadowDialog.getLatestDialog());
	}

	private AlertDialog clickItem(int index) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Idling after the click lets any work the item handler posted to the main looper finish
		// before the test inspects the result.
		shadowOf(dialog).clickOnItem(index);
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void opensShowingStoredChoicesBannerAndSlideAnimation() throws Exception {
		PfsMgr.put(app, "vibration_activate", true);
		PfsMgr.put(app, "media_path", "/music/two.mp3");
		// Only the path is stored here, yet the screen is expected to show the name two.mp3. With
		// no sound type stored, it reads as the media list.
		Activity activity = openSettings();
		assertEquals("Media list", text(activity, R.id.tvSoundType));
		assertEquals("On", text(activity, R.id.tvVibrationType));
		assertEquals("two.mp3", text(activity, R.id.tvMediaName));
		assertTrue(((LinearLayout) activity.findViewById(R.id.ad_view)).getChildAt(0) instanceof AdView);
		// The screen slides in from the left on opening.
		assertEquals(R.anim.push_left_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());

		PfsMgr.put(app, "sound_type", 1);
		PfsMgr.put(app, "vibration_activate", false);
		// A fresh screen re-reads the stored choices; with the voice record type, the media name
		// row is hidden.
		activity = openSettings();
		assertEquals("Voice record", text(activity, R.id.tvSoundType));
		assertEquals("Off", text(activity, R.id.tvVibrationType));
		assertEquals(View.GONE, activity.findViewById(R.id.tvMediaName).getVisibility());
	}

	@Test
	public void soundTypeChoiceIsStoredAndOpensThatTypesDialog() throws Exception {
		Activity activity = openSettings();
		click(activity, "Sound type");
		// Item 1 stores the voice record type and opens the recorder dialog, recognised by its
		// start/stop button.
		clickItem(1);
		assertEquals(1, PfsMgr.getInt(app, "sound_type", 0));
		assertEquals("Voice record", text(activity, R.id.tvSoundType));
		assertEquals(View.GONE, activity.findViewById(R.id.tvMediaName).getVisibility());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnStartStop));

		click(activity, "Sound type");
		clickItem(0);
		assertEquals(0, PfsMgr.getInt(app, "sound_type", 1));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvMediaName).getVisibility());
		// The siren comes first, then the provider's tracks in cursor order, so index 2 is
		// two.mp3.
		assertArrayEquals(new CharSequence[] { "Police siren", "one.mp3", "two.mp3" }, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
	}

	@Test
	public void mediaListPreviewsAtFullVolumeStoresTheChoiceAndCancelRestoresVolume() throws Exception {
		// Registered so the preview player can prepare this path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("/music/two.mp3")), new ShadowMediaPlayer.MediaInfo(1000, 0));
		Activity activity = openSettings();
		activity.showDialog(0);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Clicking a track previews it at once at the stream's maximum volume.
		AlertDialog dialog = clickItem(2);
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		MediaPlayer preview = players.get(players.size() - 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(preview).getState());
		assertEquals(Uri.parse("/music/two.mp3"), shadowOf(preview).getSourceUri());

		// OK stores both name and path, shows the name, restores the volume to 5 and releases the
		// preview player.
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("two.mp3", PfsMgr.getString(app, "media_name", null));
		assertEquals("/music/two.mp3", PfsMgr.getString(app, "media_path", null));
		assertEquals("two.mp3", text(activity, R.id.tvMediaName));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview).getState());

		activity = openSettings();
		activity.showDialog(0);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Reopening checks the stored track, position 2, in the list.
		assertEquals(2, dialog.getListView().getCheckedItemPosition());
		clickItem(0);
		// Cancel after choosing the siren keeps the stored path and still restores the volume.
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("/music/two.mp3", PfsMgr.getString(app, "media_path", null));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void voiceRecordTimesAndRecordsToTheRecordFolder() throws Exception {
		Activity activity = openSettings();
		activity.showDialog(1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		Button startStop = dialog.findViewById(R.id.btnStartStop);
		startStop.performClick();
		// The first tick shows 00:01 right after starting, and 60 s more reach 01:01, one step per
		// second in mm:ss.
		ShadowLooper.idleMainLooper();
		assertEquals("Stop", startStop.getText().toString());
		assertEquals("Recording.......", ((TextView) dialog.findViewById(R.id.tvStatus)).getText().toString());
		TextView time = dialog.findViewById(R.id.tvTime);
		assertEquals("00:01", time.getText().toString());
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		assertEquals("01:01", time.getText().toString());

		// The recorder is a private static in VoiceRecorder, so it is read reflectively to check
		// where it writes and whether it is still held.
		Field field = VoiceRecorder.class.getDeclaredField("recorder");
		field.setAccessible(true);
		MediaRecorder recorder = (MediaRecorder) field.get(null);
		assertEquals(new File(Constants.getRecordPath(app), "recorded.3gp").getPath(), shadowOf(recorder).getOutputPath());
		// The record folder exists by the time recording has started.
		assertTrue(new File(Constants.getRecordPath(app)).isDirectory());

		startStop.performClick();
		ShadowLooper.idleMainLooper();
		assertNull(field.get(null));
		// After stopping, the recorder is released and set to null. Five more seconds leave the
		// time unchanged, so the timer has stopped as well.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals("01:01", time.getText().toString());
		assertRemoved(activity, 1, dialog);

		// Cancel with nothing recorded closes the dialog without throwing.
		dialog = ShadowDialog.getLatestDialog();
		// Cancel with nothing recorded must not throw and removes the dialog, so the next
		// showDialog builds a new one.
		dialog.findViewById(R.id.btnCancel).performClick();
		assertRemoved(activity, 1, dialog);

		// Leaving the screen mid-recording stops the recorder and the timer.
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		controller.get().showDialog(1);
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btnStartStop).performClick();
		ShadowLooper.idleMainLooper();
		time = dialog.findViewById(R.id.tvTime);
		// Destroying the activity mid-recording releases the recorder and stops the timer, leaving
		// the time at 00:01.
		controller.destroy();
		assertNull(field.get(null));
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals("00:01", time.getText().toString());
	}

	/**
	 * Fills all three fields even when the current-PIN field is hidden, then presses OK and
	 * returns the dialog for inspection.
	 */
	private AlertDialog pinDialog(Activity activity, String current, String pin, String confirm) {
		click(activity, "Change PIN");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.tvPinCurrent)).setText(current);
		((TextView) dialog.findViewById(R.id.tvPinNew)).setText(pin);
		((TextView) dialog.findViewById(R.id.tvPinConfirm)).setText(confirm);
		dialog.findViewById(R.id.btnOK).performClick();
		return dialog;
	}

	@Test
	public void pinIsSetWhenNewEqualsConfirmation() throws Exception {
		Activity activity = openSettings();
		AlertDialog dialog = pinDialog(activity, "", "1234", "1234");
		// With no PIN stored, the current-PIN field and its label are hidden. Matching new and
		// confirmation values are stored, and the dialog, id 3, is removed.
		assertEquals(View.GONE, dialog.findViewById(R.id.tvPinCurrent).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.tvCurrent).getVisibility());
		assertEquals("1234", PfsMgr.getString(app, "pin", null));
		assertRemoved(activity, 3, dialog);
	}

	@Test
	public void pinRulesToastAndStoreNothing() throws Exception {
		PfsMgr.put(app, "pin", "1234");
		Activity activity = openSettings();
		// With a PIN stored, the current field is shown, and a wrong current PIN is rejected with
		// a toast.
		AlertDialog dialog = pinDialog(activity, "9999", "5555", "5555");
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.tvPinCurrent).getVisibility());
		assertEquals("Current PIN is wrong", ShadowToast.getTextOfLatestToast());
		dialog.dismiss();
		pinDialog(activity, "1234", "5555", "5556").dismiss();
		assertEquals("New PIN and its confirmation differ", ShadowToast.getTextOfLatestToast());
		// Three failures in turn, a wrong current PIN, a mismatched confirmation and an empty new
		// PIN, each show a toast. The stored PIN stays 1234 throughout.
		pinDialog(activity, "1234", "", "");
		assertEquals("pin can not empty", ShadowToast.getTextOfLatestToast());
		assertEquals("1234", PfsMgr.getString(app, "pin", null));
	}

	@Test
	public void vibrationChoiceIsStoredAndShown() throws Exception {
		Activity activity = openSettings();
		click(activity, "Vibration");
		// Item 0 stores vibration on and shows On; item 1 stores it off.
		clickItem(0);
		assertTrue(PfsMgr.getBoolean(app, "vibration_activate", false));
		assertEquals("On", text(activity, R.id.tvVibrationType));
		click(activity, "Vibration");
		clickItem(1);
		assertFalse(PfsMgr.getBoolean(app, "vibration_activate", true));
	}

	@Test
	public void backButtonAndKeyCloseWithSlideRight() throws Exception {
		Activity activity = openSettings();
		click(activity, "Back");
		assertTrue(activity.isFinishing());
		// The Back button closes the screen with push_right_in as the entry animation.
		assertEquals(R.anim.push_right_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());

		activity = openSettings();
		// The back key needs both down and up events to close the screen; this path sets
		// push_right_out as the exit animation.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertEquals(R.anim.push_right_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
	}
}
