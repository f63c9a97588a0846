package com.rensalia.straykidsmypace;

/**
 * Fills the track info fields for one item and shows dialog 2.
 */
final class Audio372691$17 implements TrackInfoCallback {
	final Audio372691 activity;
	final AudioItem item;

	Audio372691$17(Audio372691 audio372691, AudioItem audioitem) {
		activity = audio372691;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.stopTitleBlink();
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year rather than
		// nulls.
		if(trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always cleared, since this path supplies no value for it.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The view is refreshed before the dialog opens, so the dialog shows the new fields.
		activity.refreshTrackInfoView();
		activity.showingTrackInfo = true;
		activity.resetTrackInfo();
		activity.showDialog(2);
	}
}
