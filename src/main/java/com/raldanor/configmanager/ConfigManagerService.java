package com.raldanor.configmanager;

import android.content.Context;

import com.raldanor.configmanager.agent.PlaybookExecutor;
import com.raldanor.configmanager.agent.Report;
import com.raldanor.configmanager.facter.Facter;
import com.raldanor.harbor.client.HarborClient;
import com.raldanor.harbor.client.PlaybookHandler;
import com.raldanor.harbor.client.connectionstatenotifier.OnConnectionListener;
import com.raldanor.harbor.client.connectionstatenotifier.OnHarborConnectionListener;
import com.raldanor.kiosk.KioskManager;
import com.raldanor.locationtracking.LocationTrackingManager;
import com.raldanor.screenmonitoring.MonitoringManager;
import com.raldanor.service.services.Settings;
import com.raldanor.wlog.WLog;

/**
 * ConfigManagerService is the main class of the config manager package. It connects the
 * Harbor client to so-called playbooks which are meant to change various
 * configuration aspects of the device.
 */
public class ConfigManagerService {

    private static final String LOGTAG = "ConfigManagerService";

    private final Context context;

    private final HarborClient harborClient;

    private final PlaybookExecutor playbookExecutor = new PlaybookExecutor();

    private LocationTrackingManager locationTrackingManager;

    private MonitoringManager monitoringManager;

    private final UsageStore usageStore = new UsageStore();

    public ConfigManagerService(Context context, HarborClient harborClient) {
        this.context = context;
        this.harborClient = harborClient;

        // Every finished playbook produces a report followed by a fresh facts upload.
        setupPlaybookExecutorFinishListener();

        harborClient.addHarborConnectionListener(onHarborConnectionListener);
        harborClient.addPlaybookHandler(playbookHandler);

        setupManagers();
    }

    public void cleanup() {
        // The executor is stopped first, so no further report or facts upload is sent once the
        // managers are torn down.
        playbookExecutor.stop();

        terminateManagers();
    }

    private void setupPlaybookExecutorFinishListener() {
        playbookExecutor.addListener(report -> {
            sendReport(report);
            // Sending facts also resets the fact timestamp, which delays the next upload triggered
            // by a connect.
            sendFacts();
        });
    }

    private void setupManagers() {
        WLog.d(LOGTAG, "setup managers");

        monitoringManager = new MonitoringManager(context);
        locationTrackingManager = new LocationTrackingManager(context);

        KioskManager kioskManager = new KioskManager(context);
        kioskManager.updateLauncherStateBySettings();

        harborClient.addHarborConnectionListener(onHarborConnectionListenerForManagers);
    }

    private void terminateManagers() {
        // The listeners are removed before the lock is taken: removing waits for an event being
        // delivered, whose manager handler needs this lock. No handler runs after the removal.
        harborClient.removeHarborConnectionListener(onHarborConnectionListener);
        harborClient.removeHarborConnectionListener(onHarborConnectionListenerForManagers);

        // Uses the same lock as the manager connection listener, so a connection event cannot run
        // while the managers are being stopped and cleared.
        synchronized (this) {
            // When disconnected, the DISCONNECTED handler has already stopped both managers, so
            // they are only stopped here while connected.
            if (isManagersInited()) {
                monitoringManager.setHarborDisconnected();
                monitoringManager.stopPeriodicSending();

                locationTrackingManager.setHarborDisconnected();
                locationTrackingManager.disableLocationTracking();
            }

            // Cleared even when they were not stopped here. The listeners were removed above, so
            // no handler reaches the null fields.
            monitoringManager = null;
            locationTrackingManager = null;
        }
    }

    private boolean isManagersInited() {
        if (!harborClient.isConnected()) {
            return false;
        }
        if (monitoringManager == null || locationTrackingManager == null) {
            return false;
        }
        return true;
    }

    private final PlaybookHandler playbookHandler = playbook -> {
        WLog.d(LOGTAG, "Received new playbook");
        playbookExecutor.applyJsonPlaybook(playbook);
    };

    private void sendReport(Report report) {
        harborClient.sendPlaybookReport(report.toJson());
    }

    private final OnHarborConnectionListener onHarborConnectionListener =
            new OnHarborConnectionListener() {

        @Override
        public void onConnectionChanged(OnConnectionListener.ConnectionStates state) {
            switch (state) {
                case DISCONNECTED:
                    break;
                case CONNECTED:
                    // On connect, facts are resent only if they were never sent or are at least
                    // 720 minutes old.
                    if (usageStore.factsAreDeprecated()) {
                        sendFacts();
                    }
                    break;
            }
        }
    };

    private void sendFacts() {
        Facter facter = new Facter();

        harborClient.sendFacts(facter.getFacts().serializeToJson());
        usageStore.updateFactReportDate();
    }

    public void eraseFactReportDate() {
        usageStore.eraseFactReportDate();
    }

    public void eraseReportedTasks() {
        playbookExecutor.eraseReportedTasks();
    }

    private final OnHarborConnectionListener onHarborConnectionListenerForManagers =
            new OnHarborConnectionListener() {
                @Override
                public void onConnectionChanged(OnConnectionListener.ConnectionStates state) {
                    synchronized (ConfigManagerService.this) {
                        switch (state) {
                            case DISCONNECTED:
                                handleDisconnected();
                                break;
                            case CONNECTED:
                                handleConnected();
                                break;
                        }
                    }
                }

                private void handleDisconnected() {
                    monitoringManager.setHarborDisconnected();
                    monitoringManager.stopPeriodicSending();

                    locationTrackingManager.setHarborDisconnected();
                    locationTrackingManager.disableLocationTracking();
                }

                private void handleConnected() {
                    monitoringManager.setHarborConnected();

                    Settings appSettings = new Settings(context);
                    // Periodic sending needs monitoring enabled and a dashboard visitor online.
                    // Location tracking applies its own settings.
                    if (appSettings.isMonitoringEnabled()
                            && appSettings.isDashboardVisitorOnline()) {
                        monitoringManager.startPeriodicSending();
                    }

                    locationTrackingManager.setHarborConnected();
                    locationTrackingManager.applyChanges();
                }
            };

}
