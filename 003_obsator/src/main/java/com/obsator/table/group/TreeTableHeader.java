/*
 * Builds the header for a table whose columns form a tree, turning each expanded node of the
 * column tree into a group column that spans the node's own column and its children's columns, and
 * dissolving that group again on collapse. A JTree obtained from the column model adapter holds
 * the expansion state; its expansion events, plus tree model and adapter property events, reach
 * the header through inner listener classes that rebuild the group column model and repaint.
 * Header cells are drawn through a wrapper renderer that asks the tree for path, leaf and expanded
 * state and delegates to tree header renderers cached per header level. Mouse events are first
 * offered to the cached renderer of the level under the pointer. Columns of expanded nodes can
 * optionally be hidden by shrinking them to zero width and restored from saved widths.
 */
package com.obsator.table.group;

import com.obsator.core.startup.AppInitializer;
import com.obsator.defaults.DefaultRendererProvider;
import com.obsator.filter.FilterTableHeader;
import com.obsator.renderers.TableCellRendererFactory;
import com.obsator.renderers.TableCellRendererWrapper;
import com.obsator.renderers.TableCellRendererWrapperFactory;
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
import javax.swing.event.TableColumnModelEvent;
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
 * The column header for a group table.
 */
public class TreeTableHeader extends FilterTableHeader
{
    /**
     * The HideColumnOnExpansion property.
     *
     * @see #getHideColumnOnExpansion
     * @see #setHideColumnOnExpansion
     */
    protected boolean hideColumnOnExpansion = false;

    /**
     * The Preferred Size of the header.
     */
    protected Dimension prefSize = null;

    /**
     * the Delayed property.
     * @see #setDelayed
     * @see #getDelayed
     */
    protected boolean delayed;

    /**
     * The default header cursor.
     *
     * @see #getDefaultHeaderCursor
     * @see #setDefaultHeaderCursor
     */
    protected Cursor defaultHeaderCursor;

    /**
     * The factory used to create headers.
     *
     * @see #getTreeHeaderFactory
     * @see #setTreeHeaderFactory
     */
    protected TreeTableHeaderRendererFactory treeHeaderFactory;

    /**
     * Caches the header renderers and dispatches mouse events to them.
     */
    protected CachingHeaderControl headerControl;

    /**
     * The wrapper renderer factory.
     */
    protected TableCellRendererWrapperFactory wrapperFactory;

    /**
     * Cursor sampled after each mouse move; handleEvent compares it with the default header
     * cursor.
     */
    private Cursor baseCursor;
    /**
     * Maps each TableColumn hidden by hideColumn to the SavedColumnState holding its former sizes,
     * which showColumn reads back to restore it.
     */
    private Map hiddenColumns = new HashMap();
    /**
     * The three listeners are not initialized here but created on demand by installListeners,
     * because setColumnModel needs them and can run before this class's field initializers and
     * constructor body.
     */
    private transient TreeModelListener treeModelListener;
    private transient PropertyChangeListener propertyListener;
    private transient TreeExpansionListener expansionListener;

    /**
     * Construct a new TreeTableHeader with null as its column model.
     */
    public TreeTableHeader()
    {
        // The cast picks the adapter overload over the TreeTableColumnModel one, which would wrap
        // the null in a new adapter.
        this((TreeTableColumnModelAdapter) null);
    }

    /**
     * Construct a new TreeTableHeader using the specified TreeTableColumnModel.
     *
     * @param model the model
     * @see    JTableHeader
     */
    public TreeTableHeader(TreeTableColumnModel model)
    {
        this(new DefaultTreeTableColumnModelAdapter(model));
    }

    /**
     * Construct a new TreeTableHeader using the specified TreeTableColumnModelAdapter.
     *
     * @param   model   the model
     * @see        JTableHeader
     */
    public TreeTableHeader(TreeTableColumnModelAdapter model)
    {
        super(model);
        // Steps run in this order: the base cursor becomes the default header cursor, the tree
        // header factory is set while headerControl is still null so no cache reset is attempted,
        // then the renderer cache and wrapper factory are created before groups are built for
        // already expanded nodes and the cached renderers are refreshed.
        AppInitializer.initialize();
        baseCursor = getCursor();
        setDefaultHeaderCursor(baseCursor);
        setTreeHeaderFactory(createDefaultTreeHeaderFactory());

        headerControl = new CachingHeaderControl();
        wrapperFactory = createWrapperFactory();
        addWrapperFactory(wrapperFactory);
        setDelayed(false);
        columnsChanged();
        refreshRenderers();
    }

    /**
     * Test for move eligibility.
     * Rows with different parents may not be moved when either of them is expanded.
     */
    protected boolean canMove(int rFrom, int rTo)
    {
        // A move the superclass rejects stays rejected; this only adds a tree-based restriction on
        // top.
        boolean ok = super.canMove(rFrom, rTo);

        if (ok)
        {
            JTree tree = getTree();
            TreePath from = tree.getPathForRow(rFrom);
            TreePath to = tree.getPathForRow(rTo);

            // Parent paths are compared by reference, so two rows count as siblings only when
            // getParentPath returns the same TreePath object for both; only then may an expanded
            // row move, while two collapsed rows may always move.
            if (from.getParentPath() != to.getParentPath() &&
                (tree.isExpanded(rFrom) || tree.isExpanded(rTo)))
            {
                ok = false;
            }
        }

        return ok;
    }

