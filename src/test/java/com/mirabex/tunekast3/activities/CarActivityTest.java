/*
 * Drives the car-mode screen through AppHost, which binds the media service, starts the host
 * activity and hands back its car activity for each test. Tests feed audio-state actions to the
 * controller and read the status label or the latest toast. They click the exit view while
 * stepping the main looper frame by frame, and answer the GPS dialogs by button or by cancel,
 * checking stored preferences, started intents and dialog messages. Touches are built as raw
 * MotionEvents so that a double tap on the background reaches the weather path, whose refusal
 * messages depend on the gps_enabled preference and the enabled location providers.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CarActivityTest {

	/**
	 * Prefix that is joined with a name such as PlayRadio to form the action string handed to
	 * updateUi.
	 */
	private static final String UI = "com.mirabex.SAMPLE_SHOWAudioUiController.";

	private BaseExtendedActivity group;
	private CarActivity car;

	/**
	 * Each test gets a freshly started host and car activity, and the media service is bound
	 * before the host starts.
	 */
	@Before
	public void setUp() {
		AppHost.bindMediaService();
		group = AppHost.start().get();
		car = AppHost.carActivity(group);
	}

	private String label(CarActivity activity) {
		return ((TextView) activity.findViewById(R.id.car_mode_status_label)).getText().toString();
	}

	/**
	 * Reads the message of whichever AlertDialog was shown last, so it must be called only after
	 * the dialog under test has appeared.
	 */
	private String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void opensSizedWithStatusOfController() {
		// The open animation ran while the host showed the window (AppHost.start idles).
		assertEquals(View.VISIBLE, car.findViewById(R.id.car_mode_root).getVisibility());
		// Screen 1080 px wide, 360 dp (ScreenWidth extra and measured width): k = 1080 / 2160 px.
		View exit = car.findViewById(R.id.car_mode_exit);
		// At xxhdpi one dp is 3 px, so 216x108 px is 72x36 dp; because the params and the measured
		// size agree, a layout pass has already applied them.
		assertEquals(216, exit.getLayoutParams().width);
		assertEquals(108, exit.getLayoutParams().height);
		assertEquals(216, exit.getWidth());
		assertEquals(108, exit.getHeight());
		// UiCalculations: 360x120 dp drawn for 720 dp, half the screen, sized once though set up twice.
		View play = car.findViewById(R.id.car_mode_background_play);
		// Traced: 360 dp x (360 / 720) = 180 dp, times 3 px = 540; 120 dp x 0.5 x 3 = 180.
		assertEquals(540, play.getLayoutParams().width);
		assertEquals(180, play.getLayoutParams().height);
		// Not bound yet when car mode was created.
		assertEquals("Stopped", label(car));

		// Only a car activity created after the PlayRadio action is checked, which shows that the
		// label is read from the controller when car mode is built.
		AppHost.controller().updateUi(UI + "PlayRadio", null);
		AppHost.idle(0);
		CarActivity second = AppHost.carActivity(AppHost.start().get());
		assertEquals("Playing", label(second));
	}

	@Test
	public void labelFollowsAudioBroadcasts() {
		// Each row pairs an action name with the label it must yield; the name is used as the
		// assertion message so that a failing row is identified.
		String[][] cases = {{"BufferingRadio", "Connecting…"}, {"PlayRadio", "Playing"},
			{"PauseEpisode", "Stopped"}};
		for (String[] c : cases) {
			AppHost.controller().updateUi(UI + c[0], null);
			AppHost.idle(0);
			assertEquals(c[0], c[1], label(car));
		}
		// A reconnect shows a long toast rather than changing the label.
		AppHost.controller().updateUi(UI + "ReconnectedStream", null);
		AppHost.idle(0);
		assertEquals(car.getString(R.string.stream_reconnected), ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void exitClosesOnceAndBroadcasts() {
		View exit = car.findViewById(R.id.car_mode_exit);
		// t marks the first click, so the second click lands about 200 ms into the close
		// animation.
		long t = SystemClock.uptimeMillis();
		exit.performClick();
		runFrames(t + 200);
		exit.performClick();
		// The close is still running after the second click, so the group is not yet finishing.
		assertFalse(group.isFinishing());
		long finishedAt = runFrames(t + 1000);
		assertTrue(group.isFinishing());
		// One 400 ms close, not restarted by the second click.
		assertTrue(finishedAt - t < 550);
		// Destroying the car activity needs more looper time after the group starts finishing.
		AppHost.idle(1000);
		assertTrue(car.isDestroyed());
		int closed = 0;
		// Every broadcast the app sent is scanned and exactly one must carry the closed action, so
		// a double close would be caught.
		for (Intent i : shadowOf(AppHost.app()).getBroadcastIntents()) {
			if ("com.mirabex.SAMPLE_SHOW.actionCarModeClosed".equals(i.getAction())) {
				closed++;
				assertEquals("CarMode", i.getStringExtra("EXTRA_CAR_MODE_TYPE"));
			}
		}
		assertEquals(1, closed);
	}

	/** Runs the main looper one task (animation frame) at a time, up to the time or the finish. */
	private long runFrames(long time) {
		// The 500-task cap bounds the loop should the time never be reached, and stopping at the
		// finish makes the returned time the moment of finishing.
		for (int i = 0; i < 500 && SystemClock.uptimeMillis() < time && !group.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		return SystemClock.uptimeMillis();
	}

	@Test
	public void enableGpsDialogStoresChoice() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(car);
		int[] runs = new int[2];
		Runnable yes = () -> runs[0]++;
		Runnable no = () -> runs[1]++;
		// Zero stands for no button, and that round cancels the dialog instead of clicking.
		for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE, 0}) {
			// The flag is preset to the opposite of the value the round expects, so each assertion
			// shows that the dialog wrote it.
			prefs.edit().putBoolean("gps_enabled", button != AlertDialog.BUTTON_NEGATIVE).commit();
			car.showEnableGPSDialog(yes, no);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (button == 0) {
				dialog.cancel();
			} else {
				dialog.getButton(button).performClick();
			}
			AppHost.idle(0);
			assertEquals(button == AlertDialog.BUTTON_NEGATIVE, prefs.getBoolean("gps_enabled", false));
		}
		// Across the three rounds, yes runs once and no runs twice.
		assertArrayEquals(new int[] {1, 2}, runs);
	}

	@Test
	public void gpsSettingsDialogOpensSettingsOrTellsFailure() {
		car.showGPSSettingsDialog();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(0);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
			shadowOf(AppHost.app()).getNextStartedActivity().getAction());

		// With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
		// no activity resolves, so the second click takes the failure path and shows its message.
		shadowOf(AppHost.app()).checkActivities(true);
		car.showGPSSettingsDialog();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(0);
		assertEquals(car.getString(R.string.gps_fail_to_open_settings), dialogMessage());
	}

	@Test
	public void doubleTapTellsWhyNoWeather() {
		AppHost.idle(600);
		// With both providers off and gps_enabled not set in this test, the consent message comes
		// first.
		LocationManager lm = (LocationManager) car.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		doubleTap();
		assertEquals(car.getString(R.string.gps_disallowed), dialogMessage());

		// Once consent is stored, the provider check comes next.
		PreferenceManager.getDefaultSharedPreferences(car).edit().putBoolean("gps_enabled", true).commit();
		doubleTap();
		assertEquals(car.getString(R.string.gps_disabled_all_providers), dialogMessage());

		// With GPS enabled but no location set in this test, the location-problems message is
		// shown.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		doubleTap();
		assertEquals(car.getString(R.string.gps_get_location_problems), dialogMessage());
	}

	private void doubleTap() {
		View view = car.findViewById(R.id.car_mode_background);
		long t = SystemClock.uptimeMillis();
		// Two taps 150 ms apart, where each UP keeps the down time of its DOWN; the events are
		// dispatched back to back and the looper idles only once, at the end.
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN,
			MotionEvent.ACTION_UP};
		long[] times = {t, t + 50, t + 150, t + 200};
		for (int i = 0; i < 4; i++) {
			long down = i < 2 ? t : t + 150;
			view.dispatchTouchEvent(MotionEvent.obtain(down, times[i], actions[i], 100, 100, 0));
		}
		AppHost.idle(0);
	}
}
