package com.raldanor.screen;

public interface OnScreenViewPermissionListener {
    /**
     * @param type "media_projection" or "root": the route whose answer arrived
     */
    void screenViewPermissionChanged(String type);
}
