/*
 * Adds a drop-down filter popup to a table header. When the filter renderer reports that a mouse
 * event hit a column's filter area, one shared check combo box is placed under that column and
 * filled with an "all" entry, blank/non-blank markers for String and Date columns, and the
 * column's distinct values. The chosen entry then installs or removes that column's filter. In
 * single selection the choice is applied while the combo configures its editor; in multiple
 * selection the check list keeps an aggregate "all" state and the OK button builds a values
 * filter. Shared flags such as columnShowing, popupShowing, suppressPopup and changePending
 * coordinate the header mouse handler, the menu-selection listener and the popup listener, several
 * of them through invokeLater. setTableHeader attaches the box and the mouse handlers to a header,
 * and removeFromTable detaches them.
 */
package com.obsator.filter;

import com.obsator.core.init.AppInitializer;
import com.obsator.util.TableUtils;
import com.obsator.common.gui.TableResourceManager;
import com.obsator.component.CheckComboBox;
import com.obsator.ui.ComponentUtils;
import com.obsator.config.FeatureFlags;
import com.obsator.renderers.PopupRenderer;
import com.obsator.renderers.TableCellRendererWrapper;
import com.obsator.table.AdvancedJScrollPane;
import com.obsator.table.FilterListModel;
import com.obsator.table.GroupTableColumn;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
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

