package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * The AdBeforeStreamFilter class - filter for ads before stream....
 */
public class MediaServiceAdBeforeStreamFilter extends MediaServiceFilter
{
  /**
   * Constructor
   *
   * @param controller Instance of the AudioServiceContoller.
   */
  public MediaServiceAdBeforeStreamFilter(AudioServiceController controller)
  {
    super(controller);
  }

  /**
   * Each filter returns its own context value; this filter uses 2, and the other filters here use
   * 0, 1, 4, 6 and 7.
   */
  @Override
  public int getFilterContext()
  {
    return AudioServiceController.CONTEXT_AD_BEFORE_STREAM;
  }

  @Override
  public String getName()
  {
    return "AdBeforeStreamFilter";
  }

  @Override
  public boolean onBufferingNative()
  {
    boolean filtered = false;
    // Acts only while non-radio audio plays, so buffering from the stream queue is ignored and
    // returns false.
    if (audioServiceController.isPlayingNotRadio()) //-- this way we ignore events from stream queue...
    {
      //-- start audio ad before stream...
      audioServiceController.updateUi("com.mirabex.SAMPLE_SHOWAudioUiController.BufferingRadio", null);
      filtered = true;
    }
    return filtered;
  }

  @Override
  public boolean onStartNative()
  {
    // Clears the interrupt flag at every ad start, so an interrupt from an earlier stop does not
    // carry into this playback.
    audioServiceController.setStreamInterrupt(false);
    //-- start audio ad before stream...
    audioServiceController.log("Start native: ad before stream");
    audioServiceController.updateUi("com.mirabex.SAMPLE_SHOWAudioUiController.PlayRadio", null);
    return true;
  }

  @Override
  public boolean onStopNative(int stopReason, int position)
  {
    //-- stop audio ad before stream...
    audioServiceController.log("Stop ad before stream");

      // Acts only while a pre-roll is in progress. The audio-ad-played flag is reset for every
      // stop reason here, even a normal end.
      if (audioServiceController.getStateController().isProcessingPreRollAudio())
      {
        audioServiceController.getStateController().setAudioAdPlayed(false);
        //-- preRoll started but not comleted
        audioServiceController.log("Stopping Ad Audio....");
        // Interrupt and user stops pause the UI and report finish with the last flag false. End
        // and error leave the UI alone and pass true. Only the interrupt sets the stream-interrupt
        // flag.
        if (stopReason == MediaPlayerService.STOP_BY_INTERRUPT)
        {
          //-- preroll stopped by receiving call or other interrupt
          audioServiceController.log("Ad Audio Stop by interupt");
          audioServiceController.setStreamInterrupt(true);
          audioServiceController.updateUi("com.mirabex.SAMPLE_SHOWAudioUiController.PauseRadio", null);
          audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
        }
        else if (stopReason == MediaPlayerService.STOP_BY_USER)
        {
          //-- user stop preRoll, call "Finsh"
          audioServiceController.log("Ad Audio Stop by user");
          audioServiceController.updateUi("com.mirabex.SAMPLE_SHOWAudioUiController.PauseRadio", null);
          audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
        }
        else if (stopReason == MediaPlayerService.STOP_BY_END)
        {
          //-- preRoll ended, call "Finsh"
          audioServiceController.log("Ad Audio Stop by end");
          audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, true);
        }
        else if (stopReason == MediaPlayerService.STOP_BY_ERROR)
        {
          //-- preRoll failed, call "Finsh"
          audioServiceController.log("Ad Audio Stop by error");
          audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, true);
        }
        else
        {
          // An unknown reason leaves the pre-roll unfinished and is only logged.
          audioServiceController.log("Stop preRoll, stop context - unknown");
        }

      }
    else //-- preRoll finished or not started -> do nothing
    {
      audioServiceController.log("Stop preRoll, beacuse finished or Not started");
    }
    // Always returns true, even when nothing was done.
    return true;
  }

  @Override
  public boolean onPauseNative(int position)
  {
    //-- stop playing pre roll...
    audioServiceController.log("Paused ad before strea - call finished");
    audioServiceController.updateUi("com.mirabex.SAMPLE_SHOWAudioUiController.PauseRadio", null);
    // Pausing ends the pre-roll instead of suspending it; resume then starts the next play instead
    // of continuing the ad.
    audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
    return true;
  }

  @Override
  public boolean onResumeNative()
  {
    //-- go on with the next play...
    audioServiceController.log("Resume: ad before stream - call next");
    audioServiceController.runNextPlay();
    return true;
  }
}
