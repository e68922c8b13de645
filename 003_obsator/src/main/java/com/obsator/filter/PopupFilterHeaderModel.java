package com.obsator.filter;

import com.obsator.core.startup.AppInitializer;
import com.obsator.common.gui.TableResourceManager;
import com.obsator.component.CheckComboBox;
import com.obsator.platform.PlatformFlags;
import com.obsator.renderers.PopupRenderer;
import com.obsator.renderers.TableCellRendererWrapper;
import com.obsator.defaults.DefaultRendererProvider;
import com.obsator.ui.ComboBoxFactory;
import com.obsator.swingutil.SwingReflectionUtil;
import com.obsator.table.AdvancedJScrollPane;
import com.obsator.table.AdvancedJTable;
import com.obsator.table.GroupTableColumn;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.MutableComboBoxModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * PopupFilterHeaderModel provides a filter popup menu to tables.
 *
 */
public class PopupFilterHeaderModel extends FilterHeaderModel {

	/** Column over which the mouse is currently located */
	private int rolloverColumn = -1;

	/**
	 * Set while the popup is closing, so that the click which closed it does
	 * not reopen it.
	 */
	private boolean popupSuppressed = false;

    private boolean selectionCancelled;

    /** OK or CANCEL single listener */
	private ActionListener okCancelListener;

	/** Minimum popup width for the popup menu */
	protected int minPopupWidth;

	/** Permit or block a multiple selection */
	protected boolean multipleSelection;

	/** Multiple selection flags per model column */
	protected Map multipleSelectionMap;

	/**
	 * Option to hide the popup once the selection is accepted or canceled
	 */
	protected boolean hidePopupOnSelection;

	/** String for the entry popup. */
	protected String BLANK_STRING = TableResourceManager.getString("POPUP_FILTER_BLANKS");
	protected String NON_BLANK_STRING = TableResourceManager.getString("POPUP_FILTER_NON_BLANKS");
	protected String allString = TableResourceManager.getString("POPUP_FILTER_ALL");

	/** Current popup for a selected column */
	protected transient JComboBox box;

	/** Default button cursor */
	protected Cursor defaultHeaderCursor;

	/** Orders the values of non-comparable column classes by their string form */
	private transient Comparator comparator;

	/**
	 * Priority of cell renderer wrapper. The priority is used to determine
	 * where within a stack of cell renderer wrappers the popup filter
	 * intervention should be applied.
	 */
	private int wrapperPriority = 5;

	/**
	 * Renderer responsible for applying the filter header around a given cell
	 * renderer.
	 */
	protected transient FilterRenderer filterRenderer;

	/** Free selection permission toggle. */
	protected boolean freeSelection;

	/** Filter used to match blank values. */
	protected Filter blankFilter;

	/**
	 * User defined filters.
	 */
	protected Map userFilters;

	/** Last known saved header cursor. */
	private Cursor savedHeaderCursor;

	/** Mouse listener for the header and the popup list. */
	private MouseInputAdapter headerMouseListener;

	/** Header key listener single. */
	private KeyListener headerKeyListener;

	/** Column whose header was last rendered with focus. */
	private int renderedColumn = -1;

	/** Filter for blank. */
	private final static Filter DEFAULT_BLANK_FILTER = new BlankFilter();

    static Class comparableClass = null;
    static Class tableFilterClass  = null;
    static Class stringClass = null;
    static Class dateClass = null;

	/**
	 * Construct a <code>PopupFilterHeaderModel</code> with no table.
	 */
	public PopupFilterHeaderModel() {
		// Runs before any component is built.
		AppInitializer.initialize();
		okCancelListener = new OkCancelListener();
		box = new FilterComboBox();

		if (PlatformFlags.isEnabled()) {
			DefaultRendererProvider.addPopupMenuListener(box, new PopupVisibilityListener());
		}
		box.setMaximumRowCount(8);
		((CheckComboBox) box).getOkButton().addActionListener(okCancelListener);
		((CheckComboBox) box).getCancelButton().addActionListener(okCancelListener);
		box.addActionListener(okCancelListener);
		box.setEditable(false);
		// The box stays non-focusable until a popup opens, so the header keeps the keyboard.
		SwingReflectionUtil.setComponentFocusable(box, false);
		box.addKeyListener(new ColumnNavigationKeyAdapter());
		comparator = new NullSafeStringComparator();
		PopupRenderer renderer = new PopupRenderer();
		box.setRenderer(renderer);
		setHidePopupOnSelection(true);
		// The map must exist before any per-column flag is set or read.
		multipleSelectionMap = new HashMap();
		setMultipleSelection(false);
		setMinimumPopupWidth(50);
		setBlankFilter(DEFAULT_BLANK_FILTER);
		FilterRenderer filter = createDefaultFilterRenderer();
		setFilterRenderer(filter);
		userFilters = new HashMap();
	}

	/**
	 * Attach the header mouse listener to the list of the combo box popup.
	 */
	private void attachPopupMouseListener() {
		if (box != null) {
			AccessibleContext accessibleContext = box.getAccessibleContext();
			if (accessibleContext.getAccessibleChildrenCount() > 0) {
				Accessible accessible = box.getAccessibleContext().getAccessibleChild(0);
				if (accessible instanceof BasicComboPopup) {
					BasicComboPopup accessPopup = (BasicComboPopup) accessible;
					JList stdList = accessPopup.getList();
					stdList.addMouseListener(headerMouseListener);
					stdList.setFixedCellWidth(30);
				}
			}
		}
	}

	/**
	 * Place the popup on the screen based on the location of the mouse on the
	 * header, the column width, and on the popup width.
	 *
	 * @param splicePoint	popup location in the header coordinates
	 * @param newColumn     the column the popup represents
	 * @param columnWidth   the column width
	 */
	protected void boxBounds(Point splicePoint, int newColumn, int columnWidth) {
		box.setLocation(splicePoint);
		int boxwidth = box.getWidth();
		JComponent jtable;
		if (filterHeader.getTable() == null) {
			jtable = filterHeader;
		} else {
			jtable = (JComponent) filterHeader.getTable();
		}
		JScrollPane scrollPane = ComboBoxFactory.getEnclosingScrollPane(filterHeader);
		int tablewidth = jtable.getVisibleRect().width;
		if (scrollPane != null) {
			tablewidth = scrollPane.getBounds().width;
			Border border = scrollPane.getBorder();
			if (border != null) {
				Insets insets = border.getBorderInsets(scrollPane);
				tablewidth -= (insets.left + insets.right);
			}
		}
		// Works in the coordinates of the table's parent, which is the viewport when the table is
		// in a scroll pane. A negative x means the column starts left of the visible area: the
		// popup is pushed right to x = 0 and the width lost is subtracted.
		Point point = SwingUtilities.convertPoint(filterHeader, splicePoint, jtable.getParent());
		if (point.x < 0) {
			splicePoint.x += -point.x;
			boxwidth += point.x;
			point.x = 0;
			box.setLocation(splicePoint);
		}
		Dimension compSize = box.getPreferredSize();
		int oldboxwidth = compSize.width;
		int newwidth = tablewidth - point.x;
		// The width is the larger of the current and preferred widths, capped by the space to the
		// right edge and then raised to the minimum. Example: visible width 400, x 380, current
		// width 120, minimum 50 gives min(20, 120) = 20, raised to 50.
		int boxwidth1 = Math.min(newwidth, Math.max(boxwidth, oldboxwidth));
		if (boxwidth1 < minPopupWidth) {
			boxwidth1 = minPopupWidth;
		}
		// The box keeps a height of 0 in the header, so only its location and width affect where
		// the popup opens.
		box.setSize(boxwidth1, 0);
	}

	/**
	 * Allow a single col selection to take place directly by clicking on the
	 * column rather than pressing the OK button.
	 *
	 * @param updated     updated
	 */
	private void selectItemIfSingle(Object updated, int updatedindex) {
		// Applies only while a column popup is open and the box is in single-selection mode.
		if ((columnShowing >= 0) && !((CheckComboBox) box).getMultipleSelection()) {
			itemSelected(updated, updatedindex);
		}
	}

