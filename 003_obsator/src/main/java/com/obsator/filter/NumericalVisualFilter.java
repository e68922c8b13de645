package com.obsator.filter;

import com.obsator.core.startup.AppInitializer;
import com.obsator.common.gui.TableResourceManager;
import com.obsator.component.CheckComboBox;
import com.obsator.ui.ComboBoxFactory;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.accessibility.Accessible;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * A UI Filter to aid the user in setting up numerical filters for a table.
 * @see NumberFilter
 */
public class NumericalVisualFilter extends VisualFilter
{
    protected JComboBox fieldBoxOptions = null;

    /** The filter controlled by this UI component */
    protected NumberFilter numberFilter;
    
    /** The text field for the comparison value */
    protected JTextField expression = null;

    protected JLabel filterLabel;

    /** The NumberFormat that will format numbers into displayable strings */
    protected NumberFormat nf;

    /** The combo box for the comparison value */
    protected JComboBox expressionBox;

    // if true, the expression combo box is shown instead of the text field
    protected boolean useComboBox;

    protected boolean useComparisonText;

    private ExpressionKeyListener keyListener = new ExpressionKeyListener();

    private boolean rebuilding;

    private Number selectedNumber;

    /**
     * Number last chosen in the expression combo box; cleared when the
     * user types into its editor.
     */
    private Number pendingNumber;

    private FilterActionListener actionListener = new FilterActionListener();

    private ComparisonItemListener itemListener = new ComparisonItemListener();

    private JPanel panel;
    
    /**
     * Create a new NumericalVisualFilter
     */
    public NumericalVisualFilter()
    {
        this(new IntegerFilter(), false);
    }
    
    /**
     * Create a new NumericalVisualFilter
     * @param filter
     */
    public NumericalVisualFilter(NumberFilter filter)
    {
        this(filter, false);
    }
    
    /**
     * Create a new NumericalVisualFilter
     * @param nf the NumberFilter
     * @param useComboBox 
     */
    public NumericalVisualFilter(NumberFilter nf, boolean useComboBox)
    {
        AppInitializer.initialize();
        this.numberFilter = nf;
        this.nf = NumberFormat.getNumberInstance();
        // Do not use grouping separators in formatted numbers
        this.nf.setGroupingUsed(false);
        // panel is still null here, so this only records the flag.
        setUseComboBox(useComboBox);
    }

    /**
     * Create a new NumericalVisualFilter
     * @param useComboBox
     */
    public NumericalVisualFilter(boolean useComboBox)
    {
        this(new IntegerFilter(), useComboBox);
    }
    
    /**
     * Fire filter.
     */
    public void fireFilter()
    {
        boolean disableCombo = false;
        // Disable the combo box if a comparison option that
        // does not need a value is selected
        int selectionIndex = fieldBoxOptions.getSelectedIndex();

        if ((selectionIndex == 0) // none
                || (selectionIndex == 8) // not blank
                || (selectionIndex == 7)) // blank
        {
            disableCombo = true;
        }

        expressionBox.setEnabled(!disableCombo);

        if (!rebuilding)
        {
            super.fireFilter();
        }
    }

