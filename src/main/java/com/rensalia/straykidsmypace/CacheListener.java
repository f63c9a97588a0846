package com.rensalia.straykidsmypace;

/** Type of the activities' cache listener field; nothing implements it. */
public interface CacheListener {
}
