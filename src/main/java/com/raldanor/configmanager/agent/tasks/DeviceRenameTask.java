/*
 * Task that stores a new device nickname, taken from its DeviceRename arguments, through
 * HarborAuthSettings.
 */
package com.raldanor.configmanager.agent.tasks;

import android.content.Context;

import com.raldanor.configmanager.agent.taskArgumentsDto.DeviceRename;
import com.raldanor.harbor.settings.HarborAuthSettings;

class DeviceRenameTask extends Task {

    DeviceRenameTask(TaskDescription description, Context context) {
        super(description, context);
    }

    @Override
    void run() {
        String nick = ((DeviceRename) description.getArguments()).getNewDeviceNick();
        // A null or empty nick throws before anything is stored, and Task.execute then reports the
        // task as failed.
        if (nick == null || nick.isEmpty()) {
            throw new IllegalArgumentException("No device nick");
        }
        new HarborAuthSettings(context).setDeviceNickName(nick);
    }
}
