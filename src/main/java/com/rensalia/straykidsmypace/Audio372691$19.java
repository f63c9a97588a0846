package com.rensalia.straykidsmypace;

import android.widget.Toast;

final class Audio372691$19 implements Runnable {
	final Audio372691 activity;

	Audio372691$19(Audio372691 audio372691) {
		activity = audio372691;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast. Duration 1 is the value of Toast.LENGTH_LONG.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
