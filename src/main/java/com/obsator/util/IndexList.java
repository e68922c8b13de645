package com.obsator.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A growable list of ints.
 */
public class IndexList implements Serializable
{
	private int[] values;
	private int size;

	/**
	 * Creates an empty list with room for capacity values.
	 */
	public IndexList(int capacity)
	{
		values = new int[capacity];
	}

	public void add(int value)
	{
		if (size == values.length)
			values = Arrays.copyOf(values, size * 2 + 1);
		values[size++] = value;
	}

	public void addAll(int[] values)
	{
		for (int i = 0; i < values.length; i++)
			add(values[i]);
	}

	public void clear()
	{
		size = 0;
	}

	/**
	 * Returns the position of the first occurrence of value, or -1.
	 */
	public int indexOf(int value)
	{
		for (int i = 0; i < size; i++)
			if (values[i] == value)
				return i;
		return -1;
	}

	/**
	 * Removes the first occurrence of value (a value, not a position).
	 */
	public void remove(int value)
	{
		int i = indexOf(value);
		if (i >= 0)
			System.arraycopy(values, i + 1, values, i, --size - i);
	}

	public int[] toArray()
	{
		return Arrays.copyOf(values, size);
	}
}
