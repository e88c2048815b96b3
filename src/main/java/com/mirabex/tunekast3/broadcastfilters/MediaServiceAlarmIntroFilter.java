/*
 * Handles media-service callbacks while the controller is in the alarm intro context. A stop at
 * the end or on error hands control back to the controller through continueAlarmIntro, and a user
 * stop is only logged. Buffering, start, pause and resume all push the same pause-radio UI state.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.axhive.logging.LogFactory;

public class MediaServiceAlarmIntroFilter extends MediaServiceFilter
{
  /**
   * Constructor
   *
   * @param controller Instance of the AudioServiceContoller.
   */
  public MediaServiceAlarmIntroFilter(AudioServiceController controller)
  {
    super(controller);
  }

  @Override
  public int getFilterContext()
  {
    return AudioServiceController.CONTEXT_ALARM_INTRO;
  }

  @Override
  public String getName()
  {
    return "AlarmIntroFilter";
  }

  @Override
  public boolean onStopNative(int stopReason, int position)
  {
    // Stays false for an interrupt or any other stop reason, so those stops are reported as not
    // handled by this filter.
    boolean filtered = false;
    if (stopReason == MediaPlayerService.STOP_BY_USER)//-- stopped by user
    {
      filtered = true;
      LogFactory.get().e(AudioServiceController.class, "Alarm intro stopped");
    }
    else if (stopReason == MediaPlayerService.STOP_BY_END)//-- playing alarm finished
    {
      filtered = true;
      // The flag tells continueAlarmIntro whether the intro failed: false here, and true on the
      // error branch below.
      audioServiceController.continueAlarmIntro(false);
    }
    else if (stopReason == MediaPlayerService.STOP_BY_ERROR) //-- stream stopped with error
    {
      filtered = true;
      audioServiceController.continueAlarmIntro(true);
    }
    return filtered;
  }

  @Override
  public boolean onBufferingNative()
  {
    // The radio UI is held in its paused state while the intro plays, so every playback callback
    // here sends the same update.
    audioServiceController.updateUi("com.mirabex.SAMPLE_SHOWAudioUiController.PauseRadio", null);
    return true;
  }

  @Override
  public boolean onStartNative()
  {
    audioServiceController.log("Start Alarm Intro");
    audioServiceController.updateUi("com.mirabex.SAMPLE_SHOWAudioUiController.PauseRadio", null);
    return true;
  }

  @Override
  public boolean onPauseNative(int position)
  {
      audioServiceController.log("Paused Alarm intro");
      audioServiceController.updateUi("com.mirabex.SAMPLE_SHOWAudioUiController.PauseRadio", null);

    return true;
  }

  @Override
  public boolean onResumeNative()
  {
    audioServiceController.log("Resume: Alarm intro");
    audioServiceController.updateUi("com.mirabex.SAMPLE_SHOWAudioUiController.PauseRadio", null);

    return true;
  }
}
