package com.rensalia.straykidsmypace;

/**
 * Forwards a finished download to showTrackInfo. Failure codes -3 and -1 keep the returned text in
 * lastBadHtml; other codes are ignored.
 */
final class Audio372578$16
	implements RemoteMetadataTask.DownloadCallback
{
	
	Audio372578$16(Audio372578 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onDownloadComplete(DownloadResult downloadresult)
	{
		this.audio.showTrackInfo(this.item, downloadresult);
	}
	
	@Override
	public final void onDownloadFailed(String s, int i)
	{
		switch (i)
		{
		case -3:
		case -1:
			this.audio.lastBadHtml = s;
			return;
		}
	}
	
	private final Audio372578 audio;
	private final AudioItem item;
}
