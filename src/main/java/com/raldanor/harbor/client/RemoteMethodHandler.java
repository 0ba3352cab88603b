/*
 * Callback that is handed each newly received remote method object.
 */
package com.raldanor.harbor.client;

public interface RemoteMethodHandler {
	void onReceivedNewMethod(HRPCProto.RemoteMethod method);
}