    /**
     * Rebuild combo box options.
     */
    private void rebuildOptions()
    {
        // removeAllItems and addItem fire item events. While rebuilding is set, fireFilter only
        // updates the enabled state and never runs the table filter on the half-built list.
        rebuilding = true;
        fieldBoxOptions.removeAllItems();
        fieldBoxOptions.addItem(""); // none
        if (useComparisonText)
        {
            fieldBoxOptions.addItem(
                    TableResourceManager.getString("NUMERICAL_FILTER_LESS_THAN"));
            fieldBoxOptions.addItem(
                    TableResourceManager.getString("NUMERICAL_FILTER_LESS_EQ_TO"));
            fieldBoxOptions.addItem(
                    TableResourceManager.getString("NUMERICAL_FILTER_EQ_TO"));
            fieldBoxOptions.addItem(
                    TableResourceManager.getString("NUMERICAL_FILTER_NE_TO"));
            fieldBoxOptions.addItem(
                    TableResourceManager.getString("NUMERICAL_FILTER_GREAT_EQ_TO"));
            fieldBoxOptions.addItem(
                    TableResourceManager.getString("NUMERICAL_FILTER_GREAT_THAN"));
            fieldBoxOptions.addItem(TableResourceManager
                    .getString("NUMERICAL_FILTER_IS_EMPTY"));
            fieldBoxOptions.addItem(TableResourceManager
                    .getString("NUMERICAL_FILTER_IS_NOT_EMPTY"));

            if (useComboBox) // is in / is not in need the combo box
            {
                fieldBoxOptions.addItem(TableResourceManager
                        .getString("NUMERICAL_FILTER_IS_IN"));
                fieldBoxOptions.addItem(TableResourceManager
                        .getString("NUMERICAL_FILTER_IS_NOT_IN"));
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
        rebuilding = false;
    }

    /**
     * Get the expression text field
     * @return JTextField
     */
    public JTextField getExpression()
    {
        return expression;
    }

    /**
     * Get the expression combo box
     * @return JComboBox
     */
    public JComboBox getExpressionBox()
    {
        return expressionBox;
    }

    /**
     * Get the filter ComboBox
     * @return JComboBox
     */
    public JComboBox getFieldBoxOptions()
    {
        return fieldBoxOptions;
    }

    /**
     * Get the number filter.
     * @return Filter
     */
    public Filter getFilter()
    {
        return numberFilter;
    }

    /**
     * Get the filter label.
     * @return JLabel
     */
    public JLabel getFilterLabel()
    {
        return filterLabel;
    }

    /**
     * Get the number format.
     * @return NumberFormat
     */
    public NumberFormat getNumberFormat()
    {
        return nf;
    }

    /**
     * Get the internal panel used by this filter.
     * @return JPanel
     */
    public JPanel getPanel()
    {
        // Built once; later calls return the same panel.
        if (panel == null)
        {
            panel = buildPanel();
        }
        return panel;
    }

    /**
     * Build the table filter for the selected comparison option.
     * @return TableFilter
     */
    public TableFilter getTableFilter()
    {
        Filter filter = numberFilter;
        TableFilter tf;
        // fieldBoxOptions and expressionBox are created only when getPanel first builds the panel.
        // Called earlier, this throws NullPointerException, as do fireFilter, setNumber,
        // setTableFilter and shouldApplyFilter.
        int option = fieldBoxOptions.getSelectedIndex();

        switch (option)
        {
            case 0:
                break;// do nothing
            // Option indexes map to comparison codes in list order: 1 to 0 (<), 2 to 1 (<=), 3 to
            // 2 (=), 4 to 5 (<>), 5 to 3 (>=), 6 to 4 (>). buildPanel and setTableFilter use the
            // reverse of this table, so all three must change together.
            case 1:
                numberFilter.setComparison(0);
                break;
            case 2:
                numberFilter.setComparison(1);
                break;
            case 3:
                numberFilter.setComparison(2);
                break;
            case 4:
                numberFilter.setComparison(5);
                break;
            case 5:
                numberFilter.setComparison(3);
                break;
            case 6:
                numberFilter.setComparison(4);
                break;
            case 7: // is empty
                numberFilter.setComparison(2);
                numberFilter.setNumber(null);
                numberFilter.setAcceptNull(true);
                filter = new BlankFilter();
                break;
            case 8: // is not empty
                numberFilter.setComparison(5);
                numberFilter.setNumber(null);
                numberFilter.setAcceptNull(true);
                filter = new BlankFilter();
                break;
            case 9: // is in
                numberFilter.setComparison(2);
                break;
            // Is in and is not in both set EQ; they differ only by the NotTableFilter wrapper
            // added below.
            case 10: // is not in
                numberFilter.setComparison(2);
                break;
            // Reached for index -1 (nothing selected) or any index past the list. Selecting index
            // 3 fires an item event, so the filter fires again with EQ.
            default:
                numberFilter.setComparison(2);
                fieldBoxOptions.setSelectedIndex(3); // Force setting to EQ
                break;
        }

        // use the number chosen in the combo box
        if (useComboBox && selectedNumber != null)
        {
            numberFilter.setNumber(selectedNumber);
        }

        // is empty / is not empty take no number
        if ((option == 7) || (option == 8))
        {
            // Runs after the combo box number is applied above, which would otherwise put a number
            // back into the filter for is empty and is not empty.
            numberFilter.setNumber(null);
        }
        // expressionBox is always a NumberComboBox, which is a CheckComboBox, so these casts hold
        // once the panel is built.
        if ((option == 9) || (option == 10)) // is in/is not in
        {
            ((CheckComboBox) expressionBox).setMultipleSelection(true);
        }
        else
        {
            ((CheckComboBox) expressionBox).setMultipleSelection(false);
        }

        // Create a values filter if we are using multi-selection
        // This is for the is in/is not in
        // case. Otherwise
        // create a normal table filter
        if (((CheckComboBox) expressionBox).getMultipleSelection())
        {
            // A null selection becomes an empty array, so the ValuesTableFilter is still created,
            // with no values.
            List obs = ((CheckComboBox) expressionBox).getSelectedValues();
            if (obs == null)
            {
                obs = new ArrayList();
            }
            Object[] selected = obs.toArray();
            tf = new ValuesTableFilter(selected, numberFilter);
            if (option == 10)
            {
                tf = new NotTableFilter(tf);
            }
        }
        else if (option == 7) // is empty
        {
            // make sure we create a TableFilter not a NotTableFilter
            tf = new TableFilter(filter);
        }
        else if (option == 8) // is not empty
        {
            tf = new NotTableFilter(new TableFilter(filter));
        }
        else
        {
            // create a normal one
            tf = new TableFilter(filter);
        }

        return tf;
    }

    /**
     * Get if useComparisonText is set.
     * @return boolean
     */
    public boolean getUseComparisonText()
    {
        return useComparisonText;
    }

    /**
     * Get if combo box is used.
     * @return boolean
     */
    public boolean getUseComboBox()
    {
        return useComboBox;
    }

    /**
     * Return true if a number has been chosen in the combo box, otherwise false.
     * @return boolean
     */
    private boolean hasNumber()
    {
        return selectedNumber != null;
    }

    /**
     * Build the filter panel.
     * @return JPanel
     */
    private JPanel buildPanel()
    {
        fieldBoxOptions = ComboBoxFactory.createComboBox();
        fieldBoxOptions.setEditable(false);

        rebuildOptions();

        Dimension dim = fieldBoxOptions.getPreferredSize();

        // Fixing both sizes keeps the option box from stretching in the X_AXIS BoxLayout.
        fieldBoxOptions.setMaximumSize(dim);
        fieldBoxOptions.setMinimumSize(dim);

        expression = new JTextField(5);

        expression.addKeyListener(keyListener);

        dim = expression.getPreferredSize();
        // A large maximum width lets the text field take the rest of the row while its height
        // stays at the preferred value.
        dim.width = 1000;
        expression.setMaximumSize(dim);

        expressionBox = new NumberComboBox();
        expressionBox.addActionListener(actionListener);

        // typing in the editor discards the number chosen from the list
        expressionBox.getEditor().getEditorComponent().addKeyListener(new KeyAdapter()
        {
            public void keyTyped(KeyEvent e)
            {
                // Without this, the next string passed to configureEditor would be replaced by the
                // earlier list choice instead of the typed value.
                pendingNumber = null;
            }
        });

        // Figure out how to draw cells
        ListCellRenderer lcr = new NumberCellRenderer();
        expressionBox.setRenderer(lcr);

        // editable so the user can type a number
        expressionBox.setEditable(true);

        // use the option box's preferred size with a fixed width
        dim = fieldBoxOptions.getPreferredSize();
        // Only the width is fixed; the height follows the option box so both sit level.
        dim.width = 150;
        expressionBox.setPreferredSize(dim);

        String filterStr =
            useComboBox ? " " : TableResourceManager
                    .getString("NUMERICAL_FILTER_LABEL");
        filterLabel = new JLabel(filterStr);

        JPanel fieldPanel = new FilterPanel();

        fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.X_AXIS));
        fieldPanel.add(fieldBoxOptions);
        fieldPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        fieldPanel.add(filterLabel);
        fieldPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        if (useComboBox)
        {
            fieldPanel.add(expressionBox);
        }
        else
        {
            fieldPanel.add(expression);
        }

        // select the option matching the filter's comparison
        switch (numberFilter.getComparison())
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
        // Added only after the initial selection, so building the panel fires no filter.
        fieldBoxOptions.addItemListener(itemListener);
        return fieldPanel;
    }

