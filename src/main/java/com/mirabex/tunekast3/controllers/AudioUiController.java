/*
 * Connects an audio playback controller to the on-screen player views for a radio stream and for
 * episodes. Screens register their views through addRadioPlayerView and addEpisodePlayerView, and
 * each view is wrapped in a ViewContainer held in one of two maps keyed by root view. Broadcasts
 * from the playback side reach a receiver registered in initialize, which fans each state change
 * out to every registered container. Several java.util.Timer instances handle episode position
 * polling, rewind/forward counting, volume polling and the volume-menu auto-close; they run on
 * timer threads and post their view work through handlerWrapper, which is bound to the main
 * looper. initialize has to run before any view is added, because appContext and handlerWrapper
 * are set there, and dispose undoes it.
 */
package com.mirabex.tunekast3.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.ViewContainer;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Guice creates one instance per injector, so the view maps, timers and mute state are shared by
 * every screen that injects this controller.
 */
@Singleton
public class AudioUiController implements ClosableEntity, ObjectManager.ManagedObject {

    /**
     * The broadcast actions registered in getIntentFilter; the same strings are also passed as the
     * action argument to updateRadioUi and updateEpisodeUi, which compare them with equals.
     */
    public static final String BUFFERING_EPISODE = "com.mirabex.SAMPLE_SHOWAudioUiController.BufferingEpisode";
    public static final String BUFFERING_EPISODE_PERCENT = "com.mirabex.SAMPLE_SHOWAudioUiController.BufferingEpisodePercent";
    public static final String BUFFERING_RADIO = "com.mirabex.SAMPLE_SHOWAudioUiController.BufferingRadio";
    public static final String BUFFERING_STREAM_PERCENT = "com.mirabex.SAMPLE_SHOWAudioUiController.BufferingStreamPercent";
    public static final String PLAY_EPISODE = "com.mirabex.SAMPLE_SHOWAudioUiController.PlayEpisode";
    public static final String PLAY_RADIO = "com.mirabex.SAMPLE_SHOWAudioUiController.PlayRadio";
    public static final String PAUSE_EPISODE = "com.mirabex.SAMPLE_SHOWAudioUiController.PauseEpisode";
    public static final String PAUSE_RADIO = "com.mirabex.SAMPLE_SHOWAudioUiController.PauseRadio";
    public static final String RESUME_EPISODE = "com.mirabex.SAMPLE_SHOWAudioUiController.ResumeEpisode";
    public static final String EPISODE_INFO = "com.mirabex.SAMPLE_SHOWAudioUiController.EpisodeInfo";
    public static final String STOP_EPISODE = "com.mirabex.SAMPLE_SHOWAudioUiController.StoppedEpisode";
    public static final String RECONNECTED_STREAM = "com.mirabex.SAMPLE_SHOWAudioUiController.ReconnectedStream";
    public static final String STREAM_ERROR = "com.mirabex.SAMPLE_SHOWAudioUiController.StreamError";
    /**
     * Boolean extra read by updateEpisodeUi on pause and stop: true hides the track times and
     * disables seeking, and false or absent shows them, but only when a bundle is present at all.
     */
    public static final String EXTRA_EPISODE_HIDE_TRACK = "EPISODE_HIDE_TRACK";
    /**
     * Period in ms of the rewind/forward counting timer; it is also the margin the counted
     * position keeps from the episode's end.
     */
    private static final int COUNTING_TIMER_PERIOD = 1000;
    /**
     * Period in ms at which the position timer polls the episode position while an episode plays.
     */
    private static final int TIMER_PERIOD = 1000;
    @Inject
    private UiCalculations uiCalculations;
    @Inject
    private AudioServiceController audioServiceController;
    @Inject
    private StorageDAO storageDAO;
    @Inject
    private ImageLoader imageLoader;
    /**
     * Application context stored by initialize; it stays null until then, and animation loading
     * and broadcasts depend on it.
     */
    private Context appContext;
    private Timer positionTimer;
    private Timer countingTimer;
    private Timer audioUpdateTimer;
    /**
     * Set true while a rewind or forward button is held so the position timer does not overwrite
     * the counted preview; reads and writes are guarded by this object's monitor.
     */
    private boolean stopAutoRefreshSeekBar = false;
    /**
     * Guards initialize and dispose so that repeating either call does nothing.
     */
    private boolean inited = false;
    /**
     * One-shot timer that closes the volume menu 5000 ms after it was shown or last adjusted.
     */
    private Timer closeVolumeMenuTimer;
    /**
     * -1 means the mute button is not holding a volume; any other value is the volume saved when
     * mute was pressed, restored on the next press.
     */
    private int beforeMuteSoundLevel = -1;
    /**
     * Taken from the most recent addEpisodePlayerView call and read by tryToSeekOn.
     */
    private boolean isLocal = false;
    /**
     * Radio and episode containers keyed by the root view they were built from; the update methods
     * iterate them under this object's monitor.
     */
    private Map<ViewGroup, ViewContainer> radioViewContainers = new HashMap<>();
    private Map<ViewGroup, ViewContainer> episodeViewContainers = new HashMap<>();
    /**
     * Set while an error dialog batch is up so a repeated reconnect broadcast does not stack more
     * dialogs; guarded by messageBoxLocker.
     */
    private boolean isMessageShowing = false;
    private Object messageBoxLocker = new Object();
    /**
     * Maps each broadcast action to UI updates. Only one of radio and episode can be active, so
     * starting or buffering one switches the other's views to paused. STREAM_ERROR is in the
     * filter but matches no branch here, so it changes nothing.
     */
    private TunekastReceiver audioServiceReceiver = new TunekastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (BUFFERING_RADIO.equals(intentAction)) {
                updateRadioUi(BUFFERING_RADIO);
                updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
            } else if (BUFFERING_EPISODE.equalsIgnoreCase(intentAction)) {
                updateEpisodeUi(BUFFERING_EPISODE, intent.getExtras());
                updateRadioUi(PAUSE_RADIO);
            } else if (BUFFERING_EPISODE_PERCENT.equalsIgnoreCase(intentAction)) {
                // Buffer percentages are applied only while an episode is playing; otherwise the
                // broadcast is dropped.
                if (audioServiceController.isEpisodePlaying()) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        int buffer = extras.getInt(MediaPlayerService.BUFFER_PERCENT);
                        // The raw percent (0–100) is kept here, not a position in ms.
                        maxAllowedPosition = buffer;

                        updateProgressBuffer(buffer);
                    }
                }
            } else if (BUFFERING_STREAM_PERCENT.equalsIgnoreCase(intentAction)) {
                // A missing extra reads as 0, which shows "0%".
                int percent = intent.getIntExtra(MediaPlayerService.BUFFER_PERCENT, 0);
                updateStreamProgress(percent);
            } else if (PLAY_RADIO.equalsIgnoreCase(intentAction)) {
                updateRadioUi(PLAY_RADIO);
                updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
            } else if (PAUSE_RADIO.equalsIgnoreCase(intentAction)) {
                // Pausing the radio also zeroes the bars and labels of every episode view.
                resetEpisodeProgress();
                updateRadioUi(PAUSE_RADIO);
            } else if (PLAY_EPISODE.equalsIgnoreCase(intentAction)) {
                // The polling timer is started and the seek bar max and labels are seeded from the
                // service before the play/pause icons change, so the first tick already has a
                // valid max.
                startPositionTimer();
                initializeEpisodeInfoIndicators();
                updateEpisodeUi(PLAY_EPISODE, intent.getExtras());
                updateRadioUi(PAUSE_RADIO);
            } else if (RESUME_EPISODE.equalsIgnoreCase(intentAction)) {
                updateEpisodeUi(RESUME_EPISODE, intent.getExtras());
                updateRadioUi(PAUSE_RADIO);
            } else if (PAUSE_EPISODE.equalsIgnoreCase(intentAction)) {
                updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());

            } else if (STOP_EPISODE.equalsIgnoreCase(intentAction)) {
                // Polling stops before the bars are zeroed, so a later tick does not refill a
                // stopped episode's progress.
                stopPositionTimer();
                resetEpisodeProgress();
                updateEpisodeUi(STOP_EPISODE, intent.getExtras());

            } else if (RECONNECTED_STREAM.equalsIgnoreCase(intentAction)) {
                // Shows the reconnect text through showErrorMessage, which displays at most one
                // batch of dialogs at a time.
                showErrorMessage(appContext.getString(R.string.stream_reconnected));
            }
        }
    };
    /**
     * Rewind/forward state in ms: the delta per tick and the counted target position, both set on
     * ACTION_DOWN and consumed on ACTION_UP. They are changed only in runnables on the main thread
     * and in touch handlers.
     */
    private int currentDelta;
    private int currentPosition;
    /**
     * Written from the receiver as the latest episode buffer percent.
     */
    private volatile int maxAllowedPosition;
    /**
     * Main-looper handler wrapper created in initialize and disposed in dispose; every timer posts
     * its view work through it.
     */
    private HandlerWrapper handlerWrapper;
    /**
     * Reported through isClosed(): false after initialize, true after dispose.
     */
    private boolean isClosed;

    @Override
    public void configure(Context appContext, Object params) {
        audioServiceController.configure(appContext, params);
    }

    /**
     * Steps run in dependency order: appContext is set first because the service controller and
     * the handler use it, and the handler is created before the receiver and the volume timer,
     * whose callbacks post through it. params is passed through unchanged.
     */
    @Override
    public void initialize(Context appContext, int params) {
        if (!inited) {
            this.appContext = appContext.getApplicationContext();
            isClosed = false;

            audioServiceController.initialize(this.appContext, params);

            // Binding to the main looper makes runnables posted from timer and loader threads
            // touch views on the UI thread.
            handlerWrapper = new HandlerWrapper(this.appContext, new Handler(Looper.getMainLooper()), this);

            audioServiceReceiver.registerReceiver(this.appContext, getIntentFilter());

            // The volume poll starts here and runs until dispose.
            startVolumeUpdateTimer();

            inited = true;
        }
    }

    /**
     * Re-syncs the radio views with the service's current state, for example after a screen comes
     * back. Buffering is checked only when the radio counts as playing; anything else shows the
     * paused layout.
     */
    public void updateViewAfterRecume() {
        if (audioServiceController.isRadioPlaying()) {
            if (audioServiceController.isBuffering()) {
                updateRadioUi(BUFFERING_RADIO);
            } else {
                updateRadioUi(PLAY_RADIO);
            }
        } else {
            updateRadioUi(PAUSE_RADIO);
        }
    }

    @Override
    public boolean isInitialized() {
        return inited;
    }

    @Override
    public void dispose() {
        // Undoes initialize: inited is cleared first so a second dispose is a no-op, then the
        // service controller, handler and receiver are released, both maps are emptied, and the
        // volume, counting and position timers are cancelled. Afterwards initialize can run again.
        if (inited) {
            inited = false;
            audioServiceController.dispose();

            isClosed = true;
            handlerWrapper.dispoce();
            audioServiceReceiver.unregisterReceiver(appContext);
            radioViewContainers.clear();
            episodeViewContainers.clear();
            cancelVolumeUpdateTimer();
            stopCountingTimer();
            stopPositionTimer();
        }
    }

    /**
     * This method and the play, pause and alarm methods after it forward straight to
     * audioServiceController and change no views themselves. The views change later, when the
     * matching broadcast reaches the receiver.
     */
    public void onPlayRadio() {
        audioServiceController.playRadio();
    }

    public void onPauseRadio() {
        audioServiceController.pauseRadio();
    }

    public void onPlayEpisode() {
        audioServiceController.playEpisode();
    }

    /**
     * runWhenReady is passed through to the service controller unchanged.
     */
    public void prepareAlarm(String url, boolean isFromAssets, Runnable runWhenReady) {
        audioServiceController.prepareAlarm(url, isFromAssets, runWhenReady);
    }

    public void setAlarmVolume(float volume) {
        audioServiceController.setAlarmVolume(volume);
    }

    public void playAlarmOnce() {
        audioServiceController.playAlarmOnce();
    }

    public void playAlarmLoop() {
        audioServiceController.playAlarmLoop();
    }

    public void stopPlayAlarm() {
        audioServiceController.stopPlayAlarm();
    }

    public void shutdownAlarm() {
        audioServiceController.shutdownAlarm();
    }

    public void onPlayEpisode(String episodeId, String url, String preRollUrl) {
        // The URL is switched before playEpisode so that playback starts the given episode rather
        // than the one loaded before.
        audioServiceController.changeEpisodeUrl(episodeId, url, preRollUrl);
        audioServiceController.playEpisode();
    }

    public void onPauseEpisode() {
        audioServiceController.pauseEpisode();
    }

    /**
     * Building the container needs appContext and a bottomClickableLayout that contains
     * volume_bar_layout and main_volume_menu_clickable. A second call with the same root view
     * replaces its container. The new view is not synced to the playback state here;
     * updateViewAfterRecume does that.
     */
    public void addRadioPlayerView(ViewGroup rootView, ViewGroup bottomClickableLayout) {
        synchronized (this) {
            radioViewContainers.put(rootView, createStreamViewContainer(rootView, bottomClickableLayout));
        }
    }

    /**
     * Removes the container for the given root view; an unknown or null view is only logged.
     */
    public void removeRadioPlayerView(ViewGroup viewToRemove) {
        synchronized (this) {
            if (radioViewContainers == null) {
                return;
            }

            ViewContainer viewContainer = radioViewContainers.get(viewToRemove);

            if (viewContainer != null) {
                radioViewContainers.remove(viewToRemove);
            } else {
                LogFactory.get().e(AudioUiController.class, "ViewContainer not found! " +
                        (viewToRemove == null ? "null" : viewToRemove.toString()));
            }
        }
    }

    /**
     * Keyed by rootView. A second call with the same root view replaces its earlier container.
     * isLocal is stored for later seeks.
     */
    public ViewContainer addEpisodePlayerView(ViewGroup rootView, String episodeId, String url, String preRollUrl, boolean isLocal) {
        // Stored before anything else so a later seek sees the value of the view added last.
        this.isLocal = isLocal;
        // The value compared with episodeId below comes from getEpisodeAudioUrl on the service
        // facade.
        String currentEpisodeId = audioServiceController.getMediaServiceFacade().getEpisodeAudioUrl();

        int audioState = audioServiceController.getRawAudioServiceState();
        int audioContext = audioServiceController.getRawAudioServiceContext();

        // Buffering counts as playing, so a view added while an episode loads gets the live
        // container and the spinner.
        boolean playing = (audioState == MediaPlayerService.STATE_PLAYING || audioState == MediaPlayerService.STATE_BUFFERING);
        boolean paused = audioState == MediaPlayerService.STATE_PAUSED;
        boolean podcastService = audioContext == AudioServiceController.CONTEXT_EPISODE;
        // Empty ids never match, and the comparison ignores case.
        boolean sameEpisodeId = !TextUtils.isEmpty(currentEpisodeId) && !TextUtils.isEmpty(episodeId) && currentEpisodeId.equalsIgnoreCase(episodeId);

        ViewContainer viewContainer = null;

        // Decision table: in episode context, playing or paused with the same id gives a live
        // container synced to the service; any other id gives an inert "other" container that only
        // switches episodes when tapped. Outside episode context the URL is switched at once and a
        // full container is built. Example: the service is playing episode a and a view for b is
        // added, so the b view is inert until tapped.
        if (podcastService) {
            if (playing) {
                if (sameEpisodeId) {
                    String action = audioState == MediaPlayerService.STATE_BUFFERING ? BUFFERING_EPISODE : PLAY_EPISODE;
                    viewContainer = createEpisodeViewContainerForCurrent(rootView);
                    episodeViewContainers.put(rootView, viewContainer);
                    // While the ad has not completed, track times and seeking are disabled.
                    // episodeChangePlayerTrackState acts on every registered episode container,
                    // not only this one.
                    if (!audioServiceController.isEpisodeAdComplete()) {
                        episodeChangePlayerTrackState(false);
                    }
                    // A null bundle leaves the track-state toggling in updateEpisodeUi untouched.
                    updateEpisodeUi(action, null);
                } else {
                    viewContainer = createEpisodeViewContainerForOther(rootView, true, episodeId, url, preRollUrl);
                    episodeViewContainers.put(rootView, viewContainer);
                    if (!audioServiceController.isEpisodeAdComplete()) {
                        episodeChangePlayerTrackState(false);
                    }
                }

            } else {
                if (paused) {
                    if (sameEpisodeId) {
                        viewContainer = createEpisodeViewContainerForCurrent(rootView);
                        episodeViewContainers.put(rootView, viewContainer);
                        updateEpisodeUi(PAUSE_EPISODE, null);
                        if (!audioServiceController.isEpisodeAdComplete()) {
                            episodeChangePlayerTrackState(false);
                        }
                    } else {
                        viewContainer = createEpisodeViewContainerForOther(rootView, false, episodeId, url, preRollUrl);
                        episodeViewContainers.put(rootView, viewContainer);
                        if (!audioServiceController.isEpisodeAdComplete()) {
                            episodeChangePlayerTrackState(false);
                        }
                    }
                } else {
                    viewContainer = createEpisodeViewContainerForOther(rootView, false, episodeId, url, preRollUrl);
                    episodeViewContainers.put(rootView, viewContainer);
                    if (!audioServiceController.isEpisodeAdComplete()) {
                        episodeChangePlayerTrackState(false);
                    }
                }
            }
        } else {
            // Outside episode context nothing plays an episode, so the service is pointed at this
            // episode now and the next play starts it without a swap.
            audioServiceController.changeEpisodeUrl(episodeId, url, preRollUrl);
            synchronized (this) {
                // createEpisodeViewContainer calls resetEpisodeProgress, which zeroes every
                // registered episode view, not just the new one.
                viewContainer = createEpisodeViewContainer(rootView);
                episodeViewContainers.put(rootView, viewContainer);
                if (!audioServiceController.isEpisodeAdComplete()) {
                    episodeChangePlayerTrackState(false);
                }
            }
        }

        return viewContainer;
    }

    /**
     * Removes the container for the given root view; an unknown or null view is only logged.
     */
    public void removeEpisodePlayerView(ViewGroup viewToRemove) {
        synchronized (this) {
            if (episodeViewContainers == null) {
                return;
            }

            ViewContainer viewContainer = episodeViewContainers.get(viewToRemove);

            if (viewContainer != null) {
                episodeViewContainers.remove(viewToRemove);
            } else {
                LogFactory.get().e(AudioUiController.class, "ViewContainer not found! " +
                        (viewToRemove == null ? "null" : viewToRemove.toString()));
            }
        }
    }

    public void playInterruptedRadio() {
        // Resumes only when the service reports the radio as interrupted; otherwise the call does
        // nothing.
        if (audioServiceController.isRadioInterrupted()) {
            onPlayRadio();
        }
    }

    public boolean isRadioStopped() {
        return audioServiceController.isRadioStopped();
    }

    public boolean isEpisodeStoppedy() {
        return audioServiceController.isEpisodeStopped();
    }

    public int getRawAudioServiceState() {
        return audioServiceController.getRawAudioServiceState();
    }

    public void stopEpisode() {
        audioServiceController.stopEpisode();
    }

    /**
     * These two force the radio views into the buffering or paused state without consulting the
     * service.
     */
    public void displayRadioWaiting() {
        updateRadioUi(BUFFERING_RADIO);
    }

    public void displayRadioStopped() {
        updateRadioUi(PAUSE_RADIO);
    }

    /**
     * Radio container: stream button, menu, mute, share, volume menu and sizing are wired first,
     * then the volume bar.
     */
    private ViewContainer createStreamViewContainer(View rootView, ViewGroup bottomClickableLayout) {
        ViewContainer viewContainer = new ViewContainer(rootView);

        initializeStreamButton(viewContainer, bottomClickableLayout);
        initializeVolumeBar(viewContainer);

        return viewContainer;
    }

    /**
     * Container for the episode already loaded in the service: its seek bar is seeded with the
     * service's duration and position, and the ±30 s buttons are live.
     */
    private ViewContainer createEpisodeViewContainerForCurrent(ViewGroup rootView) {
        ViewContainer viewContainer = new ViewContainer(rootView);

        initializeEpisodePlayButtonForCurrent(viewContainer);
        initializeEpisodeForwardButton(viewContainer);
        initializeEpisodeBackButton(viewContainer);
        initializeEpisodeProgressBarForCurrent(viewContainer);

        return viewContainer;
    }

    /**
     * Container for an episode just set through changeEpisodeUrl: the seek bar is not seeded, and
     * all episode views are zeroed until PLAY_EPISODE arrives with real numbers.
     */
    private ViewContainer createEpisodeViewContainer(View rootView) {
        ViewContainer viewContainer = new ViewContainer(rootView);

        initializeEpisodePlayButton(viewContainer);
        initializeEpisodeForwardButton(viewContainer);
        initializeEpisodeBackButton(viewContainer);
        initializeEpisodeProgressBar(viewContainer);
        resetEpisodeProgress();

        return viewContainer;
    }

    /**
     * Inert container for an episode other than the loaded one. The rewind and forward touch
     * listeners are removed so that holding them cannot seek the episode that is playing. A
     * missing button makes findViewById return null, and that failure is logged instead of
     * aborting the build.
     */
    private ViewContainer createEpisodeViewContainerForOther(final ViewGroup rootView, boolean episodeNow, String episodeId, String url, String preRollUrl) {
        ViewContainer viewContainer = new ViewContainer(rootView);
        initializeEpisodePlayButtonEpisodeOther(rootView, viewContainer, episodeNow, episodeId, url, preRollUrl);
        try {
            rootView.findViewById(R.id.episode_rewind_button).setOnTouchListener(null);
        } catch (Throwable th) {
            LogFactory.get().e(AudioUiController.class, "cant clean up onTouchListener", th);
        }
        try {
            rootView.findViewById(R.id.episode_forward_button).setOnTouchListener(null);
        } catch (Throwable th) {
            LogFactory.get().e(AudioUiController.class, "cant clean up onTouchListener", th);
        }
        initializeEpisodeProgressBarForOther(viewContainer);

        return viewContainer;
    }

    private void initializeStreamButton(final ViewContainer viewContainer, final ViewGroup bottomClickableLayout) {
        // Play and pause share one toggle that reads the service state at click time, so either
        // image acts the same way.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audioServiceController.isRadioPlaying()) {
                    onPauseRadio();
                } else {
                    onPlayRadio();
                }
            }
        };

        viewContainer.getView(R.id.play_image_button).setOnClickListener(listener);
        viewContainer.getView(R.id.pause_image_button).setOnClickListener(listener);

        // While connecting or buffering, a tap on the spinner or the percent text cancels by
        // pausing the radio.
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioServiceController.pauseRadio();
            }
        };

        viewContainer.getView(R.id.connect_image_button).setOnClickListener(cancelListener);
        viewContainer.getView(R.id.buffering_image_button).setOnClickListener(cancelListener);
        viewContainer.getView(R.id.buffering_text_view).setOnClickListener(cancelListener);

        ((ImageView) viewContainer.getView(R.id.play_image_view_background)).setAlpha(128);

        // The menu and share buttons only broadcast an action with a text extra; whatever handles
        // them lives with the receivers of that action.
        viewContainer.getView(R.id.menu_image_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("com.mirabex.SAMPLE_STATION.menuItemClicked");
                intent.putExtra("com.mirabex.SAMPLE_STATION.menuItemExtras", "Open menu");
                appContext.sendBroadcast(intent);
            }
        });

        // A view keeps only its last click listener, so this one is replaced by muteListener a few
        // lines below.
        viewContainer.getView(R.id.volume_bar_mute_image_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (beforeMuteSoundLevel == -1) {
                    beforeMuteSoundLevel = audioServiceController.getVolume();
                    audioServiceController.setVolume(0);
                } else {
                    audioServiceController.setVolume(beforeMuteSoundLevel);
                    beforeMuteSoundLevel = -1;
                }

                checkSoundMute((ImageView) v);
            }
        });

        // Toggles mute. Example: at volume 7 a press saves 7 and sets 0; the next press restores 7
        // and resets the saved level to -1. Only the pressed icon is refreshed here; the other
        // icon follows when the volume poll moves the seek bar and its listener runs
        // checkSoundMute on both.
        View.OnClickListener muteListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (beforeMuteSoundLevel == -1) {
                    beforeMuteSoundLevel = audioServiceController.getVolume();
                    audioServiceController.setVolume(0);
                } else {
                    audioServiceController.setVolume(beforeMuteSoundLevel);
                    beforeMuteSoundLevel = -1;
                }

                checkSoundMute((ImageView) v);
            }
        };

        viewContainer.getView(R.id.volume_bar_mute_image_view).setOnClickListener(muteListener);
        viewContainer.getView(R.id.bottom_mute_image_view).setOnClickListener(muteListener);

        viewContainer.getView(R.id.bottom_share_image_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("com.mirabex.SAMPLE_STATION.menuItemClicked");
                intent.putExtra("com.mirabex.SAMPLE_STATION.menuItemExtras", "Share");
                appContext.sendBroadcast(intent);
            }
        });

        // The volume menu's views are looked up in bottomClickableLayout, not in rootView, so both
        // layouts must be supplied together.
        final ViewGroup localRootLayout = bottomClickableLayout;
        final RelativeLayout volumeMenuLayout = (RelativeLayout) bottomClickableLayout.findViewById(R.id.volume_bar_layout);
        final RelativeLayout volumeMenuBackgroundLayout = (RelativeLayout) bottomClickableLayout.findViewById(R.id.main_volume_menu_clickable);

        final Animation showVolumeBarAnim = AnimationUtils.loadAnimation(appContext, R.anim.volume_bar_show);
        final Animation hideVolumeBarAnim = AnimationUtils.loadAnimation(appContext, R.anim.volume_bar_hide);

        View.OnClickListener openVolumeMenu = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is measured with an unspecified spec (0) to get its wrapped height, and
                // the clickable background fills the rest of the root, so a tap above the menu
                // closes it. Example: root 1200 px and menu 300 px give a 900 px background.
                volumeMenuLayout.setVisibility(View.VISIBLE);
                volumeMenuBackgroundLayout.setVisibility(View.VISIBLE);
                volumeMenuLayout.measure(0, 0);
                int volumeHeight = volumeMenuLayout.getMeasuredHeight();
                int screenHeight = localRootLayout.getMeasuredHeight();

                int clickableBackgroundHeight = screenHeight - volumeHeight;
                ViewGroup.LayoutParams params = volumeMenuBackgroundLayout.getLayoutParams();
                params.height = clickableBackgroundHeight;
                volumeMenuBackgroundLayout.setLayoutParams(params);

                volumeMenuLayout.startAnimation(showVolumeBarAnim);
            }
        };

        viewContainer.getView(R.id.bottom_volume_menu_image_view).setOnClickListener(openVolumeMenu);
        viewContainer.getView(R.id.bottom_volume_menu_text_view).setOnClickListener(openVolumeMenu);

        // The tag stores the background layout so the auto-close timer can performClick on it and
        // reuse the close handler below.
        viewContainer.getView(R.id.bottom_volume_menu_image_view).setTag(volumeMenuBackgroundLayout);

        // Closing hides the background, cancels any pending auto-close, and plays the hide
        // animation on the menu.
        volumeMenuBackgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                volumeMenuBackgroundLayout.setVisibility(View.GONE);
                cancelCloseVolumeMenuTimer();
                volumeMenuLayout.startAnimation(hideVolumeBarAnim);
                volumeMenuLayout.setVisibility(View.GONE);
            }
        });

        // The 5000 ms auto-close countdown starts only after the show animation ends.
        showVolumeBarAnim.setAnimationListener(new AnimationEndAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                startCloseVolumeMenuTimer();
            }
        });

        hideVolumeBarAnim.setAnimationListener(new AnimationEndAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });

        // Station logo and player sizing are set up last, after all listeners are attached.
        initializeStationButton(viewContainer);
        initializePlayerSizes(viewContainer);
    }

    /**
     * Each call pairs an id with either the whole container or one view from it, and
     * uiCalculations applies the sizing for that id.
     */
    private void initializePlayerSizes(final ViewContainer viewContainer) {
        uiCalculations.setup(R.id.main_player, viewContainer);
        uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.player_button_frame_layout));
        uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.play_view_layout));
        uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.pause_view_layout));
        uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.loading_view_layout));
        uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.play_image_view_background));
        uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.play_image_view));
        uiCalculations.setup(R.id.ui_player_button_label_size, viewContainer.getView(R.id.play_image_button));
        uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.pause_image_button_background));
        uiCalculations.setup(R.id.ui_player_button_label_size, viewContainer.getView(R.id.pause_image_button));
        uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.loading_image_view));
        uiCalculations.setup(R.id.ui_player_button_label_size, viewContainer.getView(R.id.connect_image_button));
        uiCalculations.setup(R.id.ui_player_button_label_size, viewContainer.getView(R.id.buffering_image_button));
        uiCalculations.setup(R.id.ui_player_top_buffering_margin, viewContainer.getView(R.id.buffering_text_view));
        uiCalculations.setup(R.id.menu_image_view, viewContainer);
        uiCalculations.setup(R.id.bottom_share_image_view, viewContainer);
        uiCalculations.setup(R.id.volume_bar_mute_image_view, viewContainer);
        uiCalculations.setup(R.id.bottom_mute_image_view, viewContainer);
        uiCalculations.setup(R.id.bottom_mute_image_view, viewContainer.getView(R.id.volume_bar_mute_image_view));
        uiCalculations.setup(R.id.volume_bar_player_seekbar, viewContainer);
        uiCalculations.setup(R.id.bottom_volume_controls_layout, viewContainer);
        uiCalculations.setup(R.id.bottom_volume_menu_image_view, viewContainer);
        uiCalculations.setup(R.id.ui_player_bottom_layout_size, viewContainer.getView(R.id.volume_bar_layout));
        uiCalculations.setup(R.id.ui_player_bottom_layout_size, viewContainer.getView(R.id.bottom_controls_layout));
        uiCalculations.setup(R.id.station_image_view, viewContainer);
    }

    /**
     * The stored station profile is read on a new thread. The logo load starts from that thread,
     * and the click listener is posted to the main thread because views may only be changed there.
     * With no stored profile, neither the logo nor the listener is set.
     */
    private void initializeStationButton(final ViewContainer viewContainer) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final StationProfile stationProfile = (StationProfile) storageDAO.restoreDataWithParam(StationProfile.class, Boolean.FALSE);
                if (stationProfile != null) {
                    loadLogoImage(viewContainer, stationProfile.getLogoUrl(), stationProfile.getLogoMd5());

                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            // A click broadcasts the profile's web site URL with action_type web1
                            // for whichever receiver handles that action.
                            viewContainer.getView(R.id.station_image_view).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent();
                                    intent.setAction("com.mirabex.SAMPLE_STATION.sliderOrCurrentMasterItemClicked");
                                    intent.putExtra("action_type", "web1");
                                    intent.putExtra("action_url", stationProfile.getWebSiteUrl());
                                    appContext.sendBroadcast(intent);
                                }
                            });
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The loader callback may run on another thread, so the bitmap is decoded there and only
     * setImageBitmap is posted to the main thread. A null result or a bitmap that fails to decode
     * leaves the image unchanged.
     */
    private void loadLogoImage(final ViewContainer viewContainer, final String url, String md5) {
        final boolean fixSize = true;
        final ImageView logoImageView = viewContainer.getImageView(R.id.station_image_view);

        LogFactory.get().i(AudioUiController.class, "Loading logo image, url=" + url);

        LogFactory.get().i(AudioUiController.class, "Loading logo image 2, url=" + url);

        imageLoader.asyncLoadImage(url, "logo-icon", md5, fixSize, new ImageLoader.LoadedCallback() {
            @Override
            public void loaded(final ImageLoader.ImageLoaderResult imageLoaderResult) {
                LogFactory.get().i(AudioUiController.class, "Loading logo image 3, url=" + url);

                if (imageLoaderResult != null) {
                    LogFactory.get().i(AudioUiController.class, "Loading logo image 4, url=" + url);
                    final Bitmap bitmap = MirabexAppUtils.loadNonPurgeableBitmap(imageLoaderResult.getRawImage());
                    if (bitmap != null) {
                        handlerWrapper.post(new Runnable() {
                            @Override
                            public void run() {
                                LogFactory.get().i(AudioUiController.class, "Loading logo image 5, url=" + url);
                                logoImageView.setImageBitmap(bitmap);
                            }
                        });
                    }
                }
            }
        }, null);
    }

    /**
     * The icon follows the actual volume, not beforeMuteSoundLevel, so dragging the bar to 0 also
     * shows the muted icon.
     */
    private void checkSoundMute(ImageView muteButton) {
        if (audioServiceController.getVolume() == 0) {
            muteButton.setImageResource(R.drawable.speaker_mute);
        } else {
            muteButton.setImageResource(R.drawable.speaker);
        }
    }

    /**
     * Pauses only when the service's episode is this one and it is playing; in every other case,
     * including buffering, it asks the service to play.
     */
    private void initializeEpisodePlayButton(final ViewContainer viewContainer) {
        viewContainer.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()) {
                    onPauseEpisode();
                } else {
                    onPlayEpisode();
                }
            }
        });
    }

    /**
     * Same toggle rule as initializeEpisodePlayButton, used for the episode already loaded in the
     * service.
     */
    private void initializeEpisodePlayButtonForCurrent(final ViewContainer viewContainer) {
        viewContainer.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()) {
                    onPauseEpisode();
                } else {
                    onPlayEpisode();
                }
            }
        });
    }

    /**
     * Shows or hides the track times and enables or disables the seek bar and ±30 s buttons on
     * every registered episode container.
     */
    public void episodeChangePlayerTrackState(boolean show) {
        for (ViewContainer container : episodeViewContainers.values()) {
            if (show) {
                container.getView(R.id.episode_start_time_textview).setVisibility(View.VISIBLE);
                container.getView(R.id.episode_end_time_textview).setVisibility(View.VISIBLE);
                container.getView(R.id.episode_seekbar).setEnabled(true);
                container.getView(R.id.episode_rewind_button).setEnabled(true);
                container.getView(R.id.episode_forward_button).setEnabled(true);
            } else {
                container.getView(R.id.episode_start_time_textview).setVisibility(View.INVISIBLE);
                container.getView(R.id.episode_end_time_textview).setVisibility(View.INVISIBLE);
                container.getView(R.id.episode_seekbar).setEnabled(false);
                container.getView(R.id.episode_rewind_button).setEnabled(false);
                container.getView(R.id.episode_forward_button).setEnabled(false);
            }
        }
    }

    /**
     * A tap swaps this view's inert container for a full one, points the service at the episode,
     * shows the spinner at once, and then starts playback. The remove and put together replace the
     * entry under the same root view.
     */
    private void initializeEpisodePlayButtonEpisodeOther(final ViewGroup view, final ViewContainer viewContainer, final boolean episodeNow, final String id, final String url, final String preRollUrl) {
        viewContainer.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeEpisodePlayerView(view);
                audioServiceController.changeEpisodeUrl(id, url, preRollUrl);
                synchronized (this) {
                    ViewContainer viewContainer = createEpisodeViewContainer(view);
                    episodeViewContainers.put(view, viewContainer);

                }
                updateEpisodeUi(BUFFERING_EPISODE, null);
                onPlayEpisode();
            }
        });
    }

    /**
     * While this episode is the one playing, touches go to handleRewindForward with +30000 ms per
     * counting tick; otherwise the touch is not consumed.
     */
    private void initializeEpisodeForwardButton(final ViewContainer viewContainer) {
        LogFactory.get().i(AudioUiController.class, "Setting up onTouchListener for forward button");

        viewContainer.firstTimeSetOnTouchListener(R.id.episode_forward_button, new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;

                if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()) {
                    // Example: with the button held through three ticks, the target moves 90000 ms
                    // forward.
                    result = handleRewindForward(event, 30 * 1000);
                }

                return result;
            }
        });
    }

    private void initializeEpisodeBackButton(final ViewContainer viewContainer) {
        LogFactory.get().i(AudioUiController.class, "Setting up onTouchListener for backward button");

        // Same as the forward button but with −30000 ms per tick; the position is clamped at 0 in
        // the counting timer.
        viewContainer.firstTimeSetOnTouchListener(R.id.episode_rewind_button, new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LogFactory.get().i(AudioUiController.class, "backward is touched");

                boolean result = false;
                if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()) {
                    result = handleRewindForward(event, -30 * 1000);
                }

                return result;
            }
        });
    }

    /**
     * Seeds the labels and the seek bar max from the service's position and duration in ms, which
     * updateProgressTime divides by 1000.
     */
    private void initializeEpisodeInfoIndicators() {
        int startTime = audioServiceController.getEpisodePosition();
        int endTime = audioServiceController.getEpisodeDuration();

        updateProgressTime(startTime, endTime);
        updateProgressMaxPosition(endTime);
    }

    /**
     * The bar is made inert: no listener, max 0 and progress 0, so it shows nothing and cannot
     * seek. The time labels are hidden behind their background placeholders.
     */
    private void initializeEpisodeProgressBarForOther(final ViewContainer viewContainer) {
        final SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.episode_seekbar);
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setSecondaryProgress(0);
        seekBar.setMax(0);
        seekBar.setProgress(0);

        viewContainer.setVisibility(R.id.episode_start_time_textview, View.INVISIBLE);
        viewContainer.setVisibility(R.id.episode_end_time_textview, View.INVISIBLE);

        viewContainer.setVisibility(R.id.episode_start_time_textview_background, View.VISIBLE);
        viewContainer.setVisibility(R.id.episode_end_time_textview_background, View.VISIBLE);
    }

    /**
     * The labels are shown and their placeholders removed. A seek is sent only when the drag is
     * released and only while playing. onProgressChanged refreshes the labels for user drags and
     * for timer updates alike.
     */
    private void initializeEpisodeProgressBar(final ViewContainer viewContainer) {
        viewContainer.setVisibility(R.id.episode_start_time_textview, View.VISIBLE);
        viewContainer.setVisibility(R.id.episode_end_time_textview, View.VISIBLE);

        viewContainer.setVisibility(R.id.episode_start_time_textview_background, View.GONE);
        viewContainer.setVisibility(R.id.episode_end_time_textview_background, View.GONE);

        final SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.episode_seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (audioServiceController.isEpisodePlaying()) {
                    audioServiceController.seekPlayingPosition(seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int currentPosition = seekBar.getProgress();
                int totalPosition = seekBar.getMax();
                updateProgressTime(currentPosition, totalPosition);
            }
        });
    }

    /**
     * The max is set before the progress because a SeekBar clamps progress to its max; a bar left
     * at max 0 by a reset would otherwise keep progress 0.
     */
    private void initializeEpisodeProgressBarForCurrent(final ViewContainer viewContainer) {
        viewContainer.setVisibility(R.id.episode_start_time_textview, View.VISIBLE);
        viewContainer.setVisibility(R.id.episode_end_time_textview, View.VISIBLE);

        viewContainer.setVisibility(R.id.episode_start_time_textview_background, View.GONE);
        viewContainer.setVisibility(R.id.episode_end_time_textview_background, View.GONE);

        final SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.episode_seekbar);
        seekBar.setMax(audioServiceController.getEpisodeDuration());
        seekBar.setProgress(audioServiceController.getEpisodePosition());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (audioServiceController.isEpisodePlaying()) {
                    audioServiceController.seekPlayingPosition(seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int currentPosition = seekBar.getProgress();
                int totalPosition = seekBar.getMax();
                updateProgressTime(currentPosition, totalPosition);
            }
        });
    }

    /**
     * On ACTION_DOWN, auto refresh is frozen, the delta and start position are stored, and
     * counting starts. On ACTION_UP, counting stops and the counted position is sought. On
     * ACTION_CANCEL, counting stops without a seek. Returning true for ACTION_DOWN keeps the later
     * events coming to this listener; other actions return false.
     */
    private boolean handleRewindForward(MotionEvent event, int delta) {
        boolean result = true;

        if (audioServiceController.isEpisodePlaying()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                synchronized (this) {
                    stopAutoRefreshSeekBar = true;
                }

                currentDelta = delta;
                currentPosition = audioServiceController.getEpisodePosition();
                // The first tick is scheduled with no delay, so even a short tap normally adds one
                // step.
                startCountingTimer();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                stopCountingTimer();
                tryToSeekOn(currentPosition);

                synchronized (this) {
                    stopAutoRefreshSeekBar = false;
                }
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                stopCountingTimer();

                synchronized (this) {
                    stopAutoRefreshSeekBar = false;
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Every action constant except EPISODE_INFO is registered.
     */
    private IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(BUFFERING_EPISODE);
        intentFilter.addAction(BUFFERING_EPISODE_PERCENT);
        intentFilter.addAction(BUFFERING_RADIO);
        intentFilter.addAction(BUFFERING_STREAM_PERCENT);
        intentFilter.addAction(PLAY_EPISODE);
        intentFilter.addAction(PLAY_RADIO);
        intentFilter.addAction(PAUSE_EPISODE);
        intentFilter.addAction(PAUSE_RADIO);
        intentFilter.addAction(RESUME_EPISODE);
        intentFilter.addAction(STOP_EPISODE);
        intentFilter.addAction(RECONNECTED_STREAM);
        intentFilter.addAction(STREAM_ERROR);

        return intentFilter;
    }

    /**
     * Replaces any running position timer. Each tick posts a read of the episode position to the
     * main thread and moves every episode bar, unless a rewind/forward button is being held.
     */
    private synchronized void startPositionTimer() {
        if (positionTimer != null) {
            stopPositionTimer();
        }

        positionTimer = new Timer("UpdateProgressUpdateTimer");
        positionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        final int position = audioServiceController.getEpisodePosition();
                        boolean localStopAutoRefreshSeekBar;
                        synchronized (AudioUiController.this) {
                            localStopAutoRefreshSeekBar = stopAutoRefreshSeekBar;
                        }
                        if (!localStopAutoRefreshSeekBar) {
                            updateProgressPosition(position);
                        }
                    }
                });
            }
        }, 0, TIMER_PERIOD);
    }

    private synchronized void stopPositionTimer() {
        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer = null;
        }
    }

    /**
     * Each tick advances currentPosition by currentDelta and clamps it to [0, duration − 1000],
     * then updates only the labels; the bar moves after release, when the seek lands. Example:
     * duration 600000, position 590000 and +30000 give 620000, which is clamped to 599000.
     */
    protected synchronized void startCountingTimer() {
        if (countingTimer != null) {
            stopCountingTimer();
        }

        countingTimer = new Timer("SetProgressUpdateTimer");
        countingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        currentPosition += currentDelta;

                        if (currentPosition < 0) {
                            currentPosition = 0;
                        }

                        int totalDuration = audioServiceController.getEpisodeDuration();
                        if (currentPosition > (totalDuration - COUNTING_TIMER_PERIOD)) {
                            currentPosition = totalDuration - COUNTING_TIMER_PERIOD;
                        }

                        updateProgressTime(currentPosition, totalDuration);
                    }
                });
            }
        }, 0, COUNTING_TIMER_PERIOD);
    }

    private synchronized void stopCountingTimer() {
        if (countingTimer != null) {
            countingTimer.cancel();
            countingTimer = null;
        }
    }

    /**
     * Logs the target and seeks only while an episode is playing; otherwise the request is
     * dropped.
     */
    public void tryToSeekOn(int newPosition) {
        LogFactory.get().i(AudioUiController.class, "Trying to seek to " + newPosition);

        if (audioServiceController.isEpisodePlaying()) {
            if (isLocal) {
                audioServiceController.seekPlayingPosition(newPosition);
            } else {
                audioServiceController.seekPlayingPosition(newPosition);
            }
        }
    }

    /**
     * The thumb is a ScaleDrawable with level 1, because at level 0 a ScaleDrawable draws nothing.
     * The bar is seeded with the max and current volume, and the label with the controller's
     * percent.
     */
    private void initializeVolumeBar(final ViewContainer viewContainer) {
        final ImageView radioMuteButton = (ImageView) viewContainer.getView(R.id.volume_bar_mute_image_view);
        final ImageView bottomMuteButton = (ImageView) viewContainer.getView(R.id.bottom_mute_image_view);
        final SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.volume_bar_player_seekbar);
        final TextView volumeMenuVolumeLabel = (TextView) viewContainer.getView(R.id.bottom_volume_menu_text_view);

        if (seekBar != null) {
            ScaleDrawable sd = (ScaleDrawable) appContext.getResources().getDrawable(R.drawable.volume_button);

            sd.setLevel(1);
            seekBar.setThumb(sd);
            seekBar.setMax(audioServiceController.getMaxVolume());
            seekBar.setProgress(audioServiceController.getVolume());

            volumeMenuVolumeLabel.setText(audioServiceController.getVolumePercent() + "%");

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // On release the volume is applied, every bar is synced, and the auto-close
                // countdown restarts.
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    audioServiceController.setVolume(seekBar.getProgress());
                    int maxVolume = audioServiceController.getMaxVolume();
                    updateVolumeSeekbar(seekBar.getProgress(), maxVolume);
                    startCloseVolumeMenuTimer();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    cancelCloseVolumeMenuTimer();
                }

                // Runs for programmatic changes too, so each poll-timer update also reapplies the
                // volume. fromUser limits the reset of the saved mute level to real drags, so a
                // button mute is not forgotten when the poll moves the bar to 0.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int maxVolume = audioServiceController.getMaxVolume();
                    audioServiceController.setVolume(progress);
                    updateVolumeSeekbar(seekBar.getProgress(), maxVolume);

                    if (fromUser) {
                        beforeMuteSoundLevel = -1;
                    }

                    checkSoundMute(radioMuteButton);
                    checkSoundMute(bottomMuteButton);
                }
            });
        }
    }

    /**
     * Restarts a one-shot 5000 ms countdown. When it fires, the stored background of each radio
     * container is clicked, which closes that menu through its listener. Failures on individual
     * containers are ignored so the rest still close.
     */
    public void startCloseVolumeMenuTimer() {
        cancelCloseVolumeMenuTimer();
        closeVolumeMenuTimer = new Timer("CancelVolumeMenuTimer");
        closeVolumeMenuTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        for (ViewContainer viewContainer : radioViewContainers.values()) {
                            try {
                                View volumeLayout = viewContainer.getView(R.id.bottom_volume_menu_image_view);
                                if (volumeLayout != null && volumeLayout.getTag() != null && volumeLayout.getTag() instanceof View) {
                                    ((View) volumeLayout.getTag()).performClick();
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                });
            }
        }, 5000);
    }

    public void cancelCloseVolumeMenuTimer() {
        if (closeVolumeMenuTimer != null) {
            closeVolumeMenuTimer.cancel();
            closeVolumeMenuTimer = null;
        }
    }

    /**
     * Polls every 500 ms at a fixed rate and pushes the service volume into every radio bar and
     * label, so volume changes made outside this class show up.
     */
    public void startVolumeUpdateTimer() {
        cancelVolumeUpdateTimer();
        if (audioUpdateTimer == null) {
            audioUpdateTimer = new Timer("UpdateVolumeTimer");
            audioUpdateTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            int maxVolume = audioServiceController.getMaxVolume();
                            int currentVolume = audioServiceController.getVolume();

                            updateVolumeSeekbar(currentVolume, maxVolume);
                        }
                    });
                }
            }, 0, 500);
        }
    }

    public void cancelVolumeUpdateTimer() {
        if (audioUpdateTimer != null) {
            audioUpdateTimer.cancel();
            audioUpdateTimer = null;
        }
    }

    public String getCurrentServiceUrl() {
        return audioServiceController.getCurrentServiceUrl();
    }

    /**
     * Each radio view has three layouts, play, pause and loading, and one of them is visible per
     * state. PLAY stops the spinner and pulses the play image, BUFFERING swaps in a spinner
     * turning every 2000 ms and hides the percent until a stream percent arrives, and PAUSE clears
     * both animations. Other actions change nothing.
     */
    private synchronized void updateRadioUi(String action) {
        for (ViewContainer viewContainer : radioViewContainers.values()) {
            View view = null;

            if (PLAY_RADIO.equals(action)) {
                view = viewContainer.getView(R.id.loading_image_view);
                view.clearAnimation();
                viewContainer.getView(R.id.loading_view_layout).setVisibility(View.GONE);

                viewContainer.getView(R.id.pause_view_layout).setVisibility(View.GONE);
                viewContainer.getView(R.id.play_view_layout).setVisibility(View.VISIBLE);
                view = viewContainer.getView(R.id.play_image_view);
                setAnimationsForView(view);
            } else if (BUFFERING_RADIO.equals(action)) {
                view = viewContainer.getView(R.id.play_image_view);
                view.clearAnimation();

                viewContainer.getView(R.id.play_view_layout).setVisibility(View.GONE);
                viewContainer.getView(R.id.pause_view_layout).setVisibility(View.GONE);
                viewContainer.getView(R.id.loading_view_layout).setVisibility(View.VISIBLE);

                view = viewContainer.getView(R.id.loading_image_view);
                Animation anim = getRotationAnimation(2000);
                view.startAnimation(anim);

                viewContainer.getView(R.id.buffering_image_button).setVisibility(View.GONE);
                viewContainer.getView(R.id.buffering_text_view).setVisibility(View.GONE);
            } else if (PAUSE_RADIO.equals(action)) {
                view = viewContainer.getView(R.id.play_image_view);
                view.clearAnimation();

                viewContainer.getView(R.id.play_view_layout).setVisibility(View.GONE);

                view = viewContainer.getView(R.id.loading_image_view);
                view.clearAnimation();
                viewContainer.getView(R.id.loading_view_layout).setVisibility(View.GONE);
                viewContainer.getView(R.id.pause_view_layout).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * PLAY and RESUME show the pause icon, BUFFERING hides both icons behind a spinner, and PAUSE
     * and STOP show the play icon. With a bundle, pause and stop also toggle the track controls
     * from EXTRA_EPISODE_HIDE_TRACK. Other actions change nothing.
     */
    private synchronized void updateEpisodeUi(String action, Bundle episodeInfo) {
        for (ViewContainer viewContainer : episodeViewContainers.values()) {
            if (PLAY_EPISODE.equals(action) || RESUME_EPISODE.equals(action)) {
                stopAnimation(viewContainer, R.id.episode_loading_image_view);
                viewContainer.setVisibility(R.id.episode_play_image_view, View.GONE);
                viewContainer.setVisibility(R.id.episode_pause_image_view, View.VISIBLE);
            } else if (BUFFERING_EPISODE.equals(action)) {
                viewContainer.setVisibility(R.id.episode_play_image_view, View.GONE);
                viewContainer.setVisibility(R.id.episode_pause_image_view, View.GONE);
                startAnimation(viewContainer, R.id.episode_loading_image_view);
            } else if (PAUSE_EPISODE.equals(action) || STOP_EPISODE.equals(action)) {
                stopAnimation(viewContainer, R.id.episode_loading_image_view);
                viewContainer.setVisibility(R.id.episode_play_image_view, View.VISIBLE);
                viewContainer.setVisibility(R.id.episode_pause_image_view, View.GONE);

                if (episodeInfo != null) {
                    boolean hidePlayer = episodeInfo.getBoolean(EXTRA_EPISODE_HIDE_TRACK, false);
                    if (hidePlayer) {
                        episodeChangePlayerTrackState(false);
                    } else {
                        episodeChangePlayerTrackState(true);
                    }
                }
            }
        }
    }

    private synchronized void updateVolumeSeekbar(int progress, int maxVolume) {
        // Float division keeps fractions; the result is then truncated. Example: 7 of 15 gives
        // 46.67, shown as "46%".
        float percent = ((float) progress / maxVolume) * 100.0f;
        String text = ((int) percent) + "%";

        for (ViewContainer viewContainer : radioViewContainers.values()) {
            SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.volume_bar_player_seekbar);
            TextView volumeTextBottom = (TextView) viewContainer.getView(R.id.bottom_volume_menu_text_view);

            if (seekBar != null) {
                // setProgress fires the bar's listener only when the value changes, so the
                // listener's own call back into this method ends the cycle.
                seekBar.setProgress(progress);
            }
            if (volumeTextBottom != null) {
                volumeTextBottom.setText(text);
            }
        }
    }

    private synchronized void updateStreamProgress(int percent) {
        // The percent is clamped to 0–100, so 130 shows "100%". The text and buffering button stay
        // visible until the next BUFFERING_RADIO hides them.
        if (percent < 0) {
            percent = 0;
        } else if (percent > 100) {
            percent = 100;
        }

        String text = percent + "%";

        for (ViewContainer viewContainer : radioViewContainers.values()) {
            TextView streamProgress = (TextView) viewContainer.getView(R.id.buffering_text_view);
            streamProgress.setText(text);
            streamProgress.setVisibility(View.VISIBLE);
            viewContainer.getView(R.id.buffering_image_button).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Example: max 600000 ms and buffer 25 give a secondary progress of 150000. The long multiply
     * keeps max × 100 from overflowing int for durations above about 21474836 ms.
     */
    private synchronized void updateProgressBuffer(final int buffer) {
        for (ViewContainer viewContainer : episodeViewContainers.values()) {
            SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.episode_seekbar);
            // The percent is scaled to the seek bar's max, the episode duration in ms.
            seekBar.setSecondaryProgress((int) ((long) seekBar.getMax() * buffer / 100));
        }
    }

    /**
     * Sets the max on every episode bar; a SeekBar clamps its progress to the new max.
     */
    private synchronized void updateProgressMaxPosition(int max) {
        for (ViewContainer viewContainer : episodeViewContainers.values()) {
            SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.episode_seekbar);
            seekBar.setMax(max);
        }
    }

    /**
     * The start label shows elapsed time and the end label shows the time left, both in m:ss.
     * Example: start 75000 and end 200000 give "1:15" and "2:05".
     */
    private synchronized void updateProgressTime(int start, int end) {
        for (ViewContainer viewContainer : episodeViewContainers.values()) {
            String startTextMinutes = String.format("%d:%02d", start / 1000 / 60, start / 1000 % 60);
            String endTextMinutes = String.format("%d:%02d", (end - start) / 1000 / 60, (end - start) / 1000 % 60);

            viewContainer.setText(R.id.episode_start_time_textview, startTextMinutes);
            viewContainer.setText(R.id.episode_end_time_textview, endTextMinutes);
        }
    }

    /**
     * Changing the progress triggers the bars' onProgressChanged, which also refreshes the time
     * labels.
     */
    private synchronized void updateProgressPosition(int progress) {
        for (ViewContainer viewContainer : episodeViewContainers.values()) {
            SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.episode_seekbar);
            seekBar.setProgress(progress);
        }
    }

    /**
     * Zeroes labels, progress, buffer and max on every episode view; the labels use "00:00" rather
     * than the m:ss form.
     */
    private synchronized void resetEpisodeProgress() {
        for (ViewContainer viewContainer : episodeViewContainers.values()) {
            viewContainer.setText(R.id.episode_start_time_textview, "00:00");
            viewContainer.setText(R.id.episode_end_time_textview, "00:00");
            ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setProgress(0);
            ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setSecondaryProgress(0);
            ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setMax(0);
        }
    }

    /**
     * The view is shown and the spin started only if no animation is running, so repeated
     * buffering events do not restart the rotation. The alpha of 150 out of 255 dims it.
     */
    private void startAnimation(ViewContainer viewContainer, int id) {
        viewContainer.setVisibility(id, View.VISIBLE);
        final View bufferingView = viewContainer.getView(id);
        if (bufferingView != null) {
            if (bufferingView.getAnimation() == null) {
                ((ImageView) bufferingView).setAlpha(150);

                Animation anim = getRotationAnimation(2000);
                bufferingView.startAnimation(anim);
            }
        }
    }

    /**
     * Hides the view and clears any running animation.
     */
    private void stopAnimation(ViewContainer viewContainer, int id) {
        viewContainer.setVisibility(id, View.GONE);
        final View bufferingView = viewContainer.getView(id);
        if (bufferingView != null) {
            if (bufferingView.getAnimation() != null) {
                bufferingView.clearAnimation();
            }
        }
    }

    /**
     * A full turn around the view's centre every duration ms, repeated indefinitely.
     */
    private Animation getRotationAnimation(int duration) {
        RotateAnimation rotate = new RotateAnimation(0.0f, +360.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(duration);
        rotate.setRepeatCount(Animation.INFINITE);

        return rotate;
    }

    /**
     * Ping-pong fade: each 2000 ms animation starts the other when it ends, beginning with the
     * fade-out.
     */
    private void setAnimationsForView(final View view) {
        final Animation animationIn = new AlphaAnimation(0.0f, 1.0f);
        final Animation animationOut = new AlphaAnimation(1.0f, 0.0f);

        animationIn.setDuration(2000);
        animationOut.setDuration(2000);

        animationIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(animationOut);
            }
        });

        animationOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(animationIn);
            }
        });

        view.startAnimation(animationOut);
    }

    public void isReadyAsync(Runnable runnable, Handler handler) {
        // Forwards the runnable and handler to the service controller unchanged.
        audioServiceController.isReadyAsync(runnable, handler);
    }

    /**
     * Shows one dialog per radio container, built from that view's context and posted to its UI
     * thread. The flag blocks further batches until a dialog is cancelled; the OK button also
     * cancels, so both OK and a tap outside reset the flag.
     */
    private void showErrorMessage(final String message) {
        synchronized (messageBoxLocker) {
            if (!isMessageShowing) {
                isMessageShowing = true;
                for (ViewContainer viewContainer : radioViewContainers.values()) {
                    final View v = viewContainer.getView(R.id.player_button_frame_layout);
                    if (v != null) {
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                builder.setMessage(message);
                                builder.setCancelable(true);
                                builder.setPositiveButton(R.string.ok_button,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        synchronized (messageBoxLocker) {
                                            isMessageShowing = false;
                                        }
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.setCanceledOnTouchOutside(true);
                                alert.show();
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }

    /**
     * Exposes the injected service controller for calls this class does not forward.
     */
    public AudioServiceController getController() {
        return audioServiceController;
    }

    /**
     * Constant identifier this object reports through ManagedObject.getName.
     */
    @Override
    public int getName() {
        return 2;
    }
}
