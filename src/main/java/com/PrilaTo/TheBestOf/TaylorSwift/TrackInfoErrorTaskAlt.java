/*
 * Closes the Audio575275 owner's dialog 3 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import android.widget.Toast;

final class TrackInfoErrorTaskAlt implements Runnable
{
  private final Audio575275 owner;

  TrackInfoErrorTaskAlt(final Audio575275 owner)
  {
    this.owner = owner;
  }
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
