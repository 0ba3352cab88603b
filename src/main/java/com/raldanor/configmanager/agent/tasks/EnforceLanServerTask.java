/*
 * Task that sets or clears the enforced LAN-server state in FeatureStore from its EnforceLanServer
 * argument.
 */
package com.raldanor.configmanager.agent.tasks;

import android.content.Context;

import com.raldanor.billing.FeatureStore;
import com.raldanor.configmanager.agent.taskArgumentsDto.EnforceLanServer;

class EnforceLanServerTask extends Task {

    EnforceLanServerTask(TaskDescription description, Context context) {
        super(description, context);
    }

    @Override
    void run() {
        Boolean state = ((EnforceLanServer) description.getArguments()).getLanServer();
        FeatureStore featureStore = new FeatureStore(context);
        // One Boolean gives three outcomes: null clears the enforcement, while true or false is
        // stored as the enforced value.
        if (state == null) {
            featureStore.disableEnforcedLanServer();
        } else {
            featureStore.setEnforcedLanServer(state);
        }
    }
}
