package com.obsator.comparators;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compares values by their text, nulls first. With ignoreCase set, "a" and
 * "A" compare equal.
 */
public class StringComparator implements Comparator, Serializable {

    /** Whether upper and lower case compare equal */
    protected boolean ignoreCase;

    public StringComparator() {
        this(false);
    }

    public StringComparator(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    public int compare(Object o1, Object o2) {
        if (o1 == null) return o2 == null ? 0 : -1;
        if (o2 == null) return 1;
        return ignoreCase ? o1.toString().compareToIgnoreCase(o2.toString())
                : o1.toString().compareTo(o2.toString());
    }
}
