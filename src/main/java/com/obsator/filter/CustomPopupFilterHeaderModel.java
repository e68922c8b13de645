package com.obsator.filter;

import com.obsator.common.gui.TableResourceManager;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * CustomPopupFilterHeaderModel adds a "Custom..." entry to the filter popup.
 * The entry opens an editor of up to two conditions on the column's values,
 * joined by and or or.
 */
public class CustomPopupFilterHeaderModel extends PopupFilterHeaderModel {

	/** Texts of the comparisons, in the order of their codes */
	private static final String[] COMPARISON_KEYS = { "NUMERICAL_FILTER_LESS_THAN", "NUMERICAL_FILTER_LESS_EQ_TO",
			"NUMERICAL_FILTER_EQ_TO", "NUMERICAL_FILTER_GREAT_EQ_TO", "NUMERICAL_FILTER_GREAT_THAN",
			"NUMERICAL_FILTER_NE_TO" };

	/** String for the custom entry. */
	protected String CUSTOM_STRING = TableResourceManager.getString("POPUP_FILTER_CUSTOM");

	/** The custom filter of the column whose popup is showing */
	CompositeFilter customFilter;

	/**
	 * Return the CUSTOM resource string.
	 *
	 * @return string the CUSTOM resource string
	 */
	public String getCUSTOM_String() {
		return CUSTOM_STRING;
	}

	/**
	 * The custom entry follows the user defined filters.
	 */
	protected void preparePopup(int column) {
		super.preparePopup(column);
		box.addItem(CUSTOM_STRING);
	}

	/**
	 * Picking the custom entry opens the editor of the column's custom filter.
	 */
	protected void itemSelected(Object selectedItem, int index) {
		if (selectedItem != CUSTOM_STRING) {
			super.itemSelected(selectedItem, index);
			return;
		}
		int column = columnShowing;
		TableFilter filter = getTableFilter(column);
		if (!removeCustomFilter(filter instanceof CompositeFilter ? (CompositeFilter) filter : null, column)) {
			installCustomFilter(customFilter, column, false);
		}
		customFilter = null;
	}

	/**
	 * Install a custom filter on a column; no filter shows all rows.
	 *
	 * @param filter      the filter, or null
	 * @param column      the column
	 * @param modelColumn true if column is a model column, false if a view column
	 */
	public void installCustomFilter(CompositeFilter filter, int column, boolean modelColumn) {
		int viewColumn = modelColumn ? convertColumnIndexToView(column) : column;
		if (filter == null) {
			installAll(convertColumnIndexToModel(viewColumn));
		} else {
			installFilter(filter, CUSTOM_STRING, null, viewColumn);
		}
	}

	/**
	 * Edit the custom filter of a column in a dialog.
	 *
	 * @param filter the filter to start from, or null
	 * @param column view column
	 * @return true if the user cancelled; otherwise customFilter holds the
	 *         edited filter, null when no condition is set
	 */
	public boolean removeCustomFilter(CompositeFilter filter, int column) {
		Vector values = new Vector();
		values.add(null);
		values.addAll(getFilterValues(column, getCollectionForColumn(column)));
		String[] comparisons = new String[COMPARISON_KEYS.length];
		for (int i = 0; i < comparisons.length; i++) {
			comparisons[i] = TableResourceManager.getString(COMPARISON_KEYS[i]);
		}
		JRadioButton and = new JRadioButton(TableResourceManager.getString("POPUP_FILTER_AND"),
				!(filter instanceof OrTableFilter));
		JRadioButton or = new JRadioButton(TableResourceManager.getString("POPUP_FILTER_OR"),
				filter instanceof OrTableFilter);
		ButtonGroup group = new ButtonGroup();
		group.add(and);
		group.add(or);
		TableFilter[] conditions = filter == null ? new TableFilter[0] : filter.getTableFilters();
		JComboBox[] comparisonBoxes = new JComboBox[2];
		JComboBox[] valueBoxes = new JComboBox[2];
		JPanel panel = new JPanel(new GridLayout(0, 2, 4, 4));
		for (int i = 0; i < 2; i++) {
			comparisonBoxes[i] = new JComboBox(comparisons);
			comparisonBoxes[i].setSelectedIndex(2);
			valueBoxes[i] = new JComboBox(values);
			Filter condition = i < conditions.length ? conditions[i].getFilter() : null;
			if (condition != null) {
				comparisonBoxes[i].setSelectedIndex(condition instanceof StringFilter ? ((StringFilter) condition)
						.getMode() : condition instanceof ComparisonFilter ? ((ComparisonFilter) condition)
						.getComparison() : 2);
				valueBoxes[i].setSelectedItem(condition.getFilterPattern());
			}
			panel.add(comparisonBoxes[i]);
			panel.add(valueBoxes[i]);
			if (i == 0) {
				panel.add(and);
				panel.add(or);
			}
		}
		if (JOptionPane.showConfirmDialog(filterHeader, panel, TableResourceManager
				.getString("POPUP_FILTER_CUSTOM_TITLE"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
			return true;
		}
		List filters = new ArrayList();
		for (int i = 0; i < 2; i++) {
			Object value = valueBoxes[i].getSelectedItem();
			if (value != null) {
				TableFilter tableFilter = getTableFilterForObject(value, column);
				Filter condition = tableFilter.getFilter();
				int comparison = comparisonBoxes[i].getSelectedIndex();
				if (condition instanceof StringFilter) {
					((StringFilter) condition).setMode(comparison);
				} else if (condition instanceof ComparisonFilter) {
					((ComparisonFilter) condition).setComparison(comparison);
				}
				filters.add(tableFilter);
			}
		}
		TableFilter[] parts = (TableFilter[]) filters.toArray(new TableFilter[filters.size()]);
		customFilter = parts.length == 0 ? null : or.isSelected() ? (CompositeFilter) new OrTableFilter(parts)
				: new AndTableFilter(parts);
		return false;
	}
}
