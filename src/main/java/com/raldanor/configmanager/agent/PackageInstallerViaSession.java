/*
 * Installs an APK through the platform PackageInstaller session API and blocks until the result
 * arrives. installPackage copies the file into a new full-install session and commits it with an
 * IntentSender that broadcasts a private action. It then waits on PackageInstallReceiver. Both
 * share sessionID and the receiver's finished and result fields, guarded by the receiver's
 * monitor. A status other than success becomes a RuntimeException named after the matching STATUS_
 * constant.
 */
package com.raldanor.configmanager.agent;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class PackageInstallerViaSession implements IPackageInstaller 
{

	public static final String INTENT_ACTION_INSTALL_PACKAGE = "com.raldanor.intent.action.INSTALL_PACKAGE";

	private final Context context;

	private final PackageInstallReceiver packageInstallReceiver;

	private int sessionID;

	public PackageInstallerViaSession(Context context) 
	{
		this.context = context;
		packageInstallReceiver = new PackageInstallReceiver();
	}

	@Override
	public void installPackage(File file) throws IllegalArgumentException, IOException 
	{

		PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
		PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
		sessionID = packageInstaller.createSession(params);
		PackageInstaller.Session session = packageInstaller.openSession(sessionID);

		// A length of -1 means the size is unknown up front; the file is streamed in 64 KiB
		// chunks, and fsync flushes the bytes to storage before the session is closed and
		// committed.
		try (OutputStream s = session.openWrite("installSession", 0, -1);
				FileInputStream fis = new FileInputStream(file))
		{
			byte[] buffer = new byte[65536];
			int c;
			while ((c = fis.read(buffer)) != -1) 
			{
				s.write(buffer, 0, c);
			}

			session.fsync(s);
		}
		session.close();

		IntentSender statusReceiver = createIntentSender(context, sessionID);
		// Cleared before registering and committing, so only a broadcast for this commit can end
		// the wait.
		packageInstallReceiver.finished = false;
		// Registered for this install only, so no receiver is left behind.
		context.registerReceiver(packageInstallReceiver, new IntentFilter(INTENT_ACTION_INSTALL_PACKAGE));
		try 
		{
			session.commit(statusReceiver);

			waitForResponse();
		}
		finally 
		{
			context.unregisterReceiver(packageInstallReceiver);
		}
	}

	private void waitForResponse() 
	{
		synchronized (packageInstallReceiver) 
		{
			while (!packageInstallReceiver.finished) 
			{
				try 
				{
					packageInstallReceiver.wait();
				}
				catch (InterruptedException e) 
				{
				}
			}

			if (packageInstallReceiver.result != PackageInstaller.STATUS_SUCCESS) 
			{
				throw new RuntimeException(installFailureToString(packageInstallReceiver.result));
			}
		}
	}

	/**
	 * Scans the public static final int STATUS_ fields of PackageInstaller for one equal to the
	 * code. A code equal to STATUS_FAILURE_ABORTED returns that name, and an unmatched 42 returns
	 * "42".
	 */
	private String installFailureToString(int statusCode) 
	{
		Field[] fields = PackageInstaller.class.getFields();
		for (Field f : fields) 
		{
			if (f.getType() == int.class) 
			{
				int modifiers = f.getModifiers();

				if ((modifiers & Modifier.STATIC) != 0 && (modifiers & Modifier.PUBLIC) != 0 && (modifiers & Modifier.FINAL) != 0) 
				{
					String fieldName = f.getName();

					if (fieldName.startsWith("STATUS_")) 
					{
						try 
						{
							int value = f.getInt(null);
							if (statusCode == value) 
							{
								return fieldName;
							}
						}
						catch (IllegalAccessException e) 
						{
						}
					}
				}
			}
		}

		return Integer.toString(statusCode);
	}

	@SuppressWarnings("deprecation")
	private static IntentSender createIntentSender(Context context, int sessionId) 
	{
		Intent intent = new Intent(INTENT_ACTION_INSTALL_PACKAGE);
		// Using the session ID as the request code gives each session its own PendingIntent rather
		// than an earlier matching one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, intent, 0);
		return pendingIntent.getIntentSender();
	}

	private class PackageInstallReceiver extends BroadcastReceiver 
	{

		boolean finished;
		int result;

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			synchronized (this) 
			{
				try
				{
					if (!intent.getAction().equals(INTENT_ACTION_INSTALL_PACKAGE))
						return;

					int sessionId = intent.getExtras().
							getInt(PackageInstaller.EXTRA_SESSION_ID);
					// Broadcasts for other sessions are ignored, and the waiter stays blocked.
					if (sessionId != sessionID) 
					{
						return;
					}

					finished = true;
					result = intent.getExtras().getInt(PackageInstaller.EXTRA_STATUS);
					notifyAll();
				} 
				catch (Exception e)
				{ 
					// Any error reading the intent still wakes the waiter, with status 1, which
					// waitForResponse treats as a failure because it is not STATUS_SUCCESS.
					finished = true;
					result = 1;
					notifyAll();
				}
			}
		}

	}

}
