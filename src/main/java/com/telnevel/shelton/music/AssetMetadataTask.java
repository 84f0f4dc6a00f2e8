/*
 * Opens an asset's descriptor in a MediaMetadataRetriever off the main thread, then hands the
 * ready retriever to the listener on the main thread.
 */
package com.telnevel.shelton.music;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Points a MediaMetadataRetriever at an asset in the background and hands it to the listener,
 * which releases it. A file the retriever cannot read gives no callback.
 */
public class AssetMetadataTask extends InfoLoadingTask<AssetFileDescriptor, MediaMetadataRetriever> {

    public AssetMetadataTask(InfoLoadingTasksListener listener) {
        super(listener);
    }

    @Override
    protected MediaMetadataRetriever doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // try-with-resources closes the asset descriptor when the block ends, on success and on
        // failure alike.
        try (AssetFileDescriptor afd = files[0]) {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return retriever;
        } catch (IOException | RuntimeException e) {
            // On failure the retriever is released here, because no listener will ever get it to
            // release.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            return null;
        }
    }

    @Override
    protected void onPostExecute(MediaMetadataRetriever retriever) {
        // A null result means setDataSource failed, so the listener is not called.
        if (retriever != null) {
            listener.onMetadataRetrieved(retriever);
        }
    }
}
