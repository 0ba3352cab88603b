/*
 * Task that removes the package named in its UninstallApp arguments through ApplicationManager;
 * any exception marks the task failed.
 */
package com.raldanor.configmanager.agent.tasks;

import android.content.Context;

import com.raldanor.configmanager.agent.ApplicationManager;
import com.raldanor.configmanager.agent.taskArgumentsDto.UninstallApp;

class UninstallAppTask extends Task {

    UninstallAppTask(TaskDescription description, Context context) {
        super(description, context);
    }

    @Override
    void run() throws Exception {
        new ApplicationManager(context).uninstallPackage(((UninstallApp) description.getArguments()).getPackageName());
    }
}
