/*
 * Base for info tasks: a subclass does its work in doInBackground and hands the result to listener
 * in onPostExecute, and it can use readPage to fetch a URL as text.
 */
package com.telnevel.shelton.music;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * A background load of a track's info. The result goes to the listener on the main thread; a
 * cancelled task calls nothing.
 */
public abstract class InfoLoadingTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    final InfoLoadingTasksListener listener;

    InfoLoadingTask(InfoLoadingTasksListener listener) {
        this.listener = listener;
    }

    static String readPage(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        // Connecting and reading each give up after ten seconds with a SocketTimeoutException,
        // which is an IOException.
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            // The whole body is decoded as UTF-8, whatever charset the server declares.
            return IoUtils.readText(in);
        }
    }
}
