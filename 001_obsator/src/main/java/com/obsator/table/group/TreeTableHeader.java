/*
 * Turns a table header into a tree of collapsible column groups: a JTree held by a
 * TreeTableColumnModelAdapter describes the column hierarchy, and expanding a tree node replaces
 * that node's column with a group column holding the node's column plus its child columns, while
 * collapsing removes the group again. Tree expansion, tree model and adapter property events
 * arrive through the inner handler classes, which call nodeExpanded, nodeCollapsed or
 * columnsChanged and then repaint. Each column's header renderer is wrapped in a
 * HeaderRendererWrapper that routes painting to per-group-level renderers cached by
 * CachingHeaderControl, which also forwards mouse events to them. Optionally, expanded columns are
 * hidden by zeroing their width and restored from saved state on collapse.
 */
package com.obsator.table.group;

import com.obsator.defaults.FilterColors;
import com.obsator.filter.FilterTableHeader;
import com.obsator.renderers.TableCellRendererFactory;
import com.obsator.renderers.TableCellRendererWrapper;
import com.obsator.runtime.init.AppInitializer;
import com.obsator.table.AdvancedJTable;
import com.obsator.table.DefaultGroupTableColumnModel;
import com.obsator.table.GroupTableColumn;
import com.obsator.treetable.LevelNodeEnumeration;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.plaf.TreeUI;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Header whose column model must always be a TreeTableColumnModelAdapter; setColumnModel rejects
 * anything else.
 */
public class TreeTableHeader extends FilterTableHeader {
  /**
   * When true, expanding a node shrinks that node's own column to zero width and collapsing
   * restores it; changed through setHideColumnOnExpansion so existing columns are updated at once.
   */
  protected boolean hideColumnOnExpansion = false;
  /**
   * Cached result of the superclass preferred size, cleared by validate and revalidate so the next
   * getPreferredSize recomputes it.
   */
  protected Dimension prefSize = null;
  /**
   * When true, repaintHeader defers the resize and repaint with invokeLater instead of running
   * them inside the current call.
   */
  protected boolean delayed;
  /**
   * Expansion listener registered on the adapter's JTree; created lazily by ensureListeners and
   * moved to a new tree when the adapter reports a tree change.
   */
  protected transient TreeExpansionListener tel;
  protected Cursor defaultHeaderCursor;

  /**
   * findWrapper descends past outer wrappers on a column's renderer chain while their priority is
   * at most this value, and the HeaderRendererWrapper is inserted directly below the last of them;
   * HeaderRendererWrapper reports this same value as its own priority.
   */
  protected int wrapperPriority = 3;
  protected TreeTableHeaderRendererFactory treeHeaderFactory;
  /**
   * Owns the per-group-level tree renderers and their last rendered components; cleared whenever
   * the column model or the renderer factory changes.
   */
  protected TreeTableHeader.CachingHeaderControl headerControl;

  /**
   * Cursor recorded after mouse-moved events, compared against the default header cursor in
   * handleEvent.
   */
  private Cursor savedCursor;
  /**
   * Maps each column hidden by hideColumn to the ColumnState it had before being zeroed, so
   * restoreColumn can put back its widths and resizability.
   */
  private Map savedColumnStates = new HashMap();

  private transient TreeModelListener treeModelListener;
  private transient PropertyChangeListener propertyChangeListener;

  /**
   * Orders tree paths deepest first, breaking ties by hash code.
   */
  protected static final transient Comparator pathComparator = new TreeTableHeader.PathComparator();

  public TreeTableHeader() {
    this((TreeTableColumnModelAdapter)null);
  }

  public TreeTableHeader(TreeTableColumnModel columnModel) {
    this(new DefaultTreeTableColumnModelAdapter(columnModel));
  }

  /**
   * The renderer factory and headerControl must exist before columnsChanged and
   * updateControlRenderers run, because the wrapped renderers paint through headerControl and
   * updateControlRenderers reads its renderer cache; setColumnModel, which may run earlier,
   * tolerates headerControl still being null.
   */
  public TreeTableHeader(TreeTableColumnModelAdapter adapter) {
    super(adapter);

    AppInitializer.initialize();

    // Determine default header cursor:
    savedCursor = getCursor();
    setDefaultHeaderCursor(savedCursor);

    setTreeHeaderFactory(createDefaultTreeHeaderFactory());
    headerControl = new TreeTableHeader.CachingHeaderControl();
    setDelayed(false);

    columnsChanged();
    updateControlRenderers();
  }

  /**
   * Source and target indices are treated as JTree rows; a move is refused when the two rows have
   * different parent paths and either of them is expanded, so an expanded group cannot be moved
   * out of its set of siblings, and otherwise the superclass decision stands.
   */
  protected boolean canMove(int sourceIndex, int targetIndex) {
    boolean superResult = super.canMove(sourceIndex, targetIndex);

    if(!superResult) {
      return false;
    }
    else {
      JTree tree = getTree();
      TreePath sourcePath = tree.getPathForRow(sourceIndex);
      TreePath dstPath = tree.getPathForRow(targetIndex);

      if((sourcePath.getParentPath() != dstPath.getParentPath()) && (tree.isExpanded(sourceIndex) || tree.isExpanded(targetIndex))) {
        return false;
      }
      else {
        return true;
      }
    }
  }

