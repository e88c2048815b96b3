/*
 * Drives the episode playback UI and saved resume positions from media-service callbacks.
 * Buffering events count only when non-radio audio is not playing, and buffering percent only
 * while an episode plays. A stop by end, user or error reads the episode's preroll-request value:
 * 4 becomes 5, the position is saved and playEpisode runs again, while 5 or 0 clear the episode
 * URL and call runNextPlay if the stream was interrupted. Interrupt and next-item stops, and
 * pauses, save the position only when the relevant preroll value is 5.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.Bundle;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * The EpisodeFilter class.
 */
public class MediaServiceEpisodeFilter extends MediaServiceFilter
{
  /**
   * Constructor
   *
   * @param controller Instance of the AudioServiceContoller.
   */
  public MediaServiceEpisodeFilter(AudioServiceController controller)
  {
    super(controller);
  }

    @Override
    public int getFilterContext()
    {
        return AudioServiceController.CONTEXT_EPISODE;
    }

    @Override
    public String getName()
    {
        return "EpisodeFilter";
    }

    @Override
    public boolean onBufferingNative()
    {
        boolean filtered = false;
        // This is the opposite of the breaking-news filter's test, which claims buffering only
        // when isPlayingNotRadio is true.
        if (!audioServiceController.isPlayingNotRadio())
        {
            audioServiceController.updateUi("com.mirabex.SAMPLE_SHOWAudioUiController.BufferingEpisode", null);
            filtered = true;
        }
        return filtered;
    }

  @Override
  public boolean onStartNative()
  {

    audioServiceController.log("Start native: play file");
    audioServiceController.updateUi("com.mirabex.SAMPLE_SHOWAudioUiController.PlayEpisode", null);
    return true;
  }

