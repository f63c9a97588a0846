package com.rensalia.straykidsmypace;

/**
 * How remote tracks are played: only streaming exists.
 */
public enum StreamType { STREAM }
