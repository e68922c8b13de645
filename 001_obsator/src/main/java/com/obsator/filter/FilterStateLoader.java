/*
 * Converts filter state saved by another copy of this table library into local filter objects,
 * working only through reflection. loadPopupFilters opens the given jar in its own class loader
 * and picks the package prefix by probing for a version class. It then has that jar's header model
 * read the stream and walks the filters it yields. toTableFilter maps each filter by class name,
 * recursing into composite filters and calling toFilter for embedded value filters; anything it
 * cannot map goes to the custom read hooks. Each getter is looked up with getDeclaredMethod at a
 * fixed depth in the other class hierarchy, and three static fields cache Class objects on first
 * use.
 */
package com.obsator.filter;

import com.obsator.core.startup.AppInitializer;
import com.obsator.filter.tree.NodeTableFilter;
import com.obsator.table.group.TableColumnFilter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;

/**
 * Reads filter state saved by another table library jar and converts its
 * filters into this library's filter classes through reflection.
 */
class FilterStateLoader
{
    /**
     * Runs the application initializer once per loader, before any conversion method can be called
     * on it.
     */
    public FilterStateLoader()
    {
        AppInitializer.initialize();
    }
    
    /**
     * Fallback hook that toFilter calls when no built-in branch produced a filter; as shown it
     * returns null, so such filters convert to null.
     */
    private Filter readCustomFilter(Object otherFilter)
        throws Exception
    {
        return null;
    }
    
    /**
     * Fallback hook that toTableFilter calls when no built-in branch produced a table filter; as
     * shown it returns null.
     */
    private TableFilter readCustomTableFilter(Object otherTableFilter)
        throws Exception
    {
        return null;
    }
    
