package com.obsator.table;

import com.obsator.core.startup.AppInitializer;
import com.obsator.comparators.Comparators;
import com.obsator.comparators.DateComparator;
import com.obsator.comparators.StringComparator;
import com.obsator.event.GroupTableColumnModelEvent;
import com.obsator.event.GroupTableColumnModelListener;
import com.obsator.event.ReorderEvent;
import com.obsator.util.IndexList;
import com.obsator.util.IntTokenizer;
import com.obsator.util.NumberUtils;
import com.obsator.platform.PlatformFlags;
import com.obsator.renderers.TableCellRendererFactory;
import com.obsator.renderers.TableCellRendererWrapper;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.MouseInputListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 *  Decorates a ListTableModel, sorting its data by one or more columns.
 *  <pre>
 *     ListTableModel model, master ;
 *     master = new ListTableModel( . . . ).
 *     model = new SortTableModel( master ) ;
 *  </pre>
 *  To configure an instance of SortTableModel, call the get/set methods.
 *  <p>Comparators are looked up per model column with
 *  {@link #setComparator(int, Comparator)} and per column class with
 *  {@link #setDefaultComparator(Class, Comparator)}.
 *
 *  @see Comparator
 *  @see SortTableRenderer
 *  @see ListTableModel
 **/

public class SortTableModel extends ListTableMap implements SortListModel {
    
    /** Single-sort mode constant */ 
    public static final int SINGLE_SORT = 0;
    /** Multi-sort mode constant */
    public static final int MULTI_SORT  = 1;
    
    /** Add sort state constant */
    public final static int ADD_SORT    = 0;
    /** Remove sort state constant */
    public final static int REMOVE_SORT = 1;
    /** Insert sort state constant */
    public final static int INSERT_SORT = 2;
    
    /** Flags allowing or disallowing the sorting of rows while model events are processed */
    protected boolean allowSort  = true;
    /** Table displayed column's default comparators. */
    protected Hashtable defaultComparatorsByColumnClass;
    /** Table column's model field-specific comparators. */
    protected HashMap comparatorsByField;
    /** Header cursor under which a press on the header may start a sort */
    protected Cursor defaultHeaderCursor;
    /** Comparator levels, one for each sort state. */
    private ArrayList sortLevels;
    /** Mode for sorting 1 or more columns. */
    private int sortMode;
    
    private JTableHeader tableHeader;
    /** First level of a chain of sort level comparators for multicolumn sorting. */
    private SortLevel levelChain = new SortLevel();
    /** Sorter renderer:  draws up and down arrows on table headers. */
    private SortTableRenderer sortRenderer;
    /** Keeps track of sort states for headers. */
    private SortStateList sortStates = new SortStateList();
    /** Keeps track of unsortable columns. */
    private IndexList nonSortableColumns = new IndexList();
    /** True when column is dragging by moving the mouse. */
    private boolean isDragging = false;
    /** Renderer factory used for drawing sorting graphics */
    private transient TableCellRendererFactory factory =
        new SortTableButtonRendererFactory();
    /** Keeps track of table header's column state (order and visibility). */
    private transient ColumnModelListener columnListener;
    /** Mouse input handler for table column headers. */
    private transient MouseInputListener mouseHandler;
    /** Property change listener updates new UI's or tableHeader's properly. */
    private transient PropertyChangeListener propertyListener;
    /** The event which is being processed by tableChanged() */
    private transient TableModelEvent pendingEvent = null;
    /** The final TableModelEvent delivered by tableChanged() */
    private transient TableModelEvent resultEvent = null;
    /** Maps this table's rows to the unsorted model's row set */
    private IndexList sortedIndexes = new IndexList();
    /** Row map from the last reorder or row event, applied on the next sort */
    private int[] rowMap = null;
    /** Flat List view over the sorted data */
    private transient List rowsView = null;
    /** Sorts the row indexes */
    private transient RowSorter sorter = null;

    /**
     *  Constructs a SortTableModel with a default SortTableRenderer
     *  (self-drawn sort indicator image) for the given model.
     *
     *  @param model <code>ListTableModel</code> instance to sort
     *
     **/
    public SortTableModel( ListTableModel model ) {
    
        this( model, null ) ;
    
    }
    
  /**
   *  Constructs a SortTableModel with a default SortTableRenderer
   *  (self-drawn sort indicator image), for the given model and header.
   *
   *  @param model the model to sort
   *  @param header header to use with this table model
   *
   **/
    
  public SortTableModel( ListTableModel model, JTableHeader header ) {
        
    // The listeners and the renderer must exist before setHeader, and the comparators and
    // sortLevels must exist before any resort.
    super( model ) ;

    AppInitializer.initialize() ;

    setAllowSort( true ) ;
    sortedIndexes = new IndexList() ;
    sorter        = new RowSorter() ;
    rowsView      = new SortedRowList() ;
    comparatorsByField = new HashMap() ;

    sortRenderer  = createDefaultSortTableRenderer() ;
    initListeners() ;

    createDefaultComparators() ;
    sortLevels = new ArrayList() ;      

    // set this sort table model's header to the given header
    setHeader( header ) ;
            
    setSortMode( MULTI_SORT ) ;

    //
    // If there's data in the table, initialize the sort index
    // and level data.
    //
    if ( model.getRowCount() > 0 ) resort( true ) ;
    
  }

  /**
   *  Resolve the associated comparators on all sort levels.
   **/

  private void resolveComparators() {

    // Only levels without a comparator are resolved here; levels that already have one keep it.
    int size = sortLevels.size() ;
    for ( int i = 0; i < size; i++ ) {

      SortLevel level = (SortLevel)sortLevels.get(i) ;
      if ( level.comparator == null ) {

        level.setState( level.state ) ;
      }
    }
  }

  /**
   *  Internal method for unlinking headers and table model.
   **/

  private void unbindHeader() { 

    JTableHeader theHeader = tableHeader ;

    if (theHeader != null) {

      TableColumnModel model = theHeader.getColumnModel();
      model.removeColumnModelListener(columnListener);

      theHeader.removeMouseListener(mouseHandler);
      theHeader.removeMouseMotionListener(mouseHandler);
      theHeader.removePropertyChangeListener("UI", propertyListener);

      if (theHeader instanceof GroupTableHeader) {

          GroupTableHeader groupHeader =
              (GroupTableHeader)theHeader;

          groupHeader.getGroupColumnModel().removeGroupColumnModelListener(
              columnListener);
          groupHeader.setFactory(null);
      }

      JTable table = theHeader.getTable();
      if (table != null) {

          table.removePropertyChangeListener("tableHeader",
              propertyListener);
          table.removePropertyChangeListener("columnModel",
              propertyListener);
      }

      TableColumnModel columnModel = theHeader.getColumnModel();
      for (int i=0; i < columnModel.getColumnCount(); i++) {

          TableColumn column =
             columnModel.getColumn(i);

          unwrapHeaderRenderer(column);
      }
    }
  }

    /**
     *  Compares two data rows using the active Comparators.
     *
     *  @param row1 the first model row
     *  @param row2 the second model row
     *
     *  @return less  than zero if row1 &lt row2,
     *  	        more than zero if row1 &gt row2,
     *  		    zero if both compare equal.
     *
     **/
                            
    public int compareRows( int row1, int row2 ) {
    
        return compareRowsAt( row1, row2, 0 ) ;
    
    }

    /**
     * Compare the rows at row1, row2 starting with the comparator of the
     * given sort level.
     *
     * @param row1 the first row to be compared
     * @param row2 the second row to be compared
     * @param level the comparator level to apply
     *
     * @return the comparison result, signed by the sort direction
     **/

    private int compareRowsAt( int row1, int row2, int level ) {

      // Levels past the last sort state compare equal, so rows equal on every sort column compare
      // as 0.
      if ( level >= sortStates.size() ) return 0 ;
        
      SortLevel sortLevel = (SortLevel)sortLevels.get( level ) ;
      SortState state = sortLevel.state ;
        
      Object o1 = tableModel.getValueAt( row1, state.getField() );
      Object o2 = tableModel.getValueAt( row2, state.getField() );
        
      int result;
      // A null value ranks below any non-null value before the direction is applied. Nulls
      // therefore come first when ascending and last when descending.
      if ( o1 == null ) {

        result = o2 == null ? 0 : -1 ;

      } else if ( o2 == null ) {

        result = 1 ;

      } else {

          result = sortLevel.comparator.compare( o1, o2 ) ;
      }
                
      //
      // If the compare at this sort level returned equals, compare the rows at
      // the next level down. Otherwise apply this level's sort direction.
      //
      
      return result == 0 ?

              compareRowsAt( row1, row2, level + 1 ) :
              state.isAscending() ? result : -result ;
    }

    /**
     *  Compares two data rows using the active Comparators.
     *
     *  @param row1 the first row object
     *  @param row2 the second row object
     *
     *  @return less  than zero if row1 &lt row2,
     *  	        more than zero if row1 &gt row2,
     *  		    zero if both compare equal.
     *
     **/
                            
    public int compareRows( Object row1, Object row2 ) {
    
        return compareObjectsAt( row1, row2, 0 ) ;
    
    }

    /**
     * Compare the row objects row1, row2 starting with the comparator of the
     * given sort level.
     *
     * @param row1 the first row to be compared
     * @param row2 the second row to be compared
     * @param level the comparator level to apply
     *
     * @return the comparison result, signed by the sort direction
     **/

    private int compareObjectsAt( Object row1, Object row2, int level ) {

      if ( level >= sortStates.size() ) return 0 ;
        
      SortLevel sortLevel = (SortLevel)sortLevels.get( level ) ;
      SortState state = sortLevel.state ;
        
      Object o1 = tableModel.getCellValue( row1, state.getField() );
      Object o2 = tableModel.getCellValue( row2, state.getField() );
        
      int result;
      if ( o1 == null ) {

        result = o2 == null ? 0 : -1 ;

      } else if ( o2 == null ) {

        result = 1 ;

      } else {

          result = sortLevel.comparator.compare( o1, o2 ) ;
      }
                
      //
      // If the compare at this sort level returned equals, compare the rows at
      // the next level down. Otherwise apply this level's sort direction.
      //
      
      return result == 0 ?

              compareObjectsAt( row1, row2, level + 1 ) :
              state.isAscending() ? result : -result ;
    }

    /**
     *  Rebuilds the entire comparator level set from the current sort states.
     *
     **/
    
    private void rebuildLevels() {
        
        int size = sortStates.size() ;
        sortLevels.clear() ;
        
        if ( size == 0 ) {
            
            levelChain = null ;
            return ;
        }
        
        // levelChain serves as an anchor: its next is set to the first new level, then the head
        // advances to that level. With no sort states the chain is null.
        if ( levelChain == null ) levelChain = new SortLevel() ;

        SortLevel level, last = levelChain ;

        for ( int i = 0; i < size; i++ ) {

          SortState state = sortStates.stateAt( i ) ;
          level = new SortLevel() ;
          level.setState( state ) ;
          last.setNext( level ) ;
          last = level ;
          sortLevels.add( level ) ;
        }

        levelChain = levelChain.next ;
    }

    /**
     *  Returns the model row index for a row of the associated table view.
     *
     *  @param row a row (displayed) of the associated table view.
     *
     *  @return the model row index
     *
     **/

    public int convertRowIndexToModel( int row ) {

      return sortedIndexes.get( row ) ;
    }

    /**
     * Returns -1 for a model row that has no view row.
     */
    public int convertRowIndexToView( int modelIndex ) {

        int viewIndex = sortedIndexes.inverse().get( modelIndex ) ;
        if ( viewIndex < 0 ) return -1 ;
        return viewIndex ;

    }

    /**
     *  Installs the default comparators for Object, Boolean, String and
     *  Date columns.
     *
     **/
    
    protected void createDefaultComparators() {

        defaultComparatorsByColumnClass = new Hashtable();
        
        setDefaultComparator( Object.class,
                                Comparators.generalComparator());
                                
        setDefaultComparator( Boolean.class,
                              Comparators.booleanComparator());
                                    
        setDefaultComparator( String.class,
                              new StringComparator());
                                    
        setDefaultComparator( java.util.Date.class,
                              new DateComparator());

    }

    /**
     *  Creates this object's sort table renderer (self-drawn up and down arrow
     * sort indicator);
     *
     **/

    protected SortTableRenderer createDefaultSortTableRenderer() {

        return new SortTableButtonRenderer() ;
    }

    /**
     * Narrows the pending event to the view rows it affects and stores it in resultEvent. If
     * resultEvent stays null, tableChanged forwards the event it received.
     */
    private void buildSortEvent(IndexList match, IndexList inverseMatch,
          int firstMatched, int lastMatched, boolean resizeTable) {

      if (pendingEvent == null) return;

      // A narrowed event is built only when both lists are runs of consecutive rows; for example
      // [3,4,5] qualifies and [3,5] does not.
      if (!hasGaps(match) && !hasGaps(inverseMatch)) {

          int modifiedRow1 = pendingEvent.getFirstRow();
          int modifiedRow2 = pendingEvent.getLastRow();

          // stays true when no event can be derived from the original one
          boolean unchanged = true;

          switch(pendingEvent.getType()) {

            // A deletion is reported over the view rows that held the removed rows.
            case TableModelEvent.DELETE:

              if (inverseMatch.size() == 0) {
                  break;
              }

              modifiedRow1 = inverseMatch.get(0);
              modifiedRow2 = inverseMatch.get(inverseMatch.size() - 1);
              unchanged = false;
              break;

            case TableModelEvent.UPDATE:

              // rows were dropped from the view: fire a full change
              if (inverseMatch.size() > 0) {

                  resultEvent = new TableModelEvent(this);
                  return;
              }

              // the table changed size: fire a full change
              if (resizeTable) {

                  resultEvent = new TableModelEvent(this);
                  return;
              }

              modifiedRow1 = firstMatched;
              modifiedRow2 = lastMatched;
              unchanged = false;
              break;

            case TableModelEvent.INSERT:

              // Use the first and last inserted row values
              if ( match.size() == 0 ) {
                  break;
              }

              modifiedRow1 = match.get( 0 );
              modifiedRow2 = match.get( match.size() - 1 ) ;
              unchanged = false;
              break;

            default:
              break;
          }

          if (!unchanged) {

              // The narrowed event keeps the source, column and type of the received event.
              resultEvent = new TableModelEvent(
                  (TableModel)pendingEvent.getSource(),
                  modifiedRow1, modifiedRow2,
                  pendingEvent.getColumn(),
                  pendingEvent.getType()
              );
          }
      } else {

          // the affected rows are scattered: fire a full change
          resultEvent = new TableModelEvent(this);
      }
    }

    /**
     *  Creates listeners which handle mouse and column property events.
     *
     **/

    private void initListeners() {
      columnListener   = new ColumnModelListener() ;
      mouseHandler     = createMouseHandler() ;
      propertyListener = new HeaderPropertyListener() ;
      
    }

    /**
     *  Creates the mouse handler for the table header.
     *
     **/

    protected MouseInputListener createMouseHandler() {

      return new SorterMouseHandler() ;
    }
    
    /**
     *  Returns whether rows are re-sorted while changes of the underlying
     *  model are processed.
     *
     **/

    public boolean getAllowSort() {

        return allowSort ;

    }

    /**
     *  Retrieves the Comparator for the column with model index column.
     *  This can be any valid integer between 0 (first  data field) and
     *  the number of columns in the data set.
     *
     *  @param column an integer in the range 0 - (number of fields - 1)
     *  indicating the Comparator sought.
     *
     *  @return the Comparator used to test the given column index x
     *
     **/
                   
    public Comparator getComparator( int column ) {

        // A comparator set for the model column wins. Otherwise the column class decides, and a
        // column index the model rejects falls back to Object.
        Comparator comparator =
          (Comparator) comparatorsByField.get(new Integer(column));
        
        if (comparator == null) {

            Class columnClass = null;
            try {

                columnClass = getColumnClass(column);
            } catch (IndexOutOfBoundsException exception) {

                columnClass = Object.class;
            }
            comparator = getDefaultComparator(columnClass);
        }

        return comparator ;
    }
    
    /** 
     *  Retrieves the Comparator associated with the given column data type.
     *
     *  @param columnClass the Class associated with a data column.
     *
     *  @return the Comparator associated with the given column data type.
     *
     **/
                   
    public Comparator getDefaultComparator( Class columnClass ) {

      if ( columnClass == null ) {

          throw new IllegalArgumentException(
              "columnClass cannot be null"
          );
      }

      // Classes with no match anywhere up the chain get the general comparator.
      Comparator comparator = findComparator( columnClass );
      if ( comparator == null ) {

          comparator = Comparators.generalComparator() ;
      }

      return comparator ;
    }

    /**
     * Looks up the class itself, then walks up: superclasses for classes, superinterfaces for
     * interfaces. With only the defaults installed, Integer resolves through Number to the Object
     * comparator.
     */
    private Comparator findComparator(Class columnClass) {

      Object ret = defaultComparatorsByColumnClass.get(columnClass);
          
      if (ret == null) {

          if (columnClass.isInterface()) {

              Class[] interfaces = columnClass.getInterfaces();
              for (int i=0; i < interfaces.length; i++) {

                  Comparator comparator =
                      findComparator(interfaces[i]);
                  if (comparator != null) {

                      ret = comparator;
                      break;
                  }
              }
          } else {

              Class superClass = columnClass.getSuperclass();
              ret = (superClass == null) ? null :
                                 findComparator(superClass);
          }
      }
      return (Comparator)ret;
    }

    /**
     *  Returns the <code>java.awt.Cursor</code> under which a press on the
     *  header may start a sort.
     *
     **/
      
    public Cursor getDefaultHeaderCursor() {

      return defaultHeaderCursor ;
    }

    private int viewIndexOf( int object ) {

      int viewIndex = sortedIndexes.inverse().get( object ) ;
      if ( viewIndex < 0 ) return -1 ;
      return viewIndex ;

    }

    public int[] getNonSortableColumns() {

        return nonSortableColumns.toArray() ;
    }

    /**
     * Returns null when the model keeps no row list; otherwise returns a view of the rows in
     * sorted order.
     */
    public List getRows() {

      List result = tableModel.getRows() ;
      if ( result == null ) return null ;

      return rowsView ;

    }

    /**
     *  Returns the model row indexes in view order.
     *
     *  @return the sorted model row indexes
     */

    public int[] getSortedIndexes() {
      
      return sortedIndexes.toArray() ;
    
    }

    public int getSortMode() {

        return sortMode ;
    }

    /**
     *  Return an array of SortState objects in the same order
     *  as their precedence.
     *
     *  @return SortState[] of sorted columns list, or null if no
     *  column is sorted
     */

    public SortState[] getSortStates() {
    
        // Returns null, not an empty array, when no column is sorted.
        int size = sortStates.size() ;
        SortState[] states = null ;
        
        if ( size > 0 ) {
            
            states = new SortState[ size ] ;
            sortStates.copyTo( states ) ;
        }
        
        return states;
    }

    /**
     *  Return a string of integers representing the sort states, as in
     *  column#:sortState,column#:sortState and so on. The string
     *  returned by this method may be reloaded using the
     *  {@link #setSortStatesAsString(String) set method} for sorted column
     *  states.
     *
     *  @return string suitable for saving sorted column states
     */

    public String getSortStatesAsString() {

        // Example: column 2 ascending, then column 0 descending, gives "2:1,0:0". With no states
        // the result is an empty string.
        SortState[] states = getSortStates() ;
        String value = "" ;
        
        if ( states != null ) {

            for ( int i = 0; i < states.length; i++ ) {

                if ( i != 0 ) value = value + "," ;
                value += states[i].getField()     +
                         ":" +
                         ( states[i].isAscending() ? "1" : "0" ) ;
            }
        }
        
        return value ;
    }

    /**
     *  Retrieves the self-drawn sort indicator renderer.
     *
     *  @return SortTableRenderer drawing sort direction indicator arrows
     *
     **/

    public SortTableRenderer getSortTableRenderer() {

      return sortRenderer ;
    }
                
    /**
     *  Return the TableHeader instance associated with this object.
     *
     *  @return the table header used in conjunction with this object.
     *
     **/
    
    public JTableHeader getTableHeader() {
        return tableHeader ;
    }

    /**
     *  Get the value at the given row/column.
     *
     *  @param row the row to access
     *  @param column the column to access
     *
     *  @return the value at row, column
     *
     **/
    
    public Object getValueAt( int row, int column ) {
        return tableModel.getValueAt( sortedIndexes.get( row ), column ) ;
    }

    /**
     * Example: [3,4,5] has no gaps, while [3,5] and [5,4] have gaps.
     */
    private boolean hasGaps(IndexList list) {

      int listSize = list.size();

      // an empty list has no gaps
      if (listSize == 0) {
          return false;
      }

      int last = list.get(0);
      for (int i = 1; i < list.size(); i++) {

          int next = list.get(i);
          // if the last number did not precede the current number, we know there are
          // gaps
          if (next != last + 1) {
              return true;
          }
          
          last = next;
      }
      return false;
    }
    
    /**
     *  Answers whether the given cell is editable or not.
     *
     *  @param row the row in the table view.
     *  @param column the column in the table model.
     *
     *  @return true if cell (row, column) is editable, false if not.
     *
     **/
    
    public boolean isCellEditable( int row, int column ) {
        
        // A view row past the end is not editable.
        if ( row >= sortedIndexes.size() ) return false ;
        return tableModel.isCellEditable( sortedIndexes.get( row ), column ) ;
    }
    
    /**
     * Compared by reference. Without a default header cursor, the system default cursor is used.
     */
    private boolean isDefaultCursor( Cursor cursor ) {

      Cursor current = defaultHeaderCursor == null ?
          Cursor.getDefaultCursor() :
          defaultHeaderCursor ;

      return cursor == current ;
    }

    /**
     *  Answers true the column is sortable.
     *
     *  @return a boolean, where true indicates this is the case
     *
     **/

    public boolean isSortable( int column ) {

        // A column is sortable unless it was excluded with setSortableColumn(column, false).
        return nonSortableColumns.indexOf( column ) < 0 ;
    }

    private void resortAll() {

      rebuildLevels() ;
      resort( true ) ;

    }

    /**
     * Moves sortedIndexes onto the model's current rows and returns, for each old view row, the
     * new model index of the row it showed, or -1 when that row is gone. Returns null when no row
     * map is pending.
     */
    private int []applyRowMap() {

      int [] result = null ;

      if ( rowMap == null ) {

        // no row map: append indexes for rows added at the end
        int rows = tableModel.getRowCount() ;
        // Without a row map only growth is handled. With 3 indexes and 5 model rows, 3 and 4 are
        // appended to the end of the view order; a shrinking model leaves the list unchanged here.
        if ( rows != sortedIndexes.size() ) {

          int off = rows - sortedIndexes.size() ;
          for ( int i = 0; i < off; i++ ) {
            sortedIndexes.add( sortedIndexes.size() ) ;
          }
        }
        return result ;
      }

      //
      // Compute the mapped positions of the sorted rows. A value of -1 marks
      // a row that no longer exists.
      //

      IndexList sorted = new IndexList() ;
      // sorted starts as the identity over the new row count and stays a permutation, because
      // every write below is paired with a move of the displaced value.
      fillIndexes( sorted, tableModel.getRowCount() ) ;

      result = new int[ rowMap.length ] ;
      System.arraycopy( rowMap, 0, result, 0, rowMap.length ) ;
      int length = sortedIndexes.size();
      length = Math.min( length, rowMap.length ) ;

      int index = 0 ;

      try {

        // Each surviving row is placed at the next free view slot, in its old view order. Example
        // with an identity rowMap and old order [2,0,1]: sorted goes [0,1,2] -> [2,1,0] ->
        // [2,0,1], and the last step finds 1 already in place.
        for ( int i = 0; i < length; i++ ) {

          int old = sortedIndexes.get( i );
          int where = old >= rowMap.length ? -1 : rowMap[ old ] ;

          if ( where >= 0 ) {

            int current = sorted.get( index ) ;

            //
            // Put 'where' at this position and move the displaced value to
            // the slot that held 'where', following the chain of values.
            //

            if ( where != current ) {

              sorted.set( index, where ) ;
              int roof = where ;

              // Follows the cycle from the slot indexed by 'where' until it reaches the slot that
              // still holds 'where'. That slot takes 'current', so no index is lost or duplicated.
              while ( true ) {

                int purpose = sorted.get( roof ) ;

                if ( purpose == where ) {

                  sorted.set( roof, current ) ;
                  break ;
                }

                roof = purpose ;
              }
            }

            index++ ;
          }

          result[ i ] = where ;
        }

      } catch ( IndexOutOfBoundsException ie ) {}

      // When sorting is not allowed, rows past the surviving count are taken off the tail. Each is
      // reinserted at the position equal to its own model index, so new rows appear where the
      // model put them.
      if ( allowSort == false ) {

          IndexList preserved = new IndexList() ;

          for ( int i = sorted.size() - 1; i >= length; i-- ) {

              int row = sorted.get( i ) ;
              sorted.removeElement( i ) ;
              preserved.add( row ) ;
          }

          for ( int i = 0; i < preserved.size(); i++ ) {

              int row = preserved.get( i ) ;
              sorted.insert( row, row ) ;
          }
      }

      sortedIndexes = sorted ;

      return result ;
    }

    /**
     * Resets the view to model order, 0 through rowCount - 1.
     */
    public void reIndex() {

        int size = tableModel.getRowCount() ;
        sortedIndexes.setSize( 0 ) ;
        for ( int i = 0; i < size; i++ ) {

          sortedIndexes.add( i ) ;
        }
    }

    private void fillIndexes( IndexList indexes, int size ) {

        for ( int i = 0; i < size; i++ ) {
            indexes.add( i ) ;
        }
    }

    /**
     * Reverses wrapHeaderRenderer. The sort renderer is replaced with a default header renderer
     * when PlatformFlags asks for one, and with null otherwise.
     */
    private void unwrapHeaderRenderer(TableColumn column) {

      TableCellRenderer headerRenderer
        = column.getHeaderRenderer();
      if (headerRenderer == sortRenderer) {

          TableCellRenderer xRen = null;
          if (PlatformFlags.useDefaultHeaderRenderer()) {

              TableColumn tmp = new TableColumn();
              xRen = tmp.getHeaderRenderer();
          }

          // set the renderer to default
          column.setHeaderRenderer(xRen);
          return;
      }

      while (headerRenderer instanceof
          TableCellRendererWrapper) {

          TableCellRendererWrapper rw =
              (TableCellRendererWrapper)headerRenderer;
          if (rw.getRenderer() == sortRenderer) {

              TableCellRenderer xRen = null;
              if (PlatformFlags.useDefaultHeaderRenderer()) {

                  TableColumn tmp = new TableColumn();
                  xRen = tmp.getHeaderRenderer();
              }

              // set the renderer to default
              rw.setRenderer(xRen);
              break;
          }

          headerRenderer = rw.getRenderer();
      }
    }

    public void removeRow( int row ) {

      int [] rows = new int[] { row } ;
      removeRows( rows ) ;
    }

    /**
     * The given rows are view rows and are translated to model rows before removal.
     */
    public void removeRows( int [] rows ) {

      int length = rows.length ;

      if ( length == 0 ) return ;

      IndexList indexes = new IndexList() ;

      for ( int i = 0; i < length; i++ ) {

          int where = sortedIndexes.get( rows[ i ] ) ;
          indexes.add( where ) ;
      }

      tableModel.removeRows( indexes.toArray() ) ;
    }

    public void rowsReordered( ReorderEvent event ) {

      rowMap = event.getRowMap() ;
    }

    /**
     * Returns false when the column isn't shown in the table; the callers then drop the state they
     * just added.
     */
    private boolean applyToHeader(SortState state, boolean add) {

      int sortCol = -1;
      boolean ret = false;

      // attempt to resolve the view column index
      {
          JTable table = ( tableHeader == null ) ?
              null : tableHeader.getTable();
          // Without a table, the model index is taken as the view index.
          sortCol = ( table == null ) ? state.getField() :
              table.convertColumnIndexToView(
                  state.getField());
      }

      if (sortCol >= 0) {

          sortRenderer.headerState.setSortState(
              state.getField(),
              state.isAscending(),
              add
          );

          ret = true;
      }

      return ret;
    }

    /**
     *  Sets whether rows are re-sorted while changes of the underlying
     *  model are processed.
     *
     *  @param allowSort set true to allow sorting, false to keep the
     *  current order
     * 
     **/

    public void setAllowSort( boolean allowSort ) {

      this.allowSort = allowSort ;
    }
    
    /**
     *  Sets the given comparator for the data displayed in
     *  the column at the given model index.
     *
     *  @param column the model index for the column of interest
     *  @param comparator comparator instance to be set, or null to remove it
     *
     **/

    public void setComparator( int column, Comparator comparator ) {

        if ( comparator != null ) {

            comparatorsByField.put(new Integer(column), comparator);
        } else {

            comparatorsByField.remove( new Integer( column ) ) ;
        }
    }

    /**
     *  Sets the given comparator prototype for retrieval by
     *  the {@link #getDefaultComparator(Class)} method.
     *
     *  @param columnClass the column class for the given comparator
     *  @param comparator comparator instance to be used for the given
     *  data Class, or null to remove it
     *
     **/

    public void setDefaultComparator( Class columnClass,
                                      Comparator comparator ) {

        if (comparator != null) {

            defaultComparatorsByColumnClass.put(columnClass, comparator);
        } else {

            defaultComparatorsByColumnClass.remove(columnClass);
        }
    }

    /**
     *  Sets the header cursor under which a press on the header may
     *  start a sort.
     *
     **/
      
    public void setDefaultHeaderCursor( Cursor cursor ) {

        defaultHeaderCursor = cursor ;
    }

    /**
     *  Sets the table header to be used with this sortable table model.
     *
     *  @param header the header, or null to detach the current one
     *
     **/
    
    public void setHeader(JTableHeader header) {

      bindHeader(header, true);
    }

    /**
     * useAll is false when called from the table's own tableHeader change, because the table
     * listeners are already in place then.
     */
    private void bindHeader( JTableHeader header, boolean useAll ) {

        JTableHeader old = tableHeader ;

        if ( header != old ) {

          if ( old != null ) unbindHeader() ;

          tableHeader = header ;

          if ( tableHeader != null ) {

              tableHeader.getColumnModel()
                   .addColumnModelListener( columnListener ) ;

              tableHeader.addMouseListener( mouseHandler ) ;

              tableHeader.addMouseMotionListener( mouseHandler ) ;

              // The header's cursor at bind time becomes the cursor under which a press may start
              // a sort.
              savedCursor = tableHeader.getCursor() ;
              setDefaultHeaderCursor( savedCursor ) ;

              tableHeader.addPropertyChangeListener( "UI",
                                                      propertyListener ) ;

              JTable table = tableHeader.getTable() ;

              if ( table != null && useAll ) {

                  // Removing before adding keeps a single registration when another header of the
                  // same table is bound.
                  table.removePropertyChangeListener ( "tableHeader",
                                                       propertyListener ) ;

                  table.addPropertyChangeListener     ( "tableHeader",
                                                        propertyListener ) ;

                  table.removePropertyChangeListener  ( "columnModel",
                                                        propertyListener ) ;

                  table.addPropertyChangeListener     ( "columnModel",
                                                        propertyListener ) ;
              }

              TableColumnModel columnModel = tableHeader.getColumnModel();
              for ( int i = 0; i < columnModel.getColumnCount(); i++ ) {

                  TableColumn column = columnModel.getColumn( i ) ;
                  wrapHeaderRenderer( column ) ;
              }

              if ( tableHeader instanceof GroupTableHeader ) {

                  GroupTableHeader gHeader = (GroupTableHeader)tableHeader ;

                  gHeader.getGroupColumnModel()
                      .addGroupColumnModelListener(columnListener);
                  gHeader.setFactory(factory);
              }
          }
        }
    }

    /**
     * Listeners move from the old model to the new one. The resort runs with a pending HEADER_ROW
     * event, so with allowSort false the current order is kept; a structure change is fired
     * afterwards.
     */
    public void setModel( ListTableModel model ) {

      if ( tableModel == model ) return ;

      if ( tableModel != null ) {

          if ( tableModel instanceof ReorderModel ) {

            ((ReorderModel)tableModel).removeReorderListener( this ) ;
          }

          tableModel.removeTableModelListener( this ) ;
      }

      model.addTableModelListener( this ) ;

      if ( model instanceof ReorderModel ) {

        ((ReorderModel)model).addReorderListener( this ) ;
      }

      tableModel = model ;

      if ( sortedIndexes != null ) {

        pendingEvent = new TableModelEvent( this, TableModelEvent.HEADER_ROW ) ;
        resort( false ) ;
        pendingEvent = null ;
      }

      fireTableStructureChanged() ;
    }

    /**
     * Installs sortRenderer at the innermost wrapper level, or as the header renderer when there
     * is no wrapper. Returns early if it is already anywhere in the chain.
     */
    private void wrapHeaderRenderer( TableColumn column ) {

      TableCellRenderer headerRenderer = column.getHeaderRenderer();
      if ( headerRenderer == sortRenderer ) return ;

      TableCellRendererWrapper rw = null ;

      while ( headerRenderer instanceof
          TableCellRendererWrapper ) {

        rw = (TableCellRendererWrapper)headerRenderer;
        TableCellRenderer renderer = rw.getRenderer() ;

        if ( renderer == sortRenderer ) return ;

        headerRenderer = renderer ;
      }

      if ( rw == null ) {

          // put in our sorting renderer
          column.setHeaderRenderer( sortRenderer ) ;
      } else {

          // if already wrapped, put this instance
          // inside the wrapper instead
          rw.setRenderer( sortRenderer ) ;
      }
    }

    /**
     *  Sets whether the given column may be sorted.
     *
     * @param column the model index of the column to modify
     * @param shouldSort true to allow sorting of the column, false to prevent it
     *
     **/
            
    public void setSortableColumn( int column, boolean shouldSort ) {

        if ( shouldSort ) nonSortableColumns.remove( column ) ;
        else nonSortableColumns.add( column ) ;
    }

    public void setSortedIndexes( int [] indexes ) {

      sortedIndexes = IndexList.fromArray( indexes ) ;
    }

    /**
     *  Sets the sort mode for this sorter.
     *
     *  @param mode, see SINGLE_SORT and MULTI_SORT for settings available.
     *
     **/
        
    public void setSortMode( int mode ) {

      if ( sortMode == SINGLE_SORT || sortMode == MULTI_SORT ) {

        sortMode = mode ;
      }

      // if the mode is single-column sorting, remove the sort states
      // beyond the first level but keep the first level the same

      if ( mode == SINGLE_SORT && sortStates.size() > 0 ) {

        // get the first column's sorting state
        SortState xState = sortStates.stateAt(0);
        sortStates.clear();

        // add the first column after wiping out the rest
        sortStates.addState(xState);

        applyToHeader(xState, false);

        if ( tableHeader != null ) tableHeader.repaint();

        // finally, the sort states changed, sort the rows
        resortAll();
      }
    }

    /**
     *  Applies the sort states given in the array list to this object.
     *
     * @param    list the SortState [] array to apply
     *
     **/
            
    public void setSortStates( SortState [] list ) {

        // A null list clears all sort states.
        sortStates.clear() ;
        sortRenderer.headerState.clearSortStates() ;

        if ( list != null ) {

            int size = list.length ;

            // If in single sort mode, restrict to accepting a maximum
            // of one column to sort

            if ( sortMode == SINGLE_SORT ) size = Math.min(size, 1);

            for (int i = 0; i < size; i++) {

                if (isSortable(list[i].getField())) {

                  // addState rejects a second state for a column that is already sorted.
                  if (sortStates.addState(list[i])) {

                    if (!applyToHeader(list[i], true)) {

                      sortStates.remove( sortStates.size() - 1 ) ;
                    }
                  }
                }
            }
        }
        
        // Repaint, so the headers draw themselves as the user
        // changes their column sort state settings
        
        if ( tableHeader != null ) tableHeader.repaint();

        resortAll() ;
    }

    /**
     *  Applies the sort states given in the given string to this object.
     *
     * @param    state the string representation of a sort state setting
     *
     **/
    
    public void setSortStatesAsString( String state ) {

        sortStates.clear() ;
        sortRenderer.headerState.clearSortStates() ;

        if ( state != null ) {

            // The format is "field:dir" pairs separated by commas, with dir 1 meaning ascending.
            // For example, "2:1,0:0" sorts column 2 ascending, then column 0 descending. An odd
            // token count or an empty string leaves no sort states.
            IntTokenizer st  = new IntTokenizer( state, ":,"  ) ;
            int size = st.countTokens() ;

            if ( size > 0 && ! NumberUtils.isOdd( size ) ) {

                int count  = 0 ;
                size /= 2 ;

                if ( sortMode == SINGLE_SORT ) {

                    size = Math.min( size, 1 ) ;
                }

                // Pairs naming unsortable columns still count toward the limit. So in single-sort
                // mode an unsortable first pair leaves nothing sorted.
                while ( st.hasMoreTokens() && ( count < size ) ) {

                    count++ ;
                    int field  = st.nextInt() ;
                    boolean isAscending = st.nextInt() == 1 ;

                    if ( isSortable( field ) == false ) continue ;
                        
                    SortState longState = new SortState( field, isAscending ) ;
                    if ( sortStates.addState( longState ) ) {

                      if ( applyToHeader( longState, true ) == false ) {

                        sortStates.remove( sortStates.size() - 1 ) ;
                      }
                    }
                }
            }
        }

        // Repaint, so the headers draw themselves as the user
        // changes their column sort state settings
        
        if ( tableHeader != null ) tableHeader.repaint() ;

        resortAll() ;
    }

    /**
     *  Changes the sort renderer used to draw sorter state changes.
     *
     *  @param renderer instance to use
     *
     **/
    
    public void setSortTableRenderer( SortTableRenderer renderer ) {

      if ( sortRenderer == renderer ) return ;

      JTableHeader header = getTableHeader() ;

      // The header is detached before the renderer changes, so unwrapping still finds the old
      // renderer. Reattaching then wraps the columns with the new one, which takes over the
      // header state so that the sorted columns keep their indicators.
      setHeader( null ) ;
      renderer.headerState = sortRenderer.headerState ;
      sortRenderer = renderer ;
      setHeader( header ) ;
      
    }

    /**
     *  Set the value at the given row/column to value aValue.
     *
     *  @param aValue the value to set
     *  @param row the row to access
     *  @param column the column to access
     *
     **/
    
    public void setValueAt( Object aValue, int row, int column ) {

        tableModel.setValueAt(
            aValue, sortedIndexes.get( row ), column
        ) ;
    }

    boolean hasSortStates() {

      return sortStates != null && sortStates.size() > 0 ;
    }

    /**
     * ADD_SORT toggles the column as the only sort column, INSERT_SORT appends or flips it, and
     * REMOVE_SORT removes it. Any other mode is ignored.
     */
    public void sort(int column, int mode) {

      switch(mode) {

          case ADD_SORT:
              toggleSort(column, false, false);
              break;
          case REMOVE_SORT:
              toggleSort(column, false, true);
              break;
          case INSERT_SORT:
              toggleSort(column, true, false);
              break;
          default:
              break;
      }
    }

    /**
     *  Toggles the sort state of the selected column header.
     *
     * @param column the view column to set the sort state on
     * @param appending true if a sorted column is being appended
     * @param removing true if a sorted column is being removed
     *
     **/
        
    private void toggleSort( int column, boolean appending,
                             boolean removing ) {

        // In single-sort mode a click never appends. A request to both append and remove does
        // neither.
        if ( sortMode == SINGLE_SORT ) appending = false ;

        if ( appending && removing ) {

            appending = false ; 
            removing  = false ;
        }

        // find the column header if any for this column

        JTable table = tableHeader == null ? null : tableHeader.getTable();
        int modelColumn = table == null ? column :
              table.convertColumnIndexToModel(column);

        // error
        if (modelColumn == -1) {

            return;
        }

        // bail if it's not sortable
        if (!isSortable(modelColumn)) {

          return;
        } else {
          SortState sortState = null ;

          // A column that is already sorted flips direction. When removing it is dropped;
          // otherwise, unless appending, it becomes the only sort column.
          for (int i = 0; i < sortStates.size(); i++) {

            sortState = sortStates.stateAt(i);
            if ( sortState.getField() == modelColumn ) {

              sortState.flip() ;
              if ( removing ) {

                sortStates.remove( i ) ;
              } else if ( appending == false ) {

                sortStates.clear() ;
                sortStates.addState( sortState ) ;
              }
              break;
            } else sortState = null ;
          }

          // A column not yet sorted is added, replacing all other sort states unless appending.
          if ( ! ( removing || sortState != null ) ) {

            if ( appending == false ) sortStates.clear() ;
            SortState state = new SortState( modelColumn ) ;
            sortStates.addState( state ) ;

          }
          
          // Reapplying the states updates the header indicators, drops states whose column isn't
          // shown, and resorts.
          setSortStates( getSortStates() ) ;
          sortRenderer.headerState.setPressedColumn( -1 ) ;

          if ( tableHeader != null ) tableHeader.repaint() ;
        }
    }

    private void resort( boolean fireEvent ) {

    	resolveComparators();
    	
        int [] map = sortData() ;

        if ( map != null  ) {

            fireRowsMapped( map );
        }

        if ( fireEvent ) {

            fireTableChanged( new TableModelEvent( this ) );
        }
    }

    /**
     *  Sorts the row indexes of the associated model and returns the
     *  mapping of the old view rows to the new ones.
     *
     **/
    
    protected int [] sortData() {

        int size = sortedIndexes.size() ;
        // Sorting runs when no model event is pending, and during an event only while allowSort is
        // set. Otherwise the current order is kept.
        boolean doSort = pendingEvent == null ||
                         getAllowSort() ;
        int[] result;

        // The row map has to be derived from the pending event and applied before sorting, so that
        // sortedIndexes refers to the model's current rows.
        computeRowMapEvent();
        int[] map = applyRowMap() ;

        // With no rows or no sort states the view is reset to model order. The result is then the
        // old index order, or the pending row map.
        if ( tableModel.getRowCount() == 0 ||
            ! hasSortStates() ) {

          if ( rowMap == null ) {

            result = new int[ sortedIndexes.size() ];
            sortedIndexes.copyInto( result ) ;

          } else {

            result = rowMap ;
          }

          reIndex();

        } else {

          int [] oldIndexes = new int[ sortedIndexes.size() ] ;
          sortedIndexes.copyInto( oldIndexes ) ;

          int count = sortedIndexes.size() ;

          int[] indexMap ;

          // With a row list the sorter works on the row objects in view order, otherwise on the
          // index array. With sorting disabled the identity order is used.
          if (doSort) {

              if (tableModel.getRows() != null) {

                  indexMap = sorter.sort( rowsView, this );
              } else   indexMap = sorter.sort( sortedIndexes.toArray(), this );
          } else {

              IndexList unsorted = new IndexList();
              fillIndexes(unsorted, sortedIndexes.size());
              indexMap = unsorted.toArray();
          }

          // result[i] is the new view row of old view row i. The loop below writes each old model
          // index to its new view row.
          IndexList mapping = IndexList.inverseOf( indexMap ) ;
          result = mapping.toArray();

          sortedIndexes.setSize(count);

          IndexList match = new IndexList();
          int firstMatched = -1, lastMatched = -1;
          if (pendingEvent != null) {

              firstMatched = pendingEvent.getFirstRow();
              lastMatched = pendingEvent.getLastRow();
          }

          int min = Integer.MAX_VALUE;
          int max = 0;

          for (int i=0; i < count; i++) {

              int oldRow = oldIndexes[i];
              // find the new position for this row and make the map
              int newRow = result[i];

              // Rows whose model index lies in the pending event's first..last range are collected
              // in match by their new view row. They are used to build the forwarded event.
              if (oldRow >= firstMatched && oldRow <= lastMatched) {

                  min = Math.min(min, newRow);
                  max = Math.max(max, newRow);
                  match.add(newRow);
              }

              sortedIndexes.set(newRow, oldRow);
          }

          // translate the row map into view rows; rows that no longer
          // exist are collected in notMatched
          IndexList notMatched = new IndexList();
          // applyRowMap returned model indexes; here they become view rows. Entries of -1 are rows
          // the event removed, and their old view rows are kept in notMatched.
          if (rowMap != null) {

              IndexList x = sortedIndexes.inverse();
              for (int i = 0; i < map.length; i++) {

                  int index = map[i];
                  if (index >= 0) {

                      map[i] = x.get(index);
                  } else notMatched.add(i);
              }

              result = map;
          }

          if (min < max) {

              buildSortEvent(match, notMatched, min, max, size !=
                  sortedIndexes.size());
          } else {

              buildSortEvent(match, notMatched, max, min, size !=
                  sortedIndexes.size());
          }

        }

        // Cleared so that the next sort without an event only appends rows.
        rowMap = null ;

        return result ;

    }

    private Cursor savedCursor ;

    protected void sorterMoved( MouseEvent event ) {

      // The cursor is read later on the event thread, and sorterPressed compares this saved value
      // with the default header cursor.
      SwingUtilities.invokeLater(
        new Runnable() {
          public void run() {
            if ( tableHeader != null ) {
              savedCursor = tableHeader.getCursor() ;
            }
          }
        }
      );
    }

    /**
     *  Handles mouse presses over the table header, marking the pressed
     *  column when it may be sorted.
     *
     *  @param event the mouse event containing event state
     *
     **/
    
    protected void sorterPressed( MouseEvent event ) {

        // A press marks a column only if all of these hold: it is not on a group column, no column
        // is being resized, the cursor last seen over the header is the default header cursor, and
        // the column is sortable and not a dummy column.
        if ( SwingUtilities.isRightMouseButton ( event ) ) {
          return ;
        }

        boolean cancelSorting = tableHeader
          instanceof GroupTableHeader ?
          ( (GroupTableHeader)tableHeader ).
          groupColumnAtPoint( event.getPoint() ) instanceof
          GroupTableColumn: false ;

        if ( cancelSorting ) return ;

        // savedCursor is refreshed by sorterMoved. If the last move showed a resize cursor or any
        // other non-default cursor, the press marks nothing.
        if ( tableHeader.getResizingColumn() != null ||
             isDefaultCursor( savedCursor ) == false ) {
            return ;
        }
        
        int column = tableHeader.columnAtPoint( event.getPoint() ) ;
        if ( column == -1 ) return ;

        TableColumnModel columnModel = tableHeader.getColumnModel() ;
        int modelIndex = columnModel.getColumn( column ).getModelIndex() ;

        if ( isSortable( modelIndex ) == false ) return ;

        JTable table = tableHeader.getTable() ;
        if ( table instanceof AdvancedJTable ) {

            AdvancedJTable jTable  = (AdvancedJTable) table ;
            if ( jTable.isDummyColumn( column ) ) return ;
        }

        sortRenderer.headerState.setPressedColumn( column ) ;
        tableHeader.repaint() ;
    }
    
    /**
     *  Handles mouse releases over the table header. The sort modes are:
     *  <p>SINGLE_SORT -> Sort based on the column clicked.
     *  <p>MULTI_SORT  -> With Control held, add this column to the sort;
     *  with Alt held, remove it.
     *
     *  @param event the mouse event containing event state
     *
     **/
    
    protected void sorterReleased( MouseEvent event ) {

        if ( SwingUtilities.isRightMouseButton( event ) ) return ;
        if ( tableHeader.getResizingColumn() != null ) return ;
        
        // Control appends the column to the sort and Alt removes it.
        boolean control  = event.isControlDown() ;
        boolean control3 = event.isAltDown() ;
        int column = tableHeader.columnAtPoint( event.getPoint() ) ;
        
        if ( column == -1 ) {
            sortRenderer.headerState.setPressedColumn( -1 ) ;
            tableHeader.repaint() ;
            isDragging = false ;
            return ;
        }
        
        int oldColumn = sortRenderer.headerState.getPressedColumn() ;
        
        // Sorting happens only when the release is over the pressed column and no column drag
        // happened in between. Otherwise the pressed mark is cleared.
        if ( oldColumn != column || isDragging ) {
            
            sortRenderer.headerState.setPressedColumn( -1 ) ;
            tableHeader.repaint() ;
            isDragging = false ;
            
        } else {
            toggleSort( column, control, control3 ) ;
            
            //
            // On the Windows look and feel, dispatch a synthetic Alt
            // release and press around a dummy menu selection.
            //
            
            if ( control3 &&
                 UIManager.getLookAndFeel().getName().toLowerCase()
                 .indexOf( "windows" ) != -1 ) {
                
                // Reached only after an Alt release under a look and feel whose name contains
                // "windows". Without a frame nothing is dispatched.
                Frame frame = JOptionPane.getFrameForComponent(tableHeader.getTable());
                if (frame ==null) {
                    return;
                }
                
                KeyEvent keyEvent = new KeyEvent(
                tableHeader.getTable(),
                KeyEvent.KEY_RELEASED,
                System.currentTimeMillis(),
                0,
                KeyEvent.VK_ALT,
                KeyEvent.CHAR_UNDEFINED
                ) ;
                
                frame.dispatchEvent(keyEvent);
                MenuSelectionManager.defaultManager().setSelectedPath(
                    new MenuElement[] { new JMenu() } ) ;
                
                keyEvent = new KeyEvent(
                tableHeader.getTable(),
                KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(),
                0,
                KeyEvent.VK_ALT,
                KeyEvent.CHAR_UNDEFINED
                ) ;
                
                frame.dispatchEvent(keyEvent);
                
                frame.repaint();
            }
        }
    }

    /**
     *  Re-sorts the rows when the underlying model changes and forwards
     *  the event, translated to view rows where possible.
     *
     *  @param e object describing the event which occurred
     *
     **/
    
    public void tableChanged( TableModelEvent e ) {

      pendingEvent = e ;
      // An event whose last row is Integer.MAX_VALUE over all columns, or whose first row is -1,
      // is forwarded as received, even if a narrower event was built.
      boolean newData = e.getLastRow() == Integer.MAX_VALUE &&
                        e.getColumn() == TableModelEvent.ALL_COLUMNS ;
      boolean clearEvent = pendingEvent.getFirstRow() == -1 ;

      // A first row of -1 (HEADER_ROW) drops all sort states and header indicators.
      if ( clearEvent == true ) {

        sortStates.clear() ;
        sortRenderer.headerState.clearSortStates() ;
      }

      resultEvent = null ;

      // resort is called without firing, so that the single event below is the only table change
      // forwarded for this model event.
      if ( sortedIndexes != null ) resort( false ) ;
      e = ( resultEvent == null || newData || clearEvent ) ? e : resultEvent ;
      pendingEvent = resultEvent = null ;
      super.tableChanged( e ) ;
    }

    /**
     * Builds a row map from a DELETE, UPDATE or INSERT event. A map already set by rowsReordered
     * is kept.
     */
    private void computeRowMapEvent() {

      if ( rowMap != null ) return ;
      if ( pendingEvent == null ) return ;

      IndexList rowMapList ;

      switch ( pendingEvent.getType() ) {

        // Rows in the deleted range map to -1 and later rows move up. Example: 5 rows with rows
        // 1..2 deleted give [0,-1,-1,1,2].
        case TableModelEvent.DELETE: {

          int firstRow = pendingEvent.getFirstRow() ;
          int lastRow  = pendingEvent.getLastRow() ;

          int offset   = 0 ;
          rowMapList   = new IndexList( sortedIndexes.size() ) ;
          fillIndexes( rowMapList, sortedIndexes.size() ) ;

          for ( int i = 0; i < rowMapList.size(); i++ ) {

            if ( i < firstRow ) continue ;
            if ( i <= lastRow ) {

              rowMapList.set( i, -1 ) ;
              offset++ ;
            } else {

              rowMapList.set( i, i - offset ) ;
            }
          }

          rowMap = rowMapList.toArray(); 
        }
        break ;

        case TableModelEvent.UPDATE: {

          int rows  = sortedIndexes.size ();
          boolean newData = ( pendingEvent.getLastRow () ==
                      Integer.MAX_VALUE )  &&
                    ( pendingEvent.getColumn () ==
                      TableModelEvent.ALL_COLUMNS) ;

          // If the model now has fewer rows than the view, the missing count is taken off the
          // front. Example: 5 view rows and 3 model rows give [-1,-1,0,1,2].
          int off = rows - tableModel.getRowCount () ;

          // rows were removed from the front: map them out
          if ( off > 0 ) {

            rowMapList   = new IndexList( rows ) ;
            fillIndexes( rowMapList, rows ) ;
            rowMap = rowMapList.toArray() ;
            Arrays.fill( rowMap, 0, off, -1 ) ;

            for ( int i = off; i < rowMap.length; i++ ) {

              rowMap[ i ] -= off ;
            }
          }
        }
        break ;

        case TableModelEvent.INSERT: {

          // Rows appended at the end need no map, since applyRowMap appends their indexes.
          if ( pendingEvent.getFirstRow() == sortedIndexes.size() ) {

              break;
          }

          int firstRow = pendingEvent.getFirstRow() ;
          int lastRow  = pendingEvent.getLastRow() ;

          rowMapList   = new IndexList( sortedIndexes.size() ) ;
          fillIndexes( rowMapList, sortedIndexes.size() ) ;

          // Rows from firstRow on shift down by the inserted count. Example: 4 rows with rows 1..2
          // inserted give [0,3,4,5].
          int range =  lastRow - firstRow ;
          range += 1 ;

          for ( int i = 0; i < rowMapList.size(); i++ ) {

            if ( i < firstRow ) continue ;
            rowMapList.set( i, i + range ) ;
          }

          rowMap = rowMapList.toArray();
        }
        break ;

        default:
          break ;
      }
    }

    /**
     * Returns the model indexes of the columns currently in the header, in ascending order.
     */
    private Set modelColumnSet() {

        TreeSet columnSet = new TreeSet() ;
        TableColumnModel columnModel = tableHeader.getColumnModel() ;
        int fieldCount = columnModel.getColumnCount() ;

        for ( int i = 0; i < fieldCount; i++ ) {
            
            TableColumn column = columnModel.getColumn( i ) ;
            columnSet.add( new Integer( column.getModelIndex() ) ) ;
        }

        return columnSet ;
    }

    /**
     * Holds sort states in precedence order. stateColumns mirrors their fields so that each column
     * is sorted at most once.
     */
    private class SortStateList implements Serializable {

      private ArrayList states ;
      private IndexList stateColumns ;

      private SortStateList() {
        states       = new ArrayList() ;
        stateColumns = new IndexList() ;
      }

      int size() {
        return states.size() ;
      }

      void copyTo( SortState [] array ) {
        states.toArray( array ) ;
      }

      void clear() {
        states.clear() ;
        stateColumns.clear() ;
      }

      SortState stateAt( int index ) {

        return (SortState)states.get( index ) ;
      }

      boolean addState( SortState state ) {

          boolean result =
            stateColumns.indexOf( state.getField() ) < 0 ;

          if ( result ) {

            states .add( state ) ;
            stateColumns.add ( state.getField() ) ;
          }

          return result ;
      }

      void remove( int index ) {

        SortState oldState = (SortState)states.remove( index ) ;
        stateColumns.remove( oldState.getField() ) ;
      }

    }

      /** PropertyChangeListener handling changes to the UI of the header
    and to the header and column model of the JTable embedding it. */

    
    private class HeaderPropertyListener
          implements PropertyChangeListener
    {
      /**
       * On a UI change the mouse handler is removed and added again, keeping one registration, and
       * the cursor is reset to the default.
       */
      public void propertyChange(PropertyChangeEvent e) {

          if (e.getPropertyName().equals("UI")) {

              sortRenderer.updateUI();

              tableHeader.removeMouseListener(mouseHandler);
              tableHeader.addMouseListener(mouseHandler);

              tableHeader.setCursor( Cursor.getDefaultCursor() ) ;

          } else if (e.getPropertyName().equals("tableHeader")) {

              if (e.getNewValue() instanceof JTableHeader) {

                  bindHeader((JTableHeader)e.getNewValue(), false);
              }

          } else if (e.getPropertyName().equals("columnModel")) {

              TableColumnModel oldColumnModel =
                  (TableColumnModel)e.getOldValue();

              if (oldColumnModel != null) {

                  oldColumnModel.removeColumnModelListener(
                      columnListener);
              }

              TableColumnModel newColumnModel =
                  (TableColumnModel)e.getNewValue();

              newColumnModel.addColumnModelListener(
                  columnListener);
          }
      }
    }

    private class SortLevel implements Serializable, Comparator {

        SortState state ;
        Comparator comparator ;
        SortLevel next ;
        
        /**
         * Orders the same way as compareObjectsAt, with nulls first when ascending. Equal values
         * fall through to the next level in the chain, and the last level returns 0.
         */
        public int compare( Object row1, Object row2 ) {
            
            Object o1 = tableModel.getCellValue( row1, state.getField() );
            Object o2 = tableModel.getCellValue( row2, state.getField() );
            
            if ( o1 == null ) {

              return o2 == null ? 0 : state.isAscending() ? -1 : 1 ;
            }
            
            if ( o2 == null ) {

              return state.isAscending() ? 1 : -1 ;
            }
            
            int result = comparator.compare( o1, o2 ) ;

            return result == 0 ?
              next == null ? 0 : next.compare( row1, row2 ) :
              state.isAscending() ? result : -result ;

        }

        public Object getObject( int viewIndex ) {

          return rowsView.get( viewIndex ) ;
        }

        public int getColumn() {

          return state.getField() ;
        }

        public int compareViewRows( int row1, int row2 ) {
            
            Object o1 = tableModel.getValueAt( row1, state.getField() );
            Object o2 = tableModel.getValueAt( row2, state.getField() );
            
            if ( o1 == null ) {

              return o2 == null ? 0 : state.isAscending() ? -1 : 1 ;
            }
            
            if ( o2 == null ) {

              return state.isAscending() ? 1 : -1 ;
            }
            
            int result = comparator.compare( o1, o2 ) ;

            return result == 0 ?
              next == null ? 0 : next.compareViewRows( row1, row2 ) :
              state.isAscending() ? result : -result ;

        }
        
        /**
         * The comparator is looked up again each time the state is set. A later setComparator call
         * therefore applies only after the levels are rebuilt.
         */
        public void setState( SortState state ) {

            this.state = state ;
            comparator = getComparator( state.getField() ) ;

            if ( comparator == null ) {

                throw new NullPointerException( "no comparator found for column " +
                                                 state.getField() ) ;
            }
        }
        
        public void setNext( SortLevel level ) { next = level ; }
        
    }

    private class ColumnModelListener
          implements GroupTableColumnModelListener,
          TableColumnModelListener
    {
      public void columnAdded(TableColumnModelEvent e) {

          int tc = e.getToIndex();
          TableColumn column =
              tableHeader.getColumnModel().getColumn(tc);
          wrapHeaderRenderer(column);
      }

      public void columnMarginChanged(ChangeEvent e) {

      }

      /**
       * Keeps the pressed mark on the moved column. A move during a header drag sets isDragging,
       * so the following release won't sort.
       */
      public void columnMoved(TableColumnModelEvent e) {

          int fc = e.getFromIndex();
          int tc = e.getToIndex();

          if (fc == tc) {

              return;
          }

          if ( sortRenderer.headerState.getPressedColumn() != -1 ) {

              sortRenderer.headerState.setPressedColumn( tc ) ;
          }

          if ( tableHeader.getDraggedColumn() != null ) {

             isDragging = true ;
          }
      }

      /**
       * Sort states of model columns that no longer have a header column are removed, and the rows
       * are sorted again. This needs tableHeader to be set.
       */
      public void columnRemoved( TableColumnModelEvent e ) {

        Set current = modelColumnSet () ;
        Set diff    = new TreeSet () ;
        int columns = tableModel.getColumnCount() ;

        for ( int i = 0; i < columns; i++ ) {

          diff.add( new Integer( i ) ) ;
        }

        // model columns no longer shown in the header
        diff.removeAll( current ) ;

        boolean evaluateStates = false ;
        Iterator iterate   = diff.iterator () ;
        
        while ( iterate.hasNext() ) {
          
          int field = ( (Integer)iterate.next() ).intValue() ;
          
          // A column has at most one state, so the search stops at the first match.
          for ( int i = 0; i < sortStates.size(); i++ ) {
            
            if ( field == sortStates.stateAt( i ).getField() ) {

              sortStates.remove( i ) ;
              sortRenderer.headerState.removeColumn( field ) ;
              evaluateStates = true ;
              break ;
            }
          }
        }

        //
        // A sorted column was removed, so the rows must be sorted again
        //

        if ( evaluateStates ) resortAll () ;
      }

	  public void columnSelectionChanged(ListSelectionEvent e) {

	  }

	  public void groupColumnsInserted(GroupTableColumnModelEvent e) {
	      
	  }

	  public void groupColumnsRemoved(GroupTableColumnModelEvent e) {
	      
	  }
    }

    /** Sorts the data depending on the column clicked by the user in the
    table header. */

    
    protected class SorterMouseHandler
            implements MouseInputListener {

      protected SorterMouseHandler() {
      }

      public void mousePressed( MouseEvent event ) {
        sorterPressed( event ) ;
      }

      public void mouseReleased( MouseEvent event ) {
        sorterReleased( event ) ;
      }

      public void mouseExited( MouseEvent event ) { }
	  public void mouseEntered( MouseEvent event ) { }
	  public void mouseDragged( MouseEvent event ) { }
	  public void mouseClicked( MouseEvent event ) { }

	  public void mouseMoved( MouseEvent event ) {
        sorterMoved( event ) ;
      }
	  
    }

    /**
     * A list of the model's row objects in view order. set writes through to the model's row list.
     */
    private class SortedRowList extends ArrayList {

      public int size() {

        return sortedIndexes.size() ;
      }

      public Object get( int index ) {

        return tableModel.getRows().get(
            sortedIndexes.get( index ) ) ;
      }

      public Object set( int index, Object value ) {

        List list = tableModel.getRows() ;
        index = sortedIndexes.get( index ) ;
        Object old = list.get( index ) ;
        list.set( index, value ) ;

        return old ;
      }

      public Object [] toArray() {

          int size = size () ;
          Object [] array = new Object[ size ] ;

          for ( int i = 0; i < array.length; i++ ) array[ i ] = get( i ) ;
          return array ;
     }
    }

      /**
       * Table cell renderer factory for sort table renderer.
       */
    
    public class SortTableButtonRendererFactory
          implements TableCellRendererFactory {

        public SortTableButtonRendererFactory() {
        }

        public TableCellRenderer createRenderer() {

            TableCellRenderer sortRenderer = createDefaultSortTableRenderer();
            return sortRenderer;
      }
    }

}
