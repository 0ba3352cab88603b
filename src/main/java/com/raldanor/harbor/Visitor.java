package com.raldanor.harbor;

/**
 * One browser visitor relayed by the harbor, served through TRANSPORT messages.
 */
public interface Visitor {

    /**
     * Data the visitor sent.
     */
    void onData(byte[] data);

    /**
     * The visitor left or the harbor connection closed.
     */
    void close();
}
