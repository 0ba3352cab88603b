/*
 * Downloads one S3 object to a local .apk file with the AWS TransferUtility and lets the caller
 * block until the transfer ends. A one-permit Semaphore links the calls. startDownload takes the
 * permit, a terminal state or error releases it, and waitToFinish blocks until it can take it
 * again. On failure the file is deleted and the recorded error, or a generic one, is thrown.
 */
package com.raldanor.configmanager.agent;

import android.content.Context;
import android.os.Environment;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3URI;
import com.raldanor.WebkeyApplication;
import com.raldanor.harbor.settings.HarborServerSettings;

import java.io.File;
import java.util.concurrent.Semaphore;

public class S3Downloader 
{

	private static final String LOGTAG = "S3Downloader";

	private final AmazonS3URI s3URI;

	/**
	 * Tried in order; the first writable directory gets the file, and external storage is the
	 * fallback when neither is writable.
	 */
	private final File[] downloadDirs = 
	{
			new File(Environment.getExternalStorageDirectory().getPath()),
			new File("/data/local/tmp"),
	};

	private final File downloadedFile;

	private RuntimeException exception;

	private boolean success = false;

	private Semaphore mutex = new Semaphore(1);

	private final TransferUtility transferUtility;

	public S3Downloader(Context context, AmazonS3URI s3URI) 
	{
		this.s3URI = s3URI;
		this.downloadedFile = prepareCacheFile();
		this.transferUtility = initTransferUtility(context);
	}

	private TransferUtility initTransferUtility(Context context) 
	{
		HarborServerSettings settings = new HarborServerSettings(context);

		// Credentials come from the Cognito pool and region in the server settings, while the
		// client's region follows the bucket region parsed from the URI.
		AmazonS3Client s3Client = new AmazonS3Client(
			new CognitoCachingCredentialsProvider(
			      context.getApplicationContext(),
			      settings.getAmazonPoolId(),
			      Regions.fromName(settings.getAmazonRegion())),
			Region.getRegion(Regions.fromName(s3URI.getRegion()))
		);

		TransferNetworkLossHandler.getInstance(context);

		return TransferUtility.builder()
			.s3Client(s3Client)
			.context(context.getApplicationContext())
			.build();
	}

	public void startAndWait() throws RuntimeException, InterruptedException 
	{
		startDownload();
		waitToFinish();
		if (! success) 
		{
			cleanCacheFile();
			throw exception != null ? exception : new RuntimeException("Download failed");
		}
	}

	public File getDownloadedFile() 
	{
		return downloadedFile;
	}

	private File prepareCacheFile() 
	{
		// Epoch seconds: a clock reading of 1700000000123 ms gives 1700000000.apk.
		String name = String.valueOf(System.currentTimeMillis() / 1000);
		String fileName = name + ".apk";

		File dir = downloadDirs[0];
		for (File d : downloadDirs)
		{
			if (d.canWrite())
			{
				dir = d;
				break;
			}
		}

		return new File(dir.getPath(), fileName);
	}

	private void startDownload() throws InterruptedException 
	{
		mutex.acquire();

		TransferObserver observer = transferUtility.download(
				s3URI.getBucket(),
				s3URI.getKey(),
				downloadedFile
		);
		observer.setTransferListener(new TransferListener() 
		{
			@Override
			public void onStateChanged(int id, TransferState state) 
			{
				// UNKNOWN, FAILED and CANCELED release without success. COMPLETED sets success
				// before releasing, so startAndWait sees it after it acquires. Other states keep
				// the permit held.
				switch (state)
				{
					case UNKNOWN:
						finished();
						break;
					case FAILED:
						finished();
						break;
					case CANCELED:
						finished();
						break;
					case COMPLETED:
						setSuccess();
						finished();
						break;
				}
			}

			@Override
			public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) 
			{

			}

			@Override
			public void onError(int id, Exception ex) 
			{
				// Only the message is kept; startAndWait throws this when success was never set.
				exception = new RuntimeException(ex.getMessage());
				finished();
			}
		});
	}

	private void setSuccess() 
	{
		success = true;
	}

	private void finished() 
	{
		mutex.release();
	}

	private void waitToFinish() throws InterruptedException 
	{
		mutex.acquire();
	}

	public void cleanCacheFile() 
	{
		// Deletion is best effort: a missing file returns at once, and a failed delete is only
		// logged.
		if (! downloadedFile.exists()) 
		{
			return;
		}

		try 
		{
			if (! downloadedFile.delete()) 
			{
				WebkeyApplication.log(LOGTAG, "Failed to delete cache file");
			}
		}
		catch (Exception ex) 
		{
			WebkeyApplication.log(LOGTAG, "Failed to delete cache file");
		}
	}

}
