package com.obsator.error;

/**
 * Reports exceptions that the library catches and recovers from, on the standard error stream.
 */
public final class ErrorHandler
{
	private ErrorHandler()
	{
	}

	public static void handle(Exception e)
	{
		report(e, 1);
	}

	/**
	 * @param level how much the failure matters to the user: 1 for a fallback that was taken,
	 *            higher for an action that could not be done
	 */
	public static void report(Exception e, int level)
	{
		System.err.println("com.obsator [" + level + "]: " + e);
	}
}
