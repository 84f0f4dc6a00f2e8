/*
 * Called from the info tasks' onPostExecute on the main thread; PageInfoTask calls onPageLoaded,
 * passing null when the read failed.
 */
package com.telnevel.shelton.music;

import android.media.MediaMetadataRetriever;

/** Receives what an info task loaded. The listener releases the retriever it is given. */
public interface InfoLoadingTasksListener {
    void onPageLoaded(String pageHtml);

    void onMetadataRetrieved(MediaMetadataRetriever metadataRetriever);

    void onStreamMetadataLoaded(StreamMetadata metadata);
}
