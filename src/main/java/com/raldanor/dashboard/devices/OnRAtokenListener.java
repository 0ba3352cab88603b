/*
 * Callback whose onSuccess receives a token string; error callbacks come from OnErrorListener.
 */
package com.raldanor.dashboard.devices;

import com.raldanor.dashboard.OnErrorListener;

public abstract class OnRAtokenListener extends OnErrorListener {
    public abstract void onSuccess(String token);
}