    /**
     * Set if a combo box is created
     * @param useCombo
     */
    public void setUseComboBox(boolean useCombo)
    {
        // The inputs are swapped only when a panel already exists. Before getPanel, the flag alone
        // decides which input buildPanel adds.
        boolean needUpdate = useCombo != useComboBox;
        this.useComboBox = useCombo;

        if (needUpdate && (panel != null))
        {
            if (useCombo)
            {
                filterLabel.setText(" ");
                // The new input is added at the end of the panel, which is where buildPanel placed
                // it, after the label.
                panel.remove(expression);
                panel.add(expressionBox);
                rebuildOptions();
            }
            else
            {
                filterLabel.setText(TableResourceManager
                        .getString("NUMERICAL_FILTER_LABEL"));
                panel.remove(expressionBox);
                panel.add(expression);
                rebuildOptions();
            }
        }
    }

    /**
     * Set the filter ComboBox
     * @param filter
     */
    public void setFilter(Filter filter)
    {
        // Anything that is not a NumberFilter, including null, fails instanceof and is rejected.
        if (filter instanceof NumberFilter)
        {
            this.numberFilter = (NumberFilter) filter;
        }
        else
        {
            throw new IllegalArgumentException("filter is not a NumberFilter.");
        }
    }

    /**
     * Set the number
     * @param nr
     */
    public void setNumber(Number nr)
    {
        // Selecting in the combo box goes through configureEditor, which also sets selectedNumber
        // and the filter number.
        if (useComboBox)
        {
            expressionBox.setSelectedItem(nr);
        }

        // A null number clears the text but leaves the filter's number as it was.
        if (nr == null)
        {
            expression.setText("");
        }
        else
        {
            String fp = nf.format(nr);
            expression.setText(fp);
            numberFilter.setNumber(nr);
        }
    }

