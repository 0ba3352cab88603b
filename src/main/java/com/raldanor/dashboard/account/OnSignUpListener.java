/*
 * Sign-up callback whose onSuccess receives a token string; error callbacks come from
 * OnErrorListener.
 */
package com.raldanor.dashboard.account;

import com.raldanor.dashboard.OnErrorListener;

public abstract class OnSignUpListener extends OnErrorListener {
    public abstract void onSuccess(String token);
}
