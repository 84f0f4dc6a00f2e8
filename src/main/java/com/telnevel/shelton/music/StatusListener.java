/*
 * Single-method callback that receives an item's key and the item's new cache state.
 */
package com.telnevel.shelton.music;

/** Told of every status change of an item in an AudioCacheMap. */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
