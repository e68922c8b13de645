/*
 * Builds a Swing filter row for a date column with an ignore-time check box, a comparison combo
 * box, and either a read-only text field or an editable combo box that shows the chosen date.
 * Clicking the date opens a date chooser dialog, built on first use, whose OK action stores the
 * date and calls fireFilter. The selected index of fieldBoxOptions is the shared state:
 * getTableFilter turns it into a TableFilter and setTableFilter turns a filter back into a
 * selection. dateShown and dateFilter hold the date between these calls. getPanel must build the
 * panel before many other methods run, because they use the components it creates.
 */
package com.obsator.filter;

import com.obsator.common.gui.TableResourceManager;
import com.obsator.component.CheckComboBox;
import com.obsator.core.startup.AppInitializer;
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

/**
 *
 * Visual filter that filters on dates.
 *
 */
public class DateVisualFilter extends VisualFilter {
    // Private transient fields:
    private static final transient DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    /**
     * Date-time format used when the ignore-time box is cleared; the date-only format above is
     * used when it is checked. Both are static, so every instance shares them.
     */
    private static final transient DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

    /**
     * When true and no date is shown, the dialog opens with today selected instead of an empty
     * selection.
     */
    protected boolean selectCurrentDateIfNull;
    protected JCheckBox ignoreTime = null;
    protected JComboBox fieldBoxOptions = null;
    protected JTextField expression = null;
    /**
     * Filter whose comparison code and date are changed in place by getTableFilter,
     * updateExpression and setTableFilter; setFilter can replace it.
     */
    protected DateFilter dateFilter = new DateFilter();
    protected JDateChooser dateChooser;
    protected JDialog dialog;
    /**
     * Date now shown in the text field or combo box, or null when none is chosen; getTableFilter
     * copies it back into dateFilter.
     */
    protected Date dateShown;
    protected JLabel filterLabel;
    /**
     * Display format, date-only until applyDateFormat picks one from the ignore-time box;
     * setDateFormat overrides it only until the next applyDateFormat.
     */
    protected DateFormat df = dateFormat;
    protected JComboBox expressionBox;
    /**
     * Chooses which of expression and expressionBox sits in the panel, and whether the is in and
     * is not in options are offered.
     */
    protected boolean useComboBox;
    /**
     * When true the options are localized words, including is empty and is not empty; when false
     * only the six comparison symbols follow the blank entry.
     */
    protected boolean useComparisonText;
    // Set while the field options are being refilled
    private boolean updatingFieldOptions;
    /**
     * Built by getPanel on first use; while it is null, the components below do not exist yet.
     */
    private JPanel panel;

    /**
     *  Constructs a date visual filter that uses the text based label.
     */
    public DateVisualFilter() {
        this(false);
    }

    /**
     * Constructs a date filter that can use a combo box if it's needed.
     *
     * @param useComboBoxMode Set to true if you want this filter to display a
     * combo box for selecting any amongst many filters.
     */
    public DateVisualFilter(boolean useComboBoxMode) {
        AppInitializer.initialize();
        setSelectCurrentDateIfNull(false);
        // The panel does not exist yet, so this only records the mode.
        setUseComboBox(useComboBoxMode);
    }

    private void openDialog() {
        bringUpDialog();
    }

    /**
     * Brings up the date chooser dialog.
     */
    protected void bringUpDialog() {
        // An existing date is both loaded into the chooser's view and selected, so the dialog
        // reopens on it.
        if (dateShown != null) {
            getDateChooser().loadDate(dateShown);

            getDateChooser().setSelectedDate(dateShown);
        } else {
            // With no date the chooser shows the current date; selectCurrentDateIfNull decides
            // whether that date is also selected.
            getDateChooser().loadCurrentDate();

            if (selectCurrentDateIfNull) {
                getDateChooser().setSelectedDate(new Date());
            } else {
                getDateChooser().clearSelectionDate();
            }
        }

        // The OK action set up in getDialog stores the pick and fires the filter.
        getDialog().setVisible(true);
    }

