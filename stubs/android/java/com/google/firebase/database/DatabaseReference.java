// Stand-in for firebase-database (not served): only the members this app calls.
package com.google.firebase.database;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(database, path);
    }

    /**
     * Returns nothing here, whereas the real client's setValue returns a Task for the write.
     */
    public void setValue(Object value) {
        database.set(path, value);
    }
}
