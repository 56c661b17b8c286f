package com.PrilaTo.TheBestOf.TaylorSwift;

final class TrackReloadTask implements Runnable
{

  private final Audio575268 owner;
  private final AudioItem item;

  TrackReloadTask(final Audio575268 owner, final AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Same steps as the loaded-track path but with no track info. Artist, album and year are always
   * cleared, and the list state is saved first.
   */
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.stopBlinking();
    owner.saveListState();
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
