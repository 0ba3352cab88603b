package com.raldanor.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.raldanor.WebkeyApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Screen view permission: the MediaProjection consent kept in the application's intent storage,
 * or su granted on a rooted device.
 */
public class ScreenViewPermissionMgr {
    private static final String LOGTAG = "ScreenViewPermissionMgr";
    public static final String TYPE_MEDIA_PROJECTION = "media_projection";
    public static final String TYPE_ROOT = "root";

    private static ScreenViewPermissionMgr instance;

    private final CopyOnWriteArrayList<OnScreenViewPermissionListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean rootGranted = false;

    public static synchronized ScreenViewPermissionMgr getInstance(Context context) {
        if (instance == null) {
            instance = new ScreenViewPermissionMgr();
        }
        return instance;
    }

    /**
     * With an intent storage the system's screen capture consent is asked and its result kept
     * there; without one su is asked.
     */
    public static void askPermission(Context context, AtomicReference<Intent> intentStorage) {
        if (intentStorage == null) {
            new Thread(() -> getInstance(context).onRootResult(askSu())).start();
            return;
        }
        Intent intent = new Intent(context, ScreenPermissionActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static boolean askSu() {
        try {
            Process su = Runtime.getRuntime().exec("su");
            OutputStream in = su.getOutputStream();
            in.write("id\nexit\n".getBytes());
            in.flush();
            BufferedReader out = new BufferedReader(new InputStreamReader(su.getInputStream()));
            String line = out.readLine();
            return su.waitFor() == 0 && line != null && line.contains("uid=0");
        } catch (Exception e) {
            WebkeyApplication.log(LOGTAG, "su refused: " + e);
            return false;
        }
    }

    public boolean permissionIsGranted() {
        return rootGranted || WebkeyApplication.getScreenPermissionIntentStorage().get() != null;
    }

    /** The consent result: the data Intent when granted, null when denied. */
    void onMediaProjectionResult(Intent data) {
        WebkeyApplication.getScreenPermissionIntentStorage().set(data);
        notifyListeners(TYPE_MEDIA_PROJECTION);
    }

    private void onRootResult(boolean granted) {
        rootGranted = granted;
        notifyListeners(TYPE_ROOT);
    }

    private void notifyListeners(String type) {
        for (OnScreenViewPermissionListener l : listeners) {
            l.screenViewPermissionChanged(type);
        }
    }

    public void registerScreenViewPermissionListener(OnScreenViewPermissionListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void unregisterScreenViewPermissionListener(OnScreenViewPermissionListener listener) {
        listeners.remove(listener);
    }
}
