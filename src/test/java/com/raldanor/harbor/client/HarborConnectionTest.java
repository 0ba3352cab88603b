package com.raldanor.harbor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.raldanor.AppHost;
import com.raldanor.R;
import com.raldanor.harbor.client.connectionstatenotifier.ConnectionStateNotifier;
import com.raldanor.harbor.client.connectionstatenotifier.OnConnectionListener.ConnectionStates;
import com.raldanor.harbor.client.connectionstatenotifier.OnHarborConnectionListener;
import com.raldanor.harbor.client.connectionstatenotifier.OnServerConnectionListener;
import com.raldanor.harbor.client.fb.FirebaseReceiver;
import com.raldanor.harbor.settings.HarborAuthSettings;
import com.raldanor.remotemethod.RemoteMethodResult;
import com.raldanor.service.BackgroundService;
import com.raldanor.service.services.Settings;
import com.raldanor.ui.main.MainActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubserver.Harbor;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HarborConnectionTest {
    private static StubServer server;
    private static final List<HRPCProto.Message.Type> received = new CopyOnWriteArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private Harbor harbor;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(443);
        // Facts go on connect too (ConfigManagerService): the login sequence is what is checked here.
        server.harbor().addListener((device, msg) -> {
            if (msg.getType() != HRPCProto.Message.Type.FACTS) {
                received.add(msg.getType());
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        AppHost.newHarborClient();
        harbor = server.harbor();
        harbor.setFleetCheck(fleetId -> !fleetId.isEmpty());
        harbor.setDeviceLimit(fleetId -> Integer.MAX_VALUE);
        harbor.clearReceived();
        received.clear();
    }

    @Test
    public void drawerSwitchStartsAndStopsTheServiceAndTheIndicatorFollows() throws Exception {
        new Settings(app).setFirstStart(false);
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class).create();
        // The host's part: binding the activity to the service it starts.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class),
                service.get().onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        SwitchCompat serviceSwitch = nav.getMenu().findItem(R.id.nav_btn_start).getActionView().findViewById(R.id.drawer_switch);
        ImageView indicator = activity.findViewById(R.id.connection_indicator);
        assertNull(shadowOf(app).getNextStartedService());

        serviceSwitch.performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        waitFor(() -> app.getString(R.string.state_online).equals(indicator.getContentDescription()));
        assertTrue(serviceSwitch.isChecked());

        serviceSwitch.performClick();
        waitFor(() -> app.getString(R.string.state_offline).equals(indicator.getContentDescription()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.get().webServiceIsAlive());
        assertFalse(new Settings(app).getStarted());
    }

    @Test
    public void registersThenAuthenticatesAndSendsChangedDeviceInfosOnly() throws Exception {
        BackgroundService service = startService();
        List<ConnectionStates> states = new ArrayList<>();
        service.addServerConnectionListener(states::add);
        waitFor(() -> received.contains(HRPCProto.Message.Type.DEVICEINFOS));
        assertEquals(ConnectionStates.CONNECTED, service.getServerConnectionState());
        assertEquals(List.of(HRPCProto.Message.Type.SIGNEDREGREQUEST, HRPCProto.Message.Type.SIGNEDAUTHREQUEST,
                HRPCProto.Message.Type.DEVICEINFOS), received);
        HarborAuthSettings authSettings = new HarborAuthSettings(app);
        Harbor.Device device = harbor.device(authSettings.getAuthenticationId());
        assertEquals("YOUR_DEFAULT_FLEET_ID", device.fleetId);
        assertEquals(authSettings.getSerial(), device.deviceInfo.getSerial());
        assertTrue(new Settings(app).getStarted());

        // Stopped and started again: auth only, and the unchanged device infos are not sent again.
        stop(service);
        assertFalse(new Settings(app).getStarted());
        received.clear();
        harbor.clearReceived();
        service = startService();
        waitFor(() -> HarborClient.getInstance(app).isConnected());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(harbor.take(HRPCProto.Message.Type.DEVICEINFOS));
        assertEquals(List.of(HRPCProto.Message.Type.SIGNEDAUTHREQUEST), received);

        stop(service);
        authSettings.setDeviceNickName("kitchen");
        startService();
        assertEquals("kitchen", awaitMessage(HRPCProto.Message.Type.DEVICEINFOS).getDeviceinfos().getNickname());
    }

    @Test
    public void failedLoginsShowTheirMessageAndGoOffline() throws Exception {
        harbor.setFleetCheck(fleetId -> false);
        startAndExpectToast(R.string.auth_service_device_reg_failed);
        assertNull(new HarborAuthSettings(app).getAuthenticationId());

        new HarborAuthSettings(app).setAuthenticationId("unknown-id");
        startAndExpectToast(R.string.auth_service_device_auth_failed);

        new HarborAuthSettings(app).setAuthenticationId("");
        harbor.setFleetCheck(fleetId -> true);
        harbor.setDeviceLimit(fleetId -> 0);
        startAndExpectToast(R.string.auth_service_device_limit_exceeded);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertNotNull(notifications.getNotificationChannel(app.getPackageName()));
    }

    @Test
    public void firebaseConnectMessageReconnectsTheService() throws Exception {
        BackgroundService service = startService();
        AtomicReference<ConnectionStates> harborState = new AtomicReference<>();
        HarborClient.getInstance(app).addHarborConnectionListener((OnHarborConnectionListener) harborState::set);
        waitFor(() -> harborState.get() == ConnectionStates.CONNECTED);
        harbor.disconnectDevices();
        waitFor(() -> harborState.get() == ConnectionStates.DISCONNECTED);

        Bundle data = new Bundle();
        data.putString("wk_action", "connect");
        Robolectric.buildService(FirebaseReceiver.class).create().get().onMessageReceived(new RemoteMessage(data));
        waitFor(() -> harborState.get() == ConnectionStates.CONNECTED);
        stop(service);
    }

    @Test
    public void remoteAuthAndRemoteMethodRoundTrip() throws Exception {
        startService();
        HarborClient client = HarborClient.getInstance(app);
        waitFor(client::isConnected);

        AtomicReference<Boolean> authorised = new AtomicReference<>();
        client.sendRemoteAuthRequestToHarbor("{\"browser\":\"test\"}", new OnRemoteAuthListener() {
            @Override
            public void onAuthSuccess() {
                authorised.set(true);
            }

            @Override
            public void onAuthFailed() {
                authorised.set(false);
            }
        });
        assertEquals("{\"browser\":\"test\"}", awaitMessage(HRPCProto.Message.Type.REMOTEAUTH).getRemoteauth().getDeviceinfos());
        assertTrue(harbor.replyRemoteAuth(true));
        waitFor(() -> authorised.get() != null);
        assertTrue(authorised.get());

        client.addRemoteMethodHandler(method ->
                client.sendRemoteMethodResult(new RemoteMethodResult(method.getId(), true, method.getName() + " done")));
        assertTrue(harbor.callRemoteMethod("m1", "ping", "{}"));
        HRPCProto.RemoteMethodReply reply = awaitMessage(HRPCProto.Message.Type.REMOTEMETHODRESULT).getRemotemethodresult();
        assertEquals("m1", reply.getId());
        assertEquals("ping done", reply.getResult());
    }

    @Test
    public void serverStateCombinesHarborAndFirebase() {
        ConnectionStateNotifier notifier = new ConnectionStateNotifier();
        List<ConnectionStates> server = new ArrayList<>();
        List<ConnectionStates> harborOnly = new ArrayList<>();
        notifier.addServerConnectionListener((OnServerConnectionListener) server::add);
        notifier.addHarborConnectionListener((OnHarborConnectionListener) harborOnly::add);

        notifier.notifyHarborConnecting();
        notifier.notifyHarborConnected();
        notifier.notifyFireBaseConnected();
        notifier.notifyHarborDisconnected();
        // Firebase still carries the server state, so harbor connecting again does not show.
        notifier.notifyHarborConnecting();
        notifier.notifyFireBaseDisconnected();

        assertEquals(List.of(ConnectionStates.DISCONNECTED, ConnectionStates.CONNECTING, ConnectionStates.CONNECTED,
                ConnectionStates.DISCONNECTED), server);
        assertEquals(List.of(ConnectionStates.DISCONNECTED, ConnectionStates.CONNECTING, ConnectionStates.CONNECTED,
                ConnectionStates.DISCONNECTED, ConnectionStates.CONNECTING), harborOnly);
    }

    private BackgroundService startService() {
        Intent intent = new Intent(app, BackgroundService.class).setAction("com.raldanor.intent.action.START_SERVICE");
        return Robolectric.buildService(BackgroundService.class, intent).create().startCommand(0, 1).get();
    }

    private void stop(BackgroundService service) throws InterruptedException {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app)
                .sendBroadcast(new Intent("com.raldanor.intent.action.STOP_SERVICE"));
        waitFor(() -> !service.webServiceIsAlive() && service.getServerConnectionState() == ConnectionStates.DISCONNECTED);
    }

    private void startAndExpectToast(int message) throws InterruptedException {
        ShadowToast.reset();
        BackgroundService service = startService();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
        waitFor(() -> service.getServerConnectionState() == ConnectionStates.DISCONNECTED);
        service.onDestroy();
    }

    private HRPCProto.Message awaitMessage(HRPCProto.Message.Type type) throws InterruptedException {
        AtomicReference<HRPCProto.Message> msg = new AtomicReference<>();
        waitFor(() -> msg.updateAndGet(m -> m != null ? m : harbor.take(type)) != null);
        return msg.get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
