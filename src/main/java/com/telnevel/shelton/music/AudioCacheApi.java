/*
 * Lists the operations a client of the bound cache service can call, each keyed by the item's
 * source URI string.
 */
package com.telnevel.shelton.music;

import android.app.PendingIntent;

/** What a client of the bound cache service asks of it. */
public interface AudioCacheApi {
    CacheItem getItem(String fromUri);

    boolean isItemCached(String fromUri);

    String getItemPath(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteItem(String fromUri);
}
