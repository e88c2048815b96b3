/*
 * Follows a weather audio sequence of lead, forecast and preroll parts, as tracked by the
 * controller's weather audio object. A user stop is only logged, and other stops choose the next
 * step from which parts have started. continuePlayAudioWeather moves on after the lead, or after a
 * forecast that ends with no preroll started. An ended preroll, or a forecast stopped for another
 * reason, notifies the weather listener and clears its stored state. Error stops also mark the
 * lead or forecast as failed.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.axhive.logging.LogFactory;

public class MediaServiceWeatherAudioFilter extends MediaServiceFilter
{
  /**
   * Constructor
   *
   * @param controller Instance of the AudioServiceContoller.
   */
  public MediaServiceWeatherAudioFilter(AudioServiceController controller)
  {
    super(controller);
  }

  @Override
  public int getFilterContext()
  {
    return AudioServiceController.CONTEXT_WEATHER_AUDIO;
  }

  @Override
  public String getName()
  {
    return "WeatherAudioFilter";
  }

  @Override
  public boolean onStopNative(int stopReason, int position)
  {
    // Stays false when the weather data is null or the lead has not started, so those stops are
    // reported as not handled.
    boolean filtered = false;
    if (stopReason == MediaPlayerService.STOP_BY_USER)//-- stopped by user
    {
      filtered = true;
      LogFactory.get().e(AudioServiceController.class, "Audio weather stopped");
    }
    else
    {
      if (audioServiceController.getWeatherAudio() != null)
      {
        if (audioServiceController.getWeatherAudio().isLeadAudioStarted())
        {
          if (audioServiceController.getWeatherAudio().isForecastAudioStarted())
          {
            if (stopReason == MediaPlayerService.STOP_BY_END)
            {
              // The forecast ended normally; if a preroll has also started, the listener is told
              // the audio stopped instead of continuing.
              if(audioServiceController.getWeatherAudio().isPreRollAudioStarted())
              {
                if (audioServiceController.getWeatherAudioListener() != null)
                {
                  audioServiceController.getWeatherAudioListener().onAudioStopped();
                  audioServiceController.getWeatherAudioListener().setStoredAudioServiceState(null);
                }

                filtered = true;
              } else {
                audioServiceController.continuePlayAudioWeather();
                filtered = true;
              }

            }
            else
            {
              // A forecast stopped by error, interrupt or any other non-user reason ends the
              // sequence; only an error sets the forecast error flag first.
              if (stopReason == MediaPlayerService.STOP_BY_ERROR)
              {
                audioServiceController.getWeatherAudio().setForecastAudioPlayError(true);
              }

              if (audioServiceController.getWeatherAudioListener() != null)
              {
                audioServiceController.getWeatherAudioListener().onAudioStopped();
                audioServiceController.getWeatherAudioListener().setStoredAudioServiceState(null);
              }

              filtered = true;
            }
          }
          else
          {
            // The lead stopped before the forecast started: the sequence continues for any reason,
            // with the lead error flag set only on error.
            if (stopReason == MediaPlayerService.STOP_BY_ERROR)
            {
              audioServiceController.getWeatherAudio().setLeadAudioPlayError(true);
            }

            audioServiceController.continuePlayAudioWeather();
            filtered = true;
          }
        }
        else
        {
          LogFactory.get().e(AudioServiceController.class, "Incorrect audio weather state");
        }
      }
      else
      {
        LogFactory.get().e(AudioServiceController.class, "Can`t start weather audio, data is null");
      }
    }
    return filtered;
  }

  @Override
  public boolean onBufferingNative()
  {
    // Every playback callback here sends the pause-radio state, keeping the radio UI paused while
    // weather audio plays.
    audioServiceController.updateUi("com.mirabex.SAMPLE_SHOWAudioUiController.PauseRadio", null);
    return true;
  }

  @Override
  public boolean onStartNative()
  {
    audioServiceController.log("Start Weather audio");
    audioServiceController.updateUi("com.mirabex.SAMPLE_SHOWAudioUiController.PauseRadio", null);
    return true;
  }

  @Override
  public boolean onPauseNative(int position)
  {
    audioServiceController.log("Paused Weather audio");
    audioServiceController.updateUi("com.mirabex.SAMPLE_SHOWAudioUiController.PauseRadio", null);
    return true;
  }

  @Override
  public boolean onResumeNative()
  {
    audioServiceController.log("Resume: Weather audio");
    audioServiceController.updateUi("com.mirabex.SAMPLE_SHOWAudioUiController.PauseRadio", null);
    return true;
  }
}
