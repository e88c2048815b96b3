/*
 * Handles the Clib callbacks for the radio context, where the other filters here handle
 * native-player callbacks. Start clears the interrupt flag, sends a radio-on analytics event,
 * shows play and notifies the helper. Stop records an interrupt when that was the reason, then
 * resets the start sequence, sends radio-off, shows pause and notifies the helper. The buffering
 * callbacks only forward UI state.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.Bundle;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.axhive.logging.LogFactory;

/**
 * The RadioFilter class.
 */
public class MediaServiceRadioFilter extends MediaServiceFilter
{
  /**
   * Must be set through setNielsenHelper before onStartClib or onStopClib run, because both call
   * it without a null check.
   */
  private NielsenHelper nielsenHelper;

  /**
   * Constructor
   *
   * @param controller Instance of the AudioServiceContoller.
   */
  public MediaServiceRadioFilter(AudioServiceController controller)
  {
    super(controller);
  }

  /**
   * @param nielsenHelper helper notified when the radio starts and stops.
   */
  public void setNielsenHelper(NielsenHelper nielsenHelper)
  {
    this.nielsenHelper = nielsenHelper;
  }

  @Override
  public int getFilterContext()
  {
    return AudioServiceController.CONTEXT_RADIO;
  }

  @Override
  public String getName()
  {
    return "RadioFilter";
  }

  @Override
  public boolean onBufferingClib()
  {
    //-- prepare to buffering radio...
    audioServiceController.updateUi("com.mirabex.SAMPLE_SHOWAudioUiController.BufferingRadio", null);
    return true;
  }

  @Override
  public boolean onStreamBuffering(int bufPercent)
  {
    //-- report buffering of radio...
    Bundle send = null;
    // A negative percent sends the update with a null Bundle; 0 and above are put under
    // BUFFER_PERCENT.
    if (bufPercent >= 0)
    {
      send = new Bundle();
      //-- put buffering value to bundle....
      send.putInt(MediaPlayerService.BUFFER_PERCENT, bufPercent);
    }
    audioServiceController.updateUi("com.mirabex.SAMPLE_SHOWAudioUiController.BufferingStreamPercent", send);
    return true;
  }

  @Override
  public boolean onStartClib()
  {
    audioServiceController.setStreamInterrupt(false);

    //-- start radio...
    GoogleAnalytics.sendEvent(audioServiceController.getAppContext(), "radioOn_android");
    audioServiceController.updateUi("com.mirabex.SAMPLE_SHOWAudioUiController.PlayRadio", null);
    nielsenHelper.play();
    return true;
  }

  @Override
  public boolean onStopClib(int stopReason)
  {
    //-- stop stream...
    LogFactory.get().i(AudioServiceController.class, "Stop c_lib");
    //-- stream stopped by receiving call or other interrupt
    if (stopReason == MediaPlayerService.STOP_BY_INTERRUPT)
    {
      audioServiceController.log("stop c_lib, by interupt.");
      // Only interrupts set the flag; other stop reasons leave it unchanged until onStartClib
      // clears it.
      audioServiceController.setStreamInterrupt(true);
    }

    // Every stop reason, known or not, then runs the same reset, analytics, UI and helper steps.
    audioServiceController.resetStartSequence();
    GoogleAnalytics.sendEvent(audioServiceController.getAppContext(), "radioOff_android");
    audioServiceController.updateUi("com.mirabex.SAMPLE_SHOWAudioUiController.PauseRadio", null);
    nielsenHelper.stop();
    return true;
  }
}
