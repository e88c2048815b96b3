/*
 * Reacts to media-service callbacks while breaking news plays over the radio. Start clears the
 * stream-interrupt flag, marks news as playing and shows the play state. Stop does nothing while
 * the state controller reports no news in progress. Otherwise it halts the periodic UI timer, then
 * finishes the news through onBreakingNewsFinishPlaying after an interrupt or user stop, or calls
 * playBreakingNews after an end or error. Pause finishes the news the same way, and resume hands
 * over to runNextPlay.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * The BreakingNewsFilter class - filter for breaking news.
 */
public class MediaServiceBreakingNewsFilter extends MediaServiceFilter
{
  /**
   * Constructor
   *
   * @param controller Instance of the AudioServiceContoller.
   */
  public MediaServiceBreakingNewsFilter(AudioServiceController controller)
  {
    super(controller);
  }

  @Override
  public int getFilterContext()
  {
    return AudioServiceController.CONTEXT_BREAKING_NEWS;
  }

  @Override
  public String getName()
  {
    return "BreakingNewsFilter";
  }

  @Override
  public boolean onBufferingNative()
  {
    // Returns true only when the player is on non-radio audio; otherwise the buffering event is
    // left unhandled by this filter.
    boolean filtered = false;
    if (audioServiceController.isPlayingNotRadio()) //-- this way we ignore events from stream queue...
    {
      //-- start breaking news...
      audioServiceController.updateUi("com.mirabex.SAMPLE_SHOWAudioUiController.BufferingRadio", null);
      filtered = true;
    }
    return filtered;
  }

  @Override
  public boolean onStartNative()
  {
    // Clears any interrupt flag left by an earlier stop; only the interrupt branch of onStopNative
    // sets it back to true.
    audioServiceController.setStreamInterrupt(false);
    audioServiceController.log("Start native: breaking news");
    audioServiceController.updateUi("com.mirabex.SAMPLE_SHOWAudioUiController.PlayRadio", null);
    audioServiceController.setBreakingNewsPlaying(true);
    return true;
  }

  @Override
  public boolean onStopNative(int stopReason, int position)
  {
    //-- stop breaking news...
    audioServiceController.log("Stop breaking news");

      // Acts only while the state controller still reports news in progress; every branch,
      // including the unknown-reason one, still returns true.
      if (audioServiceController.getStateController().isProcessingBreakingNews())
      {
        //-- BreakingNews started but not comleted
        audioServiceController.log("Stopping news....");
        if (stopReason == MediaPlayerService.STOP_BY_INTERRUPT)
        {
          //-- BreakingNews stopped by receiving call or other interrupt
          audioServiceController.log("Stop news by interupt");
          // Each known stop reason stops the periodic UI timer first, before any finish or replay
          // call.
          audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
          // Only the interrupt branch records this flag; the user branch otherwise runs the same
          // steps.
          audioServiceController.setStreamInterrupt(true);
          audioServiceController.updateUi("com.mirabex.SAMPLE_SHOWAudioUiController.PauseRadio", null);
          audioServiceController.setBreakingNewsPlaying(true);
          // Both false arguments match the user-stop branch and onPauseNative; the timestamp comes
          // from SystemClock.elapsedRealtime, which keeps counting through deep sleep.
          audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
        }
        else if (stopReason == MediaPlayerService.STOP_BY_USER)
        {
          //-- user stop BreakingNews, call "Finsh"
          audioServiceController.log("Stop news by User");
          audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
          audioServiceController.updateUi("com.mirabex.SAMPLE_SHOWAudioUiController.PauseRadio", null);
          audioServiceController.setBreakingNewsPlaying(true);
          audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
        }
        else if (stopReason == MediaPlayerService.STOP_BY_END)
        {
          //-- BreakingNews ended
          audioServiceController.log("Stop news by end");
          // End and error differ only in setBreakingNewsPlaying: the error branch skips it before
          // calling playBreakingNews.
          audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
          audioServiceController.setBreakingNewsPlaying(true);
          //-- call play breaking news again (recusively)
          audioServiceController.playBreakingNews();
        }
        else if (stopReason == MediaPlayerService.STOP_BY_ERROR)
        {
          //-- BreakingNews failed
          audioServiceController.log("Stop news by error - play");
          audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
          //-- call play breaking news again (recusively)
          audioServiceController.playBreakingNews();
        }
        else
        {
          audioServiceController.log("Stop news, stop context - unknown");
        }

      }
    else //-- breaking news finished -> do nothing
    {
      audioServiceController.log("Stop breaking news, beacuse finished");
    }
    return true;
  }

  @Override
  public boolean onPauseNative(int position)
  {
    //-- stop playing breaking news...
    audioServiceController.log("Paused breaking news - call finished");
    audioServiceController.updateUi("com.mirabex.SAMPLE_SHOWAudioUiController.PauseRadio", null);
    // A pause finishes the news with the same arguments as an interrupted or user stop.
    audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
    return true;
  }

  @Override
  public boolean onResumeNative()
  {
    //-- go on with the next play...
    audioServiceController.log("Resume: breaking news - call next");
    // Resume does not continue the paused news; the controller's runNextPlay chooses what plays
    // next.
    audioServiceController.runNextPlay();
    return true;
  }
}
