/*
 * Callback for getSubscription: the parsed Subscription on success, with the error methods
 * inherited.
 */
package com.raldanor.dashboard.merchant;

import com.raldanor.dashboard.OnErrorListener;

public abstract class OnGetSubscriptionListener extends OnErrorListener {
    public abstract void onSuccess(Subscription subscription);
}
