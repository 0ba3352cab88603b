/*
 * Callback whose onSuccess takes no result; error callbacks come from OnErrorListener.
 */
package com.raldanor.dashboard.devices;

import com.raldanor.dashboard.OnErrorListener;

public abstract class OnGeneralListener extends OnErrorListener {
    public abstract void onSuccess();
}
