package com.raldanor.harbor.settings;

import android.content.Context;

import com.raldanor.service.services.SettingsHelper;

/** The harbor authentication settings file; onUpdate as in SettingsHelper. */
public class HarborAuthSettingsHelper extends SettingsHelper {
    public HarborAuthSettingsHelper(Context context) {
        super(context, "harbor_auth");
    }
}
