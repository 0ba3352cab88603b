/*
 * Handles incoming Firebase Cloud Messaging data messages. A message whose wk_action field is
 * "connect" becomes a local broadcast with the CONNECT intent action, and every other message is
 * ignored. Token refreshes are only logged.
 */
package com.raldanor.harbor.client.fb;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.raldanor.wlog.WLog;

import java.util.Map;

public class FirebaseReceiver extends FirebaseMessagingService {
	private final static String LOGTAG = "FirebaseReceiver";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Map<String, String> data = remoteMessage.getData();
		// Messages without the key, or with a null or empty value, are dropped; unknown actions
		// fall to the default case.
		if (!data.containsKey("wk_action"))
			return;
		String action = data.get("wk_action");
		if (action != null && !action.isEmpty()) {
			switch (action) {
				case "connect":
					WLog.d(LOGTAG, "start background service");
					startService();
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onNewToken(String s) {
		super.onNewToken(s);
		WLog.d(LOGTAG, "Refreshed token: " + s);
	}

	private void startService() {
		Intent intent = new Intent();
		intent.setAction("com.raldanor.intent.action.CONNECT");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
