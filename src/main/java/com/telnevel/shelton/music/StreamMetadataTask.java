/*
 * Background fetch that turns a stream URL into StreamMetadata and hands the result to the
 * listener's onStreamMetadataLoaded. Every failure ends in the empty instance, so the listener
 * never receives null.
 */
package com.telnevel.shelton.music;

import java.io.IOException;

/**
 * Reads a live stream server's status page, "7.html" under the stream's URL. When the page
 * cannot be read or parsed the listener gets StreamMetadata.empty().
 */
public class StreamMetadataTask extends InfoLoadingTask<String, StreamMetadata> {

    public StreamMetadataTask(InfoLoadingTasksListener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        String url = urls[0].endsWith("/") ? urls[0] : urls[0] + "/";
        try {
            return StreamMetadata.parse(readPage(url + "7.html"));
        } catch (IOException | RuntimeException e) {
            return StreamMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onStreamMetadataLoaded(metadata);
    }
}
