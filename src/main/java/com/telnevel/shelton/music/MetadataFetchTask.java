/*
 * Cannot be instantiated; it only scopes LoadCallback, which reports either an HTML body with an
 * error code or the loaded metadata.
 */
package com.telnevel.shelton.music;

/** Holds the callback for a fetch of a stream server's metadata. */
public final class MetadataFetchTask {
    private MetadataFetchTask() {
    }

    public interface LoadCallback {
        void onError(String html, int errorCode);

        void onLoaded(StreamMetadata metadata);
    }
}
