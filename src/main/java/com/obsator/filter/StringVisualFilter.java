package com.obsator.filter;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.obsator.ui.ComboBoxFactory;

/**
 * Visual filter that compares the text of a column's values with a text
 * typed in a field, or chosen in a combo box, through a StringFilter.
 * @see StringFilter
 */
@SuppressWarnings("serial")
public class StringVisualFilter
	extends VisualFilter {

	/**
	 * The StringFilter mode of each comparison option; option 0 is none.
	 */
	private static final int[] MODES = { 2, 0, 1, 2, 5, 3, 4 } ;

	protected JComboBox fieldBoxOptions;
	protected JLabel filterLabel;
	/**
	 * The text field for the comparison value
	 */
	protected JTextField expression;
	/**
	 * The combo box for the comparison value
	 */
	protected JComboBox expressionBox;
	/**
	 * The filter controlled by this visual filter
	 */
	protected StringFilter stringFilter = new StringFilter();
	protected boolean useComboBox;
	private JPanel panel;

	/**
	 * Create a StringVisualFilter
	 * @param useComboBox True to take the value from a combo box rather than a text field
	 */
	public StringVisualFilter(boolean useComboBox) {
		setUseComboBox(useComboBox) ;
	}
	public JPanel getPanel() {
		if (panel == null)
			panel = buildPanel() ;
		return panel ;
	}
	private JPanel buildPanel() {
		fieldBoxOptions = ComboBoxFactory.createComboBox(new Object[] { "", "<", "<=", "=", "<>", ">=", ">" }) ;
		fieldBoxOptions.setMaximumSize(fieldBoxOptions.getPreferredSize()) ;
		fieldBoxOptions.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED)
					fireFilter() ;
			}
		});
		filterLabel = new JLabel(" ") ;
		expression = new JTextField(5) ;
		expression.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				if (anyKey || e.getKeyChar() == '\n')
					fireFilter() ;
			}
		});
		expressionBox = ComboBoxFactory.createComboBox() ;
		expressionBox.setEditable(true) ;

		JPanel panel = new JPanel() ;
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS)) ;
		panel.add(fieldBoxOptions) ;
		panel.add(Box.createRigidArea(new Dimension(10, 0))) ;
		panel.add(filterLabel) ;
		panel.add(Box.createRigidArea(new Dimension(5, 0))) ;
		if (useComboBox)
			panel.add(expressionBox) ;
		else
			panel.add(expression) ;
		return panel ;
	}
	/**
	 * Get the TableFilter for the chosen comparison and value
	 * @return A TableFilter on the StringFilter
	 */
	public TableFilter getTableFilter() {
		int option = fieldBoxOptions.getSelectedIndex() ;
		if (option > 0)
			stringFilter.setMode(MODES[option]) ;
		stringFilter.setFilterPattern(getValue()) ;
		return new TableFilter(stringFilter) ;
	}
	/**
	 * Show a TableFilter's comparison and value. A filter that is not a
	 * StringFilter clears them.
	 * @param tableFilter The TableFilter, or null
	 */
	public void setTableFilter(TableFilter tableFilter) {
		Filter filter = (tableFilter == null ? null : tableFilter.getFilter()) ;
		int option = 0 ;
		Object pattern = null ;
		if (filter instanceof StringFilter) {
			stringFilter.setMode(((StringFilter) filter).getMode()) ;
			pattern = filter.getFilterPattern() ;
			// The option of the mode; an unknown mode gives option 1.
			for (option = MODES.length - 1; option > 1 && MODES[option] != stringFilter.getMode(); option--)
				;
		}
		stringFilter.setFilterPattern(pattern) ;
		fieldBoxOptions.setSelectedIndex(option) ;
		expression.setText(stringFilter.getPattern()) ;
		expressionBox.setSelectedItem(pattern) ;
	}
	/**
	 * Take the value from a combo box or from a text field
	 * @param useCombo True for the combo box
	 */
	public void setUseComboBox(boolean useCombo) {
		if (panel != null && useCombo != useComboBox) {
			panel.remove(useCombo ? expression : expressionBox) ;
			panel.add(useCombo ? expressionBox : expression) ;
		}
		useComboBox = useCombo ;
	}
	/**
	 * Check to see if a comparison and a value are chosen
	 * @return True if the filter should be applied
	 */
	public boolean shouldApplyFilter() {
		return fieldBoxOptions.getSelectedIndex() > 0 && getValue() != null ;
	}
	private Object getValue() {
		return useComboBox ? expressionBox.getSelectedItem() : expression.getText() ;
	}
}
