/*
 * Converts saved table-filter state written with an older table library, loaded from a jar at a
 * given path, into filter objects of the current library and serializes them again.
 * convertFilterState finds which package prefix the jar uses, then convertFilterStream reads the
 * old objects through a loader bound to that jar. Each table filter goes through
 * convertLibTableFilter, which reads the old object's getters by reflection and recurses into
 * nested table filters. Cell filters go to convertLibFilter. Classes neither method recognises are
 * handed to the caller's FilterConverter, or cause an exception when there is none.
 */
package com.obsator.treetable;

import com.obsator.core.startup.AppInitializer;
import com.obsator.swingutil.SwingReflectionUtil;
import com.obsator.filter.AndTableFilter;
import com.obsator.filter.BlockFilter;
import com.obsator.filter.BooleanFilter;
import com.obsator.filter.DateFilter;
import com.obsator.filter.DoubleFilter;
import com.obsator.filter.Filter;
import com.obsator.filter.FilterConverter;
import com.obsator.filter.FloatFilter;
import com.obsator.filter.IntegerFilter;
import com.obsator.filter.ListTableFilter;
import com.obsator.filter.LongFilter;
import com.obsator.filter.NotTableFilter;
import com.obsator.filter.NumberFilter;
import com.obsator.filter.OrTableFilter;
import com.obsator.filter.PassFilter;
import com.obsator.filter.StringFilter;
import com.obsator.filter.TableFilter;
import com.obsator.filter.ValuesTableFilter;
import com.obsator.filter.tree.NodeTableFilter;
import com.obsator.table.group.TableColumnFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

class FilterStateConverter {

  /**
   * Runs the application initializer once for each converter instance, before any conversion can
   * take place.
   */
  public FilterStateConverter() {
    AppInitializer.initialize();
  }

  private TableFilter toTableFilter(Object state) throws Exception {
    TableFilter result = null;
    return result;
  }

  /**
   * Returns a stream with the converted state, or null when neither version class can be loaded
   * from the jar. A jar that cannot be opened also gives null, because the loader reports every
   * read failure as ClassNotFoundException.
   */
  public InputStream convertFilterState(InputStream oldState, String libPath,
      FilterConverter converter) throws Exception {
    int version; // 0 for sciapp, 1 for obsator
    // A fresh loader is created for each call, so classes defined for one jar are never reused for
    // another.
    ClassLoader cl = new FilterStateConverter.JarClassLoader(libPath);
    // The sciapp class is probed first, so a jar holding both version classes is treated as
    // version 0.
    try {
      cl.loadClass("com.sciapp.version.TableLibVersion");
      version = 0;
    } catch (ClassNotFoundException ex1) {
      try {
        cl.loadClass("com.obsator.version.TableLibVersion");
        version = 1;
      } catch (ClassNotFoundException ex2) {
        return null; // cannot convert, neither sciapp nor obsator found
      }
    }
    return convertFilterStream(cl, version == 1 ? "obsator" : "sciapp", oldState, converter);
  }

