package com.rensalia.straykidsmypace;

/**
 * Forwards the download outcome for one item to the activity.
 */
final class Audio372691$16 implements RemoteMetadataTask.DownloadCallback {
	final Audio372691 activity;
	final AudioItem item;

	Audio372691$16(Audio372691 audio372691, AudioItem audioitem) {
		activity = audio372691;
		item = audioitem;
	}

	@Override
	public final void onResult(DownloadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int failureCode) {
		// Only failure codes -3 and -1 keep the message; other codes are ignored.
		switch(failureCode) {
		case -3: 
		case -1: 
			activity.lastErrorHtml = message;
			break;
		}
	}
}
