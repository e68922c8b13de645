package com.obsator.filter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;

import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import com.obsator.core.startup.AppInitializer;
import com.obsator.defaults.DefaultRendererProvider;

/**
 * Visual filter whose comparison value is chosen or typed in an editable
 * combo box. Values are converted to and from text with a Format.
 */
@SuppressWarnings("serial")
public class GenericVisualFilter
	extends StringVisualFilter {

	/**
	 * The formatter used to format comparison values
	 */
	protected Format objectFormatter;
	private Object editorValue;
	private Object selectedValue;

	/**
	 * Create a GenericVisualFilter
	 */
	public GenericVisualFilter() {
		super(true) ;
		AppInitializer.initialize();
		getPanel();
		// The formatter is set before the combo box is built, because the renderer and
		// configureEditor format every value through it.
		setFormat(new ObjectFormat()) ;
		filterLabel.setText(" ");
		// The panel's own expression components are removed and replaced by a FormatComboBox,
		// which shows values through objectFormatter.
		getPanel().remove(expression);
		getPanel().remove(expressionBox);
		expressionBox = new FormatComboBox();
		// Any typed key clears the selected value, so text being edited no longer counts as a pick
		// from the list.
		expressionBox.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				setSelectedValue(GenericVisualFilter.this, null);
			}
		});
		expressionBox.setPreferredSize(new Dimension(200, 20));
		expressionBox.setEditable(true) ;
		expressionBox.setRenderer(new FormatListCellRenderer());
		getPanel().add(expressionBox);
		fieldBoxOptions.setSelectedIndex(0) ;
	}
	/**
	 * Get the TableFilter created by this object.
	 * @return The TableFilter created by this object.
	 */
	public TableFilter getTableFilter() {
		TableFilter filter = super.getTableFilter();
		Object object = expressionBox.getSelectedItem();
		// The combo box's current item is written into stringFilter after the base class has built
		// the filter.
		stringFilter.setFilterPattern(object);
		return filter;
	}

	public Format getFormat() {
		return objectFormatter;
	}
	/**
	 * Always enables the filter's combo box; the argument is ignored.
	 * @param boo Ignored.
	 *
	 */
	public void setUseComboBox(boolean boo) {
		super.setUseComboBox(true) ;
	}
	/**
	 * Set the formatter used to format values into a String type on the
	 *	filter's combo box.
	 * @param format The formatter used to format values into a String
	 *	type on the filter's combo box.
	 */
	public void setFormat(Format format) {
		objectFormatter = format ;
	}
	public void setTableFilter(TableFilter filter) {
		super.setTableFilter(filter) ;

		String pattern = stringFilter.getPattern() ;

		// A null pattern stays null. If the pattern cannot be parsed, the raw pattern string is
		// kept as the value.
		Object value = pattern ;
		if (value != null) {
			try {
				value =	objectFormatter.parseObject(pattern);
			}
			catch (ParseException pe) {
			}
		}
		ComboBoxModel boxModel = expressionBox.getModel() ;
		boolean alreadyAdded = false ;

		// When value is null, formattedValue is null and no item can equal it, so the selection is
		// cleared below.
		String formattedValue = (value == null ? null : objectFormatter.format(value));


		// Items are matched by formatted text rather than equals(), so a parsed object matches an
		// item that prints the same.
		for (int i = 0; i < boxModel.getSize() ; i++) {
			Object object = (Object)boxModel.getElementAt(i) ;
			String STR = objectFormatter.format(object) ;
			if (STR.equals(formattedValue)) {
				expressionBox.setSelectedIndex(i);
				setSelectedValue(this, value);
				boxModel.setSelectedItem(object);
				alreadyAdded = true ;
				break ;
			}
		}
		if (!alreadyAdded) {
			expressionBox.setSelectedItem(null);
		}

	}
	/**
	 * Check to see if the filter should be applied
	 * @return True if the filter should be applied
	 */
	public boolean shouldApplyFilter() {
		expressionBox.getSelectedItem() ;
		return super.shouldApplyFilter() ;
	}
	private class ObjectFormat
		extends Format {
		public StringBuffer format(Object object, StringBuffer StringBuffer,
								   FieldPosition position) {
			// A null object is appended as the text "null".
			StringBuffer.append(object) ;
			return StringBuffer ;
		}
		public Object parseObject(String STR, ParsePosition position) {
			// Any nonzero index counts as a successful parse for Format.parseObject(String). For
			// example, "abc" gets index 4 and "" gets index 1, so parsing never fails.
			position.setIndex(STR.length() + 1) ;
			return STR ;
		}
	}
	private class FormatListCellRenderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(JList list,
			Object value, int index, boolean isSelected, boolean hasFocus) {

			Component comp = super.getListCellRendererComponent(list, value, index,
			isSelected, hasFocus);
			// Index -1 is the closed box's own display, so only popup list entries are reformatted
			// here.
			if (index >= 0) {
				String STR = objectFormatter.format(value);
				setText(STR) ;
			}
			return comp;
		}
	}
	private class FormatComboBox extends CheckBoxComboBox {
		FormatComboBox() {
			DefaultRendererProvider.addPopupMenuListener(this, new PopupMenuListener() {

				public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
					// Clearing the selection may reset the editor, so the editor's text is read
					// first and put back afterwards.
					Object editorValue = getEditor().getItem();
					setSelectedItem(null);
					configureEditor(getEditor(), editorValue);
				}
				public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
				}
				public void popupMenuCanceled(PopupMenuEvent event) {
				}
			});
		}

		/**
		 * While false, configureEditor returns at once. This stops nested calls caused by
		 * setSelectedIndex inside configureEditor.
		 */
		private boolean enabled = true;

		public String toText(Object value) {
			String STR = objectFormatter.format(value);
			return STR;
		}
		public void configureEditor(ComboBoxEditor anEditor, Object anItem) {
			// may be called while the outer filter is still being constructed
			if (GenericVisualFilter.this == null)
				return;
			// Returns without changing the editor until a formatter is set.
			if (objectFormatter == null)
				return;
			if (!enabled)
				return;
			if (anItem == null) {
				setEditorValue(GenericVisualFilter.this, null);
				super.configureEditor(anEditor, null);
			}
			else if (anItem instanceof String) {
				String STR = (String) anItem;
				Object object = null;
				try {
					// A string the formatter cannot parse clears the value below. ObjectFormat
					// always returns the string itself.
					object = objectFormatter.parseObject(STR);
				}
				catch (ParseException pe) {
				}
				if (object != null) {
					if (getSelectedValue(GenericVisualFilter.this) != null) {
					}
					// Selects the list item whose formatted text matches, with enabled off so the
					// selection change does not re-enter this method.
					for (int i = 0; i < dataModel.getSize(); i++) {
						Object object2 = dataModel.getElementAt(i);
						String str2 = objectFormatter.format(object2);
						String str1 = objectFormatter.format(object);

						if (str2.equals(str1)) {
							enabled = false;
							setSelectedIndex(i);
							setSelectedValue(GenericVisualFilter.this, object);
							(getModel()).setSelectedItem(object2);
							enabled = true;
							break;
						}
					}
					super.configureEditor(anEditor, anItem);
					// The second call wins, so the editor shows the formatter's text for the
					// parsed object.
					super.configureEditor(anEditor, objectFormatter.format(object));
					setEditorValue(GenericVisualFilter.this, object);
				}
				else {
					setEditorValue(GenericVisualFilter.this, null);
					super.configureEditor(anEditor, null);
				}
			}
			else {
				// A non-String item, such as a list pick, is shown as formatted text and becomes
				// both the selected and the editor value.
				Object object = anItem;

				super.configureEditor(anEditor, objectFormatter.format(object));
				setSelectedValue(GenericVisualFilter.this, object);
				setEditorValue(GenericVisualFilter.this, object);
			}
		}

	}

	static Object setEditorValue(GenericVisualFilter filter, Object value) {
		return filter.editorValue = value;
	}
	static Object getSelectedValue(GenericVisualFilter filter) {
		return filter.selectedValue;
	}
	static Object setSelectedValue(GenericVisualFilter filter, Object value) {
		return filter.selectedValue = value;
	}

}
