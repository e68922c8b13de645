package com.obsator.util;

/**
 * Number helpers for text that the user or a saved state gives.
 */
public final class NumberUtils
{
	private NumberUtils()
	{
	}

	/**
	 * The integer written in s, or -1 when s is empty or not an integer.
	 */
	public static int parseStringToInt(String s)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	public static boolean isOdd(int n)
	{
		return n % 2 != 0;
	}
}
