package com.rensalia.straykidsmypace;

/**
 * Fills the track-info fields and shows dialog 2 after dialog 3 is removed. A null TrackInfo
 * leaves artist, album and year empty rather than null.
 */
final class Audio372614$17
	implements TrackInfoCallback
{
	
	Audio372614$17(Audio372614 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)
	{
		this.audio.removeDialog(3);
		Audio372614.access$5300(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		if (trackinfo != null)
		{
			this.audio.trackInfoArtist = trackinfo.artist;
			this.audio.trackInfoAlbum = trackinfo.album;
			this.audio.trackInfoYear = trackinfo.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio372614.access$5100(this.audio);
		// showingTrackInfo is set before access$5500 runs here.
		this.audio.showingTrackInfo = true;
		Audio372614.access$5500(this.audio);
		this.audio.showDialog(2);
	}
	
	private final Audio372614 audio;
	private final AudioItem item;
}
