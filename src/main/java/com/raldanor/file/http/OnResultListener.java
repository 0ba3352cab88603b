package com.raldanor.file.http;

/**
 * Receives a transfer's outcome; an error arrives either as an exception or as a message.
 */
public interface OnResultListener {

    void onSuccess();

    void onError(Exception ex);
    
    void onError(String msg);

    void onProgress(int percents);
}
