/*
 * Removes dialog 3 from the owning Audio575158 and shows a long toast saying track info is
 * unavailable.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import android.widget.Toast;

final class AudioInfoErrorTask implements Runnable {
	final Audio575158 outer;

	AudioInfoErrorTask(Audio575158 audio575158) {
		this.outer = audio575158;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
					   Toast.LENGTH_LONG).show();
	}
}
