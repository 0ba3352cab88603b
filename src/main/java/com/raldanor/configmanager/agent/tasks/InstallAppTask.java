/*
 * Task that fetches a package file from S3 by the URL in its InstallApp arguments, using
 * S3Downloader, and installs it with ApplicationManager.
 */
package com.raldanor.configmanager.agent.tasks;

import android.content.Context;

import com.amazonaws.services.s3.AmazonS3URI;
import com.raldanor.configmanager.agent.ApplicationManager;
import com.raldanor.configmanager.agent.S3Downloader;
import com.raldanor.configmanager.agent.taskArgumentsDto.InstallApp;

/**
 * Downloads the package from S3 and installs it; the downloaded file is removed afterwards.
 */
class InstallAppTask extends Task {

    InstallAppTask(TaskDescription description, Context context) {
        super(description, context);
    }

    @Override
    void run() throws Exception {
        // AmazonS3URI throws IllegalArgumentException for a URL it cannot parse, so a bad URL
        // fails the task before any download.
        AmazonS3URI uri = new AmazonS3URI(((InstallApp) description.getArguments()).getUrl());
        S3Downloader downloader = new S3Downloader(context, uri);
        downloader.startAndWait();
        // The try starts after the download, so cleanCacheFile runs whether the install succeeds
        // or throws.
        try {
            new ApplicationManager(context).installPackage(downloader.getDownloadedFile());
        } finally {
            downloader.cleanCacheFile();
        }
    }
}
