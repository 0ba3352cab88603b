package com.raldanor.remotemethod;

/**
 * Outcome of a remote method, sent back to the harbor with HarborClient.sendRemoteMethodResult.
 */
public class RemoteMethodResult {
    private final String id;
    private final boolean success;
    private final String result;

    /**
     * @param id     id of the HRPCProto.RemoteMethod this answers
     * @param result result text (JSON or an error description)
     */
    public RemoteMethodResult(String id, boolean success, String result) {
        this.id = id;
        this.success = success;
        this.result = result;
    }

    public String getId() {
        return id;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getResult() {
        return result;
    }
}
