package com.obsator.table;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts the rows of a SortTableModel with the model's compareRows. The sort
 * is stable: rows that compare equal keep their order.
 */
public class RowSorter {

    /**
     * Sorts row objects.
     *
     * @param rows the row objects in view order
     * @param model the model that compares them
     * @return for each new position the old position of the row there
     */
    public int[] sort(final List rows, final SortTableModel model) {
        return sort(rows.size(), new Comparator() {
            public int compare(Object o1, Object o2) {
                return model.compareRows(rows.get(((Integer) o1).intValue()),
                        rows.get(((Integer) o2).intValue()));
            }
        });
    }

    /**
     * Sorts model rows.
     *
     * @param rows the model row indexes in view order
     * @param model the model that compares them
     * @return for each new position the old position of the row there
     */
    public int[] sort(final int[] rows, final SortTableModel model) {
        return sort(rows.length, new Comparator() {
            public int compare(Object o1, Object o2) {
                return model.compareRows(rows[((Integer) o1).intValue()],
                        rows[((Integer) o2).intValue()]);
            }
        });
    }

    private int[] sort(int size, Comparator positions) {
        Integer[] order = new Integer[size];
        for (int i = 0; i < size; i++) {
            order[i] = Integer.valueOf(i);
        }
        Arrays.sort(order, positions);
        int[] result = new int[size];
        for (int i = 0; i < size; i++) {
            result[i] = order[i].intValue();
        }
        return result;
    }
}
