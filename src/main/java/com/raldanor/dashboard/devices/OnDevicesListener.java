/*
 * Callback whose onSuccess receives the parsed Devices list; error callbacks come from
 * OnErrorListener.
 */
package com.raldanor.dashboard.devices;

import com.raldanor.dashboard.OnErrorListener;

public abstract class OnDevicesListener extends OnErrorListener {
    public abstract void onSuccess(Devices devices);
}