	/**
	 * Default processing on a single item selection.
	 *
	 * @param selectedItem	selected item
	 * @param index
	 */
    protected void itemSelected(Object selectedItem, int index) {

        // Matching is by identity, not equals, so only the exact String instances that
        // preparePopup added to the list are recognised as All, Blanks or Non-blanks. After
        // updateUI reloads these labels, items from an older list no longer match them.
        if (selectedItem == allString) {
			installAll(convertColumnIndexToModel(columnShowing));
		} else if (selectedItem == BLANK_STRING) {
			installBlanks(convertColumnIndexToModel(columnShowing));
		} else if (selectedItem == NON_BLANK_STRING) {
			installNonBlanks(convertColumnIndexToModel(columnShowing));
		} else {
			TableFilter filter = (TableFilter) userFilters.get(selectedItem);
			if (filter == null) {
				filter = getTableFilterForObject(selectedItem, columnShowing);
				installFilter(filter, selectedItem, selectedItem, columnShowing);
			} else {
				installFilter(filter, selectedItem, filter.getFilter() == null ? null
						: filter.getFilter().getFilterPattern(), columnShowing);
			}
		}
		// When popups stay open after a selection, the popup is reopened if the selection closed
		// it.
		if (!hidePopupOnSelection && !box.isPopupVisible()) {
			box.showPopup();
		}
	}

	/**
	 * Install a filter for "allString" data items.
	 *
	 * @param modelColumn  model column
	 */
	public void installAll(int modelColumn) {
		removeFilterFromModel(modelColumn);
	}

	/**
	 * Install a filter for blank columns.
	 *
	 * @param modelColumn  model column
	 */
    public void installBlanks(int modelColumn) {
        int vColumn = convertColumnIndexToView(modelColumn);
		TableFilter filter = getTableFilterForObject(null, vColumn);
		// The blank filter replaces the inner filter only when one is present. The label also
		// serves as the filter pattern.
		if (filter != null) {
			Filter f = filter.getFilter();
			if (f != null) {
				filter.setFilter(blankFilter);
            }
		}
		String blanks = BLANK_STRING;
		installFilter(filter, blanks, blanks, vColumn);
	}

	/**
	 * Install a filter for non-blank columns.
	 *
	 * @param modelColumn  model column
	 */
	public void installNonBlanks(int modelColumn) {
		int vColumn = convertColumnIndexToView(modelColumn);
		TableFilter filter = getTableFilterForObject(null, vColumn);
		if (filter != null) {
			Filter f = filter.getFilter();
			if (f != null) {
				filter.setFilter(blankFilter);
            }
		}
		// Non-blanks is the negation of the same filter that Blanks installs.
		NotTableFilter nfilter = new NotTableFilter(filter);
		String nonblanks = NON_BLANK_STRING;
		installFilter(nfilter, nonblanks, nonblanks, vColumn);
	}

	/**
	 * Adjust the location for locked columns.
	 *
	 * @param x     x position
	 * @param point header point
	 * @param vColumn
	 * @return adjusted x position
	 */
	private int adjustForLockedColumns(int x, Point point, int vColumn) {
		Component mainComponent = filterHeader.getParent();
		if (mainComponent != null) {
			Container parent = mainComponent.getParent();
			if (parent != null && parent instanceof AdvancedJScrollPane) {
				AdvancedJScrollPane splitPane = (AdvancedJScrollPane) parent;
				// Adds the offset that the AdvancedJScrollPane applies to the reference point, so
				// x follows any locked-column split.
				x += splitPane.convertBackX(point.x) - point.x;
				// adjust for locked views
				int lncol = splitPane.getLockedModel()
						.getLockedColumns(0);
				// Turns the locked column count into the view index of the last locked column. It
				// is -1 when none are locked, and then no clamping happens.
				lncol--;
				// A column right of the locked area must not open its popup under the locked
				// columns. Example: two locked columns give lncol 1; if column 1 spans 80 to 140
				// and the table sits at x 0, x is raised to at least 140.
				if (lncol >= 0 && vColumn > lncol) {
					Rectangle headerRect = filterHeader.getHeaderRect(lncol);
					int fx = headerRect.x + headerRect.width;
					fx -= filterHeader.getTable().getLocation().x;
					if (x - fx < 0) {
						x = fx;
					}
				}
			}
		}
		return x;
	}

	/**
	 * Create the default filter renderer.
	 *
	 * @return filter renderer
	 */
	protected FilterRenderer createDefaultFilterRenderer() {
		FilterRenderer renderer = new DefaultFilterRenderer();
		return renderer;
	}

	/**
	 * Create filter decorator for renderers. This decorator is used to
	 * highlight filter buttons in the header.
	 *
	 * @return TableCellRendererWrapper that highlights filter buttons in the header.
	 */
	protected TableCellRendererWrapper createFilterWrapper() {
		FilterCellRendererWrapper wrapper = new FilterCellRendererWrapper();
		return wrapper;
	}

	/**
	 * Return the ALL string resource string.
	 *
	 * @return string the ALL resource string
	 */
	public String getALL_String() {
		return allString;
	}

	/**
	 * Get the BLANKS String resource string.
	 *
	 * @return string	BLANKS resource string
	 */
	public String getBLANKS_String() {
		return BLANK_STRING;
	}

	/**
	 * Load a class by name; a missing class is rethrown as
	 * <tt>NoClassDefFoundError</tt>.
	 *
	 * @param className
	 * @return the class
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A missing core class is reported as an Error, not a checked exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Find a collection for a column class.
	 *
	 * @param columnClass  column class
	 * @return collection	collection for column
	 */
	protected Collection getCollectionForClass(Class columnClass) {

		Collection collection = null;
        if (comparableClass == null) {
            comparableClass = loadClass("java.lang.Comparable");
        }
        // Comparable column classes use natural ordering. Others are ordered by their string form
        // with nulls last. Either way the TreeSet drops duplicates, and the natural-ordering set
        // rejects null elements.
        if (!comparableClass.isAssignableFrom(columnClass)) {
			collection = new TreeSet(comparator);
		} else {
			collection = new TreeSet();
		}
		return collection;
	}

	/**
	 * Retrieve a Collection for a model column. The method is called to obtain
	 * valid data items for a column.
	 *
	 * @param modelColumn  model column
	 * @return collection
	 */
	protected Collection getCollectionForModelIndex(int modelColumn) {
		Class cls = inferColumnClassModel(modelColumn);
		return getCollectionForClass(cls);
	}

	/**
	 * Return the visible combo box.
	 *
	 * @return box
	 */
	public JComboBox getComboBox() {
		return box;
	}

	private CustomPopupFilterHeaderModel getCustomModel() {
		CustomPopupFilterHeaderModel result = null;
		if (this instanceof CustomPopupFilterHeaderModel) {
			result = (CustomPopupFilterHeaderModel) this;
		}
		return result;
	}

	/**
	 * Return the default button cursor.
	 *
	 * @return cursor
	 */
	public Cursor getDefaultHeaderCursor() {
		return defaultHeaderCursor;
	}

	/**
	 * Retrieve the filter renderer. The filter renderer is a replacable
	 * component that paints the filter popup button into the header component.
	 *
	 * @return filter renderer
	 */
	public FilterRenderer getFilterRenderer() {
		return filterRenderer;
	}

	/**
	 * Determine whether free selection is enabled. Free selection lets the
	 * blanks and non-blanks items be combined with other selected items.
	 *
	 * @return flag	true to include free selection of filter items
	 */
	public boolean getFreeSelection() {
		return freeSelection;
	}

	/**
	 * Determine whether the popup will hide itself after a selection is made.
	 *
	 * @return flag	true to hide the popup once a selection is made
	 */
	public boolean getHidePopupOnSelection() {
		return hidePopupOnSelection;
	}

	/**
	 * Return the minimum width of any displayed popup. This value should be set
	 * to accommodate different localizations and shuould be set to the value
	 * for the largest language and localization supported in the application.
	 *
	 * @return width     minimum popup width
	 */
	public int getMinimumPopupWidth() {
		return minPopupWidth;
	}

	/**
	 * Get the default multiple selection flag. Note: the actual multiple
	 * selection value is retrieved with the function:
	 * {@link #getMultipleSelection(int)}.
	 *
	 * @return flag set to true if multiple selection is allowed
	 */
	public boolean getMultipleSelection() {
		return multipleSelection;
	}

	/**
	 * Get the multiple selection flag for a specific model column.
	 *
	 * @param modelColumn  model column
	 * @return flag colum allows multiple selection
	 */
	public boolean getMultipleSelection(int modelColumn) {
		Boolean flag = (Boolean) multipleSelectionMap.get(new Integer(modelColumn));
		if (flag == null) {
			return false;
		} else {
			return flag.booleanValue();
		}
	}

	/**
	 * Return the NON_BLANKS resource string.
	 *
	 * @return string		NON_BLANKS resource string
	 */
	public String getNON_BLANKS_String() {
		return NON_BLANK_STRING;
	}

