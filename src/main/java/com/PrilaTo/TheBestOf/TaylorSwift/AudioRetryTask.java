package com.PrilaTo.TheBestOf.TaylorSwift;

/**
 * Shows the track info dialog with only the title and description of the
 * item.
 */
final class AudioRetryTask implements Runnable {
	final Audio575158 outer;
	final AudioItem item;

	AudioRetryTask(Audio575158 audio575158, AudioItem item) {
		this.outer = audio575158;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.unlockScreenOrientation();
		outer.lockScreenOrientation();
		// Only title and description come from the item; every other field is blanked before
		// refreshTrackInfo and showDialog(2).
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear
				= outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
