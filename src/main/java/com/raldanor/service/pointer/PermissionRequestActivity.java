/*
 * Shows the system screen for allowing this app to draw over other apps, and reports back once the
 * user returns from it. Each time the activity resumes it checks the permission; if the permission
 * is still missing, it opens the overlay settings page for this package. If no activity can handle
 * that intent, it logs the error and closes. When the settings page returns with the matching
 * request code, the result goes to the ResultReceiver passed in the starting intent, and the
 * activity finishes.
 */
package com.raldanor.service.pointer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.ResultReceiver;
import android.provider.Settings;

import com.raldanor.wlog.WLog;

public class PermissionRequestActivity extends Activity {
  private static final String LOGTAG = "PermissionRequestActivity";
  private final int POINTER_REQUEST_CODE = 2084;

  private int result;

  @Override
  public void onCreate(final Bundle savedInstanceState,
                       final PersistableBundle persistentState) {
    super.onCreate(savedInstanceState, persistentState);
  }

  @TargetApi(Build.VERSION_CODES.M)
  @Override
  public void onResume() {
    super.onResume();
    if (!isPermissionMissing()) {
      return;
    }

    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
      Uri.parse("package:" + getPackageName()));
    try {
      startActivityForResult(intent, POINTER_REQUEST_CODE);
    } catch (ActivityNotFoundException e) {
      WLog.e(LOGTAG, "failed to ask pointer permission. " + e.getMessage());
      finish();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == POINTER_REQUEST_CODE) {
      result = resultCode;
      sendResponse();
      finish();
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @TargetApi(Build.VERSION_CODES.M)
  private boolean isPermissionMissing() {
    // Before Android M the overlay permission is granted at install time, so nothing needs to be
    // requested.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return false;
    }

    return !Settings.canDrawOverlays(this);
  }

  @TargetApi(Build.VERSION_CODES.M)
  private void sendResponse() {
    ResultReceiver receiver = getIntent().getParcelableExtra(PointerPermissionManager.KEY_RECEIVER);
    Bundle bundle = new Bundle();
    // The bundle is empty, and the manager's receiver ignores this code and checks the permission
    // again itself.
    receiver.send(result, bundle);
  }
}
