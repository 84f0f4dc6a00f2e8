package com.telnevel.shelton.music;

import android.widget.Toast;

final class Audio620632$19
	implements Runnable
{
	final Audio620632 owner;

	Audio620632$19(Audio620632 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

}
