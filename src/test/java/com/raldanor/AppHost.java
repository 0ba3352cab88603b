package com.raldanor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.media.MediaFormat;

import com.raldanor.harbor.client.HarborClient;
import com.raldanor.service.BackgroundService;
import com.raldanor.ui.main.MainActivity;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** Test helper: the host's part in starting the app, and its stand-in H.264 encoder. */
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

    /** The host's stand-in H.264 encoder for the given input color format, passing its YUV input through as its output. */
    public static void addEncoder(int colorFormat) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc-encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 32, 24)).setIsEncoder(true)
                        .setColorFormats(new int[] {colorFormat}).build())
                .build());
        ShadowMediaCodec.addEncoder("avc-encoder", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    }
}
