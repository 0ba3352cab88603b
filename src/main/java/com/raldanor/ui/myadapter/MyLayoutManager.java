package com.raldanor.ui.myadapter;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class MyLayoutManager
        extends LinearLayoutManager {

  public MyLayoutManager(Context context) {
    super(context);
  }

  // Vertical scrolling is disabled for lists using this manager.
  @Override
  public boolean canScrollVertically() {
    return false;
  }
}
