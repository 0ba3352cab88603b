/*
 * Drives the background service end to end against the stub harbor on port 443. Each test that
 * calls start() makes a new harbor client, starts the stub server and the service, launches the
 * main activity and waits for the connected state. Only then does it push playbooks, or feed
 * frames and locations, and read back by type what the device sent. Robolectric runs the main
 * looper only when told, so every wait loop idles it between checks. A shadow of the installer
 * session answers each commit with a status that one test switches to failure.
 */
package com.raldanor.configmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.raldanor.AppHost;
import com.raldanor.R;
import com.raldanor.billing.FeatureStore;
import com.raldanor.configmanager.agent.ApplicationManager;
import com.raldanor.harbor.client.HRPCProto;
import com.raldanor.harbor.client.HarborClient;
import com.raldanor.harbor.client.HRPCProto.Message.Type;
import com.raldanor.harbor.client.connectionstatenotifier.OnConnectionListener.ConnectionStates;
import com.raldanor.locationtracking.LocationTrackingManager;
import com.raldanor.service.BackgroundService;
import com.raldanor.service.screen.ScreenCapturer;
import com.raldanor.service.services.Settings;
import com.raldanor.ui.main.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Harbor;
import stubserver.StubServer;

/**
 * Playbooks, monitoring and location tracking through the ConfigManagerService of the
 * BackgroundService that MainActivity starts, connected to the stub harbor.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigManagerServiceTest {
    /**
     * Preferences, permissions and installed packages are set on this application before start(),
     * so they are in place when the service is created.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only start() assigns it; tests that never call start() leave it null, which stop() checks.
     */
    private StubServer server;
    private ServiceController<BackgroundService> service;
    private MainActivity activity;

    /**
     * Order: harbor client, stub server, service, then the activity launched with that service.
     * The wait idles the main looper until the service reports CONNECTED, giving up after 300
     * rounds of 50 ms, about 15 seconds.
     */
    private void start() throws Exception {
        AppHost.newHarborClient();
        server = StubServer.start(443);
        service = Robolectric.buildService(BackgroundService.class).create();
        activity = AppHost.launch(service);
        waitFor(() -> service.get().getServerConnectionState() == ConnectionStates.CONNECTED);
    }

    /**
     * Runs after every test, failed ones included, and stops the server only when start() made
     * one.
     */
    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void playbookRenamesTheDeviceAndReports() throws Exception {
        start();
        // The FACTS message expected on connect is taken here, so the later await(Type.FACTS)
        // checks a message sent after the rename.
        assertNotNull("facts on connect", await(Type.FACTS));
        // One playbook with two tasks, a rename and a LAN server enforcement; awaitReport then
        // expects both results in a single report.
        server.harbor().pushPlaybook("{\"Tasks\":[{\"ID\":\"r1\",\"Type\":\"DeviceRename\",\"Version\":\"1\","
                + "\"Arguments\":{\"DeviceNick\":\"lobby screen\"}},{\"ID\":\"l1\",\"Type\":\"EnforceLanServer\","
                + "\"Version\":\"1\",\"Arguments\":{\"LanServer\":true}}]}");
        awaitReport("{\"taskID\":\"r1\",\"isSuccess\":true", "{\"taskID\":\"l1\",\"isSuccess\":true");
        // The enforced LAN server is read back through a fresh FeatureStore on the application.
        assertTrue(new FeatureStore(app).getLanServer());
        assertTrue(await(Type.FACTS).getFacts().contains("lobby screen"));
        // View updates posted to the main looper run only when it is idled; without this the
        // header text could still hold the old nick.
        shadowOf(Looper.getMainLooper()).idle();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        TextView nick = nav.getHeaderView(0).findViewById(R.id.nav_title_device);
        assertEquals("lobby screen", nick.getText().toString());
        ImageView lanServer = activity.findViewById(R.id.feature_local_server);
        // The icon is checked by the resource it was created from, ic_wifi, once the LAN server is
        // enforced.
        assertEquals(R.drawable.ic_wifi, shadowOf(lanServer.getDrawable()).getCreatedFromResId());
    }

    /** Robolectric's installer answers a commit without the session's status: answers as Android does. */
    @Implements(PackageInstaller.Session.class)
    public static class AnsweringSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static, so a changed value outlives the test that set it; the test that sets
         * STATUS_FAILURE restores STATUS_SUCCESS in a finally block.
         */
        static int status = PackageInstaller.STATUS_SUCCESS;

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            // The answer carries EXTRA_STATUS and EXTRA_SESSION_ID, the id read from the shadow's
            // private sessionId field by reflection. A failed send becomes an AssertionError that
            // fails the test.
            Intent status = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, AnsweringSession.status)
                    .putExtra(PackageInstaller.EXTRA_SESSION_ID, (int) ReflectionHelpers.getField(this, "sessionId"));
            try {
                statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, status, null, null);
            } catch (IntentSender.SendIntentException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    @Config(shadows = AnsweringSession.class)
    public void installAndUninstallPlaybooks() throws Exception {
        // Puts a package file at target/s3/apps/sample.apk, copied from the build's resource
        // archive and replacing any copy left by an earlier run.
        File apk = new File("target/s3/apps/sample.apk");
        apk.getParentFile().mkdirs();
        Files.copy(new File("target/resources.ap_").toPath(), apk.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Registering the sample package as installed gives the later UninstallApp task a package
        // to remove.
        PackageInfo sample = new PackageInfo();
        sample.packageName = "com.example.sample";
        shadowOf(app.getPackageManager()).installPackage(sample);
        start();
        server.harbor().pushPlaybook("{\"Tasks\":[{\"ID\":\"i1\",\"Type\":\"InstallApp\",\"Version\":\"1\","
                + "\"Arguments\":{\"Url\":\"https://s3.us-east-1.amazonaws.com/apps/sample.apk\"}}]}");
        awaitReport("{\"taskID\":\"i1\",\"isSuccess\":true");

        server.harbor().pushPlaybook("{\"Tasks\":[{\"ID\":\"u1\",\"Type\":\"UninstallApp\",\"Version\":\"1\","
                + "\"Arguments\":{\"PackageName\":\"com.example.sample\"}}]}");
        // Robolectric delivers uninstall results only through its pending uninstall callbacks, so
        // each round flushes them before checking that the package was deleted.
        waitFor(() -> {
            shadowOf(app.getPackageManager()).doPendingUninstallCallbacks();
            return shadowOf(app.getPackageManager()).getDeletedPackages().contains("com.example.sample");
        });
        awaitReport("{\"taskID\":\"u1\",\"isSuccess\":true");
    }

    /** One ApplicationManager waits for the answer to each of its installs and uninstalls. */
    @Test
    @Config(shadows = AnsweringSession.class)
    public void oneManagerWaitsForEachAnswer() throws Exception {
        // The sample package is installed so the first uninstall succeeds; com.example.missing
        // never is, so its uninstall must fail.
        PackageInfo sample = new PackageInfo();
        sample.packageName = "com.example.sample";
        shadowOf(app.getPackageManager()).installPackage(sample);
        ApplicationManager manager = new ApplicationManager(app);
        File apk = new File("target/resources.ap_");
        // One worker thread runs the manager's waiting calls. This thread stays free to idle the
        // looper and flush callbacks, which is how the answers get delivered.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            answered(worker.submit(() -> { manager.installPackage(apk); return null; })).get();
            // From here every commit answers STATUS_FAILURE, so the next install must fail, which
            // surfaces as ExecutionException from the future.
            AnsweringSession.status = PackageInstaller.STATUS_FAILURE;
            Future<?> refused = answered(worker.submit(() -> { manager.installPackage(apk); return null; }));
            assertThrows(ExecutionException.class, refused::get);

            answered(worker.submit(() -> { manager.uninstallPackage("com.example.sample"); return null; })).get();
            Future<?> missing = answered(worker.submit(() -> { manager.uninstallPackage("com.example.missing"); return null; }));
            assertThrows(ExecutionException.class, missing::get);
        } finally {
            // Puts the static status back so later tests with this shadow get success answers.
            AnsweringSession.status = PackageInstaller.STATUS_SUCCESS;
            worker.shutdownNow();
        }
    }

    /** Waits while the host answers: install status broadcasts on the main looper, uninstall callbacks. */
    private Future<?> answered(Future<?> call) {
        // Each round flushes uninstall callbacks and, through waitFor, idles the main looper,
        // until the call ends either way. The future is returned unread, so the caller chooses
        // whether to expect a result or an exception.
        waitFor(() -> {
            shadowOf(app.getPackageManager()).doPendingUninstallCallbacks();
            return call.isDone();
        });
        return call;
    }

    /** Stopping the config manager while a connection event is delivered neither hangs nor reaches its cleared managers. */
    @Test
    public void cleanupWhileAConnectionEventIsDelivered() throws Exception {
        AppHost.newHarborClient();
        HarborClient harborClient = HarborClient.getInstance(app);
        // delivering signals that the listener is inside the CONNECTING event; release keeps it
        // there until cleanup has started.
        CountDownLatch delivering = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Registered before the config manager is made. On CONNECTING it blocks the delivering
        // thread, so the connect thread stays inside event delivery.
        harborClient.addHarborConnectionListener(state -> {
            if (state == ConnectionStates.CONNECTING) {
                delivering.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        ConfigManagerService configManager = new ConfigManagerService(app, harborClient);
        // connect() runs on its own thread because the listener blocks it, and this thread must go
        // on to start the cleanup.
        Thread connect = new Thread(harborClient::connect);
        connect.start();
        assertTrue(delivering.await(10, TimeUnit.SECONDS));
        Thread cleanup = new Thread(configManager::cleanup);
        cleanup.start();
        // The 300 ms sleep gives cleanup time to run into the delivery that is still held before
        // it is released.
        Thread.sleep(300);
        release.countDown();
        connect.join(10000);
        cleanup.join(10000);
        // Both threads have had up to 10 seconds each to finish after the release; either still
        // alive means a hang.
        assertFalse(connect.isAlive() || cleanup.isAlive());
    }

    @Test
    public void monitoringAndLocationsGoOutWhileConnectedAndStopOnDisconnect() throws Exception {
        // Monitoring, dashboard visitor online, the location tracking preference and the fine
        // location permission are all set before start().
        Settings settings = new Settings(app);
        settings.setMonitoring(true);
        settings.setDashboardVisitorOnline(true);
        app.getSharedPreferences("locationtracking", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        // A 32 by 24 frame goes to the capturer, then 30 seconds pass on the main looper clock so
        // timed work can send it.
        ScreenCapturer.getInstance(app).onNewFrame(Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(await(Type.SCREENSHOT).getScreenshot().size() > 0);

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The simulated fix must come back in a LOCATIONS message with latitude 47.5 and longitude
        // 19.25 in that JSON form.
        shadowOf(locationManager).simulateLocation(location(47.5));
        assertTrue(await(Type.LOCATIONS).getLocations().contains("\"latitude\":47.5,\"longitude\":19.25"));

        server.harbor().disconnectDevices();
        // After the harbor drops the device, the GPS location requests must be removed.
        waitFor(() -> shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // Reconnected with monitoring off: a sender left running would go on sending.
        settings.setMonitoring(false);
        // The reconnect is requested by the local broadcast, and the GPS requests coming back show
        // it took effect.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(BackgroundService.ACTION_CONNECT));
        waitFor(() -> !shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // Earlier messages are cleared. Then 60 seconds on the looper clock and half a real second
        // pass, and still no SCREENSHOT may arrive.
        server.harbor().clearReceived();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Thread.sleep(500);
        assertNull(server.harbor().take(Type.SCREENSHOT));
    }

    @Test
    public void locationsThatFailToSendGoWithTheNextBatch() throws Exception {
        app.getSharedPreferences("locationtracking", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        // A separate tracking manager is marked connected and applied before the disconnect.
        LocationTrackingManager tracker = new LocationTrackingManager(app);
        tracker.setHarborConnected();
        tracker.applyChanges();
        server.harbor().disconnectDevices();
        // Waits until the client itself sees the disconnect, so the next fix arrives while
        // offline.
        waitFor(() -> !HarborClient.getInstance(app).isConnected());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location(11.5));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(BackgroundService.ACTION_CONNECT));
        // Waits until the stub harbor lists a device as online again.
        waitFor(() -> server.harbor().devices().stream().anyMatch(Harbor.Device::isOnline));
        // Two minutes pass on the looper clock so timed batch sends can run before the second fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        shadowOf(locationManager).simulateLocation(location(12.5));
        // Each round takes one LOCATIONS batch; batches lacking either latitude are dropped and
        // the wait goes on until a single batch holds both.
        waitFor(() -> {
            HRPCProto.Message batch = server.harbor().take(Type.LOCATIONS);
            return batch != null && batch.getLocations().contains("11.5") && batch.getLocations().contains("12.5");
        });
    }

    /**
     * Every fix uses the GPS provider, longitude 19.25 and the current wall and elapsed times, so
     * tests tell fixes apart by latitude alone.
     */
    private static Location location(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(19.25);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** The playbook's one report holds all its tasks' results. */
    private void awaitReport(String... results) {
        // Exactly one PLAYBOOKRESULT message is taken; the full report text is the failure message
        // when a result is missing.
        String report = await(Type.PLAYBOOKRESULT).getPlaybookresult();
        for (String result : results) {
            assertTrue(report, report.contains(result));
        }
    }

    private HRPCProto.Message await(Type type) {
        // A one-element array carries the taken message out of the lambda, which cannot assign a
        // local variable.
        HRPCProto.Message[] message = new HRPCProto.Message[1];
        waitFor(() -> (message[0] = server.harbor().take(type)) != null);
        return message[0];
    }

    /**
     * Each of up to 300 rounds idles the main looper, checks, and sleeps 50 ms on a miss, so it
     * fails after about 15 seconds of sleeping. An interrupt during the sleep is turned into an
     * AssertionError.
     */
    static void waitFor(Supplier<Boolean> condition) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.get()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
