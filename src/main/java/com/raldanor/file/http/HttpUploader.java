/*
 * Uploads a local file to a remote path through an HttpClient and turns that client's
 * OnHttpResponseListener callbacks into OnResultListener calls. The connection settings come from
 * a ConnectionArguments built from the context, and one client is made per uploader. The adapter
 * reads the onResultListener field when each callback fires, so results go to whichever listener
 * the latest upload call stored.
 */
package com.raldanor.file.http;

import android.content.Context;

public class HttpUploader {

    private final HttpClient httpClient;
    private OnResultListener onResultListener;

    public HttpUploader(Context context) {
        ConnectionArguments connectionArguments = new ConnectionArguments(context);

        OnHttpResponseListener onHttpResponseListener = new OnHttpResponseListener() {
            @Override
            public void onServerError(int statusCode, String data) {
                // Folds a server error into one message, e.g. status 500 with body "fail" gives
                // "500: fail".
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
                //upload progress is not reported
            }
        };

        httpClient = new HttpClient(onHttpResponseListener, connectionArguments, context);
    }

    /**
     * Stores the listener before starting so the adapter callbacks have a target; exceptions
     * thrown directly by uploadFile go to onError(Exception) on that same listener.
     */
    public void upload(OnResultListener onResultListener, String localPath, String remotePath) {
        this.onResultListener = onResultListener;
        try {
            httpClient.uploadFile(localPath, remotePath);
        } catch (Exception e) {
            this.onResultListener.onError(e);
        }
    }
}
