package com.raldanor.harbor.client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.raldanor.harbor.settings.HarborAuthSettings;

/**
 * Facts about this device, read when created, for the DEVICEINFOS message.
 */
public class DeviceInfos {
    private final String manufacturer = Build.MANUFACTURER;
    private final String model = Build.MODEL;
    private final String androidVersion = Build.VERSION.RELEASE;
    private final int sdk = Build.VERSION.SDK_INT;
    private final String appVersion;
    private final String nickName;
    private final String serial;

    public DeviceInfos(Context context) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = null;
        }
        appVersion = version;
        HarborAuthSettings settings = new HarborAuthSettings(context);
        nickName = settings.getDeviceNickName();
        serial = settings.getSerial();
    }

    /**
     * Asks firebase-messaging for the push token: a successful request goes to onComplete, a failed
     * one to onFailure.
     */
    public void getFirebaseToken(OnCompleteListener<String> onComplete, OnFailureListener onFailure) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                onComplete.onComplete(task);
            } else {
                onFailure.onFailure(task.getException());
            }
        });
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getAndroidVersion() {
        return androidVersion;
    }

    public int getSdk() {
        return sdk;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getNickName() {
        return nickName;
    }

    public String getSerial() {
        return serial;
    }
}
