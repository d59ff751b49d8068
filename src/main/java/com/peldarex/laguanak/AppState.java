/*
 * Holds a single flag object; the private constructor means Holder.INSTANCE is the only instance.
 */
package com.peldarex.laguanak;

/**
 * Process-wide state, created when AndromoApplication first reads Holder.INSTANCE.
 */
public class AppState
{
	// Set by AppInitializer.initialize().
	boolean initialized;

	private AppState()
	{
	}

	static class Holder
	{
		static final AppState INSTANCE = new AppState();
	}
}
