package com.obsator.util;

/**
 * A TextTokenizer whose tokens are integers.
 */
public class IntTokenizer extends TextTokenizer
{
	public IntTokenizer(String text, String delimiters)
	{
		super(text, delimiters);
	}

	/**
	 * @throws NumberFormatException if the next token is not an integer
	 */
	public int nextInt()
	{
		return Integer.parseInt(nextToken().trim());
	}
}
