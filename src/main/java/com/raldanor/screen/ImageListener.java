package com.raldanor.screen;

import android.graphics.Bitmap;

/**
 * Receives the captured screen frames of one stream.
 */
public interface ImageListener {

    void onNewImage(Bitmap bitmap);

    void tearDown();

    /**
     * The capture restarted (e.g. the screen size changed).
     */
    void onRestartStream();
}
