package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * Turns the media service's events for one context into UI state and controller calls.
 * AudioServiceController hands each event to the filter whose context it carries: the radio
 * stream (context 0) gets the "Clib" handlers, every other context the "Native" ones. A handler
 * returns true when it acted on the event; by default none does.
 */
public abstract class MediaServiceFilter
{
  protected AudioServiceController audioServiceController;

  public MediaServiceFilter(AudioServiceController controller)
  {
    this.audioServiceController = controller;
  }

  public abstract int getFilterContext();

  public abstract String getName();

  public boolean onBufferingNative()
  {
    return false;
  }

  public boolean onStartNative()
  {
    return false;
  }

  public boolean onStopNative(int stopReason, int position)
  {
    return false;
  }

  public boolean onPauseNative(int position)
  {
    return false;
  }

  public boolean onResumeNative()
  {
    return false;
  }

  public boolean onBufferingPercentNative(int bufPercent)
  {
    return false;
  }

  public boolean onBufferingClib()
  {
    return false;
  }

  public boolean onStreamBuffering(int bufPercent)
  {
    return false;
  }

  public boolean onStartClib()
  {
    return false;
  }

  public boolean onStopClib(int stopReason)
  {
    return false;
  }
}
