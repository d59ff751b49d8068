/*
 * Sets the initialized flag on the single AppState instance.
 */
package com.peldarex.laguanak;

/**
 * Start-up step that AndromoApplication runs after AppState exists.
 */
final class AppInitializer
{
	static void initialize()
	{
		AppState.Holder.INSTANCE.initialized = true;
	}
}
