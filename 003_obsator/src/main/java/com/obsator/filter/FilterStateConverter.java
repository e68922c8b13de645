/*
 * Turns a serialized list of table header entries, written with an older table library whose
 * classes come from a given jar, into the same list built from the current com.obsator.filter
 * classes. convertFilterState opens a JarClassLoader on the jar and probes which package the
 * library uses. It then hands the loader and package name to convertHeaders, which deserializes
 * the list through LoaderObjectInputStream so that its classes resolve to the jar's copies. Each
 * old entry's fields are read by reflection, and its filters are rebuilt by readTableFilter, which
 * recurses into itself and calls readFilter for plain filters. The new list is serialized to
 * memory and returned as a fresh stream, and filter classes not handled here go to the caller's
 * FilterConverter.
 */
package com.obsator.filter;

import com.obsator.swingutil.SwingReflectionUtil;
import com.obsator.core.startup.AppInitializer;
import com.obsator.filter.tree.NodeTableFilter;
import com.obsator.table.group.TableColumnFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.jar.JarFile;

/**
 * Helps converting serialized filter state written with the com.sciapp or com.obsator
 * table library of a given jar into the current com.obsator.filter classes.
 */
class FilterStateConverter {

	/**
	 * Class objects looked up by name once and kept for later calls: the loader class gives
	 * JarClassLoader its parent, and Integer and Boolean tell the int and boolean fields of a
	 * header entry apart.
	 */
	static Class jarLoaderClass, integerClass, booleanClass;

	public FilterStateConverter() {
		AppInitializer.initialize();
	}

	/**
	 * Returns null when the jar holds neither library's version class. Otherwise all of in is read
	 * and closed, and the result is an in-memory stream holding one serialized List of
	 * FilterHeaderModel.HeaderEntry; a null converter works only while the stream holds no filter
	 * class that needs it.
	 */
	public InputStream convertFilterState(InputStream in, String jarFilterLibFileName, FilterConverter filterStateConverter) throws Exception {
		ClassLoader cl = new JarClassLoader(jarFilterLibFileName);
		// check which lib is in use (sciapp/obsator)
		String libName;
		try {
			// JarClassLoader reads names under com.sciapp and com.obsator only from the jar, so
			// this probe tells which library the jar holds, not which one is running.
			cl.loadClass("com.sciapp.version.TableLibVersion");
			libName = "sciapp";
		} catch (ClassNotFoundException c) {
			try {
				cl.loadClass("com.obsator.version.TableLibVersion");
				libName = "obsator";
			} catch (ClassNotFoundException e) {
				return null;
			}
		}
		// read and convert the stream
		return convertHeaders(cl, libName, in, filterStateConverter);
	}

