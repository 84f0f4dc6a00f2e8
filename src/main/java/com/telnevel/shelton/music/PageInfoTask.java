/*
 * Runs readPage on the first URL in the background and hands the result to the listener in
 * onPostExecute.
 */
package com.telnevel.shelton.music;

import java.io.IOException;

/** Reads the page at a track's URL; the listener gets its text, or null when it cannot be read. */
public class PageInfoTask extends InfoLoadingTask<String, String> {

    public PageInfoTask(InfoLoadingTasksListener listener) {
        super(listener);
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            return readPage(urls[0]);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String page) {
        listener.onPageLoaded(page);
    }
}
