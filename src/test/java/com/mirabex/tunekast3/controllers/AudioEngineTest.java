/*
 * Exercises the audio engine end to end on Robolectric. Each test registers shadow media with
 * durations, stores a profile where needed, and launches the host and car activity. It then drives
 * the UI controller or inflated player views and checks the bound MediaPlayerService's URL,
 * context, state and position together with what the views show. Time moves through run, which
 * idles the main looper in 5 ms steps, and realWait, which also sleeps real time for work on timer
 * and loader threads. The sections cover the radio and its start sequence of news, ad and stream,
 * car-mode gestures, the radio view's buttons, volume and dialogs, episode views and their timers,
 * and alarms.
 */
package com.mirabex.tunekast3.controllers;

import static com.mirabex.tunekast3.host.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseExtendedActivity;
import com.mirabex.tunekast3.activities.CarActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The audio engine driven through the app: radio, start sequence, car mode, player views, episodes, alarm. */
@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {

	/**
	 * Stream URL registered by the tests that play the radio without a stored profile.
	 */
	static final String STREAM = "http://localhost:8000/stream";
	MediaPlayerService svc;
	/**
	 * Kept so that the activity can be destroyed in close or in the middle of a test.
	 */
	ActivityController<BaseExtendedActivity> ac;
	CarActivity car;

	@Before
	public void bind() {
		// Frames run as the clock is advanced, so endless spinner animations don't run it away.
		ShadowChoreographer.setPaused(true);
		svc = bindMediaService();
	}

	@After
	public void close() {
		// Null when a test has already destroyed the activity itself.
		if (ac != null) {
			ac.destroy();
		}
	}

	void launch() {
		// start hands back the host's controller, and car mode is taken from the created host.
		ac = start();
		car = carActivity(ac.get());
	}

	ViewGroup inflate(int layout) {
		return (ViewGroup) LayoutInflater.from(car).inflate(layout, null);
	}

	/** Attached to car mode's window only where a test needs drawing or View.post. */
	ViewGroup radioView(boolean attached) {
		ViewGroup root = inflate(R.layout.radio_player);
		if (attached) {
			// Filling car mode's window makes the view drawable and lets View.post run.
			car.addContentView(root, new ViewGroup.LayoutParams(-1, -1));
		}
		// Registering the view with the UI controller is what makes its layouts change with
		// playback in the later assertions.
		uiController().addRadioPlayerView(root, root);
		return root;
	}

	ViewGroup episodeView(String id, String url, String preRoll) {
		ViewGroup root = inflate(R.layout.episode_player);
		// The view takes the episode id, the URL and an optional pre-roll URL; its state is set
		// from the service when it is added, as episodeViewFollowsTheServiceState shows.
		uiController().addEpisodePlayerView(root, id, url, preRoll, false);
		return root;
	}

	static boolean shown(View root, int id) {
		return root.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static SeekBar bar(View root, int id) {
		return (SeekBar) root.findViewById(id);
	}

	static void click(View root, int id) {
		root.findViewById(id).performClick();
		// 20 ms of looper time lets the click's effects reach the views.
		run(20);
	}

	String label() {
		// The label lives in car mode's window and is found from the decor view.
		return text(car.getWindow().getDecorView(), R.id.car_mode_status_label);
	}

	void assertLabel(int string) {
		assertEquals(car.getString(string), label());
	}

	static void touch(View v, int action, float x) {
		long now = SystemClock.uptimeMillis();
		// Down time equals event time, so each event carries its own down time; y is fixed at 100.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 100, 0));
	}

	/** A tap where from == to. */
	static void drag(View v, float from, float to) {
		touch(v, MotionEvent.ACTION_DOWN, from);
		// The middle MOVE is halfway between the two points, so a drag from 20 to 220 passes 120.
		touch(v, MotionEvent.ACTION_MOVE, (from + to) / 2);
		touch(v, MotionEvent.ACTION_MOVE, to);
		touch(v, MotionEvent.ACTION_UP, to);
	}

	/** Idles in small steps: a pending layout pass holds other messages until the clock moves. */
	static void run(long ms) {
		// ms is rounded up to a multiple of 5, so run(2) still idles 5 ms.
		for (long t = 0; t < ms; t += 5) {
			idle(5);
		}
	}

	void at(int position) {
		run(5);
		// Allows 50 ms either way, because playback keeps advancing while the looper runs.
		assertEquals(position, svc.getPosition(), 50);
	}

	static void realWait(long ms) throws InterruptedException {
		// Sleeps in real time for threads outside the looper, then takes one 5 ms step so that the
		// results they posted are handled.
		Thread.sleep(ms);
		run(5);
	}

	static AudioManager audio() {
		return (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
	}

	static int volume() {
		return audio().getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	// ---- radio ----------------------------------------------------------------------------

	@Test
	public void radioBuffersPlaysPausesStopsOnErrorAndReplaysAfterAnInterrupt() {
		media(STREAM, 60000);
		// last[0] is set by the create listener to each new shadow player, so the newest one can
		// be made to fail.
		ShadowMediaPlayer[] last = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((player, shadow) -> last[0] = shadow);
		launch();
		ViewGroup r = radioView(false);
		uiController().onPlayRadio();
		run(20);
		// 20 ms in, the view shows loading and the label says connecting; 200 ms later it plays.
		assertTrue(shown(r, R.id.loading_view_layout));
		assertLabel(R.string.car_mode_status_connecting);
		run(200);
		assertTrue(shown(r, R.id.play_view_layout));
		assertFalse(shown(r, R.id.loading_view_layout));
		assertLabel(R.string.car_mode_status_playing);

		uiController().onPauseRadio();
		run(20);
		assertTrue(shown(r, R.id.pause_view_layout));
		assertLabel(R.string.car_mode_status_stopped);
		// After a user pause, playInterruptedRadio leaves the service stopped.
		uiController().playInterruptedRadio();
		assertEquals(MediaPlayerService.STATE_STOPPED, svc.getState());

		uiController().onPlayRadio();
		run(200);
		// Audio focus loss is delivered straight to the listener of the last focus request, which
		// marks the stream as interrupted.
		shadowOf(audio()).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		run(20);
		assertTrue(controller().isStreamInterrupt());
		assertTrue(shown(r, R.id.pause_view_layout));
		// playInterruptedRadio resumes only an interrupted stream, and resuming clears the flag.
		uiController().playInterruptedRadio();
		run(200);
		assertTrue(controller().isRadioPlaying());
		assertFalse(controller().isStreamInterrupt());

		uiController().onPauseRadio();
		uiController().onPlayRadio();
		run(20);
		// Error what 1, extra 0 is raised on the newest player before it reaches playing.
		last[0].invokeErrorListener(1, 0);
		run(20);
		assertEquals("a stream failing before it plays", MediaPlayerService.STATE_STOPPED, svc.getState());
		assertTrue(shown(r, R.id.pause_view_layout));
		uiController().playInterruptedRadio();
		assertEquals("an error is no interrupt", MediaPlayerService.STATE_STOPPED, svc.getState());
	}

	@Test
	public void aStreamDroppingWhileItPlaysIsReconnectedAndSaysSo() {
		// The stream errors 1000 ms into playback; at 1150 ms it is reconnecting and shows
		// loading, and 200 ms later it plays again.
		media(STREAM, 60000).scheduleErrorAtOffset(1000, 1, 0);
		launch();
		ViewGroup r = radioView(true);
		uiController().onPlayRadio();
		run(1150);
		assertTrue(shown(r, R.id.loading_view_layout));
		run(200);
		assertEquals(MediaPlayerService.STATE_PLAYING, svc.getState());
		assertTrue(shown(r, R.id.play_view_layout));
		assertEquals(car.getString(R.string.stream_reconnected), ShadowToast.getTextOfLatestToast());
		// Exactly one dialog has been shown, alongside the reconnect toast.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertLabel(R.string.car_mode_status_playing);
	}

	@Test
	public void cancellingTheNewsWhileItConnectsStopsTheStartSequence() throws Exception {
		// The profile has one news URL, a pre-roll ad and the stream, and this test registers no
		// media for the ad.
		storeProfile("{\"streamUrl\":\"http://s/live\",\"breakingNewsUrls\":[\"http://s/news\"],"
			+ "\"preRollAudioUrl\":\"http://s/ad\"}");
		media("http://s/news", 1000);
		media("http://s/live", 60000);
		launch();
		ViewGroup r = radioView(false);
		click(r, R.id.play_image_button);
		assertTrue(shown(r, R.id.loading_view_layout));
		// In the loading layout, connect_image_button cancels the connecting news.
		click(r, R.id.connect_image_button);
		assertTrue(shown(r, R.id.pause_view_layout));
		assertLabel(R.string.car_mode_status_stopped);
		// 2000 ms is past the news' 1000 ms length, so a sequence still running would have moved
		// on by now.
		run(2000);
		assertEquals(MediaPlayerService.STATE_STOPPED, svc.getState());
		click(r, R.id.play_image_button);
		assertEquals("the sequence starts anew", "http://s/news", svc.getUrl());
	}

	@Test
	public void startSequencePlaysNewsThenAdThenStreamAndPausingTheAdEndsIt() throws Exception {
		storeProfile("{\"streamUrl\":\"http://s/live\",\"breakingNewsUrls\":[\"http://s/news\"],"
			+ "\"preRollAudioUrl\":\"http://s/ad\"}");
		media("http://s/news", 1000);
		media("http://s/ad", 3000);
		media("http://s/live", 60000);
		launch();
		ViewGroup r = radioView(false);
		uiController().onPlayRadio();
		// Traced: news plays for 1000 ms, then the ad in CONTEXT_AD_BEFORE_STREAM, which is
		// playing 200 ms later.
		run(200);
		assertEquals(AudioServiceController.CONTEXT_BREAKING_NEWS, svc.getContext());
		assertTrue(shown(r, R.id.play_view_layout));
		run(1000);
		assertEquals(AudioServiceController.CONTEXT_AD_BEFORE_STREAM, svc.getContext());
		run(200);
		assertEquals(MediaPlayerService.STATE_PLAYING, svc.getState());

		uiController().onPauseRadio();
		run(20);
		assertTrue(shown(r, R.id.pause_view_layout));
		// Pausing during the ad ends the pre-roll step, so the next play goes straight to the live
		// stream in CONTEXT_RADIO.
		assertFalse(controller().getStateController().isProcessingPreRollAudio());
		uiController().onPlayRadio();
		run(200);
		assertEquals(AudioServiceController.CONTEXT_RADIO, svc.getContext());
		assertEquals("http://s/live", svc.getUrl());
		assertEquals(MediaPlayerService.STATE_PLAYING, svc.getState());
		assertTrue(shown(r, R.id.play_view_layout));
	}

	@Test
	public void failingNewsAndAdAreSkippedOnToTheStream() throws Exception {
		storeProfile("{\"streamUrl\":\"http://s/live\",\"breakingNewsUrls\":[\"http://s/gone\",\"http://s/news\"],"
			+ "\"preRollAudioUrl\":\"http://s/gone-ad\"}");
		media("http://s/news", 1000);
		media("http://s/live", 60000);
		launch();
		uiController().onPlayRadio();
		run(200);
		assertEquals("http://s/news", svc.getUrl());
		run(1200);
		assertEquals("http://s/live", svc.getUrl());
		assertEquals(MediaPlayerService.STATE_PLAYING, svc.getState());
	}

	// ---- car mode -------------------------------------------------------------------------

	@Test
	public void carModeTapTogglesTheRadioAndDragSetsTheVolume() {
		media(STREAM, 60000);
		launch();
		View bg = car.findViewById(R.id.car_mode_background);
		// Because from equals to, this is a tap: 600 ms later the radio plays, and a second tap
		// stops it.
		drag(bg, 100, 100);
		run(600);
		assertTrue(controller().isRadioPlaying());
		assertLabel(R.string.car_mode_status_playing);
		drag(bg, 100, 100);
		run(400);
		assertEquals(MediaPlayerService.STATE_STOPPED, svc.getState());

		audio().setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		// A 200 px drag to the right raises the volume from 2, a drag to the left lowers it, and
		// neither one toggles playback.
		drag(bg, 20, 220);
		int raised = volume();
		assertTrue("raised: " + raised, raised > 2);
		drag(bg, 220, 20);
		run(400);
		assertTrue(volume() < raised);
		assertEquals("a drag is no tap", MediaPlayerService.STATE_STOPPED, svc.getState());
	}

	// ---- radio view -----------------------------------------------------------------------

	@Test
	public void radioViewButtonsCancelConnectingAndShowBufferingClamped() {
		media(STREAM, 60000);
		launch();
		ViewGroup r = radioView(false);
		click(r, R.id.play_image_button);
		assertTrue(shown(r, R.id.loading_view_layout));
		assertFalse(shown(r, R.id.buffering_text_view));
		// A 130 percent buffering update is shown as 100%.
		svc.onBufferingUpdate(null, 130);
		run(20);
		assertEquals("100%", text(r, R.id.buffering_text_view));
		assertTrue(shown(r, R.id.buffering_image_button));
		// Cancelling the connection stops the service and shows the pause layout.
		click(r, R.id.connect_image_button);
		assertEquals(MediaPlayerService.STATE_STOPPED, svc.getState());
		assertTrue(shown(r, R.id.pause_view_layout));

		// In the pause layout the pause button starts playback, and in the play layout the play
		// button stops it.
		click(r, R.id.pause_image_button);
		run(200);
		assertTrue(shown(r, R.id.play_view_layout));
		click(r, R.id.play_image_button);
		assertEquals(MediaPlayerService.STATE_STOPPED, svc.getState());
		assertTrue(shown(r, R.id.pause_view_layout));
	}

	@Test
	public void reconnectDialogIsShownOnceUntilCancelled() {
		launch();
		radioView(true);
		Intent reconnected = new Intent(AudioUiController.RECONNECTED_STREAM).setPackage(app().getPackageName());
		// Two broadcasts in a row give one dialog; after that dialog is cancelled, the next
		// broadcast shows another, so the shown-dialog list reaches 2.
		app().sendBroadcast(reconnected);
		app().sendBroadcast(reconnected);
		run(100);
		List<android.app.Dialog> dialogs = ShadowDialog.getShownDialogs();
		assertEquals(1, dialogs.size());
		dialogs.get(0).cancel();
		run(20);
		app().sendBroadcast(reconnected);
		run(100);
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void volumeBarSetsTheVolumeAndMuteOnOneIconUnmutesOnTheOther() throws Exception {
		launch();
		ViewGroup r = radioView(false);
		// Progress 9 sets the music volume to 9, and with the music stream's maximum of 15 in
		// Robolectric, 9 / 15 = 60%.
		bar(r, R.id.volume_bar_player_seekbar).setProgress(9);
		assertEquals(9, volume());
		assertEquals("60%", text(r, R.id.bottom_volume_menu_text_view));
		click(r, R.id.bottom_mute_image_view);
		assertEquals(0, volume());
		// The bar, the text and the icon catch up with the mute only after real time has passed.
		realWait(700);
		assertEquals(0, bar(r, R.id.volume_bar_player_seekbar).getProgress());
		assertEquals("0%", text(r, R.id.bottom_volume_menu_text_view));
		assertEquals(R.drawable.speaker_mute, shadowOf(((ImageView) r.findViewById(R.id.bottom_mute_image_view))
			.getDrawable()).getCreatedFromResId());
		// The other mute icon restores the volume held before muting, which is 9.
		click(r, R.id.volume_bar_mute_image_view);
		assertEquals(9, volume());
	}

	@Test
	public void volumeMenuOpensAndClosesAfterFiveSeconds() throws Exception {
		launch();
		ViewGroup r = radioView(true);
		click(r, R.id.bottom_volume_menu_image_view);
		assertTrue(shown(r, R.id.volume_bar_layout));
		// 4.5 s after opening, the menu is still up; by 6 s it has closed along with its clickable
		// overlay.
		run(500);
		realWait(4000);
		assertTrue(shown(r, R.id.volume_bar_layout));
		realWait(1500);
		assertFalse(shown(r, R.id.volume_bar_layout));
		assertFalse(shown(r, R.id.main_volume_menu_clickable));
	}

	@Test
	public void menuShareAndStationButtonsBroadcastAndTheLogoLoads() throws Exception {
		File logo = new File(app().getCacheDir(), "logo.png");
		FileOutputStream out = new FileOutputStream(logo);
		// The decoded bytes are written to logo.png in the cache dir, and the file's URI is stored
		// as logoUrl.
		out.write(Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="));
		out.close();
		storeProfile("{\"logoUrl\":\"" + logo.toURI() + "\",\"webSiteUrl\":\"http://station/\"}");
		launch();
		ViewGroup r = radioView(false);
		ImageView station = r.findViewById(R.id.station_image_view);
		// Polls for up to 40 x 50 ms = 2 s of real time for the logo to load as a bitmap.
		for (int i = 0; i < 40 && !(station.getDrawable() instanceof BitmapDrawable); i++) {
			realWait(50);
		}
		assertNotNull(((BitmapDrawable) station.getDrawable()).getBitmap());

		click(r, R.id.menu_image_view);
		click(r, R.id.bottom_share_image_view);
		click(r, R.id.station_image_view);
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		// The three clicks produced the last three broadcasts, in click order.
		Intent menu = sent.get(sent.size() - 3), share = sent.get(sent.size() - 2), web = sent.get(sent.size() - 1);
		assertEquals("com.mirabex.SAMPLE_STATION.menuItemClicked", menu.getAction());
		assertEquals("Open menu", menu.getStringExtra("com.mirabex.SAMPLE_STATION.menuItemExtras"));
		assertEquals("com.mirabex.SAMPLE_STATION.menuItemClicked", share.getAction());
		assertEquals("Share", share.getStringExtra("com.mirabex.SAMPLE_STATION.menuItemExtras"));
		assertEquals("com.mirabex.SAMPLE_STATION.sliderOrCurrentMasterItemClicked", web.getAction());
		assertEquals("http://station/", web.getStringExtra("action_url"));
	}

	// ---- episodes -------------------------------------------------------------------------

	@Test
	public void episodeViewFollowsTheServiceState() {
		media("http://e/a", 60000);
		media("http://e/b", 60000);
		launch();
		ViewGroup fresh = episodeView("A", "http://e/a", null);
		// A view added before anything plays shows play and the start time.
		assertTrue(shown(fresh, R.id.episode_play_image_view));
		assertTrue(shown(fresh, R.id.episode_start_time_textview));
		click(fresh, R.id.episode_button_frame_layout);
		run(200);
		assertTrue(shown(fresh, R.id.episode_pause_image_view));

		// A view for id a with the same URL picks up the playing state and the 60000 ms length.
		ViewGroup same = episodeView("a", "http://e/a", null);
		assertTrue(shown(same, R.id.episode_pause_image_view));
		assertEquals(60000, bar(same, R.id.episode_seekbar).getMax());
		// A view for another episode shows none of it: max is 0 and the start time is hidden.
		ViewGroup other = episodeView("B", "http://e/b", null);
		assertEquals(0, bar(other, R.id.episode_seekbar).getMax());
		assertFalse(shown(other, R.id.episode_start_time_textview));

		click(other, R.id.episode_button_frame_layout);
		run(200);
		assertEquals("http://e/b", svc.getUrl());
		click(other, R.id.episode_button_frame_layout);
		// Clicking B's button twice: the first click switches playback to B, and the second pauses
		// B.
		assertEquals("the button pauses the episode it switched to", MediaPlayerService.STATE_PAUSED, svc.getState());
		// A view added for the paused episode shows play, not pause, together with B's length.
		ViewGroup paused = episodeView("B", "http://e/b", null);
		assertTrue(shown(paused, R.id.episode_play_image_view));
		assertFalse(shown(paused, R.id.episode_pause_image_view));
		assertEquals(60000, bar(paused, R.id.episode_seekbar).getMax());
	}

	@Test
	public void radioStartedDuringAnEpisodePreRollPlays() {
		media("http://e/pre", 5000);
		media("http://e/a", 60000);
		media(STREAM, 60000);
		launch();
		// 200 ms into the 5000 ms pre-roll the radio is started, and it takes over in
		// CONTEXT_RADIO.
		click(episodeView("A", "http://e/a", "http://e/pre"), R.id.episode_button_frame_layout);
		run(200);
		uiController().onPlayRadio();
		run(300);
		assertEquals(AudioServiceController.CONTEXT_RADIO, svc.getContext());
		assertTrue(controller().isRadioPlaying());
	}

	@Test
	public void preRollHidesTheTrackControlsUntilTheEpisodePlays() {
		media("http://e/pre", 1000);
		media("http://e/a", 60000);
		launch();
		ViewGroup v = episodeView("A", "http://e/a", "http://e/pre");
		// Seeking is disabled before play and while the pre-roll plays; after the pre-roll's 1000
		// ms the episode plays and the controls turn on.
		assertFalse(bar(v, R.id.episode_seekbar).isEnabled());
		click(v, R.id.episode_button_frame_layout);
		run(200);
		assertEquals("http://e/pre", svc.getUrl());
		assertFalse(bar(v, R.id.episode_seekbar).isEnabled());
		assertFalse(v.findViewById(R.id.episode_forward_button).isEnabled());
		run(1200);
		assertEquals("http://e/a", svc.getUrl());
		assertEquals(MediaPlayerService.STATE_PLAYING, svc.getState());
		assertTrue(bar(v, R.id.episode_seekbar).isEnabled());
		assertTrue(shown(v, R.id.episode_end_time_textview));
	}

	@Test
	public void episodeTimerSeekingHoldingPauseResumeAndStop() throws Exception {
		media("http://e/a", 600000);
		launch();
		ViewGroup v = episodeView("A", "http://e/a", null);
		uiController().onPlayEpisode();
		run(200);
		SeekBar seek = bar(v, R.id.episode_seekbar);
		assertEquals(600000, seek.getMax());
		svc.onBufferingUpdate(null, 50);
		run(20);
		assertEquals("half buffered is half the bar", 300000, seek.getSecondaryProgress());
		// About 5.2 s of looper time plus a 1.1 s real wait for the timers: 0:05 played and 9:54
		// left of 10:00.
		run(5000);
		realWait(1100);
		assertEquals(svc.getPosition(), seek.getProgress(), 20);
		assertEquals("0:05", text(v, R.id.episode_start_time_textview));
		assertEquals("9:54", text(v, R.id.episode_end_time_textview));

		seek.setProgress(120000);
		// Calling the stop-tracking callback directly is what performs the seek.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		at(120000);

		View forward = v.findViewById(R.id.episode_forward_button);
		// Holding forward for 300 ms shows 2:30, which is 30 s past 2:00, and on release the
		// service moves there; holding rewind moves back by the same 30 s.
		touch(forward, MotionEvent.ACTION_DOWN, 0);
		realWait(300);
		assertEquals("2:30", text(v, R.id.episode_start_time_textview));
		touch(forward, MotionEvent.ACTION_UP, 0);
		at(150000);
		View rewind = v.findViewById(R.id.episode_rewind_button);
		touch(rewind, MotionEvent.ACTION_DOWN, 0);
		realWait(300);
		touch(rewind, MotionEvent.ACTION_UP, 0);
		at(120000);

		uiController().onPauseEpisode();
		run(20);
		uiController().stopEpisode();
		run(20);
		assertEquals(0, seek.getMax());
		// Stop clears the length and leaves both times as zeros, such as 0:00 and 0:00 joined into
		// 0:000:00.
		assertTrue((text(v, R.id.episode_start_time_textview) + text(v, R.id.episode_end_time_textview)).matches("0+:000+:00"));
		uiController().onPlayEpisode();
		run(200);
		// Playing after the stop resumes near 120000 rather than at 0.
		at(120100);

		// Destroyed while it plays and forward is held: the position and counting timers end.
		touch(forward, MotionEvent.ACTION_DOWN, 0);
		// The timer threads are found by name while forward is held, and each must end within 1 s
		// of the destroy.
		Set<Thread> timers = new HashSet<>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("UpdateProgressUpdateTimer") || t.getName().equals("SetProgressUpdateTimer")) {
				timers.add(t);
			}
		}
		ac.destroy();
		// Cleared so that close does not destroy the activity a second time.
		ac = null;
		for (Thread t : timers) {
			t.join(1000);
			assertFalse(t.getName(), t.isAlive());
		}
	}

	@Test
	public void anEpisodeStoppedAfterAChangeOfEpisodePlaysAgainFromItsOwnPosition() {
		media("http://e/7", 1800000);
		media("http://e/8", 1800000);
		launch();
		click(episodeView("7", "http://e/7", null), R.id.episode_button_frame_layout);
		run(200);
		// Episode 7 is moved to 754000 before playback switches to 8.
		controller().seekPlayingPosition(754000);
		at(754000);
		click(episodeView("8", "http://e/8", null), R.id.episode_button_frame_layout);
		run(4000);
		uiController().stopEpisode();
		run(20);
		uiController().onPlayEpisode();
		run(200);
		assertEquals("http://e/8", svc.getUrl());
		// Episode 8 plays again near its beginning, within 50 ms of 100, not at episode 7's
		// 754000.
		at(100);
	}

	// ---- alarm ----------------------------------------------------------------------------

	@Test
	public void alarmFromAssetsPlaysOnceThenTheRadioAndLoopsUntilStopped() {
		// Every file-descriptor data source maps to the key asset, so the media registered under
		// that key serves the alarm read from assets.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		media("asset", 1000);
		media("http://a/alarm", 1000);
		media(STREAM, 60000);
		ShadowMediaPlayer[] last = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((player, shadow) -> last[0] = shadow);
		launch();
		boolean[] ready = new boolean[1];
		uiController().prepareAlarm("alarm.wav", true, () -> ready[0] = true);
		run(20);
		// The readiness callback has run within 20 ms of prepareAlarm.
		assertTrue(ready[0]);
		uiController().setAlarmVolume(0.5f);
		uiController().playAlarmOnce();
		run(200);
		assertEquals(AudioServiceController.CONTEXT_ALARM_INTRO, svc.getContext());
		assertEquals(MediaPlayerService.STATE_PLAYING, svc.getState());
		// The volume lands on the newest shadow player, and a later change applies to that player
		// at once.
		assertEquals(0.5f, last[0].getLeftVolume(), 0);
		uiController().setAlarmVolume(0.2f);
		assertEquals(0.2f, last[0].getLeftVolume(), 0);
		run(1200);
		assertEquals(AudioServiceController.CONTEXT_RADIO, svc.getContext());
		assertEquals(MediaPlayerService.STATE_PLAYING, svc.getState());

		uiController().prepareAlarm("http://a/alarm", false, () -> { });
		uiController().playAlarmLoop();
		assertEquals(0.2f, last[0].getLeftVolume(), 0);
		// Looping the 1000 ms alarm keeps it in CONTEXT_ALARM_INTRO 3500 ms later, and the 0.2
		// volume carries across prepareAlarm.
		run(3500);
		assertEquals(AudioServiceController.CONTEXT_ALARM_INTRO, svc.getContext());
		assertEquals(MediaPlayerService.STATE_PLAYING, svc.getState());
		uiController().stopPlayAlarm();
		run(500);
		assertEquals(MediaPlayerService.STATE_STOPPED, svc.getState());

		uiController().playAlarmLoop();
		run(200);
		// shutdownAlarm stops playback and also resets the alarm volume, so the next alarm plays
		// at 1.
		uiController().shutdownAlarm();
		run(500);
		assertEquals(MediaPlayerService.STATE_STOPPED, svc.getState());
		uiController().prepareAlarm("http://a/alarm", false, () -> { });
		uiController().playAlarmOnce();
		assertEquals("shutdown forgets the volume", 1f, last[0].getLeftVolume(), 0);
	}

	@Test
	public void aFailedAlarmGoesOnWithTheRadio() {
		media(STREAM, 60000);
		launch();
		// This URL is not registered with media, so the alarm fails and the radio starts in its
		// place.
		uiController().prepareAlarm("http://a/missing", false, () -> { });
		uiController().playAlarmOnce();
		run(200);
		assertEquals(AudioServiceController.CONTEXT_RADIO, svc.getContext());
		assertEquals(MediaPlayerService.STATE_PLAYING, svc.getState());
	}
}