	private InputStream convertHeaders(ClassLoader cl, String libName, InputStream in, FilterConverter filterStateConverter) throws Exception {
		// Classes named in the stream resolve through the jar loader, so the objects read are
		// instances of the old library's classes rather than the current ones of the same name;
		// closing the object stream also closes in.
		ObjectInputStream objIn = new LoaderObjectInputStream(in, cl);
        List headerIn = (List)objIn.readObject();
        objIn.close();
        List headerOut = new ArrayList();
        for (int i = 0; i < headerIn.size(); i++) {
			Object headerNode = headerIn.get(i);
			Field[] headerNodeFields = headerNode.getClass().getDeclaredFields();
			for(int j = 0; j < headerNodeFields.length; j++) {
				Field headerNodeField = headerNodeFields[j];
				// Every field is opened first so that the next loop can read it whatever its
				// declared access.
				headerNodeField.setAccessible(true);
			}
			int modelIndex = -1;
			TableFilter tableFilter = null;
			Object lastColumnState = null, firstColumnState = null;
			boolean lastOrdered = false;
			boolean first = true;
			// the entry's fields are told apart by the type of their values; a state may be any
			// value, so the index and the flag are read from primitive fields only
			for(int j = 0; j < headerNodeFields.length; j++) {
				Field headerNodeField = headerNodeFields[j];	
				Object o = headerNodeField.get(headerNode);
				// Field.get returns a primitive field's value boxed, so an int field shows up as
				// an Integer; the primitive check keeps a field declared as Integer or Object,
				// which could hold a state, out of this branch. For example, an int field holding
				// 3 sets modelIndex to 3.
				if (o != null && headerNodeField.getType().isPrimitive() && o.getClass().equals(integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass)) modelIndex = ((Integer)o).intValue();
				else if (o != null && cl.loadClass("com." + libName + ".filter." + "TableFilter").isAssignableFrom(o.getClass())) tableFilter = readTableFilter(o, libName, filterStateConverter, cl);
				else if (o != null && headerNodeField.getType().isPrimitive() && o.getClass().equals(booleanClass == null ? (booleanClass = classForName("java.lang.Boolean")) : booleanClass)) lastOrdered = ((Boolean)o).booleanValue();
				else {
					// Fields that match none of the branches, including any field whose value is
					// null, are taken as column states: the first one met becomes the first state
					// and each later one replaces the last state, so with three such fields the
					// third ends up as the last state.
					if (first) {
						firstColumnState = o;
						first = false;
					} else {
						lastColumnState = o;
					}
				}
			}
			// Anything not found keeps its default: model index -1, no filter, no states and
			// lastOrdered false.
			FilterHeaderModel.HeaderEntry entryOut = new FilterHeaderModel.HeaderEntry(modelIndex);
			entryOut.setLastColumnState(lastColumnState);
			entryOut.setFirstColumnState(firstColumnState);
			entryOut.setLastOrdered(lastOrdered);
			entryOut.setTableFilter(tableFilter);
			headerOut.add(entryOut);
		}
        ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
        // The new list holds only current classes, so a plain ObjectOutputStream writes it with no
        // special class resolution.
        ObjectOutputStream objOut = new ObjectOutputStream(arrayOut);
        objOut.writeObject(headerOut);
        objOut.close();
		return new ByteArrayInputStream(arrayOut.toByteArray());
	}

	/**
	 * Reached from readFilter for filter classes it does not match; the caller's converter gets
	 * the old object and the jar loader, and without a converter the whole conversion stops with
	 * an exception.
	 */
	private Filter convertFilterObject(Object filterIn, FilterConverter filterStateConverter, ClassLoader cl) throws Exception {
		// unknown filter object, call user supplied converter
		if (filterStateConverter == null) {
			throw new Exception("do not know how to convert " + filterIn + ".");
		} else {
			return filterStateConverter.convertFilter(filterIn, cl);
		}
	}

	/**
	 * Counterpart of convertFilterObject for table filters; a null result is dropped when it is a
	 * child of an And or Or filter and stored as it is elsewhere.
	 */
	private TableFilter convertTableFilterObject(Object filterIn, FilterConverter filterStateConverter, ClassLoader cl) throws Exception {
		// unknown filter object, call user supplied converter
		if (filterStateConverter == null) {
			throw new Exception("do not know how to convert " + filterIn + ".");
		} else {
			return filterStateConverter.convertTableFilter(filterIn, cl);
		}
	}

