package com.obsator.filter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.swing.JTable;

import com.obsator.filter.tree.NodeTableFilter;
import com.obsator.table.AdvancedJTable;
import com.obsator.table.FilterListModel;
import com.obsator.table.ListTableModel;
import com.obsator.table.group.TableColumnFilter;

/**
 * An older jar of the library for the filter-state migration tests: the
 * compiled classes packed into a jar, and filter state saved with the classes
 * loaded from that jar alone.
 */
public class OldFilterState
{
	public static final int NAME = 0, AGE = 1, BORN = 2, CITY = 3;

	/** The names a table of people shows under the saved filters */
	public static final List FILTERED = Arrays.asList("Ann", "Gus");

	public static Date date(int year)
	{
		return new GregorianCalendar(year, 0, 1).getTime();
	}

	/** A table of people whose header filters from popups. */
	public static AdvancedJTable table()
	{
		AdvancedJTable table = new AdvancedJTable(new FilterListModel(new ListTableModel(new ArrayList(Arrays.asList(
			new Object[][] { { "Ann", 30, date(1990), "Paris" }, { "Bob", 40, date(1980), "Rome" },
				{ "Cid", 70, date(1985), "Oslo" }, { "Dan", 15, date(1999), "Rome" }, { "Eve", 35, date(1960), "Paris" },
				{ "Fay", 45, date(1988), "Lima" }, { "Gus", 50, date(1977), "Oslo" } })),
			new String[] { "Name", "Age", "Born", "City" })));
		FilterTableHeader header = new FilterTableHeader(table.getColumnModel());
		table.setTableHeader(header);
		new PopupFilterHeaderModel().setTableHeader(header);
		return table;
	}

	public static PopupFilterHeaderModel model(JTable table)
	{
		return (PopupFilterHeaderModel) ((FilterTableHeader) table.getTableHeader()).filterModel;
	}

	public static List names(JTable table)
	{
		List names = new ArrayList();
		for (int row = 0; row < table.getRowCount(); row++)
			names.add(table.getValueAt(row, NAME));
		return names;
	}

	private static TableFilter age(int comparison, int age)
	{
		IntegerFilter filter = new IntegerFilter();
		filter.setComparison(comparison);
		filter.setFilterPattern(age);
		return new TableFilter(filter);
	}

	/** Filters a table of people, each filter dropping other rows, and saves the state. */
	public static byte[] save() throws IOException
	{
		return save(false);
	}

	/** Keeps the rows of a table of people without a city, a kind the converters do not know, and saves the state. */
	public static byte[] saveBlanks() throws IOException
	{
		return save(true);
	}

	/**
	 * Saves the filters of a tree table in the order the tree state is read: its
	 * filter, its hidden filters and its filtered-out headers.
	 */
	public static byte[] saveTree() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(new AndTableFilter(new TableFilter[] { new NodeTableFilter(new Object[] { "Paris", "Rome" }),
			age(3, 20) }));
		out.writeObject(new HashMap(Collections.singletonMap("Oslo", new NodeTableFilter(new Object[] { "Cid" }))));
		out.writeObject(new HashMap(Collections.singletonMap(1, new TableColumnFilter(new Object[] { 0, 2 }, 1))));
		out.close();
		return bytes.toByteArray();
	}

	private static byte[] save(boolean blanks) throws IOException
	{
		PopupFilterHeaderModel model = model(table());
		if (blanks) {
			model.installBlanks(CITY);
		}
		else {
			StringFilter ann = new StringFilter();
			ann.setFilterPattern("ann");
			ann.setCaseSensitive(false);
			model.installFilter(new OrTableFilter(new TableFilter[] { new TableFilter(ann),
				new NotTableFilter(new ValuesTableFilter(new Object[] { "Ann", "Bob" }, new StringFilter())) }), "", null, NAME);
			model.installFilter(new AndTableFilter(new TableFilter[] { age(3, 20), age(1, 60) }), 20, 60, AGE);
			DateFilter born = new DateFilter();
			born.setComparison(4);
			born.setDate(date(1975));
			born.getDateComparator().setIgnoreTime(true);
			model.installFilter(new TableFilter(born), date(1975), date(1975), BORN);
			model.installFilter(new ValuesTableFilter(new Object[] { "Paris", "Rome", "Oslo" }, new StringFilter()), "Paris",
				null, CITY);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		model.saveFilterState(out);
		out.close();
		return bytes.toByteArray();
	}

	/**
	 * Packs the compiled classes and test classes into a jar, with the
	 * library's version class or without it.
	 */
	public static String jar(boolean marker) throws IOException
	{
		File jar = File.createTempFile("old", ".jar");
		jar.deleteOnExit();
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		for (Iterator roots = Arrays.asList(FilterHeaderModel.class, OldFilterState.class).iterator(); roots.hasNext();) {
			Path root = Paths.get(((Class) roots.next()).getProtectionDomain().getCodeSource().getLocation().getPath());
			try (Stream<Path> files = Files.walk(root)) {
				for (Iterator it = files.filter(Files::isRegularFile).iterator(); it.hasNext();) {
					Path file = (Path) it.next();
					String name = root.relativize(file).toString().replace(File.separatorChar, '/');
					if (marker || !name.startsWith("com/obsator/version/")) {
						out.putNextEntry(new JarEntry(name));
						out.write(Files.readAllBytes(file));
					}
				}
			}
		}
		out.close();
		return jar.getPath();
	}

	/**
	 * The state saved by a method of this class as loaded from the jar alone.
	 */
	public static InputStream saved(String jar, String method) throws Exception
	{
		URLClassLoader old = new URLClassLoader(new URL[] { new File(jar).toURI().toURL() }, ClassLoader
			.getSystemClassLoader().getParent());
		return new ByteArrayInputStream((byte[]) old.loadClass(OldFilterState.class.getName())
			.getMethod(method).invoke(null));
	}
}
