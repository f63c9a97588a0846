package com.rensalia.straykidsmypace;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG).
 */
final class Audio372578$19
	implements Runnable
{
	
	Audio372578$19(Audio372578 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
	
	private final Audio372578 audio;
}
