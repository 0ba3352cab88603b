// Stand-in for firebase-database (not served): only the members this app calls.
package com.google.firebase.database;

/**
 * Writes the database applies when the client goes offline.
 */
public class OnDisconnect {
    private final FirebaseDatabase database;
    private final String path;

    OnDisconnect(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public void removeValue() {
        database.onDisconnectRemove(path);
    }
}
