// Stand-in for firebase-database (not served): only the members this app calls. An in-memory
// database of path -> value; ".info/connected" follows goOnline / goOffline. As in the real client,
// listeners hear the current value when added and every change after, on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseDatabase {
    private static final String CONNECTED = ".info/connected";
    private static FirebaseDatabase instance;

    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, List<ValueEventListener>> listeners = new HashMap<>();
    private final Set<String> removeOnDisconnect = new LinkedHashSet<>();

    private FirebaseDatabase() {
        values.put(CONNECTED, false);
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    public synchronized void goOnline() {
        set(CONNECTED, true);
    }

    public synchronized void goOffline() {
        for (String path : removeOnDisconnect) {
            set(path, null);
        }
        removeOnDisconnect.clear();
        set(CONNECTED, false);
    }

    synchronized void set(String path, Object value) {
        if (value == null) {
            values.remove(path);
        } else {
            values.put(path, value);
        }
        // Only listeners of exactly this path are told, whereas in the real client listeners on
        // parent paths also hear a change below them.
        for (ValueEventListener listener : listeners.getOrDefault(path, List.of())) {
            deliver(listener, value);
        }
    }

    synchronized void addListener(String path, ValueEventListener listener) {
        listeners.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>()).add(listener);
        deliver(listener, values.get(path));
    }

    synchronized void removeListener(String path, ValueEventListener listener) {
        List<ValueEventListener> pathListeners = listeners.get(path);
        if (pathListeners != null) {
            pathListeners.remove(listener);
        }
    }

    synchronized void onDisconnectRemove(String path) {
        removeOnDisconnect.add(path);
    }

    private void deliver(ValueEventListener listener, Object value) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // A listener removed before the post runs hears nothing more.
            if (isListening(listener)) {
                listener.onDataChange(new DataSnapshot(value));
            }
        });
    }

    private synchronized boolean isListening(ValueEventListener listener) {
        for (List<ValueEventListener> pathListeners : listeners.values()) {
            if (pathListeners.contains(listener)) {
                return true;
            }
        }
        return false;
    }
}
