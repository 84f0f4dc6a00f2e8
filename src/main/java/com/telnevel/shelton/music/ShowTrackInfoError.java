/*
 * Runnable holding the owner that closes dialog 3 and shows a long toast saying track info could
 * not be fetched.
 */
package com.telnevel.shelton.music;

import android.widget.Toast;

final class ShowTrackInfoError
	implements Runnable
{
	final Audio620632 owner;

	ShowTrackInfoError(Audio620632 owner)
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
