package com.obsator.comparators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Comparator;

import org.junit.Test;

public class ComparatorsTest
{
	@Test
	public void nullsComeFirstAndValuesInTheirOrder()
	{
		Object[][] cases = {
			{ Comparators.generalComparator(), Integer.valueOf(9), Integer.valueOf(10) },
			{ Comparators.booleanComparator(), Boolean.FALSE, Boolean.TRUE },
			{ new StringComparator(), "B", "a" },
			{ Comparators.caseInsensitiveStringComparator(), "a", "B" },
			{ new DateComparator(), new java.util.Date(1L), new java.util.Date(2L) } };
		for (int i = 0; i < cases.length; i++)
		{
			Comparator comparator = (Comparator) cases[i][0];
			assertEquals(0, comparator.compare(null, null));
			assertTrue(comparator.compare(null, cases[i][1]) < 0);
			assertTrue(comparator.compare(cases[i][1], null) > 0);
			assertTrue(comparator.compare(cases[i][1], cases[i][2]) < 0);
			assertTrue(comparator.compare(cases[i][2], cases[i][1]) > 0);
		}
		assertEquals(0, Comparators.caseInsensitiveStringComparator().compare("a", "A"));
		// values of other classes are compared by their text
		assertTrue(Comparators.generalComparator().compare(Integer.valueOf(10), "9") < 0);
	}
}
