/*
 * Publishes this installation's online presence in the Firebase Realtime Database and reports the
 * .info/connected flag to one ConnectionListener. The constructor starts offline, subscribes to
 * that flag, and fetches the installation ID in the background to build the presence/<id>
 * reference. A setOnline call made before the ID arrives only records a pending request, which the
 * completion callback then carries out. setOffline cancels such a request, disconnects, and drops
 * the flag subscription. The onDisconnect removal makes the server delete the presence entry when
 * the connection is lost.
 */
package com.raldanor.harbor.client.fb;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.installations.FirebaseInstallations;

public class PresenceReporter {
    private final FirebaseDatabase database;
    private DatabaseReference userStatus;
    private final DatabaseReference connectedRef;
    private final Object userStatusLock = new Object();
    /**
     * Set when setOnline runs before the presence reference exists; cleared by setOffline.
     */
    private boolean shouldSetOnline;
    private boolean connected = false;

    private ConnectionListener connectionListener;
    private ValueEventListener listener;

    public PresenceReporter() {
        database = FirebaseDatabase.getInstance();
        connectedRef = database.getReference(".info/connected");
        // Keeps the database disconnected until setOnline is called.
        database.goOffline();
        setStateListener();
        initUserStatus();
    }

    private void setStateListener() {
        // Guard so that repeated setOnline calls attach only one flag listener.
        if (listener != null)
            return;
        listener = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                connected = snapshot.getValue(Boolean.class);
                notifyListeners();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                connected = false;
                notifyListeners();
            }
        });
    }

    private void notifyListeners() {
        if (connectionListener == null)
            return;
        if (connected)
            connectionListener.onFBConnected();
        else
            connectionListener.onFBDisconnected();
    }

    private void unsetStateListener() {
        if (listener == null)
            return;
        connectedRef.removeEventListener(listener);
        listener = null;
    }

    private void initUserStatus() {
        final FirebaseInstallations instance = FirebaseInstallations.getInstance();
        instance.getId().addOnCompleteListener(task -> {
            // Shares the lock with setOnline and setOffline, so a pending request is read
            // consistently when the ID arrives.
            synchronized (userStatusLock) {
                String fid = task.getResult();
                userStatus = database.getReference("presence/" + fid);
                userStatus.onDisconnect().removeValue();
                if (shouldSetOnline)
                    setOnline();
            }
        });
    }

    public void setOnline() {
        synchronized (userStatusLock) {
            if (userStatus == null) {
                shouldSetOnline = true;
                return;
            }
            setStateListener();
            database.goOnline();
            // Registers the server-side removal before writing true, so a lost connection clears
            // the entry.
            userStatus.onDisconnect().removeValue();
            userStatus.setValue(true);
        }
    }

    public void setOffline() {
        synchronized (userStatusLock) {
            shouldSetOnline = false;
            database.goOffline();
            unsetStateListener();
        }
    }

    public void addConnectionListener(ConnectionListener listener) {
        // Holds a single listener; a new call replaces the previous one.
        connectionListener = listener;
    }

    public void removeConnectionListeners() {
        connectionListener = null;
    }

    public void deleteRegistration() {
        new Thread(() -> FirebaseInstallations.getInstance().delete()).start();
    }
}
