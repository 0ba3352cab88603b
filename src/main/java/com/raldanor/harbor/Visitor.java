package com.raldanor.harbor;

/**
 * One browser visitor relayed by the harbor, served through TRANSPORT messages.
 */
public interface Visitor {

    /**
     * The visitor arrived; browserInfo is the JSON its browser gave of itself (may be empty).
     */
    void open(String browserInfo);

    /**
     * Data the visitor sent.
     */
    void onData(byte[] data);

    /**
     * The visitor left or the harbor connection closed.
     */
    void close();
}
