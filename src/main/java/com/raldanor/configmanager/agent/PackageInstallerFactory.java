/*
 * Picks the install mechanism by platform level: the session-based installer on Lollipop (API 21)
 * and later, otherwise PackageInstallerViaObserver.
 */
package com.raldanor.configmanager.agent;

import android.content.Context;
import android.os.Build;

public class PackageInstallerFactory 
{

	public static IPackageInstaller getPackageInstaller(Context context) throws NoSuchMethodException 
	{

		if (isCurrentPlatformLollipopOrHigher()) 
		{
			return new PackageInstallerViaSession(context);
		}
		else 
		{
			return new PackageInstallerViaObserver(context);
		}
	}

	private static boolean isCurrentPlatformLollipopOrHigher() 
	{
		return Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT;
	}

}
