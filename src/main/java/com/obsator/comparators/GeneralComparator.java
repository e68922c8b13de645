package com.obsator.comparators;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compares values of any class, nulls first: two Comparables of the same
 * class by their natural order, other values by their text.
 */
public class GeneralComparator implements Comparator, Serializable {

    public int compare(Object o1, Object o2) {
        if (o1 == null) return o2 == null ? 0 : -1;
        if (o2 == null) return 1;
        if (o1 instanceof Comparable && o1.getClass() == o2.getClass()) {
            return ((Comparable) o1).compareTo(o2);
        }
        return o1.toString().compareTo(o2.toString());
    }
}
