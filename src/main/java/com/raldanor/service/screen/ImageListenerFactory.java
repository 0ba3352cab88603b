/*
 * Chooses the image listener for the stream type stored in StreamSettings: a JPEG sender when the
 * type is exactly "image/jpeg", otherwise the H.264 sender, both sharing the given visitor and
 * jitter control.
 */
package com.raldanor.service.screen;

import android.content.Context;

import com.raldanor.net.visitor.WebkeyVisitor;
import com.raldanor.screen.ImageListener;
import com.raldanor.screen.StreamSettings;

public class ImageListenerFactory {

    public static ImageListener getImageListener(final Context context, final WebkeyVisitor webkeyVisitor, final JitterControl jitterControl) {
        final StreamSettings streamSettings = new StreamSettings(context);
        if (streamSettings.getStreamType().equals("image/jpeg")) {
            return new ImageListenerJpeg(webkeyVisitor, jitterControl);
        }
        return new ImageListenerAvc(webkeyVisitor, jitterControl);
    }
}