    /**
     * Set the number format
     * @param nf
     */
    public void setNumberFormat(NumberFormat nf)
    {
        this.nf = nf;
    }

    /**
     * Set the table filter
     * @param tableFilter
     */
    public void setTableFilter(TableFilter tableFilter)
    {
        int comparison;
        boolean isNotTableFilter = false;

        // A null table filter clears the option, both inputs and the filter number.
        if (tableFilter == null)
        {
            fieldBoxOptions.setSelectedIndex(0);
            expression.setText(null);
            expressionBox.setSelectedItem(null);
            numberFilter.setNumber(null);
            return;
        }
        else if (tableFilter instanceof NotTableFilter)
        {
            // Only one NotTableFilter layer is removed. isNotTableFilter records it for the swap
            // below and for picking is not empty or is not in.
            NotTableFilter ntf = (NotTableFilter) tableFilter;
            tableFilter = ntf.getTableFilter();
            isNotTableFilter = true;
        }
        Filter filter = tableFilter.getFilter();

        if (filter == null)
        {
            throw new NullPointerException(
                    "tableFilter's getFilter() method should return a non-null filter");
        }
        else if (filter instanceof NumberFilter)
        {
            NumberFilter nf = (NumberFilter) tableFilter.getFilter();
            comparison = nf.getComparison();

            Number n = nf.getNumber();
            if (isNotTableFilter) // we need to reverse the comparison
            {
                // Each comparison code is swapped for its negation before selection: 0 with 3,
                // 1 with 4, 2 with 5.
                if (comparison == 0)
                {
                    comparison = 3;
                }
                else if (comparison == 1)
                {
                    comparison = 4;
                }
                else if (comparison == 2)
                {
                    comparison = 5;
                }
                else if (comparison == 5)
                {
                    comparison = 2;
                }
                else if (comparison == 3)
                {
                    comparison = 0;
                }
                else if (comparison == 4)
                {
                    comparison = 1;
                }
            }
            switch (comparison)
            {
                case 0:
                    fieldBoxOptions.setSelectedIndex(1);
                    numberFilter.setComparison(0);
                    break;
                case 1:
                    fieldBoxOptions.setSelectedIndex(2);
                    numberFilter.setComparison(1);
                    break;
                case 2:
                    fieldBoxOptions.setSelectedIndex(3);
                    numberFilter.setComparison(2);
                    break;
                case 3:
                    fieldBoxOptions.setSelectedIndex(5);
                    numberFilter.setComparison(3);
                    break;
                case 4:
                    fieldBoxOptions.setSelectedIndex(6);
                    numberFilter.setComparison(4);
                    break;
                case 5:
                    fieldBoxOptions.setSelectedIndex(4);
                    numberFilter.setComparison(5);
                    break;
                default:
                    fieldBoxOptions.setSelectedIndex(3);
                    numberFilter.setComparison(2);
                    break;
            }

            expression.setText(n == null ? null : n.toString());
            this.numberFilter.setNumber(n);
            expressionBox.setSelectedItem(numberFilter.getFilterPattern());

            // special cases
            if (numberFilter.getNumber() == null && useComparisonText)
            {
                // Indexes 7 to 10 exist only when useComparisonText is set, and 9 and 10 also need
                // useComboBox.
                if (comparison == 2)
                {
                    fieldBoxOptions.setSelectedIndex(7);
                }
                else if (comparison == 5)
                {
                    fieldBoxOptions.setSelectedIndex(8);
                }
            }
            // is in / is not in
            if (tableFilter instanceof ValuesTableFilter)
            {
                // Overrides the index chosen above. The first value also becomes the editor text.
                ValuesTableFilter vf = (ValuesTableFilter) tableFilter;
                if (isNotTableFilter)
                {
                    fieldBoxOptions.setSelectedIndex(10); // is not in
                }
                else
                {
                    fieldBoxOptions.setSelectedIndex(9); // is in
                }
                CheckComboBox cb = (CheckComboBox) expressionBox;
                Object[] values = vf.getValues();
                if (values != null)
                {
                    List lst = Arrays.asList(values);
                    cb.setSelectedValues(lst);
                    if (lst.size() > 0)
                    // Set the text of the combo box's text field
                    // using the first selected item
                    {
                        cb.setSelectedItem(lst.get(0));
                    }
                }
                return;
            }
            else
            {
                return;
            }
        }
        else if ((filter instanceof PassFilter)
                || (filter instanceof BlockFilter))
        {
            fieldBoxOptions.setSelectedIndex(0);
            expression.setText(null);
            expressionBox.setSelectedItem(null);
            numberFilter.setNumber(null);
            return;
        }
        else if (filter instanceof BlankFilter) // is empty, is not empty
        {
            // Only the option changes; the text field, the combo box and the filter number keep
            // their previous values.
            int idx = isNotTableFilter ? 8 : 7;
            fieldBoxOptions.setSelectedIndex(idx);
            return;
        }
        else
        {
            fieldBoxOptions.setSelectedIndex(0);
            expression.setText(null);
            expressionBox.setSelectedItem(null);
            numberFilter.setNumber(null);
            return;
        }
    }

