/*
 * Takes a TrackInfo result for one AudioItem and fills the owning Audio575158's track-info fields
 * before replacing dialog 3 with dialog 2.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

/** Callback to show {@link TrackInfo}. */
final class AudioInfoCallback implements InfoCallback {
	final Audio575158 outer;
	final AudioItem item;

	AudioInfoCallback(Audio575158 audio575158, AudioItem item) {
		this.outer = audio575158;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result) {
		outer.removeDialog(3);
		outer.unlockScreenOrientation();

		// Show track info
		outer.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, while title and description still come from
		// the item.
		if (result != null) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfo();
		outer.showingTrackInfo = true;
		outer.lockScreenOrientation();
		outer.showDialog(2);
	}
}
