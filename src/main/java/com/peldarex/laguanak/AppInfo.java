/*
 * Gives the installed app's version name by asking the package manager about this context's own
 * package, with flags 0.
 */
package com.peldarex.laguanak;

import android.content.Context;
import android.content.pm.PackageManager;

final class AppInfo
{
	// The manifest's versionName, or "" when the package info cannot be read.
	static String getVersionName(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return "";
		}
	}
}
