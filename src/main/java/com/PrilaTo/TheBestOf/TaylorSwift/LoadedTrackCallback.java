/*
 * Fills the owner's track-info fields once info for an item arrives. It closes dialog 3, stops
 * blinking, takes the title and description from the item and the artist, album and year from the
 * info, refreshes, then saves list state and opens dialog 2.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

final class LoadedTrackCallback implements InfoCallback
{
  private final Audio575268 owner;
  private final AudioItem item;

  LoadedTrackCallback(final Audio575268 owner, final AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    owner.stopBlinking();

    owner.trackInfoTitle = item.title;

    // With null info, artist, album and year become empty strings.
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

    // The flag is set before saveListState, so whatever is saved includes it.
    owner.showingTrackInfo = true;
    owner.saveListState();

    owner.showDialog(2);
  }
}
