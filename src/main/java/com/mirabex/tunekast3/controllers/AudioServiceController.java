package com.mirabex.tunekast3.controllers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAdBeforeStreamFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAlarmIntroFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceBreakingNewsFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceEpisodeFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceRadioFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceWeatherAudioFilter;
import com.mirabex.tunekast3.location.AppLocationProvider;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.weather.WeatherAudio;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's audio engine. It binds MediaPlayerService, hands each of its events to the filter of
 * the event's context, and runs what plays: the radio with its start sequence (breaking news,
 * then the pre-roll ad, then the stream, each where the station profile gives one), episodes with
 * their pre-roll, the alarm and the weather audio. UI state goes out through updateUi.
 */
@Singleton
public class AudioServiceController implements ObjectManager.ManagedObject {

	public static final int CONTEXT_RADIO = 0;
	public static final int CONTEXT_EPISODE = 1;
	public static final int CONTEXT_AD_BEFORE_STREAM = 2;
	public static final int CONTEXT_BREAKING_NEWS = 4;
	public static final int CONTEXT_WEATHER_AUDIO = 6;
	public static final int CONTEXT_ALARM_INTRO = 7;

	private static final int SEQUENCE_NEWS = 0;
	private static final int SEQUENCE_AD = 1;
	private static final int SEQUENCE_STREAM = 2;
	private static final int BREAKING_NEWS_UI_UPDATE_PERIOD = 1000;

	/**
	 * Where the radio's start sequence stands.
	 */
	public static class StateController {
		private boolean processingPreRollAudio;
		private boolean processingBreakingNews;
		private boolean audioAdPlayed;

		public boolean isProcessingPreRollAudio() {
			return processingPreRollAudio;
		}

		public boolean isProcessingBreakingNews() {
			return processingBreakingNews;
		}

		public void setAudioAdPlayed(boolean audioAdPlayed) {
			this.audioAdPlayed = audioAdPlayed;
		}
	}

	/**
	 * An episode to play: its audio, its optional pre-roll, where its pre-roll stands (0 none yet,
	 * 4 pre-roll playing, 5 pre-roll done) and the position to play it from.
	 */
	public static class EpisodeInfo {
		private final String episodeId;
		private String url;
		private String preRollUrl;
		private int prerollRequest;
		private int position;

		EpisodeInfo(String episodeId, String url, String preRollUrl) {
			this.episodeId = episodeId;
			this.url = url;
			this.preRollUrl = preRollUrl;
		}

		public String getEpisodeId() {
			return episodeId;
		}

		public int getPrerollRequest() {
			return prerollRequest;
		}

		public void setPrerollRequest(int prerollRequest) {
			this.prerollRequest = prerollRequest;
		}
	}

	@Inject
	private StorageDAO storageDAO;
	@Inject
	private NielsenHelper nielsenHelper;

