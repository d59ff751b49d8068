package com.peldarex.laguanak;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication
{
	private a sharedInstance;

	private static Context appContext;
	private static Resources resources;

	// The application context, for code that has no context of its own
	static Context getAppContext()
	{
		return appContext;
	}

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		// This must run in attachBaseContext, before any class from a secondary dex file is
		// loaded.
		MultiDex.install(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		sharedInstance = a.a;

		// Store globals.
		resources = getResources();
		// These static copies live as long as the process; Application.onCreate runs before any
		// activity.
		appContext = getApplicationContext();

		// Initialize; reading the holders forces the singletons to be created.
		AppState appState = AppState.Holder.INSTANCE;
		// Runs after AppState exists and before AppSession is first read.
		AppInitializer.initialize();
		AppSession appSession = AppSession.Holder.INSTANCE;
	}
}
