/*
 * Checks the weather audio that a double tap on the car-mode background starts, with a local
 * WeatherServer answering the app's weather requests. start wires everything in order: server up,
 * media durations registered for the stream and each audio part, a profile pointing at the server
 * stored, GPS consent set, service bound, app launched, and a fixed GPS location placed in both
 * location managers, then the radio optionally started. runUntil steps the looper while the HTTP
 * round trip runs on other threads, and appends each new URL played in context 6 to parts. The
 * tests compare parts with the expected lead, forecast and preroll order, and the server is
 * stopped after every test.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.host.AppHost;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import weatherservice.WeatherServer;

/** The weather audio a double tap on the car-mode screen plays, against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class WeatherAudioTest {

	/**
	 * Radio URL, registered with a 600000 ms duration so that it outlasts any test.
	 */
	private static final String STREAM = "http://localhost:1/stream";

	private WeatherServer server;
	private String audio;
	private MediaPlayerService svc;
	private CarActivity car;
	private final List<String> parts = new ArrayList<String>();

	/** Starts the service and the app with the device at lat/lon; radio plays when asked. */
	private void start(double lat, double lon, boolean radio) throws Exception {
		// Port 0 is passed, and the port actually bound is read back with getPort for every URL
		// built below.
		server = new WeatherServer(0);
		server.start();
		audio = "http://localhost:" + server.getPort() + "/audio/";
		AppHost.media(STREAM, 600000);
		// Three weather parts of 300 ms each, keyed by the URLs the tests expect the weather run
		// to play.
		for (String part : new String[] {"lead", "forecast-new-york", "preroll"}) {
			AppHost.media(audio + part + ".wav", 300);
		}
		// The profile has no breaking-news URLs, and its weather service URL points at the
		// server's /weather path.
		AppHost.storeProfile("{\"streamUrl\": \"" + STREAM + "\", \"breakingNewsUrls\": [], "
			+ "\"weatherServiceUrl\": \"http://localhost:" + server.getPort() + "/weather\"}");
		// gps_enabled is stored as true so that the double tap gets past the consent check
		// exercised in CarActivityTest.
		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit()
			.putBoolean("gps_enabled", true).commit();
		svc = AppHost.bindMediaService();
		car = AppHost.carActivity(AppHost.start().get());
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		// Robolectric keeps a location manager per context: the app's and the activity's.
		for (LocationManager lm : new LocationManager[] {AppHost.app().getSystemService(LocationManager.class),
			car.getSystemService(LocationManager.class)}) {
			shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		}
		if (radio) {
			AppHost.controller().playRadio();
			AppHost.idle(300);
			// The radio is confirmed playing in context 0 before any tap, the state that the
			// weather tests expect it to return to.
			assertPlaying(0, STREAM);
		}
	}

	@After
	public void stopServer() {
		// Null when a test failed before start created the server.
		if (server != null) {
			server.stop();
		}
	}

	private void doubleTap() {
		View view = car.findViewById(R.id.car_mode_background);
		long t = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN,
			MotionEvent.ACTION_UP};
		long[] at = {0, 50, 150, 200};
		for (int i = 0; i < 4; i++) {
			// i & 2 is 0 for the first tap's events and 2 for the second's, so the down times are
			// t, t, t + 150, t + 150.
			long down = t + at[i & 2];
			view.dispatchTouchEvent(MotionEvent.obtain(down, t + at[i], actions[i], 100, 100, 0));
			if (i < 3) {
				// Idles by the gap to the next event (50, 100, then 50 ms), so the clock matches
				// each event's time.
				AppHost.idle(at[i + 1] - at[i]);
			}
		}
	}

	/** Runs the looper (and the HTTP round trip) until done, noting each weather part played. */
	private void runUntil(BooleanSupplier done) throws InterruptedException {
		// Five seconds of real time are allowed, because the server answers on other threads.
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The short sleep lets the server thread work before the looper is stepped by 10 ms.
			Thread.sleep(5);
			AppHost.idle(10);
			// A URL is recorded only when it differs from the last one recorded, so a part seen on
			// many polls appears once, and a part played twice in a row would also appear once.
			if (svc.getContext() == 6 && (parts.isEmpty() || !svc.getUrl().equals(parts.get(parts.size() - 1)))) {
				parts.add(svc.getUrl());
			}
			// Checked on every poll: while context 6 is active and not stopped, the controller
			// must report weather audio playing.
			if (svc.getContext() == 6 && svc.getState() != MediaPlayerService.STATE_STOPPED) {
				assertTrue(AppHost.controller().isWeatherAudioPlay());
			}
		}
	}

	private boolean playing(int context) {
		return svc.getContext() == context && svc.getState() == MediaPlayerService.STATE_PLAYING;
	}

	private void assertPlaying(int context, String url) {
		assertTrue(playing(context));
		assertEquals(url, svc.getUrl());
	}

	private void assertDialog(AlertDialog before, int message) throws InterruptedException {
		// Waits for a dialog other than before, because the dialog appears only after the looper
		// and the server have run.
		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(car.getString(message), shadowOf(dialog).getMessage().toString());
		// A refused request must leave the radio untouched and record no parts.
		assertFalse(AppHost.controller().isWeatherAudioPlay());
		assertTrue(parts.isEmpty());
		assertPlaying(0, STREAM);
	}

	@Test
	public void doubleTapPlaysTheWeatherPartsInTurnThenTheRadioAgain() throws Exception {
		// New York coordinates, matching the forecast-new-york part registered in start.
		start(40.7128, -74.0060, true);
		doubleTap();
		assertTrue(AppHost.controller().isWeatherAudioPlay());
		// Done once preroll has been recorded and context 0 plays again.
		runUntil(() -> parts.contains(audio + "preroll.wav") && playing(0));
		assertEquals(Arrays.asList(audio + "lead.wav", audio + "forecast-new-york.wav", audio + "preroll.wav"), parts);
		assertPlaying(0, STREAM);
		assertFalse(AppHost.controller().isWeatherAudioPlay());
		// Neither part is flagged as failed after a clean run.
		assertFalse(AppHost.controller().getWeatherAudio().isLeadAudioPlayError());
		assertFalse(AppHost.controller().getWeatherAudio().isForecastAudioPlayError());
	}

	@Test
	public void serviceErrorAndUnreachableServiceShowTheirMessages() throws Exception {
		// Coordinates 0, 0 yield the incorrect-location message.
		start(0, 0, true);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		doubleTap();
		assertDialog(before, R.string.weather_incorrect_location);

		// The first dialog is dismissed and becomes the before value, so the second wait needs a
		// new dialog.
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		first.dismiss();
		// With the server stopped, the next request gets the service-unavailable message instead.
		server.stop();
		AppHost.idle(1000);
		doubleTap();
		assertDialog(first, R.string.weather_service_unavalable);
	}

	@Test
	public void failedPartsAreFlaggedLeadGoesOnForecastEnds() throws Exception {
		start(40.7128, -74.0060, true);
		// Setting the lead's data source throws an IOException, and the forecast fails 100 ms into
		// playback with error what 1, extra 0.
		ShadowMediaPlayer.addException(DataSource.toDataSource(audio + "lead.wav"), new IOException("x"));
		AppHost.media(audio + "forecast-new-york.wav", 300).scheduleErrorAtOffset(100, 1, 0);
		doubleTap();
		// The wait is on forecast, not preroll: the lead's failure passes on to the forecast,
		// while the forecast's failure ends the run before preroll.
		runUntil(() -> parts.contains(audio + "forecast-new-york.wav") && playing(0));
		AudioServiceController controller = AppHost.controller();
		assertTrue(controller.getWeatherAudio().isLeadAudioPlayError());
		assertTrue(controller.getWeatherAudio().isForecastAudioPlayError());
		assertFalse(parts.contains(audio + "preroll.wav"));
		assertPlaying(0, STREAM);
		assertFalse(controller.isWeatherAudioPlay());
	}

	@Test
	public void doubleTapWhileWeatherAudioRunsStartsNothingNew() throws Exception {
		// No radio is started here, so at the end nothing resumes and the service stays stopped on
		// the last part.
		start(40.7128, -74.0060, false);
		AudioServiceController controller = AppHost.controller();
		doubleTap();
		WeatherAudioListener listener = controller.getWeatherAudioListener();
		AppHost.idle(400);
		doubleTap();
		// A tap while the first request is pending keeps the same listener.
		assertSame(listener, controller.getWeatherAudioListener());
		runUntil(() -> playing(6));
		assertEquals(audio + "lead.wav", svc.getUrl());
		Object weather = controller.getWeatherAudio();
		// A tap during the lead keeps the listener, the weather audio object and the URL
		// unchanged.
		doubleTap();
		assertSame(listener, controller.getWeatherAudioListener());
		assertSame(weather, controller.getWeatherAudio());
		assertEquals(audio + "lead.wav", svc.getUrl());
		runUntil(() -> parts.contains(audio + "preroll.wav") && !controller.isWeatherAudioPlay());
		// A real sleep plus idling gives any late work the chance to add parts or start other
		// audio before the final checks.
		Thread.sleep(200);
		AppHost.idle(1000);
		assertEquals(Arrays.asList(audio + "lead.wav", audio + "forecast-new-york.wav", audio + "preroll.wav"), parts);
		assertEquals(audio + "preroll.wav", svc.getUrl());
		assertEquals(MediaPlayerService.STATE_STOPPED, svc.getState());
	}

}