	/**
	 * Get the position of this column's popup, below the column header and
	 * adjusted for locked columns.
	 *
	 * @param columnIndex the column of the header spawning the popup.
	 * @param trueposition	not used
	 * @return popup position in header coordinates
	 */
	private Point getPopupLocation(int columnIndex, boolean trueposition) {
		Rectangle headerRect = filterHeader.getHeaderRect(columnIndex);
		int x = headerRect.x + headerRect.width - 1;
		Point point = new Point(x, 0);
		// The right edge stored in point is only the reference for the locked-column offset. The
		// popup itself is aligned to the left edge of the header.
		x = adjustForLockedColumns(headerRect.x, point, columnIndex);
		point.x = x;
		point.y = headerRect.y + filterHeader.getHeight();
		return point;
	}

	/**
	 * Get the rollover column.
	 *
	 * @return column
	 */
	public int getRolloverColumn() {
		return rolloverColumn;
	}

	/**
	 * Processing to locate the filter renderer.
	 */
	private TableCellRendererWrapper findFilterWrapper(TableCellRenderer inputRenderer) {

		TableCellRendererWrapper found = null;
		// Walks down the wrapper chain. It stops at an existing filter wrapper, or before the
		// first wrapper whose priority is higher than wrapperPriority. It returns that filter
		// wrapper or the deepest wrapper passed so far, and null when the input is not a wrapper
		// or the first wrapper already ranks higher.
		for (TableCellRenderer next = inputRenderer; next instanceof TableCellRendererWrapper;) {
			TableCellRendererWrapper wrap = (TableCellRendererWrapper) next;
			if (wrap instanceof FilterCellRendererWrapper) {
				found = wrap;
				break;
			} else if (wrap.getPriority() > wrapperPriority) {
				break;
			} else {
				found = wrap;
				next = wrap.getRenderer();
			}
		}
		return found;
	}

	/**
	 * Return true if the cursor is the default header cursor.
	 *
	 * @param cursor
	 * @return flag
	 */
	private boolean isDefaultCursor(Cursor cursor) {
		// Compares by identity. A null default cursor stands for the system default cursor.
		return cursor == (defaultHeaderCursor == null ? Cursor.getDefaultCursor() : defaultHeaderCursor);
	}