  /**
   * Visits nodes level by level from level 0 up to, but not including, the root's depth. With show
   * true a zero-width column is restored, except that when saveState is false an expanded node's
   * column is left hidden; with show false every expanded node whose column still has width is
   * hidden, and the width check keeps hideColumn from overwriting a saved state with zeros.
   */
  private void updateColumnVisibility(boolean saveState, boolean show) {
    int minLevel = 0;
    TreeTableColumnModel model = getTreeTableColumnModel();
    int maxLevel = ((DefaultMutableTreeNode)model.getRoot()).getDepth();

    for(int level = minLevel; level < maxLevel; ++level) {
      LevelNodeEnumeration e = new LevelNodeEnumeration(model, model.getRoot(), level);

      while(e.hasMoreElements()) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.nextElement();
        TableColumn column = model.getColumn(node);
        column.getHeaderValue();
        TreePath path = new TreePath(node.getPath());
        boolean expanded = getTreeTableColumnModelAdapter().getTree().isExpanded(path);

        if(show) {
          if((!saveState && expanded) || (column.getWidth() != 0)) {
            continue;
          }
          //  show a column
          restoreColumn(column);
          continue;
        }

        if(expanded && (column.getWidth() != 0)) {
          //  hide a column
          hideColumn(column);
        }
      }
    }

  }

  /**
   * Only the root's direct children are visited: each gets its renderer wrapped and leaf flag set,
   * and an expanded non-leaf child is rebuilt through nodeExpanded, which recurses into expanded
   * descendants itself.
   */
  protected void columnsChanged() {
    JTree tree = getTree();
    TreeTableColumnModel model = getTreeTableColumnModel();
    Object root = model.getRoot();
    int childCount = model.getChildCount(root);
    TreePath pathToRoot = new TreePath(root);

    for(int index = 0; index < childCount; ++index) {
      Object child = model.getChild(root, index);
      TreePath path = pathToRoot.pathByAddingChild(child);
      TableColumn column = model.getColumn(child);
      boolean isLeaf = model.isLeaf(child);
      updateRenderer(column, isLeaf);

      if(!isLeaf && tree.isExpanded(path)) {
        nodeExpanded(path);
      }
    }

  }

  /**
   * Climbs from the row's tree path until it has at most groupLevel + 2 components, that is the
   * root plus groupLevel + 1 levels, and returns that ancestor's row. Example: groupLevel 0 and a
   * row whose path is root/A/B (count 3) climbs once to root/A (count 2) and returns A's row;
   * groupLevel -1 returns the row unchanged.
   */
  private int getAncestorRow(int groupLevel, int row) {
    if(groupLevel == -1) {
      return row;
    }
    else {
      JTree tree = getTree();
      TreePath path;

      for(path = tree.getPathForRow(row);
          path != null && path.getPathCount() > groupLevel + 2;
          path = path.getParentPath()) ;

      return tree.getRowForPath(path);
    }
  }

  protected TableColumnModel createDefaultColumnModel() {
    return new DefaultTreeTableColumnModelAdapter();
  }

  /**
   * Each call yields a new DefaultTreeTableHeaderRenderer; the renderer cache calls it once per
   * group level it fills.
   */
  protected TreeTableHeaderRendererFactory createDefaultTreeHeaderFactory() {
    return new TreeTableHeaderRendererFactory() {
      public TreeTableHeaderRenderer createTreeRenderer() {
        return new DefaultTreeTableHeaderRenderer();
      }
    };
  }

  /**
   * Each listener is created only once, so repeated setColumnModel calls register the same
   * instances and removal from the old adapter, tree model and tree matches by identity.
   */
  private void ensureListeners() {
    if(treeModelListener == null) {
      treeModelListener = new TreeTableHeader.TreeModelHandler();
    }

    if(tel == null) {
      tel = new TreeTableHeader.TreeExpansionHandler();
    }

    if(propertyChangeListener == null) {
      propertyChangeListener = new TreeTableHeader.PropertyChangeHandler();
    }

  }

  /**
   * In delayed mode the table is read through getTable() when the queued task runs, so the work
   * uses whatever table is attached at that moment.
   */
  private void repaintHeader() {
    if(delayed) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          resizeAndRepaint();
          if(getTable() != null) {
            getTable().repaint();
          }

        }
      });
    }
    else {
      resizeAndRepaint();
      if(table != null) {
        table.repaint();
      }
    }

  }

  /**
   * 503 is MouseEvent.MOUSE_MOVED; the cursor is read in a later event-queue task, so it reflects
   * any cursor change the superclass makes while processing this same event.
   */
  protected void doProcessMouseMotionEvent(MouseEvent e) {
    if(e.getID() == 503) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          savedCursor = getCursor();
        }
      });
    }

    super.doProcessMouseMotionEvent(e);
  }

  /**
   * Group columns in this header can never be reordered.
   */
  public boolean getAllowGroupColumnReordering() {
    return false;
  }

  public Cursor getDefaultHeaderCursor() {
    return defaultHeaderCursor;
  }

  public boolean getDelayed() {
    return delayed;
  }

  public boolean getHideColumnOnExpansion() {
    return hideColumnOnExpansion;
  }

  /**
   * Recomputed only after validate or revalidate has cleared the cache.
   */
  public Dimension getPreferredSize() {
    if(prefSize == null) {
      prefSize = super.getPreferredSize();
    }

    return prefSize;
  }

  public JTree getTree() {
    return getTreeTableColumnModelAdapter().getTree();
  }

  public TreeTableHeaderRendererFactory getTreeHeaderFactory() {
    return treeHeaderFactory;
  }

  public TreeTableColumnModel getTreeTableColumnModel() {
    return (getTreeTableColumnModelAdapter()).getTreeTableColumnModel();
  }

  public TreeTableColumnModelAdapter getTreeTableColumnModelAdapter() {
    return (TreeTableColumnModelAdapter)columnModel;
  }

  /**
   * Walks the wrapper chain from the outermost renderer. Returns an existing HeaderRendererWrapper
   * as soon as one is reached; otherwise returns the deepest wrapper of the leading run whose
   * priority is at most wrapperPriority, or null when the renderer is not a wrapper or the
   * outermost wrapper already exceeds it. Example with wrapperPriority 3: chain W2 -> W5 -> base
   * returns W2; chain W5 -> W2 -> base returns null.
   */
  private TableCellRendererWrapper findWrapper(TableCellRenderer renderer) {
    TableCellRendererWrapper wrapper = null;

    TableCellRendererWrapper currentWrapper;
    for(TableCellRenderer current = renderer;
        current instanceof TableCellRendererWrapper;
        current = currentWrapper.getRenderer()) {
      currentWrapper = (TableCellRendererWrapper)current;
      if(currentWrapper instanceof TreeTableHeader.HeaderRendererWrapper) {
        wrapper = currentWrapper;
        break;
      }

      if(currentWrapper.getPriority() > wrapperPriority) {
        break;
      }

      wrapper = currentWrapper;
    }

    return wrapper;
  }

  /**
   * The tree renderer under the mouse gets the event first; when it reports the event handled, the
   * superclass never sees it.
   */
  protected boolean handleEvent(MouseEvent event, Component renderer) {
    if(headerControl.handleMouse(event, renderer, this)) {
      return true;
    }
    if(isDefaultCursor(savedCursor)) {
      return super.handleEvent(event, renderer);
    }
    return super.handleEvent(event, renderer);
  }

  /**
   * Saves min, current and preferred widths plus resizability before zeroing them, so a later
   * restoreColumn can undo the hide.
   */
  private void hideColumn(TableColumn column) {

    TreeTableHeader.ColumnState state = new TreeTableHeader.ColumnState(column.getMinWidth(),
        column.getWidth(), column.getPreferredWidth(), column.getResizable());
    savedColumnStates.put(column, state);

    boolean resizable = false;
    int width = 0;
    column.setMinWidth(width);
    column.setWidth(width);
    column.setPreferredWidth(width);
    column.setResizable(resizable);
  }

  /**
   * Compares by identity against the configured default cursor, or against the platform default
   * when none is set.
   */
  private boolean isDefaultCursor(Cursor cursor) {
    return cursor == (defaultHeaderCursor == null ? Cursor.getDefaultCursor() : defaultHeaderCursor);
  }

  /**
   * Collapsing the root empties the root group column; the index is decremented after each removal
   * because the following children shift down one slot. For any other node, only a group whose
   * header value is the very same object as the node column's header value is undone, which
   * matches the group nodeExpanded builds; the group is removed and the node's column is put back
   * at the group's former index, but only when that group did not sit directly in the root group.
   */
  protected void nodeCollapsed(TreePath path) {
    Object node = path.getLastPathComponent();
    TreeTableColumnModel model = getTreeTableColumnModel();
    if(node == model.getRoot()) {
      GroupTableColumn root = groupTableColumnModel.getRootGroupColumn();

      for(int index = 0; index < groupTableColumnModel.getChildColumnCount(root); ++index) {
        TableColumn column = groupTableColumnModel.getChildColumn(root, index);
        groupTableColumnModel.removeColumnFromParent(column);
        --index;
      }

    }
    else {
      TableColumn childColumn = model.getColumn(node);

      GroupTableColumn groupColumn = getGroupColumn(childColumn);
      if(groupColumn == null) {
        return;
      }
      if(groupColumn.getHeaderValue() != childColumn.getHeaderValue()) {
        return;
      }

      GroupTableColumn parentGroup = groupColumn.getParent();
      int groupColumnIndex = parentGroup.indexOfColumn(groupColumn);
      groupTableColumnModel.removeColumnFromParent(groupColumn);

      if(parentGroup != groupTableColumnModel.getRootGroupColumn()) {
        groupTableColumnModel.insertColumnInto(childColumn, parentGroup, groupColumnIndex);
      }

      updateRenderer(childColumn, false);
    }
  }

  protected void nodeExpanded(TreePath path) {
    nodeExpanded(path, true);
  }

  /**
   * Non-root case: builds a group named by the node column's header value, containing the node's
   * own column first and then its child columns in model order. Example: node A with children A1
   * and A2 sitting at index 2 of group G becomes group [A, A1, A2] at index 2 of G; a node with no
   * enclosing group becomes a new top-level group. When recursive, expanded non-leaf children are
   * expanded the same way so nested groups reappear.
   */
  protected void nodeExpanded(TreePath path, boolean recursive) {
    Object node = path.getLastPathComponent();

    // Expanding the root creates no group; it only wraps and flags the renderers of the root's
    // children.
    if(node == getTreeTableColumnModel().getRoot()) {
      TreeTableColumnModel model = getTreeTableColumnModel();
      int childrenCount = getTreeTableColumnModel().getChildCount(node);

      for(int index = 0; index < childrenCount; ++index) {
        Object child = model.getChild(node, index);
        TableColumn column = model.getColumn(child);
        updateRenderer(column, model.isLeaf(child));
      }

    }
    else {
      TreeTableColumnModel model = getTreeTableColumnModel();
      TableColumn childColumn = model.getColumn(node);
      GroupTableColumn groupColumn = this.getGroupColumn(childColumn);
      int columnIndex = -1;
      if(groupColumn != null) {
        columnIndex = groupColumn.indexOfColumn(childColumn);
      }

      GroupTableColumn newGroup = new GroupTableColumn(childColumn.getHeaderValue());
      newGroup.addColumn(childColumn);
      int childCount = model.getChildCount(node);

      for(int index = 0; index < childCount; ++index) {
        Object child = model.getChild(node, index);
        TableColumn column = model.getColumn(child);
        updateRenderer(column, model.isLeaf(child));
        newGroup.addColumn(column);
      }

      // The new group column gets its own wrapped renderer, flagged as non-leaf.
      updateRenderer(newGroup, false);
      if(groupColumn != null) {
        groupTableColumnModel.removeColumnFromParent(childColumn);
        groupTableColumnModel.insertColumnInto(newGroup, groupColumn, columnIndex);
      }
      else {
        addGroupColumn(newGroup);
      }

      // The node's own column is flagged as a leaf inside its group, while its children keep their
      // own leaf status.
      updateRenderer(childColumn, true);
      if(recursive) {
        JTree tree = getTree();
        int childrenCount = model.getChildCount(node);

        for(int index = 0; index < childrenCount; ++index) {
          Object child = model.getChild(node, index);
          if(!model.isLeaf(child)) {
            TreePath newPath = path.pathByAddingChild(child);
            if(tree.isExpanded(newPath)) {
              nodeExpanded(newPath);
            }
          }
        }
      }
    }
  }

  protected void nodesChanged(TreeModelEvent e) {
  }

  /**
   * The event path names the parent of the inserted nodes; that parent's group is torn down and,
   * if its node is still expanded, rebuilt so it includes the new children. Events on the root are
   * ignored.
   */
  protected void nodesInserted(TreeModelEvent e) {
    TreePath path = e.getTreePath();
    Object node = path.getLastPathComponent();
    TreeTableColumnModel model = getTreeTableColumnModel();
    if(node == model.getRoot()) {
      return;
    }
    TableColumn column = model.getColumn(node);
    nodeCollapsed(path);
    boolean isLeaf = model.isLeaf(node);
    updateRenderer(column, isLeaf);

    if(!isLeaf && getTree().isExpanded(path)) {
      nodeExpanded(path);
    }
  }

  /**
   * Same tear-down and rebuild as for insertion, except that a parent left without children only
   * has its renderer reflagged as a leaf.
   */
  protected void nodesRemoved(TreeModelEvent e) {
    TreePath path = e.getTreePath();
    Object node = path.getLastPathComponent();
    TreeTableColumnModel model = getTreeTableColumnModel();
    if(node == model.getRoot()) {
      return;
    }

    TableColumn column = model.getColumn(node);
    nodeCollapsed(path);
    if(model.isLeaf(node)) {
      updateRenderer(column, true);
    }
    else if(getTree().isExpanded(path)) {
      nodeExpanded(path);
    }

  }

  /**
   * Removes the HeaderRendererWrapper from the column's renderer chain, either when it is
   * outermost or when it sits beneath another wrapper, reconnecting the chain to the renderer it
   * held.
   */
  private void restoreHeaderRenderer(TableColumn column) {
    if(AdvancedJTable.isDummyColumn(column)) {
      return;
    }

    TableCellRenderer current = column.getHeaderRenderer();
    if(current instanceof TreeTableHeader.HeaderRendererWrapper) {
      column.setHeaderRenderer(((TreeTableHeader.HeaderRendererWrapper)current).getRenderer());
    }
    else {
      while(current instanceof TableCellRendererWrapper) {
        TableCellRendererWrapper wrapper = (TableCellRendererWrapper)current;
        if(wrapper.getRenderer() instanceof TreeTableHeader.HeaderRendererWrapper) {
          wrapper.setRenderer(((TreeTableHeader.HeaderRendererWrapper)wrapper.getRenderer()).getRenderer());
          return;
        }

        current = ((TableCellRendererWrapper)current).getRenderer();
      }

    }
  }

  public void revalidate() {
    prefSize = null;
    super.revalidate();
  }

  /**
   * On an actual model change, the property, tree model and expansion listeners move from the old
   * adapter to the new one, the new tree's UI is reinstalled, its root is expanded and its model
   * is set to the column model. An existing group column model is replaced with an empty one and
   * regrouped through columnsChanged; the renderer cache is cleared before the superclass switch
   * in every case.
   */
  public void setColumnModel(TableColumnModel newModel) {
    ensureListeners();

    if(!(newModel instanceof TreeTableColumnModelAdapter)) {
      throw new IllegalArgumentException("model must be an instance of TreeTableColumnModelAdapter");
    }
    else {
      TreeTableColumnModelAdapter oldModel = (TreeTableColumnModelAdapter)columnModel;
      if(headerControl != null) {
        headerControl.clear();
      }
      super.setColumnModel(newModel);
      if(oldModel != newModel) {
        if(oldModel != null) {
          oldModel.removePropertyChangeListener(propertyChangeListener);
          oldModel.getTreeTableColumnModel().removeTreeModelListener(treeModelListener);
          oldModel.getTree().removeTreeExpansionListener(tel);
        }

        TreeTableColumnModelAdapter newAdapter = (TreeTableColumnModelAdapter)newModel;
        newAdapter.addPropertyChangeListener(propertyChangeListener);
        TreeTableColumnModel newColumnModel = newAdapter.getTreeTableColumnModel();
        newColumnModel.addTreeModelListener(treeModelListener);
        JTree newTree = newAdapter.getTree();
        newTree.addTreeExpansionListener(tel);
        reinstallTreeUI(newTree);
        newTree.expandPath(new TreePath(newTree.getModel().getRoot()));
        newTree.setModel(newColumnModel);
        if(groupTableColumnModel != null) {
          setGroupColumnModel(new DefaultGroupTableColumnModel());
          columnsChanged();
        }

      }
    }
  }

  public void setDefaultHeaderCursor(Cursor defaultHeaderCursor) {
    this.defaultHeaderCursor = defaultHeaderCursor;
  }

  public void setDelayed(boolean delayed) {
    this.delayed = delayed;
  }

  public void setFactory(TableCellRendererFactory factory) {
    super.setFactory(factory);
    updateControlRenderers();
  }

  /**
   * Acts only when the value actually changes: turning it on hides every expanded column that
   * still has width, turning it off restores zero-width columns from saved state or defaults; the
   * property change event carries the negated value as the old value.
   */
  public void setHideColumnOnExpansion(boolean value) {
    boolean flag = value != this.hideColumnOnExpansion;
    this.hideColumnOnExpansion = value;
    if(flag) {
      if(value) {
        updateColumnVisibility(true, false);
      }
      else {
        updateColumnVisibility(true, true);
      }

      firePropertyChange("hideColumnOnExpansion", !value, value);
    }
  }

  /**
   * Replacing the factory clears the cached renderers so that later requests create them from the
   * new factory.
   */
  public void setTreeHeaderFactory(TreeTableHeaderRendererFactory factory) {
    if(factory == null) {
      throw new NullPointerException("cannot assign a null factory!");
    }
    else {
      if(factory != this.treeHeaderFactory) {
        if(headerControl != null) {
          headerControl.clear();
        }

        this.treeHeaderFactory = factory;
        updateControlRenderers();
      }

    }
  }

  /**
   * Ensures the column's renderer is wrapped and refreshes the wrapper's leaf flag, which decides
   * how the tree renderer draws that column.
   */
  private void updateRenderer(TableColumn column, boolean isLeaf) {
    TreeTableHeader.HeaderRendererWrapper wrapper = wrapRenderer(column, isLeaf);
    if(wrapper != null) {
      wrapper.leaf = isLeaf;
    }

  }

  /**
   * Dummy columns are never wrapped. Otherwise there are three cases: no suitable wrapper, so the
   * whole current renderer is wrapped and installed as the header renderer; an existing
   * HeaderRendererWrapper, reused as is; or a lower-priority wrapper, beneath which the new
   * wrapper is spliced.
   */
  private TreeTableHeader.HeaderRendererWrapper wrapRenderer(TableColumn column, boolean isLeaf) {
    if(AdvancedJTable.isDummyColumn(column)) {
      return null;
    }

    // Wrap the header in a special wrapper that connects the cell renderer to
    // this header instance:
    TableCellRenderer current = column.getHeaderRenderer();
    TableCellRendererWrapper wrapper = findWrapper(current);
    if(wrapper == null) {
      TreeTableHeader.HeaderRendererWrapper rendererWrapper = new TreeTableHeader.HeaderRendererWrapper(current, isLeaf);
      column.setHeaderRenderer(rendererWrapper);
      return rendererWrapper;
    }
    else if(wrapper instanceof TreeTableHeader.HeaderRendererWrapper) {
      return (TreeTableHeader.HeaderRendererWrapper)wrapper;
    }
    else {
      TreeTableHeader.HeaderRendererWrapper rendererWrapper = new TreeTableHeader.HeaderRendererWrapper(wrapper.getRenderer(), isLeaf);
      wrapper.setRenderer(rendererWrapper);
      return rendererWrapper;
    }
  }

  /**
   * Saved state always wins. Without one, only a zero-width column is given defaults: minimum 10,
   * width 130, preferred 130, resizable. Saved entries stay in the map, so a later restore reuses
   * the same values.
   */
  private void restoreColumn(TableColumn column) {
    TreeTableHeader.ColumnState state = (TreeTableHeader.ColumnState)savedColumnStates.get(column);

    if(state == null && column.getWidth() == 0) {
      column.setMinWidth(10);
      column.setWidth(130);
      column.setPreferredWidth(130);
      column.setResizable(true);
    }
    else if(state != null) {
      column.setMinWidth(state.min);
      column.setWidth(state.width);
      column.setPreferredWidth(state.preferredWidth);
      column.setResizable(state.resizable);
    }

  }

  /**
   * Discards every group column and regroups from the current tree model and expansion state.
   */
  protected void structureChanged(TreeModelEvent e) {
    setGroupColumnModel(new DefaultGroupTableColumnModel());
    columnsChanged();
  }

  /**
   * Runs only once a table is attached, since the refresh renders each cached renderer against the
   * table.
   */
  private void updateControlRenderers() {
    if(table != null) {
      headerControl.rendererCache.update();
    }
  }

  /**
   * The model is detached between uninstall and install so the fresh UI starts without a model and
   * then picks up the model again through setModel, rebuilding its row layout.
   */
  private void reinstallTreeUI(JTree tree) {
    TreeUI ui = tree.getUI();
    TreeModel model = tree.getModel();
    ui.uninstallUI(tree);
    tree.setModel((TreeModel)null);
    ui.installUI(tree);
    tree.setModel(model);
  }

  public void updateUI() {
    super.updateUI();
    updateControlRenderers();
    repaintHeader();
  }

  public void validate() {
    prefSize = null;
    super.validate();
  }

  /**
   * Only hides when hideColumnOnExpansion is on; called after nodeExpanded by the expansion
   * handler.
   */
  private void hideColumnForPath(TreePath path) {
    if(hideColumnOnExpansion) {
      TableColumn column = getTreeTableColumnModel().getColumn(path.getLastPathComponent());
      hideColumn(column);
    }

  }

  private void showColumnForPath(TreePath path) {
    if(hideColumnOnExpansion) {
      TableColumn column = getTreeTableColumnModel().getColumn(path.getLastPathComponent());
      restoreColumn(column);
    }

  }

  /**
   * Static accessors let the inner handler classes call the private methods of a given header.
   */
  static void hideColumnForPath(TreeTableHeader header, TreePath path) {
    header.hideColumnForPath(path);
  }

  static void repaintHeader(TreeTableHeader header) {
    header.repaintHeader();
  }

  static void showColumnForPath(TreeTableHeader header, TreePath path) {
    header.showColumnForPath(path);
  }

  static void updateColumnVisibility(TreeTableHeader header, boolean saveState, boolean show) {
    header.updateColumnVisibility(saveState, show);
  }

  static int getAncestorRow(TreeTableHeader header, int groupLevel, int row) {
    return header.getAncestorRow(groupLevel, row);
  }

  static TreeModelListener getTreeModelListener(TreeTableHeader header) {
    return header.treeModelListener;
  }

  static void reinstallTreeUI(TreeTableHeader header, JTree tree) {
    header.reinstallTreeUI(tree);
  }

  /**
   * Keeps one tree renderer and the last component it rendered per group level; painting fills the
   * component slots and handleMouse reads them to map mouse points into renderer coordinates.
   */
  protected class CachingHeaderControl {
    private TreeTableHeader.CachingHeaderControl.RendererCache rendererCache = new TreeTableHeader.CachingHeaderControl.RendererCache();
    private TreeTableHeader.CachingHeaderControl.ComponentCache componentCache = new TreeTableHeader.CachingHeaderControl.ComponentCache();

    public CachingHeaderControl() {
    }

    /**
     * The group level is not passed on: every level receives a fresh renderer from the current
     * factory.
     */
    private TreeTableHeaderRenderer createRenderer(int groupLevel) {
      return treeHeaderFactory.createTreeRenderer();
    }

    private TreeTableHeaderRenderer rendererFor(int groupLevel) {
      return rendererCache.rendererAt(groupLevel);
    }

    private void clear() {
      rendererCache.clear();
      componentCache.clear();
    }

    /**
     * Records the rendered component under its group level, overwriting the previous one, so
     * handleMouse can later convert points for that level.
     */
    public Component getTreeTableCellRendererComponent(JTable t, Object value, boolean selected, boolean hasFocus, int row, int col, boolean isLeaf, boolean isExpanded, TreeTableColumnModelAdapter adapter, TreePath treePath, TableCellRenderer renderer, int groupLevel) {
      TreeTableHeaderRenderer headerRenderer = rendererFor(groupLevel);
      Component comp = headerRenderer.getTreeTableCellRendererComponent(t, value, selected, hasFocus, row, col, isLeaf, isExpanded, adapter, treePath, renderer, groupLevel);
      componentCache.storeComponent(comp, groupLevel);
      return comp;
    }

    /**
     * A point outside any group level (-1) is handled as level 0. The offset between the header
     * point and the point in the cached component's space is removed from the event for the
     * renderer call and added back in the finally block, so the superclass sees the original
     * coordinates. Example: header point (230,4) mapping to (30,4) gives offset (200,0) and the
     * renderer sees x 30; with no cached component the offset is zero.
     */
    private boolean handleMouse(MouseEvent evt, Component renderer, TreeTableHeader header) {
      if(renderer == null) {
        return false;
      }
      else {
        Point headerPos = evt.getPoint();
        int groupLevel = header.groupLevelAtPoint(headerPos);
        if(groupLevel == -1) {
          groupLevel = 0;
        }

        TreeTableHeaderRenderer treeRenderer = rendererFor(groupLevel);
        Component headerComp = componentCache.getComponent(groupLevel);
        Point offset;
        if(headerComp == null) {
          offset = new Point();
        }
        else {
          Point rendererPos = SwingUtilities.convertPoint(renderer, headerPos, headerComp);
          rendererPos.translate(-renderer.getX(), 0);
          offset = new Point(headerPos.x - rendererPos.x, headerPos.y - rendererPos.y);
        }

        try {
          evt.translatePoint(-offset.x, -offset.y);
          boolean handled = treeRenderer.handleEvent(evt, header);
          return handled;
        }
        finally {
          evt.translatePoint(offset.x, offset.y);
        }
      }
    }

    private void storeRenderer(TreeTableHeaderRenderer renderer, int groupLevel) {
      rendererCache.storeRenderer(renderer, groupLevel);
    }

    /**
     * Array indexed by group level that grows on demand; levels never rendered hold null.
     */
    private class ComponentCache {
      Component[] components = new Component[0];

      ComponentCache() {
      }

      /**
       * Asking for a level beyond the array grows it to that level plus one, so the lookup returns
       * null instead of failing.
       */
      Component getComponent(int groupLevel) {
        if(groupLevel >= components.length) {
          Component[] newArray = new Component[groupLevel + 1];
          System.arraycopy(components, 0, newArray, 0, components.length);

          for(int index = components.length; index <= groupLevel; ++index) {
            newArray[index] = null;
          }

          components = newArray;
        }

        return components[groupLevel];
      }

      void storeComponent(Component component, int groupLevel) {
        if(groupLevel >= components.length) {
          Component[] newArray = new Component[groupLevel + 1];
          System.arraycopy(components, 0, newArray, 0, components.length);

          for(int index = components.length; index < groupLevel; ++index) {
            newArray[index] = null;
          }

          components = newArray;
        }

        components[groupLevel] = component;
      }

      public void clear() {
        if(components != null) {
          for(int index = 0; index < components.length; ++index) {
            components[index] = null;
          }

          components = new Component[0];
        }

      }
    }

    /**
     * Array of renderers indexed by group level; every slot up to the highest requested level is
     * filled through the factory.
     */
    private class RendererCache {
      TreeTableHeaderRenderer[] renderers = new TreeTableHeaderRenderer[0];

      RendererCache() {
      }

      /**
       * Growing fills all new slots, including the requested one, with factory renderers, so the
       * returned renderer is never null while the factory returns non-null.
       */
      TreeTableHeaderRenderer rendererAt(int groupLevel) {
        if(groupLevel >= renderers.length) {
          TreeTableHeaderRenderer[] newArray = new TreeTableHeaderRenderer[groupLevel + 1];
          System.arraycopy(renderers, 0, newArray, 0, renderers.length);

          for(int index = renderers.length; index <= groupLevel; ++index) {
            newArray[index] = createRenderer(index);
          }

          renderers = newArray;
        }

        return renderers[groupLevel];
      }

      /**
       * Growing fills only the slots below groupLevel from the factory, because the requested slot
       * receives the given renderer.
       */
      void storeRenderer(TreeTableHeaderRenderer renderer, int groupLevel) {
        if(groupLevel >= renderers.length) {
          TreeTableHeaderRenderer[] newArray = new TreeTableHeaderRenderer[groupLevel + 1];
          System.arraycopy(renderers, 0, newArray, 0, renderers.length);

          for(int index = renderers.length; index < groupLevel; ++index) {
            newArray[index] = createRenderer(index);
          }

          renderers = newArray;
        }

        renderers[groupLevel] = renderer;
      }

      /**
       * After clearing, the next rendererAt call creates all renderers afresh from the current
       * factory.
       */
      public void clear() {
        if(renderers != null) {
          for(int index = 0; index < renderers.length; ++index) {
            renderers[index] = null;
          }

          renderers = new TreeTableHeaderRenderer[0];
        }

      }

      /**
       * Renders each cached renderer once for the root path with the default header renderer, then
       * applies the current look and feel to the returned component, which is not part of any
       * visible component hierarchy.
       */
      void update() {
        for(int index = 0; index < renderers.length; ++index) {
          if(renderers[index] != null) {
            TreePath treePath = new TreePath(TreeTableHeader.this.getTreeTableColumnModelAdapter().getTreeTableColumnModel().getRoot());
            SwingUtilities.updateComponentTreeUI(renderers[index].getTreeTableCellRendererComponent(TreeTableHeader.this.getTable(), null, false, false, index, 0, true, false, TreeTableHeader.this.getTreeTableColumnModelAdapter(), treePath, FilterColors.getDefaultRenderer(TreeTableHeader.this), index));
          }
        }

      }
    }
  }

  /**
   * Reacts to two adapter properties: a new tree table column model moves the tree model listener,
   * reinstalls the tree UI and regroups from scratch; a new tree moves the expansion listener,
   * reinstalls its UI and regroups without resetting the group column model.
   */
  private class PropertyChangeHandler implements PropertyChangeListener {
    private PropertyChangeHandler() {
    }

    public void propertyChange(PropertyChangeEvent evt) {
      if(evt.getPropertyName().equals("TreeTableColumnModel")) {
        TreeTableColumnModel old = (TreeTableColumnModel)evt.getOldValue();
        TreeTableColumnModel current = (TreeTableColumnModel)evt.getNewValue();
        if(old != null) {
          old.removeTreeModelListener(TreeTableHeader.getTreeModelListener(TreeTableHeader.this));
        }

        current.addTreeModelListener(TreeTableHeader.getTreeModelListener(TreeTableHeader.this));
        getTree().setModel(current);
        TreeTableHeader.reinstallTreeUI(TreeTableHeader.this, getTree());
        setGroupColumnModel(new DefaultGroupTableColumnModel());
        columnsChanged();
      }
      else if(evt.getPropertyName().equals("TreeTableColumnModel.Tree")) {
        JTree old = (JTree)evt.getOldValue();
        JTree current = (JTree)evt.getNewValue();
        if(old != null) {
          old.removeTreeExpansionListener(tel);
        }

        current.addTreeExpansionListener(tel);
        TreeTableHeader.reinstallTreeUI(TreeTableHeader.this, current);
        columnsChanged();
      }

    }

  }

  /**
   * Sits in a column's renderer chain, keeps the column's leaf flag, and sends painting through
   * headerControl once the header row maps to a tree path.
   */
  private class HeaderRendererWrapper implements TableCellRendererWrapper {
    protected TableCellRenderer cellRenderer;
    protected boolean leaf;

    HeaderRendererWrapper(TableCellRenderer renderer, boolean isLeaf) {
      setRenderer(renderer);
      leaf = isLeaf;
    }

    public TableCellRenderer getRenderer() {
      return cellRenderer;
    }

    public void setRenderer(TableCellRenderer renderer) {
      cellRenderer = renderer;
    }

    /**
     * A negative row paints as group level 0. When no tree path is found the renderer is used
     * directly; otherwise headerControl draws through the tree renderer for that level with the
     * node's expansion state. A missing inner renderer falls back to the default header renderer
     * for negative rows and to the level's default group renderer for the rest.
     */
    public Component getTableCellRendererComponent(JTable t, Object value, boolean selected, boolean hasFocus, int row, int col) {
      int groupLevel = row >= 0 ? row : 0;
      int ancestorRow = TreeTableHeader.getAncestorRow(TreeTableHeader.this, row, col);
      JTree tree = getTree();
      TreePath headerTreePath = tree.getPathForRow(ancestorRow);
      if(headerTreePath == null) {
        TableCellRenderer renderer = cellRenderer;
        if(renderer == null) {
          if(row < 0) {
            renderer = FilterColors.getDefaultRenderer(TreeTableHeader.this);
          }
          else {
            renderer = getDefaultGroupRenderer(groupLevel);
          }
        }

        return renderer.getTableCellRendererComponent(t, value, selected, hasFocus, row, col);
      }
      else {
        boolean isExpanded = tree.isExpanded(headerTreePath);
        TableCellRenderer renderer = cellRenderer;
        if(renderer == null) {
          if(row < 0) {
            renderer = FilterColors.getDefaultRenderer(TreeTableHeader.this);
          }
          else {
            renderer = getDefaultGroupRenderer(groupLevel);
          }
        }

        return headerControl.getTreeTableCellRendererComponent(t, value, selected, hasFocus, row, col, leaf, isExpanded, getTreeTableColumnModelAdapter(), headerTreePath, renderer, groupLevel);
      }
    }

    public int getPriority() {
      return wrapperPriority;
    }
  }

  /**
   * Forwards each model event to the matching overridable hook and repaints; after a structure
   * change it also restores zero-width columns, leaving the columns of expanded nodes hidden.
   */
  private class TreeModelHandler implements TreeModelListener {
    private TreeModelHandler() {
    }

    public void treeNodesChanged(TreeModelEvent e) {
      nodesChanged(e);
      TreeTableHeader.repaintHeader(TreeTableHeader.this);
    }

    public void treeNodesInserted(TreeModelEvent e) {
      nodesInserted(e);
      TreeTableHeader.repaintHeader(TreeTableHeader.this);
    }

    public void treeNodesRemoved(TreeModelEvent e) {
      nodesRemoved(e);
      TreeTableHeader.repaintHeader(TreeTableHeader.this);
    }

    public void treeStructureChanged(TreeModelEvent e) {
      structureChanged(e);
      TreeTableHeader.updateColumnVisibility(TreeTableHeader.this, false, true);
      TreeTableHeader.repaintHeader(TreeTableHeader.this);
    }
  }

  /**
   * busy is true while idle and false during handling, so expansion or collapse events fired while
   * a node is being regrouped are ignored; the finally block re-arms it even if regrouping throws,
   * though the repaint is then skipped.
   */
  private class TreeExpansionHandler implements TreeExpansionListener {
    boolean busy = true;

    private TreeExpansionHandler() {
    }

    public void treeExpanded(TreeExpansionEvent evt) {
      if(busy) {
        busy = false;

        try {
          nodeExpanded(evt.getPath());
          TreeTableHeader.hideColumnForPath(TreeTableHeader.this, evt.getPath());
        }
        finally {
          busy = true;
        }

        TreeTableHeader.repaintHeader(TreeTableHeader.this);
      }

    }

    public void treeCollapsed(TreeExpansionEvent evt) {
      if(busy) {
        busy = false;

        try {
          nodeCollapsed(evt.getPath());
          TreeTableHeader.showColumnForPath(TreeTableHeader.this, evt.getPath());
        }
        finally {
          busy = true;
        }

        TreeTableHeader.repaintHeader(TreeTableHeader.this);
      }

    }
  }

  private static class PathComparator implements Comparator {
    private PathComparator() {
    }

    /**
     * Longer paths sort first: counts 3 and 2 give a difference of 1 and a result of -1; equal
     * counts fall back to the difference of hash codes.
     */
    public int compare(Object obj1, Object obj2) {
      TreePath path1 = (TreePath)obj1;
      TreePath path2 = (TreePath)obj2;
      int count1 = path1.getPathCount();
      int count2 = path2.getPathCount();
      int difference = count1 - count2;
      return difference == 0 ? path1.hashCode() - path2.hashCode() : -difference;
    }
  }

  /**
   * Width settings of a column taken by hideColumn and applied back by restoreColumn.
   */
  private static class ColumnState {
    int min;
    int width;
    int preferredWidth;
    boolean resizable;

    ColumnState(int minimum, int width, int preferredWidth, boolean resizable) {
      min = minimum;
      this.width = width;
      this.preferredWidth = preferredWidth;
      this.resizable = resizable;
    }
  }
}