  /**
   * The three readObject calls must follow the order in which the state was written: the main
   * filter, the hidden-filter map, then the filtered-out-header map. The output is written in that
   * same order.
   */
  private InputStream convertFilterStream(ClassLoader cl, String libVersion, InputStream oldState,
      FilterConverter converter) throws Exception {
    InputStream newState;
    // Objects come back as instances of the jar's classes rather than the current ones, which is
    // why all later access is by reflection.
    ClassLoaderObjectInputStream ois = new ClassLoaderObjectInputStream(oldState, cl);
    // stored filters
    Object ofilters = ois.readObject();
    TableFilter tfilters = null;
    // A null main filter is kept as null and written back as null. The map values below are
    // converted without such a check.
    if (ofilters != null) {
      tfilters = convertLibTableFilter(ofilters, libVersion, converter, cl);
    }
    // stored hidden filters
    Map ohiddenFilters = (Map) ois.readObject();
    HashMap thiddenFilters = new HashMap();
    Iterator it = ohiddenFilters.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry me = (Map.Entry) it.next();
      // Map keys are copied unchanged; only the values are converted.
      thiddenFilters
          .put(me.getKey(), convertLibTableFilter(me.getValue(), libVersion, converter, cl));
    }
    // stored filtered-out headers
    Map ofilteredOutHeaders = (Map) ois.readObject();
    HashMap tfilteredOutHeaders = new HashMap();
    it = ofilteredOutHeaders.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry me = (Map.Entry) it.next();
      tfilteredOutHeaders
          .put(me.getKey(), convertLibTableFilter(me.getValue(), libVersion, converter, cl));
    }
    // Closing the ObjectInputStream also closes the caller's oldState stream.
    ois.close();
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(baos);
    oos.writeObject(tfilters);
    oos.writeObject(thiddenFilters);
    oos.writeObject(tfilteredOutHeaders);
    oos.close();
    // The converted state is held fully in memory and returned as a fresh readable stream.
    newState = new ByteArrayInputStream(baos.toByteArray());
    return newState;
  }

  /**
   * With no converter this fails with a message naming the object. Otherwise the converter
   * receives the jar's class loader so it can reflect on old classes itself.
   */
  private Filter convertUnknownFilter(Object f, FilterConverter converter, ClassLoader cl)
      throws Exception {
    if (converter == null) {
      throw new Exception("do not know how to convert " + f + ".");
    } else {
      return converter.convertFilter(f, cl);
    }
  }

  private TableFilter convertUnknownTableFilter(Object f, FilterConverter converter, ClassLoader cl)
      throws Exception {
    if (converter == null) {
      throw new Exception("do not know how to convert " + f + ".");
    } else {
      return converter.convertTableFilter(f, cl);
    }
  }


  /**
   * Returns null for null input. Getters are looked up with getDeclaredMethod, which sees only
   * methods declared on that exact class, so each value is read from the class level that declares
   * it.
   */
  private Filter convertLibFilter(Object ofilter, String libVersion, FilterConverter converter,
      ClassLoader cl) throws Exception {
    Filter tfilter = null;
    if (ofilter != null) {
      Class c = ofilter.getClass();
      String className = c.getName();
      // Example: with libVersion "obsator" this matches the class name
      // "com.obsator.filter.StringFilter". acceptNull and the pattern are read from its direct
      // superclass; mode, case sensitivity and negation are read from the class itself.
      if (className.endsWith("com." + libVersion + ".filter.StringFilter")) {
        Class cf = ofilter.getClass().getSuperclass();
        boolean acceptNull = ((Boolean) cf.getDeclaredMethod("getAcceptNull", null)
            .invoke(ofilter, null)).booleanValue();
        Object filterPattern = cf.getDeclaredMethod("getFilterPattern", null)
            .invoke(ofilter, null);
        int mode = ((Integer) c.getDeclaredMethod("getMode", null).invoke(ofilter, null))
            .intValue();
        boolean caseSensitive = ((Boolean) c.getDeclaredMethod("isCaseSensitive", null)
            .invoke(ofilter, null)).booleanValue();
        boolean negate = ((Boolean) c.getDeclaredMethod("isNegate", null).invoke(ofilter, null))
            .booleanValue();
        StringFilter f = new StringFilter();
        f.setAcceptNull(acceptNull);
        f.setFilterPattern(filterPattern);
        f.setMode(mode);
        f.setCaseSensitive(caseSensitive);
        f.setNegate(negate);
        tfilter = f;
      } else if (className.equals("com." + libVersion + ".filter.BlockFilter")) {
        BlockFilter f = new BlockFilter();
        tfilter = f;
      } else if (className.equals("com." + libVersion + ".filter.PassFilter")) {
        PassFilter f = new PassFilter();
        tfilter = f;
      } else if (className.equals("com." + libVersion + ".filter.BooleanFilter")) {
        Class cf = ofilter.getClass().getSuperclass();
        boolean acceptNull = ((Boolean) cf.getDeclaredMethod("getAcceptNull", null)
            .invoke(ofilter, null)).booleanValue();
        Object filterPattern = cf.getDeclaredMethod("getFilterPattern", null)
            .invoke(ofilter, null);
        BooleanFilter f = new BooleanFilter();
        f.setAcceptNull(acceptNull);
        f.setFilterPattern(filterPattern);
        tfilter = f;
      } else if (className.equals("com." + libVersion + ".filter.DateFilter")) {
        // For dates, acceptNull and the pattern sit two levels up, the comparison one level up,
        // and the comparator on the class itself.
        Class cf = ofilter.getClass().getSuperclass().getSuperclass();
        Class cnf = ofilter.getClass().getSuperclass();
        boolean acceptNull = ((Boolean) cf.getDeclaredMethod("getAcceptNull", null)
            .invoke(ofilter, null)).booleanValue();
        Object filterPattern = cf.getDeclaredMethod("getFilterPattern", null)
            .invoke(ofilter, null);
        int comparison = ((Integer) cnf.getDeclaredMethod("getComparison", null)
            .invoke(ofilter, null)).intValue();
        Object dateComparator = c.getDeclaredMethod("getDateComparator", null)
            .invoke(ofilter, null);
        // ignoreTime is read from the old comparator's superclass and copied onto the comparator
        // that the new DateFilter already holds.
        boolean ignoreTime = ((Boolean) dateComparator.getClass().getSuperclass()
            .getDeclaredMethod("getIgnoreTime", null).invoke(dateComparator, null)).booleanValue();
        DateFilter f = new DateFilter();
        f.setAcceptNull(acceptNull);
        f.setComparison(comparison);
        f.setFilterPattern(filterPattern);
        f.getDateComparator().setIgnoreTime(ignoreTime);
        tfilter = f;
      } else if (c.getSuperclass().getName()
          .equals("com." + libVersion + ".filter.NumberFilter")) {
        // For number subclasses, acceptNull and the pattern sit three levels up and the comparison
        // two levels up.
        Class cf = ofilter.getClass().getSuperclass().getSuperclass().getSuperclass();
        Class cnf = ofilter.getClass().getSuperclass().getSuperclass();
        boolean acceptNull = ((Boolean) cf.getDeclaredMethod("getAcceptNull", null)
            .invoke(ofilter, null)).booleanValue();
        Object filterPattern = cf.getDeclaredMethod("getFilterPattern", null)
            .invoke(ofilter, null);
        int comparison = ((Integer) cnf.getDeclaredMethod("getComparison", null)
            .invoke(ofilter, null)).intValue();
        NumberFilter numberFilter;
        if (className.equals("com." + libVersion + ".filter.IntegerFilter")) {
          numberFilter = new IntegerFilter();
        } else if (className.endsWith("com." + libVersion + ".filter.DoubleFilter")) {
          numberFilter = new DoubleFilter();
        } else if (className.endsWith("com." + libVersion + ".filter.FloatFilter")) {
          numberFilter = new FloatFilter();
        } else if (className.endsWith("com." + libVersion + ".filter.LongFilter")) {
          numberFilter = new LongFilter();
        } else {
          // A NumberFilter subclass other than the four listed is passed to the converter, and
          // none of the values read above are applied.
          return convertUnknownFilter(ofilter, converter, cl);
        }
        numberFilter.setFilterPattern(filterPattern);
        numberFilter.setComparison(comparison);
        numberFilter.setAcceptNull(acceptNull);
        tfilter = numberFilter;
      } else {
        tfilter = convertUnknownFilter(ofilter, converter, cl);
      }
    }
    return tfilter;
  }

  /**
   * ofilter must be non-null, because getClass is called on it at once. A converter may return
   * null; only the And and Or branches drop such results.
   */
  private TableFilter convertLibTableFilter(Object ofilter, String libVersion,
      FilterConverter converter, ClassLoader cl) throws Exception {
    TableFilter tfilter;
    Class c = ofilter.getClass();
    String className = c.getName();
    // The plain TableFilter is matched with equals, but its subclasses below are matched with
    // endsWith.
    if (className.equals("com." + libVersion + ".filter.TableFilter")) {
      int column = ((Integer) c.getDeclaredMethod("getColumn", null).invoke(ofilter, null))
          .intValue();
      Object oufilter = c.getDeclaredMethod("getFilter", null).invoke(ofilter, null);
      Filter filter = null;
      try {
        if (oufilter != null) {
          filter = convertLibFilter(oufilter, libVersion, converter, cl);
        }
        // A null inner filter stays null, so the new TableFilter wraps no cell filter.
        tfilter = new TableFilter(filter, column);
      } catch (Exception ex) {
        throw ex;
      }
    } else if (className.endsWith("com." + libVersion + ".filter.AndTableFilter")) {
      // Column comes from two levels up and the child array from one level up. Each child is
      // converted recursively.
      int column = ((Integer) c.getSuperclass().getSuperclass()
          .getDeclaredMethod("getColumn", null).invoke(ofilter, null)).intValue();
      Object[] ofilters = (Object[]) c.getSuperclass().getDeclaredMethod("getTableFilters", null)
          .invoke(ofilter, null);
      List list = new ArrayList();
      for (int i = 0; i < ofilters.length; i++) {
        TableFilter f = convertLibTableFilter(ofilters[i], libVersion, converter, cl);
        if (f != null) {
          list.add(f);
        }
      }
      // Example: three old children where the converter returns null for one give a new array of
      // two.
      TableFilter[] tfilters = new TableFilter[list.size()];
      list.toArray(tfilters);
      AndTableFilter f = new AndTableFilter(tfilters);
      f.setColumn(column);
      tfilter = f;
    } else if (className.endsWith("com." + libVersion + ".filter.OrTableFilter")) {
      int column = ((Integer) c.getSuperclass().getSuperclass().getDeclaredMethod("getColumn", null)
          .invoke(ofilter, null)).intValue();
      Object[] ofilters = (Object[]) c.getSuperclass().getDeclaredMethod("getTableFilters", null)
          .invoke(ofilter, null);
      List list = new ArrayList();
      for (int i = 0; i < ofilters.length; i++) {
        TableFilter f = convertLibTableFilter(ofilters[i], libVersion, converter, cl);
        if (f != null) {
          list.add(f);
        }
      }
      TableFilter[] tfilters = new TableFilter[list.size()];
      list.toArray(tfilters);
      OrTableFilter f = new OrTableFilter(tfilters);
      f.setColumn(column);
      tfilter = f;
    } else if (className.endsWith("com." + libVersion + ".filter.ListTableFilter")) {
      int column = ((Integer) c.getSuperclass().getDeclaredMethod("getColumn", null)
          .invoke(ofilter, null)).intValue();
      // The accepted index array is passed on as read, with no conversion.
      int[] values = (int[]) c.getDeclaredMethod("getAcceptedIndexes", null)
          .invoke(ofilter, null);
      tfilter = new ListTableFilter(values);
      tfilter.setColumn(column);
    } else if (className.endsWith("com." + libVersion + ".filter.tree.NodeTableFilter")) {
      int column = ((Integer) c.getSuperclass().getDeclaredMethod("getColumn", null)
          .invoke(ofilter, null)).intValue();
      // The accepted nodes are passed on as read, with no conversion.
      Object[] accepted = (Object[]) c.getDeclaredMethod("getNodes", null)
          .invoke(ofilter, null);
      tfilter = new NodeTableFilter(accepted);
      tfilter.setColumn(column);
    } else if (className.endsWith("com." + libVersion + ".filter.NotTableFilter")) {
      int column = ((Integer) c.getSuperclass().getDeclaredMethod("getColumn", null)
          .invoke(ofilter, null)).intValue();
      Object oufilter = c.getDeclaredMethod("getTableFilter", null).invoke(ofilter, null);
      // The wrapped filter is converted recursively and must be non-null.
      TableFilter ufilter = convertLibTableFilter(oufilter, libVersion, converter, cl);
      tfilter = new NotTableFilter(ufilter);
      tfilter.setColumn(column);
    } else if (className.endsWith("com." + libVersion + ".filter.ValuesTableFilter")) {
      int column = ((Integer) c.getSuperclass().getDeclaredMethod("getColumn", null)
          .invoke(ofilter, null)).intValue();
      // The cell filter comes from the superclass and the accepted values from the class itself.
      // Both go into the constructor together with the column.
      Object ofilter2 = c.getSuperclass().getDeclaredMethod("getFilter", null)
          .invoke(ofilter, null);
      Filter filter = null;
      if (ofilter2 != null) {
        filter = convertLibFilter(ofilter2, libVersion, converter, cl);
      }
      Object[] accepted = (Object[]) c.getDeclaredMethod("getValues", null)
          .invoke(ofilter, null);
      tfilter = new ValuesTableFilter(accepted, filter, column);
    } else if (className.endsWith("com." + libVersion + ".table.group.TableColumnFilter")) {
      // Only the column and the accepted values are carried over into the new TableColumnFilter.
      int column = ((Integer) c.getSuperclass().getSuperclass().getDeclaredMethod("getColumn", null)
          .invoke(ofilter, null)).intValue();
      Object[] accepted = (Object[]) c.getSuperclass().getDeclaredMethod("getValues", null)
          .invoke(ofilter, null);
      tfilter = new TableColumnFilter(accepted, column);
    } else {
      tfilter = convertUnknownTableFilter(ofilter, converter, cl);
    }
    return tfilter;
  }

  /**
   * Deserializes using a given loader, so class names in the stream resolve against the old jar
   * instead of the application's classes.
   */
  class ClassLoaderObjectInputStream extends ObjectInputStream {

    ClassLoader loader;

    public ClassLoaderObjectInputStream(InputStream in, ClassLoader l) throws IOException {
      super(in);
      this.loader = l;
    }

    protected Class resolveClass(ObjectStreamClass v) throws IOException, ClassNotFoundException {
      // Passing false defers static initialization of each resolved class until it is first used.
      return Class.forName(v.getName(), false, loader);
    }
  }

  /**
   * Defines classes from a single jar file and caches each one by name.
   */
  class JarClassLoader extends ClassLoader {

    private String jarPath = null;
    private Hashtable classCache;

    public JarClassLoader(String jarPath) {
      // The parent is the loader that loaded this class. Parent delegation is bypassed, though,
      // because loadClass is overridden below.
      super(JarClassLoader.class.getClassLoader());
      classCache = new Hashtable();
      this.jarPath = jarPath;
    }

    /**
     * Going straight to findClass keeps old com.obsator classes from resolving to the current
     * classes of the same name.
     */
    public Class loadClass(String className) throws ClassNotFoundException {
      return (findClass(className));
    }

    public Class findClass(String className) throws ClassNotFoundException {
      //let's first try to see if we already have one.
      Class result = null;
      // The cache is needed because one loader cannot define the same class name twice, and
      // defined classes must stay identical across lookups.
      result = (Class) classCache.get(className);
      if (result != null) {
        return result;
      }
      // Example: "java.util.HashMap" comes from the system loader, while
      // "com.sciapp.filter.PassFilter" is always read from the jar. A name that fails the system
      // lookup also falls through to the jar.
      if (!className.startsWith("com.sciapp") && !className.startsWith("com.obsator")) {
        try {
          return findSystemClass(className);
        } catch (Exception ex) {
          // not a system class, look it up in the jar
        }
      }
      JarFile jf = null;
      try {
        // The jar is opened again on each uncached lookup and closed in the finally block.
        jf = new JarFile(jarPath);
        // Dots become slashes to form the entry path. For example "com.obsator.filter.TableFilter"
        // becomes "com/obsator/filter/TableFilter.class".
        String fileName = SwingReflectionUtil.replaceAll(className, "[.]", "/");
        ZipEntry ze = jf.getJarEntry(fileName + ".class");
        // A missing entry leads to an exception here, which is reported below as
        // ClassNotFoundException.
        InputStream is = jf.getInputStream(ze);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int b = is.read();
        while (-1 != b) {
          baos.write(b);
          b = is.read();
        }
        byte[] data = baos.toByteArray();
        // A null protection domain gives the class the default domain.
        result = defineClass(className, data, 0, data.length, null);
        classCache.put(className, result);
        return result;
      } catch (Exception ex) {
        // Every exception, from opening the jar through defining the class, is reported as
        // ClassNotFoundException for this class name.
        throw new ClassNotFoundException(className);
      } finally {
        if (jf != null) {
          try {
            jf.close();
          } catch (IOException ex) {
            // ignore
          }
        }
      }
    }
  }
}