    /**
     * Set if comparison option use String or symbol.
     * @param useComparisonText
     */
    public void setUseComparisonText(boolean useComparisonText)
    {
        boolean needUpdate = useComparisonText != this.useComparisonText;
        this.useComparisonText = useComparisonText;

        if (needUpdate && (panel != null))
        {
            rebuildOptions();
        }
    }

    /**
     * Returns true if the current settings describe a filter that should
     * be applied.
     * @return boolean
     */
    public boolean shouldApplyFilter()
    {
        if (useComboBox)
        {
            // if no option is selected
            // then do not filter
            int selectedIndex = fieldBoxOptions.getSelectedIndex();
            // Index 0 (none) never applies here unless it is overridden below.
            boolean should = selectedIndex != 0 && hasNumber();

            // Is empty and is not empty apply without any number.
            if ((selectedIndex == 7) || (selectedIndex == 8))
            {
                should = true;
            }
            else if ((selectedIndex == 9) || (selectedIndex == 10))
            // is in/is not in
            {
                List selected = ((CheckComboBox) expressionBox).getSelectedValues();
                // An empty selection list still counts as applicable; only null does not.
                should = (selected != null);
            }

            return should;
        }
        else
        {
            // fromString runs even when no option is selected, so this check also copies the text
            // field value into numberFilter.
            boolean success = numberFilter.fromString(expression.getText());
            return fieldBoxOptions.getSelectedIndex() != 0 && success;
        }
    }

