package com.raldanor.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.raldanor.WebkeyApplication;
import com.raldanor.configmanager.ConfigManagerService;
import com.raldanor.file.FileHandler;
import com.raldanor.harbor.client.HarborClient;
import com.raldanor.harbor.client.connectionstatenotifier.OnConnectionListener;
import com.raldanor.harbor.client.connectionstatenotifier.OnServerConnectionListener;
import com.raldanor.net.visitor.BrowserInfo;
import com.raldanor.net.visitor.VisitorChangesListener;
import com.raldanor.net.visitor.WebkeyVisitor;
import com.raldanor.service.pointer.PointerSettingHandler;
import com.raldanor.service.screen.ScreenHandler;
import com.raldanor.service.services.Settings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the harbor connection of the app. Started with START_SERVICE, it connects; the local
 * broadcast STOP_SERVICE disconnects and stops it, CONNECT (from FirebaseReceiver) connects again.
 */
public class BackgroundService extends Service {
    private static final String LOGTAG = "BackgroundService";
    public static final String ACTION_STOP_SERVICE = "com.raldanor.intent.action.STOP_SERVICE";
    public static final String ACTION_CONNECT = "com.raldanor.intent.action.CONNECT";

    private final IBinder binder = new MyLocalBinder();
    private HarborClient harborClient;
    private Settings settings;
    private ConfigManagerService configManagerService;
    private boolean alive = false;
    private OnConnectionListener.ConnectionStates serverConnectionState = OnConnectionListener.ConnectionStates.DISCONNECTED;

    private final List<VisitorChangesListener> visitorChangesListeners = new CopyOnWriteArrayList<>();
    /**
     * Each visitor reports its own arrival and leaving; the listeners hear of every arrival and of
     * the last one leaving.
     */
    private final VisitorChangesListener visitorChanges = new VisitorChangesListener() {
        private int visitorCount = 0;

        @Override
        public synchronized void onNewVisitor(String id, BrowserInfo info) {
            visitorCount++;
            for (VisitorChangesListener listener : visitorChangesListeners) {
                listener.onNewVisitor(id, info);
            }
        }

        @Override
        public synchronized void onLeftLastVisitor() {
            visitorCount--;
            if (visitorCount > 0) {
                return;
            }
            for (VisitorChangesListener listener : visitorChangesListeners) {
                listener.onLeftLastVisitor();
            }
        }
    };

    private final OnServerConnectionListener serverConnectionListener = state -> serverConnectionState = state;

    private final BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_STOP_SERVICE.equals(intent.getAction())) {
                stop();
            } else if (alive) {
                WebkeyApplication.log(LOGTAG, "Connect requested");
                harborClient.connect();
            }
        }
    };

    public class MyLocalBinder extends Binder {
        public BackgroundService getService() {
            return BackgroundService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        WebkeyApplication.log(LOGTAG, "onCreate");
        settings = new Settings(this);
        harborClient = HarborClient.getInstance(this);
        harborClient.addServerConnectionListener(serverConnectionListener);
        harborClient.setVisitorFactory((remoteAddress, client) -> {
            WebkeyVisitor visitor = new WebkeyVisitor(remoteAddress, client, visitorChanges);
            visitor.addHandler(new PointerSettingHandler(this, visitor));
            visitor.addHandler(new ScreenHandler(this, visitor));
            visitor.addHandler(new FileHandler(this, visitor));
            return visitor;
        });
        configManagerService = new ConfigManagerService(this, harborClient);

        IntentFilter filter = new IntentFilter(ACTION_STOP_SERVICE);
        filter.addAction(ACTION_CONNECT);
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        alive = true;
        settings.setStarted(true);
        harborClient.connect();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        WebkeyApplication.log(LOGTAG, "onDestroy");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
        if (alive) {
            harborClient.disconnect();
        }
        harborClient.removeServerConnectionListener(serverConnectionListener);
        configManagerService.cleanup();
        super.onDestroy();
    }

    public boolean webServiceIsAlive() {
        return alive;
    }

    /**
     * The activity that was bound has stopped.
     */
    public void leftActivity() {
        WebkeyApplication.log(LOGTAG, "Activity left");
    }

    public void addServerConnectionListener(OnServerConnectionListener listener) {
        harborClient.addServerConnectionListener(listener);
    }

    public void removeServerConnectionListener(OnServerConnectionListener listener) {
        harborClient.removeServerConnectionListener(listener);
    }

    public void addVisitorChangesListener(VisitorChangesListener listener) {
        visitorChangesListeners.add(listener);
    }

    public void removeVisitorChangesListener(VisitorChangesListener listener) {
        visitorChangesListeners.remove(listener);
    }

    public OnConnectionListener.ConnectionStates getServerConnectionState() {
        return serverConnectionState;
    }

    private void stop() {
        WebkeyApplication.log(LOGTAG, "Stop requested");
        alive = false;
        harborClient.disconnect();
        settings.setStarted(false);
        stopSelf();
    }
}