    /**
     * Converts a filter of the library package "com.&lt;fileSuffix&gt;" into the matching local filter.
     */
    private Filter toFilter(Object otherFilter, String fileSuffix)
    {
        // A null source maps to null without trying the custom hook.
        if (otherFilter == null)
        {
            return null;
        }
        // The branches below match on the runtime class name, built from fileSuffix. For example,
        // suffix "x" gives "com.x.filter.BooleanFilter". The branches using endsWith also accept
        // any longer name that ends that way.
        Class otherFilterClass = otherFilter.getClass();
        String otherFilterClassName = otherFilterClass.getName();
        Filter filter = null;
        try
        {
            // getDeclaredMethod finds only methods declared by that exact class, not inherited
            // ones. So each getter is looked up on the class that declares it: acceptNull and
            // pattern on the direct superclass, mode and the flags on the class itself.
            if (otherFilterClassName.endsWith("com." + fileSuffix + ".filter.StringFilter"))
            {
                Class otherFilterSuperClass = otherFilter.getClass().getSuperclass();
                Method f0 = otherFilterSuperClass.getDeclaredMethod("getAcceptNull", (Class[]) null);
                boolean acceptNull = ((Boolean)f0.invoke(otherFilter, (Object[]) null)).booleanValue();
                f0 = otherFilterSuperClass.getDeclaredMethod("getFilterPattern", (Class[]) null);
                Object filterPattern = f0.invoke(otherFilter, (Object[]) null);
                f0 = otherFilterClass.getDeclaredMethod("getMode", (Class[]) null);
                int mode = ((Integer)f0.invoke(otherFilter, (Object[]) null)).intValue();
                f0 = otherFilterClass.getDeclaredMethod("isCaseSensitive", (Class[]) null);
                boolean caseSensitive = ((Boolean)f0.invoke(otherFilter, (Object[]) null)).booleanValue();
                f0 = otherFilterClass.getDeclaredMethod("isNegate", (Class[]) null);
                boolean negate = ((Boolean)f0.invoke(otherFilter, (Object[]) null)).booleanValue();
                StringFilter sf = new StringFilter();
                sf.setAcceptNull(acceptNull);
                sf.setFilterPattern(filterPattern);
                sf.setMode(mode);
                sf.setCaseSensitive(caseSensitive);
                sf.setNegate(negate);
                filter = sf;
            }
            else if (otherFilterClassName.equals("com." + fileSuffix + ".filter.BlockFilter"))
            {
                // Block and pass filters carry no state, so a fresh instance is enough.
                filter = new BlockFilter();
            }
            else if (otherFilterClassName.equals("com." + fileSuffix + ".filter.PassFilter"))
            {
                filter = new PassFilter();
            }
            else if (otherFilterClassName.equals("com." + fileSuffix + ".filter.BooleanFilter"))
            {
                // Filter stays null until the branch's last line, so an exception partway through
                // leaves it null and the custom hook is tried below.
                Class otherFilterSuperClass = otherFilter.getClass().getSuperclass();
                Method f0 = otherFilterSuperClass.getDeclaredMethod("getAcceptNull", (Class[]) null);
                boolean acceptNull = ((Boolean)f0.invoke(otherFilter, (Object[]) null)).booleanValue();
                f0 = otherFilterSuperClass.getDeclaredMethod("getFilterPattern", (Class[]) null);
                Object filterPattern = f0.invoke(otherFilter, (Object[]) null);
                BooleanFilter bf = new BooleanFilter();
                bf.setAcceptNull(acceptNull);
                bf.setFilterPattern(filterPattern);
                filter = bf;
            }
            else if (otherFilterClassName.equals("com." + fileSuffix + ".filter.DateFilter"))
            {
                // Date filters sit one level deeper: the getters for acceptNull and pattern are
                // declared two levels up, and getComparison one level up.
                Class otherFilterSuperClass = otherFilter.getClass().getSuperclass().getSuperclass();
                Class otherNumberFilterClass = otherFilter.getClass().getSuperclass();
                Method f0 = otherFilterSuperClass.getDeclaredMethod("getAcceptNull", (Class[]) null);
                boolean acceptNull = ((Boolean)f0.invoke(otherFilter, (Object[]) null)).booleanValue();
                f0 = otherFilterSuperClass.getDeclaredMethod("getFilterPattern", (Class[]) null);
                Object filterPattern = f0.invoke(otherFilter, (Object[]) null);
                f0 = otherNumberFilterClass.getDeclaredMethod("getComparison", (Class[]) null);
                int comparison = ((Integer)f0.invoke(otherFilter, (Object[]) null)).intValue();
                f0 = otherFilterClass.getDeclaredMethod("getDateComparator", (Class[]) null);
                Object otherComparator = f0.invoke(otherFilter, (Object[]) null);
                // The ignore-time flag belongs to the comparator's superclass. A null comparator
                // throws NullPointerException here, which the catch below absorbs.
                f0 = otherComparator.getClass().getSuperclass().getDeclaredMethod("getIgnoreTime",
                                                                                  (Class[]) null);
                boolean ignoreTime = ((Boolean)f0.invoke(otherComparator, (Object[]) null)).booleanValue();
                DateFilter df = new DateFilter();
                df.setAcceptNull(acceptNull);
                df.setComparison(comparison);
                df.setFilterPattern(filterPattern);
                // The local filter's own comparator is changed in place, not replaced by the
                // foreign one.
                df.getDateComparator().setIgnoreTime(ignoreTime);
                filter = df;
            }
            else if (otherFilterClass.getSuperclass().getName().equals("com." + fileSuffix + ".filter.NumberFilter"))
            {
                // Any direct subclass of the other NumberFilter lands here. acceptNull and pattern
                // are read three levels up, and comparison two levels up from the runtime class.
                Class otherFilterSuperClass = otherFilter.getClass().getSuperclass().getSuperclass().getSuperclass();
                Class otherNumberFilterClass = otherFilter.getClass().getSuperclass().getSuperclass();
                Method f0 = otherFilterSuperClass.getDeclaredMethod("getAcceptNull", (Class[]) null);
                boolean acceptNull = ((Boolean)f0.invoke(otherFilter, (Object[]) null)).booleanValue();
                f0 = otherFilterSuperClass.getDeclaredMethod("getFilterPattern", (Class[]) null);
                Object filterPattern = f0.invoke(otherFilter, (Object[]) null);
                f0 = otherNumberFilterClass.getDeclaredMethod("getComparison", (Class[]) null);
                int comparison = ((Integer)f0.invoke(otherFilter, (Object[]) null)).intValue();
                // Integer requires an exact name match, while Double, Float and Long use endsWith.
                if (otherFilterClassName.equals("com." + fileSuffix + ".filter.IntegerFilter"))
                {
                    IntegerFilter i = new IntegerFilter();
                    i.setFilterPattern(filterPattern);
                    i.setComparison(comparison);
                    i.setAcceptNull(acceptNull);
                    filter = i;
                }
                else if (otherFilterClassName.endsWith("com." + fileSuffix + ".filter.DoubleFilter"))
                {
                    DoubleFilter d = new DoubleFilter();
                    d.setFilterPattern(filterPattern);
                    d.setComparison(comparison);
                    d.setAcceptNull(acceptNull);
                    filter = d;
                }
                else if (otherFilterClassName.endsWith("com." + fileSuffix + ".filter.FloatFilter"))
                {
                    FloatFilter f = new FloatFilter();
                    f.setFilterPattern(filterPattern);
                    f.setComparison(comparison);
                    f.setAcceptNull(acceptNull);
                    filter = f;
                }
                else if (otherFilterClassName.endsWith("com." + fileSuffix + ".filter.LongFilter"))
                {
                    LongFilter l = new LongFilter();
                    l.setFilterPattern(filterPattern);
                    l.setComparison(comparison);
                    l.setAcceptNull(acceptNull);
                    filter = l;
                }
                else
                {
                    // Returns at once, so an unknown NumberFilter subclass skips the custom
                    // fallback that other unmatched classes get.
                    return null;
                }
            }
        }
        catch (Exception e)
        {
            // Reflection failures are printed and not rethrown; filter is still null here, so
            // control falls through to the custom hook. Examples are a missing method, a failed
            // Boolean or Integer cast, or an exception thrown by the invoked getter.
            e.printStackTrace();
        }
        // Reached both when no branch matched and when a branch threw before assigning filter.
        if (filter == null)
        {
            try
            {
                filter = readCustomFilter(otherFilter);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return filter;
    }
    
    /**
     * Converts a table filter of the library package "com.&lt;fileSuffix&gt;" into the matching local table filter.
     */
    private TableFilter toTableFilter(Object otherTableFilter, String fileSuffix)
    {
        // The source must not be null: getClass runs outside the try, so a null argument throws to
        // the caller.
        Class otherTableFilterClass = otherTableFilter.getClass();
        String otherTableFilterClassName = otherTableFilterClass.getName();
        TableFilter tableFilter = null;
        try
        {
            // Only the plain TableFilter is matched exactly. It is built only when its embedded
            // value filter converts, otherwise tableFilter stays null.
            if (otherTableFilterClassName.equals("com." + fileSuffix + ".filter.TableFilter"))
            {
                Method f0 = otherTableFilterClass.getDeclaredMethod("getColumn", (Class[]) null);
                int column = ((Integer)f0.invoke(otherTableFilter, (Object[]) null)).intValue();
                f0 = otherTableFilterClass.getDeclaredMethod("getFilter", (Class[]) null);
                Object otherFilter = f0.invoke(otherTableFilter, (Object[]) null);
                Filter filter = toFilter(otherFilter, fileSuffix);
                if (filter != null)
                {
                    TableFilter tf = new TableFilter(filter, column);
                    tableFilter = tf;
                }
            }
            else if (otherTableFilterClassName.endsWith("com." + fileSuffix + ".filter.AndTableFilter"))
            {
                // For AND composites, column and filter getters are declared two levels up and the
                // child list one level up.
                Method f0 = otherTableFilterClass.getSuperclass().getSuperclass().getDeclaredMethod("getColumn",
                                                                                                    (Class[]) null);
                int column = ((Integer)f0.invoke(otherTableFilter, (Object[]) null)).intValue();
                f0 = otherTableFilterClass.getSuperclass().getSuperclass().getDeclaredMethod("getFilter",
                                                                                             (Class[]) null);
                Object otherFilter = f0.invoke(otherTableFilter, (Object[]) null);
                toFilter(otherFilter, fileSuffix);
                f0 = otherTableFilterClass.getSuperclass().getDeclaredMethod("getTableFilters", (Class[]) null);
                Object[] otherTableFilters = (Object[])f0.invoke(otherTableFilter, (Object[]) null);
                // Children convert recursively and any null result is dropped. So three children
                // with one unconvertible give a two-element array, and an empty source array gives
                // a zero-length one.
                List tfs = new ArrayList();
                for (int i = 0; i < otherTableFilters.length; i++)
                {
                    TableFilter tf2 = toTableFilter(otherTableFilters[i], fileSuffix);
                    if (tf2 != null)
                    {
                        tfs.add(tf2);
                    }
                }
                TableFilter[] tableFilters = new TableFilter[tfs.size()];
                tfs.toArray(tableFilters);
                AndTableFilter atf = new AndTableFilter(tableFilters);
                atf.setColumn(column);
                tableFilter = atf;
            }
            else if (otherTableFilterClassName.endsWith("com." + fileSuffix + ".filter.OrTableFilter"))
            {
                // OR composites are read and rebuilt the same way as the AND branch above, with
                // the same recursion and dropping of null children.
                Method f0 = otherTableFilterClass.getSuperclass().getSuperclass().getDeclaredMethod("getColumn",
                                                                                                    (Class[]) null);
                int column = ((Integer)f0.invoke(otherTableFilter, (Object[]) null)).intValue();
                f0 = otherTableFilterClass.getSuperclass().getSuperclass().getDeclaredMethod("getFilter",
                                                                                             (Class[]) null);
                Object otherFilter = f0.invoke(otherTableFilter, (Object[]) null);
                toFilter(otherFilter, fileSuffix);
                f0 = otherTableFilterClass.getSuperclass().getDeclaredMethod("getTableFilters", (Class[]) null);
                Object[] otherTableFilters = (Object[])f0.invoke(otherTableFilter, (Object[]) null);
                List tfs = new ArrayList();
                for (int i = 0; i < otherTableFilters.length; i++)
                {
                    TableFilter tf2 = toTableFilter(otherTableFilters[i], fileSuffix);
                    if (tf2 != null)
                    {
                        tfs.add(tf2);
                    }
                }
                TableFilter[] tableFilters = new TableFilter[tfs.size()];
                tfs.toArray(tableFilters);
                OrTableFilter otf = new OrTableFilter(tableFilters);
                otf.setColumn(column);
                tableFilter = otf;
            }
            else if (otherTableFilterClassName.endsWith("com." + fileSuffix + ".filter.ListTableFilter"))
            {
                // List filters carry the accepted row indexes, which are passed to the local
                // constructor as returned.
                Method f0 = otherTableFilterClass.getSuperclass().getDeclaredMethod("getColumn", (Class[]) null);
                int column = ((Integer)f0.invoke(otherTableFilter, (Object[]) null)).intValue();
                f0 = otherTableFilterClass.getDeclaredMethod("getAcceptedIndexes", (Class[]) null);
                int[] acceptedIndexes = (int[])f0.invoke(otherTableFilter, (Object[]) null);
                ListTableFilter ltf = new ListTableFilter(acceptedIndexes);
                ltf.setColumn(column);
                tableFilter = ltf;
            }
            else if (otherTableFilterClassName.endsWith("com." + fileSuffix + ".filter.tree.NodeTableFilter"))
            {
                Method f0 = otherTableFilterClass.getSuperclass().getDeclaredMethod("getColumn", (Class[]) null);
                int column = ((Integer)f0.invoke(otherTableFilter, (Object[]) null)).intValue();
                f0 = otherTableFilterClass.getDeclaredMethod("getNodes", (Class[]) null);
                // The node objects come from the other class loader and are handed to the local
                // NodeTableFilter as returned.
                Object[] nodes = (Object[])f0.invoke(otherTableFilter, (Object[]) null);
                NodeTableFilter ntf = new NodeTableFilter(nodes);
                ntf.setColumn(column);
                tableFilter = ntf;
            }
            else if (otherTableFilterClassName.endsWith("com." + fileSuffix + ".filter.NotTableFilter"))
            {
                Method f0 = otherTableFilterClass.getSuperclass().getDeclaredMethod("getColumn", (Class[]) null);
                int column = ((Integer)f0.invoke(otherTableFilter, (Object[]) null)).intValue();
                f0 = otherTableFilterClass.getDeclaredMethod("getTableFilter", (Class[]) null);
                Object otherValueTableFilter = f0.invoke(otherTableFilter, (Object[]) null);
                // The wrapped filter converts recursively, and whatever that returns, including
                // null, is wrapped.
                TableFilter valueTableFilter = toTableFilter(otherValueTableFilter, fileSuffix);
                NotTableFilter ntf = new NotTableFilter(valueTableFilter);
                ntf.setColumn(column);
                tableFilter = ntf;
            }
            else if (otherTableFilterClassName.endsWith("com." + fileSuffix + ".filter.ValuesTableFilter"))
            {
                // Column and filter are declared on the parent and values on the class itself. The
                // local filter is built only when the embedded filter converts.
                Method f0 = otherTableFilterClass.getSuperclass().getDeclaredMethod("getColumn", (Class[]) null);
                int column = ((Integer)f0.invoke(otherTableFilter, (Object[]) null)).intValue();
                f0 = otherTableFilterClass.getSuperclass().getDeclaredMethod("getFilter", (Class[]) null);
                Object otherFilter = f0.invoke(otherTableFilter, (Object[]) null);
                Filter filter = toFilter(otherFilter, fileSuffix);
                f0 = otherTableFilterClass.getDeclaredMethod("getValues", (Class[]) null);
                Object[] values = (Object[])f0.invoke(otherTableFilter, (Object[]) null);
                if (filter != null)
                {
                    ValuesTableFilter vtf = new ValuesTableFilter(values, filter, column);
                    tableFilter = vtf;
                }
            }
            else if (otherTableFilterClassName.endsWith("com." + fileSuffix + ".table.group.TableColumnFilter"))
            {
                // Column and filter getters sit two levels up and getValues one level up. The
                // converted filter serves only to decide whether the column filter is built, since
                // the constructor takes just values and column.
                Method f0 = otherTableFilterClass.getSuperclass().getSuperclass().getDeclaredMethod("getColumn",
                                                                                                    (Class[]) null);
                int column = ((Integer)f0.invoke(otherTableFilter, (Object[]) null)).intValue();
                f0 = otherTableFilterClass.getSuperclass().getSuperclass().getDeclaredMethod("getFilter",
                                                                                             (Class[]) null);
                Object otherFilter = f0.invoke(otherTableFilter, (Object[]) null);
                Filter filter = toFilter(otherFilter, fileSuffix);
                f0 = otherTableFilterClass.getSuperclass().getDeclaredMethod("getValues", (Class[]) null);
                Object[] values = (Object[])f0.invoke(otherTableFilter, (Object[]) null);
                if (filter != null)
                {
                    TableColumnFilter tcf = new TableColumnFilter(values, column);
                    tableFilter = tcf;
                }
            }
        }
        catch (Exception e)
        {
            // Any reflection failure is printed and swallowed, including one inside a recursive
            // child conversion that escaped its own handling. tableFilter is assigned only at the
            // end of each branch, so a failure leaves it null.
            e.printStackTrace();
        }
        // Covers unmatched class names, failed branches and branches whose embedded filter did not
        // convert.
        if (tableFilter == null)
        {
            try
            {
                tableFilter = readCustomTableFilter(otherTableFilter);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return tableFilter;
    }
    
    /**
     * Copies every non-static primitive field of the other filter into the field of the same name in the given filter.
     */
    private void copyPrimitiveFields(Object otherFilter, Filter filter)
        throws Exception
    {
        // Fields are gathered from the runtime class up to Object, subclass first. Static fields
        // are skipped on both sides.
        Field[] fields = null;
        List otherFields = new ArrayList();
        Class superClass = otherFilter.getClass();
        // Stops at java.lang.Object, resolved once through the cached objectClass, so Object's own
        // members are never copied.
        for (; superClass != (objectClass == null ? (objectClass = classForName("java.lang.Object")) :
            objectClass); superClass = superClass.getSuperclass())
        {
            fields = superClass.getDeclaredFields();
            for (int i = 0; i < fields.length; i++)
            {
                if (!(Modifier.isStatic(fields[i].getModifiers())))
                {
                    otherFields.add(fields[i]);
                }
            }
        }
        // The target map is keyed by field name only. A name declared at several levels keeps the
        // superclass field, because superclasses are put later.
        superClass = filter.getClass();
        Map fieldMap = new HashMap();
        for (; superClass != (objectClass == null ? (objectClass = classForName("java.lang.Object")) :
            objectClass); superClass = superClass.getSuperclass())
        {
            fields = superClass.getDeclaredFields();
            for (int i = 0; i < fields.length; i++)
            {
                if (!(Modifier.isStatic(fields[i].getModifiers())))
                {
                    fieldMap.put(fields[i].getName(), fields[i]);
                }
            }
        }
        for (int i = 0; i < otherFields.size(); i++)
        {
            Field f = (Field)otherFields.get(i);
            // Only primitive fields are copied; object-valued fields are left as the target
            // constructor set them.
            if (f.getType().isPrimitive())
            {
                f.setAccessible(true);
                Object value = f.get(otherFilter);
                // Every primitive field name in the source must exist in the target chain.
                // Otherwise pf is null and the next line throws NullPointerException, which
                // propagates to the caller. When a source name repeats across levels, both values
                // go to the same target field and the superclass value, copied last, wins.
                Field pf = (Field)fieldMap.get(f.getName());
                pf.setAccessible(true);
                // Field.set unboxes the wrapper read above and throws IllegalArgumentException if
                // the target primitive type cannot take it.
                pf.set(filter, value);
            }
        }
    }
    
    /**
     * These three fields cache Class objects resolved on first use through the "field == null ?
     * (field = classForName(...)) : field" pattern seen below.
     */
    static Class objectClass;
    static Class jTableClass;
    static Class objectInputStreamClass;
    
    /**
     * Loads the filter state from the stream using the PopupFilterHeaderModel of the table library jar at jarPath.
     */
    public void loadPopupFilters(ObjectInputStream ois, String jarPath, JTable table)
    {
        // These are set together by the probe below: the header model class name to load and the
        // package suffix used for all name matching.
        String tableLibPackageName = null;
        String fileSuffix = null;
        
        List tableFilters = new ArrayList();
        URLClassLoader jccl = null;
        try
        {
            // Builds a URL of the form "jar:file:<jarPath>!/" that addresses the root of the
            // archive.
            URL url = new URL("jar", "", "file:" + jarPath + "!/");
            // The loader uses the default parent, so by standard delegation a class of the same
            // name reachable from the parent is returned before the jar's own copy.
            jccl = new URLClassLoader(new URL[] {url});
            try
            {
                // The first prefix whose version class loads decides the package; the second is
                // only probed if the first is absent.
                jccl.loadClass("com.sciapp.version.TableLibVersion");
                tableLibPackageName = "com.sciapp.filter.PopupFilterHeaderModel";
                fileSuffix = "sciapp";
            }
            catch (ClassNotFoundException cfne)
            {
                try
                {
                    jccl.loadClass("com.obsator.version.TableLibVersion");
                    tableLibPackageName = "com.obsator.filter.PopupFilterHeaderModel";
                    fileSuffix = "obsator";
                }
                catch (ClassNotFoundException cfne2)
                {
                    // Neither version class exists, so the stream is left unread. The finally
                    // block below still closes the loader.
                    return;
                }
            }
            try
            {
                Class popupFilterHeaderModelClass = jccl.loadClass(tableLibPackageName);
                // Requires a public no-argument constructor on the other header model. Any failure
                // from here on lands in the catch below.
                Object otherFilterHeaderModel = popupFilterHeaderModelClass.newInstance();
                Method f = popupFilterHeaderModelClass.getSuperclass().getDeclaredMethod("getTableHeader", (Class[]) null);
                Object tableHeader = f.invoke(otherFilterHeaderModel, (Object[]) null);
                // setTable is declared three superclasses above the header's runtime class. It is
                // looked up by its exact JTable parameter type. A fresh model may have no header yet.
                if (tableHeader != null)
                {
                    f = tableHeader.getClass().getSuperclass().getSuperclass().getSuperclass().getDeclaredMethod("setTable",
                                                                     jTableClass == null ? (jTableClass =
                                                                     classForName("javax.swing.JTable")) :
                                                                     jTableClass);
                    f.invoke(tableHeader, table);
                }
                // Lets the other library read its own serialized state from ois, so the stream
                // must be positioned at data written by that library.
                f = popupFilterHeaderModelClass.getSuperclass().getDeclaredMethod("loadFilterState",
                                                               objectInputStreamClass == null ?
                                                               (objectInputStreamClass =
                                                                classForName("java.io.ObjectInputStream")) :
                                                                   objectInputStreamClass);
                f.invoke(otherFilterHeaderModel, ois);
                f = popupFilterHeaderModelClass.getSuperclass().getDeclaredMethod("filterIterator", (Class[]) null);
                // The iterator yields the other library's table filters, one per installed filter,
                // each converted independently.
                Iterator otifs = (Iterator)f.invoke(otherFilterHeaderModel, (Object[]) null);
                // The local table must already carry a FilterTableHeader; otherwise the cast fails
                // and no filter is installed.
                FilterHeaderModel filterHeaderModel = (FilterHeaderModel)((FilterTableHeader)table.getTableHeader()).filterModel;
                TableFilter tf;
                int column;
                while (otifs.hasNext())
                {
                    Object otherTableFilter = otifs.next();
                    tf = toTableFilter(otherTableFilter, fileSuffix);
                    if (tf != null)
                    {
                        column = tf.getColumn();
                        // Filters record model column indexes, while installFilter takes a view
                        // index. For example, model column 3 shown at view position 1 installs at
                        // 1, and a hidden column maps to -1.
                        filterHeaderModel.installFilter(tf, null, null, table.convertColumnIndexToView(column));
                    }
                }
            }
            catch (Exception e)
            {
                // All conversion finishes inside this try, before the loader is closed in finally.
                e.printStackTrace();
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs on every exit, including the early return when no version class is found.
            if (jccl != null)
            {
                try
                {
                    jccl.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Resolves a class through Class.forName for the lazy caches above.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // Rethrows as an Error, so it passes through the catch (Exception) blocks in the
            // callers; their finally blocks still run.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