    /**
     * Action listener that fires the filter.
     */
    private class FilterActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            fireFilter();
        }
    }

    /**
     * Number Cell Renderer
     */
    private class NumberCellRenderer extends DefaultListCellRenderer
    {
        public Component getListCellRendererComponent(JList list, Object value,
                                                      int index, boolean isSelected,
                                                      boolean cellHasFocus)
        {

            Component superComp =
                super.getListCellRendererComponent(list, value, index, isSelected,
                        cellHasFocus);

            // Index -1 is the value shown in the closed combo box and keeps the default text. List
            // items must be Numbers, or the cast throws ClassCastException.
            if (index >= 0) // editor not count
            {
                Number nr = (Number) value;
                setText(getNumberFormat().format(nr));
            }

            return superComp;
        }
    }

    /**
     * A combo box that holds numbers and shows them formatted with the
     * filter's number format.
     */
    private class NumberComboBox extends CheckComboBox
    {
        /**
         * Set to false while an item is selected from within
         * configureEditor(), so that the nested calls are ignored.
         */
        private boolean acceptEdits = true;

        public String getValue(Object item)
        {
            // NumberFormat.format(Object) accepts only Number values and throws
            // IllegalArgumentException for other items.
            return getNumberFormat().format(item);
        }

        /**
         * Parses the editor item into a number, shows it formatted and
         * keeps the filter's number in sync with it.
         */
        public void configureEditor(ComboBoxEditor anEditor, Object anItem)
        {
            if (!acceptEdits)
            {
                return;
            }

            Number nr;
            // if null then set the value to null
            // and return
            if (anItem == null)
            {
                selectedNumber = null;
                if (NumericalVisualFilter.this == null)
                {
                    return;
                }
                else
                {
                    super.configureEditor(anEditor, null);
                }
            }
            // if anItem is a string
            else if (anItem instanceof String)
            {
                String number = (String) anItem;

                nr = null;
                try
                {
                    // NumberFormat.parse reads the longest leading number, so "12abc" gives 12.
                    // Only text with no leading number falls through to fromString.
                    nr = getNumberFormat().parse(number);
                }
                catch (ParseException pe)
                {
                }
                if (nr == null)
                {
                    if (numberFilter.fromString(number)) // only valid number are
                    // accept
                    {
                        nr = numberFilter.getNumber();
                    }
                }

                // not a number: clear the editor and the selected number
                if (nr == null)
                {
                    selectedNumber = null;
                    super.configureEditor(anEditor, null);
                    return;
                }
                else if (pendingNumber != null && pendingNumber.doubleValue() == nr.doubleValue())
                {
                    // A number picked from the list wins over its own parsed text, because
                    // NumberFormat.parse returns a Long or a Double. For example, an Integer 5
                    // list entry shows as "5", parses back to Long 5, and Long 5 does not equal
                    // Integer 5, so the list match below would miss it.
                    nr = pendingNumber;
                }

                numberFilter.setNumber(nr);
                Number nrF = numberFilter.getNumber();

                // select the matching entry of the list, if any
                for (int i = 0; i < dataModel.getSize(); i++)
                {
                    Object obj = dataModel.getElementAt(i);
                    if (obj.equals(nrF))
                    {
                        // Blocks the nested configureEditor calls that setSelectedIndex and
                        // setSelectedItem trigger while the matching entry is selected.
                        // acceptEdits is set back to true before the loop exits.
                        acceptEdits = false;
                        setSelectedIndex(i);
                        pendingNumber = nrF;
                        getModel().setSelectedItem(obj);
                        acceptEdits = true;
                        break;
                    }
                }

                // The editor ends up showing the formatted value. For example, typed "007" parses
                // to 7 and is shown as "7" when the filter keeps that value.
                super.configureEditor(anEditor, anItem);
                super.configureEditor(anEditor, getNumberFormat().format(nrF));
                numberFilter.setNumber(nrF);
                selectedNumber = nrF;
            }
            // if anItem is a Number
            else
            {
                // Any other non-null item must be a Number. It is kept in pendingNumber so that a
                // later string call with its text keeps this exact object.
                nr = (Number) anItem;
                super.configureEditor(anEditor, getNumberFormat().format(nr));
                pendingNumber = nr;
                selectedNumber = nr;
                numberFilter.setNumber(nr);
            }
        }


    }

    /**
     * A listener for combo boxes. Fires a filter when an item is selected.
     */
    private class ComparisonItemListener implements ItemListener
    {
        public void itemStateChanged(ItemEvent e)
        {
            // Only the SELECTED event fires, so one selection change runs the filter once rather
            // than again for DESELECTED.
            if (e.getStateChange() == ItemEvent.SELECTED)
            {
                fireFilter();
            }
        }
    }

    /**
     * JPanel subclass that adjusts the width of combo boxes when the UI is
     * updated.
     */
    private class FilterPanel extends JPanel
    {
        /**
         * JPanel's constructor calls updateUI, so this also runs while buildPanel creates the
         * panel, and again on each look-and-feel change.
         */
        public void updateUI()
        {
            super.updateUI();

            // the outer instance may not be set yet while the panel is constructed
            if (NumericalVisualFilter.this == null)
            {
                return;
            }

            // fix the cell width of the combo box popup list
            if (expressionBox.getAccessibleContext()
                    .getAccessibleChildrenCount() > 0)
            {
                // With the basic combo box UI, accessible child 0 is the popup. A fixed cell width
                // of 30 makes the list use that width instead of measuring each cell with the
                // renderer.
                Accessible a = expressionBox.getAccessibleContext().getAccessibleChild(0);
                if (a instanceof BasicComboPopup)
                {
                    ((BasicComboPopup) a).getList().setFixedCellWidth(30);
                }
            }

            // fieldBoxOptions may not be set yet
            if (fieldBoxOptions == null)
            {
                return;
            }

            // refresh the filter label and the options from the resources
            if (TableResourceManager.updateComponents())
            {
                // Must match the label buildPanel chose: a single space in combo box mode, the
                // resource label otherwise.
                if (useComboBox)
                {
                    filterLabel.setText(" ");
                }
                else
                {
                    filterLabel.setText(TableResourceManager
                            .getString("NUMERICAL_FILTER_LABEL"));
                }

                rebuildOptions();
            }
        }
    }

    /**
     * Key Listener for text field
     */
    private class ExpressionKeyListener extends KeyAdapter
    {
        /**
         * Fires the filter on Enter, or on any key if anyKey is set.
         */
        public void keyReleased(KeyEvent e)
        {
            if (anyKey || (e.getKeyChar() == '\n'))
            {
                fireFilter();
            }
        }
    }
}
