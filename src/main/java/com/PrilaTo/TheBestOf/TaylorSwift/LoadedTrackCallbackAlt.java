/*
 * Fills an Audio575275 owner's track-info fields when info for an item arrives. It closes dialog
 * 3, stops the time blink, copies the item's title and description and the info's artist, album
 * and year (blank when the info is null), refreshes, saves playback state and opens dialog 2.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

final class LoadedTrackCallbackAlt implements InfoCallback
{
  private final Audio575275 owner;
  private final AudioItem item;

  LoadedTrackCallbackAlt(final Audio575275 owner, final AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    owner.stopTimeBlink();

    owner.trackInfoTitle = item.title;

    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }

    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.refreshTrackInfo();

    owner.showingTrackInfo = true;
    owner.savePlaybackState();

    owner.showDialog(2);
  }
}
