package com.rensalia.straykidsmypace;

/**
 * Shows dialog 2 with only the item's title and description, with every other field empty.
 */
final class Audio372659$18 implements Runnable {
    final /* synthetic */ Audio372659 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Audio372659$18(Audio372659 audio372659, AudioItem audioItem) {
        this.this$0 = audio372659;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio372659.clearTrackInfo(this.this$0);
        // Unlike the TrackInfoCallback path, the dialog is prepared before the fields are filled.
        Audio372659.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        Audio372659.fillTrackInfoFields(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
