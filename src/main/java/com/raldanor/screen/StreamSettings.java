package com.raldanor.screen;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stream type a visitor asked for last: "image/jpeg" or "video/avc".
 */
public class StreamSettings {
    private static final String STREAM_TYPE = "streamtype";

    private final SharedPreferences preferences;

    public StreamSettings(Context context) {
        preferences = context.getSharedPreferences("stream_settings", Context.MODE_PRIVATE);
    }

    public String getStreamType() {
        return preferences.getString(STREAM_TYPE, "image/jpeg");
    }

    public void setStreamType(String streamType) {
        preferences.edit().putString(STREAM_TYPE, streamType).apply();
    }
}