import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class PopupFilterHeaderModel extends FilterHeaderModel {

   /**
    * Read once, when the class loads. When true, the constructor adds a popup visibility listener
    * to the box. When false, attachToTable registers a change listener on the shared default
    * MenuSelectionManager instead, and removeFromTable unregisters it.
    */
   private static final transient boolean installListenersDirectly = FeatureFlags.isEnabled();
   /**
    * Loaded lazily by loadClass on first use and cached in static fields for all instances; the
    * column classes are compared with them by identity or assignability.
    */
   static Class comparableClass;
   static Class stringClass;
   static Class dateClass;

   protected boolean multipleSelection;
   /**
    * Maps an Integer column index to a Boolean; an entry here overrides the global
    * multipleSelection flag in retrieveMultipleSelection.
    */
   protected Map multipleSelectionMap;
   protected boolean hidePopupOnSelection;
   private boolean popupShowing = false;

   /**
    * The marker strings are loaded from resources. Several checks compare keys with == rather than
    * equals, so the popup items and those checks must use these same instances. updateUI reloads
    * all three when TableResourceManager.updateComponents returns true.
    */
   protected String BLANK_STRING = TableResourceManager.getString("POPUP_FILTER_BLANKS");
   protected String NON_BLANK_STRING = TableResourceManager.getString("POPUP_FILTER_NON_BLANKS");
   protected String allString = TableResourceManager.getString("POPUP_FILTER_ALL");
   protected transient JComboBox box;
   protected Cursor defaultHeaderCursor;
   /**
    * View column under the mouse, or -1 once the pointer has left the header; passed to the filter
    * renderer on every filterable cell paint.
    */
   private int hoverColumn = -1;
   /**
    * Set by the Cancel button when a custom model exists. While it is true, checking the custom
    * entry only marks it and does not open the custom editor. populatePopup clears it for
    * multiple-selection columns.
    */
   private boolean ignoreSelection;
   private ActionListener buttonListener;
   private transient MouseListener popupMouseListener;
   private transient Comparator nullSafeComparator;
   /**
    * Whether popupMouseListener is on the popup's JList. updateUI resets it so the next menu
    * selection change attaches the listener again.
    */
   private boolean listenersAttached;
   /**
    * While false, onMenuSelectionChanged defers its body by one event-loop turn and sets it true.
    * shouldProcessEvent also sets it, so the next menu change after a header click runs at once.
    */
   private boolean changePending = false;
   private Cursor savedCursor;
   private MouseInputAdapter headerMouseHandler;

   /**
    * Priority reported by FilterCellRenderer; findFilterWrapper stops descending a wrapper chain
    * at the first wrapper whose priority is greater than this.
    */
   private int wrapperPriority = 5;
   private transient ChangeListener changeListener;
   protected transient FilterRenderer filterRenderer;
   /**
    * True from popupMenuWillBecomeInvisible until its deferred task runs; while it is set,
    * shouldProcessEvent neither opens nor hides a popup for a filter hit.
    */
   private boolean suppressPopup = false;



   public PopupFilterHeaderModel() {
      super();
      AppInitializer.initialize();
      // The listeners and the box are created before any wiring. The casts to CheckComboBox hold
      // because FilterComboBox extends it, so OK and Cancel both reach OkCancelListener.
      buttonListener = new OkCancelListener();
      box = new FilterComboBox();
      if (installListenersDirectly) {
         ComponentUtils.addPopupMenuListener(box, new PopupVisibilityListener());
      }
      box.setMaximumRowCount(8);

      ((CheckComboBox)box).getOkButton().addActionListener(buttonListener);
      ((CheckComboBox)box).getCancelButton().addActionListener(buttonListener);

      listenersAttached = false;
      popupMouseListener = new PopupMouseListener();
      nullSafeComparator = new NullSafeComparator();
      PopupRenderer renderer = new PopupRenderer();
      box.setRenderer(renderer);

      changeListener = new MenuChangeListener();
      // Defaults: the popup closes on selection, single selection for every column without a map
      // entry, and the default filter renderer.
      setHidePopupOnSelection(true);
      multipleSelectionMap = new HashMap();
      setMultipleSelection(false);
      setFilterRenderer(createDefaultFilterRenderer());
   }

   public void attachToTable(JTable table, FilterListModel model) {
      super.attachToTable(table, model);

      // Only one of the two visibility mechanisms is used, chosen by the class-level flag.
      if (installListenersDirectly == false) {
         registerMenuListener(true);
      }
   }

   /**
    * Reacts to any change in the default menu selection path to detect when this box's popup is
    * open or closed. The first call only schedules a second call through invokeLater, so the path
    * is read after the current event finishes updating it.
    */
   private void onMenuSelectionChanged(final ChangeEvent changeEvent) {
      if (changePending == false) {
         changePending = true;
         Runnable runnable = new Runnable() {
            public void run() {
               onMenuSelectionChanged(changeEvent);
            }
         };

         SwingUtilities.invokeLater(runnable);
         return;
      }

      // The popup is recognised by its list sharing the box's current model, since the same
      // MenuSelectionManager serves every menu in the application.
      MenuSelectionManager msm = (MenuSelectionManager)changeEvent.getSource();
      MenuElement[] menuElements = msm.getSelectedPath();
      boolean visible = false;

      for (int i = 0; i < menuElements.length; i++) {
         MenuElement me = menuElements[i];

         if (me instanceof BasicComboPopup) {
            BasicComboPopup popup = (BasicComboPopup)me;
            JList list = popup.getList();

            if (list.getModel() == box.getModel()) {
               if (listenersAttached == false) {
                  // Removing before adding guarantees the listener is on the list only once, even
                  // if the flag was reset by updateUI.
                  list.removeMouseListener(popupMouseListener);
                  list.addMouseListener(popupMouseListener);
                  listenersAttached = true;
               }

               visible = true;
            }
         }
      }

      // If no path element is this box's popup, the popup has closed, so the showing column is
      // cleared and the header repaints without a highlighted column.
      if (visible == false) {
         setColumnShowing(-1);
         if (filterHeader != null) {
            filterHeader.repaint();
         }
      }

      changePending = false;
   }

   /**
    * Runs on mouse release in the popup list. An "all" item, matched by identity, removes the
    * showing column's filter; any other item installs a filter for it. When hidePopupOnSelection
    * is false the popup is reopened after applying the choice.
    */
   private void onPopupItemClicked(MouseEvent e) {
      if (e.getSource() instanceof JList) {
         JList list = (JList)e.getSource();
         Object item = list.getSelectedValue();

         if (item == allString) {
            removeFilter(columnShowing);
         } else {
            installFilter(item, columnShowing);
         }
      }

      if (hidePopupOnSelection == false) {
         box.showPopup();
      }
   }

   protected FilterRenderer createDefaultFilterRenderer() {
      return new DefaultFilterRenderer();
   }

   protected TableCellRendererWrapper createFilterWrapper() {
      return new FilterCellRenderer();
   }

   public String getALL_String() {
      return allString;
   }

   public String getBLANKS_String() {
      return BLANK_STRING;
   }


   /**
    * Returns an empty sorted, duplicate-free set for gathering column values. Comparable classes
    * use natural order; other classes use nullSafeComparator, which orders by toString. Example:
    * Integers 10 and 2 sort as 2, 10, while a non-Comparable type printing "10" and "2" sorts as
    * "10", "2".
    */
   protected Collection getCollectionForClass(Class colClass) {
      boolean comparable = (comparableClass == null ? (comparableClass = loadClass("java.lang.Comparable")) : comparableClass).isAssignableFrom(colClass);
      Collection values;

      if (comparable == false) {
         values = new TreeSet(nullSafeComparator);
      } else {
         values = new TreeSet();
      }

      return values;
   }

   protected Collection getCollectionForColumn(int columnIndex) {
      Class colClass = inferColumnClass(columnIndex);

      return getCollectionForClass(colClass);
   }


   public JComboBox getComboBox() {
      return box;
   }

   /**
    * Returns this instance when it is a CustomPopupFilterHeaderModel, otherwise null; every branch
    * for the custom entry is skipped when this is null.
    */
   private CustomPopupFilterHeaderModel getCustomModel() {
      CustomPopupFilterHeaderModel customModel = null;

      if (this instanceof CustomPopupFilterHeaderModel) {
         customModel = (CustomPopupFilterHeaderModel)this;
      }

      return customModel;
   }

   public Cursor getDefaultHeaderCursor() {
      return defaultHeaderCursor;
   }

   public FilterRenderer getFilterRenderer() {
      return filterRenderer;
   }

   public boolean getHidePopupOnSelection() {
      return hidePopupOnSelection;
   }

   public boolean getMultipleSelection() {
      return multipleSelection;
   }

   /**
    * Reports only an explicit per-column setting and gives false when none exists;
    * retrieveMultipleSelection instead falls back to the global flag.
    */
   public boolean getMultipleSelection(int columnModelIndex) {
      Boolean ms = (Boolean)multipleSelectionMap.get(new Integer(columnModelIndex));
      boolean selection = (ms == null ? false : ms.booleanValue());

      return selection;
   }

   public String getNON_BLANKS_String() {
      return NON_BLANK_STRING;
   }

   /**
    * Walks down a chain of wrappers through getRenderer. It returns a FilterCellRenderer as soon
    * as one is found; otherwise it returns the last wrapper seen before one with a higher priority
    * or before the chain ends. Example: A(3) wrapping B(7) returns A. It returns null when the
    * first renderer is not a wrapper or the first wrapper's priority exceeds 5.
    */
   private TableCellRendererWrapper findFilterWrapper(TableCellRenderer renderer) {
      Object previousRenderer = null;

      while (renderer instanceof TableCellRendererWrapper) {
         TableCellRendererWrapper wrapper = (TableCellRendererWrapper)renderer;

         if (wrapper instanceof PopupFilterHeaderModel.FilterCellRenderer) {
            return wrapper;
         }

         if (wrapper.getPriority() > wrapperPriority) {
            return (TableCellRendererWrapper)previousRenderer;
         }

         previousRenderer = wrapper;
         renderer = wrapper.getRenderer();
      }

      return (TableCellRendererWrapper)previousRenderer;
   }

   public void installFilter(TableFilter filter, Object key, Object filterValue, int columnModelIndex) {
      // Keys are matched by reference against the marker instances. For blanks the base filter is
      // told to accept null and is installed with a null value.
      if (key == BLANK_STRING) {
         if (filter != null && filter.getFilter() != null) {
            filter.getFilter().setAcceptNull(true);
         }

         super.installFilter(filter, key, null, columnModelIndex);
      } else if (key == NON_BLANK_STRING) {
         // For non-blanks the filter is wrapped in a NotTableFilter after the inner filter is told
         // to accept null, and the wrapper is installed with a null value.
         NotTableFilter notFilter = new NotTableFilter(filter);
         if (filter != null && filter.getFilter() != null) {
            filter.getFilter().setAcceptNull(true);
         }

         super.installFilter(notFilter, key, null, columnModelIndex);
      } else {
         super.installFilter(filter, key, filterValue, columnModelIndex);
      }
   }

   public void installFilter(Object obj, Object filterValue, int columnModelIndex) {
      // Marker entries carry no filter value, so the superclass always receives null for them.
      if (obj == BLANK_STRING || obj == NON_BLANK_STRING) {
         filterValue = null;
      }

      super.installFilter(obj, filterValue, columnModelIndex);
   }

   /**
    * Compares by identity with the stored header cursor, or with the system default cursor when
    * none has been stored.
    */
   private boolean isDefaultCursor(Cursor cursor) {
      Cursor dc = (defaultHeaderCursor == null ? Cursor.getDefaultCursor() : defaultHeaderCursor);

      return (cursor == dc);
   }

   /**
    * Defers the hover update to a later event-thread turn, reusing the same event.
    */
   private void scheduleHoverUpdate(final MouseEvent e) {
      Runnable runnable = new Runnable() {
         public void run() {
            updateHoverColumn(e);
         }
      };

      SwingUtilities.invokeLater(runnable);
   }

   private void updateHoverColumn(MouseEvent e) {
      if (filterHeader == null) {
         return;
      }

      // An exit event counts as leaving every column, so the hover column becomes -1. While the
      // pointer is over the header with the east-resize cursor showing, the hover column is left
      // unchanged.
      boolean over = (e.getID() != MouseEvent.MOUSE_EXITED);
      int column = filterHeader.columnAtPoint(e.getPoint());
      Cursor cursor = filterHeader.getCursor();

      if ((over) && (cursor == Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR))) {
         return;
      }

      if (!over) {
         column = -1;
      }


      // Repaints only when the hovered column changes. Example: moving from column 2 into column 3
      // sets 3 and repaints, and further moves inside column 3 do nothing.
      if (column != hoverColumn) {
         hoverColumn = column;
         Component parent = TableUtils.getScrollPane(filterHeader);
         JScrollPane pane = null;
         if (parent instanceof AdvancedJScrollPane) {
            pane = (AdvancedJScrollPane)parent;
         }
         if (hoverColumn == -1) {

         } else {
         }

         filterHeader.repaint();
      }
   }

   /**
    * Builds the popup list. It copies the fixed entries already added by preparePopup, then
    * appends the column's values, dropping null and empty strings, and installs a fresh model. For
    * a column in multiple-selection mode it also computes which entries start checked.
    */
   protected void populatePopup(int colModelIndex) {
      Collection values = getCollectionForColumn(colModelIndex);

      values = getFilterValues(colModelIndex, values);

      Vector vec = new Vector();

      for (int i = 0; i < (box.getModel().getSize()); i++) {
         vec.add(box.getModel().getElementAt(i));
      }

      for (Iterator iter = values.iterator(); iter.hasNext(); ) {
         Object val = iter.next();

         if ((val != null) && (!val.equals(""))) {
            vec.add(val);
         }
      }

      DefaultComboBoxModel model = new DefaultComboBoxModel(vec);
      box.setModel(model);

      if (colModelIndex != -1) {
         // The incoming index is converted with convertColumnIndexToModel, so the
         // multiple-selection lookup uses the model index.
         int modelIndex = filterHeader.getTable().convertColumnIndexToModel(colModelIndex);

         if (modelIndex != -1) {
            boolean mSelection = retrieveMultipleSelection(modelIndex);
            ((CheckComboBox)box).setMultipleSelection(mSelection);

            if (mSelection) {
               ignoreSelection = false;

               TableFilter filter = getTableFilter(colModelIndex);
               List selection = null;
               CustomPopupFilterHeaderModel customModel = getCustomModel();
               if (customModel != null) {
                  customModel.customFilter = null;
               }

               // No filter checks "all"; a ValuesTableFilter checks its values; a CompositeFilter
               // checks the custom entry only when the list value equals the custom string, and
               // also remembers that filter for editing. Any other filter checks the blank or
               // non-blank marker or its filter value. selection stays null for an unmatched
               // CompositeFilter or a null list value.
               if (filter == null) {
                  selection = new ArrayList(1);
                  selection.add(allString);
               } else if (filter instanceof ValuesTableFilter) {
                  ValuesTableFilter valuesFilter = (ValuesTableFilter)filter;
                  Object[] filterValues = valuesFilter.getValues();

                  selection = Arrays.asList(filterValues);
               } else if (filter instanceof CompositeFilter) {
                  if (customModel != null && customModel.getCUSTOM_String().equals(getListValue(colModelIndex))) {
                     customModel.customFilter = (CompositeFilter)filter;
                     selection = new ArrayList(1);
                     selection.add(customModel.getCUSTOM_String());
                  }
               } else {
                  Object listValue = getListValue(colModelIndex);

                  if (listValue != null) {
                     if (listValue.equals(BLANK_STRING)) {
                        selection = new ArrayList(1);
                        selection.add(BLANK_STRING);
                     } else if (listValue.equals(NON_BLANK_STRING)) {
                        selection = new ArrayList(1);
                        selection.add(NON_BLANK_STRING);
                     } else {
                        Object val = getFilterValue(colModelIndex);

                        selection = new ArrayList(1);
                        selection.add(val);
                     }
                  }
               }

               ((CheckComboBox)box).setSelectedValues(selection);
            }
         }
      }
   }

   /**
    * Order matters: the list is cleared, the fixed entries are added, the values are appended, and
    * only then is the current list value selected so that it exists in the model.
    */
   protected void popupWillShow(int columnModelIndex) {
      box.removeAllItems();
      preparePopup(columnModelIndex);
      populatePopup(columnModelIndex);

      Object obj = getListValue(columnModelIndex);

      if (obj != null) {
         box.setSelectedItem(obj);
      }

      TableFilter tableFilter = getTableFilter(columnModelIndex);
      // A values filter under a custom model leaves nothing selected in multiple-selection mode
      // and selects the custom entry in single-selection mode.
      if (tableFilter instanceof ValuesTableFilter) {
         ValuesTableFilter valuesFilter = (ValuesTableFilter)tableFilter;
         CustomPopupFilterHeaderModel customModel = getCustomModel();
         if (customModel != null) {
            if (((CheckComboBox)box).getMultipleSelection() == true) {
               box.setSelectedItem(null);
            } else {
               String customValue = customModel.getCUSTOM_String();
               box.setSelectedItem(customValue);
            }
         }
      }

   }

   /**
    * "All" is always the first entry. The blank and non-blank markers are added only when the
    * column class is exactly String or Date; the comparison is by identity, so subclasses do not
    * match.
    */
   protected void preparePopup(int columnModelIndex) {
      box.addItem(allString);

      Class colClass = inferColumnClass(columnModelIndex);

      if (colClass == (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass)) {
         box.addItem(BLANK_STRING);
         box.addItem(NON_BLANK_STRING);
      }

      if (colClass == (dateClass == null ? (dateClass = loadClass("java.util.Date")) : dateClass)) {
         box.addItem(BLANK_STRING);
         box.addItem(NON_BLANK_STRING);
      }
   }

   /**
    * Undoes setTableHeader and the menu-listener registration, and clears the checked values
    * before the superclass detaches the model.
    */
   public void removeFromTable() {
      if (filterHeader != null) {
         filterHeader.remove(box);
         filterHeader.removeMouseListener(headerMouseHandler);
         filterHeader.removeMouseMotionListener(headerMouseHandler);
      }

      if (installListenersDirectly == false) {
         registerMenuListener(false);
      }

      if (box != null) {
         ((CheckComboBox)box).setSelectedValues(null);
      }

      super.removeFromTable();
   }

   public void removeRenderer(TableColumn column) {
   }

   /**
    * Example: with the global flag false and the map holding {3: true}, column 3 gives true and
    * column 1 gives false.
    */
   protected boolean retrieveMultipleSelection(int columnModelIndex) {
      Boolean ms = (Boolean)multipleSelectionMap.get(new Integer(columnModelIndex));
      boolean selection = (ms == null ? getMultipleSelection() : ms.booleanValue());

      return selection;
   }

   private void registerMenuListener(boolean flag) {
      if (flag) {
         MenuSelectionManager.defaultManager().addChangeListener(changeListener);
      } else {
         MenuSelectionManager.defaultManager().removeChangeListener(changeListener);
      }
   }


   public void setDefaultHeaderCursor(Cursor defaultHeaderCursor) {
      this.defaultHeaderCursor = defaultHeaderCursor;
   }

   public void setFilterRenderer(FilterRenderer renderer) {
      this.filterRenderer = renderer;
   }

   public void setHidePopupOnSelection(boolean b) {
      hidePopupOnSelection = b;
   }

   public void setMultipleSelection(int columnModelIndex, boolean b) {
      multipleSelectionMap.put(new Integer(columnModelIndex), new Boolean(b));
   }

   public void setMultipleSelection(boolean b) {
      multipleSelection = b;
   }

   public void setRenderer(TableColumn column) {
   }

   /**
    * The handler is created once, so the same instance can later be removed. Reattaching the same
    * header only calls the superclass; a new header takes over the mouse handlers and the box from
    * the old one.
    */
   public void setTableHeader(FilterTableHeader filterHeader) {
      if (headerMouseHandler == null) {
         headerMouseHandler = new HeaderMouseHandler();
      }

      FilterTableHeader old = this.filterHeader;

      if (old == filterHeader) {
         super.setTableHeader(filterHeader);

         return;
      }

      if (old != null) {
         old.removeMouseListener(headerMouseHandler);
         old.removeMouseMotionListener(headerMouseHandler);
         old.remove(box);
      }

      if (filterHeader != null) {
         filterHeader.addMouseListener(headerMouseHandler);
         filterHeader.addMouseMotionListener(headerMouseHandler);
         filterHeader.add(box);
      }

      super.setTableHeader(filterHeader);

      // The header's cursor at attach time becomes the default header cursor.
      if (filterHeader != null) {
         savedCursor = filterHeader.getCursor();
         setDefaultHeaderCursor(savedCursor);
      }
   }

   /**
    * Mouse moves only record the header cursor later and return true. For any other event, a
    * filter hit toggles the popup: a hit on the column already showing hides it, and a hit
    * elsewhere opens it under that column. The method returns false exactly when the event hit a
    * filter area.
    */
   public boolean shouldProcessEvent(MouseEvent event) {
      if (event.getID() == MouseEvent.MOUSE_MOVED) {
         Runnable runnable = new Runnable() {
            public void run() {
               savedCursor = filterHeader.getCursor();
            }
         };

         SwingUtilities.invokeLater(runnable);

         return true;
      }

      boolean checkForFilter = filterRenderer.checkForFilter(event, this);

      if (checkForFilter && !suppressPopup) {
         Point point = event.getPoint();
         int columnIndex = filterHeader.columnAtPoint(point);
         Rectangle rect = filterHeader.getHeaderRect(columnIndex);

         // Set before the popup opens or closes, so the menu change this causes is handled without
         // deferral.
         changePending = true;
         if (columnShowing == columnIndex) {
            filterHeader.repaint();
            box.hidePopup();
         } else {
            // The popup's x is the column's left edge, shifted by the scroll pane's coordinate
            // correction. Example: rect.x 100, point.x 130 and convertBackX giving 90 produce 100
            // + (90 - 130) = 60.
            int xPos = rect.x;

            Component header = filterHeader.getParent();
            if (header != null) {
               Container cp = header.getParent();

               if ((cp != null) && (cp instanceof AdvancedJScrollPane)) {
                  AdvancedJScrollPane jsp = (AdvancedJScrollPane)cp;
                  int newX = jsp.convertBackX(point.x);

                  xPos += newX - point.x;
               }
            }

            showPopup(new Point(xPos, rect.y + filterHeader.getHeight()), columnIndex, rect.width);
         }
      }

      return (!checkForFilter);
   }

   /**
    * The box is placed under the header with the column's width and zero height. Its list is
    * rebuilt, and the column is marked as showing before the popup opens, so the header paints
    * that column as the active one.
    */
   public void showPopup(Point location, int columnIndex, int width) {
      box.setLocation(location);
      box.setSize(width, 0);
      popupWillShow(columnIndex);
      box.setSize(box.getWidth(), 0);
      setColumnShowing(columnIndex);
      filterHeader.repaint();
      box.showPopup();
   }

   /**
    * Refreshes the box, its list renderer and a component from the filter renderer for the current
    * look and feel; filterHeader must already be set because its table is read.
    */
   public void updateUI() {
      box.updateUI();
      DefaultTableCellRenderer r = new DefaultTableCellRenderer();
      Component comp = filterRenderer.getFilterableComponent(filterHeader.getTable(), "", false, false, -1, -1, -1, this,
            r);

      SwingUtilities.updateComponentTreeUI(comp);
      ListCellRenderer rendy = box.getRenderer();

      if (rendy instanceof JComponent) {
         ((JComponent)rendy).updateUI();
      }

      // A new UI may create a new popup list, so the mouse listener is attached again on the next
      // menu change.
      listenersAttached = false;

      boolean updateComps = TableResourceManager.updateComponents();

      if (updateComps) {
         allString = TableResourceManager.getString("POPUP_FILTER_ALL");
         BLANK_STRING = TableResourceManager.getString("POPUP_FILTER_BLANKS");
         NON_BLANK_STRING = TableResourceManager.getString("POPUP_FILTER_NON_BLANKS");
      }
   }

   /**
    * A missing class is turned into a NoClassDefFoundError, so callers need not handle checked
    * exceptions.
    */
   static Class loadClass(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   /**
    * Header renderer wrapper that draws filterable cells through filterRenderer. It falls back to
    * the header's default renderer when no inner renderer is set, and draws cells without a filter
    * through the plain renderer.
    */
   private class FilterCellRenderer implements TableCellRendererWrapper, Serializable {

      private TableCellRenderer renderer;

      FilterCellRenderer() {


      }

      public TableCellRenderer getRenderer() {
         return renderer;
      }

      public void setRenderer(TableCellRenderer r) {
         renderer = r;
      }

      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                     int row, int column) {
         TableCellRenderer r = renderer;

         if (r == null ) {
            r = ComponentUtils.getDefaultRenderer(filterHeader);
         }

         if (hasFilter(column) == false) {
            return r.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
         }

         // group header rows above the column are painted by the plain renderer
         if (row != -1) {
            TableColumn col = table.getColumnModel().getColumn(column);
            GroupTableColumn[] path = filterHeader.getPathToRoot(col);

            if (path != null) {
               // Example: with a path of length 2, rows 0 and 1 go to the plain renderer and row 2
               // is built by filterRenderer.
               if (row < path.length) {
                  return r.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
               }
            }
         }

         return filterRenderer.getFilterableComponent(table, value, isSelected, hasFocus, row, column, hoverColumn,
               PopupFilterHeaderModel.this, r);
      }

      public int getPriority() {
         return wrapperPriority;
      }
   }

   /**
    * Check combo in which "all" mirrors whether every value entry is checked. The blank, non-blank
    * and custom entries each exclude the value entries and each other.
    */
   private class FilterComboBox extends CheckComboBox {

      private boolean suppressAllState;
      private boolean updatingSelection;

      FilterComboBox() {
         suppressAllState = false;
         updatingSelection = false;
      }

      protected int getCheckBoxState(TreePath path) {
         DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
         Object typedObj = node.getUserObject();

         int checkBoxState = super.getCheckBoxState(path);

         // an unchecked "all" entry gets state 2 while some values are still selected
         if ((typedObj == allString) && (checkBoxState == 0)) {
            // suppressAllState is true after the selection was cleared or no value entry is
            // checked, and then the entry keeps its plain state.
            if (suppressAllState == false) {
               checkBoxState = 2;
            }
         }

         return checkBoxState;
      }

      public void setPopupVisible(boolean v) {
         // Opening is always allowed; a request to close is ignored when hidePopupOnSelection is
         // false.
         if ((v) || (hidePopupOnSelection)) {
            super.setPopupVisible(v);
         }
      }

      public void configureEditor(ComboBoxEditor editor, Object obj) {
         super.configureEditor(editor, obj);

         if (PopupFilterHeaderModel.this == null) {
            return;
         }

         if (box == null) {
            return;
         }

         // Applies the single-selection choice. popupShowing is set only by
         // PopupVisibilityListener and is cleared here, so only the first editor configuration
         // after an opening installs or removes a filter.
         boolean showing = ((columnShowing >= 0) && (popupShowing == true));

         if ((showing) && (((CheckComboBox)box).getMultipleSelection() == false)) {
            popupShowing = false;

            if (obj == allString) {
               removeFilter(columnShowing);
            } else {
               CustomPopupFilterHeaderModel customModel = getCustomModel();

               if ((customModel != null) && (customModel.getCUSTOM_String().equals(obj))) {
                  installFilter(customModel.getCUSTOM_String(), columnShowing);
               } else {
                  installFilter(obj, columnShowing);
               }
            }
         }
      }

      public void removeSelection(Object obj) {
         CustomPopupFilterHeaderModel customModel = getCustomModel();

         // Unchecking "all" clears every check and suppresses the mixed "all" state.
         if (allString.equals(obj)) {
            box.getModel();

            suppressAllState = true;
            clearSelection();
         } else if ((NON_BLANK_STRING.equals(obj)) || (BLANK_STRING.equals(obj))) {
            super.removeSelection(obj);
         } else if ((customModel != null) && (customModel.getCUSTOM_String().equals(obj))) {
            // With the popup closed the custom entry is checked again instead of being removed.
            // Otherwise the popup is hidden and the custom editor opens. editCustomFilter's result
            // is used as a cancel flag, and on cancel the previous custom filter is restored.
            boolean visible = isPopupVisible();

            if (visible == false) {
               super.addSelection(obj);

               return;
            }

            box.getUI().setPopupVisible(box, false);
            int columnIndex = columnShowing;
            TableFilter tableFilter = customModel.customFilter;

            boolean cancelled = customModel.editCustomFilter(customModel.customFilter, columnIndex);

            setColumnShowing(columnIndex);
            filterHeader.repaint();
            if (cancelled) {
               customModel.customFilter = tableFilter;
            }

            // When not cancelled, a null custom filter leaves everything unchecked; otherwise only
            // the custom entry is checked.
            if (cancelled == false) {
               if (customModel.customFilter == null) {
                  setSelectedValues(null);
                  suppressAllState = true;
               } else {
                  setSelectedValues(null);
                  super.addSelection(obj);
                  suppressAllState = true;
               }
            }
         } else {
            super.removeSelection(obj);

            List selected = getSelectedValues();
            ComboBoxModel listModel = box.getModel();

            syncAllCheckbox(listModel, selected, customModel);
         }
      }

      public void setSelectedValues(List values) {
         // updatingSelection keeps syncAllCheckbox from running during the superclass update and
         // the "all" expansion. When the first value is "all", every entry is checked through
         // addSelection; otherwise the "all" state is synced once at the end.
         boolean allSelected = ((values != null) && (values.size() > 0) && (allString.equals(values.get(0))));

         updatingSelection = true;
         super.setSelectedValues(values);
         if (allSelected) {
            addSelection(allString);
         }
         updatingSelection = false;

         if (allSelected == false) {
            CustomPopupFilterHeaderModel customModel = getCustomModel();
            List selected = getSelectedValues();
            ComboBoxModel listModel = box.getModel();

            syncAllCheckbox(listModel, selected, customModel);
         }
      }

      /**
       * Checks "all" only when every value entry, meaning one that is not "all", a marker or the
       * custom entry, is in the selection. Example: values a, b, c with [a, c] checked leaves
       * "all" unchecked with a count of 2; [a, b, c] checks it. A null selection unchecks it. A
       * non-null selection over a list with no value entries counts as all checked.
       */
      private void syncAllCheckbox(ComboBoxModel listModel,
                                   List selected,
                                   CustomPopupFilterHeaderModel customModel) {
         if (updatingSelection) {
            return;
         }

         boolean allSelected = true;
         int selectedCount = 0;

         if (selected == null) {
            allSelected = false;
         } else {
            for (int i = 0; i < listModel.getSize(); i++) {
               Object obj = listModel.getElementAt(i);

               if ((allString.equals(obj) == false) &&
                   (NON_BLANK_STRING.equals(obj) == false) &&
                   (BLANK_STRING.equals(obj) == false) &&
                   ((customModel == null) || (customModel.getCUSTOM_String().equals(obj) == false))) {
                  if (selected.indexOf(obj) == -1) {
                     allSelected = false;
                  } else {
                     selectedCount++;
                  }
               }
            }
         }

         // With no value entries checked, getCheckBoxState shows "all" as plainly unchecked rather
         // than in state 2.
         suppressAllState = (selectedCount == 0);

         if (allSelected) {
            super.addSelection(allString);
         } else {
            super.removeSelection(allString);
         }
      }

      public void clearPendingState() {
      }

      public void addSelection(Object obj) {
         CustomPopupFilterHeaderModel customModel = getCustomModel();
         // Checking "all" checks every entry and then unchecks the markers and the custom entry,
         // so only real values and "all" remain.
         if (allString.equals(obj)) {
            suppressAllState = false;
            box.getModel();

            selectAll();
            super.removeSelection(BLANK_STRING);
            super.removeSelection(NON_BLANK_STRING);

            if (customModel != null) {
               super.removeSelection(customModel.getCUSTOM_String());
            }
         } else if ((NON_BLANK_STRING.equals(obj)) || (BLANK_STRING.equals(obj))) {
            box.getModel();

            // A marker replaces every other check.
            suppressAllState = true;
            clearSelection();
            super.addSelection(obj);
         } else if ((customModel != null) && (customModel.getCUSTOM_String().equals(obj))) {
            boolean visible = isPopupVisible();

            // The custom editor opens only while the popup is visible and Cancel has not set
            // ignoreSelection; in every other case the entry is simply checked.
            if ((visible == false) || (ignoreSelection == true)) {
               super.addSelection(obj);

               return;
            }

            box.getUI().setPopupVisible(box, false);
            int columnIndex = columnShowing;
            TableFilter tableFilter = customModel.customFilter;

            boolean cancelled = customModel.editCustomFilter(customModel.customFilter, columnIndex);

            setColumnShowing(columnIndex);
            filterHeader.repaint();

            if (cancelled) {
               customModel.customFilter = tableFilter;
            }

            // A confirmed custom filter leaves only the custom entry checked; on cancel the
            // previous filter is restored and the checks are left unchanged.
            if ((cancelled == false) && (customModel.customFilter != null)) {
               setSelectedValues(null);
               super.addSelection(obj);
               suppressAllState = true;
            }
         } else {
            // Checking a value unchecks the markers and the custom entry, then recomputes the
            // "all" state.
            super.addSelection(obj);
            super.removeSelection(NON_BLANK_STRING);
            super.removeSelection(BLANK_STRING);

            if (customModel != null) {
               super.removeSelection(customModel.getCUSTOM_String());
            }

            List selected = getSelectedValues();
            ComboBoxModel listModel = box.getModel();

            syncAllCheckbox(listModel, selected, customModel);
         }

      }
   }

   /**
    * Sends enter, exit and move events on the header to deferred hover updates.
    */
   private class HeaderMouseHandler extends MouseInputAdapter {

      HeaderMouseHandler() {


      }

      public void mouseExited(MouseEvent e) {
         scheduleHoverUpdate(e);
      }

      public void mouseEntered(MouseEvent e) {
         scheduleHoverUpdate(e);
      }

      public void mouseMoved(MouseEvent e) {
         scheduleHoverUpdate(e);
      }
   }

   /**
    * Forwards every menu selection change to onMenuSelectionChanged.
    */
   private class MenuChangeListener implements ChangeListener {

      MenuChangeListener() {


      }

      public void stateChanged(ChangeEvent e) {
         onMenuSelectionChanged(e);
      }
   }




   /**
    * Orders by toString and places null after every non-null value. Example: compare(null, "a")
    * returns 1, so null sorts last; two nulls are equal.
    */
   private static class NullSafeComparator implements Comparator {

      private NullSafeComparator() {


      }

      public int compare(Object obj1, Object obj2) {
         if (obj1 == null) {
            if (obj2 == null) {
               return 0;
            } else {
               return 1;
            }
         } else if (obj2 == null) {
            return -1;
         }

         return (obj1.toString().compareTo(obj2.toString()));
      }
   }

   private class OkCancelListener implements ActionListener {
      private OkCancelListener() {

      }

      public void actionPerformed(ActionEvent e) {
         Object source = e.getSource();

         // OK applies the checked entries. An empty or null selection installs a ValuesTableFilter
         // with no values, built on the filter for a null value. Otherwise the first match
         // decides, in this order: "all" removes the filter, then blanks, then non-blanks, then
         // the custom filter, then a values filter.
         if (source == ((CheckComboBox)box).getOkButton()) {
            List selected = ((CheckComboBox)box).getSelectedValues();

            if ((selected == null) || (selected.size() == 0)) {
               int columnModelIndex = columnShowing;
               Filter baseFilter = getTableFilterForObject(null, columnModelIndex).getFilter();
               Object[] values = new Object[0];
               ValuesTableFilter valueFilter = new ValuesTableFilter(values, baseFilter);

               installFilter(valueFilter, "", null, columnModelIndex);
            } else {
               CustomPopupFilterHeaderModel customModel = getCustomModel();
               int allIndex = selected.indexOf(allString);
               int blankIndex = selected.indexOf(BLANK_STRING);
               int nonBlankIndex = selected.indexOf(NON_BLANK_STRING);
               int customIndex = (customModel == null ? -1 : selected.indexOf(customModel.getCUSTOM_String()));

               if (allIndex != -1) {
                  removeFilter(columnShowing);
               } else if (blankIndex != -1) {
                  installFilter(BLANK_STRING, columnShowing);
               } else if (nonBlankIndex != -1) {
                  installFilter(NON_BLANK_STRING, columnShowing);
               } else if (customIndex != -1) {
                  customModel.installCustomFilter(customModel.customFilter, columnShowing, false);
                  customModel.customFilter = null;
               } else {
                  // Example: checked [x, y] yields values [x, y], and the base filter comes from
                  // x, the first non-null entry.
                  Object[] values = new Object[selected.size()];
                  Object firstValue = null;

                  for (int x = 0; x < selected.size(); x++) {
                     values[x] = selected.get(x);

                     if (firstValue == null) {
                        firstValue = selected.get(x);
                     }
                  }

                  int columnModelIndex = columnShowing;
                  Filter baseFilter = getTableFilterForObject(firstValue, columnModelIndex).getFilter();
                  ValuesTableFilter valueFilter = new ValuesTableFilter(values, baseFilter);

                  installFilter(valueFilter, "", null, columnModelIndex);
               }
            }

            if (filterHeader != null) {
               filterHeader.requestFocus();
            }
         } else if (source == ((CheckComboBox)box).getCancelButton()) {
            // Cancel drops any pending custom filter and sets ignoreSelection, so a later check of
            // the custom entry does not open the editor.
            CustomPopupFilterHeaderModel customModel = getCustomModel();

            if (customModel != null) {
               ignoreSelection = true;
               customModel.customFilter = null;
            }

            if (filterHeader != null) {
               filterHeader.requestFocus();
            }
         }
      }
   }

   /**
    * Only mouse release acts; the other handlers do nothing.
    */
   private class PopupMouseListener extends MouseAdapter {

      PopupMouseListener() {


      }

      public void mouseClicked(MouseEvent e) {
      }

      public void mouseEntered(MouseEvent e) {
      }

      public void mouseReleased(MouseEvent e) {
         onPopupItemClicked(e);
      }

      public void mousePressed(MouseEvent e) {
      }

      public void mouseExited(MouseEvent e) {
      }
   }

   private class PopupVisibilityListener implements PopupMenuListener {

      PopupVisibilityListener() {
      }

      public void popupMenuCanceled(PopupMenuEvent e) {
      }

      /**
       * Blocks header filter hits until a later event-thread task clears the showing column,
       * repaints the header and lifts the block.
       */
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
         suppressPopup = true;
         EventQueue.invokeLater(new Runnable() {
            public void run() {
               setColumnShowing(-1);
               if (filterHeader != null) {
                  filterHeader.repaint();
               }

               suppressPopup = false;
            }
         });
      }

      /**
       * Arms configureEditor to apply the next single-selection choice.
       */
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
         popupShowing = true;
      }
   }
}