	/**
	 * Rebuilds one plain filter by reading its settings through the old class's getters and
	 * setting them on a new current filter of the same kind. Classes are matched by name because
	 * old and current classes are different Class objects even when their names agree.
	 */
	private Filter readFilter(Object filterIn, String libName, FilterConverter filterStateConverter, ClassLoader cl) throws Exception {
		// no filter
		if (filterIn == null) return null;
		
		Class cIn = filterIn.getClass();
		String filterClass = cIn.getName();

        Filter out;
		
		if (filterClass.endsWith("com." + libName + ".filter." + "StringFilter")) {
			Class superClass = filterIn.getClass().getSuperclass();
			// getDeclaredMethod finds only methods declared by that exact class, so each getter is
			// looked up where the old hierarchy declares it: acceptNull and the pattern on the
			// direct superclass, mode and the flags on StringFilter itself. invoke returns
			// primitives boxed, hence the casts.
			boolean acceptNull = ((Boolean)superClass.getDeclaredMethod("getAcceptNull", (Class[])null).invoke(filterIn, (Object[])null)).booleanValue();
			Object filterPattern = superClass.getDeclaredMethod("getFilterPattern", (Class[])null).invoke(filterIn, (Object[])null);
			int mode = ((Integer)cIn.getDeclaredMethod("getMode", (Class[])null).invoke(filterIn, (Object[])null)).intValue();
			boolean caseSensitive = ((Boolean)cIn.getDeclaredMethod("isCaseSensitive", (Class[])null).invoke(filterIn, (Object[])null)).booleanValue();
			boolean negate = ((Boolean)cIn.getDeclaredMethod("isNegate", (Class[])null).invoke(filterIn, (Object[])null)).booleanValue();
			StringFilter filterOut = new StringFilter();
			filterOut.setAcceptNull(acceptNull);
			filterOut.setFilterPattern(filterPattern);
			filterOut.setMode(mode);
			filterOut.setCaseSensitive(caseSensitive);
			filterOut.setNegate(negate);
            out = filterOut;
		} 
		// block filter
		else if (filterClass.equals("com." + libName + ".filter." + "BlockFilter")) {
            out = new BlockFilter();
		} 
		// pass filter
		else if (filterClass.equals("com." + libName + ".filter." + "PassFilter")) {
            out = new PassFilter();
		} 
		// boolean filter
		else if (filterClass.equals("com." + libName + ".filter." + "BooleanFilter")) {
			Class superClass = filterIn.getClass().getSuperclass();
			boolean acceptNull = ((Boolean)superClass.getDeclaredMethod("getAcceptNull", (Class[])null).invoke(filterIn, (Object[])null)).booleanValue();
			Object filterPattern = superClass.getDeclaredMethod("getFilterPattern", (Class[])null).invoke(filterIn, (Object[])null);
			BooleanFilter filterOut = new BooleanFilter();
			filterOut.setAcceptNull(acceptNull);
			filterOut.setFilterPattern(filterPattern);
            out = filterOut;
		} 
		// date filter
		else if (filterClass.equals("com." + libName + ".filter." + "DateFilter")) {
			// One level deeper than StringFilter: acceptNull and the pattern sit on the
			// grandparent, the comparison on the parent. ignoreTime is read from the superclass of
			// the old comparator's class and copied onto the comparator the new DateFilter already
			// holds.
			Class superClass1 = filterIn.getClass().getSuperclass().getSuperclass();
			Class superClass2 = filterIn.getClass().getSuperclass();
			boolean acceptNull = ((Boolean)superClass1.getDeclaredMethod("getAcceptNull", (Class[])null).invoke(filterIn, (Object[])null)).booleanValue();
			Object filterPattern = superClass1.getDeclaredMethod("getFilterPattern", (Class[])null).invoke(filterIn, (Object[])null);
			int comparison = ((Integer)superClass2.getDeclaredMethod("getComparison", (Class[])null).invoke(filterIn, (Object[])null)).intValue();
			Object dateComparator = cIn.getDeclaredMethod("getDateComparator", (Class[])null).invoke(filterIn, (Object[])null);
			boolean ignoreTime = ((Boolean)dateComparator.getClass().getSuperclass().getDeclaredMethod("getIgnoreTime", (Class[])null).invoke(dateComparator, (Object[])null)).booleanValue();
			DateFilter filterOut = new DateFilter();
			filterOut.setAcceptNull(acceptNull);
			filterOut.setComparison(comparison);
			filterOut.setFilterPattern(filterPattern);
			filterOut.getDateComparator().setIgnoreTime(ignoreTime);
            out = filterOut;
		} 
		// number filters
		else if (cIn.getSuperclass().getName().equals("com." + libName + ".filter." + "NumberFilter")) {
			Class superClass1 = filterIn.getClass().getSuperclass().getSuperclass().getSuperclass();
			Class superClass2 = filterIn.getClass().getSuperclass().getSuperclass();
			boolean acceptNull = ((Boolean)superClass1.getDeclaredMethod("getAcceptNull", (Class[])null).invoke(filterIn, (Object[])null)).booleanValue();
			Object filterPattern = superClass1.getDeclaredMethod("getFilterPattern", (Class[])null).invoke(filterIn, (Object[])null);
			int comparison = ((Integer)superClass2.getDeclaredMethod("getComparison", (Class[])null).invoke(filterIn, (Object[])null)).intValue();
			NumberFilter filterOut;
			// integer filter
			if (filterClass.equals("com." + libName + ".filter." + "IntegerFilter")) {
				filterOut = new IntegerFilter();
			}
			// double filter
			else if (filterClass.endsWith("com." + libName + ".filter." + "DoubleFilter")) {
				filterOut = new DoubleFilter();
			}
			// float filter
			else if (filterClass.endsWith("com." + libName + ".filter." + "FloatFilter")) {
				filterOut = new FloatFilter();
			}
			// long filter
			else if (filterClass.endsWith("com." + libName + ".filter." + "LongFilter")) {
				filterOut = new LongFilter();
			} else return convertFilterObject(filterIn, filterStateConverter, cl);

            filterOut.setFilterPattern(filterPattern);
			filterOut.setComparison(comparison);
			filterOut.setAcceptNull(acceptNull);
            out = filterOut;
		} else {
            out = convertFilterObject(filterIn, filterStateConverter, cl);
		}
        
        return out;
	}


