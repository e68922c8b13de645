/*
 * Draws a Swing table header with stacked group headings above the leaf column headers. The group
 * tree comes from a GroupTableColumnModel, and this header listens to it. When groups are
 * inserted, each leaf's header renderer is wrapped in a GroupRendererWrapper; on removal the
 * wrapper is taken off again. The wrapper renders through one shared GroupHeaderPane, which adds
 * one component per group level along the path to the root, then the leaf renderer, and lays them
 * out top to bottom. Mouse handling limits drags and resizes at group borders. The grouping can be
 * saved to a string of titles and model indices and read back.
 */
package com.obsator.table;

import com.obsator.app.startup.AppInitializer;
import com.obsator.builders.TableRendererBuilder;
import com.obsator.event.GroupTableColumnModelEvent;
import com.obsator.event.GroupTableColumnModelListener;
import com.obsator.filter.FilterColors;
import com.obsator.renderers.TableCellRendererFactory;
import com.obsator.renderers.TableCellRendererWrapper;
import com.obsator.util.IndexList;
import com.obsator.util.NumberParser;
import com.obsator.util.PlatformFlags;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class GroupTableHeader extends AdvancedTableHeader implements
                                                         GroupTableColumnModelListener
{

  static {
    // True only when the platform does not use the custom header style. refreshGroupColumn then
    // copies the column model's margin into every group on the path above each leaf.
    adjustMargins = !PlatformFlags.isCustomHeaderStyle();
    // Read by GroupHeaderPane.paint, which widens the clip by one pixel when this flag is set.
    extraClipEnabled = PlatformFlags.isClipFixNeeded();
  }

  private transient static final boolean adjustMargins, extraClipEnabled;
  protected boolean allowGroupColumnReordering, allowGroupReordering;
  protected transient TableCellRendererFactory factory;
  protected GroupTableColumnModel groupTableColumnModel;
  /**
   * A single pane is reused for every header cell. Each wrapped renderer call refills it, so a
   * component it returns is only valid until the next call.
   */
  private transient GroupHeaderPane headerPane = new GroupHeaderPane();
  /**
   * Holds default group renderers by level. It is created after setGroupColumnModel in the
   * constructor, which is why setFactory and setColumnModel check it for null.
   */
  private transient RendererCache rendererCache;
  private transient TableCellRendererFactory defaultFactory;
  /**
   * handleEvent writes these flags; setResizingColumn reads resizeCursorActive and
   * getResizingAllowed reads resizingAllowed. When one is cleared, a single resize request is
   * ignored.
   */
  private transient boolean resizeCursorActive = true, resizingAllowed = true;
  /**
   * GroupRendererWrapper.getPriority returns this value through getWrapperPriority.
   */
  private int wrapperPriority = -20;

  public GroupTableHeader() {
    this(null);
  }

  public GroupTableHeader(TableColumnModel cm) {
    super(cm);
    AppInitializer.initialize();
    defaultFactory = new DefaultRendererFactory();
    // rendererCache is still null at this point, so setFactory skips clearing it and only stores
    // the factory.
    setFactory(defaultFactory);
    setGroupColumnModel(createDefaultGroupColumnModel());
    rendererCache = new RendererCache();
    setAllowGroupReordering(true);
    setAllowGroupColumnReordering(true);
    // Any GroupRendererWrapper left on a supplied column that the current group model does not
    // contain is stripped, so that column renders with its own renderer again.
    if (cm != null) {
      for (int i = 0; i < cm.getColumnCount(); i++)
        unwrapGroupRenderer(cm.getColumn(i));
    }

    // The handler is constructed with this header; no reference to it is kept here.
    new GroupHeaderHandler(this);
  }

  /**
   * Adds a group column displayed in the group header.
   * @param col the GroupTableColumn which is going to be added
   */
  public void addGroupColumn(GroupTableColumn col) {
    // The new group becomes the last child of the root, after all existing top-level entries.
    GroupTableColumn root = groupTableColumnModel.getRootGroupColumn();
    groupTableColumnModel.insertColumnInto(col, root, root.getTableColumnCount());
  }

  /**
   * Decides whether a view column may be dragged from fromIndex to toIndex without breaking a
   * group apart. leftDrag is true when fromIndex is less than toIndex. An ungrouped column may
   * land on another ungrouped column. It may land on a grouped column only at the edge of that
   * column's top-level group: the last leaf when leftDrag, the first leaf otherwise. Example:
   * column 0 ungrouped and columns 1 to 3 forming group G. Moving 0 to 3 is allowed, but moving 0
   * to 1 is refused.
   */
  protected boolean canMove(int fromIndex, int toIndex) {
    if (fromIndex == toIndex)
      return false;
    boolean leftDrag = fromIndex - toIndex < 0, canMove = false;
    if (! (isGroupedIndex(fromIndex))) {
      if (! (isGroupedIndex(toIndex))) {
        canMove = true;
      }
      else {
        int indxDiff = fromIndex - toIndex;
        leftDrag = (indxDiff < 0) ? true : false;
        TableColumn col = columnModel.getColumn(toIndex);
        GroupTableColumn tcg = getGroupColumn(col);
        // Climbs to the ancestor whose parent is the root, so the edge test covers the whole
        // top-level group and not only the innermost one.
        while (tcg.getParent() != groupTableColumnModel.getRootGroupColumn()) {
          tcg = tcg.getParent();
        }
        if (leftDrag) {
          canMove = isLastLeafOf(col, tcg);
        }
        else {
          canMove = isFirstLeafOf(col, tcg);
        }
      }
    }
    else {
      // The source is grouped. Its innermost group and level are compared with those of the
      // target; an ungrouped target counts as level 0.
      TableColumn column = columnModel.getColumn(fromIndex);
      GroupTableColumn tcGroup = getGroupColumn(column);
      int level = tcGroup.getLevel();
      column = columnModel.getColumn(toIndex);
      GroupTableColumn toCol = getGroupColumn(column);
      int toLevel = toCol == null ? 0 : toCol.getLevel();

      int fromColCount = countVisibleTrueColumns(tcGroup),
          toColCount = countVisibleTrueColumns(toCol);

      // we are moving the only visible column further in the group;
      if (fromColCount == 1) {
        boolean group = false;

        if (leftDrag) {
          group = toCol == null ? true : isLastLeafOf(column, toCol);
        }
        else {
          group = toCol == null ? true : isFirstLeafOf(column, toCol);
        }

        return group && super.canMove(fromIndex, toIndex);
      }

      // A source nested deeper than the target would leave its group, and a source at the same
      // level must stay in the same group.
      if (level > toLevel) {
        canMove = false;
      }
      else if (level == toLevel) {
        canMove = tcGroup == toCol;
      }
      else {
        // The source is shallower. The target's ancestors are climbed until the level just below
        // the source's group is reached. That ancestor must be a child of the source's group, and
        // the target must sit at its edge.
        while (tcGroup.getLevel() < (toCol.getLevel() - 1)) {
          toCol = toCol.getParent();
        }
        if (toCol.getParent() != tcGroup)
          return false;
        if (leftDrag) {
          canMove = isLastLeafOf(column, toCol);
        }
        else {
          canMove = isFirstLeafOf(column, toCol);
        }
      }
    }
    // Group rules only narrow the decision; the superclass check still applies.
    return canMove && super.canMove(fromIndex, toIndex);
  }

  public void columnAdded(TableColumnModelEvent e) {

    super.columnAdded(e);
  }

  public void columnMoved(TableColumnModelEvent e) {

    super.columnMoved(e);
  }

  /**
   * Every leaf in the group tree that is no longer in the column model is detached from its parent
   * group. Example: leaves {A, B, C} are grouped and the model now holds A and C, so B is removed
   * from its group.
   */
  public void columnRemoved(TableColumnModelEvent e) {
    super.columnRemoved(e);

    Set set = new HashSet();
    Enumeration en = groupTableColumnModel.getRootGroupColumn().
                     getTrueTableColumns();
    while (en.hasMoreElements())
      set.add((TableColumn) en.nextElement());
    for (int i = 0; i < columnModel.getColumnCount(); i++) {
      set.remove(columnModel.getColumn(i));
    }
    TableColumn col;
    for (Iterator iter = set.iterator(); iter.hasNext(); ) {
      col = (TableColumn) iter.next();
      GroupTableColumn group = getGroupColumn(col);

      groupTableColumnModel.removeColumnFromParent(col);
    }
  }

  public void columnWillBeMoved(TableColumnModelEvent e) throws
      ColumnModelVetoException {
    // The superclass may veto by throwing, in which case the group tree is left untouched.
    super.columnWillBeMoved(e);
    int fromIndex = e.getFromIndex(), toIndex = e.getToIndex();
    if (fromIndex == toIndex) {
      return;
    }
    // Mirrors the accepted view move inside the group tree so that the child order follows the
    // table.
    moveGroupedColumn(fromIndex, toIndex);
  }

  protected GroupTableColumnModel createDefaultGroupColumnModel() {
    return new DefaultGroupTableColumnModel();
  }

  /**
   * The level argument is ignored. Every call asks the current factory for a new renderer.
   */
  protected TableCellRenderer createDefaultGroupRenderer(int n) {
    return factory.createRenderer();
  }

  /**
   * Reorders the source column inside its own group. The target is either a sibling leaf, or it is
   * reached through the child subgroup of the source's group that contains it. Example: leaf A in
   * group G and a target leaf inside subgroup S of G gives tcg.moveColumn(indexOf(A), indexOf(S)).
   * If no such child exists, or either column is ungrouped, nothing moves.
   */
  private void moveGroupedColumn(int fromIndex, int toIndex) {
    TableColumn col = columnModel.getColumn(fromIndex);
    TableColumn toColumn = columnModel.getColumn(toIndex);
    GroupTableColumn tcg = getGroupColumn(col);
    GroupTableColumn toCol = getGroupColumn(toColumn);
    if (tcg == null || toCol == null) {
      return;
    }
    int colIndex = tcg.indexOfColumn(col);

    int toIndexG;
    if (tcg != toCol) {
      // find the child of tcg that contains the target column
      GroupTableColumn tGroup = toCol, pGroup = null;
      // Walks up from the target's group and stops at the node whose parent is the source group.
      // If the root is passed without a match, tGroup ends as null.
      while (tGroup != null) {
        pGroup = tGroup.getParent();
        if (pGroup == tcg) {
          break;
        }
        tGroup = pGroup;
      }
      if (tGroup == null)
        return;
      toIndexG = tcg.indexOfColumn(tGroup);
    }
    else
      toIndexG = tcg.indexOfColumn(toColumn);

    tcg.moveColumn(colIndex, toIndexG);
  }

  public boolean getAllowGroupColumnReordering() {
    return allowGroupColumnReordering;
  }

  public boolean getAllowGroupReordering() {
    return allowGroupReordering;
  }

  //returns number of actually visible columns under the whole group structure
  private int countVisibleTrueColumns(GroupTableColumn tcGroup) {
    if (tcGroup == null)
      return 1;
    while (tcGroup.getParent() != groupTableColumnModel.getRootGroupColumn()) {
      tcGroup = tcGroup.getParent();
    }
    Enumeration en = tcGroup.getTrueTableColumns();
    int count = 0;
    while (en.hasMoreElements()) {
      TableColumn col = (TableColumn) en.nextElement();
      if (table.convertColumnIndexToView(col.getModelIndex()) >= 0) {
        count++;
      }
    }
    return count;
  }

  public TableCellRenderer getDefaultGroupRenderer(int level) {
    return rendererCache.getOrCreateRenderer(level);
  }

  public TableCellRendererFactory getFactory() {
    return factory;
  }

  public GroupTableColumn getGroupColumn(TableColumn column) {
    return groupTableColumnModel.getGroupColumn(column);
  }

  public GroupTableColumnModel getGroupColumnModel() {
    return groupTableColumnModel;
  }

  /**
   * A component's position among the header pane's children is its level: 0 is the top group and
   * the last index is the leaf renderer. It returns -1 when the component is not inside a
   * GroupHeaderPane.
   */
  public int getGroupLevel(Component component) {
    if (component == null)
      throw new NullPointerException("component cannot be null");
    Container cont = component.getParent();
    if (cont instanceof GroupHeaderPane) {
      GroupHeaderPane pane = (GroupHeaderPane) cont;
      for (int i = 0; i < pane.getComponentCount(); i++) {
        Component callerComponent = pane.getComponent(i);
        if (callerComponent == component) {
          return i;
        }

      }
    }
    return -1;
  }

  /**
   * Recurses upward, with level counting the steps taken. The array is sized once a top-level
   * group (or the root itself) is reached, and each frame fills slot length minus level on the way
   * back. Example: leaf group C under B under top-level A. The calls run with level 1, 2 and 3,
   * creating an array of 3, and fill [A, B, C]. The root is not included unless it was passed in.
   */
  protected GroupTableColumn[] getPathToRoot(GroupTableColumn aColumn,
                                             int level) {
    level++;
    GroupTableColumn[] retValue;
    if (aColumn == groupTableColumnModel.getRootGroupColumn()) {
      retValue = new GroupTableColumn[level];
    }
    else if (aColumn.getParent() == groupTableColumnModel.getRootGroupColumn()) {
      retValue = new GroupTableColumn[level];
    }
    else {
      retValue = getPathToRoot(aColumn.getParent(), level);
    }
    retValue[retValue.length - level] = aColumn;
    return (retValue);
  }

  public GroupTableColumn[] getPathToRoot(TableColumn column) {
    GroupTableColumn groupColumn = getGroupColumn(column);
    // It returns null for a column that belongs to no group; callers use this to tell ungrouped
    // columns apart.
    return groupColumn == null ? null : getPathToRoot(groupColumn, 0);
  }

  protected int getPreferredHeight(Component component, TableColumn column,
                                   int level, int column_index) {
    // The column, level and index arguments are not used here; only the component's preferred
    // height counts.
    return component.getPreferredSize().height;
  }

  public boolean getResizingAllowed() {
    // A resize refused by handleEvent wins over the superclass setting until the next mouse event
    // resets the flag.
    return resizingAllowed ? super.getResizingAllowed() : resizingAllowed;
  }

  /**
   * The y coordinate is mapped to a header row using the heights that GroupHeaderPane.setBounds
   * stored in each group. Example: group heights 20 and 18 with y = 25 return the second group,
   * while y = 40 falls past both and returns the leaf column.
   */
  public TableColumn groupColumnAtPoint(Point point) {
    int column = columnAtPoint(point);
    if (column < 0) {
      return null;
    }
    TableColumn tc = columnModel.getColumn(column);
    GroupTableColumn[] groupColumns = getPathToRoot(tc);
    if (groupColumns == null) {
      return tc;
    }
    int height = 0;
    for (int i = 0; i < groupColumns.length; i++) {
      GroupTableColumn groupColumn = groupColumns[i];
      height += groupColumn.getHeight();
      if (point.y < height) {
        return groupColumn;
      }
    }
    return tc;
  }

  public void groupColumnsInserted(GroupTableColumnModelEvent e) {
    GroupTableColumn col = e.getGroupColumn();
    refreshGroupColumn(col);
    // refreshGroupColumn wraps the renderers of the newly grouped leaves, and the header is then
    // resized and repainted.
    resizeAndRepaint();
  }

  /**
   * For each leaf under col that belongs to a group, the header renderer is wrapped. When
   * adjustMargins is set, the column margin is first pushed up through every ancestor until one
   * with no parent is reached.
   */
  private void refreshGroupColumn(GroupTableColumn col) {
    GroupTableColumn gc;
    Enumeration en = col.getTrueTableColumns();

    while (en.hasMoreElements()) {
      TableColumn c = (TableColumn) en.nextElement();
      gc = getGroupColumn(c);

      if (gc != null) {
        if (adjustMargins) {
          gc.setColumnMargin(getColumnModel().getColumnMargin());
          while (gc.getParent() != null) {
            gc = gc.getParent();
            gc.setColumnMargin(getColumnModel().getColumnMargin());
          }
        }

        wrapHeaderRenderer(c);

      }
    }
  }

  public void groupColumnsRemoved(GroupTableColumnModelEvent e) {
    TableColumn[] toRemove = e.getChildren();
    // unwrapGroupRenderer keeps the wrapper on any leaf that still belongs to a group, so only
    // leaves left ungrouped are unwrapped.
    if (toRemove != null)
      for (int i = 0; i < toRemove.length; i++)
        unwrapColumnRenderers(toRemove[i]);
    resizeAndRepaint();

  }

  private void unwrapColumnRenderers(TableColumn tc) {
    if (tc instanceof GroupTableColumn) {
      Enumeration leaves = ( (GroupTableColumn) tc).getTrueTableColumns();
      while (leaves.hasMoreElements()) {
        unwrapGroupRenderer( (TableColumn) leaves.nextElement());
      }
    }
    else
      unwrapGroupRenderer(tc);
  }

  /**
   * A group yields its getLevel() minus 1. A grouped leaf yields the length of its path, so a leaf
   * under two groups gives 2. A point with no column, or over an ungrouped column, yields -1.
   */
  public int groupLevelAtPoint(Point point) {
    TableColumn aColumn = groupColumnAtPoint(point);
    if (aColumn == null) {
      return -1;
    }
    if (aColumn instanceof GroupTableColumn) {
      return ( (GroupTableColumn) aColumn).getLevel() - 1;
    }
    GroupTableColumn[] path = getPathToRoot(aColumn);
    return path == null ? -1 : path.length;
  }

  /**
   * Tracks pointer position so that resizing over a group row is only possible at a border that is
   * also a group edge. It always returns false.
   */
  protected boolean handleEvent(MouseEvent e, Component comp) {
    Point point = e.getPoint();
    TableColumn aColumn = groupColumnAtPoint(point);
    // Cleared only by a MOUSE_MOVED over a group border that is not a group edge, so each event
    // starts from allowed.
    resizingAllowed = true; //reset from previous state
    if (e.getID() == MouseEvent.MOUSE_PRESSED ||
        e.getID() == MouseEvent.MOUSE_DRAGGED ||
        e.getID() == MouseEvent.MOUSE_EXITED) {
      resizeCursorActive = true;
    }
    if (aColumn instanceof GroupTableColumn) { //is it a group?
      // Pressing on a group row without the resize cursor marks the gesture as not a resize, and
      // setResizingColumn will ignore it.
      if (e.getID() == MouseEvent.MOUSE_PRESSED) {
        if (getCursor().getType() != Cursor.E_RESIZE_CURSOR)
          resizeCursorActive = false; //this is not resizing
        else
          resizeCursorActive = true;
      }
      else if (e.getID() == MouseEvent.MOUSE_MOVED) {
        boolean cancelResize = false;
        GroupTableColumn group = (GroupTableColumn) aColumn;
        int pressCol = columnAtPoint(point);
        // The probe sits 3 pixels left of the pointer. If it is still the same column, a second
        // probe 3 pixels right of the pointer is checked for a border on the right. Otherwise the
        // border lies on the left and the pressed column is the right-hand one.
        point.translate( -3, 0); //basePoint 3pixels left
        int col1 = columnAtPoint(point);
        boolean leftColumnOk = true, rightColumnOk = true;
        boolean forceFinalDecision = true;
        if (col1 != -1) {
          if (col1 == pressCol) { //potentially resizing at the right edge
            point.translate(6, 0);
            int col2 = columnAtPoint(point);
            if (col2 != -1 && col2 != pressCol) {
              // The column left of the border must be the last leaf of the hovered group, and the
              // column right of it must be the first leaf of the group above it.
              leftColumnOk = isLastLeafOf(pressCol, group);
              TableColumn gc = groupColumnAtPoint(point);
              if (gc instanceof GroupTableColumn) {
                rightColumnOk = isFirstLeafOf(col2, (GroupTableColumn) gc);
              }

            }
            else {
              // No border within 3 pixels on either side, so resizing stays allowed.
              forceFinalDecision = false;
            }
          }
          else { //pressed column is the right one
            rightColumnOk = isFirstLeafOf(pressCol, group);
            TableColumn gc = groupColumnAtPoint(point);
            if (gc instanceof GroupTableColumn) {
              // groupColumnAtPoint is evaluated at the point shifted 3 pixels left, which gives
              // the group above the column on the left of the border.
              leftColumnOk = isLastLeafOf(col1,
                  (GroupTableColumn) gc);
            }
          }
        }
        if (forceFinalDecision) {
          cancelResize = !(leftColumnOk && rightColumnOk);
        }
        if (cancelResize) {
          // post a synthetic move event beside the pointer
          if (getCursor().getType() == Cursor.E_RESIZE_CURSOR)
            postClickDispatch(e);
        }
        resizingAllowed = !cancelResize; //this flag is now in getResizingAllowed()
      }
    }
    return false;
  }

  boolean isFirstLeafOf(int colIndex, GroupTableColumn toCol) {
    return isFirstLeafOf(columnModel.getColumn(colIndex), toCol);
  }

  /**
   * Follows the first child downward through nested groups until it reaches a non-group, then
   * compares that leaf with column by identity.
   */
  boolean isFirstLeafOf(TableColumn column, GroupTableColumn toCol) {
    TableColumn ttcz = null;
    GroupTableColumn iterator = toCol;
    do {
      ttcz = iterator.getTableColumnAt(0);
      if (!(ttcz instanceof GroupTableColumn)) {
        break;
      }
      iterator = (GroupTableColumn) ttcz;
    } while (true);
    return ttcz == column;
  }

  boolean isLastLeafOf(int colindex, GroupTableColumn toCol) {
    return isLastLeafOf(columnModel.getColumn(colindex), toCol);
  }

  /**
   * Follows the last child downward in the same way. A group with no children anywhere along the
   * way counts as a match and returns true.
   */
  boolean isLastLeafOf(TableColumn col, GroupTableColumn toCol) {
    TableColumn ttcz = null;
    GroupTableColumn iterator = toCol;
    int count;
    do {
      count = iterator.getTableColumnCount();
      if (count == 0) {
        return true;
      }
      ttcz = iterator.getTableColumnAt(count - 1);
      if (!(ttcz instanceof GroupTableColumn)) {
        break;
      }
      iterator = (GroupTableColumn) ttcz;
    } while (true);
    return ttcz == col;
  }

  private boolean isGroupedIndex(int index) {
    TableColumn col = columnModel.getColumn(index);
    return isInGroup(col);
  }

  private boolean isInGroup(TableColumn column) {
    return getGroupColumn(column) != null;
  }

  public boolean isReorderingAllowed(int column) {
    boolean superResult = super.isReorderingAllowed(column);
    // With group reordering off, a column that belongs to any group cannot be dragged.
    return allowGroupReordering ? superResult : (superResult &&
        !isGroupedIndex(column));
  }

  /**
   * Dragging is refused on a group heading row and allowed anywhere else; the superclass is not
   * consulted here.
   */
  public boolean isReorderingAllowed(Point point) {
    TableColumn column = groupColumnAtPoint(point);
    if (column != null && column instanceof GroupTableColumn) {
      return false;
    }
    return true;
  }

  protected Component prepareRenderer(TableCellRenderer rendr, Object value,
                                      GroupTableColumn groupColumn, int level,
                                      int column) {
    // The group level is passed in the row argument, so group renderers receive their level as the
    // row.
    return rendr.getTableCellRendererComponent(table, value, false, false,
                                               level, column);
  }

  public void removeGroupColumn(GroupTableColumn groupColumn) {
    groupTableColumnModel.removeColumnFromParent(groupColumn);
  }

  /**
   * Does nothing while the column is still grouped. If the header renderer is the
   * GroupRendererWrapper itself, the inner renderer is restored. Otherwise a chain of
   * TableCellRendererWrappers is walked and the first GroupRendererWrapper found is spliced out of
   * it.
   */
  private void unwrapGroupRenderer(TableColumn column) {
    if (isInGroup(column))
      return;
    TableCellRenderer rend = column.getHeaderRenderer();
    if (rend instanceof GroupRendererWrapper) {
      GroupRendererWrapper wrapper = (GroupRendererWrapper) rend;
      column.setHeaderRenderer(wrapper.getRenderer());
      return;
    }
    while (rend instanceof TableCellRendererWrapper) {
      TableCellRendererWrapper wrapper = (TableCellRendererWrapper) rend;
      if (wrapper.getRenderer() instanceof GroupRendererWrapper) {
        wrapper.setRenderer( ( (TableCellRendererWrapper) wrapper.getRenderer()).
                            getRenderer());

        return;
      }
      rend = wrapper.getRenderer();

    }
  }

  public void setAllowGroupColumnReordering(boolean reordering) {
    allowGroupColumnReordering = reordering;
  }

  public void setAllowGroupReordering(boolean flag) {
    allowGroupReordering = flag;
  }

  public void setColumnModel(TableColumnModel aModel) {
    // A new column model invalidates the pane's components and the cached level renderers.
    if (aModel != columnModel && headerPane != null) {
      if (headerPane != null)
        headerPane.clean();
      if (rendererCache != null)
        rendererCache.clear();
    }
    super.setColumnModel(aModel);

  }

  public void setDefaultGroupRenderer(TableCellRenderer groupRenderer, int level) {
    // RendererCache grows as needed. Levels below the given one that do not exist yet are filled
    // with factory defaults.
    rendererCache.setRendererAt(groupRenderer, level);
  }

  public void setFactory(TableCellRendererFactory factory) {
    if (factory == this.factory)
      return;
    // A null factory falls back to the built-in default. Cached renderers are nulled so they are
    // rebuilt lazily from the new factory.
    if (factory == null)
      factory = defaultFactory;
    if (rendererCache != null)
      rendererCache.clear();
    this.factory = factory;

  }

  /**
   * Rejects null and does nothing for the model already installed. Each direct child of the root
   * is cast to GroupTableColumn, so a leaf directly under either root would throw
   * ClassCastException.
   */
  public void setGroupColumnModel(GroupTableColumnModel groupModel) {
    if (groupModel == null)
      throw new IllegalArgumentException("groupModel cannot be null");
    GroupTableColumnModel oldModel = groupTableColumnModel;
    if (oldModel != groupModel) {
      if (oldModel != null) {
        oldModel.removeGroupColumnModelListener(this);
      }
      groupModel.addGroupColumnModelListener(this);
      // The new model is assigned before the old groups are unwrapped. isInGroup then checks the
      // new model, so leaves that stay grouped keep their wrappers.
      groupTableColumnModel = groupModel;
      if (oldModel != null) {
        GroupTableColumn root = oldModel.getRootGroupColumn();
        for (int j = root.getTableColumnCount(); j-- > 0; ) {
          GroupTableColumn mCol = (GroupTableColumn) root.getTableColumnAt(j);
          unwrapColumnRenderers(mCol);
        }
      }

      GroupTableColumn root = groupModel.getRootGroupColumn();
      for (int j = root.getTableColumnCount(); j-- > 0; ) {
        GroupTableColumn mCol = (GroupTableColumn) root.getTableColumnAt(j);
        refreshGroupColumn(mCol);
      }
      firePropertyChange("groupColumnModel", oldModel, groupModel);
      resizeAndRepaint();
    }
  }

  /**
   * Only a renderer that is itself a GroupRendererWrapper is skipped. A wrapper nested inside
   * another wrapper is not detected here.
   */
  private void wrapHeaderRenderer(TableColumn col) {
    TableCellRenderer origRenderer = col.getHeaderRenderer();
    //to avoid a double-wrapping
    if (!(origRenderer instanceof GroupRendererWrapper)) {
      GroupRendererWrapper wrapper = new GroupRendererWrapper(origRenderer);
      col.setHeaderRenderer(wrapper);
    }
  }

  /**
   * A refused gesture swallows exactly one non-null request and re-arms the flag. A null request,
   * which ends resizing, always passes.
   */
  public void setResizingColumn(TableColumn aColumn) {
    if (aColumn == null || resizeCursorActive) {
      super.setResizingColumn(aColumn);
    }
    else resizeCursorActive = true;
  }

  public void setTable(JTable aTable) {
    super.setTable(aTable);
    // Once the table is detached, this header stops receiving vetoable move events from the column
    // model.
    if (aTable == null && columnModel != null &&
        columnModel instanceof VetoableTableColumnModel) {
      ( (VetoableTableColumnModel) columnModel).
          removeVetoableColumnModelListener(this);
    }
  }

  private void postClickDispatch(MouseEvent event) {
    // The event is posted 10 pixels right of the original with no modifiers and a click count of
    // 1. invokeLater dispatches it after the current event has finished.
    final MouseEvent mouseEvent = new MouseEvent(this, MouseEvent.MOUSE_MOVED,
                                                 System.currentTimeMillis(), 0,
                                                 event.getX() + 10,
                                                 event.getY(), 1, false);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        dispatchEvent(mouseEvent);
      }
    });
  }

  public void updateUI() {
    super.updateUI();
    // Refreshes the look and feel of each leaf header renderer, the shared pane and the cached
    // level renderers, which are not in the component tree. It needs a table attached.
    if (table != null) {
      for (int i = 0; i < columnModel.getColumnCount(); i++) {
        updateColumnHeaderTree(columnModel.getColumn(i), i);
      }
      SwingUtilities.updateComponentTreeUI(headerPane);
      rendererCache.update();
    }
    setCursor(Cursor.getDefaultCursor());

  }

  private void updateRendererTree(TableCellRenderer renderer) {
    if (renderer == null)
      return;
    try {
      // The renderer's component is requested with an empty value and row and column -1, purely to
      // reach its component tree. Exceptions are printed and swallowed so the update loop
      // continues.
      SwingUtilities.updateComponentTreeUI(renderer.
                                           getTableCellRendererComponent(table,
          "",
          false, false, -1, -1));
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void updateColumnHeaderTree(TableColumn column, int index) {
    TableCellRenderer headerRenderer = column.getHeaderRenderer();
    if (headerRenderer != null) {
      SwingUtilities.updateComponentTreeUI(headerRenderer.
                                           getTableCellRendererComponent(table,
          column.getHeaderValue(), false, false, -1, index));
    }
  }

  /** reorders the group tree so that its children follow the view order
   *  of the table columns
   */
  void reorderRootGroup() {
    reorderColumnsToView(groupTableColumnModel.getRootGroupColumn());
  }

  /**
   * Children are put back into the order the table shows them. Each child stands for its view
   * position: a leaf directly, a group through its first leaf after that group has been reordered
   * recursively, and an empty group as -1. The children are rebuilt only when these positions are
   * not strictly increasing. Example: positions [2, 5, 7] are left alone, while [5, 2] are
   * rebuilt.
   */
  void reorderColumnsToView(GroupTableColumn gCol) {
    int cc = gCol.getTableColumnCount();
    if (cc > 1) {
      TableColumn[] cols = new TableColumn[cc];
      for (int i = 0; i < cc; i++) {
        TableColumn col = gCol.getTableColumnAt(i);
        if (col instanceof GroupTableColumn) {
          GroupTableColumn gr = (GroupTableColumn) col;
          reorderColumnsToView(gr);
          if (gr.getTrueTableColumnsArray().size() > 0)
            col = ( (TableColumn) gr.getTrueTableColumnsArray().get(0));
          else
            col = null;
        }
        cols[i] = col;
      }
      int[] vIndices = new int[cols.length];

      for (int i = 0; i < cols.length; i++) {
        TableColumn theCol = cols[i];
        vIndices[i] = theCol == null ? -1 :
            table.convertColumnIndexToView(theCol.getModelIndex());
      }
      boolean ordered = true;
      int index = -10;
      for (int i = 0; i < vIndices.length; i++) {
        if (vIndices[i] <= index) {
          ordered = false;
          break;
        }
        index = vIndices[i];
      }
      if (!ordered) {
        // Each entry of getSortedOrder is used as a position into gCol's current children, and
        // negative entries are skipped. The group is then cleared and refilled in that order.
        IndexList list = IndexList.of(vIndices
                                          );
        int[] indices = list.getSortedOrder();

        List nodes = new ArrayList();
        for (int i = 0; i < indices.length; i++) {
          if (indices[i] >= 0) {
            TableColumn tCol = gCol.getTableColumnAt(indices[i]);
            nodes.add(tCol);
          }
        }
        gCol.clear();
        for (int i = 0; i < nodes.size(); i++) {
          gCol.addColumn( (TableColumn) nodes.get(i));
        }
      }
    }

  }

  //***********stateCode
  private void applyGroupState(String state) {
    //parsing errors are thrown as a RuntimeException carrying the state string
    GroupTableColumn root = new GroupTableColumn(null);
    for (int i = 0; i < state.length(); ) {
      i = parseGroupState(state, i, root);
    }
    TableAssistant adv = null;
    if (table instanceof AdvancedJTable)
      adv = ( (AdvancedJTable) table).getTableAssistant();

    //selected indices are deselected manually and the table state is applied at the end
    IndexList saveList = null;
    if (adv != null)
      saveList = adv.getSelectedIndices();

    DefaultGroupTableColumnModel gcm = new DefaultGroupTableColumnModel(root);
    setGroupColumnModel(gcm);
    reorderRootGroup();

    if (adv != null && saveList != null) {
      for (int i = 0; i < saveList.size(); i++) {
        adv.deselect(saveList.get(i));
      }
      adv.setTableState(adv.getTableState());
    }

  }

  /**
   * Reads the format written by appendGroupState. A group is written as [length:title]:[children],
   * and a leaf as its model index. The length prefix lets a title contain commas or brackets.
   * Example: "[3:Abc]:[0,[1:X]:[1,2]]" builds group Abc holding column 0 and subgroup X, which
   * holds columns 1 and 2.
   */
  private int parseGroupState(String state, int index, GroupTableColumn root) {
    int stateEnd = state.length();
    try {
      while (index < stateEnd) {
        char ch = state.charAt(index);
        if (ch == '[') {
          int colon = state.indexOf(':', index);
          int strlen = NumberParser.parseStringToInt(state.substring(index + 1,
              colon));
          if (strlen == -1)
            throw new RuntimeException(state +
                                       ".You have an error in your group state at position " +
                                       index + ".");
          // The title is cut by its declared length. The three characters after it, "]:[", are
          // skipped by position and are not checked.
          String title = state.substring(colon + 1, colon + strlen + 1);
          GroupTableColumn group = new GroupTableColumn(title);
          root.addColumn(group);
          index = colon + strlen + 1;
          state.charAt(index++); //get over ]
          state.charAt(index++); //get over :
          state.charAt(index++); //get over [

          for (; index < stateEnd; ) {
            char charr = state.charAt(index);
            if (charr == '[') {
              // A nested group is parsed recursively and returns the index just past its closing
              // bracket.
              index = parseGroupState(state, index, group);
              continue;
            }
            //end bracket of this group
            if (charr == ']') {
              index++;
              return index;
            }
            if (charr == ',') {
              index++;
              continue; //skip
            }
            // The number ends at the next comma or at the next ']', whichever comes first. When it
            // ends at ']', the index stays on the bracket so that the next pass closes the group.
            int nColon = state.indexOf(',', index);
            int nBracket = state.indexOf(']', index);
            boolean inGroup = true;
            if (nColon != -1 && nColon < nBracket)
              inGroup = false;

            int end = nColon == -1 ? nBracket : nColon;
            end = Math.min(end, nBracket);
            int mIndex = NumberParser.parseStringToInt(state.substring(index, end));
            //mIndex is the model column index
            if (mIndex == -1)
              throw new RuntimeException(state +
                                         ".You have an error in your group state at position " +
                                         index + ".");
            // A model index that is not in view is looked up through the table assistant. A column
            // that cannot be found is silently left out of the group.
            int vIndex = table.convertColumnIndexToView(mIndex);
            TableColumn col = null;
            if (vIndex == -1) { //ask the assistant for a hidden column
              if (table instanceof AdvancedJTable) {
                AdvancedJTable adv = (AdvancedJTable) table;
                col = adv.getTableAssistant().getColumn(mIndex);
              }
            }
            else {
              col = table.getColumnModel().getColumn(vIndex);
            }
            //if null - column not present in the current model
            if (col != null) {
              group.addColumn(col);
            }

            if (inGroup) {
              index = end;
              continue;
            }
            index = end + 1;
          } //end of level's while loop

        }
        else if (ch == ']') {
          index++;
          continue;
        }
        else if (ch == ',') {
          index++;
          continue; //skip
        }
        else {
          throw new RuntimeException(state +
                                     ".You have an error in your group state at position " +
                                     index + ".");
        }
      } //end of group state while;
    }
    catch (Exception ex) {
      // Every failure, including an index past the end of the string, is rethrown with this call's
      // index. An error in a nested group therefore reports the position held by the outermost
      // call.
      throw new RuntimeException(state +
                                 ".You have an error in your group state at position " +
                                 index + ".");
    }
    return index;
  }

  // writes groups as [length:title]:[children] and leaf columns as model indices
  private void appendGroupState(GroupTableColumn group, StringBuffer buffer) {
    int cc = groupTableColumnModel.getChildColumnCount(group);
    for (int i = 0; i < cc; i++) {
      GroupTableColumn subGroup = null;
      TableColumn ch = groupTableColumnModel.getChildColumn(group, i);
      if (ch instanceof GroupTableColumn) {
        subGroup = (GroupTableColumn) ch;
        if (i != 0) buffer.append(",");
        Object headerValue = subGroup.getHeaderValue();
        if (headerValue == null)
          headerValue = "";
        String title = headerValue.toString();
        buffer.append("[" + title.length() + ":" + title + "]:");
        buffer.append("[");
        appendGroupState(subGroup, buffer);
        buffer.append("]");
      }
      else {
        if (i != 0)
          buffer.append(",");
        buffer.append(ch.getModelIndex());
      }
    }

  }

  /**
   * Only the children of the root are written; the root has no entry of its own.
   */
  public String getGroupColumnState() {
    GroupTableColumn root = groupTableColumnModel.getRootGroupColumn();
    StringBuffer buffer = new StringBuffer();
    appendGroupState(root, buffer);
    return buffer.toString();
  }

  public void setGroupColumnState(String state) {
    applyGroupState(state);
    applyGroupState(state);
  }

  /**
   * configureForColumn fills these fields, and setBounds, getPreferredSize and getToolTipText read
   * them. The children are the group components from the top level down, followed by the leaf
   * renderer component when every group on the path shows its children.
   */
  private class GroupHeaderPane extends WrapperCellRendererPane {
    GroupTableColumn[] groupPath;
    TableColumn lastColumn;
    int column;
    Component comp;

    protected GroupHeaderPane() {
    }

    public void paint(Graphics g) {
      if (extraClipEnabled) {
        boolean dragging = false;
        dragging = getDraggedColumn() == null;
        if (dragging || true) {
          Rectangle clip = g.getClipBounds();
          clip.width++;
          g.setClip(clip);
        }
      }
      super.paint(g);
    }

    /**
     * A tooltip requested over a group row is taken from the last component instead, at y 0 and
     * the same x relative to that component.
     */
    public String getToolTipText(MouseEvent e) {
      String retVal = null;
      Component c = this.getComponentAt(e.getPoint());
      if (c == null)
        return null;
      boolean isGroupPass = true;
      int x = e.getX() - c.getX();
      int y = e.getY() - c.getY();
      int level = getGroupLevel(c);
      int lastIndex = getComponentCount() - 1;
      if (level < lastIndex && isGroupPass) { //group levels show the leaf's tooltip
        c = this.getComponent(lastIndex);
        y = 0;
        x = e.getX() - c.getX();
      }
      if (c != null) {
        if (c instanceof JComponent) {
          JComponent jc = (JComponent) c;
          return
              jc.getToolTipText(new MouseEvent(jc, e.getID(),
                                               e.getWhen(), e.getModifiers(), x,
                                               y, e.getClickCount(),
                                               e.isPopupTrigger()));

        }
        else if (c instanceof WrapperCellRendererPane) {
          WrapperCellRendererPane wc = (WrapperCellRendererPane) c;
          return
              wc.getToolTipText(new MouseEvent(wc, e.getID(),
                                               e.getWhen(), e.getModifiers(), x,
                                               y, e.getClickCount(),
                                               e.isPopupTrigger()));
        }
      }
      return retVal;
    }

    /**
     * Each group component is placed at a negative x so that it spans its whole group while the
     * pane covers only this leaf's cell. The offset is minus the sum of getWidth(i), where i is
     * the position of the next path element in each group from this level down. Example: path [A,
     * B] with values 100 and 40 places A at x = -140 and B at x = -40.
     */
    public void setBounds(int x, int y, int width, int height) {
      super.setBounds(x, y, width, height);
      if (width == 0 && height == 0) {
        for (int j = 0; j < this.getComponentCount(); j++)
          getComponent(j).setBounds(x, y, width, height);
        return;
      }

      int initialCol = 0;
      int levelHeight = 0;
      int levelWidth = 0;
      int lastWidth = 0;
      int lastTop = 0;
      int column_index;
      boolean checkRest = true;
      int l = 0;
      // lay out one component per group level, then the leaf below them
      for (column_index = 0; column_index < groupPath.length; column_index++) {
        GroupTableColumn aColumn = groupPath[column_index];
        levelWidth = -aColumn.
                     getWidth(aColumn.indexOfColumn(column_index + 1 ==
            groupPath.length
            ? lastColumn : groupPath[column_index + 1]));
        for (l = column_index + 1; l < groupPath.length; l++) {
          GroupTableColumn aCol = groupPath[l];
          levelWidth -= aCol.getWidth(aCol.indexOfColumn(l + 1 ==
              groupPath.length
              ? lastColumn : groupPath[l + 1]));
        }
        int groupWidth = aColumn.getWidth();
        Component comp = getComponent(column_index);
        levelHeight = getPreferredHeight(comp, aColumn, column_index, column);
        // The height stored here is what groupColumnAtPoint adds up for hit testing.
        aColumn.setHeight(levelHeight);
        comp.setBounds(levelWidth, initialCol, groupWidth, levelHeight);
        lastWidth = groupWidth;
        lastTop = initialCol;
        initialCol += levelHeight;
        if (!aColumn.getShowChildren()) {
          checkRest = false;
          break;
        }
      }
      // If every group shows its children, the index equals the path length and the leaf fills the
      // rest of the pane. Otherwise the loop broke on the collapsed group, which is stretched down
      // to the bottom.
      Component comp = getComponent(column_index);
      if (checkRest) {
        comp.setBounds(0, initialCol, width, height - initialCol);
      }
      else {
        comp.setBounds(levelWidth, lastTop, lastWidth,
                       height - lastTop);
      }
    }

    public Component getMainComponent() {
      return comp;
    }

    /**
     * The height is the sum of every level plus the leaf. The width counts only groups with
     * exactly one child and the last component. With no components, nComps is -1 and the size is 0
     * by 0.
     */
    public Dimension getPreferredSize() {
      int width = 0, height = 0;
      int column_width = 0, column_height = 0;
      int nComps = getComponentCount() - 1;

      for (int i = 0; i < nComps; i++) {
        Component component = getComponent(i);
        GroupTableColumn groupColumn = groupPath[i];
        column_height = getPreferredHeight(component, groupColumn, i, column);
        column_width = 0;
        height += column_height;
        if (groupColumn.getTableColumnCount() == 1) {
          column_width = component.getPreferredSize().width;
          width = Math.max(width, column_width);
        }
      }
      if (nComps >= 0) {
        try {

          Component component = getComponent(nComps);
          width = Math.max(width, component.getPreferredSize().width);
          column_height = getPreferredHeight(component, lastColumn, nComps,
                                             column);
          height += column_height;
        }
        catch (Exception ex) {
          height += column_height;
        }
      }

      return new Dimension(width, height);
    }

    private void clean() {
      groupPath = null;
      lastColumn = null;
      comp = null;
      removeAll();
    }

    /**
     * Called through GroupRendererWrapper for the column at tableColumnModelIndex in the table's
     * column model. That column must belong to a group, because groupPath is dereferenced. The
     * pane itself is returned as the cell component.
     */
    public Component configureForColumn(JTable table, Object value,
                                        boolean selected, boolean focused,
                                        int column_index,
                                        int tableColumnModelIndex,
                                        TableCellRenderer paneRenderer) {
      removeAll();
      lastColumn = table.getColumnModel().getColumn(tableColumnModelIndex);
      groupPath = GroupTableHeader.this.getPathToRoot(lastColumn);
      column = tableColumnModelIndex;

      boolean areThereLeaves = true;
      for (int i = 0; i < groupPath.length; i++) {
        if (!groupPath[i].getShowChildren()) {
          areThereLeaves = false;
          break;
        }
      }
      for (column_index = 0; column_index < groupPath.length; column_index++) {
        GroupTableColumn aColumn = groupPath[column_index];
        TableCellRenderer rend = aColumn.getHeaderRenderer();
        if (rend == null)
          rend = GroupTableHeader.this.getDefaultGroupRenderer(column_index);
        comp = prepareRenderer(rend, aColumn.getHeaderValue(), aColumn,
                               column_index, tableColumnModelIndex);
        add(comp);
        // Components stop after the first group that hides its children, and in that case no leaf
        // component is added.
        if (!aColumn.getShowChildren()) {
          break;
        }
      }
      if (areThereLeaves) {
        if (paneRenderer == null)
          paneRenderer = FilterColors.createRenderer(GroupTableHeader.this);
        // column_index now equals the path length, so the leaf renderer receives the number of
        // groups as its row.
        comp = prepareRenderer(paneRenderer, value,
                               null, column_index, tableColumnModelIndex);
        add(comp);

      }
      return this;
    }

  } //End of GroupHeaderPane

  private class DefaultRendererFactory implements TableCellRendererFactory {

    private DefaultRendererFactory() {
    }

    public TableCellRenderer createRenderer() {
      TableCellRenderer rendr;
      // With the custom header style, the builder's header renderer is used. Otherwise it is the
      // header renderer of a newly constructed TableColumn.
      if (PlatformFlags.isCustomHeaderStyle()) {
        rendr = TableRendererBuilder.createHeaderRenderer(GroupTableHeader.this);
      }
      else {
        rendr = new TableColumn().getHeaderRenderer();
      }
      return rendr;
    }
  }

  private class GroupRendererWrapper implements TableCellRendererWrapper,
      Serializable {
    TableCellRenderer renderer;

    protected GroupRendererWrapper(TableCellRenderer renderer) {
      setRenderer(renderer);
    }

    public TableCellRenderer getRenderer() {
      return renderer;
    }

    public void setRenderer(TableCellRenderer newRenderer) {
      renderer = newRenderer;
    }

    public Component getTableCellRendererComponent(JTable jtable, Object obj,
                                                   boolean selected,
                                                   boolean focused, int row,
                                                   int column) {
      // The inner renderer becomes the leaf renderer of the shared pane, so the whole group stack
      // is returned as this column's header cell.
      return getHeaderPane(GroupTableHeader.this).configureForColumn(jtable, obj,
          selected, focused, row, column, renderer);
    }

    public int getPriority() {
      return getWrapperPriority(GroupTableHeader.this);
    }
  }

  private class RendererCache {
    TableCellRenderer[] renderers;

    RendererCache() {
      renderers = new TableCellRenderer[0];
    }

    /**
     * The array grows to level plus 1, and each new slot is filled with a fresh renderer. A slot
     * nulled by clear is also recreated on demand. Example: length 2 and level 4 give length 5
     * with slots 2, 3 and 4 created.
     */
    TableCellRenderer getOrCreateRenderer(int level) {
      TableCellRenderer[] newLevelRendr;
      if (level >= renderers.length) {
        newLevelRendr = new TableCellRenderer[level + 1];
        System.arraycopy(renderers, 0, newLevelRendr, 0, renderers.length);
        for (int i = renderers.length; i <= level; i++) {
          newLevelRendr[i] = createDefaultGroupRenderer(i);
        }
        renderers = newLevelRendr;
      }
      TableCellRenderer leveledRenderer = renderers[level];
      if (leveledRenderer == null) {
        leveledRenderer = createDefaultGroupRenderer(level);
        renderers[level] = leveledRenderer;
      }
      return leveledRenderer;
    }

    /**
     * Growing creates defaults only for the slots below level. Example: length 1 and level 3 give
     * slots 1 and 2 as defaults and slot 3 as aRenderer.
     */
    void setRendererAt(TableCellRenderer aRenderer, int level) {
      TableCellRenderer[] newLevelRenderers;
      if (level >= renderers.length) {
        newLevelRenderers = new TableCellRenderer[level + 1];
        System.arraycopy(renderers, 0, newLevelRenderers, 0, renderers.length);
        for (int i = renderers.length; i < level; i++) {
          newLevelRenderers[i] = createDefaultGroupRenderer(i);
        }
        renderers = newLevelRenderers;
      }
      renderers[level] = aRenderer;
    }

    void update() {
      for (int i = 0; i < renderers.length; i++) {
        updateRendererTree(renderers[i]);
      }
    }

    /**
     * Nulls the entries but keeps the array length; getOrCreateRenderer refills them on the next
     * request.
     */
    void clear() {
      if (renderers != null) {
        for (int i = 0; i < renderers.length; i++) {
          renderers[i] = null;
        }
      }
    }

  }

  /////////////////////////////////////////////////////////////////
  // Access methods

  static GroupHeaderPane getHeaderPane(GroupTableHeader header) {
    // These static accessors give the inner classes access to the header's private state and
    // helpers.
    return header.headerPane;
  }

  static int getWrapperPriority(GroupTableHeader header) {
    return header.wrapperPriority;
  }

  static boolean isExtraClipEnabled() {
    return extraClipEnabled;
  }

  static void updateRendererTreeOf(GroupTableHeader header,
                                   TableCellRenderer rendr) {
    header.updateRendererTree(rendr);
  }
}
