/*
 * Installs an APK file by calling PackageManager's hidden installPackage through reflection. The
 * constructor looks up the observer interface and the method once. If either is absent it throws
 * NoSuchMethodException, so a missing method shows up at construction rather than at install time.
 * installPackage then only invokes the stored Method.
 */
package com.raldanor.configmanager.agent;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Installs through the hidden PackageManager.installPackage of the platforms below Lollipop.
 * No observer is passed, so the install finishes after this call returns.
 */
public class PackageInstallerViaObserver implements IPackageInstaller 
{

	/**
	 * Passed as the install flags, so an already installed package is replaced.
	 */
	private static final int INSTALL_REPLACE_EXISTING = 2;

	private final PackageManager pm;

	private final Method installMethod;

	public PackageInstallerViaObserver(Context context) throws NoSuchMethodException 
	{
		pm = context.getPackageManager();
		Class<?> observerClass;
		try 
		{
			observerClass = Class.forName("android.content.pm.IPackageInstallObserver");
		}
		catch (ClassNotFoundException e) 
		{
			// A missing class is reported with the same exception type as a missing method.
			throw new NoSuchMethodException(e.getMessage());
		}

		installMethod = pm.getClass().getMethod("installPackage", Uri.class, observerClass, Integer.TYPE, String.class);
	}

	@Override
	public void installPackage(File file) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException 
	{
		installMethod.invoke(pm, Uri.fromFile(file), null, INSTALL_REPLACE_EXISTING, null);
	}
}