	/**
	 * Rebuilds one table filter: And, Or and Not filters recurse into the table filters they wrap,
	 * and TableFilter and ValuesTableFilter call readFilter for the plain filter they hold.
	 */
	private TableFilter readTableFilter(Object filterIn, String libName, FilterConverter filterStateConverter, ClassLoader cl) throws Exception {
		Class cIn = filterIn.getClass();
		String filterClass = cIn.getName();

        TableFilter out;

		// TableFilter
		if (filterClass.equals("com." + libName + ".filter." + "TableFilter")) {
			int column = ((Integer)cIn.getDeclaredMethod("getColumn", (Class[])null).invoke(filterIn, (Object[])null)).intValue();
            Object objIn = cIn.getDeclaredMethod("getFilter", (Class[])null).invoke(filterIn, (Object[])null);
            try {
            	// A TableFilter without a filter is rebuilt without one.
            	Filter filter = objIn == null ? null : readFilter(objIn, libName, filterStateConverter, cl);
    			TableFilter filterOut = new TableFilter(filter, column);
                out = filterOut;
            } catch(Exception e) {
            	throw e;
            }
		} 
		// AndTableFilter
		else if (filterClass.endsWith("com." + libName + ".filter." + "AndTableFilter")) {
			// For And and Or alike, the column getter sits two classes up and getTableFilters one
			// class up. Children that convert to null are left out, so an And of three children,
			// one of which converts to null, becomes an And of two.
			int column = ((Integer)cIn.getSuperclass().getSuperclass().getDeclaredMethod("getColumn", (Class[])null).invoke(filterIn, (Object[])null)).intValue();
			Object[] tableFiltersIn = (Object[])cIn.getSuperclass().getDeclaredMethod("getTableFilters", (Class[])null).invoke(filterIn, (Object[])null);
			List tableFiltersOutList = new ArrayList();
			for (int i = 0; i < tableFiltersIn.length; i++) {
				Object objIn = tableFiltersIn[i];
				TableFilter filter = readTableFilter(objIn, libName, filterStateConverter, cl);
				if (filter != null) tableFiltersOutList.add(filter);
			}
			TableFilter[] tableFiltersOut = new TableFilter[tableFiltersOutList.size()];
			tableFiltersOutList.toArray(tableFiltersOut);
			AndTableFilter filterOut = new AndTableFilter(tableFiltersOut);
			filterOut.setColumn(column);
            out = filterOut;
		} 
		// OrTableFilter
		else if (filterClass.endsWith("com." + libName + ".filter." + "OrTableFilter")) {
			int column = ((Integer)cIn.getSuperclass().getSuperclass().getDeclaredMethod("getColumn", (Class[])null).invoke(filterIn, (Object[])null)).intValue();
			Object[] tableFiltersIn = (Object[])cIn.getSuperclass().getDeclaredMethod("getTableFilters", (Class[])null).invoke(filterIn, (Object[])null);
			List tableFiltersOutList = new ArrayList();
			for (int i = 0; i < tableFiltersIn.length; i++) {
				Object objIn = tableFiltersIn[i];
				TableFilter filter = readTableFilter(objIn, libName, filterStateConverter, cl);
				if (filter != null) tableFiltersOutList.add(filter);
			}
			TableFilter[] tableFiltersOut = new TableFilter[tableFiltersOutList.size()];
			tableFiltersOutList.toArray(tableFiltersOut);
			OrTableFilter filterOut = new OrTableFilter(tableFiltersOut);
			filterOut.setColumn(column);
            out = filterOut;
		} 
		// ListTableFilter
		else if (filterClass.endsWith("com." + libName + ".filter." + "ListTableFilter")) {
			// The column comes from the direct superclass, and the accepted indexes are handed
			// over as the array the old getter returns.
			int column = ((Integer)cIn.getSuperclass().getDeclaredMethod("getColumn", (Class[])null).invoke(filterIn, (Object[])null)).intValue();
			int[] acceptedIndexes = (int[])cIn.getDeclaredMethod("getAcceptedIndexes", (Class[])null).invoke(filterIn, (Object[])null);
			ListTableFilter filterOut = new ListTableFilter(acceptedIndexes);
			filterOut.setColumn(column);
            out = filterOut;
		} 
		// NodeTableFilter
		else if (filterClass.endsWith("com." + libName + ".filter.tree." + "NodeTableFilter")) {
			int column = ((Integer)cIn.getSuperclass().getDeclaredMethod("getColumn", (Class[])null).invoke(filterIn, (Object[])null)).intValue();
			// The node objects go to the new filter as they came out of the old stream.
			Object[] nodes = (Object[])cIn.getDeclaredMethod("getNodes", (Class[])null).invoke(filterIn, (Object[])null);
			NodeTableFilter filterOut = new NodeTableFilter(nodes);
			filterOut.setColumn(column);
            out = filterOut;
		} 
		// NotTableFilter
		else if (filterClass.endsWith("com." + libName + ".filter." + "NotTableFilter")) {
			int column = ((Integer)cIn.getSuperclass().getDeclaredMethod("getColumn", (Class[])null).invoke(filterIn, (Object[])null)).intValue();
			Object tableFilterIn = cIn.getDeclaredMethod("getTableFilter", (Class[])null).invoke(filterIn, (Object[])null);
			// The wrapped filter goes through the same conversion, so a Not around an And is
			// rebuilt to any depth.
			TableFilter tableFilter = readTableFilter(tableFilterIn, libName, filterStateConverter, cl);
			NotTableFilter filterOut = new NotTableFilter(tableFilter);
			filterOut.setColumn(column);
            out = filterOut;
		} 
		// ValuesTableFilter
		else if (filterClass.endsWith("com." + libName + ".filter." + "ValuesTableFilter")) {
			int column = ((Integer)cIn.getSuperclass().getDeclaredMethod("getColumn", (Class[])null).invoke(filterIn, (Object[])null)).intValue();
			Object filterObj = cIn.getSuperclass().getDeclaredMethod("getFilter", (Class[])null).invoke(filterIn, (Object[])null);
			Filter filter = filterObj == null ? null : readFilter(filterObj, libName, filterStateConverter, cl);
			Object[] values = (Object[])cIn.getDeclaredMethod("getValues", (Class[])null).invoke(filterIn, (Object[])null);
			TableFilter filterOut = new ValuesTableFilter(values, filter, column);
            out = filterOut;
		}
		// TableColumnFilter
		else if (filterClass.endsWith("com." + libName + ".table.group." + "TableColumnFilter")) {
			// The old TableColumnFilter keeps its values one class up and its column two classes
			// up.
			int column = ((Integer)cIn.getSuperclass().getSuperclass().getDeclaredMethod("getColumn", (Class[])null).invoke(filterIn, (Object[])null)).intValue();
			Object[] values = (Object[])cIn.getSuperclass().getDeclaredMethod("getValues", (Class[])null).invoke(filterIn, (Object[])null);
			TableFilter filterOut = new TableColumnFilter(values, column);
            out = filterOut;
		}
		else {
            // Every other class, including unknown subclasses of the ones above, goes to the
            // caller's converter.
            out = convertTableFilterObject(filterIn, filterStateConverter, cl);
		}

        return out;
	}


