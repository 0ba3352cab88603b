package com.raldanor.file.http;

/**
 * Low-level callbacks that an HttpClient reports to, visible only inside this package.
 */
interface OnHttpResponseListener {

    void onServerError(int statusCode, String data);

    void onGenericAppError(Exception e);

    void onResult();

    void onProgress(int percents);
}
