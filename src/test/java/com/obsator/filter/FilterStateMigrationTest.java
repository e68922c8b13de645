/*
 * Checks that filter state written by classes loaded from a separate jar can be read by the
 * current filter classes. The jar is built once for the whole class. Each test calls saved, which
 * runs an OldFilterState save method inside the jar's class loader and returns the bytes it wrote.
 * The bytes go either straight onto a table through FilterStateLoader, or through
 * FilterStateConverter into a PopupFilterHeaderModel.
 */
package com.obsator.filter;

import static com.obsator.filter.OldFilterState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;

import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Filter state saved by an older jar of the library, loaded into the current
 * filter classes.
 */
public class FilterStateMigrationTest
{
	/**
	 * Path of the temporary jar, shared by every test in the class.
	 */
	private static String jar;

	@BeforeClass
	public static void makeJar() throws Exception
	{
		// true packs the com/obsator/version classes as well; the last assertion in the class uses
		// jar(false), which leaves them out.
		jar = jar(true);
	}

	@Test
	public void loaderFiltersTheTableAsSaved() throws Exception
	{
		JTable table = table();
		new FilterStateLoader().loadPopupFilters(new ObjectInputStream(saved(jar, "save")), jar, table);
		assertEquals(FILTERED, names(table));
	}

	@Test
	public void convertedStateLoadsIntoTheHeaderModel() throws Exception
	{
		// A null converter means only the kinds the converter already handles can be converted.
		InputStream state = new FilterStateConverter().convertFilterState(saved(jar, "save"), jar, null);
		JTable table = table();
		model(table).loadFilterState(new ObjectInputStream(state));
		assertEquals(FILTERED, names(table));
		// These list values are the ones save passed to installFilter: 20 for age, 1975 for born
		// and "Paris" for city.
		assertEquals(20, model(table).getListValue(AGE));
		assertEquals(date(1975), model(table).getListValue(BORN));
		assertEquals("Paris", model(table).getListValue(CITY));
	}

	@Test
	public void unknownFilterKindGoesToTheConverter() throws Exception
	{
		FilterConverter converter = new FilterConverter() {
			public Filter convertFilter(Object filter, ClassLoader classLoader) {
				// The object handed over must be an instance loaded by the jar's loader, not a
				// current class.
				assertSame(classLoader, filter.getClass().getClassLoader());
				return new BlankFilter();
			}

			public TableFilter convertTableFilter(Object tableFilter, ClassLoader classLoader) {
				return null;
			}
		};
		JTable table = table();
		model(table).loadFilterState(new ObjectInputStream(new FilterStateConverter().convertFilterState(saved(jar, "saveBlanks"), jar,
			converter)));
		assertTrue(model(table).getTableFilter(CITY).getFilter() instanceof BlankFilter);
		try {
			// Without a converter, the old BlankFilter has no mapping, so conversion must throw;
			// the message prefix names the class it could not convert.
			new FilterStateConverter().convertFilterState(saved(jar, "saveBlanks"), jar, null);
			fail();
		}
		catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("do not know how to convert com.obsator.filter.BlankFilter"));
		}
		// State read from a jar without the version classes converts to null rather than a stream.
		assertNull(new FilterStateConverter().convertFilterState(saved(jar, "save"), jar(false), null));
	}
}