    // show or hide the columns of expanded nodes
    private void applyColumnVisibility(boolean active, boolean reset)
    {
        // Returns without touching widths when the runtime class has exactly this name, so that
        // subclass never gets columns hidden or shown here.
        if (getClass().getName().equals("com.obsator.pivot.PivotTableHeader"))
        {
            return;
        }

        int level = 0;
        TreeTableColumnModel mod = getTreeTableColumnModel();
        // getDepth counts levels below the root, so with depth 2 the loop visits levels 0 and 1
        // and never the deepest level, whose nodes cannot be expanded.
        int n = ((DefaultMutableTreeNode) mod.getRoot()).getDepth();

        for (; level<n; level++)
        {
            LevelNodeEnumeration elements = new LevelNodeEnumeration(mod, mod.getRoot(), level);

            while (elements.hasMoreElements())
            {
                DefaultMutableTreeNode curr = (DefaultMutableTreeNode) elements.nextElement();

                TableColumn sub = mod.getColumn(curr);
                TreePath path = new TreePath(curr.getPath());
                // Expansion is read from the adapter's JTree, not from the column model, so the
                // result follows what the user sees.
                boolean expanded = getTreeTableColumnModelAdapter().getTree().isExpanded(path);

                // With reset true, a zero-width column is shown again when active is true (every
                // node) or when its node is collapsed; setHideColumnOnExpansion passes true and
                // the structure-change handler passes false.
                if (reset) //showing
                {
                    if (active || !expanded)
                    {
                        if (sub.getWidth() == 0)
                        {
                            showColumn(sub);
                        }
                    }
                }
                else      //hiding
                {
                    if (expanded)
                    {
                        // The width check keeps an already hidden column from being hidden again,
                        // which would replace its saved sizes by zeros.
                        if (sub.getWidth() != 0)
                        {
                            hideColumn(sub);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the direct children of the root are visited because nodeExpanded descends on its own
     * into expanded children, so each expanded subtree is grouped once from the top down.
     */
    protected void columnsChanged()
    {
        JTree tree = getTree();
        TreeTableColumnModel ttcm = getTreeTableColumnModel();
        Object root = ttcm.getRoot();

        int n = ttcm.getChildCount(root);
        TreePath path = new TreePath(root);

        for (int i = 0; i<n; i++)
        {
            Object child = ttcm.getChild(root, i);            
            TreePath pp = path.pathByAddingChild(child);

            if (!ttcm.isLeaf(child) && tree.isExpanded(pp))
            {
                nodeExpanded(pp);
            }
        }
    }

    /**
     * Maps a tree row to the row of its ancestor at the given header level, where level 0 is a
     * child of the root; -1 means the row itself.
     */
    private int ancestorRow(int level, int row)
    {
        if (level == -1)
        {
            return row;
        }

        JTree tree = getTree();
        TreePath path = tree.getPathForRow(row);

        // A path count of level + 2 is the root plus level + 1 nodes; for example a row at path
        // count 4 with level 0 climbs twice to the path of count 2, the root's child.
        while (path != null && path.getPathCount() > level + 2)
        {
            path = path.getParentPath();
        }

        return tree.getRowForPath(path);
    }

    /**
     * Supplies an empty adapter so the header always holds a TreeTableColumnModelAdapter when no
     * model is given.
     */
    protected TableColumnModel createDefaultColumnModel()
    {
        return new DefaultTreeTableColumnModelAdapter();
    }

    /**
     * The default factory returns a new DefaultTreeTableHeaderRenderer on every call; the renderer
     * cache calls it once per level slot.
     */
    protected TreeTableHeaderRendererFactory createDefaultTreeHeaderFactory()
    {
        return new TreeTableHeaderRendererFactory()
        {

            public TreeTableHeaderRenderer createTreeRenderer()
            {
                return new DefaultTreeTableHeaderRenderer();
            }
        };
    }

    /**
     * Each listener is created only once and reused, so later calls keep the same instances that
     * were registered on earlier models and can still be removed from them.
     */
    private void installListeners()
    {
        if (treeModelListener == null)
        {
            treeModelListener = new TreeModelHandler();
        }

        if (expansionListener == null)
        {
            expansionListener = new ExpansionHandler();
        }

        if (propertyListener == null)
        {
            propertyListener = new PropertyHandler();
        }
    }

    protected TableCellRendererWrapperFactory createWrapperFactory()
    {
        return new RendererWrapperFactory();
    }

    /**
     * When delayed is set, the repaint runs later on the event dispatch thread and reads the table
     * at that time, so it acts on whatever table is attached when it runs.
     */
    private void repaintAll()
    {
        if (delayed)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    resizeAndRepaint();                    

                    if (getTable() != null)
                    {
                        getTable().repaint();                        
                    }
                }
            });
        }
        else
        {
            resizeAndRepaint();            

            if (table != null)
            {
                table.repaint();                
            }
        }
    }

    protected void doProcessMouseMotionEvent(final MouseEvent e)
    {
        if (e.getID() == MouseEvent.MOUSE_MOVED)
        {
            // The cursor is read after the current event has been processed, so it captures any
            // cursor change the superclass makes for this move.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    baseCursor = getCursor();
                }
            });
        }

