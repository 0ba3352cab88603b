/*
 * Installs and uninstalls Android packages. Installing checks that the file exists and hands it to
 * the installer that PackageInstallerFactory picks for the platform level. Uninstalling calls the
 * PackageManager deletePackage method, which the constructor finds by reflection. It then blocks
 * the calling thread until the shared delete observer reports back, and throws if the return code
 * is not DELETE_SUCCEEDED.
 */
package com.raldanor.configmanager.agent;

import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ApplicationManager 
{

	public static final int DELETE_SUCCEEDED = 1;

	public static final int DELETE_FAILED_INTERNAL_ERROR = -1;

	public static final int DELETE_FAILED_DEVICE_POLICY_MANAGER = -2;

	private Method uninstallMethod;
	
	private PackageManager pm;
	
	private final PackageDeleteObserver observerDelete = new PackageDeleteObserver();

	private final IPackageInstaller packageInstaller;

	public ApplicationManager(Context context) throws SecurityException, NoSuchMethodException 
	{
		this.pm = context.getPackageManager();
		this.packageInstaller = PackageInstallerFactory.getPackageInstaller(context);

		Class<?>[] packageDeleteArgs = new Class<?>[] {String.class, IPackageDeleteObserver.class, Integer.TYPE};

		// getMethod looks on the runtime PackageManager class for a public deletePackage(String,
		// IPackageDeleteObserver, int); if there is none, the constructor fails with
		// NoSuchMethodException.
		uninstallMethod = pm.getClass().getMethod("deletePackage", packageDeleteArgs);
	}
	
	public void installPackage(File file) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, IOException 
	{

		if (!file.exists()) 
		{
			throw new IllegalArgumentException();
		}

		packageInstaller.installPackage(file);
	}

	public void uninstallPackage(String pkgName) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException 
	{
		// One observer is reused for every uninstall, so finished must be cleared before invoke; a
		// callback that arrives during the call then stays recorded instead of being overwritten.
		observerDelete.finished = false;
		uninstallMethod.invoke(pm, pkgName, observerDelete, 0);

		synchronized (observerDelete)
		{
			// Looping on the flag covers spurious wakeups; an interrupt is ignored and waiting
			// continues.
			while (!observerDelete.finished) 
			{
				try 
				{
					observerDelete.wait();
				}
				catch (InterruptedException e) 
				{
				}
			}
		}

		if (! observerDelete.result) 
		{
			throw new RuntimeException("Failed to uninstall package");
		}
	}

	class PackageDeleteObserver extends IPackageDeleteObserver.Stub 
	{
		boolean finished;
		boolean result;

		@Override
		public void packageDeleted(String packageName, int returnCode) 
		{
			synchronized (this) 
			{
				finished = true;
				result = (returnCode == ApplicationManager.DELETE_SUCCEEDED );
				notifyAll();
			}
		}

	}

}