  @Override
  public boolean onStopNative(int stopReason, int position)
  {
      // StoppedEpisode is sent first for every stop reason, with no extra data, before any branch
      // runs.
      audioServiceController.updateUi("com.mirabex.SAMPLE_SHOWAudioUiController.StoppedEpisode", null);

      audioServiceController.log("Stop episode");

      if (stopReason == MediaPlayerService.STOP_BY_END || stopReason == MediaPlayerService.STOP_BY_USER || stopReason == MediaPlayerService.STOP_BY_ERROR)//-- stream stopped by end, by user or by error
      {
          //-- normal finish ---------------------------
          audioServiceController.log("Stop episode: no interupt, mabe preroll finished?");
          // The value 4 is seen only once, because it becomes 5 below; a second end stop finds 5
          // and takes the other branch.
          if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 4)//-- preRoll Started, wait for callback..
          {
              audioServiceController.getEpisodeInfo().setPrerollRequest(5);

              audioServiceController.log("Stop episode: yes, preroll stopped - call playEpisode");
              //save current episode position
              audioServiceController.saveLastEpisodePosition(position);
              //-- finished, call play again (new url must be ready)
              Bundle outBundle = new Bundle();
              // This second StoppedEpisode update carries EPISODE_HIDE_TRACK set to false, unlike
              // the bare update sent at the top of the method.
              outBundle.putBoolean("EPISODE_HIDE_TRACK", false);
              audioServiceController.updateUi("com.mirabex.SAMPLE_SHOWAudioUiController.StoppedEpisode", outBundle);
              // Starts the episode again after the preroll; the position saved just above came
              // from this stop callback.
              audioServiceController.playEpisode();
          }
          else
          {
              if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 5
                      || audioServiceController.getEpisodeInfo().getPrerollRequest() == 0)//-- preRoll finished or not started
              {
                  // Clears the facade's episode URL; for values other than 4, 5 and 0 nothing is
                  // cleared and only the wait message is logged.
                  audioServiceController.getMediaServiceFacade().setEpisodeAudioUrl("");
                  // runNextPlay follows only when a stream interrupt is recorded; otherwise the
                  // same message is logged and nothing more is started.
                  if (audioServiceController.isStreamInterrupt())
                  {
                      audioServiceController.log("Stop episode: and call next play");
                      audioServiceController.runNextPlay();
                  }
                  else
                  {
                      audioServiceController.log("Stop episode: and call next play");
                  }
              }
              audioServiceController.log("Stop episode: no, wait user action.");
          }
      }
      else
      {
          //-- interupted stop-------------------------
          if (stopReason == MediaPlayerService.STOP_BY_INTERRUPT) //-- interupted
          {
              audioServiceController.log("Stop episode: stop context = " + stopReason);

              // Compares the current and previous episode ids ignoring case; if either is null or
              // empty, no position is saved.
              String currentEpisodeId = audioServiceController.getEpisodeInfo().getEpisodeId();
              String prevEpisodeId = audioServiceController.getPreviousEpisodeInfo().getEpisodeId();

              if (!TextUtils.isEmpty(currentEpisodeId) && !TextUtils.isEmpty(prevEpisodeId)) {
                  if (currentEpisodeId.equalsIgnoreCase(prevEpisodeId)) {
                      audioServiceController.log("Stop episode: episode was interupted stop context = " + stopReason);
                      // Save position
                      if(audioServiceController.getEpisodeInfo().getPrerollRequest() == 5) {
                          audioServiceController.saveLastEpisodePosition(position);
                      }
                  } else {
                      audioServiceController.log("Stop episode: episode was changed stop context = " + stopReason);
                      // Save position
                      if(audioServiceController.getPreviousEpisodeInfo().getPrerollRequest() == 5) {
                          audioServiceController.saveLastEpisodePosition(position);
                      }
                  }
              }

          } else if (stopReason == MediaPlayerService.STOP_BY_NEXT_ITEM || stopReason == 5) {
              // The next-item branch, also entered for the raw reason 5, repeats the interrupt
              // branch's id comparison and save rules exactly.
              audioServiceController.log("Stop episode: stop context = " + stopReason);

              String currentEpisodeId = audioServiceController.getEpisodeInfo().getEpisodeId();
              String prevEpisodeId = audioServiceController.getPreviousEpisodeInfo().getEpisodeId();

              if (!TextUtils.isEmpty(currentEpisodeId) && !TextUtils.isEmpty(prevEpisodeId)) {
                  if (currentEpisodeId.equalsIgnoreCase(prevEpisodeId)) {
                      audioServiceController.log("Stop episode: episode was interupted stop context = " + stopReason);
                      // Save position
                      if(audioServiceController.getEpisodeInfo().getPrerollRequest() == 5) {
                          audioServiceController.saveLastEpisodePosition(position);
                      }
                  } else {
                      audioServiceController.log("Stop episode: episode was changed stop context = " + stopReason);
                      // Save position
                      if(audioServiceController.getPreviousEpisodeInfo().getPrerollRequest() == 5) {
                          audioServiceController.saveLastEpisodePosition(position);
                      }
                  }
              }
          } else {
              // Any other reason is only logged; the method still returns true for every stop.
              audioServiceController.log("Stop episode: unknown stop context = " + stopReason);
          }
      }
      return true;
  }

  @Override
  public boolean onPauseNative(int position)
    {
        // Pause saves the position under the same preroll-value-5 condition as the stop branches,
        // before the UI update.
        if(audioServiceController.getEpisodeInfo().getPrerollRequest() == 5) {
            audioServiceController.saveLastEpisodePosition(position);
        }

        audioServiceController.log("Paused episode");
        //-- send UI events....
        audioServiceController.updateUi("com.mirabex.SAMPLE_SHOWAudioUiController.PauseEpisode", null);
        return true;
    }

  @Override
  public boolean onResumeNative()
  {
    //-- resume playing episode...
    audioServiceController.log("Resume: episode");
    audioServiceController.updateUi("com.mirabex.SAMPLE_SHOWAudioUiController.ResumeEpisode", null);
    return true;
  }

  @Override
  public boolean onBufferingPercentNative(int bufPercent)
  {
    boolean filtered = false;
    // Forwarded only while an episode plays, with the percent put in the Bundle under
    // MediaPlayerService.BUFFER_PERCENT; otherwise false is returned.
    if (audioServiceController.isEpisodePlaying())
    {
      Bundle send = new Bundle();
      send.putInt(MediaPlayerService.BUFFER_PERCENT, bufPercent);
      audioServiceController.updateUi("com.mirabex.SAMPLE_SHOWAudioUiController.BufferingEpisodePercent", send);
      filtered = true;
    }
    return filtered;
  }

}