    /**
     * Needs the panel's ignoreTime box. Re-runs setDate with the same date so the text field and
     * combo editor are reformatted in the newly chosen format.
     */
    private void applyDateFormat() {
        if (ignoreTime.isSelected()) {
            df = dateFormat;
        } else {
            df = dateTimeFormat;
        }

        setDate(dateShown);
    }

    /**
     * Builds the combo box used in combo mode; its editor shows the chosen date formatted with
     * getDateFormat and is changed only through the dialog.
     */
    private JComboBox createExpressionBox() {
        JComboBox box = new CheckComboBox() {
            // Turns whatever item the combo hands its editor into formatted date text, and keeps
            // dateShown and dateFilter in step with it.
            public void configureEditor(ComboBoxEditor editor, Object obj) {
                // A null item clears the shown date, the text field and the filter's date.
                if (obj == null) {
                    super.configureEditor(editor, null);

                    if (DateVisualFilter.this == null) {
                        return;
                    }
                    updateExpression(null);
                    return;
                }

                // A string item is discarded: the selection is reset to the filter's own date and
                // the method calls itself with that date. A Date then takes the branch below, and
                // a null date takes the null branch above.
                if (obj instanceof String) {
                    Date filterDate = dateFilter.getDate();

                    // Keep the selected item in sync with the filter's date
                    if (getSelectedItem() != filterDate) {
                        setSelectedItem(filterDate);
                        getModel().setSelectedItem(filterDate);
                    }

                    super.configureEditor(editor, obj);
                    configureEditor(editor, filterDate);
                } else {
                    // A Date is formatted for the editor and recorded as the shown date and the
                    // filter's date.
                    Date date = (Date) obj;
                    String s = getDateFormat().format(date);
                    updateExpression(date);
                    super.configureEditor(editor, s);
                    return;
                }
            }

            public String getValue(Object obj) {
                return getDateFormat().format(obj);
            }

            // Passes the value to the base class only when it differs from the current selection,
            // with null checked separately, so selecting an equal date again goes no further.
            public void setSelectedItem(Object value) {
                Object selectedItem = getSelectedItem();

                if (value == null) {
                    if (selectedItem != null) {
                        super.setSelectedItem(value);
                    }
                } else if (selectedItem == null) {
                    super.setSelectedItem(value);
                } else if (!value.equals(selectedItem)) {
                    super.setSelectedItem(value);
                }
            }

            // Keeps the box out of focus traversal; the date is picked with the mouse and the
            // dialog.
            public boolean isFocusTraversable() {
                return false;
            }
        };

        // Renders the dates with the current date format
        DateCellRenderer renderer = new DateCellRenderer();
        box.setRenderer(renderer);

        // The editor component is disabled so it cannot be typed into; a mouse press opens the
        // dialog, but only while fireFilter has left the box enabled.
        Component ea = box.getEditor().getEditorComponent();
        ea.setEnabled(false);
        ea.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (expressionBox.isEnabled()) {
                    openDialog();
                }
            }
        });

        // Editable so the selected date appears through the editor configured above.
        box.setEditable(true);

        return box;
    }

    /**
     * Disables the date box for options 0, 7 and 8 (blank, is empty, is not empty), which need no
     * date. It then calls the base fireFilter unless fillFieldOptions is refilling the list.
     */
    public void fireFilter() {
        int i = fieldBoxOptions.getSelectedIndex();
        boolean enabled = (i == 0 || i == 8 || i == 7);

        expressionBox.setEnabled(!enabled);
        // removeAllItems and addItem raise item events that reach fireFilter through the listener
        // added in createPanel; this flag keeps those events from firing the filter.
        if (!updatingFieldOptions)
        {
            super.fireFilter();
        }
    }

    /**
     * The order of the items is the index scheme the whole class relies on: 0 blank, 1 to 6
     * comparisons, 7 and 8 empty checks, 9 and 10 membership.
     */
    private void fillFieldOptions() {
        updatingFieldOptions = true;
        fieldBoxOptions.removeAllItems();
        fieldBoxOptions.addItem("");

        if (useComparisonText) {
            fieldBoxOptions.addItem(TableResourceManager.getString("DATE_FILTER_LESS_THAN"));
            fieldBoxOptions.addItem(TableResourceManager.getString("DATE_FILTER_LESS_EQ_TO"));
            fieldBoxOptions.addItem(TableResourceManager.getString("DATE_FILTER_EQ_TO"));
            fieldBoxOptions.addItem(TableResourceManager.getString("DATE_FILTER_NE_TO"));
            fieldBoxOptions.addItem(TableResourceManager.getString("DATE_FILTER_GREAT_EQ_TO"));
            fieldBoxOptions.addItem(TableResourceManager.getString("DATE_FILTER_GREAT_THAN"));
            fieldBoxOptions.addItem(TableResourceManager.getString("DATE_FILTER_IS_EMPTY"));
            fieldBoxOptions.addItem(TableResourceManager.getString("DATE_FILTER_IS_NOT_EMPTY"));

            // The membership options need the multi-selection combo box, so they are added only in
            // combo mode.
            if (useComboBox) {
                fieldBoxOptions.addItem(TableResourceManager.getString("DATE_FILTER_IS_IN"));
                fieldBoxOptions.addItem(TableResourceManager.getString("DATE_FILTER_IS_NOT_IN"));
            }
        } else {
            // Symbol mode stops at index 6, so indexes 7 to 10 cannot be selected in it.
            fieldBoxOptions.addItem("<");
            fieldBoxOptions.addItem("<=");
            fieldBoxOptions.addItem("=");
            fieldBoxOptions.addItem("<>");
            fieldBoxOptions.addItem(">=");
            fieldBoxOptions.addItem(">");
        }

        updatingFieldOptions = false;
    }

    /**
     * Gets the dateChooser.
     *
     * @return Returns a JDateChooser
     */
    public JDateChooser getDateChooser() {
        // Created on first use and reused by the dialog afterwards.
        if (dateChooser == null) {
            dateChooser = new JDateChooser();
        }

        return dateChooser;
    }

    /**
     * Get the date format to apply.
     * @return Returns the date format to apply in the filter.
     */
    public DateFormat getDateFormat() {
        return df;
    }

    /**
     * Built once on first use, with the option combo box as its parent; later calls return the
     * same dialog.
     */
    private JDialog getDialog() {
        if (dialog == null) {
            ActionListener actionListener = new ActionListener() {
                // OK handler: a cleared selection gives a null date, which empties the shown date,
                // and then the filter is fired again.
                public void actionPerformed(ActionEvent e) {
                    Calendar calendar = getDateChooser().getSelectedDate();
                    setDate((calendar == null) ? null : calendar.getTime());
                    fireFilter();
                }
            };

            String title = TableResourceManager.getString("DATE_FILTER_DLG_TITLE");

            dialog = JDateChooser.createDialog(fieldBoxOptions, title, true, getDateChooser(), actionListener, null);
        }

        return dialog;
    }

    public JTextField getExpression() {
        return expression;
    }

    public JComboBox getExpressionBox() {
        return expressionBox;
    }

    public JComboBox getFieldBoxOptions() {
        return fieldBoxOptions;
    }

    public Filter getFilter() {
        return dateFilter;
    }

    public JLabel getFilterLabel() {
        return filterLabel;
    }

    /**
     * Gets the ignore time check box.
     *
     * @return Returns the ignore time check box.
     */
    public JCheckBox getIgnoreTime() {
        return ignoreTime;
    }

    /**
     * Caches the panel so its components are built once and every later call gets the same panel.
     */
    public JPanel getPanel() {
        if (panel == null) {
            panel = createPanel();
        }

        return panel;
    }

    /**
     * Gets the selectCurrentDateIfNull flag.
     *
     * @return Returns true if the current date should be selected on the date filter dialog.  Returns false otherwise.
     */
    public boolean getSelectCurrentDateIfNull() {
        return selectCurrentDateIfNull;
    }

    /**
     * Gets the filter based on the current state of the visual filter.
     *
     * @return a TableFilter
     */
    public TableFilter getTableFilter() {
        TableFilter filter;
        Filter tmp = dateFilter;

        // The check box is read on every call, so a toggle takes effect in the next table filter.
        dateFilter.getDateComparator().setIgnoreTime(ignoreTime.isSelected());
        // The shown date again, as an earlier is empty or is not empty may have cleared it.
        dateFilter.setDate(dateShown);

        // Comparison type
        int i = fieldBoxOptions.getSelectedIndex();

        // Maps option indexes 1 to 6 to comparison codes 0, 1, 2, 5, 3, 4, the inverse of the
        // mapping in createPanel; index 0 leaves the comparison as it was.
        switch (i) {
            case 0:
                break;
            case 1:
                dateFilter.setComparison(0);
                break;
            case 2:
                dateFilter.setComparison(1);
                break;
            case 3:
                dateFilter.setComparison(2);
                break;
            case 4:
                dateFilter.setComparison(5);
                break;
            case 5:
                dateFilter.setComparison(3);
                break;
            case 6:
                dateFilter.setComparison(4);
                break;
            // Is empty: the shared dateFilter is set to accept null with no date, but the returned
            // filter wraps a new BlankFilter instead.
            case 7:
                dateFilter.setComparison(2);
                dateFilter.setDate(null);
                dateFilter.setAcceptNull(true);
                tmp = new BlankFilter();
                break;
            // Is not empty builds the same BlankFilter, which is negated further down.
            case 8:
                dateFilter.setComparison(5);
                dateFilter.setDate(null);
                dateFilter.setAcceptNull(true);
                tmp = new BlankFilter();
                break;

            // Membership options use equality for each chosen value; the values come from the
            // combo box below.
            case 9: // IS_IN

                dateFilter.setComparison(2);
                break;
            case 10: // IS_NOT_IN

                dateFilter.setComparison(2);
                break;
            // Any other index, such as -1 when nothing is selected, falls back to equality and
            // selects the = option.
            default:
                dateFilter.setComparison(2);
                fieldBoxOptions.setSelectedIndex(3); // FIELD EQUALS
        }

        // Only the membership options switch the combo box into multiple selection.
        if ((i == 9) || (i == 10)) {
            ((CheckComboBox) expressionBox).setMultipleSelection(true);
        } else {
            ((CheckComboBox) expressionBox).setMultipleSelection(false);
        }

        // The selected dates become a ValuesTableFilter that shares dateFilter; no selection gives
        // an empty array rather than null, and index 10 negates the result.
        if (((CheckComboBox) expressionBox).getMultipleSelection()) {
            List selectedItems = ((CheckComboBox) expressionBox).getSelectedValues();

            if (selectedItems == null) {
                selectedItems = new ArrayList();
            }

            Object[] values = selectedItems.toArray();

            ValuesTableFilter valuesTableFilter = new ValuesTableFilter(values, dateFilter);
            filter = valuesTableFilter;

            if (i == 10) {
                filter = new NotTableFilter(filter);
            }
        } else {
            // Single-value cases: 7 and 8 wrap the BlankFilter, and the rest wrap dateFilter
            // itself, so the result reads the state set above.
            if (i == 7) {
                filter = new TableFilter(tmp);
            } else if (i == 8) {
                filter = new NotTableFilter(new TableFilter(tmp));
            } else {
                filter = new TableFilter(dateFilter);
            }
        }

        return filter;
    }

    public boolean getUseComparisonText() {
        return useComparisonText;
    }

    /**
     * Determines if this filter can display a combo box if needed.
     *
     * @return Returns true if this filter can display the combo box if needed.
     */
    public boolean getUseComboBox() {
        return useComboBox;
    }

    /**
     * Lays the components out left to right: ignore-time box, option box, label, then the date
     * field or combo box. The options are filled and the first selection made before the listeners
     * are attached, so these first steps do not reach fireFilter through them.
     */
    private JPanel createPanel() {
        ignoreTime = createCheckBox(TableResourceManager.getString("DATE_FILTER_IGNORE_TIME"), false);
        fieldBoxOptions = com.obsator.ui.ComboBoxFactory.createComboBox();
        fieldBoxOptions.setEditable(false);
        fillFieldOptions();

        // The option box is pinned to its preferred size so BoxLayout does not stretch it.
        Dimension dim = fieldBoxOptions.getPreferredSize();
        fieldBoxOptions.setMaximumSize(dim);
        fieldBoxOptions.setMinimumSize(dim);

        // Key events are swallowed and the caret removed, so the field only displays the date; a
        // click opens the dialog instead.
        expression = new JTextField(5) {
            protected void processKeyEvent(KeyEvent keyEvent) {
            }
        };
        expression.getCaret().deinstall(expression);

        // Limit how wide the text field can grow
        Dimension expMaxSize = expression.getPreferredSize();
        // The maximum width is 1000 while the height stays at the preferred height, so BoxLayout
        // can widen the field but not make it taller.
        expMaxSize.width = 1000;
        expression.setMaximumSize(expMaxSize);

        // In combo mode the label is a blank placeholder that keeps its place in the layout.
        String s = (useComboBox) ? " " : TableResourceManager.getString("DATE_FILTER_LABEL");
        filterLabel = new JLabel(s);

        JPanel panel = new FilterPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(ignoreTime);
        panel.add(Box.createRigidArea(new Dimension(10, 0)));
        panel.add(fieldBoxOptions);
        panel.add(Box.createRigidArea(new Dimension(10, 0)));
        panel.add(filterLabel);
        panel.add(Box.createRigidArea(new Dimension(5, 0)));

        // Setup the expressionBox as well
        expressionBox = createExpressionBox();

        // The date combo box takes the option box's preferred height and a fixed width of 150.
        Dimension expressionBoxDim = fieldBoxOptions.getPreferredSize();
        expressionBoxDim.width = 150;
        expressionBox.setPreferredSize(expressionBoxDim);

        // Both date components are built, but only the one for the current mode is added;
        // setUseComboBox swaps them later.
        if (useComboBox) {
            panel.add(expressionBox);
        } else {
            panel.add(expression);
        }

        // Select the option matching the filter's comparison.
        switch (dateFilter.getComparison()) {
            // Code 5 maps to index 4, and codes 3 and 4 to indexes 5 and 6; any other code leaves
            // the option box's selection as it is.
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

        // Only SELECTED events fire the filter, so a change of option fires once rather than also
        // for the item that was deselected.
        fieldBoxOptions.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    fireFilter();
                }
            }
        });

        expression.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                bringUpDialog();
            }
        });

        // The check box takes the filter comparator's setting before the format is chosen from it.
        ignoreTime.setSelected(dateFilter.getDateComparator().getIgnoreTime());
        applyDateFormat();

        // After applyDateFormat().
        ignoreTime.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                applyDateFormat();
                fireFilter();
            }
        });

        // Update the dialog when the look and feel changes
        panel.addPropertyChangeListener("UI", new PropertyChangeListener() {
            // Runs on look-and-feel changes; a dialog that was never opened is not built here.
            public void propertyChange(PropertyChangeEvent e) {
                if (dialog == null) {
                    return;
                }

                SwingUtilities.updateComponentTreeUI(getDialog());
                getDialog().pack();
            }
        });

        return panel;
    }

    /**
     * Sets the current date shown within the filter.
     *
     * @param date A java.util.Date.
     */
    public void setDate(Date date) {
        // Requires the panel, since updateExpression writes to the text field. The text, dateShown
        // and dateFilter are always updated; in combo mode the box is also updated, and its editor
        // repeats the update through configureEditor.
        updateExpression(date);

        if ((expressionBox != null) && useComboBox) {
            expressionBox.setSelectedItem(date);
        }
    }

    /**
     * Formats with the current df, or clears the text for null; dateShown and the filter's date
     * are always set together here.
     */
    private void updateExpression(Date newDate) {
        if (newDate == null) {
            expression.setText("");
        } else {
            String text = df.format(newDate);
            expression.setText(text);
        }

        dateFilter.setDate(newDate);
        dateShown = newDate;
    }

    /**
     * Sets the DateFormat for the filter.
     *
     * @param format A DateFormat.
     */
    public void setDateFormat(DateFormat format) {
        // Takes effect on the next setDate; applyDateFormat replaces it whenever the ignore-time
        // box changes or setTableFilter runs.
        this.df = format;
    }

    /**
     * Determines if the VisualFilter will allow for the combo box mode or not.
     *
     * @param useComboBoxMode True will enable the combo box mode; false will disable combo box mode.
     */
    public void setUseComboBox(boolean useComboBoxMode) {
        // Once the panel exists, a change of mode swaps the date component and refills the
        // options, since indexes 9 and 10 exist only in combo mode; before that only the flag is
        // stored.
        boolean changed = (useComboBoxMode != useComboBox);
        useComboBox = useComboBoxMode;

        if (changed && (panel != null)) {
            if (useComboBox) {
                filterLabel.setText(" ");
                panel.remove(expression);
                panel.add(expressionBox);
                fillFieldOptions();
            } else {
                filterLabel.setText(TableResourceManager.getString("DATE_FILTER_LABEL"));
                panel.remove(expressionBox);
                panel.add(expression);
                fillFieldOptions();
            }
        }
    }

    public void setFilter(Filter filter) {
        // Needs the panel for the check box. Anything other than a DateFilter, including null, is
        // rejected.
        if (filter instanceof DateFilter) {
            dateFilter = (DateFilter) filter;

            ignoreTime.setSelected(dateFilter.getDateComparator().getIgnoreTime());
        } else {
            throw new IllegalArgumentException("filter is not a DateFilter.");
        }
    }

    /**
     * Determines if the current date should be selected when the date filter dialog appears for a null date value.
     *
     * @param selectCurrentDateIfNull Set to true to select the current date when the date filter dialog appears if the date value is null.
     */
    public void setSelectCurrentDateIfNull(boolean selectCurrentDateIfNull) {
        this.selectCurrentDateIfNull = selectCurrentDateIfNull;
    }

    /**
     * Sets the TableFilter for this filter.
     *
     * @param tableFilter - The table filter.
     */
    public void setTableFilter(TableFilter tableFilter) {
        // Does the reverse of getTableFilter: it chooses the option, comparison, check box state
        // and date that would rebuild the given filter.
        boolean not = false;
        Filter filter;

        if (tableFilter == null) {
            // a null table filter occurs if all visual filters
            // have been cleared or initialized
            fieldBoxOptions.setSelectedIndex(0);
            return;
        }

        // See if this table filter is a NotTableFilter
        if (tableFilter instanceof NotTableFilter) {
            // Only one level of negation is unwrapped; the flag is applied to the inner filter
            // below.
            not = true;
            tableFilter = ((NotTableFilter) tableFilter).getTableFilter();
        }

        filter = tableFilter.getFilter();

        // A null inner filter is reported as an error rather than treated as cleared.
        if (filter == null) {
            throw new NullPointerException("tableFilter's getFilter() method should return a non-null filter");
        }

        // Branch out depending on the type of filter
        if (filter instanceof DateFilter) {
            DateFilter newDateFilter = (DateFilter) tableFilter.getFilter();
            DateFilter tmp = (DateFilter) tableFilter.getFilter();

            // The incoming setting goes to both the check box and the local comparator, because
            // the incoming DateFilter can be a different object from dateFilter.
            boolean it = tmp.getDateComparator().getIgnoreTime();
            ignoreTime.setSelected(it);

            // Apply the ignore time to the visual filter's local comparator as well.
            dateFilter.getDateComparator().setIgnoreTime(it);

            int type = tmp.getComparison();

            // A negated date filter is shown as its paired comparison: 0↔3, 1↔4, 2↔5. Other codes
            // are kept as they are.
            if (not) {
                // For example, a negated code 0, shown at index 1 when plain, becomes code 3 and
                // is shown at index 5.
                switch (type) {
                    case 0:
                        type = 3;
                        break;
                    case 1:
                        type = 4;
                        break;
                    case 2:
                        type = 5;
                        break;
                    case 5:
                        type = 2;
                        break;
                    case 3:
                        type = 0;
                        break;
                    case 4:
                        type = 1;
                        break;
                }
            }

            // Same code-to-index mapping as createPanel, and the code is also stored in the local
            // dateFilter; unknown codes fall back to equality at index 3.
            switch (type) {
                case 0:
                    fieldBoxOptions.setSelectedIndex(1);
                    dateFilter.setComparison(0);
                    break;
                case 1:
                    fieldBoxOptions.setSelectedIndex(2);
                    dateFilter.setComparison(1);
                    break;
                case 2:
                    fieldBoxOptions.setSelectedIndex(3);
                    dateFilter.setComparison(2);
                    break;
                case 3:
                    fieldBoxOptions.setSelectedIndex(5);
                    dateFilter.setComparison(3);
                    break;
                case 4:
                    fieldBoxOptions.setSelectedIndex(6);
                    dateFilter.setComparison(4);
                    break;
                case 5:
                    fieldBoxOptions.setSelectedIndex(4);
                    dateFilter.setComparison(5);
                    break;
                default:
                    fieldBoxOptions.setSelectedIndex(3);
                    dateFilter.setComparison(2);
            }

            // The format is refreshed from the check box set above before the date is shown, so
            // the text matches the ignore-time setting.
            applyDateFormat();
            setDate(tmp.getDate());

            // Handle the cases when the date is null, it's the equivalent of IS_EMPTY
            if (tmp.getDate() == null && useComparisonText) {
                // Example: a negated equality filter with no date becomes code 5 at index 4 and is
                // then moved to index 8, is not empty. This happens only when the worded options
                // exist.
                if (type == 2) {
                    fieldBoxOptions.setSelectedIndex(7);
                } else if (type == 5) {
                    fieldBoxOptions.setSelectedIndex(8);
                }
            }

            // Checked on the unwrapped filter, so a negated ValuesTableFilter selects index 10 and
            // a plain one index 9, overriding the selection made above.
            if (tableFilter instanceof ValuesTableFilter) {
                ValuesTableFilter valuesTableFilter = (ValuesTableFilter) tableFilter;

                if (not) {
                    fieldBoxOptions.setSelectedIndex(10);
                } else {
                    fieldBoxOptions.setSelectedIndex(9);
                }

                CheckComboBox multipleCombo = (CheckComboBox) expressionBox;
                Object[] itemValues = valuesTableFilter.getValues();

                // A null value array leaves the combo's selection as it was; otherwise the first
                // value also becomes the selected item.
                if (itemValues != null) {
                    List items = Arrays.asList(itemValues);

                    // select the stored values
                    multipleCombo.setSelectedValues(items);

                    if (items.size() > 0) {
                        multipleCombo.setSelectedItem(items.get(0));
                    }
                }
            }
        } else if ((filter instanceof PassFilter) || (filter instanceof BlockFilter)) {
            // Pass and block filters are shown as the blank option.
            fieldBoxOptions.setSelectedIndex(0); // <EMPTY>
        } else if (filter instanceof BlankFilter) {
            // A BlankFilter maps to is empty, or to is not empty when it was wrapped in a
            // NotTableFilter, matching what getTableFilter builds for indexes 7 and 8.
            fieldBoxOptions.setSelectedIndex(not ? 8 : 7);
        } else {
            fieldBoxOptions.setSelectedIndex(0); // <EMPTY>
        }
    }

    public void setUseComparisonText(boolean useComparisonText) {
        // The options are refilled only when the flag changes and the panel exists; the option
        // selected before is not selected again here.
        boolean changed = (useComparisonText != this.useComparisonText);
        this.useComparisonText = useComparisonText;

        if (changed && (panel != null)) {
            fillFieldOptions();
        }
    }

    /**
     * In combo mode, any non-blank option with a date passes, 7 and 8 pass without a date, and 9
     * and 10 pass only when the combo box returns a non-null list, even an empty one. Example:
     * index 3 with no date gives false, while index 7 gives true.
     */
    public boolean shouldApplyFilter() {
        if (useComboBox) {
            int i = fieldBoxOptions.getSelectedIndex();

            // All options except for empty need a date to filter on
            boolean isOk = false;

            if ((i != 0) && (dateShown != null)) {
                isOk = true;
            }

            if ((i == 7) || (i == 8)) {
                isOk = true; // IS EMPTY, and IS NOT EMPTY just need this
            } else if ((i == 9) || (i == 10)) {
                CheckComboBox checkOptions = (CheckComboBox) (expressionBox);
                isOk = (checkOptions.getSelectedValues() != null);
            }

            return isOk;
        }

        // Outside combo mode the option must be non-blank and a date must be shown, so 7 and 8
        // with no date return false here.
        return ((fieldBoxOptions.getSelectedIndex() != 0) && (dateShown != null));
    }

    /**
     * Formats each date in the drop-down list with the owner's current format, so a format change
     * shows on the next repaint.
     */
    private class DateCellRenderer extends DefaultListCellRenderer {
        private final DateVisualFilter owner;

        private DateCellRenderer() {
            owner = DateVisualFilter.this;
        }

        public Component getListCellRendererComponent(JList list, Object o, int position, boolean isSelected, boolean focus) {
            Component comp = super.getListCellRendererComponent(list, o, position, isSelected, focus);

            // Index -1 is the combo box's own display area; only list rows are reformatted, and
            // each row item must be a Date.
            if (position >= 0) {
                Date date = (Date) (o);
                setText(owner.getDateFormat().format(date));
            }

            return comp;
        }
    }

    // Panel that refreshes its texts when the UI is updated
    private class FilterPanel extends JPanel {
        // Still null while the JPanel constructor calls updateUI()
        private final DateVisualFilter owner;

        FilterPanel() {
            owner = DateVisualFilter.this;
        }

        /**
         * Refreshes the localized texts, the option list and the dialog title when
         * TableResourceManager reports an update; the owner guard skips the call made while the
         * panel is still being constructed.
         */
        public void updateUI() {
            super.updateUI();

            if (owner == null) {
                return;
            }

            if (fieldBoxOptions == null) {
                return;
            }

            if (TableResourceManager.updateComponents()) {
                ignoreTime.setText(TableResourceManager.getString("DATE_FILTER_IGNORE_TIME"));

                if (useComboBox) {
                    filterLabel.setText(" ");
                } else {
                    filterLabel.setText(TableResourceManager.getString("DATE_FILTER_LABEL"));
                }

                // getDialog builds the dialog here if it was not built yet.
                fillFieldOptions();
                getDialog().setTitle(TableResourceManager.getString("DATE_FILTER_DLG_TITLE"));
                SwingUtilities.updateComponentTreeUI(getDialog());
            }
        }
    }
}
