package com.rensalia.straykidsmypace;

/**
 * Download callback for one audio item. On success it shows that item's track info.
 */
final class Audio372659$16 implements Downloader.DownloadCallback {
    final /* synthetic */ Audio372659 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Audio372659$16(Audio372659 audio372659, AudioItem audioItem) {
        this.this$0 = audio372659;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onDownloadFinished(DownloadResult downloadResult) {
        Audio372659.showTrackInfo(this.this$0, this.val$audioItem, downloadResult);
    }

    @Override
    public final void onDownloadFailed(String remoteUrl, int code) {
        // Only codes -3 and -1 record the URL in lastBadHtml. Any other failure is ignored.
        if (code != -3 && code != -1) {
            return;
        }
        this.this$0.lastBadHtml = remoteUrl;
    }
}
