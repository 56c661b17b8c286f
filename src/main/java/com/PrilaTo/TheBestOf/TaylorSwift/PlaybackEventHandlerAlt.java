package com.PrilaTo.TheBestOf.TaylorSwift;

/**
 * Receives track-info load results for an Audio575275 owner and the AudioItem it was built for.
 */
final class PlaybackEventHandlerAlt implements TrackInfoLoader.LoadCallback
{
  private final Audio575275 owner;
  private final AudioItem item;

  PlaybackEventHandlerAlt(Audio575275 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackLoaded(final StreamInfo loadedTrack)
  {
    //calls showTrackInfoDialog
    owner.showTrackInfoDialog(item, loadedTrack);
  }

  /**
   * Only response codes -3 and -1 store the URL in owner.lastBadUrl; every other code leaves the
   * previous value.
   */
  @Override
  public final void onLoadStatus(final String metadataUrl, final int responseCode)
  {
    switch (responseCode)
    {
      case -3:
      case -1:
        owner.lastBadUrl = metadataUrl;
        break;
      default:
        break;
    }
  }
}
