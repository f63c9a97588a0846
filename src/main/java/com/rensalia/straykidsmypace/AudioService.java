package com.rensalia.straykidsmypace;

public class AudioService extends android.app.Service { public enum PlaybackState { Stopped, Preparing, Playing, Paused } @Override public android.os.IBinder onBind(android.content.Intent i) { return null; } }
