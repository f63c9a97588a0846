package com.rensalia.straykidsmypace;

/**
 * Fallback that shows only the item's title and description.
 */
final class Audio372691$18 implements Runnable {
	final Audio372691 activity;
	final AudioItem item;

	Audio372691$18(Audio372691 audio372691, AudioItem audioitem) {
		activity = audio372691;
		item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopTitleBlink();
		// Reset first, so the fields assigned below are the ones left in place.
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoView();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
