package com.mirabex.media;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.axhive.logging.LogFactory;

/**
 * Plays one audio item at a time with MediaPlayer, in the context its caller gives (0 radio
 * stream, 1 episode, 2 ad before stream, 4 breaking news, 6 weather audio, 7 alarm intro), and
 * reports what happens as ACTION_EVENT broadcasts to the app, each carrying the event, the
 * item's context and, where they apply, the stop reason, position, stopped URL and buffering percent.
 * Playing a new item first stops the one before it: an episode with STOP_BY_NEXT_ITEM, which
 * keeps it as an interrupt does, any other item as by the user. Losing the audio focus, for
 * example to a call, stops the item as an interrupt. A radio stream that fails while it plays is
 * connected to again, with no stop event, and reported as EVENT_RECONNECTED once it plays again.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,
    AudioManager.OnAudioFocusChangeListener
{
  public static final String ACTION_EVENT = "com.mirabex.media.MediaPlayerService.EVENT";
  public static final String EXTRA_EVENT = "EVENT";
  public static final String EXTRA_CONTEXT = "CONTEXT";
  public static final String EXTRA_STOP_REASON = "STOP_REASON";
  public static final String EXTRA_POSITION = "POSITION";
  public static final String EXTRA_URL = "URL";
  public static final String BUFFER_PERCENT = "BUFFER_PERCENT";

  public static final int EVENT_BUFFERING = 0;
  public static final int EVENT_BUFFERING_PERCENT = 1;
  public static final int EVENT_START = 2;
  public static final int EVENT_STOP = 3;
  public static final int EVENT_PAUSE = 4;
  public static final int EVENT_RESUME = 5;
  public static final int EVENT_RECONNECTED = 6;

  public static final int STATE_STOPPED = 0;
  public static final int STATE_PLAYING = 1;
  public static final int STATE_BUFFERING = 2;
  public static final int STATE_PAUSED = 3;

  public static final int STOP_BY_USER = 0;
  public static final int STOP_BY_END = 1;
  public static final int STOP_BY_INTERRUPT = 2;
  public static final int STOP_BY_ERROR = 3;
  public static final int STOP_BY_NEXT_ITEM = 4;

  public class LocalBinder extends Binder
  {
    public MediaPlayerService getService()
    {
      return MediaPlayerService.this;
    }
  }

  private final IBinder binder = new LocalBinder();
  private MediaPlayer player;
  private int state = STATE_STOPPED;
  private int context;
  private String url;
  private int startPosition;
  private boolean reconnecting;

  @Override
  public IBinder onBind(Intent intent)
  {
    return binder;
  }

  @Override
  public void onDestroy()
  {
    stop(STOP_BY_USER);
    super.onDestroy();
  }

  /**
   * Starts buffering the item; it plays from startPosition (ms) once prepared.
   *
   * @param fromAssets url names a file in the app's assets.
   */
  public void play(String url, boolean fromAssets, int context, int startPosition, boolean looping)
  {
    stop(this.context == 1 ? STOP_BY_NEXT_ITEM : STOP_BY_USER);
    this.url = url;
    this.context = context;
    this.startPosition = startPosition;
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    player.setOnBufferingUpdateListener(this);
    state = STATE_BUFFERING;
    send(EVENT_BUFFERING, null, 0);
    try
    {
      if (fromAssets)
      {
        AssetFileDescriptor afd = getAssets().openFd(url);
        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
      }
      else
      {
        player.setDataSource(url);
      }
      player.setAudioStreamType(AudioManager.STREAM_MUSIC);
      player.setLooping(looping);
      player.prepareAsync();
    }
    catch (Exception e)
    {
      LogFactory.get().e(MediaPlayerService.class, "Can't play " + url, e);
      stop(STOP_BY_ERROR);
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp)
  {
    if (startPosition > 0)
    {
      mp.seekTo(startPosition);
    }
    getAudioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    mp.start();
    state = STATE_PLAYING;
    if (reconnecting)
    {
      reconnecting = false;
      send(EVENT_RECONNECTED, null, 0);
    }
    send(EVENT_START, null, 0);
  }

  @Override
  public void onCompletion(MediaPlayer mp)
  {
    stop(STOP_BY_END);
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra)
  {
    if (context == 0 && state == STATE_PLAYING)
    {
      //-- the stream dropped: connect again, a failure while connecting stops it
      player.release();
      state = STATE_STOPPED;
      reconnecting = true;
      play(url, false, context, 0, false);
      return true;
    }
    stop(STOP_BY_ERROR);
    return true;
  }

  @Override
  public void onBufferingUpdate(MediaPlayer mp, int percent)
  {
    send(EVENT_BUFFERING_PERCENT, BUFFER_PERCENT, percent);
  }

  @Override
  public void onAudioFocusChange(int focusChange)
  {
    if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
    {
      stop(STOP_BY_INTERRUPT);
    }
  }

  public void pause()
  {
    if (state == STATE_PLAYING)
    {
      player.pause();
      state = STATE_PAUSED;
      send(EVENT_PAUSE, EXTRA_POSITION, getPosition());
    }
  }

  public void resume()
  {
    if (state == STATE_PAUSED)
    {
      player.start();
      state = STATE_PLAYING;
      send(EVENT_RESUME, null, 0);
    }
  }

  /**
   * Stops and releases the item, reporting the position to resume from: 0 once it played to its
   * end. Does nothing when nothing plays.
   */
  public void stop(int stopReason)
  {
    if (state == STATE_STOPPED)
    {
      return;
    }
    int position = stopReason == STOP_BY_END ? 0 : getPosition();
    reconnecting = false;
    player.release();
    player = null;
    state = STATE_STOPPED;
    getAudioManager().abandonAudioFocus(this);
    Intent intent = event(EVENT_STOP);
    intent.putExtra(EXTRA_STOP_REASON, stopReason);
    intent.putExtra(EXTRA_POSITION, position);
    intent.putExtra(EXTRA_URL, url);
    sendBroadcast(intent);
  }

  public void seekTo(int position)
  {
    if (state == STATE_PLAYING || state == STATE_PAUSED)
    {
      player.seekTo(position);
    }
  }

  /**
   * Sets the volume of the item playing now, 0 to 1.
   */
  public void setVolume(float volume)
  {
    if (player != null)
    {
      player.setVolume(volume, volume);
    }
  }

  public int getPosition()
  {
    return state == STATE_PLAYING || state == STATE_PAUSED ? player.getCurrentPosition() : 0;
  }

  public int getDuration()
  {
    return state == STATE_PLAYING || state == STATE_PAUSED ? player.getDuration() : 0;
  }

  public int getState()
  {
    return state;
  }

  public int getContext()
  {
    return context;
  }

  public String getUrl()
  {
    return url;
  }

  private AudioManager getAudioManager()
  {
    return (AudioManager) getSystemService(AUDIO_SERVICE);
  }

  private Intent event(int event)
  {
    Intent intent = new Intent(ACTION_EVENT);
    intent.setPackage(getPackageName());
    intent.putExtra(EXTRA_EVENT, event);
    intent.putExtra(EXTRA_CONTEXT, context);
    return intent;
  }

  private void send(int event, String key, int value)
  {
    Intent intent = event(event);
    if (key != null)
    {
      intent.putExtra(key, value);
    }
    sendBroadcast(intent);
  }
}
