package com.rensalia.straykidsmypace;

/**
 * Replaces dialog 3 with dialog 2, filled from the captured item and the looked-up info.
 */
final class Audio372659$17 implements TrackInfoCallback {
    final /* synthetic */ Audio372659 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Audio372659$17(Audio372659 audio372659, AudioItem audioItem) {
        this.this$0 = audio372659;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Audio372659 audio372659 = this.this$0;
        this.this$0.removeDialog(3);
        Audio372659.clearTrackInfo(this.this$0);
        audio372659.trackInfoTitle = this.val$audioItem.title;
        // A null trackInfo leaves artist, album and year empty. Title and description always come
        // from the audio item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        Audio372659.fillTrackInfoFields(this.this$0);
        this.this$0.showingTrackInfo = true;
        // Here the dialog is prepared after the fields are filled and showingTrackInfo is set.
        Audio372659.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
