/*
 * Callback by which MainActivity reports binding or unbinding of its BackgroundService.
 */
package com.raldanor.ui.main;

import com.raldanor.service.BackgroundService;

public interface OnServiceStateListener {
  void serviceStateChanged(ServiceState state, BackgroundService service);

  enum ServiceState {
    BOUND,
    UNBOUND
  }
}
