package com.obsator.filter;

import com.obsator.internal.init.AppInitializer;
import com.obsator.gui.ComboBoxFactory;
import com.obsator.common.gui.TableResourceManager;
import com.obsator.editors.JDateChooser;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class DateVisualFilter extends VisualFilter
{
// instance variables
	/** The date chooser */
	protected JDateChooser dateChooser;

	/** Picks the date */
	protected JDialog dialog;

	/** The date shown */
	protected Date dateShown;

	/** The filter that is used to create the filter */
	protected DateFilter dateFilter = new DateFilter();

	/** The label shown */
	protected JLabel filterLabel;

	/** The expression */
	protected JTextField expression = null;

	/** If dates should be selected if no date is loaded */
	protected boolean selectCurrentDateIfNull;

	/** The date format used for display */
	protected DateFormat df = mediumDateFormat;

	/** The date format without time */
	private static final transient DateFormat mediumDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

	/** The date format for date and time */
	private static final transient DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

	/** The ignore time checkbox */
	protected JCheckBox ignoreTime = null;

	/** The expression box combobox */
	protected JComboBox expressionBox;

	/** The field box combobox */
	protected JComboBox fieldBoxOptions = null;

	/** The panel holding the filter components */
	private JPanel panel;

	/** Use the combobox if possible */
	protected boolean useComboBox;

	/** True if the comparison text should be used */
	protected boolean useComparisonText;

	/** True while the field options are being rebuilt */
	private boolean updatingOptions;

	/**
	 * Constructor
	 */
	public DateVisualFilter()
	{
		this (false);
	}

	/**
	 * Constructor
	 *
	 * @param useComboBox true if the combo box should be used
	 * if it exists for the filter to use
	 */
	public DateVisualFilter(boolean useComboBox)
	{
		AppInitializer.initialize();

		this.setSelectCurrentDateIfNull(false);
		this.setUseComboBox(useComboBox);
	}

	/**
	 * Opens the date dialog
	 */
	private void openDialog()
	{
		bringUpDialog();
	}

	/**
	 * Shows the dialog
	 */
	protected void bringUpDialog()
	{
		// With a stored date, the picker opens on it and selects it. Without one, it opens on
		// today and either selects today or clears the selection, depending on
		// selectCurrentDateIfNull.
		if (dateShown != null)
		{
			this.getDateChooser().loadDate(dateShown);
			this.getDateChooser().setSelectedDate(dateShown);
		}
		else
		{
			this.getDateChooser().loadCurrentDate();
			if (selectCurrentDateIfNull)
			{
				this.getDateChooser().setSelectedDate(new Date());
			}
			else
			{
				this.getDateChooser().clearSelectionDate();
			}
		}
		getDialog().setVisible(true);
	}

	/**
	 * Updates the display so the dates do not have any time
	 */
	private void updateDateFormat()
	{
		// With time ignored only the date is shown. setDate then redraws the current date in the
		// new format. This needs the panel to exist, because the checkbox is created there.
		if (ignoreTime.isSelected())
		{
			df = mediumDateFormat;
		}
		else
		{
			df = dateTimeFormat;
		}
		setDate(dateShown);
	}

	/**
	 * Creates the expression box
	 *
	 * @return the expression box
	 */
	private JComboBox createExpressionBox()
	{
		JComboBox box = new DateComboBox()
		{
			public void configureEditor(ComboBoxEditor anEditor, Object anItem)
			{
				// If null specifed then let super do it
				if (anItem == null)
				{
					super.configureEditor(anEditor, null);
					if (DateVisualFilter.this == null)
					{
						return;
					}
					applyDate(null);
				}
				else
				if (anItem instanceof String)
				{
					Date date = DateVisualFilter.this.dateFilter.getDate();

					// Set this date in for the current date if it changes
					if (this.getSelectedItem() != date)
					{
						this.setSelectedItem(date);

						// Needs to be set in the model
						getModel().setSelectedItem(date);
					}

					super.configureEditor(anEditor, anItem);

					// Configure it with the date
					configureEditor(anEditor, date);
				}
				else
				{
					// Date items are formatted with the current display format, and the fields are
					// updated to match the box.
					Date date = (Date) anItem;
					String text = DateVisualFilter.this.getDateFormat().format(date);
					applyDate(date);
					super.configureEditor(anEditor, text);
				}
			}

			@Override
			public String toText(Object item)
			{
				return DateVisualFilter.this.getDateFormat().format(item);
			}

			@Override
			public void setSelectedItem(Object item)
			{
				// Only a real change reaches the superclass, and equal Date values count as no
				// change.
				Object old = getSelectedItem();
				if (item == null)
				{
					if (old != null)
					{
						super.setSelectedItem(item);
					}
				}
				else
				{
					if (old == null)
					{
						super.setSelectedItem(item);
					}
					else
					if (!item.equals(old))
					{
						super.setSelectedItem(item);
					}
				}
			}

			/**
			 * Ignore focus
			 *
			 * @return true if it is focus traversable
			 */
			public boolean isFocusTraversable()
			{
				return false;
			}
		};
		// The renderer expects every list entry to be a Date.
		box.setRenderer(new DateCellRenderer());

		// Disabled and handle the required listener
		Component c = box.getEditor().getEditorComponent();
		c.setEnabled(false);
		c.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				if (DateVisualFilter.this.expressionBox.isEnabled())
				{
					openDialog();
				}
			}
		});
		box.setEditable(true);
		return box;
	}

	/**
	 * Fires the filter, enabling the expression box only for
	 * comparisons that need a value.
	 *
	 */
	public void fireFilter()
	{
		int comparePos = fieldBoxOptions.getSelectedIndex();
		// Index 0 is the blank entry and 7 and 8 are the empty and not-empty tests, none of which
		// take a date, so the date box is disabled for them. With the short symbol list only
		// indices 0 to 6 exist.
		boolean disabled = ((comparePos == 0) || (comparePos == 8) || (comparePos == 7));
		expressionBox.setEnabled(!disabled);

		// Rebuilding the option list fires item events that reach here. The enabled state is still
		// refreshed, but the filter is not run against a half-built list.
		if (!this.updatingOptions)
		{
			super.fireFilter();
		}

	} // fireFilter

	/**
	 * Rebuilds the field options drop down
	 */
	private void rebuildFieldOptions()
	{
		// Index layout that getTableFilter, setTableFilter and shouldApplyFilter rely on: 0 blank,
		// 1 to 6 the comparisons, 7 and 8 empty and not empty, 9 and 10 in and not in. Indices 7
		// to 10 exist only with comparison text, and 9 and 10 also need the combo box.
		updatingOptions = true;
		fieldBoxOptions.removeAllItems();

		fieldBoxOptions.addItem("");
		if (useComparisonText)
		{
			fieldBoxOptions.addItem(TableResourceManager.getString("DATE_FILTER_LESS_THAN"));
			fieldBoxOptions.addItem(TableResourceManager.getString("DATE_FILTER_LESS_EQ_TO"));
			fieldBoxOptions.addItem(TableResourceManager.getString("DATE_FILTER_EQ_TO"));
			fieldBoxOptions.addItem(TableResourceManager.getString("DATE_FILTER_NE_TO"));
			fieldBoxOptions.addItem(TableResourceManager.getString("DATE_FILTER_GREAT_EQ_TO"));
			fieldBoxOptions.addItem(TableResourceManager.getString("DATE_FILTER_GREAT_THAN"));
			fieldBoxOptions.addItem(TableResourceManager.getString("DATE_FILTER_IS_EMPTY"));
			fieldBoxOptions.addItem(TableResourceManager.getString("DATE_FILTER_IS_NOT_EMPTY"));
			if (this.useComboBox)
			{
				fieldBoxOptions.addItem(TableResourceManager.getString("DATE_FILTER_IS_IN"));
				fieldBoxOptions.addItem(TableResourceManager.getString("DATE_FILTER_IS_NOT_IN"));
			}
		}
		else
		{
			fieldBoxOptions.addItem("<");
			fieldBoxOptions.addItem("<=");
			fieldBoxOptions.addItem("=");
			fieldBoxOptions.addItem("<>");
			fieldBoxOptions.addItem(">=");
			fieldBoxOptions.addItem(">");
		}
		updatingOptions = false;
	}

	/**
	 * Retrieves the date chooser, creating it if needed.
	 *
	 * @return the date chooser, never null
	 */
	public JDateChooser getDateChooser()
	{
		if (this.dateChooser == null)
		{
			dateChooser = new JDateChooser();
		}
		return dateChooser;
	}

	/**
	 * Retrieve the date format used for display
	 *
	 * @return the date format
	 */
	public DateFormat getDateFormat()
	{
		return df;
	}

	/**
	 * Constructs the dialog window and buttons
	 *
	 * @return the dialog for this filter
	 */
	private JDialog getDialog()
	{
		if (this.dialog == null)
		{
			ActionListener okListener = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// An empty selection in the picker clears the date. The filter is run after
					// every OK.
					Calendar cal = DateVisualFilter.this.getDateChooser().getSelectedDate();
					Date date = cal == null ? null : cal.getTime();
					DateVisualFilter.this.setDate(date);
					DateVisualFilter.this.fireFilter();
				}
			};

			// A modal dialog owned by the option list, created once and reused.
			this.dialog = JDateChooser.createDialog(this.fieldBoxOptions, TableResourceManager.getString("DATE_FILTER_DLG_TITLE"), true, getDateChooser(), okListener, null);
		}
		return dialog;
	}

	/**
	 * Getter for expression
	 *
	 * @return the expression
	 */
	public JTextField getExpression()
	{
		return expression;
	}

	/**
	 * Retrieve the expression box
	 *
	 * @return the expression box
	 */
	public JComboBox getExpressionBox()
	{
		return expressionBox;
	}

	/**
	 * Getter for fieldBoxOptions
	 *
	 * @return the fieldbox options
	 */
	public JComboBox getFieldBoxOptions()
	{
		return fieldBoxOptions;
	}

	/**
	 * Retrieves the filter that the visual filter was created from
	 *
	 * @return the filter
	 */
	public Filter getFilter()
	{
		return dateFilter;
	}

	/**
	 * Gets the filter name label next to the filter type
	 *
	 * @return the filter name label next to the filter type
	 */
	public JLabel getFilterLabel()
	{
		return filterLabel;
	}

	/**
	 * Retrieve the checkbox for ignore time
	 *
	 * @return the checkbox
	 */
	public JCheckBox getIgnoreTime()
	{
		return ignoreTime;
	}

	/**
	 * Returns the panel that has the DateVisualFilter initialized in it
	 *
	 * @return the panel that has the DateVisualFilter initialized in it
	 */
	public JPanel getPanel()
	{
		if (this.panel == null)
		{
			panel = createPanel();
		}
		return panel;
	}

	/**
	 * Retrieve the value of if the current date should be used
	 * if no date is loaded.  If no date is selected it means that
	 * we will set the selected date to the current day if no
	 * day has been selected previously.
	 *
	 * @return the value of if the current date should be used
	 * if no date is loaded
	 */
	public boolean getSelectCurrentDateIfNull()
	{
		return selectCurrentDateIfNull;
	}

	/**
	 * Creates a filter based on what was entered is entered into the boxes
	 *
	 * @return the filter that was set, never null
	 */
	public TableFilter getTableFilter()
	{
		// The comparator takes the checkbox state before the filter is built, so the checkbox must
		// already exist.
		this.dateFilter.getDateComparator().setIgnoreTime(ignoreTime.isSelected());
		// The shown date again, as an earlier empty or not-empty test may have cleared it.
		this.dateFilter.setDate(dateShown);
		int index = fieldBoxOptions.getSelectedIndex();
		TableFilter tf;
		// Maps the list index to a comparison code. Indices 1 to 6 give 0, 1, 2, 5, 3, 4, so index
		// 4 gives code 5 and index 5 gives code 3. Index 0 leaves the comparison as it was.
		switch (index)
		{
			case 0:
				break;
			case 1:
				this.dateFilter.setComparison(0);
				break;
			case 2:
				this.dateFilter.setComparison(1);
				break;
			case 3:
				this.dateFilter.setComparison(2);
				break;
			case 4:
				this.dateFilter.setComparison(5);
				break;
			case 5:
				this.dateFilter.setComparison(3);
				break;
			case 6:
				this.dateFilter.setComparison(4);
				break;
			case 7:
				// Empty is code 2 with a null date that accepts null, and not empty is code 5 with
				// a null date. setTableFilter turns a null date back into index 7 or 8.
				this.dateFilter.setComparison(2);
				this.dateFilter.setDate(null);
				this.dateFilter.setAcceptNull(true);
				break;
			case 8:
				this.dateFilter.setComparison(5);
				this.dateFilter.setDate(null);
				this.dateFilter.setAcceptNull(true);
				break;
			case 9:
				this.dateFilter.setComparison(2);
				break;
			case 10:
				this.dateFilter.setComparison(2);
				break;
			default:
				// Any index outside the list falls back to code 2 and selects its entry, index 3.
				this.dateFilter.setComparison(2);
				this.fieldBoxOptions.setSelectedIndex(3);
		}

		// If it is in is not in mode
		if ((index == 9) || (index == 10))
		{
			((DateComboBox) this.expressionBox).setCheckMode(true);
		}
		else
		{
			((DateComboBox) this.expressionBox).setCheckMode(false);
		}

		// Check mode is set just above from the index, so only indices 9 and 10 build a values
		// filter. Index 10 wraps it in a NotTableFilter, and a null selection becomes an empty
		// value array.
		if (((DateComboBox) this.expressionBox).isCheckMode())
		{
			List lst = ((DateComboBox) this.expressionBox).getSelectedValues();
			if (lst == null)
			{
				lst = new ArrayList();
			}
			Object[] values = lst.toArray();
			tf = new ValuesTableFilter(values, dateFilter);
			if (index == 10)
			{
				tf = new NotTableFilter(tf);
			}
		}
		else
		{
			tf = new TableFilter(dateFilter);
		}
		return tf;
	}

	/**
	 * Get if we are to use the comparison text that
	 * is a bit longer
	 *
	 * @return true if we are to use the comparison text,
	 * false otherwise
	 */
	public boolean getUseComparisonText()
	{
		return this.useComparisonText;
	}

	/**
	 * Retrieve if we use a combo box or not
	 *
	 * @return true if we use a combobox, false otherwise
	 */
	public boolean getUseComboBox()
	{
		return this.useComboBox;
	}

	/**
	 * Creates the panel for display
	 *
	 * @return the panel
	 */
	private JPanel createPanel()
	{
		ignoreTime = createCheckBox(TableResourceManager.getString("DATE_FILTER_IGNORE_TIME"), false);

		fieldBoxOptions = ComboBoxFactory.createComboBox();
		fieldBoxOptions.setEditable(false);
		rebuildFieldOptions();
		Dimension dim = fieldBoxOptions.getPreferredSize();
		fieldBoxOptions.setMaximumSize(dim);
		fieldBoxOptions.setMinimumSize(dim);

		expression = new JTextField(5)
		{
			// All key events are swallowed and the caret is removed, so this field changes only
			// through the dialog opened by a click.
			protected void processKeyEvent(KeyEvent e)
			{
			}
		};
		expression.getCaret().deinstall(expression);

		// We want to expand it until it cant anymore
		dim = expression.getPreferredSize();
		// A large maximum width lets BoxLayout stretch the field over the spare width.
		dim.width = 1000;
		expression.setMaximumSize(dim);

		// Create a filter label
		String text = useComboBox ? " " : TableResourceManager.getString("DATE_FILTER_LABEL");
		filterLabel = new JLabel(text);

		// Panel that holds the filter controls
		FilterPanel panel = new FilterPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		panel.add(ignoreTime);
		panel.add(Box.createRigidArea(new Dimension(10, 0)));
		panel.add(fieldBoxOptions);

		panel.add(Box.createRigidArea(new Dimension(10, 0)));
		panel.add(filterLabel);

		panel.add(Box.createRigidArea(new Dimension(5, 0)));

		expressionBox = this.createExpressionBox();
		// The box takes its height from the option list and gets a fixed width of 150.
		dim = fieldBoxOptions.getPreferredSize();
		dim.width = 150;
		expressionBox.setPreferredSize(dim);

		if (this.useComboBox)
		{
			panel.add(expressionBox);
		}
		else
		{
			panel.add(expression);
		}

		// Inverse of the index-to-code mapping in getTableFilter, for example code 5 selects index
		// 4. Codes outside 0 to 5 leave the selection unchanged.
		switch (dateFilter.getComparison())
		{
			case 0:
				fieldBoxOptions.setSelectedIndex(1);
				break;
			case 1:
				fieldBoxOptions.setSelectedIndex(2);
				break;
			case 2:
				fieldBoxOptions.setSelectedIndex(3);
				break;
			case 3:
				fieldBoxOptions.setSelectedIndex(5);
				break;
			case 4:
				fieldBoxOptions.setSelectedIndex(6);
				break;
			case 5:
				fieldBoxOptions.setSelectedIndex(4);
				break;
		}

		fieldBoxOptions.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				if (e.getStateChange() == ItemEvent.SELECTED)
				{
					DateVisualFilter.this.fireFilter();
				}
			}
		});

		// Bring up the date filter when the user clicks in it
		expression.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				DateVisualFilter.this.bringUpDialog();
			}
		});

		// The checkbox is synced to the filter before the first format update, so the shown text
		// uses the matching format.
		ignoreTime.setSelected(dateFilter.getDateComparator().getIgnoreTime());
		updateDateFormat();
		ignoreTime.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				DateVisualFilter.this.updateDateFormat();
				DateVisualFilter.this.fireFilter();
			}
		});

		// The dialog is only refreshed if it already exists, so a look-and-feel change never
		// creates it.
		panel.addPropertyChangeListener("UI", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e)
			{
				if (DateVisualFilter.this.dialog == null)
				{
					return;
				}
				SwingUtilities.updateComponentTreeUI(getDialog());
				getDialog().pack();
			}
		});
		return panel;
	}

	/**
	 * This method will set the date picker to the given date
	 *
	 * @param date the date to set the date picker to (null ok)
	 */
	public void setDate(Date date)
	{
		// The text field, filter and stored date are always updated. The combo box is updated only
		// when it is shown and exists.
		applyDate(date);
		if ((expressionBox != null) && useComboBox)
		{
			this.expressionBox.setSelectedItem(date);
		}
	}

	/**
	 * Applies the date to the local fields (not to the combo box)
	 *
	 * @param date the date to apply
	 */
	private void applyDate(Date date)
	{
		if (date == null)
		{
			this.expression.setText("");
		}
		else
		{
			String value = df.format(date);
			this.expression.setText(value);
		}
		this.dateFilter.setDate(date);
		this.dateShown = date;
	}

	/**
	 * Sets the date format to use
	 *
	 * @param df the date format to use
	 */
	public void setDateFormat(DateFormat df)
	{
		this.df = df;
	}

	/**
	 * Sets if the combo box should be used
	 *
	 * @param useComboBox true if we should use the combo box, false otherwise
	 */
	public void setUseComboBox(boolean useComboBox)
	{
		// Before the panel exists only the flag is stored, and createPanel reads it later.
		// Afterwards the shown input component is swapped and the options are rebuilt.
		boolean changed = (useComboBox != this.useComboBox);
		this.useComboBox = useComboBox;
		if (changed && (this.panel != null))
		{
			if (useComboBox)
			{
				this.filterLabel.setText(" ");
				this.panel.remove(expression);
				this.panel.add(expressionBox);
				this.rebuildFieldOptions();
			}
			else
			{
				this.filterLabel.setText(TableResourceManager.getString("DATE_FILTER_LABEL"));
				this.panel.remove(expressionBox);
				this.panel.add(expression);
				this.rebuildFieldOptions();
			}
		}
	}

	/**
	 * This will set the Filter that is to be used to back
	 * the visual filter.  This should be something compatible
	 * with the visual filter.
	 *
	 * @param filter The filte to use
	 */
	public void setFilter(Filter filter)
	{
		// Only a DateFilter is accepted, and anything else throws. The checkbox is read here, so
		// getPanel must have run first.
		if (filter instanceof DateFilter)
		{
			this.dateFilter = (DateFilter) filter;
			ignoreTime.setSelected(this.dateFilter.getDateComparator().getIgnoreTime());
		}
		else
		{
			throw new IllegalArgumentException("filter is not a DateFilter.");
		}
	}

	/**
	 * Determines if the current date should be used for selection
	 * if no date is selected.
	 *
	 * @param selectCurrentDateIfNull if the current date should be used
	 */
	public void setSelectCurrentDateIfNull(boolean selectCurrentDateIfNull)
	{
		this.selectCurrentDateIfNull = selectCurrentDateIfNull;
	}

	/**
	 * Shows the given table filter visually
	 *
	 * @param tableFilter the table filter to set visually (null clears the selection)
	 */
	public void setTableFilter(TableFilter tableFilter)
	{
		// Needs the panel to exist, since the option list is created there. A null filter only
		// selects the blank entry and leaves the date as it was.
		if (tableFilter == null)
		{
			fieldBoxOptions.setSelectedIndex(0);
			return;
		}

		// If we get in this branch then we know we have a not
		// table filter.
		boolean isNotFilter = false;
		if (tableFilter instanceof NotTableFilter)
		{
			NotTableFilter ntf = (NotTableFilter) tableFilter;
			tableFilter = ntf.getTableFilter();
			isNotFilter = true;
		}

		// Retrieve the filter
		Filter filter = tableFilter.getFilter();

		// This is an error that should never be seen
		if (filter == null)
		{
			throw new NullPointerException(
					"tableFilter's getFilter() method should return a non-null filter");
		}

		if (filter instanceof DateFilter)
		{
			DateFilter oldDateFilter = (DateFilter) tableFilter.getFilter();

			DateFilter df = (DateFilter) tableFilter.getFilter();
			boolean value = df.getDateComparator().getIgnoreTime();
			ignoreTime.setSelected(value);
			dateFilter.getDateComparator().setIgnoreTime(value);

			int comparison = df.getComparison();

			// Swap it if it is a not filter
			if (isNotFilter)
			{
				// Before an index is chosen, a not filter trades its code with its negation: 0 and 3,
				// 1 and 4, 2 and 5. For example, a NotTableFilter wrapping code 1 selects index 6.
				if (comparison == 0)
				{
					comparison = 3;
				}
				else
				if (comparison == 1)
				{
					comparison = 4;
				}
				else
				if (comparison == 2)
				{
					comparison = 5;
				}
				else
				if (comparison == 5)
				{
					comparison = 2;
				}
				else
				if (comparison == 3)
				{
					comparison = 0;
				}
				else
				if (comparison == 4)
				{
					comparison = 1;
				}
			}

			// Select the correct index
			switch (comparison)
			{
				case 0:
					fieldBoxOptions.setSelectedIndex(1);
					this.dateFilter.setComparison(0);
					break;
				case 1:
					fieldBoxOptions.setSelectedIndex(2);
					this.dateFilter.setComparison(1);
					break;
				case 2:
					fieldBoxOptions.setSelectedIndex(3);
					this.dateFilter.setComparison(2);
					break;
				case 3:
					fieldBoxOptions.setSelectedIndex(5);
					this.dateFilter.setComparison(3);
					break;
				case 4:
					fieldBoxOptions.setSelectedIndex(6);
					this.dateFilter.setComparison(4);
					break;
				case 5:
					fieldBoxOptions.setSelectedIndex(4);
					this.dateFilter.setComparison(5);
					break;
				default:
					fieldBoxOptions.setSelectedIndex(3);
					this.dateFilter.setComparison(2);
			}

			updateDateFormat();
			setDate(df.getDate());

			// A null date turns code 2 into the empty entry (index 7) and code 5 into the
			// not-empty entry (index 8), which only the comparison text lists.
			if (df.getDate() == null && useComparisonText)
			{
				if (comparison == 2)
				{
					fieldBoxOptions.setSelectedIndex(7);
				}
				else
				if (comparison == 5)
				{
					fieldBoxOptions.setSelectedIndex(8);
				}
			}

			// If is a filter we need to also show the values
			if (tableFilter instanceof ValuesTableFilter)
			{
				ValuesTableFilter vtf = (ValuesTableFilter) tableFilter;
				fieldBoxOptions.setSelectedIndex(isNotFilter ? 10 : 9);

				DateComboBox box = (DateComboBox) this.expressionBox;
				Object[] values = vtf.getValues();
				if (values != null)
				{
					List lst = Arrays.asList(values);
					box.setSelectedValues(lst);
					if (lst.size() > 0)
					{
						box.setSelectedItem(lst.get(0));
					}
				}
			}
		} // if
		else
		if ((filter instanceof PassFilter) || (filter instanceof BlockFilter))
		{
			// If a block or a pass filter
			fieldBoxOptions.setSelectedIndex(0);
		}
		else
		{
			// Not supported for this visual filter any other type
			fieldBoxOptions.setSelectedIndex(0);
		}
	}

	/**
	 * Set if the comparison text should be used
	 *
	 * @param useComparisonText true if the comparison text should be used,
	 * false otherwise
	 */
	public void setUseComparisonText(boolean useComparisonText)
	{
		boolean changed = (useComparisonText != this.useComparisonText);
		this.useComparisonText = useComparisonText;
		if (changed && (this.panel != null))
		{
			rebuildFieldOptions();
		}
	}

	/**
	 * Should perform the filter
	 *
	 * @return true to perform the filter false otherwise
	 */
	public boolean shouldApplyFilter()
	{
		if (useComboBox)
		{
			// In combo mode the empty and not-empty tests always apply. The in and not-in tests
			// apply whenever a selection list exists, even an empty one. Other indices need a
			// non-blank choice and a date.
			int compare = this.fieldBoxOptions.getSelectedIndex();
			boolean filter = (compare != 0) && (dateShown != null);

			// If it is empty or not empty then apply the filter
			if ((compare == 7) || (compare == 8))
			{
				filter = true;
			}
			else
			if ((compare == 9) || (compare == 10))
			{
				DateComboBox box = (DateComboBox) this.expressionBox;
				List lst = box.getSelectedValues();
				filter = (lst != null);
			}
			return filter;
		}
		else
		{
			return (fieldBoxOptions.getSelectedIndex() != 0) && (dateShown != null);
		}
	}

	/**
	 * Simple list cell renderer that makes the rendering
	 * of the date objects look a bit nicer.
	 */
	private class DateCellRenderer extends DefaultListCellRenderer
	{
		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus)
		{
			Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// A negative index is the closed combo's display area, which keeps the default text.
			// List entries show the formatted date.
			if (index >= 0)
			{
				Date date = (Date) value;
				this.setText(DateVisualFilter.this.getDateFormat().format(date));
			}
			return c;
		}
	}

	/**
	 * This panel when shown will make sure that it configures it
	 * self properly when the UI updates.
	 */
	private class FilterPanel extends JPanel
	{
		public void updateUI()
		{
			super.updateUI();
			if (DateVisualFilter.this == null)
			{
				return;
			}

			// updateUI also runs from the JPanel constructor, so nothing is refreshed until the
			// option list exists.
			if (DateVisualFilter.this.fieldBoxOptions == null)
			{
				return;
			}
			if (TableResourceManager.updateComponents())
			{
				DateVisualFilter.this.ignoreTime.setText(TableResourceManager.getString("DATE_FILTER_IGNORE_TIME"));
				if (DateVisualFilter.this.useComboBox)
				{
					DateVisualFilter.this.filterLabel.setText(" ");
				}
				else
				{
					DateVisualFilter.this.filterLabel.setText(TableResourceManager.getString("DATE_FILTER_LABEL"));
				}
				// Rebuilding the options on a resource change drops the current selection.
				DateVisualFilter.this.rebuildFieldOptions();
				DateVisualFilter.this.getDialog().setTitle(TableResourceManager.getString("DATE_FILTER_DLG_TITLE"));
				SwingUtilities.updateComponentTreeUI(DateVisualFilter.this.getDialog());
			}
		}
	}

}
