/*
 * Gathers device facts and serializes them to JSON. Build fields give the hardware and OS version,
 * HarborAuthSettings gives the nickname, and one pass over the installed packages gives both this
 * app's version and the non-system applications. getFacts reads the context from
 * WebkeyApplication, so the application must have been created first.
 */
package com.raldanor.configmanager.facter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.raldanor.WebkeyApplication;
import com.raldanor.harbor.settings.HarborAuthSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the device's facts: hardware, system, agent and the installed applications, which the
 * harbor compares with what playbooks asked for.
 */
public class Facter {

    public Facts getFacts() {
        Context context = WebkeyApplication.getContext();
        PackageManager pm = context.getPackageManager();
        Facts facts = new Facts();
        facts.manufacturer = Build.MANUFACTURER;
        facts.model = Build.MODEL;
        facts.osVersion = Build.VERSION.RELEASE;
        facts.sdkLevel = Build.VERSION.SDK_INT;
        facts.deviceNick = new HarborAuthSettings(context).getDeviceNickName();
        // Flags 0 asks for no extra package details; only the name, versionName and
        // applicationInfo are read.
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            // There is no else here, so a non-system agent package is also added to applications
            // below.
            if (info.packageName.equals(context.getPackageName())) {
                facts.agentVersion = info.versionName;
            }
            // A package without applicationInfo counts as a user app; only a set FLAG_SYSTEM bit
            // excludes a package.
            if (info.applicationInfo == null
                    || (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                facts.applications.add(new Application(info.packageName, info.versionName));
            }
        }
        return facts;
    }

    public static class Facts {
        String manufacturer;
        String model;
        String osVersion;
        int sdkLevel;
        String deviceNick;
        String agentVersion;
        /**
         * The list is final and starts empty, so with no user apps the JSON holds an empty array
         * rather than null.
         */
        final List<Application> applications = new ArrayList<>();

        public String serializeToJson() {
            // UPPER_CAMEL_CASE also applies to nested objects, e.g. osVersion becomes OsVersion
            // and packageName becomes PackageName.
            return new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                    .create()
                    .toJson(this);
        }
    }

    static class Application {
        final String packageName;
        final String version;

        Application(String packageName, String version) {
            this.packageName = packageName;
            this.version = version;
        }
    }
}
