/*
 * Static helpers let Robolectric tests drive the app as the platform would. A test binds the media
 * service so later bindService calls reach it, starts the activity group, takes controllers from
 * the application's RoboGuice injector, and moves the main looper's clock with idle so posted work
 * and media timings run. Media URLs are registered before the player is given them.
 */
package com.mirabex.tunekast3.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.activities.BaseExtendedActivity;
import com.mirabex.tunekast3.activities.CarActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;

import roboguice.RoboGuice;

/**
 * The host's part, as Android would do it: binding the app's media service, starting the
 * launcher, running the main looper's clock. Media URLs are registered with Robolectric's
 * MediaPlayer.
 */
public final class AppHost {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static MediaPlayerService bindMediaService() {
		MediaPlayerService service = Robolectric.setupService(MediaPlayerService.class);
		// Any bindService on the application for this component is answered with this service's
		// binder.
		shadowOf(app()).setComponentNameAndServiceForBindService(
			new ComponentName(app(), MediaPlayerService.class), service.onBind(new Intent()));
		return service;
	}

	public static ActivityController<BaseExtendedActivity> start() {
		ActivityController<BaseExtendedActivity> controller =
			Robolectric.buildActivity(BaseExtendedActivity.class).setup();
		// A zero-length idle runs tasks already due on the main looper, so work posted during
		// setup has finished before the test gets the controller.
		idle(0);
		return controller;
	}

	public static CarActivity carActivity(BaseExtendedActivity group) {
		// The cast fails if the group's child under this id is not a CarActivity.
		return (CarActivity) group.getLocalActivityManager().getActivity("CarActivity");
	}

	public static <T> T get(Class<T> type) {
		return RoboGuice.getInjector(app()).getInstance(type);
	}

	public static AudioServiceController controller() {
		return get(AudioServiceController.class);
	}

	public static AudioUiController uiController() {
		return get(AudioUiController.class);
	}

	public static void idle(long millis) {
		// Moves the paused main looper's clock forward by millis and runs each task that falls due
		// within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Registers a playable URL: prepared after 100 ms, ending after durationMs. */
	public static ShadowMediaPlayer.MediaInfo media(String url, int durationMs) {
		// The second argument is the preparation delay, so media("x", 5000) reports prepared at
		// 100 ms and completes after 5000 ms of playback.
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 100);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
		return info;
	}

	/** Stores the station profile the app restores in place of the one it ships. */
	public static void storeProfile(String json) throws IOException {
		FileWriter writer = new FileWriter(new File(app().getFilesDir(), "StationProfile.json"));
		writer.write(json);
		writer.close();
	}
}
