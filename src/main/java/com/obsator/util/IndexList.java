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

	/**
	 * Adds value unless the list holds it already.
	 */
	public void addUnique(int value)
	{
		if (indexOf(value) < 0)
			add(value);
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

	/**
	 * @throws IndexOutOfBoundsException if index is not below the size
	 */
	public void set(int index, int value)
	{
		if (index >= size)
			throw new IndexOutOfBoundsException(index + " >= " + size);
		values[index] = value;
	}

	/**
	 * Inserts value at position index, moving the later values back one place.
	 */
	public void insert(int index, int value)
	{
		add(value);
		System.arraycopy(values, index, values, index + 1, size - 1 - index);
		values[index] = value;
	}

	/**
	 * Removes the value at position index (a position, not a value).
	 */
	public void removeElement(int index)
	{
		System.arraycopy(values, index + 1, values, index, --size - index);
	}

	/**
	 * Cuts the list to size values, or lengthens it with -1s.
	 */
	public void setSize(int size)
	{
		if (size > values.length)
			values = Arrays.copyOf(values, size);
		if (size > this.size)
			Arrays.fill(values, this.size, size, -1);
		this.size = size;
	}

	public void copyInto(int[] array)
	{
		System.arraycopy(values, 0, array, 0, size);
	}

	/**
	 * The list whose value at v is the position of v in this list, -1 where v is not in it.
	 * For the values {2, 0} it is {1, -1, 0}.
	 */
	public IndexList inverse()
	{
		return inverseOf(toArray());
	}

	/**
	 * The inverse of the values; see inverse(). Negative values are left out.
	 */
	public static IndexList inverseOf(int[] values)
	{
		IndexList inverse = new IndexList(values.length);
		for (int i = 0; i < values.length; i++)
		{
			if (values[i] >= inverse.size)
				inverse.setSize(values[i] + 1);
			if (values[i] >= 0)
				inverse.values[values[i]] = i;
		}
		return inverse;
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

	/**
	 * A list that set lengthens, with -1s, to reach the index.
	 */
	public static class Growable extends IndexList
	{
		public void set(int index, int value)
		{
			if (index >= size())
				setSize(index + 1);
			super.set(index, value);
		}
	}
}
