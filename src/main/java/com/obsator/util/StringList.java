/*
 * Collects strings in the order they are added and hands them back as a String array.
 */
package com.obsator.util;

import java.util.ArrayList;

/**
 * A growable list of strings.
 */
public class StringList
{
	private final ArrayList list = new ArrayList();

	public void add(String s)
	{
		list.add(s);
	}

	public String[] toArray()
	{
		return (String[]) list.toArray(new String[list.size()]);
	}
}
