/*
 * Installs an APK file; PackageInstallerFactory picks the implementation by platform level.
 */
package com.raldanor.configmanager.agent;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public interface IPackageInstaller 
{
	void installPackage(File file) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, IOException;
}
