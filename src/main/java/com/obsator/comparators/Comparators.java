package com.obsator.comparators;

import java.util.Comparator;

/**
 * The shared default comparators of the models that sort or group by column
 * class.
 */
public final class Comparators {

    private static final Comparator GENERAL = new GeneralComparator();
    private static final Comparator BOOLEAN = new BooleanComparator();
    private static final Comparator CASE_INSENSITIVE_STRING = new StringComparator(true);

    private Comparators() {
    }

    /** Compares values of any class; see GeneralComparator */
    public static Comparator generalComparator() {
        return GENERAL;
    }

    public static Comparator booleanComparator() {
        return BOOLEAN;
    }

    /** Compares values by their text, ignoring case */
    public static Comparator caseInsensitiveStringComparator() {
        return CASE_INSENSITIVE_STRING;
    }
}
