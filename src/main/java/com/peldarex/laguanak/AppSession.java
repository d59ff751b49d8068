/*
 * The private constructor leaves Holder.INSTANCE as the only instance, and the JVM builds it when
 * Holder is first used.
 */
package com.peldarex.laguanak;

/**
 * The session of the running process, created when AndromoApplication first reads
 * Holder.INSTANCE.
 */
public class AppSession
{
	private AppSession()
	{
	}

	static class Holder
	{
		static final AppSession INSTANCE = new AppSession();
	}
}
