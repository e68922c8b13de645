package com.obsator.util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A growable list of ints.
 */
public class IndexList implements Serializable
{
	private int[] values;
	private int size;

	public IndexList()
	{
		this(10);
	}

	/**
	 * Creates an empty list with room for capacity values.
	 */
	public IndexList(int capacity)
	{
		values = new int[capacity];
	}

	/**
	 * A list holding the values, in their order.
	 */
	public static IndexList fromArray(int[] values)
	{
		IndexList list = new IndexList(values.length);
		list.addAll(values);
		return list;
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

	/**
	 * The value at position index, or -1 past the end.
	 */
	public int get(int index)
	{
		return index < size ? values[index] : -1;
	}

	public int size()
	{
		return size;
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

	/**
	 * The positions of the values in ascending order of value; equal values keep their order.
	 * For the values {30, 10, 20} it is {1, 2, 0}.
	 */
	public int[] getSortedOrder()
	{
		Integer[] order = new Integer[size];
		for (int i = 0; i < size; i++)
			order[i] = Integer.valueOf(i);
		Arrays.sort(order, new Comparator()
		{
			public int compare(Object a, Object b)
			{
				return Integer.compare(values[((Integer) a).intValue()], values[((Integer) b).intValue()]);
			}
		});
		int[] positions = new int[size];
		for (int i = 0; i < size; i++)
			positions[i] = order[i].intValue();
		return positions;
	}
}
