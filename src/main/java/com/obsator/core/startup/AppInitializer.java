package com.obsator.core.startup;

/**
 * The library's start-up hook, called first by the constructors of its components.
 * The library needs no set-up of its own today, so the call does nothing; it stays
 * the one place where such set-up would go.
 */
public final class AppInitializer
{
	private AppInitializer()
	{
	}

	public static void initialize()
	{
	}
}
