package com.obsator.comparators;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compares Booleans, nulls first, then false, then true.
 */
public class BooleanComparator implements Comparator, Serializable {

    public int compare(Object o1, Object o2) {
        if (o1 == null) return o2 == null ? 0 : -1;
        if (o2 == null) return 1;
        return ((Boolean) o1).compareTo((Boolean) o2);
    }
}