        super.doProcessMouseMotionEvent(e);
    }

    /**
     * {@inheritDoc}
     */
    public boolean getAllowGroupColumnReordering()
    {
        // Group columns of this header can never be reordered by dragging.
        return false;
    }

    /**
     * Get the default header cursor.
     *
     * @return the default Cursor
     */
    public Cursor getDefaultHeaderCursor()
    {
        return defaultHeaderCursor;
    }

    /**
     * Get whether repaints after changes are deferred to the event dispatch thread. <p/>
     */
    public boolean getDelayed()
    {
        return delayed;
    }

    /**
     * the HideColumnOnExpansion property indicates whether columns should be hidden/shown automatically when a node is expanded/collapsed. <p/>
     *
     * @see #setHideColumnOnExpansion
     */
    public boolean getHideColumnOnExpansion()
    {
        return hideColumnOnExpansion;
    }

    /**
     * Get the header's preferred size.
     * The size is cached until the header is revalidated.
     *
     * @return the Dimension of the header
     */
    public Dimension getPreferredSize()
    {
        // The size is computed once and reused until revalidate clears the cache.
        if (prefSize == null)
        {
            prefSize = super.getPreferredSize();
        }

        return prefSize;
    }

    public JTree getTree()
    {
        return getTreeTableColumnModelAdapter().getTree();
    }

    /**
     * Get the factory used to create header renderers for group nodes.
     *
     * @return the TreeTableHeaderRendererFactory
     */
    public TreeTableHeaderRendererFactory getTreeHeaderFactory()
    {
        return treeHeaderFactory;
    }

    public TreeTableColumnModel getTreeTableColumnModel()
    {
        return getTreeTableColumnModelAdapter().getTreeTableColumnModel();
    }

    public TreeTableColumnModelAdapter getTreeTableColumnModelAdapter()
    {
        // setColumnModel rejects any other model type, so this cast holds once a model is
        // installed.
        return (TreeTableColumnModelAdapter) columnModel;
    }

    protected boolean handleEvent(MouseEvent e, Component c)
    {
        // The tree header renderer under the pointer gets the event first; the superclass handles
        // it only if that renderer does not consume it.
        if (handleMouseEvent(headerControl, e, c, this))
        {
            return true;
        }

        if (isHeaderCursor(baseCursor))
        {
            return super.handleEvent(e, c);
        }

        return super.handleEvent(e, c);
    }

    protected void hideColumn(TableColumn column)
    {
        // The four values are saved before being overwritten, keyed by the column itself so
        // showColumn can find them.
        SavedColumnState save = new SavedColumnState(column.getMinWidth(),
            column.getWidth(),
            column.getPreferredWidth(),
            column.getResizable());

        hiddenColumns.put(column, save);

        //trick to achieve hidden visibility
        int w = 0;
        // The minimum width is zeroed first because a TableColumn clamps its width to its minimum;
        // the column is also made non-resizable so the user cannot drag it open.
        column.setMinWidth(w);
        column.setWidth(w);
        column.setPreferredWidth(w);
        column.setResizable(false);
    }

    private boolean isHeaderCursor(Cursor c)
    {
        // Compares by identity against the configured default header cursor, or the system default
        // cursor when none is set.
        return (c == (defaultHeaderCursor == null ? Cursor.getDefaultCursor() : defaultHeaderCursor));
    }

    protected void nodeCollapsed(TreePath path)
    {
        Object obj = path.getLastPathComponent();
        TreeTableColumnModel ttcm = getTreeTableColumnModel();

        // Collapsing the root removes every top-level child of the root group column.
        if (obj == ttcm.getRoot())
        {
            GroupTableColumn root = groupTableColumnModel.getRootGroupColumn();
            for (int i = 0; i<groupTableColumnModel.getChildColumnCount(root); i++)
            {
                TableColumn column = groupTableColumnModel.getChildColumn(root, i);

                groupTableColumnModel.removeColumnFromParent(column);
                // Decrementing after each removal keeps the index at 0, so with 3 children the
                // loop removes the first child three times and ends when the count reaches 0.
                i--;
            }

            return;
        }
        else
        {
            TableColumn inner = ttcm.getColumn(obj);
            GroupTableColumn outer = getGroupColumn(inner);

            // A column that belongs to no group has nothing to dissolve.
            if (outer == null)
            {
                return;
            }

            // only a group made for this column is dissolved
            if (outer.getHeaderValue() != inner.getHeaderValue())
            {
                // The header values are compared by reference; nodeExpanded gives a new group its
                // column's header value object, so this matches groups it built for that column.
                return;
            }

            GroupTableColumn parent = outer.getParent();
            int index = parent.indexOfColumn(outer);

            // The group and everything in it leave the parent; the node's own column goes back
            // into the group's former position only when that parent is a nested group, not the
            // root group.
            groupTableColumnModel.removeColumnFromParent(outer);

            if (parent != groupTableColumnModel.getRootGroupColumn())
            {
                groupTableColumnModel.insertColumnInto(inner, parent, index);
            }
        }
    }

    protected void nodeExpanded(TreePath path)
    {
        nodeExpanded(path, true);
    }

    /**
     * Wraps the node's column and all its children's columns into a new group titled with the
     * node's header value and puts that group where the column stood; for node A with children B
     * and C the group A holds A, B and C.
     */
    protected void nodeExpanded(TreePath path, boolean down)
    {
        Object obj = path.getLastPathComponent();

        // The root has no column of its own, so expanding it builds no group.
        if (obj == getTreeTableColumnModel().getRoot())
        {
            return;
        }

        TreeTableColumnModel ttcm = getTreeTableColumnModel();
        TableColumn inner = ttcm.getColumn(obj);

        GroupTableColumn outer = getGroupColumn(inner);
        int index = -1;

        // The position inside the enclosing group is taken before the column is moved, since
        // adding it to the new group changes its membership.
        if (outer != null)
        {
            index = outer.indexOfColumn(inner);
        }

        GroupTableColumn group = new GroupTableColumn(inner.getHeaderValue());
        group.addColumn(inner);

        for (int i = 0; i<ttcm.getChildCount(obj); i++)
        {
            group.addColumn(ttcm.getColumn(ttcm.getChild(obj, i)));
        }
        // Inside an existing group the column is swapped for the new group at the same index;
        // otherwise the group is added at the top level.
        if (outer != null)
        {
            groupTableColumnModel.removeColumnFromParent(inner);
            groupTableColumnModel.insertColumnInto(group, outer, index);
        }
        else
        {
            addGroupColumn(group);
        }

        //expand all underlying expanded children
        if (down)
        {
            JTree tree = getTree();

            for (int i = 0; i<ttcm.getChildCount(obj); i++)
            {
                Object child = ttcm.getChild(obj, i);

                if (!ttcm.isLeaf(child))
                {
                    TreePath pp = path.pathByAddingChild(child);

                    if (tree.isExpanded(pp))
                    {
                        nodeExpanded(pp);
                    }
                }
            }
        }
    }

    /**
     * Changes to node contents alter no group structure; the model listener still repaints
     * afterwards.
     */
    protected void nodesChanged(TreeModelEvent e)
    {
        //nothing to do
    }

    /**
     * The event's tree path is the parent of the inserted nodes; its group is dissolved and, if
     * that node is still expanded, rebuilt so it holds the current children.
     */
    protected void nodesInserted(TreeModelEvent e)
    {
        TreePath path = e.getTreePath();
        Object obj = path.getLastPathComponent();
        TreeTableColumnModel ttcm = getTreeTableColumnModel();

        if (obj == ttcm.getRoot())
        {
            return;
        }

        nodeCollapsed(path);    //remove .. just in case

        if (!ttcm.isLeaf(obj) && getTree().isExpanded(path))
        {
            nodeExpanded(path);
        }
    }

    /**
     * Same rebuild as nodesInserted, run on the parent of the removed nodes so their columns leave
     * its group.
     */
    protected void nodesRemoved(TreeModelEvent e)
    {
        TreePath path = e.getTreePath();
        Object obj = path.getLastPathComponent();
        TreeTableColumnModel ttcm = getTreeTableColumnModel();

        if (obj == ttcm.getRoot())
        {
            return;
        }

        nodeCollapsed(path);    //remove .. just in case

        if (!ttcm.isLeaf(obj) && getTree().isExpanded(path))
        {
            nodeExpanded(path);
        }
    }

    public void revalidate()
    {
        // Clears the cached preferred size so the next getPreferredSize call computes it again.
        prefSize = null;
        super.revalidate();
    }

    /**
     * Set the new column model.
     *
     * @param newModel the new TreeTableColumnModelAdapter
     * @throws IllegalArgumentException      if newModel is not an instance of TreeTableColumnModelAdapter
     */
    public void setColumnModel(TableColumnModel newModel)
    {
        // Listeners must exist before the old model's listeners are removed and the new model's
        // added below.
        installListeners();

        if (!(newModel instanceof TreeTableColumnModelAdapter))
        {
            throw new IllegalArgumentException("model must be an instance of TreeTableColumnModelAdapter");
        }

        TreeTableColumnModelAdapter oldModel = (TreeTableColumnModelAdapter) columnModel;        

        // headerControl is still null when this runs during construction; otherwise renderers and
        // components cached for the old model are discarded.
        if (headerControl != null)
        {
            resetCaches(headerControl);
        }

        // The superclass installs the model before listeners move, so the header already uses the
        // new model when the new listeners are added.
        super.setColumnModel(newModel);

        if (oldModel != newModel)
        {
            if (oldModel != null)
            {
                oldModel.removePropertyChangeListener(propertyListener);
                oldModel.getTreeTableColumnModel().removeTreeModelListener(treeModelListener);
                oldModel.getTree().removeTreeExpansionListener(expansionListener);
            }

            TreeTableColumnModelAdapter newAdapter = (TreeTableColumnModelAdapter) newModel;
            newAdapter.addPropertyChangeListener(propertyListener);

            TreeTableColumnModel ttcm = newAdapter.getTreeTableColumnModel();
            ttcm.addTreeModelListener(treeModelListener);

            JTree tree = newAdapter.getTree();
            tree.addTreeExpansionListener(expansionListener);
            // The tree UI is rebuilt and the root of the tree's current model expanded before the
            // column model becomes the tree's model.
            resetTreeModel(tree);

            tree.expandPath(new TreePath(tree.getModel().getRoot()));
            tree.setModel(ttcm);

            // An existing group column model is replaced by a fresh one and rebuilt from the
            // expansion state of the new tree.
            if (groupTableColumnModel != null)
            {
                setGroupColumnModel(createDefaultGroupColumnModel());
                columnsChanged();
            }
        }
    }

    /**
     * Set the default header cursor.
     *
     * @param c the default Cursor
     */
    public void setDefaultHeaderCursor(Cursor c)
    {
        defaultHeaderCursor = c;
    }

    /**
     * Set whether repaints after changes are deferred to the event dispatch thread. <p/>
     */
    public void setDelayed(boolean d)
    {
        // Only affects how repaintAll schedules its repaint; nothing is repainted here.
        delayed = d;
    }

    public void setFactory(TableCellRendererFactory newFactory)
    {
        super.setFactory(newFactory);
        // Cached tree header renderers are updated so they reflect the new factory's renderers.
        refreshRenderers();
    }

    /**
     * Named accessor for the HideColumnOnExpansion property, indicates whether columns should be hidden/shown automatically when a node is expanded/collapsed. <p/>
     *
     * @see #getHideColumnOnExpansion
     */
    public void setHideColumnOnExpansion(boolean h)
    {
        boolean oldH = hideColumnOnExpansion;
        hideColumnOnExpansion = h;

        // Only a real change acts: turning the property on hides every expanded node's column,
        // turning it off shows every zero-width column again.
        if (oldH != hideColumnOnExpansion)
        {
            if (hideColumnOnExpansion)
            {
                applyColumnVisibility(true, false);
            }
            else
            {
                applyColumnVisibility(true, true);
            }

            // The old value is derived as the negation of the new one, which holds because this
            // branch runs only when the value changed.
            firePropertyChange("hideColumnOnExpansion", !h, h);
        }
    }

    /**
     * Set the factory used to create header renderers for group nodes.
     *
     * @param factory the new factory
     * @throws    NullPointerException if <code>factory</code> is <code>null</code>
     */
    public void setTreeHeaderFactory(TreeTableHeaderRendererFactory factory)
    {
        // A null factory is refused up front because the renderer cache calls it whenever it fills
        // a level slot.
        if (factory == null)
        {
            throw new NullPointerException("cannot assign a null factory!");
        }

        if (factory != treeHeaderFactory)
        {
            // Renderers made by the previous factory are dropped so the cache refills from the new
            // one on demand.
            if (headerControl != null)
            {
                resetCaches(headerControl);
            }

            treeHeaderFactory = factory;
            refreshRenderers();            
        }
    }

    protected void showColumn(TableColumn column)
    {
        // A column hidden through hideColumn gets back its saved sizes; any other column is
        // touched only when its width is 0.
        SavedColumnState saved = (SavedColumnState) hiddenColumns.get(column);

        if (saved == null)
        {
            if (column.getWidth() == 0)
            {
                //trick to achieve a default width for columns which have not been hidden through us
                int w = 130;                
                // Such a column gets a fixed width of 130 with minimum 10 and becomes resizable;
                // the minimum is set before the width because the width is clamped to it.
                column.setMinWidth(10);
                column.setWidth(w);
                column.setPreferredWidth(w);
                column.setResizable(true);
            }
        }
        else
        {
            // Restoring the minimum first lets the saved width take effect without being clamped
            // by the zero minimum set on hiding.
            column.setMinWidth(saved.min);
            column.setWidth(saved.width);
            column.setPreferredWidth(saved.preferredWidth);
            column.setResizable(saved.resizable);            
        }
    }

    protected void structureChanged(TreeModelEvent e)
    {
        // Any structural change drops all groups and rebuilds them from the current expansion
        // state.
        setGroupColumnModel(createDefaultGroupColumnModel());
        columnsChanged();
    }

    /**
     * Updates the UI of the cached renderers.
     */
    private void refreshRenderers()
    {
        // Renderers are only updated once a table is attached, since update renders them against
        // the table.
        if (table == null)
        {
            return;
        }
        
        getRendererCache(headerControl).update();
    }

    private void resetTreeModel(JTree tree)
    {
        // Uninstalling the UI, clearing and reinstalling it with the model reattached makes the
        // tree UI rebuild its state from the model.
        TreeUI ui = tree.getUI();
        TreeModel model = tree.getModel();
        ui.uninstallUI(tree);
        tree.setModel(null);
        ui.installUI(tree);
        tree.setModel(model);
    }

    public void updateUI()
    {
        super.updateUI();
        refreshRenderers();
        repaintAll();
    }

    public void validate()
    {
        super.validate();
    }    

    /**
     * When hiding is enabled, collapsing a node shows its column again from the saved state.
     */
    protected void wasCollapsed(TreePath p)
    {
        if (hideColumnOnExpansion)
        {
            TableColumn tc = getTreeTableColumnModel().getColumn(p.getLastPathComponent());
            showColumn(tc);
        }
    }

    /**
     * When hiding is enabled, expanding a node hides its own column, while its group column and
     * children remain.
     */
    protected void wasExpanded(TreePath p)
    {
        if (hideColumnOnExpansion)
        {
            TableColumn tc = getTreeTableColumnModel().getColumn(p.getLastPathComponent());
            hideColumn(tc);
        }
    }

    protected void showAllColumns()
    {
        // The keys are copied to an array first, so the iteration works on a snapshot of the map's
        // keys.
        Object[] tcs = hiddenColumns.keySet().toArray();

        for (int i = 0; i<tcs.length; i++)
        {
            showColumn((TableColumn) tcs[i]);
        }

        return;
    }

    /**
     * A column move only repaints the header.
     */
    public void columnMoved(TableColumnModelEvent e)
    {
        repaint();
    }

    /**
     * The static helpers below forward to private members and fields so the inner classes can
     * reach them through the header instance.
     */
    static void repaintOwner(TreeTableHeader header)
    {
        header.repaintAll();
    }

    static void updateColumnVisibility(TreeTableHeader header, boolean active, boolean reset)
    {
        header.applyColumnVisibility(active, reset);
    }

    static int ancestorRowOf(TreeTableHeader header, int level, int row)
    {
        return header.ancestorRow(level, row);
    }

    static TreeModelListener getTreeModelListener(TreeTableHeader header)
    {
        return header.treeModelListener;
    }

    static void resetTreeModelOf(TreeTableHeader header, JTree tree)
    {
        header.resetTreeModel(tree);
    }

    static TreeExpansionListener getExpansionListener(TreeTableHeader header)
    {
        return header.expansionListener;
    }

    static Cursor setBaseCursor(TreeTableHeader header, Cursor cursor)
    {
        header.baseCursor = cursor;
        return cursor;
    }

    /**
     * Returns true when the renderer under the pointer handled the event.
     */
    static boolean handleMouseEvent(CachingHeaderControl control, MouseEvent e, Component comp, TreeTableHeader header)
    {
        return control.dispatchMouseEvent(e, comp, header);
    }

    static void resetCaches(CachingHeaderControl control)
    {
        control.clear();
    }

    static CachingHeaderControl.RendererCache getRendererCache(CachingHeaderControl control)
    {
        return control.rendererCache;
    }

    private class RendererWrapperFactory implements TableCellRendererWrapperFactory
    {        
        public TableCellRendererWrapper createRendererWrapper()
        {
            return new RendererWrapper();
        }
    }

    /**
     * Keeps one tree header renderer and the last component it rendered for each header level;
     * both arrays grow on demand and are indexed by level.
     */
    protected class CachingHeaderControl
    {
        private RendererCache rendererCache;
        private ComponentCache componentCache;

        public CachingHeaderControl()
        {
            super();
            rendererCache = new RendererCache();
            componentCache = new ComponentCache();
        }

        /**
         * The level is not used; every slot gets a fresh renderer from the current factory.
         */
        private TreeTableHeaderRenderer newRenderer(int level)
        {
            return treeHeaderFactory.createTreeRenderer();
        }

        private TreeTableHeaderRenderer cachedRenderer(int level)
        {
            return rendererCache.getRenderer(level);
        }

        private void clear()
        {
            rendererCache.clear();
            componentCache.clear();
        }

        public Component getTreeTableCellRendererComponent(JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row, int column,
            boolean leaf, boolean expanded,
            TreeTableColumnModelAdapter model,
            TreePath path,
            TableCellRenderer inner, int level)
        {
            TreeTableHeaderRenderer renderer = cachedRenderer(level);
            Component comp = renderer.getTreeTableCellRendererComponent(table, value, isSelected, hasFocus, row, column, leaf, expanded, model, path, inner, level);

            // The component is stored so dispatchMouseEvent can map pointer positions into its
            // coordinates.
            componentCache.setComponent(comp, level);            

            return comp;
        }

        private boolean dispatchMouseEvent(MouseEvent e, Component comp, TreeTableHeader header)
        {
            if (comp == null)
            {
                return false;
            }

            Point point = e.getPoint();
            // A point outside any group level falls back to level 0.
            int level = header.groupLevelAtPoint(point);

            if (level == -1)
            {
                level = 0;
            }

            TreeTableHeaderRenderer renderer = cachedRenderer(level);
            Component rendererComponent = (Component) componentCache.getComponent(level);

            Point diff = null;

            // With no component rendered yet for that level the offset is zero and the event
            // passes unchanged.
            if (rendererComponent == null)
            {
                diff = new Point();
            }
            else
            {

                // The point is converted into the rendered component's space and shifted
                // horizontally by comp's x; the difference to the original point is the offset
                // used below.
                Point renderOrigin = SwingUtilities.convertPoint(comp, point, rendererComponent);                
                renderOrigin.translate(-comp.getX(), 0);                
                diff = new Point(point.x - renderOrigin.x, point.y - renderOrigin.y);
            }

            try
            {
                // The event is moved into renderer coordinates for the call and moved back in the
                // finally block, so the caller sees its original coordinates even if the renderer
                // throws.
                e.translatePoint(-diff.x, -diff.y);

                return renderer.handleEvent(e, header);
            }
            finally
            {
                e.translatePoint(diff.x, diff.y);
            }
        }

        private void cacheRenderer(TreeTableHeaderRenderer renderer, int level)
        {
            rendererCache.setRenderer(renderer, level);            
        }

        private class ComponentCache
        {
            Component[] components;

            ComponentCache()
            {
                components = new Component[0];
            }

            /**
             * Reading past the end grows the array to level + 1 with null slots, so an unseen
             * level returns null and never throws.
             */
            Component getComponent(int level)
            {
                if (level >= components.length)
                {
                    Component[] tmp = new Component[level + 1];

                    System.arraycopy(components, 0, tmp, 0, components.length);

                    for (int i = components.length; i<=level; i++)
                    {
                        tmp[i] = null;
                    }

                    components = tmp;
                }

                return components[level];
            }

            /**
             * Writing past the end grows the array so the slot at level exists; slots in between
             * stay null.
             */
            void setComponent(Component component, int level)
            {
                if (level >= components.length)
                {
                    Component[] tmp = new Component[level + 1];
                    System.arraycopy(components, 0, tmp, 0, components.length);

                    for (int i = components.length; i<level; i++)
                    {
                        tmp[i] = null;
                    }

                    components = tmp;
                }

                components[level] = component;

            }

            /** Delete all cached components.
             */
            public void clear()
            {
                // After clearing, the array is empty and later reads grow it again.
                if (components != null)
                {
                    for (int i = 0; i<components.length; i++)
                    {
                        components[i] = null;
                    }
                    components = new Component[0];
                }
            }
        }

        private class RendererCache
        {
            TreeTableHeaderRenderer[] renderers;

            RendererCache()
            {
                renderers = new TreeTableHeaderRenderer[0];
            }

            /**
             * Reading past the end grows the array to level + 1 and fills every new slot with a
             * renderer from the factory, so reading level 2 on an empty cache creates renderers
             * for levels 0, 1 and 2.
             */
            TreeTableHeaderRenderer getRenderer(int level)
            {
                if (level >= renderers.length)
                {
                    TreeTableHeaderRenderer[] tmp = new TreeTableHeaderRenderer[level + 1];
                    System.arraycopy(renderers, 0, tmp, 0, renderers.length);

                    for (int i = renderers.length; i<=level; i++)
                    {
                        tmp[i] = newRenderer(i);
                    }

                    renderers = tmp;
                }

                return renderers[level];
            }

            /**
             * Growing the array fills the slots below level with factory renderers before the
             * given renderer takes slot level.
             */
            void setRenderer(TreeTableHeaderRenderer renderer, int level)
            {
                if (level >= renderers.length)
                {
                    TreeTableHeaderRenderer[] tmp = new TreeTableHeaderRenderer[level + 1];
                    System.arraycopy(renderers, 0, tmp, 0, renderers.length);

                    for (int i = renderers.length; i<level; i++)
                    {
                        tmp[i] = newRenderer(i);
                    }

                    renderers = tmp;
                }

                renderers[level] = renderer;

            }

            /** Delete all cached renderers.
             */
            public void clear()
            {
                // Dropping all renderers means the next getRenderer call fetches new ones from the
                // current factory.
                if (renderers != null)
                {
                    for (int i = 0; i<renderers.length; i++)
                    {
                        renderers[i] = null;
                    }
                    renderers = new TreeTableHeaderRenderer[0];
                }
            }

            /**
             * Each cached renderer is first rendered once with the root path, header row i, column
             * 0 and the default inner renderer so it has a component, then that component tree and
             * the renderer get their UI updated.
             */
            void update()
            {
                for (int i = 0; i<renderers.length; i++)
                {
                    if (renderers[i] != null)
                    {
                        TreePath path = new TreePath(getTreeTableColumnModelAdapter().getTreeTableColumnModel().getRoot());

                        Component rendererComponent = renderers[i].getTreeTableCellRendererComponent(getTable(), null, false, false, i, 0, false, false, getTreeTableColumnModelAdapter(), path, DefaultRendererProvider.getDefaultRenderer(TreeTableHeader.this), i);
                        SwingUtilities.updateComponentTreeUI(rendererComponent);

                        renderers[i].updateUI();
                    }
                }
            }
        }
    }

    /**
     * Reacts to the adapter replacing its column model or its tree, moving the matching listener
     * and rebuilding the groups.
     */
    private class PropertyHandler implements PropertyChangeListener
    {

        public void propertyChange(PropertyChangeEvent e)
        {
            if (e.getPropertyName().equals("TreeTableColumnModel"))
            {
                TreeTableColumnModel oldModel = (TreeTableColumnModel) e.getOldValue();
                TreeTableColumnModel newModel = (TreeTableColumnModel) e.getNewValue();

                if (oldModel != null)
                {
                    oldModel.removeTreeModelListener(getTreeModelListener(TreeTableHeader.this));
                }
                // The new model is assumed non-null here; it gets the same model listener instance
                // that was removed from the old one.
                newModel.addTreeModelListener(getTreeModelListener(TreeTableHeader.this));

                // The tree is pointed at the new model before its UI is reset, so the rebuilt UI
                // state and groups follow the new model.
                getTree().setModel(newModel);
                resetTreeModel(getTree());
                setGroupColumnModel(createDefaultGroupColumnModel());
                columnsChanged();
            }
            else if (e.getPropertyName().equals("TreeTableColumnModel.Tree"))
            {
                JTree oldTree = (JTree) e.getOldValue();
                JTree newTree = (JTree) e.getNewValue();

                if (oldTree != null)
                {
                    oldTree.removeTreeExpansionListener(getExpansionListener(TreeTableHeader.this));
                }
                // Only the expansion listener moves to the new tree; the tree's UI is then rebuilt
                // and groups regenerated from its expansion state.
                newTree.addTreeExpansionListener(getExpansionListener(TreeTableHeader.this));

                resetTreeModel(newTree);
                columnsChanged();
            }
        }
    }

    private class RendererWrapper implements TableCellRendererWrapper
    {
        protected TableCellRenderer cellRenderer;

        public TableCellRenderer getRenderer()
        {
            return cellRenderer;
        }

        public void setRenderer(TableCellRenderer renderer)
        {
            cellRenderer = renderer;
        }

        /**
         * The header row, clamped to 0 for negative values, is used as the level; the header row
         * and column index are passed to ancestorRowOf to pick the tree row whose path supplies
         * the state.
         */
        public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean isFocused,
            int row, int column)
        {
            int level = ((row >= 0) ? row : 0);

            int treeRow = ancestorRowOf(TreeTableHeader.this, row, column);

            JTree tree = getTree();
            TreePath p = tree.getPathForRow(treeRow);

            // Without a tree path the cell is drawn by the wrapped renderer, or by a default one:
            // the header default for negative rows, the group default for the level otherwise.
            if (p == null)
            {
                TableCellRenderer inner = cellRenderer;

                if (inner == null)
                {
                    if (row < 0)
                    {
                        inner = DefaultRendererProvider.getDefaultRenderer(TreeTableHeader.this);
                    }
                    else
                    {
                        inner = getDefaultGroupRenderer(level);
                    }
                }

                return inner.getTableCellRendererComponent(table, value, isSelected, isFocused, row, column);
            }

            boolean expanded = tree.isExpanded(p);
            boolean leaf = tree.getModel().isLeaf(p.getLastPathComponent());

            // A non-leaf node at level 1 or deeper is drawn as a leaf when the group at level - 1
            // on the column's path to the root has the cell value as header value, compared by
            // reference.
            if (!leaf)
            {
                if (level > 0)
                {
                    TableColumn tc = table.getTableHeader().getColumnModel().getColumn(column);
                    GroupTableColumn[] path = getPathToRoot(tc);

                    int groupLevel = level - 1;
                    if (path != null && groupLevel < path.length && path[groupLevel].getHeaderValue() == value)
                    {
                        leaf = true;
                    }
                }
            }
            
            TableCellRenderer inner = cellRenderer;

            if (inner == null)
            {
                if (row < 0)
                {
                    inner = DefaultRendererProvider.getDefaultRenderer(TreeTableHeader.this);
                }
                else
                {
                    inner = getDefaultGroupRenderer(level);
                }
            }
            
            // The cached renderer for this level draws the cell around the chosen inner renderer,
            // and its component is remembered for mouse dispatch.
            return headerControl.getTreeTableCellRendererComponent(table, value, isSelected, isFocused, row, column, leaf, expanded, getTreeTableColumnModelAdapter(), p, inner, level);
        }

        public int getPriority()
        {
            return 3;
        }
    }

    /**
     * Every tree model event first updates the groups and then repaints the header and table.
     */
    private class TreeModelHandler implements TreeModelListener
    {
        public void treeNodesChanged(TreeModelEvent e)
        {
            nodesChanged(e);

            repaintOwner(TreeTableHeader.this);
        }

        public void treeNodesInserted(TreeModelEvent e)
        {
            nodesInserted(e);

            repaintOwner(TreeTableHeader.this);
        }

        public void treeNodesRemoved(TreeModelEvent e)
        {
            nodesRemoved(e);

            repaintOwner(TreeTableHeader.this);
        }

        public void treeStructureChanged(TreeModelEvent e)
        {
            structureChanged(e);

            // After a structure change, zero-width columns are shown again only for nodes that are
            // collapsed.
            updateColumnVisibility(TreeTableHeader.this, false, true);            

            repaintOwner(TreeTableHeader.this);
        }
    }

    /**
     * busy is true while no event is being handled; it is cleared during handling so expansion
     * events fired by the handling itself are ignored, and the finally block restores it even on
     * an exception.
     */
    private class ExpansionHandler implements TreeExpansionListener
    {
        boolean busy = true;

        public void treeExpanded(TreeExpansionEvent e)
        {
            if (busy)
            {
                busy = false;
                try
                {
                    nodeExpanded(e.getPath());
                    // Groups are rebuilt before the optional hiding of the node's own column, so
                    // the group exists when the column shrinks.
                    wasExpanded(e.getPath());
                }
                finally
                {
                    busy = true;
                }

                // The repaint runs only after a handled event, not for ignored nested ones.
                repaintOwner(TreeTableHeader.this);
            }
        }

        public void treeCollapsed(TreeExpansionEvent e)
        {
            if (busy)
            {
                busy = false;
                try
                {
                    nodeCollapsed(e.getPath());
                    wasCollapsed(e.getPath());
                }
                finally
                {
                    busy = true;
                }

                repaintOwner(TreeTableHeader.this);
            }
        }
    }

    private static class PathDepthComparator implements Comparator
    {
        /**
         * Orders deeper paths first: path counts 4 and 2 give res 2, returned as -2, so the deeper
         * path sorts before the shallower one.
         */
        public int compare(Object o1, Object o2)
        {
            TreePath tp1 = (TreePath) o1;
            TreePath tp2 = (TreePath) o2;

            //we want to be sorted descending by depth
            int res = tp1.getPathCount() - tp2.getPathCount();

            if (res == 0)
            {
                // Equal depths are ordered by hash code difference, so two different paths with
                // the same hash code compare as equal.
                return tp1.hashCode() - tp2.hashCode();
            }

            return -res;
        }
    }

    /**
     * Holds the four column settings hideColumn overwrites, so showColumn can put them back.
     */
    private static class SavedColumnState
    {
        int min;
        int width;
        int preferredWidth;
        boolean resizable;

        SavedColumnState(int min, int width, int preferredWidth, boolean resizable)
        {
            super();
            this.min = min;
            this.width = width;
            this.preferredWidth = preferredWidth;
            this.resizable = resizable;            
        }
    }
}
