/*
 * Wraps a MediaPlayerService reference that setService installs and clears, so every playback call
 * and query checks it for null before forwarding. Queries fall back to 0, STATE_STOPPED or a null
 * URL. The episode string is only set and read by callers and is never passed to the service here.
 */
package com.mirabex.media;

/**
 * The app's handle on the bound MediaPlayerService. Until the service is bound, calls do nothing
 * and it reads as stopped. It also holds the id of the episode loaded in the service.
 */
public class MediaServiceFacade
{
  private MediaPlayerService service;
  /**
   * Starts empty, not null, so a comparison with an episode id finds no loaded episode before the
   * first play.
   */
  private String episodeAudioUrl = "";

  /**
   * Passing null, as on disconnect, turns every call back into a no-op.
   */
  public void setService(MediaPlayerService service)
  {
    this.service = service;
  }

  public boolean isBound()
  {
    return service != null;
  }

  public String getEpisodeAudioUrl()
  {
    return episodeAudioUrl;
  }

  public void setEpisodeAudioUrl(String episodeAudioUrl)
  {
    this.episodeAudioUrl = episodeAudioUrl;
  }

  public void play(String url, boolean fromAssets, int context, int startPosition, boolean looping)
  {
    if (service != null)
    {
      service.play(url, fromAssets, context, startPosition, looping);
    }
  }

  public void pause()
  {
    if (service != null)
    {
      service.pause();
    }
  }

  public void resume()
  {
    if (service != null)
    {
      service.resume();
    }
  }

  public void stop(int stopReason)
  {
    if (service != null)
    {
      service.stop(stopReason);
    }
  }

  public void seekTo(int position)
  {
    if (service != null)
    {
      service.seekTo(position);
    }
  }

  public void setVolume(float volume)
  {
    if (service != null)
    {
      service.setVolume(volume);
    }
  }

  public int getPosition()
  {
    return service != null ? service.getPosition() : 0;
  }

  public int getDuration()
  {
    return service != null ? service.getDuration() : 0;
  }

  public int getState()
  {
    return service != null ? service.getState() : MediaPlayerService.STATE_STOPPED;
  }

  /**
   * When unbound this returns 0, the radio context, so a check for any other context reads false.
   */
  public int getContext()
  {
    return service != null ? service.getContext() : 0;
  }

  public String getUrl()
  {
    return service != null ? service.getUrl() : null;
  }
}