	/**
	 * Register to repaint on the rollover event.
	 */
	private void scheduleRolloverUpdate(final MouseEvent event) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				updateRollover(event);
			}
		});
	}

	/**
	 * Schedule a repaint of the header over the location of the mouse event.
	 */
	private void updateRollover(MouseEvent event) {
		if (filterHeader == null) {
			return;
		}
		int id = event.getID();
		boolean exited = id == MouseEvent.MOUSE_EXITED;
		// Leaving the header clears the rollover. A repaint happens only when the column changes.
		int column = filterHeader.columnAtPoint(event.getPoint());
		if (exited) {
			column = -1;
		}
		if (column != rolloverColumn) {
			rolloverColumn = column;
			filterHeader.repaint();
		}
	}

	/**
	 * Handle a column moved event.
	 */
	void handleColumnMoved(TableColumnModelEvent e) {
		int from = e.getFromIndex();
		int to = e.getToIndex();
		if (from == to) {
            // no real movement
			return;
		}
		// The rollover follows a moved column only while the mouse is over the header.
		if (rolloverColumn != -1) {
			rolloverColumn = to;
			if (filterHeader != null) {
				filterHeader.repaint();
			}
		}
	}

	/**
	 * Populate the column popup with items with items for the required column.
	 * The model column index is provided to support different filter menus for
	 * different columns.
	 *
	 * @param columnIndex column index
	 */
	@SuppressWarnings("unchecked")
	protected void populatePopup(int columnIndex) {

		Collection collection = getCollectionForColumn(columnIndex);
		collection = getFilterValues(columnIndex, collection);
		// The list starts with the fixed items from preparePopup (All, Blanks, Non-blanks, user
		// filter keys). Distinct column values follow.
		Vector items = new Vector();
		for (int i = 0; i < box.getModel().getSize(); i++) {
			Object oj = box.getModel().getElementAt(i);
			items.add(oj);
		}
		Iterator iterator = collection.iterator();
		while (iterator.hasNext()) {
			Object item = iterator.next();
			// Null and empty values are left out because the Blanks item stands for them.
			if (item != null && !item.equals("")) {
				items.add(item);
			}
		}
		ComboValueModel model = (ComboValueModel) box.getModel();
		model.setItems(items);
		if (columnIndex != -1) {
			int modelColumn = convertColumnIndexToModel(columnIndex);
			// In multiple-selection mode the check marks are rebuilt from the installed filter, so
			// the popup opens showing what is currently applied.
			boolean selection = retrieveMultipleSelection(modelColumn);
			((CheckComboBox) box).setMultipleSelection(selection);
			if (selection) {
                // A new popup starts uncancelled, so picking the custom item is handled again as a
                // live choice.
                selectionCancelled = false;
				List selectedValues = null;
				TableFilter tableFilter = getTableFilterForModel(modelColumn);
				CustomPopupFilterHeaderModel cpfhm = getCustomModel();
				if(cpfhm != null ) {
					cpfhm.customFilter = null;
				}
				if (tableFilter != null) {
					// user filter?
					boolean found = false;
					Map.Entry entry = null;
					for (iterator = userFilters.entrySet().iterator(); iterator.hasNext();) {
						entry = (Map.Entry) iterator.next();
						// A filter registered as a user filter is matched by identity and checked
						// under its key.
						if (entry.getValue() == tableFilter) {
							selectedValues = new ArrayList(1);
							selectedValues.add(entry.getKey());
							found = true;
						}
						if (found) {
							break;
						}
					}

					if (!found) {

                        if (tableFilter instanceof ValuesTableFilter) {
                            Object[] values = ((ValuesTableFilter) tableFilter).getValues();
                            selectedValues = Arrays.asList(values);
                        } else if (tableFilter instanceof CompositeFilter) {
                            // A composite filter is shown as the custom item only when the
                            // column's list value is the custom label. Otherwise an OR filter is
                            // split into its parts below.
                            if (cpfhm != null && cpfhm.getCUSTOM_String().equals(getListValue(columnIndex))) {
                                cpfhm.customFilter = (CompositeFilter)tableFilter;
                                selectedValues = new ArrayList(1);
                                selectedValues.add(cpfhm.getCUSTOM_String());
                            } else if (tableFilter instanceof OrTableFilter) {

                                TableFilter[] filters = ((OrTableFilter) tableFilter).getTableFilters();
                                selectedValues = new ArrayList(1);
                                for (int i = 0; i < filters.length; i++) {
                                    TableFilter filter = filters[i];
                                    Filter subFilter = filter.getFilter();
                                    Object filterPattern = getListValue(columnIndex);
                                    if (filterPattern == null && subFilter != null) {
                                        filterPattern = subFilter.getFilterPattern();
                                    }

                                    // A Blanks or Non-blanks part is recognised through the list
                                    // value or the sub-filter pattern. Non-blanks is the
                                    // NotTableFilter form. Blanks needs the exact TableFilter
                                    // class, so subclasses are not matched.
                                    if (BLANK_STRING.equals(filterPattern)) {

                                        if (filter instanceof NotTableFilter) {

                                            selectedValues.add(NON_BLANK_STRING);
                                        } else if (filter.getClass().equals(tableFilterClass == null ? tableFilterClass = loadClass
                                            ("com.obsator.filter.TableFilter") : tableFilterClass)) {
                                            selectedValues.add(BLANK_STRING);
                                        }
                                    }
                                    boolean found2 = false;
                                    Map.Entry entry2 = null;
                                    for (Iterator iterator2 = userFilters.entrySet()
                                        .iterator(); iterator2.hasNext();) {
                                        entry2 = (Map.Entry) iterator2.next();
                                        if (entry2.getValue() == filter) {
                                            selectedValues.add(entry2.getKey());
                                            found2 = true;
                                            break;
                                        }
                                    }
                                    if (!found2) {
                                        if (filter instanceof ValuesTableFilter) {
                                            Object[] values = ((ValuesTableFilter) filter).getValues();
                                            selectedValues.addAll(Arrays.asList(values));
                                        }
                                    }
                                }
                            }
                        }else {
                            Object filterPattern = getListValue(columnIndex);
                            if (filterPattern != null) {
                                if (filterPattern.equals(BLANK_STRING)) {
                                    selectedValues = new ArrayList(1);
                                    selectedValues.add(BLANK_STRING);
                                } else if (filterPattern.equals(NON_BLANK_STRING)) {

                                    selectedValues = new ArrayList(1);
                                    selectedValues.add(NON_BLANK_STRING);
                                } else {
                                    selectedValues = new ArrayList(1);
                                    selectedValues.add(filterPattern);
                                }
                            }
                        }
					}
				} else {
					// No installed filter means the column is unfiltered, so only All is checked.
					selectedValues = new ArrayList(1);
					selectedValues.add(allString);
				}
				((CheckComboBox) box).setSelectedValues(selectedValues);
			}
		}

	}

	/**
	 * Replacable method to process behaviors on popup change of
	 * visibility.
	 *
	 * @param columnIndex column index
	 */
	protected void popupWillShow(int columnIndex) {
		// Clearing, preparing and populating must run in this order, because populatePopup copies
		// whatever preparePopup put in the model.
		box.removeAllItems();
		preparePopup(columnIndex);
		populatePopup(columnIndex);
		Object filterValue = getListValue(columnIndex);
		if (filterValue != null) {
			box.setSelectedItem(filterValue);
		}

		TableFilter tableFilter = getTableFilter(columnIndex);
        if (tableFilter instanceof ValuesTableFilter) {
			CustomPopupFilterHeaderModel cpfhm = getCustomModel();
			if (cpfhm != null) {
				// Reads the default flag, not the per-column one. In single-selection mode, a
				// values filter that is not a registered user filter is shown as the custom item.
				if (!getMultipleSelection()) {
					boolean found = false;
					for (Iterator iterator = userFilters.entrySet().iterator(); iterator.hasNext();) {
						Map.Entry entry = (Map.Entry) iterator.next();
						if (entry.getValue() == tableFilter) {
							found = true;
							break;
						}
					}
					if (!found) {
						String customString = cpfhm.getCUSTOM_String();
						box.setSelectedItem(customString);
					}
				} else {
					box.setSelectedItem(null);
				}
			}
		}

	}

	/**
	 * Method to configure the popup.
	 * @param modelIndex	column index
	 */
	protected void preparePopup(int modelIndex) {
		box.addItem(allString);
		Class cls = inferColumnClass(modelIndex);
        // Blanks items are offered only when the inferred class is exactly String or Date.
        // Subclasses do not get them.
        if (cls == (stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass)) {
			box.addItem(BLANK_STRING);
			box.addItem(NON_BLANK_STRING);
		}
        if (cls == (dateClass == null ? dateClass = loadClass("java.util.Date") : dateClass)) {
			box.addItem(BLANK_STRING);
			box.addItem(NON_BLANK_STRING);
		}

		Map map = userFilters;
		// User filter keys follow HashMap iteration order, which is not defined.
		for (Iterator iterator = map.keySet().iterator(); iterator.hasNext();) {
			Object key = iterator.next();
			box.addItem(key);
		}

		clearPopupState();
	}

	private void clearPopupState() {

	}

	/**
	 * Mark the selection as cancelled and drop the pending custom filter.
	 */
	private void cancelSelection() {
        CustomPopupFilterHeaderModel cust = getCustomModel();
        if (cust != null) {
            // The flag is only set when a custom model exists. addSelection reads it to check the
            // custom item without running the custom filter step.
            selectionCancelled = true;
            cust.customFilter = null;
        }
	}

	public void setBlankFilter(Filter filter) {
		blankFilter = filter;
	}

	public Filter getBlankFilter() {
		return blankFilter;
	}

	/** When a selection is confirmed */
	@SuppressWarnings("unchecked")
	private void applySelection() {

		List selectedValues = ((CheckComboBox) box).getSelectedValues();
		// An empty selection installs a values filter with no values instead of removing the
		// filter.
		if (selectedValues == null || selectedValues.size() == 0) {
			// nothing selected: install an empty values filter
			Filter table = getTableFilterForObject(null, columnShowing).getFilter();
			installFilter(new ValuesTableFilter(new Object[0], table), "", null, columnShowing);
			return;
		}
		int index = 0;
		CustomPopupFilterHeaderModel cPfhm = getCustomModel();
		// A checked All wins over everything else selected.
		if (selectedValues.indexOf(allString) != -1) {
			// install all
			int targetColumn = convertColumnIndexToModel(columnShowing);
			installAll(targetColumn);
		} else if (freeSelection) { // free selection

			List filters = new ArrayList();
            // In free selection a checked custom item is installed on its own and the method
            // returns. Any other checked items are ignored.
            if ((index = (cPfhm == null ? -1 : selectedValues.indexOf(cPfhm.getCUSTOM_String()))) != -1) {
				int i = convertColumnIndexToModel(columnShowing);
				cPfhm.customFilter.setColumn(i);
				selectedValues.remove(index);
				filters.add(cPfhm.customFilter);
				cPfhm.installCustomFilter(cPfhm.customFilter, columnShowing, false);
				cPfhm.customFilter = null;
				return;
			}
			String oktype = null;
			if ((index = selectedValues.indexOf(BLANK_STRING)) != -1) {
				TableFilter filter = getTableFilterForObject("", columnShowing);
				if (filter != null) {
					Filter f = filter.getFilter();
					if (f != null) {
						filter.setFilter(blankFilter);
					}
				}
				oktype = BLANK_STRING;
				selectedValues.remove(index);
				filters.add(filter);
			}
			if ((index = selectedValues.indexOf(NON_BLANK_STRING)) != -1) {
				TableFilter inner = getTableFilterForObject("", columnShowing);
				// The Not filter wraps the same inner filter that is switched to the blank filter
				// just below.
				TableFilter filter = new NotTableFilter(inner);
				if (inner != null) {
					Filter f = inner.getFilter();
					if (f != null) {
						inner.setFilter(blankFilter);
                    }
				}
				selectedValues.remove(index);
				if (oktype == null && selectedValues.size() == 0) {
					oktype = NON_BLANK_STRING;
				}
				if (oktype == null) {
					oktype = BLANK_STRING;
                }
				filters.add(filter);
			}

			// With no Blanks or Non-blanks checked, all remaining values form one values filter.
			// The first non-null value chooses the inner filter.
			if (filters.size() == 0) {
                // make one filter with all values
				Object[] all = new Object[selectedValues.size()];
				Object val = null;
				for (int i = 0; i < selectedValues.size(); i++) {
					all[i] = selectedValues.get(i);
					if (val == null) {
						val = selectedValues.get(i);
					}
				}
				TableFilter primary = getTableFilterForObject(val, columnShowing);
				Filter table = primary.getFilter();
				ValuesTableFilter tf;
				tf = new ValuesTableFilter(all, table);
				installFilter(tf, "", null, columnShowing);
			} else if (filters.size() == 1) {
				// make one filter
				if (selectedValues.size() > 0) {
                    // make a ValuesTableFilter for all remaining values
					Object[] all = new Object[selectedValues.size()];
					Object val = null;
					for (int i = 0; i < selectedValues.size(); i++) {
						all[i] = selectedValues.get(i);
						if (val == null) {
							val = selectedValues.get(i);
						}
					}
					TableFilter primary = getTableFilterForObject(null, columnShowing);
					Filter table = primary.getFilter();
					ValuesTableFilter tableFilter;
					tableFilter = new ValuesTableFilter(all, table);
					// add the ValuesTableFilter to the other filters
					filters.add(tableFilter);
					TableFilter[] afilters = new TableFilter[filters.size()];
					filters.toArray(afilters);
					OrTableFilter orFilter = new OrTableFilter(afilters);
					orFilter.setFilter(table);
					installFilter(orFilter, oktype, null, columnShowing);
				} else {
					// install that one filter
					installFilter((TableFilter) filters.get(0), oktype, null, columnShowing);
				}
			} else { // more then one filter
				// make a ValuesTableFilter for all remaining values
				if (selectedValues.size() > 0) {
					Object[] all = new Object[selectedValues.size()];
					Object val = null;
					for (int i = 0; i < selectedValues.size(); i++) {
						all[i] = selectedValues.get(i);
						if (val == null) {
							val = selectedValues.get(i);
						}
					}
					TableFilter primary = getTableFilterForObject(null, columnShowing);
					Filter table = primary.getFilter();
					ValuesTableFilter tableFilter;
					tableFilter = new ValuesTableFilter(all, table);
					// add the ValuesTableFilter to the other filters
					filters.add(tableFilter);
					TableFilter[] afilters = new TableFilter[filters.size()];
					filters.toArray(afilters);
					OrTableFilter orFilter = new OrTableFilter(afilters);
					orFilter.setFilter(table);
					installFilter(orFilter, oktype, null, columnShowing);
				} else {
					// more then one filter
					TableFilter[] afilters = new TableFilter[filters.size()];
					filters.toArray(afilters);
					OrTableFilter orFilter = new OrTableFilter(afilters);
					installFilter(orFilter, oktype, null, columnShowing);
				}
			}
		} else { // no free selection

			// Without free selection the choices are exclusive, checked in this order: Blanks,
			// then Non-blanks, then the custom item, then values and user filters.
			int b = selectedValues.indexOf(BLANK_STRING);
			int nb = selectedValues.indexOf(NON_BLANK_STRING);
			int custom = (cPfhm == null ? -1 : selectedValues.indexOf(cPfhm.getCUSTOM_String()));
			if (b != -1) {
				int selectedColumn = convertColumnIndexToModel(columnShowing);
				installBlanks(selectedColumn);
			} else if (nb != -1) {
				int selectedColumn = convertColumnIndexToModel(columnShowing);
				installNonBlanks(selectedColumn);
			} else if (custom != -1) {
				cPfhm.installCustomFilter(cPfhm.customFilter, columnShowing, false);
				cPfhm.customFilter = null;
			} else {
				// Works on a copy so that removing a matched key leaves userFilters intact. Each
				// key is used at most once even if it is selected twice.
				Map map = new HashMap(userFilters);
				List items = new ArrayList();
				List tfilters = new ArrayList();
				Object key = null;
				Object val = null;
				for (index = 0; index < selectedValues.size(); index++) {
					Object userFilterKey = selectedValues.get(index);
					TableFilter nextFilter = (TableFilter) map.remove(userFilterKey);
					if (nextFilter == null) { // find values
						if (val == null) {
							val = selectedValues.get(index);
						}
						items.add(userFilterKey);
					} else {
						key = userFilterKey;
						tfilters.add(nextFilter);
					}
				}
				// Plain values become one values filter, combined in an OR with any selected user
				// filters. Example: [A, B, KeyX] installs Or(userFilter(KeyX), Values[A, B]).
				if (items.size() > 0) {
					TableFilter f = getTableFilterForObject(val, columnShowing);
					Filter inner = f.getFilter();
					ValuesTableFilter tf = new ValuesTableFilter(items, inner);
					if (tfilters.size() == 0) {
						installFilter(tf, "", null, columnShowing);
					} else {
						tfilters.add(tf);
						TableFilter[] afilters = (TableFilter[]) tfilters.toArray(new TableFilter[tfilters
								.size()]);
						OrTableFilter orFilter = new OrTableFilter(afilters);
						installFilter(orFilter, "", null, columnShowing);
					}
				} else if (tfilters.size() == 1) {
					// A single user filter is installed under its key as label, with its own
					// pattern.
					TableFilter filter = (TableFilter) tfilters.get(0);
					installFilter(filter, key, filter.getFilter() == null ? null : filter.getFilter()
							.getFilterPattern(), columnShowing);
				} else if (tfilters.size() > 1) {
					TableFilter[] afilters = (TableFilter[]) tfilters.toArray(new TableFilter[tfilters
							.size()]);
					OrTableFilter orFilter = new OrTableFilter(afilters);
					installFilter(orFilter, "", null, columnShowing);
				}
			}
		}
	}

	/**
	 * Discard the popup.
	 */
	public void removeFromTable() {
		if (filterHeader != null) {
			// The listeners and the box are detached and the selection cleared before the base
			// class detaches from the table.
			filterHeader.remove(box);
			filterHeader.removeMouseListener(headerMouseListener);
			filterHeader.removeMouseMotionListener(headerMouseListener);
			filterHeader.removeKeyListener(headerKeyListener);
		}
		if (box != null) {
			((CheckComboBox) box).setSelectedValues(null);
		}
		super.removeFromTable();
	}

	/**
	 * Remove the header mouse listener from the list of the combo box popup.
	 */
	private void removePopupMouseListener() {
		if (box != null) {
			AccessibleContext accessibleContext = box.getAccessibleContext();
			if (accessibleContext.getAccessibleChildrenCount() > 0) {
				Accessible accessible = box.getAccessibleContext().getAccessibleChild(0);
				if (accessible instanceof BasicComboPopup) {
					BasicComboPopup accessPopup = (BasicComboPopup) accessible;
					JList stdList = accessPopup.getList();
					stdList.removeMouseListener(headerMouseListener);
				}
			}
		}
	}

	/**
	 * Remove the custom renderer from a column. This model does nothing here.
	 *
	 * @param column   column
	 */
	public void removeRenderer(TableColumn column) {
	}

	/**
	 * Retreive multiple selection by looking up in the instance map. If no
	 * value is found the default value is retreived.
	 *
	 * @param modelColumn
	 * @return true if multiple selection is enabled.
	 */
	protected boolean retrieveMultipleSelection(int modelColumn) {
		// A column with no entry falls back to the default flag. getMultipleSelection(int) falls
		// back to false instead.
		Boolean flag = (Boolean) multipleSelectionMap.get(modelColumn);
		return flag == null ? getMultipleSelection() : flag.booleanValue();
	}

	/**
	 * Set the default header cursor.
	 *
	 * @param cursor   cursor
	 */
	public void setDefaultHeaderCursor(Cursor cursor) {
		defaultHeaderCursor = cursor;
	}

	/**
	 * Set the renderer responsible for applying the filter button and other
	 * highlights within the header.
	 *
	 * @param filterRenderer		filter renderer
	 */
	public void setFilterRenderer(FilterRenderer filterRenderer) {
		this.filterRenderer = filterRenderer;
	}

	/**
	 * Permit free selection so that the blanks and non-blanks items can be
	 * combined with other selected items.
	 *
	 * @param freeSelection	true to enable free selection of filter items
	 */
	public void setFreeSelection(boolean freeSelection) {
		this.freeSelection = freeSelection;
	}

	/**
	 * Set hide popup on selection flag.
	 *
	 * @param hidePopupOnSelection
	 */
	public void setHidePopupOnSelection(boolean hidePopupOnSelection) {
		this.hidePopupOnSelection = hidePopupOnSelection;
	}

	/**
	 * Set the minimum width of any displayed popup. This value should be set to
	 * accommodate different localizations and shuould be set to the value for
	 * the largest language and localization supported in the application.
	 *
	 * @param minPopupWidth      minimum popup width
	 */
	public void setMinimumPopupWidth(int minPopupWidth) {
		// Zero and negative widths are ignored and the previous minimum is kept.
		if (minPopupWidth > 0) {
			this.minPopupWidth = minPopupWidth;
		}
	}

	/**
	 * Set the multiple selection flag for a specific model column. This allows
	 * different columns on the same popup to allow different multiple
	 * selection.
	 *
	 * @param modelColumn  model column
	 * @param flag     flag allow colum multiple selection
	 */
	public void setMultipleSelection(int modelColumn, boolean flag) {
		multipleSelectionMap.put(modelColumn, flag);
	}

	/**
	 * Set default multiple selection, set the multiple selection flag for all
	 * popups; on a popup-to-popup basis, the particular flag value is obtained
	 * with getMultipleSelection(int column).
	 *
	 * @param flag    flag allow colum multiple selection
	 */
	public void setMultipleSelection(boolean flag) {
		multipleSelection = flag;
	}

	/**
	 * Install the custom renderer on a column. This model does nothing here.
	 *
	 * @param column column
	 */
	public void setRenderer(TableColumn column) {
	}

	/**
	 * Register with a new table header.
	 *
	 * @param header
	 */
	public void setTableHeader(FilterTableHeader header) {
		// The listeners are created once and reused on every header this model is moved to.
		if (headerMouseListener == null) {
			headerMouseListener = new HeaderMouseListener();
			attachPopupMouseListener();
		}
		if (headerKeyListener == null) {
			headerKeyListener = new PopupKeyListener();
		}
		FilterTableHeader previous = filterHeader;
		if (previous != header) {
			// Listeners and the box are moved off the old header before being put on the new one,
			// so no header keeps a second copy.
			if (previous != null) {
				previous.removeMouseListener(headerMouseListener);
				previous.removeMouseMotionListener(headerMouseListener);
				previous.removeKeyListener(headerKeyListener);
				previous.remove(box);
			}
			if (header != null) {
				header.addMouseListener(headerMouseListener);
				header.addMouseMotionListener(headerMouseListener);
				header.add(box);
				header.addKeyListener(headerKeyListener);
			}
			super.setTableHeader(header);
			if (header != null) {
				// The header cursor is captured only when the header actually changes.
				savedHeaderCursor = header.getCursor();
				setDefaultHeaderCursor(savedHeaderCursor);
			}
		} else {
			super.setTableHeader(header);
		}
	}

	/**
	 * Handle a mouse event on the header; a click on a filter button shows or
	 * hides the popup.
	 *
	 * @param event   mouse event
	 * @return true if the event did not hit a filter button
	 */
	public boolean shouldProcessEvent(final MouseEvent event) {

		if (event.getID() == MouseEvent.MOUSE_PRESSED) {
			// The cursor is read on a later event so that it reflects any change made while the
			// press is handled.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (filterHeader != null) {
						savedHeaderCursor = filterHeader.getCursor();
					}
				}
			});
		}
		// ask the filter renderer whether the event hit a filter button
		boolean consumed = filterRenderer.checkForFilter(event, this);

		// While popupSuppressed is set, a hit on a filter button is still reported as consumed, so
		// the header ignores it, but no popup is opened.
		if (consumed && !popupSuppressed) {
			Point point = event.getPoint();
			int column = filterHeader.columnAtPoint(point);
			Rectangle headerRect = filterHeader.getHeaderRect(column);
			// Clicking the button of the column whose popup is already open closes that popup. Any
			// other filtered column opens its own popup under its header.
			if (columnShowing == column) {
				filterHeader.repaint();
				box.hidePopup();
			} else {
				int adx = adjustForLockedColumns(headerRect.x, point, column);
				Point loc = new Point(adx, headerRect.y + filterHeader.getHeight());
				showPopup(loc, column, headerRect.width);
			}
		}
		// Returns false exactly when the filter renderer reported a filter-button hit.
		return !consumed;
	}

	/**
	 * Display the popup at the specified point with the specified column,
	 * custom filter and custom width parameters.
	 *
	 * @param location	preferred popup loc
	 * @param column     column
	 * @param width     custom width
	 */
	public void showPopup(Point location, int column, int width) {

		// The box starts at the column width so that boxBounds compares the preferred width with
		// it. popupWillShow runs before boxBounds because the preferred width depends on the items
		// just loaded.
		box.setSize(width, 0);
		popupWillShow(column);
		boxBounds(location, column, width);
		setColumnShowing(column);
		filterHeader.repaint();
		SwingReflectionUtil.setComponentFocusable(box, true);
		// The synthetic enter and button-1 press make the combo UI act as if it were clicked.
		// showPopup is only a fallback when that did not open the popup.
		box.dispatchEvent(new MouseEvent(box, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, 0,
				0, 1, true));
		box.dispatchEvent(new MouseEvent(box, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
				InputEvent.BUTTON1_MASK, 0, 0, 1, true));
		if (!box.isPopupVisible()) {
			box.showPopup();
		}
	}

	/**
	 * Update the combo box and relevant models on a updateUI() callback changing look
	 * and feels.
	 */
	public void updateUI() {
		SwingUtilities.updateComponentTreeUI(box);
		getFilterRenderer().updateUI();
		ListCellRenderer renderer = box.getRenderer();
		if (renderer instanceof JComponent) {
			JComponent jc = (JComponent) renderer;
			jc.updateUI();
		}
		// The labels are reloaded only when the resource manager reports an update. The new
		// strings are different instances, so items in an already filled popup no longer match by
		// identity.
		if (TableResourceManager.updateComponents()) {
			allString = TableResourceManager.getString("POPUP_FILTER_ALL");
			BLANK_STRING = TableResourceManager.getString("POPUP_FILTER_BLANKS");
			NON_BLANK_STRING = TableResourceManager.getString("POPUP_FILTER_NON_BLANKS");
		}
	}

	protected Collection getCollectionForColumn(int column) {
		return getCollectionForModelIndex(convertColumnIndexToModel(column));
	}

	public void setTableFilter(Object key, TableFilter filter) {
		userFilters.put(key, filter);
	}

	public TableFilter getTableFilter(Object key) {
		return (TableFilter) userFilters.get(key);
	}

	private class PopupVisibilityListener implements PopupMenuListener {

		/**
		 * The box is focusable only while its popup is shown, so the header keeps keyboard focus
		 * otherwise. This listener is only registered when the feature flag is enabled.
		 */
		public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
			SwingReflectionUtil.setComponentFocusable(box, true);
		}

		/**
		 * Clearing the showing column and restoring non-focusable is done on a later event, after
		 * the close has been processed.
		 */
		public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
			// Set as the popup starts to close and cleared on a later event, so the same mouse
			// press that closed the popup is not treated as a filter-button click in
			// shouldProcessEvent and does not reopen it.
			popupSuppressed = true;
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					setColumnShowing(-1);
					if (filterHeader != null) {
						filterHeader.repaint();
					}
					popupSuppressed = false;
					SwingReflectionUtil.setComponentFocusable(box, false);
				}
			});
		}

		public void popupMenuCanceled(PopupMenuEvent event) {
		}
	}

	/**
	 * Shared by the header and the popup list. The event source tells them apart: header events
	 * drive rollover, and list releases drive selection.
	 */
	private class HeaderMouseListener extends MouseInputAdapter {
		public void mouseMoved(MouseEvent event) {
			if (!(event.getSource() instanceof JList))
				scheduleRolloverUpdate(event);
		}

		public void mouseEntered(MouseEvent event) {
			if (!(event.getSource() instanceof JList))
				scheduleRolloverUpdate(event);
		}

		public void mouseExited(MouseEvent event) {
			if (!(event.getSource() instanceof JList))
				scheduleRolloverUpdate(event);
		}

		public void mouseReleased(MouseEvent event) {
			if (event.getSource() instanceof JList) {
				JList list = (JList) event.getSource();
				Object selectedValue = list.getSelectedValue();
				int index = list.getSelectedIndex();
				// In single-selection mode, releasing on a list item applies it at once without
				// OK.
				selectItemIfSingle(selectedValue, index);
			}
		}

	}

	private class ColumnNavigationKeyAdapter extends KeyAdapter {
		public void keyTyped(KeyEvent event) {
			// Enter applies the checked items in multiple mode and the highlighted item otherwise.
			// Escape cancels.
			if (event.getKeyChar() == '\n') {
				if (((CheckComboBox) box).getMultipleSelection()) {
					applySelection();
					if (hidePopupOnSelection)
						SwingReflectionUtil.setComponentFocusable(box, false);
				} else {
					selectItemIfSingle(box.getSelectedItem(), box.getSelectedIndex());
				}
			} else if (event.getKeyChar() == '\u001b') {
				cancelSelection();
				SwingReflectionUtil.setComponentFocusable(box, false);
			}
		}

		public void keyPressed(KeyEvent event) {

			if (event.getKeyCode() == KeyEvent.VK_LEFT) {
				int previous = findPreviousFilterColumn(columnShowing);
				if (previous != -1) {
					scrollToColumnAndShow(previous, true);
				}
				// Left and right are consumed even when no neighbouring filtered column exists, so
				// the combo does not act on them.
				event.consume();
			} else if (event.getKeyCode() == KeyEvent.VK_RIGHT) {
				int next = findNextFilterColumn(columnShowing);
				if (next != -1) {
					scrollToColumnAndShow(next, false);
				}
				event.consume();
			}
		}

		/**
		 * Searches leftward, skipping dummy and unfiltered columns, and returns -1 once column 0
		 * has been passed. Recursion depth grows with the column count.
		 */
		public int findPreviousFilterColumn(int column) {
			if (column > 0) {
				int previous = column - 1;
				if (previous < filterHeader.getColumnModel().getColumnCount()
						&& !AdvancedJTable.isDummyColumn(filterHeader.getColumnModel().getColumn(previous))
						&& hasFilter(previous)) {
					return previous;
				}
				return findPreviousFilterColumn(previous);
			}
			return -1;
		}

		/**
		 * Searches rightward the same way. It ends with -1 when the index reaches the column
		 * count.
		 */
		public int findNextFilterColumn(int column) {
			if (column >= 0 && column < filterHeader.getColumnModel().getColumnCount()) {
				int next = column + 1;
				if (next < filterHeader.getColumnModel().getColumnCount()
						&& !AdvancedJTable.isDummyColumn(filterHeader.getColumnModel().getColumn(next))
						&& hasFilter(next)) {
					return next;
				}
				return findNextFilterColumn(next);
			}
			return -1;
		}

		public void scrollToColumnAndShow(int column, boolean end) {
			// Row 0 only supplies the horizontal bounds. The rectangle without spacing is scrolled
			// into view, and the one with spacing sets the popup width.
			Rectangle rect = filterHeader.getTable().getCellRect(0, column, false);
			filterHeader.getTable().scrollRectToVisible(rect);
			rect = filterHeader.getTable().getCellRect(0, column, true);
			showPopupAt(column, rect, end);
		}

		public void showPopupAt(int column, Rectangle rect, boolean leftEdge) {
			Point loc = getPopupLocation(column, leftEdge);
			setColumnShowing(column);
			box.setSize(rect.width, 0);
			popupWillShow(column);
			filterHeader.repaint();
			boxBounds(loc, column, rect.width);
			box.setPopupVisible(true);
		}
	}

	/**
	 * Orders values by toString with nulls last. Example: (null, "a") gives 1 and ("a", "b") gives
	 * a negative number.
	 */
	private static class NullSafeStringComparator implements Comparator {
		/**
		 * Compare two items by their string form; nulls sort last.
		 *
		 * @param v1	Value #1
		 * @param v2	Value #2
		 * @return negative if less, 0 if equal, positive if greater
		 */
		public int compare(Object v1, Object v2) {
			if (v1 == null) {
				return v2 == null ? 0 : 1;
			}
			if (v2 == null) {
				return -1;
			}
			String s1 = v1.toString();
			String s2 = v2.toString();
			return s1.compareTo(s2);
		}
	}

	/**
	 * Cell renderer used to properly highlight the filter enabled columns
	 */
	@SuppressWarnings("serial")
	private class FilterCellRendererWrapper implements TableCellRendererWrapper, Serializable {
		FilterCellRendererWrapper() {
		}

		private TableCellRenderer cellRenderer;

		/** @return	renderer */
		public TableCellRenderer getRenderer() {
			return cellRenderer;
		}

		/** Set the renderer */
		public void setRenderer(TableCellRenderer renderer) {
			cellRenderer = renderer;
		}

		/**
		 * Reach in deeply to get the renderer and then call its renderer with
		 * decoration.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			if (hasFocus) {
				// Remembers the column last painted with focus, so that the down-arrow handler can
				// open its popup.
				renderedColumn = column;
			}
			TableCellRenderer delegate = cellRenderer;
			if (delegate == null) {
				delegate = DefaultRendererProvider.getDefaultRenderer(filterHeader);
			}
			// Columns without a filter are painted by the wrapped renderer, without a button.
			if (!hasFilter(column)) {
				return delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
						column);
			}
			if (row != -1) {
				TableColumn col = table == null ? filterHeader.getColumnModel().getColumn(column) : table
						.getColumnModel().getColumn(column);
				GroupTableColumn[] groups = filterHeader.getPathToRoot(col);
				if (groups != null) {
					// For grouped headers, rows above the leaf level are group cells and get no
					// filter button. Row -1 always goes to the filter renderer.
					if (row < groups.length) {
						return delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus,
								row, column);
					}
				}
			}
			return filterRenderer.getFilterableComponent(table, value, isSelected, hasFocus, row, column,
					rolloverColumn, PopupFilterHeaderModel.this, delegate);
		}

		public int getPriority() {
			return wrapperPriority;
		}

	} // end FilterCellRendererWrapper

	private class OkCancelListener implements ActionListener {
		/** Handle OK and CANCEL. */
		public void actionPerformed(ActionEvent event) {
			Object source = event.getSource();
			if (source == ((CheckComboBox) box).getOkButton()) {
				applySelection();
				SwingReflectionUtil.setComponentFocusable(box, false);
			} else if (source == ((CheckComboBox) box).getCancelButton()) {
				cancelSelection();
				SwingReflectionUtil.setComponentFocusable(box, false);
			}
		}
	}

	/* start the KeyListener code. */

	private class PopupKeyListener implements KeyListener {

		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_DOWN) {
				// Down arrow opens the popup only for a real, filterable column that has been
				// painted with focus.
				if (renderedColumn != -1 && renderedColumn < filterHeader.getColumnModel().getColumnCount()
						&& !AdvancedJTable.isDummyColumn(filterHeader.getColumnModel().getColumn(
								renderedColumn)) && hasFilter(renderedColumn)) {
					e.consume();
					showPopupForColumn(renderedColumn);
				}
			}
		}

		public void keyReleased(KeyEvent e) {
		}

		public void keyTyped(KeyEvent e) {
		}

		public void showPopupForColumn(int column) {
			Point location = getPopupLocation(column, true);
			Rectangle rect = filterHeader.getHeaderRect(column);
			showPopup(location, column, rect.width);
		}

	} // end PopupKeyListener

	/**
	 * Combo box model holding the items of the filter popup.
	 */
	private class ComboValueModel extends AbstractListModel implements MutableComboBoxModel {

		Vector items;
		Object selectedObject;

		public ComboValueModel() {
			items = new Vector();
		}

		public ComboValueModel(Object objects[]) {
			items = new Vector(objects.length);
			int i = 0;
			for (int c = objects.length; i < c; i++) {
				items.addElement(objects[i]);
			}
			if (getSize() > 0)
				selectedObject = getElementAt(0);
		}

		public ComboValueModel(Vector vector) {
			items = vector;
			if (getSize() > 0)
				selectedObject = getElementAt(0);
		}

		/**
		 * Fires only when the selection really changes. The -1, -1 range marks a selection change,
		 * not a content change.
		 */
		public void setSelectedItem(Object object) {
			if ((selectedObject != null && !selectedObject.equals(object))
					|| (selectedObject == null && object != null)) {
				selectedObject = object;
				fireContentsChanged(this, -1, -1);
			}
		}

		public Object getSelectedItem() {
			return selectedObject;
		}

		public int getSize() {
			return items.size();
		}

		public Object getElementAt(int i) {
			if (i >= 0 && i < items.size())
				return items.elementAt(i);
			else
				return null;
		}

		public int getIndexOf(Object object) {
			return items.indexOf(object);
		}

		public void addElement(Object object) {
			items.addElement(object);
			fireIntervalAdded(this, items.size() - 1, items.size() - 1);
			if (items.size() == 1 && selectedObject == null && object != null)
				setSelectedItem(object);
		}

		public void insertElementAt(Object object, int i) {
			items.insertElementAt(object, i);
			fireIntervalAdded(this, i, i);
		}

		public void removeElementAt(int i) {
			// When the selected item is removed, selection moves to a neighbour first: the next
			// item for index 0, otherwise the previous one.
			if (getElementAt(i) == selectedObject) {
				if (i == 0)
					setSelectedItem(getSize() != 1 ? getElementAt(i + 1) : null);
				else
					setSelectedItem(getElementAt(i - 1));
			}
			items.removeElementAt(i);
			fireIntervalRemoved(this, i, i);
		}

		public void removeElement(Object object) {
			int j = items.indexOf(object);
			if (j != -1)
				removeElementAt(j);
		}

		public void removeAllElements() {
			if (items.size() > 0) {
				int i = 0;
				int j = items.size() - 1;
				items.removeAllElements();
				selectedObject = null;
				fireIntervalRemoved(this, i, j);
			} else {
				selectedObject = null;
			}
		}

		/**
		 * Implemented to allow for addition of many elements, firing one list
		 * event when the guts of the list has changed. Currently does not fire
		 * an accompanying contentsChanged event. The contract of
		 * getElementAt(max) does not hold, since max may not correspond to a
		 * valid element.
		 */
		public void setItems(Vector vector) {
			// The vector is used as it is, not copied. Later changes to it show up in the model
			// without events.
			items = vector;
			fireIntervalAdded(this, 0, items.size());
		}

	} // end model

	private class FilterComboBox extends CheckComboBox {

        private boolean allDeselected;
        private boolean updatingSelection;//true when updating selection via setSelectedValues method

		FilterComboBox() {
			super(new ComboValueModel());
			allDeselected = false;
			updatingSelection = false;
		}

		protected int getCheckBoxState(TreePath treepath) {
			Object last = ((DefaultMutableTreeNode) treepath.getLastPathComponent()).getUserObject();
			int state = super.getCheckBoxState(treepath);
            // All reports state 2 in place of 0 until it has been explicitly deselected.
            if (last == allString && state == 0 && !allDeselected) {
                state = 2;
            }
			return state;
		}

		public void updateUI() {
			if (PopupFilterHeaderModel.this == null) {
				super.updateUI();
				return;
			}
			// The popup list is recreated when the UI changes, so the listener is detached from
			// the old list and attached to the new one.
			removePopupMouseListener();
			super.updateUI();
			attachPopupMouseListener();
		}

		public void removeAllItems() {
			if (dataModel instanceof ComboValueModel) {
				((ComboValueModel) dataModel).removeAllElements();
				selectedItemReminder = null;
				if (isEditable()) {
					editor.setItem(null);
				}
			} else {
				super.removeAllItems();
			}
		}

        public void setPopupVisible(boolean visible) {
			// When popups must stay open after a selection, requests to hide are ignored and the
			// header is only repainted.
			if (visible || hidePopupOnSelection) {
				super.setPopupVisible(visible);
			} else {
				if (filterHeader != null) {
					filterHeader.repaint();
				}
            }
		}

        public void removeSelection(Object obj) {
            CustomPopupFilterHeaderModel cPfhm = PopupFilterHeaderModel.this.getCustomModel();
            // Unchecking All unchecks everything and marks All as explicitly deselected.
            if (allString.equals(obj)) {
                allDeselected = true;
                clearSelection();
            } else if (!NON_BLANK_STRING.equals(obj) && !BLANK_STRING.equals(obj)) {
                PopupFilterHeaderModel popupFilterHeaderModel;
                if (cPfhm != null && cPfhm.getCUSTOM_String().equals(obj)) {
                    // Choosing the custom item while the popup is visible closes the popup first,
                    // then calls removeCustomFilter. A true result restores the custom filter held
                    // before the call.
                    if (isPopupVisible()) {
                        popupFilterHeaderModel = PopupFilterHeaderModel.this;
                        popupFilterHeaderModel.box.getUI().setPopupVisible(popupFilterHeaderModel.box, false);
                        int i = columnShowing;
                        CompositeFilter filter = cPfhm.customFilter;
                        boolean flag = cPfhm.removeCustomFilter(cPfhm.customFilter, i);
                        PopupFilterHeaderModel.this.box.requestFocus();
                        setColumnShowing(i);
                        filterHeader.repaint();

                        if (flag) {
                            cPfhm.customFilter = filter;
                        }
                        if (!flag) {
                            if (cPfhm.customFilter == null) {
                                if (freeSelection) {
                                    super.removeSelection(obj);
                                } else {
                                    setSelectedValues(null);
                                    allDeselected = true;
                                }
                            } else {
                                setSelectedValues(null);
                                super.addSelection(obj);
                                allDeselected = true;
                            }
                        }
                    } else {
                        super.addSelection(obj);
                        return;
                    }
                } else {
                    super.removeSelection(obj);
                    updateAllCheckState(super.getModel(), super.getSelectedValues(), cPfhm);
                }
            } else {
                super.removeSelection(obj);
                if (freeSelection) {
                    updateAllCheckState(super.getModel(), super.getSelectedValues(), cPfhm);
                }
            }
        }

        public void setSelectedValues(List v) {
            // When All is the first value it is expanded to every item afterwards. The
            // updatingSelection flag stops the bulk update from recomputing the All check halfway
            // through.
            boolean flag = v != null && v.size() > 0 && allString.equals(v.get(0));
            updatingSelection = true;
            super.setSelectedValues(v);
            if (flag) {
                addSelection(allString);
            }
            updatingSelection = false;
            if (!flag) {
                CustomPopupFilterHeaderModel cPfhm = PopupFilterHeaderModel.this.getCustomModel();
                updateAllCheckState(super.getModel(), super.getSelectedValues(), cPfhm);
            }
        }

        private void updateAllCheckState(ComboBoxModel combomodel, List v, CustomPopupFilterHeaderModel cPfhm) {

            // All is checked only when every plain value is checked. All, the custom item and,
            // without free selection, Blanks and Non-blanks are not counted.
            if(updatingSelection)return;

            boolean flag = true;
            int i = 0;
            if (v != null) {

                for (int j = 0; j < combomodel.getSize(); j++) {
                    Object obj = combomodel.getElementAt(j);
                    if (!allString.equals(obj) && (freeSelection || !NON_BLANK_STRING.equals(obj) && !BLANK_STRING.equals(obj)) && (cPfhm == null || !cPfhm.getCUSTOM_String().equals(obj))) {
                        if (v.indexOf(obj) == -1) {
                            flag = false;
                        } else {
                            i++;
                        }
                    }

                    // Stop early once a missing value and a selected value have both been seen,
                    // since the result is then settled. Example: items [All, a, b, c] with [a, b]
                    // selected gives All unchecked and allDeselected false.
                    if (!flag && i > 0) {
                        break;
                    }
                }
            } else {
                flag = false;
            }
            // allDeselected is true only when no plain value is selected.
            allDeselected = i == 0;
            if (flag) {
                super.addSelection(allString);
            } else {
                super.removeSelection(allString);
            }
        }

        public void updateCachedValue() {
        }

        public void addSelection(Object obj) {

            CustomPopupFilterHeaderModel cPfhm = PopupFilterHeaderModel.this.getCustomModel();
            if (allString.equals(obj)) {
                allDeselected = false;
                // Checking All checks everything. Blanks and Non-blanks (without free selection)
                // and the custom item are then unchecked again.
                selectAll();
                if (!freeSelection) {
                    super.removeSelection(BLANK_STRING);
                    super.removeSelection(NON_BLANK_STRING);
                }
                if (cPfhm != null) {
                    if (freeSelection) {
                        super.removeSelection(cPfhm.getCUSTOM_String());
                    } else {
                        super.removeSelection(cPfhm.getCUSTOM_String());
                    }
                }
            } else if (!NON_BLANK_STRING.equals(obj) && !BLANK_STRING.equals(obj)) {
                PopupFilterHeaderModel popupFilterHeaderModel;
                if (cPfhm != null && cPfhm.getCUSTOM_String().equals(obj)) {
                    // After a cancel, or when the popup is not visible, the custom item is only
                    // checked and the custom filter step is skipped.
                    if (!isPopupVisible() || selectionCancelled) {
                        super.addSelection(obj);
                        return;
                    }
                    popupFilterHeaderModel = PopupFilterHeaderModel.this;
                    popupFilterHeaderModel.box.getUI().setPopupVisible(popupFilterHeaderModel.box, false);
                    int i = columnShowing;
                    CompositeFilter filter = cPfhm.customFilter;
                    boolean flag = cPfhm.removeCustomFilter(cPfhm.customFilter, i);
                    PopupFilterHeaderModel.this.box.requestFocus();
                    setColumnShowing(i);
                    filterHeader.repaint();

                    if (flag) {
                        cPfhm.customFilter = filter;
                    }
                    if (!flag && cPfhm.customFilter != null) {
                        if (freeSelection) {
                            setSelectedValues(null);
                            super.addSelection(obj);
                            allDeselected = true;
                        } else {

                            setSelectedValues(null);
                            super.addSelection(obj);
                            allDeselected = true;//no item other that custom filter will be selected
                        }
                    }
                } else {

                    super.addSelection(obj);
                    // Without free selection, a plain value excludes Blanks and Non-blanks. The
                    // custom item is always excluded.
                    if (!freeSelection) {
                        super.removeSelection(NON_BLANK_STRING);
                        super.removeSelection(BLANK_STRING);
                    }
                    if (cPfhm != null) {
                        super.removeSelection(cPfhm.getCUSTOM_String());
                    }
                    updateAllCheckState(super.getModel(), super.getSelectedValues(), cPfhm);
                }
            } else {
                if (freeSelection) {
                    allDeselected = false;
                    if (cPfhm != null) {
                        super.removeSelection(cPfhm.getCUSTOM_String());
                    }
                    super.addSelection(obj);
                    updateAllCheckState(super.getModel(), super.getSelectedValues(), cPfhm);
                } else {
                    // Without free selection, Blanks and Non-blanks each replace every other
                    // check.
                    allDeselected = true;
                    clearSelection();
                    super.addSelection(obj);
                }
            }

        }

	}

	private class PopupListCellRenderer extends DefaultListCellRenderer {

		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			int column = getColumnShowing();
			if (column == -1) {
				return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			} else {
				// retrieve the same header renderer
				TableCellRenderer renderer = filterHeader.getTable().getCellRenderer(index, column);
				int modelcolumn = convertColumnIndexToModel(column);
				Class inferCls = inferColumnClassModel(modelcolumn);
				// The table's own cell renderer is used for null and for values whose class the
				// inferred column class can be assigned to. Other values get the plain list
				// renderer.
				if (value == null || value.getClass().isAssignableFrom(inferCls)) {
					return renderer.getTableCellRendererComponent(filterHeader.getTable(), value,
							isSelected, cellHasFocus, 0, column);
				} else {

					return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				}
			}
		}
	}

}
