package com.raldanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.navigation.NavigationView;
import com.raldanor.harbor.client.connectionstatenotifier.OnConnectionListener.ConnectionStates;
import com.raldanor.service.BackgroundService;
import com.raldanor.ui.main.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubserver.StubServer;

/**
 * Starts the program (README): the stub server, then the launcher activity; prints the main screen and saves
 * target/launch.png (a real picture with -Drobolectric.graphicsMode=NATIVE).
 * As a test: the launcher shows its drawer items and the toolbar indicator.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void launcherShowsDrawerItemsAndToolbarIndicator() throws Exception {
    StubServer server = StubServer.start(443);
    try {
      start();
    } finally {
      server.stop();
    }
  }

  private void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // the host's part: the service the activity starts is created and bound
    ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class).create();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class),
        service.get().onBind(new Intent(app, BackgroundService.class)));
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    Intent started = shadowOf(app).getNextStartedService();
    if (started != null) service.withIntent(started).startCommand(0, 1);
    for (int i = 0; i < 200 && service.get().getServerConnectionState() != ConnectionStates.CONNECTED; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(100);
    }
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("Harbor connection: " + service.get().getServerConnectionState());
    System.out.println("Toolbar:");
    print(activity.findViewById(R.id.toolbar), "  ");
    NavigationView nav = activity.findViewById(R.id.nav_view);
    System.out.println("Drawer header:");
    print(nav.getHeaderView(0), "  ");
    System.out.println("Drawer items:");
    Menu menu = nav.getMenu();
    for (int i = 0; i < menu.size(); i++) {
      View action = menu.getItem(i).getActionView();
      SwitchCompat sw = action == null ? null : action.findViewById(R.id.drawer_switch);
      System.out.println("  " + menu.getItem(i).getTitle() + (sw == null ? "" : " [switch " + (sw.isChecked() ? "on]" : "off]")));
    }
    for (int id : new int[] {R.id.nav_home, R.id.nav_devices, R.id.nav_features, R.id.nav_permissions})
      assertTrue(menu.findItem(id).isVisible());
    assertTrue(((SwitchCompat) menu.findItem(R.id.nav_btn_start).getActionView().findViewById(R.id.drawer_switch)).isChecked());
    ImageView indicator = activity.findViewById(R.id.connection_indicator);
    assertNotNull(indicator.getDrawable());
    if (service.get().getServerConnectionState() == ConnectionStates.CONNECTED)
      assertEquals(activity.getString(R.string.state_online), indicator.getContentDescription());
    shadowOf(Looper.getMainLooper()).idle();
    View decor = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: target/launch.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
  }

  private static void print(View view, String indent) {
    if (view.getVisibility() != View.VISIBLE) return;
    String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
    if (view instanceof TextView && (!name.isEmpty() || ((TextView) view).getText().length() > 0))
      System.out.println(indent + name + ": \"" + ((TextView) view).getText() + "\"");
    else if (view instanceof ImageView && !name.isEmpty() && ((ImageView) view).getDrawable() != null) {
      int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
      System.out.println(indent + name + ": image " + (res > 0 ? view.getResources().getResourceEntryName(res) : ""));
    }
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
  }
}