	private Context appContext;
	private Handler handler;
	private final MediaServiceFacade mediaServiceFacade = new MediaServiceFacade();
	private final SparseArray<MediaServiceFilter> filters = new SparseArray<MediaServiceFilter>();
	private final List<Runnable> whenReady = new ArrayList<Runnable>();
	private final StateController stateController = new StateController();
	private EpisodeInfo episodeInfo = new EpisodeInfo(null, null, null);
	private EpisodeInfo previousEpisodeInfo = new EpisodeInfo(null, null, null);
	private StationProfile stationProfile;
	private int sequenceStep = SEQUENCE_NEWS;
	private int breakingNewsIndex;
	private boolean breakingNewsPlaying;
	private boolean streamInterrupt;
	private String currentUiState;
	private String alarmUrl;
	private boolean alarmFromAssets;
	private float alarmVolume = 1.0f;
	private WeatherAudio weatherAudio;
	private WeatherAudioListener weatherAudioListener;
	private boolean weatherAudioRequested;
	private boolean weatherAudioPlaying;
	private boolean inited;
	/** The URL of the item whose stop event the filters handle now, else null. */
	private String stoppedUrl;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			if (binder instanceof MediaPlayerService.LocalBinder) {
				mediaServiceFacade.setService(((MediaPlayerService.LocalBinder) binder).getService());
				for (Runnable runnable : whenReady) {
					runnable.run();
				}
				whenReady.clear();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mediaServiceFacade.setService(null);
		}
	};

	private final TunekastReceiver mediaServiceReceiver = new TunekastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int eventContext = intent.getIntExtra(MediaPlayerService.EXTRA_CONTEXT, CONTEXT_RADIO);
			MediaServiceFilter filter = filters.get(eventContext);
			if (filter == null) {
				log("No filter for context " + eventContext);
				return;
			}
			boolean clib = eventContext == CONTEXT_RADIO;
			int percent = intent.getIntExtra(MediaPlayerService.BUFFER_PERCENT, 0);
			int position = intent.getIntExtra(MediaPlayerService.EXTRA_POSITION, 0);
			int stopReason = intent.getIntExtra(MediaPlayerService.EXTRA_STOP_REASON, 0);
			switch (intent.getIntExtra(MediaPlayerService.EXTRA_EVENT, -1)) {
				case MediaPlayerService.EVENT_BUFFERING:
					if (clib) {
						filter.onBufferingClib();
					} else {
						filter.onBufferingNative();
					}
					break;
				case MediaPlayerService.EVENT_BUFFERING_PERCENT:
					if (clib) {
						filter.onStreamBuffering(percent);
					} else {
						filter.onBufferingPercentNative(percent);
					}
					break;
				case MediaPlayerService.EVENT_START:
					if (clib) {
						filter.onStartClib();
					} else {
						filter.onStartNative();
					}
					break;
				case MediaPlayerService.EVENT_STOP:
					if (clib) {
						filter.onStopClib(stopReason);
					} else {
						stoppedUrl = intent.getStringExtra(MediaPlayerService.EXTRA_URL);
						filter.onStopNative(stopReason, position);
						stoppedUrl = null;
					}
					break;
				case MediaPlayerService.EVENT_PAUSE:
					filter.onPauseNative(position);
					break;
				case MediaPlayerService.EVENT_RESUME:
					filter.onResumeNative();
					break;
				case MediaPlayerService.EVENT_RECONNECTED:
					updateUi(AudioUiController.RECONNECTED_STREAM, null);
					break;
				default:
					log("Unknown media service event");
			}
		}
	};

	private final Runnable breakingNewsUiUpdate = new Runnable() {
		@Override
		public void run() {
			if (breakingNewsPlaying && currentUiState != null) {
				updateUi(currentUiState, null);
			}
			handler.postDelayed(this, BREAKING_NEWS_UI_UPDATE_PERIOD);
		}
	};

	// ---- lifecycle -------------------------------------------------------------------------

	@Override
	public void configure(Context appContext, Object params) {
		this.appContext = appContext.getApplicationContext();
	}

	/**
	 * Binds the media service, listens for its events and creates the filters. Repeated calls do
	 * nothing until dispose.
	 */
	@Override
	public void initialize(Context appContext, int params) {
		if (inited) {
			return;
		}
		inited = true;
		this.appContext = appContext.getApplicationContext();
		handler = new Handler(Looper.getMainLooper());

		MediaServiceRadioFilter radioFilter = new MediaServiceRadioFilter(this);
		radioFilter.setNielsenHelper(nielsenHelper);
		MediaServiceFilter[] all = {radioFilter, new MediaServiceEpisodeFilter(this),
			new MediaServiceAdBeforeStreamFilter(this), new MediaServiceBreakingNewsFilter(this),
			new MediaServiceWeatherAudioFilter(this), new MediaServiceAlarmIntroFilter(this)};
		for (MediaServiceFilter filter : all) {
			filters.put(filter.getFilterContext(), filter);
		}

		mediaServiceReceiver.registerReceiver(this.appContext, new IntentFilter(MediaPlayerService.ACTION_EVENT));
		this.appContext.bindService(new Intent(this.appContext, MediaPlayerService.class), connection,
			Context.BIND_AUTO_CREATE);
	}

	@Override
	public boolean isInitialized() {
		return inited;
	}

	@Override
	public void dispose() {
		if (!inited) {
			return;
		}
		inited = false;
		stopTimerForPeriodicallyBreakingNewsUIUpdate();
		mediaServiceReceiver.unregisterReceiver(appContext);
		if (mediaServiceFacade.isBound()) {
			appContext.unbindService(connection);
			mediaServiceFacade.setService(null);
		}
		filters.clear();
		whenReady.clear();
	}

	@Override
	public int getName() {
		return 1;
	}

	/**
	 * Runs the runnable on the handler once the media service is bound: at once when it is.
	 */
	public void isReadyAsync(final Runnable runnable, final Handler handler) {
		Runnable post = new Runnable() {
			@Override
			public void run() {
				handler.post(runnable);
			}
		};
		if (mediaServiceFacade.isBound()) {
			post.run();
		} else {
			whenReady.add(post);
		}
	}

	public boolean getRawIsMediaServiceAvalable() {
		return mediaServiceFacade.isBound();
	}

	public MediaServiceFacade getMediaServiceFacade() {
		return mediaServiceFacade;
	}

	public Context getAppContext() {
		return appContext;
	}

	public void log(String message) {
		LogFactory.get().i(AudioServiceController.class, message);
	}

	/**
	 * Broadcasts the UI action, with the bundle as its extras, and remembers it as the current UI
	 * state.
	 */
	public void updateUi(String action, Bundle bundle) {
		currentUiState = action;
		Intent intent = new Intent(action);
		intent.setPackage(appContext.getPackageName());
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		appContext.sendBroadcast(intent);
	}

	public String getCurrentUiState() {
		return currentUiState;
	}

	public int getRawAudioServiceState() {
		return mediaServiceFacade.getState();
	}

	public int getRawAudioServiceContext() {
		return mediaServiceFacade.getContext();
	}

	public String getCurrentServiceUrl() {
		return mediaServiceFacade.getUrl();
	}

	public boolean isBuffering() {
		return getRawAudioServiceState() == MediaPlayerService.STATE_BUFFERING;
	}

	private boolean isActive() {
		int state = getRawAudioServiceState();
		return state == MediaPlayerService.STATE_PLAYING || state == MediaPlayerService.STATE_BUFFERING;
	}

	private boolean isRadioContext() {
		int context = getRawAudioServiceContext();
		return context == CONTEXT_RADIO || context == CONTEXT_AD_BEFORE_STREAM || context == CONTEXT_BREAKING_NEWS;
	}

	// ---- radio -----------------------------------------------------------------------------

	/**
	 * Goes on with a start sequence item that was paused; otherwise runs the start sequence anew.
	 */
	public void playRadio() {
		if (getRawAudioServiceState() == MediaPlayerService.STATE_PAUSED && isRadioContext()) {
			mediaServiceFacade.resume();
			return;
		}
		stationProfile = restoreStationProfile();
		resetStartSequence();
		runNextPlay();
	}

	/**
	 * Plays the next item of the start sequence: the breaking news, the pre-roll ad, then the
	 * stream, skipping those the station profile does not give.
	 */
	public void runNextPlay() {
		if (stationProfile == null) {
			stationProfile = restoreStationProfile();
			if (stationProfile == null) {
				log("No station profile, nothing to play");
				return;
			}
		}
		if (sequenceStep == SEQUENCE_NEWS) {
			sequenceStep = SEQUENCE_AD;
			if (!stationProfile.getBreakingNewsUrls().isEmpty()) {
				stateController.processingBreakingNews = true;
				playBreakingNews();
				return;
			}
		}
		if (sequenceStep == SEQUENCE_AD) {
			sequenceStep = SEQUENCE_STREAM;
			if (!TextUtils.isEmpty(stationProfile.getPreRollAudioUrl())) {
				stateController.processingPreRollAudio = true;
				stateController.setAudioAdPlayed(true);
				mediaServiceFacade.play(stationProfile.getPreRollAudioUrl(), false, CONTEXT_AD_BEFORE_STREAM, 0, false);
				return;
			}
		}
		mediaServiceFacade.play(stationProfile.getStreamUrl(), false, CONTEXT_RADIO, 0, false);
	}

	private StationProfile restoreStationProfile() {
		return (StationProfile) storageDAO.restoreDataWithParam(StationProfile.class, Boolean.FALSE);
	}

	public void resetStartSequence() {
		sequenceStep = SEQUENCE_NEWS;
		breakingNewsIndex = 0;
	}

	/**
	 * A live stream is stopped, not paused; a start sequence item is paused once it plays, and
	 * stopped as by the user while it connects.
	 */
	public void pauseRadio() {
		if (!isRadioContext()) {
			return;
		}
		if (getRawAudioServiceContext() == CONTEXT_RADIO || isBuffering()) {
			mediaServiceFacade.stop(MediaPlayerService.STOP_BY_USER);
		} else {
			mediaServiceFacade.pause();
		}
	}

	public boolean isRadioPlaying() {
		return isRadioContext() && isActive();
	}

	public boolean isRadioStopped() {
		return !isRadioPlaying();
	}

	public boolean isRadioInterrupted() {
		return streamInterrupt && isRadioStopped();
	}

	/**
	 * True while a breaking news or ad item of the start sequence is under way.
	 */
	public boolean isPlayingNotRadio() {
		return stateController.isProcessingBreakingNews() || stateController.isProcessingPreRollAudio();
	}

	public void setStreamInterrupt(boolean streamInterrupt) {
		this.streamInterrupt = streamInterrupt;
	}

	public boolean isStreamInterrupt() {
		return streamInterrupt;
	}

	public StateController getStateController() {
		return stateController;
	}

	/**
	 * @param time   when the ad finished (elapsed realtime).
	 * @param played passed on by the filters, logged only.
	 * @param goOn   run the next play of the start sequence.
	 */
	public void onPreRollAudioFinished(long time, boolean played, boolean goOn) {
		log("Pre-roll finished at " + time + ", played " + played);
		stateController.processingPreRollAudio = false;
		if (goOn) {
			runNextPlay();
		}
	}

	/**
	 * Plays the next breaking news item, or finishes the news when none is left.
	 */
	public void playBreakingNews() {
		List<String> news = stationProfile.getBreakingNewsUrls();
		if (breakingNewsIndex < news.size()) {
			mediaServiceFacade.play(news.get(breakingNewsIndex++), false, CONTEXT_BREAKING_NEWS, 0, false);
			stopTimerForPeriodicallyBreakingNewsUIUpdate();
			handler.postDelayed(breakingNewsUiUpdate, BREAKING_NEWS_UI_UPDATE_PERIOD);
		} else {
			onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), true, true);
		}
	}

	/**
	 * @param time   when the news finished (elapsed realtime).
	 * @param played passed on by the filters, logged only.
	 * @param goOn   run the next play of the start sequence.
	 */
	public void onBreakingNewsFinishPlaying(long time, boolean played, boolean goOn) {
		log("Breaking news finished at " + time + ", played " + played);
		stateController.processingBreakingNews = false;
		breakingNewsPlaying = false;
		stopTimerForPeriodicallyBreakingNewsUIUpdate();
		if (goOn) {
			runNextPlay();
		}
	}

	public void setBreakingNewsPlaying(boolean breakingNewsPlaying) {
		this.breakingNewsPlaying = breakingNewsPlaying;
	}

	/**
	 * Stops the timer that sends the current UI state again every second while news plays.
	 */
	public void stopTimerForPeriodicallyBreakingNewsUIUpdate() {
		if (handler != null) {
			handler.removeCallbacks(breakingNewsUiUpdate);
		}
	}

	// ---- episodes --------------------------------------------------------------------------

	/**
	 * The current episode becomes the previous one; the same episode again keeps its state.
	 */
	public void changeEpisodeUrl(String episodeId, String url, String preRollUrl) {
		if (episodeId != null && episodeId.equalsIgnoreCase(episodeInfo.getEpisodeId())) {
			episodeInfo.url = url;
			episodeInfo.preRollUrl = preRollUrl;
			return;
		}
		previousEpisodeInfo = episodeInfo;
		episodeInfo = new EpisodeInfo(episodeId, url, preRollUrl);
	}

	public EpisodeInfo getEpisodeInfo() {
		return episodeInfo;
	}

	public EpisodeInfo getPreviousEpisodeInfo() {
		return previousEpisodeInfo;
	}

	/**
	 * Resumes the paused episode; otherwise plays its pre-roll first, where it has one, then the
	 * episode from its saved position.
	 */
	public void playEpisode() {
		if (getRawAudioServiceState() == MediaPlayerService.STATE_PAUSED
			&& getRawAudioServiceContext() == CONTEXT_EPISODE && isEpisodeSame()) {
			mediaServiceFacade.resume();
			return;
		}
		if (TextUtils.isEmpty(episodeInfo.url)) {
			log("No episode to play");
			return;
		}
		mediaServiceFacade.setEpisodeAudioUrl(episodeInfo.getEpisodeId());
		if (episodeInfo.getPrerollRequest() == 0 && !TextUtils.isEmpty(episodeInfo.preRollUrl)) {
			episodeInfo.setPrerollRequest(4);
			mediaServiceFacade.play(episodeInfo.preRollUrl, false, CONTEXT_EPISODE, 0, false);
		} else {
			episodeInfo.setPrerollRequest(5);
			mediaServiceFacade.play(episodeInfo.url, false, CONTEXT_EPISODE, episodeInfo.position, false);
		}
	}

	public void pauseEpisode() {
		if (getRawAudioServiceContext() == CONTEXT_EPISODE) {
			mediaServiceFacade.pause();
		}
	}

	public void stopEpisode() {
		if (getRawAudioServiceContext() == CONTEXT_EPISODE) {
			mediaServiceFacade.stop(MediaPlayerService.STOP_BY_USER);
		}
	}

	public void seekPlayingPosition(int position) {
		mediaServiceFacade.seekTo(position);
	}

	public int getEpisodePosition() {
		if (getRawAudioServiceContext() == CONTEXT_EPISODE
			&& getRawAudioServiceState() != MediaPlayerService.STATE_STOPPED) {
			return mediaServiceFacade.getPosition();
		}
		return episodeInfo.position;
	}

	public int getEpisodeDuration() {
		return getRawAudioServiceContext() == CONTEXT_EPISODE ? mediaServiceFacade.getDuration() : 0;
	}

	/**
	 * Saves the position in the previous episode where its item is the one whose stop the filters
	 * handle now; otherwise in the current episode.
	 */
	public void saveLastEpisodePosition(int position) {
		boolean previousStopped = stoppedUrl != null && stoppedUrl.equals(previousEpisodeInfo.url)
			&& !stoppedUrl.equals(episodeInfo.url);
		(previousStopped ? previousEpisodeInfo : episodeInfo).position = position;
	}

	public boolean isEpisodePlaying() {
		return getRawAudioServiceContext() == CONTEXT_EPISODE && isActive();
	}

	public boolean isEpisodeStopped() {
		return getRawAudioServiceContext() != CONTEXT_EPISODE
			|| getRawAudioServiceState() == MediaPlayerService.STATE_STOPPED;
	}

	/**
	 * True when the episode loaded in the service is the current episode.
	 */
	public boolean isEpisodeSame() {
		String loaded = mediaServiceFacade.getEpisodeAudioUrl();
		return !TextUtils.isEmpty(loaded) && loaded.equalsIgnoreCase(episodeInfo.getEpisodeId());
	}

	/**
	 * True when the current episode has no pre-roll or its pre-roll is done.
	 */
	public boolean isEpisodeAdComplete() {
		return TextUtils.isEmpty(episodeInfo.preRollUrl) || episodeInfo.getPrerollRequest() == 5;
	}

	// ---- volume ----------------------------------------------------------------------------

	private AudioManager getAudioManager() {
		return (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
	}

	public int getVolume() {
		return getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public int getMaxVolume() {
		return getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Sets the music volume, kept within 0 and the maximum.
	 */
	public void setVolume(int volume) {
		int level = Math.max(0, Math.min(volume, getMaxVolume()));
		getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
	}

	public int getVolumePercent() {
		return getVolume() * 100 / getMaxVolume();
	}

	// ---- alarm -----------------------------------------------------------------------------

	/**
	 * Keeps the alarm's audio and runs runWhenReady on the main thread once the media service is
	 * bound.
	 *
	 * @param isFromAssets url names a file in the app's assets.
	 */
	public void prepareAlarm(String url, boolean isFromAssets, Runnable runWhenReady) {
		alarmUrl = url;
		alarmFromAssets = isFromAssets;
		isReadyAsync(runWhenReady, handler);
	}

	/**
	 * Sets the alarm's volume, 0 to 1, now where the alarm plays and for its later plays.
	 */
	public void setAlarmVolume(float volume) {
		alarmVolume = volume;
		if (getRawAudioServiceContext() == CONTEXT_ALARM_INTRO) {
			mediaServiceFacade.setVolume(volume);
		}
	}

	/**
	 * Plays the alarm once as the intro; when it ends or fails, continueAlarmIntro goes on.
	 */
	public void playAlarmOnce() {
		playAlarm(false);
	}

	/**
	 * Plays the alarm over and over until stopPlayAlarm.
	 */
	public void playAlarmLoop() {
		playAlarm(true);
	}

	private void playAlarm(boolean looping) {
		mediaServiceFacade.play(alarmUrl, alarmFromAssets, CONTEXT_ALARM_INTRO, 0, looping);
		mediaServiceFacade.setVolume(alarmVolume);
	}

	public void stopPlayAlarm() {
		if (getRawAudioServiceContext() == CONTEXT_ALARM_INTRO) {
			mediaServiceFacade.stop(MediaPlayerService.STOP_BY_USER);
		}
	}

	/**
	 * Stops the alarm and forgets its audio.
	 */
	public void shutdownAlarm() {
		stopPlayAlarm();
		alarmUrl = null;
		alarmVolume = 1.0f;
	}

	/**
	 * The alarm intro is over, played or failed: the alarm goes on with the station's radio.
	 */
	public void continueAlarmIntro(boolean withError) {
		log("Alarm intro over" + (withError ? " with an error" : "") + ", the radio goes on");
		playRadio();
	}

	// ---- weather audio ---------------------------------------------------------------------

	/**
	 * Hands the listener what plays now, asks the weather service for the audio of the last
	 * location, then plays its parts in the weather context one after another. The listener hears
	 * of a missing location, an unreachable service or the service's error.
	 */
	public void startWeatherAudio(final WeatherAudioListener listener) {
		weatherAudioListener = listener;
		listener.setStoredAudioServiceState(new int[] {getRawAudioServiceContext(), getRawAudioServiceState()});

		final LocationPair pair = new AppLocationProvider(appContext).getLastestLocationPair();
		if (pair == null) {
			listener.onFailReceiveLocation();
			return;
		}
		StationProfile profile = restoreStationProfile();
		final String serviceUrl = profile != null ? profile.getWeatherServiceUrl() : "";
		weatherAudioRequested = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject answer = null;
				try {
					answer = requestWeather(serviceUrl, pair);
				} catch (Exception e) {
					LogFactory.get().e(AudioServiceController.class, "Weather service unavailable", e);
				}
				final JSONObject result = answer;
				handler.post(new Runnable() {
					@Override
					public void run() {
						onWeatherAnswer(listener, result);
					}
				});
			}
		}, "WeatherRequest").start();
	}

	private static JSONObject requestWeather(String serviceUrl, LocationPair pair) throws Exception {
		URL url = new URL(serviceUrl + "?lat=" + pair.getLatitude() + "&lon=" + pair.getLongitude());
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try {
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
				: connection.getErrorStream();
			return new JSONObject(new String(MirabexAppUtils.readFully(in), "UTF-8"));
		} finally {
			connection.disconnect();
		}
	}

	private void onWeatherAnswer(WeatherAudioListener listener, JSONObject answer) {
		weatherAudioRequested = false;
		if (answer == null) {
			listener.onFailReceiveWeather();
		} else if (answer.has("error")) {
			listener.onErrorFromService(answer.optString("error"));
		} else {
			if (isEpisodePlaying()) {
				saveLastEpisodePosition(mediaServiceFacade.getPosition());
			}
			weatherAudio = new WeatherAudio(answer);
			weatherAudioPlaying = true;
			continuePlayAudioWeather();
		}
	}

	/**
	 * Plays the next part of the weather audio; with none left, the listener hears that it stopped.
	 */
	public void continuePlayAudioWeather() {
		String url = weatherAudio.startNextPart();
		if (url != null) {
			mediaServiceFacade.play(url, false, CONTEXT_WEATHER_AUDIO, 0, false);
		} else if (weatherAudioListener != null) {
			weatherAudioPlaying = false;
			weatherAudioListener.onAudioStopped();
			weatherAudioListener.setStoredAudioServiceState(null);
		}
	}

	/**
	 * True from the weather request until the weather audio ends, or something else plays.
	 */
	public boolean isWeatherAudioPlay() {
		return weatherAudioRequested || (weatherAudioPlaying && getRawAudioServiceContext() == CONTEXT_WEATHER_AUDIO);
	}

	public WeatherAudio getWeatherAudio() {
		return weatherAudio;
	}

	public WeatherAudioListener getWeatherAudioListener() {
		return weatherAudioListener;
	}

	/**
	 * Plays again what played before the weather audio, as startWeatherAudio handed it to the
	 * listener: the radio or the episode.
	 */
	public void restoreCurrent(Object state) {
		weatherAudioPlaying = false;
		if (!(state instanceof int[])) {
			return;
		}
		int[] stored = (int[]) state;
		boolean wasPlaying = stored[1] == MediaPlayerService.STATE_PLAYING || stored[1] == MediaPlayerService.STATE_BUFFERING;
		if (!wasPlaying) {
			return;
		}
		if (stored[0] == CONTEXT_EPISODE) {
			playEpisode();
		} else if (stored[0] == CONTEXT_RADIO || stored[0] == CONTEXT_AD_BEFORE_STREAM || stored[0] == CONTEXT_BREAKING_NEWS) {
			playRadio();
		}
	}
}