	/**
	 * Loads the library classes from the given jar file, other classes from the system.
	 */
	class JarClassLoader extends ClassLoader {
		private String jarFileName = null;

		private Hashtable classCache;


		/**
		 * The parent is the loader of this class, but loadClass below never delegates to it;
		 * system classes come through findSystemClass instead.
		 */
		public JarClassLoader(String filename) {
			super((jarLoaderClass == null ? (jarLoaderClass = classForName("com.obsator.filter.FilterStateConverter$JarClassLoader")) : jarLoaderClass).getClassLoader());
			jarFileName = filename;
			classCache = new Hashtable();
		}


		/**
		 * Replaces the usual parent-first lookup, so every request, including the deserializer's,
		 * reaches findClass, and library classes are taken from the jar even when the running
		 * program has classes of the same name.
		 */
		public Class loadClass(String classname) throws ClassNotFoundException {
			return findClass(classname);
		}


		public Class findClass(String classname) throws ClassNotFoundException {
			Object bytes = null;

			// check whether the class has already been loaded
			Class cachedClass = (Class)classCache.get(classname);
			// Only classes defined from the jar are cached. Defining the same name twice in one
			// loader fails, so the cache also keeps a second request from reading the jar again.
			if (cachedClass != null)
				return cachedClass;
			// Names outside the two library packages come from the system loader first, so JDK
			// classes are the same Class objects as in the rest of the program; the jar is tried
			// only when the system loader lacks the class.
			if (!classname.startsWith("com.sciapp") && !classname.startsWith("com.obsator")) {
				try {
					return findSystemClass(classname);
				} catch (Exception e0) {
					// fall back to the jar file
				}
			}
			JarFile jarFile = null;
			try {
				// The jar is opened again for each class and closed in the finally block. A name
				// such as com.sciapp.filter.TableFilter maps to the entry
				// com/sciapp/filter/TableFilter.class.
				jarFile = new JarFile(jarFileName);
				String entryName = SwingReflectionUtil.replaceAll(classname, "[.]", "/");
				InputStream is = jarFile.getInputStream(jarFile.getJarEntry(entryName + ".class"));
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				int oneInt = is.read();
				while (-1 != oneInt) {
					buffer.write(oneInt);
					oneInt = is.read();
				}
				bytes = buffer.toByteArray();
				Class result = defineClass(classname, (byte[]) bytes, 0, ((byte[]) bytes).length, null);
				classCache.put(classname, result);
				return result;
			} catch (Exception e0) {
				// Any failure, including a missing entry, surfaces as ClassNotFoundException,
				// which the version probe in convertFilterState relies on.
				throw new ClassNotFoundException(classname);
			} finally {
				if (jarFile != null) {
					try {
						jarFile.close();
					} catch (IOException e1) {
						// ignore
					}
				}
			}
		}
	}

	class LoaderObjectInputStream extends ObjectInputStream {

		ClassLoader loader;
		
		public LoaderObjectInputStream(InputStream inputStream, ClassLoader loader) throws IOException {
			super(inputStream);
			this.loader = loader;
		}
		
		/**
		 * Resolves each class named in the stream through the given loader, without running its
		 * static initializers, instead of the default lookup.
		 */
		protected Class resolveClass(ObjectStreamClass v) throws IOException, ClassNotFoundException { 
			String name = v.getName();
			return Class.forName(name, false, loader);
		}
		
	}
	
	/**
	 * Turns a missing class into an Error so callers need no checked exception; here it is used
	 * only for Integer, Boolean and JarClassLoader.
	 */
	static Class classForName(String classname) {
		try {
			return Class.forName(classname);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
