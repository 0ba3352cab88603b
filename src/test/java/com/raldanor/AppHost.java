package com.raldanor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.raldanor.harbor.client.HarborClient;
import com.raldanor.service.BackgroundService;
import com.raldanor.ui.main.MainActivity;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Test helper: the host's part in starting the app. */
public final class AppHost {
    private AppHost() { }

    /** HarborClient is a process-wide singleton: each test starts with a new one. */
    public static void newHarborClient() throws Exception {
        Field instance = HarborClient.class.getDeclaredField("harborClient");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((HarborClient) instance.get(null)).disconnect();
        }
        instance.set(null, null);
    }

    /** Opens MainActivity bound to the given service, then starts the service as the activity asked. */
    public static MainActivity launch(ServiceController<BackgroundService> service) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class),
                service.get().onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        return activity;
    }
}
