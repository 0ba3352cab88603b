package com.raldanor.file.http;

import android.content.Context;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Moves one file to or from the harbor's HTTP(S) file transfer paths; the call blocks until done
 * and reports through the listener.
 */
class HttpClient {

    private final OnHttpResponseListener listener;
    private final ConnectionArguments connectionArguments;

    HttpClient(OnHttpResponseListener listener, ConnectionArguments connectionArguments, Context context) {
        this.listener = listener;
        this.connectionArguments = connectionArguments;
    }

    void getFile(String remotePath, String localPath) {
        HttpURLConnection connection = null;
        try {
            connection = open(remotePath, "GET");
            if (!isSuccess(connection)) {
                return;
            }
            long length = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(localPath)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (length > 0) {
                        listener.onProgress((int) (done * 100 / length));
                    }
                }
            }
            listener.onResult();
        } catch (IOException e) {
            listener.onGenericAppError(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    void uploadFile(String localPath, String remotePath) {
        HttpURLConnection connection = null;
        try {
            File file = new File(localPath);
            connection = open(remotePath, "PUT");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(file.length());
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = connection.getOutputStream()) {
                IOUtils.copy(in, out);
            }
            if (isSuccess(connection)) {
                listener.onResult();
            }
        } catch (IOException e) {
            listener.onGenericAppError(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private HttpURLConnection open(String remotePath, String method) throws IOException {
        String scheme = connectionArguments.isSecure() ? "https" : "http";
        URL url = new URL(scheme, connectionArguments.getHost(), connectionArguments.getPort(), remotePath);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        return connection;
    }

    /**
     * A status outside 2xx goes to onServerError with the response body.
     */
    private boolean isSuccess(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        if (status / 100 == 2) {
            return true;
        }
        InputStream error = connection.getErrorStream();
        String body = error == null ? "" : IOUtils.toString(error, StandardCharsets.UTF_8);
        listener.onServerError(status, body);
        return false;
    }
}
