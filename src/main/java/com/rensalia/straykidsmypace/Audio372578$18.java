package com.rensalia.straykidsmypace;

/**
 * Shows track info with only title and description. The other fields are cleared to empty strings
 * so values from an earlier track do not remain.
 */
final class Audio372578$18
	implements Runnable
{
	
	Audio372578$18(Audio372578 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		Audio372578.access$5300(this.audio);
		Audio372578.access$5500(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio372578.access$5100(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
	
	private final Audio372578 audio;
	private final AudioItem item;
}
