package com.rensalia.straykidsmypace;

/** Receives the tags read by AssetMetadataTask or StreamMetadataTask, on the main thread. */
public interface TrackInfoCallback {

    /** trackInfo is null when the source could not be read. */
    void onTrackInfo(TrackInfo trackInfo);
}
