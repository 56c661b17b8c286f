/*
 * Shows track info for an item with no fetched details. It closes dialog 3, stops the time blink
 * and saves playback state, then blanks artist, album and year, refreshes and opens dialog 2.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

final class TrackReloadTaskAlt implements Runnable
{

  private final Audio575275 owner;
  private final AudioItem item;

  TrackReloadTaskAlt(final Audio575275 owner, final AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.stopTimeBlink();
    owner.savePlaybackState();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.refreshTrackInfo();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

}
