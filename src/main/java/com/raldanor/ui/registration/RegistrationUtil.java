/*
 * Two callbacks for a registration screen, each given the view that triggered it.
 */
package com.raldanor.ui.registration;

import android.view.View;

public interface RegistrationUtil {
  void onDismiss(View v);

  void onProgress(View v);
}
