/*
 * Downloads a remote file to a local path through an HttpClient and turns that client's
 * OnHttpResponseListener callbacks into OnResultListener calls. The connection settings come from
 * a ConnectionArguments built from the context, and one client is made per downloader. The adapter
 * reads the onResultListener field when each callback fires, so results go to whichever listener
 * the latest download call stored.
 */
package com.raldanor.file.http;

import android.content.Context;

public class HttpDownloader {

    private final HttpClient httpClient;
    private OnResultListener onResultListener;

    public HttpDownloader(Context context) {
        ConnectionArguments connectionArguments = new ConnectionArguments(context);

        OnHttpResponseListener onHttpResponseListener = new OnHttpResponseListener() {
            @Override
            public void onServerError(int statusCode, String data) {
                // Folds a server error into one message, e.g. status 404 with body "missing" gives
                // "404: missing".
                onResultListener.onError(statusCode + ": " + data);
            }

            @Override
            public void onGenericAppError(Exception e) {
                onResultListener.onError(e);
            }

            @Override
            public void onResult() {
                onResultListener.onSuccess();
            }

            @Override
            public void onProgress(int percents) {
                // Progress percentages pass straight through to the caller's listener.
                onResultListener.onProgress(percents);
            }
        };

        httpClient = new HttpClient(onHttpResponseListener, connectionArguments, context);
    }

    /**
     * Stores the listener before starting so the adapter callbacks have a target; exceptions
     * thrown directly by getFile go to onError(Exception) on that same listener.
     */
    public void download(OnResultListener onResultListener, String remotePath, String localPath) {
        this.onResultListener = onResultListener;
        try {
            httpClient.getFile(remotePath, localPath);
        } catch (Exception e) {
            this.onResultListener.onError(e);
        }
    }
}
