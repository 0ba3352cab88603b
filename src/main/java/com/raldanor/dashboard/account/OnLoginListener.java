/*
 * Login callback whose onSuccess receives the parsed LoginResponse; error callbacks come from
 * OnErrorListener.
 */
package com.raldanor.dashboard.account;

import com.raldanor.dashboard.OnErrorListener;

public abstract class OnLoginListener extends OnErrorListener {
    public abstract void onSuccess(LoginResponse response);
}
