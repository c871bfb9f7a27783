/*
 * Removes dialog 3 of the owning Audio427071, then shows a long toast saying track info is
 * unavailable.
 */
package com.mivorio.dev695461.app856365;

import android.widget.Toast;

final class Audio427071ErrorRunnable implements Runnable
{
  final Audio427071 owner;
  
  Audio427071ErrorRunnable(Audio427071 activity) {
    owner = activity;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
