package com.obsator.util;

import java.util.StringTokenizer;

/**
 * Splits a text into tokens at any of the delimiter characters; empty tokens are skipped. The
 * same tokenizer can start again on a new text.
 */
public class TextTokenizer
{
	private final String delimiters;
	private StringTokenizer tokenizer;

	public TextTokenizer(String text, String delimiters)
	{
		this.delimiters = delimiters;
		setText(text);
	}

	/**
	 * Starts again at the first token of text.
	 */
	public void setText(String text)
	{
		tokenizer = new StringTokenizer(text, delimiters);
	}

	/**
	 * The number of tokens still to come.
	 */
	public int countTokens()
	{
		return tokenizer.countTokens();
	}

	public boolean hasMoreTokens()
	{
		return tokenizer.hasMoreTokens();
	}

	public String nextToken()
	{
		return tokenizer.nextToken();
	}
}
