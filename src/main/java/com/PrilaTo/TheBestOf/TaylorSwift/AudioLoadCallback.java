package com.PrilaTo.TheBestOf.TaylorSwift;

/** Callback that shows the {@link StreamInfo} of a track. */
final class AudioLoadCallback implements TrackInfoLoader.LoadCallback {
	final Audio575158 outer;
	final AudioItem item;

	AudioLoadCallback(Audio575158 audio575158, AudioItem item) {
		this.outer = audio575158;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(final StreamInfo result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onLoadStatus(String metadataUrl, int resultCode) {
		// Keep track of any failures
		switch (resultCode) {
		case -3:
		case -1:
			// Only codes -3 and -1 record the URL; any other code leaves lastBadUrl as it was.
			outer.lastBadUrl = metadataUrl;
			break;
		}
	}
}
