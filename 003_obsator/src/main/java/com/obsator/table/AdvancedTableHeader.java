package com.obsator.table;

import com.obsator.defaults.DefaultRendererProvider;
import com.obsator.core.startup.AppInitializer;
import com.obsator.renderers.TableCellRendererWrapper;
import com.obsator.renderers.TableCellRendererWrapperFactory;
import com.obsator.swingutil.SwingReflectionUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A table header which supports tool tips of the header renderer components,
 * renderer wrapper chains and vetoable column moves.
 */
public class AdvancedTableHeader extends JTableHeader
    implements VetoableTableColumnModelListener {

    private class HeaderRendererWrapper
        implements TableCellRendererWrapper {

        TableCellRenderer wrappedRenderer;

        protected HeaderRendererWrapper(TableCellRenderer toWrap) {
            setRenderer(toWrap);
        }

        public AdvancedTableHeader getOwner() {
            return AdvancedTableHeader.this;
        }

        public TableCellRenderer getRenderer() {
            return wrappedRenderer;
        }

        public void setRenderer(TableCellRenderer renderer) {
            this.wrappedRenderer = renderer;
        }

        /**
         * Prepares the renderer by gradually calling each
         * TableCellRendererWrapper in a chain of wrappers and calling eventually
         * getTableCellRendererComponent in way that the renderer (delegate)
         * is called. Then it returns the component prepared by the renderer
         * (to be precise, it returns the one prepared by the first
         * TableCellRendererWrapper).
         *
         */
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {

            // A null wrapped renderer means the column had no header renderer of its own, so the
            // header's current default renderer is used.
            TableCellRenderer delegate = wrappedRenderer;
            if (delegate == null) {
                // Re-query each time since an L&F switch can cause the
                // TableHeader's default renderer to be replaced.
                delegate = DefaultRendererProvider.getDefaultRenderer(table.getTableHeader());
            }

            TableCellRenderer rend;  // the first rendererWrapper

            // The wrapper chain is one list shared by every column, so the last wrapper's inner
            // renderer is reset to this column's delegate on every call. The first wrapper then
            // starts the chain, and the call ends at that delegate.
            if (wrappers.size() > 0) {
                rend = (TableCellRendererWrapper) wrappers.get(0);
                // set actual delegate to last
                ((TableCellRendererWrapper) wrappers.get(wrappers.size() - 1)).
                setRenderer(delegate);
            }
            else {
                // nothing to wrap.
                return delegate.getTableCellRendererComponent(table,
                    value,
                    isSelected,
                    hasFocus,
                    row,
                    column);
            }

            return rend.getTableCellRendererComponent(table,
                    value,
                    isSelected,
                    hasFocus,
                    row,
                    column);

        }

        // from TableCellRendererWrapper
        public int getPriority() {
            // A fixed priority for the header wrapper; it is not among the wrappers that
            // initFactories sorts.
            return -20;
        }
    }

    /*
     * Implementation classes
     */

    //
    // A WeakReference which implements TableCellRenderer
    //
    private static class WeakRendererReference
        extends WeakReference
        implements TableCellRenderer
    {
        private WeakRendererReference(TableCellRenderer toWrap) {
            super(toWrap);
        }

        public Component getTableCellRendererComponent(
                                                JTable table,
                                                Object value,
                                                boolean isSelected,
                                                boolean hasFocus,
                                                int row,
                                                int column) {

            // Once the referenced renderer has been collected, the header's current default
            // renderer is used instead.
            TableCellRenderer delegate = (TableCellRenderer) get();
            if (delegate == null) {
                // Re-query each time since an L&F switch can cause the
                // TableHeader's default renderer to be replaced.
                delegate = DefaultRendererProvider.getDefaultRenderer(table.getTableHeader());
            }

            return delegate.getTableCellRendererComponent(
                                                          table,
                                                          value,
                                                          isSelected,
                                                          hasFocus,
                                                          row,
                                                          column);
        }
    }

    /*
     * Return true if the pointer is within the bottom 4 pixels of the header.
     */
    private boolean isInResizeZone(Point p) {
        // Strictly greater than height-4. With a height of 24, y values of 21 and above count as
        // the resize zone.
        if (p.getY() > (this.getHeight() - 4)) {
            return true;
        }
        else {
            return false;
        }
    }

    /*
     * Changes the cursor when the pointer is in a valid resizing position.
     */
    private void updateCursor(MouseEvent e) {
        if(isInResizeZone(e.getPoint())) {
            Cursor cursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
            // getPredefinedCursor returns shared instances, so an identity comparison is enough to
            // skip setting the cursor again.
            if (getCursor() != cursor) {
                setCursor(cursor);
            }
        }
    }

    /**
     * changes header height upon user request
     */
    private void setHeaderHeight(MouseEvent e) {

        // This needs at least one column and a header renderer on column 0. The preferred height
        // of that renderer's component is set to the mouse y, and then the header is resized.
        TableCellRenderer dr = getColumnModel().getColumn(0).getHeaderRenderer();
        Component c = dr.getTableCellRendererComponent(table, "de", true, true, -1, -1);

        if (c instanceof JComponent) {
            Dimension prefSize = c.getPreferredSize();
            prefSize.height = e.getY();
            ((JComponent)c).setPreferredSize(prefSize);
            this.resizeAndRepaint();
        }
    }

    /**
     * Resize helper fields
     */
    private transient MouseMotionListener mouseMotionListener;
    private transient MouseListener mouseListener;
    private transient int pressY;
    private transient boolean isDragging = false;


    /*
     * Updates the cursor on mouse moves and changes the header height while
     * a resize drag is in progress.
     */
    private class MouseMotionHandler extends MouseMotionAdapter {

        /*
         * On a mouse motion event, update the cursor as described above.
         */
        public void mouseMoved(MouseEvent e) {
            updateCursor(e);
        }

        private boolean isPointInZone(Point p) {
            return true;
        }

        public void mouseDragged(MouseEvent e) {
            if (isDragging) {
                // resize
                setHeaderHeight(e);
            }
        }
    }


    /*
     * Listens for MouseEvents denoting the start and end of a drag operation
     * and sets the dragging state variable accordingly.
     */
    private class DragStateListener extends MouseAdapter {

        public void mousePressed(MouseEvent e) {
            if (isInResizeZone(e.getPoint())) {
                pressY = e.getY();
                isDragging = true;
            }
        }

        public void mouseReleased(MouseEvent e) {
            isDragging = false;
        }
    }

    // -----------------------------------------------------------------------


    private class HeaderRendererListener implements PropertyChangeListener {

        boolean updating = true;

        public void propertyChange(PropertyChangeEvent evt) {
            if (!updating) {
                return;
            }
            if (evt.getPropertyName().equals("headerRenderer")) {
                Object sour = evt.getSource();
                if (sour instanceof TableColumn) {
                    // Values that are already a HeaderRendererWrapper are left alone. Any other
                    // renderer assigned from outside gets wrapped, so the column keeps going
                    // through this header's wrapper chain.
                    if (!(evt.getNewValue() instanceof HeaderRendererWrapper)) {
                        TableColumn col = (TableColumn) sour;
                        // setHeaderRenderer below fires another "headerRenderer" event on this
                        // same listener. Clearing the flag makes that nested event return at once,
                        // and the finally block turns it back on even if the setter throws.
                        updating = false;
                        try {
                            col.setHeaderRenderer(new HeaderRendererWrapper((TableCellRenderer) evt.getNewValue()));
                        }
                        finally {
                            updating = true;
                        }
                    }
                }
            }
        }
    }


    /*
     * Fields
     */

    /**
     * Tool Tip handling - the current component acting as renderer.
     */
    private transient Component hoverComponent;

    protected List factories = new ArrayList();

    private transient int dragOriginX;
    private transient int lastMouseX;
    private transient boolean moveAllowed;

    /**
     * x coordinate of the last processed mouse event.
     */
    private transient int lastEventX;

    // -----------------------------------------------------------------------

    /**
     * Whether reordering is currently enabled (is only an indicator)
     */
    private transient boolean reorderEnabled = true; // default

    // -----------------------------------------------------------------------

    /**
     * Helper field to convert coordinates in various methods.
     * May be null.
     */
    private transient AdvancedJScrollPane scroller;

    /**
     * Helper field to check whether the table is a dummy table.
     * May be null.
     */
    private transient AdvancedJTable advancedTable;

    // -----------------------------------------------------------------------

    /**
     * wrapper-Liste
     */
    private List wrappers = new ArrayList();

    /**
     * property change listener to detect external changes to the header
     * renderers.
     */
    private PropertyChangeListener headerRendererListener;

    // -----------------------------------------------------------------------

    public AdvancedTableHeader() {
        this(null);
    }

    public AdvancedTableHeader(TableColumnModel cm) {
        super(cm);
        AppInitializer.initialize();
        moveAllowed = true;

        // The listener exists only after super(cm) has already installed and wrapped the model.
        // Columns wrapped during the superclass constructor get no listener until the model or
        // table is set again, because adding a null listener has no effect.
        headerRendererListener = new HeaderRendererListener();
    }

    private void installListeners() {
    }


    /**
     * needs scroller-pane for certain funktionalities
     */
    public void addNotify() {
        super.addNotify();
        Component parent = getParent();
        if (parent == null) {
            return; // nothing to do
        }
        Container grandParent = parent.getParent();
        if (grandParent instanceof AdvancedJScrollPane) {
            scroller = (AdvancedJScrollPane) grandParent;
        }
    }

    /**
     * Adds the specified factory to this adapter. This method may be called
     * multiple times.
     */
    public void addWrapperFactory(TableCellRendererWrapperFactory factory) {
        factories.add(factory);
        initFactories();
        // for the viewable wrappers to become initialized
        repaint();
    }


    /**
     * Decides if a move is allowed.
     * Aimed to be overridden by sub-classes.
     */
    protected boolean canMove(int oldIndex, int newIndex) {
        if (advancedTable != null) {
            // Moving into index 0 is vetoed while the first column is fixed, whatever the old
            // index was.
            if (newIndex == 0 && advancedTable.isFirstColumnFixed()) {
                return false; // es ist egal, welchen index alte column hatte
            }
        }
        return true; // not vetoed
    }

    /**
     * Invoked when a column has been added.
     *
     * @param e the {@link TableColumnModelEvent}
     */
    // VetoableTableColumnModelListener
    public void columnAdded(TableColumnModelEvent e) {
        super.columnAdded(e);

        int index = e.getToIndex();
        int count = columnModel.getColumnCount();
        // The added index must be inside the model, otherwise this throws.
        if (count > index) {
            setRenderer(getColumnModel().getColumn(index));
        }
        else {
            throw new IndexOutOfBoundsException("column added at an invalid position: " + index);
        }
    }

    // VetoableTableColumnModelListener
    /**
     * Invoked when a column is about to be added to a table column model.
     * This event should be used to determine whether a new column should
     * be added to a table column model.
     *
     * @param e the {@link TableColumnModelEvent}
     * @throws ColumnModelVetoException if the column cannot be added.
     */
    public void columnWillBeAdded(TableColumnModelEvent e)
        throws ColumnModelVetoException {
    }

    /**
     * Invoked when a column is about to be moved in a table column model.
     * This event should be used to determine whether a column should be
     * moved.
     *
     * @param e the {@link TableColumnModelEvent}
     * @throws ColumnModelVetoException if the column cannot be moved.
     */
    // VetoableTableColumnModelListener
    public void columnWillBeMoved(TableColumnModelEvent e)
        throws ColumnModelVetoException {
        int fromIndex = e.getFromIndex();
        int toIndex = e.getToIndex();

        // A move to the same index is never vetoed and does not change the move state.
        if (fromIndex == toIndex) {
            return;
        }
        else if (!moveAllowed)
        {
            // Once a move has been vetoed, every later model move is refused until
            // setDraggedColumn(null) or getDraggedDistance resets moveAllowed. Until then,
            // doProcessMouseMotionEvent moves the dragged column itself.
            repaintAll(); // header and table
            throw new ColumnModelVetoException(e);
        }
        else if (draggedColumn == null) {
            // Without a dragged column the move comes from code, not from a mouse drag, so canMove
            // is not consulted.
            moveAllowed = true;
            return;
        }

        boolean allowed = true;

        if (!canMove(fromIndex, toIndex)) {
            allowed = false;
        }

        if (allowed == false) {
            moveAllowed = false;
            repaintAll();
        }
        else {
            moveAllowed = true;
            // The drag origin is rebased so that getDraggedDistance, computed as lastMouseX minus
            // dragOriginX, matches the distance the superclass tracks.
            dragOriginX = (lastMouseX - draggedDistance);
        }
        if (draggedColumn == null) {
            moveAllowed = true;
        }
        if (!allowed) {
            throw new ColumnModelVetoException(e);
        }
    }

    /**
     * Invoked when a column is about to be removed from a table column model.
     * This event should be used to determine whether a column should be
     * removed from a table column model.
     *
     * @param e the {@link TableColumnModelEvent}
     * @throws ColumnModelVetoException if the column cannot be removed.
     */
    public void columnWillBeRemoved(TableColumnModelEvent e)
        throws ColumnModelVetoException {
    }

    /**
     * Shifts the event horizontally to the coordinates of the scroller,
     * if there is one. The event itself is modified and returned.
     */
    private MouseEvent translateEventToScroller(MouseEvent e, int extraOffset) {
        MouseEvent translated = e;
        if (scroller != null) {
            int offset = scroller.convertX(e.getX(), extraOffset) - e.getX();
            if (offset != 0) {
                // The event itself is translated in place, so the caller's reference now holds the
                // shifted coordinates.
                translated.translatePoint(offset, 0);
            }
        }
        return translated;
    }

    protected TableColumnModel createDefaultColumnModel() {
        return new DefaultVetoableColumnModel();
    }

    /**
     * Helper method called by {@link #processMouseEvent(MouseEvent)}.
     * Reordering is disabled while pressing on a column which may not be
     * reordered, with the right mouse button or with a non-default cursor.
     */
    protected void doProcessMouseEvent(MouseEvent e) {

        if (handleEvent(e, hoverComponent)) {
            return;
        }

        if (e.getID() == MouseEvent.MOUSE_PRESSED) {
            Point p = e.getPoint();
            dragOriginX = p.x;

            int column = columnAtPoint(p);
            if (column >= 0) {
                // reorderingAllowed seems to be just an indicator - it is
                // not used inside BasicTableHeaderUI, hence we need to
                // decide...
                boolean reallynotReorderable = !isReorderingAllowed(column) || !isReorderingAllowed(p);
                boolean rightMouse = SwingUtilities.isRightMouseButton(e);

                Cursor curs = getCursor();
                boolean isDefaultCursor = (curs == Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

                // While this press is dispatched, getReorderingAllowed returns false, so the
                // superclass does not begin a column drag. A non-default cursor means the press is
                // on a resize zone.
                if (reallynotReorderable || rightMouse || !isDefaultCursor) {
                    // process the press with reordering disabled
                    reorderEnabled = false;
                    super.processMouseEvent(e);
                    // Reordering is re-enabled right after the press, so this restriction only
                    // affects this one press.
                    reorderEnabled = true;
                    return;
                }
            }
        }

        // super: just fire the events
        super.processMouseEvent(e);

    }

    /**
     * Helper method called by {@link #processMouseMotionEvent(MouseEvent)}. This
     * method will create a decision on which original method of a
     * {@link JTableHeader} to call.
     */
    protected void doProcessMouseMotionEvent(MouseEvent e) {

        if (handleEvent(e, hoverComponent)) {
            return;
        }

        if (e.getID() == MouseEvent.MOUSE_DRAGGED) {

            int mouseX = e.getX();

            // A drag with no horizontal change is passed on without touching the veto state or
            // lastMouseX.
            int deltaX = mouseX - lastMouseX;
            if (deltaX == 0) {
                super.processMouseMotionEvent(e);
                return;
            }

            // a previously vetoed move: move the dragged column ourselves
            if (!moveAllowed && this.draggedColumn != null && tryMoveDraggedColumn(e, deltaX)) {
                // This column was moved here by tryMoveDraggedColumn, so the superclass only
                // updates the drag display. The veto state stays set for the rest of the drag.
                moveAllowed = false;
                super.processMouseMotionEvent(e);
                lastMouseX = mouseX;
                return;
            }

            lastMouseX = mouseX;
        }

        super.processMouseMotionEvent(e);
    }

    /**
     * Gets the component at specified Point.
     */
    public Component getComponentAtPoint(Point p) {
        Component comp = null;

        int column = columnAtPoint(p);
        if (column >= 0) {
            TableColumn aColumn = columnModel.getColumn(column);
            TableCellRenderer renderer = aColumn.getHeaderRenderer();
            if (renderer == null) {
                // Re-query each time since an L&F switch can cause the
                // TableHeader's default renderer to be replaced.
                renderer = DefaultRendererProvider.getDefaultRenderer(this);
            }
            Component rendererForComponent = renderer.getTableCellRendererComponent(table, aColumn.
                getHeaderValue(), false, false, -1, column);

            // The renderer component is taken out of any earlier parent before it is positioned on
            // its own, so its bounds are not managed by that parent.
            if (rendererForComponent.getParent() != null) {
                // remove the component from its previous parent.
                rendererForComponent.getParent().remove(rendererForComponent);
            }
            Rectangle r = getHeaderRect(column);

            // set bounds so that its child components can be located
            rendererForComponent.setBounds(r);
            // The point is converted to coordinates relative to the header cell, since the
            // component's bounds equal that cell.
            comp = rendererForComponent.getComponentAt(p.x - r.x, p.y - r.y);
        }
        return comp;
    }

    /**
     * Overridden method from {@link JTableHeader}. As long as movement is not
     * allowed, the distance is computed from the mouse positions.
     */
    public int getDraggedDistance() {
        if (moveAllowed) {
            return super.getDraggedDistance();
        }
        else {
            // While moves are vetoed, the distance comes from the mouse positions and not from the
            // superclass. Once the two agree, normal tracking resumes.
            int dragDist = (lastMouseX - dragOriginX);
            if (draggedDistance == dragDist) {
                moveAllowed = true;
            }
            return dragDist;
        }
    }

    // if columns may be reordered
    public boolean getReorderingAllowed() {
        return reorderEnabled && super.getReorderingAllowed();
    }

    // Returns the point in unscrolled coordinates.
    private Point convertToUnscrolled(MouseEvent e) {
        Point scrolledPoint = e.getPoint();
        if (scroller == null) {
            return scrolledPoint;
        }
        int x = scroller.convertBackX(scrolledPoint.x);
        int y = scroller.convertBackY(scrolledPoint.y);
        return new Point(x, y);
    }

    public Point getToolTipLocation(MouseEvent e) {
        if (getToolTipText(e) == null) {
            return null;
        }
        Point p = e.getPoint();
        Point unscrolled = convertToUnscrolled(e);
        // Without a scroll offset, null leaves the tool tip at its default position. Otherwise it
        // is placed 20 pixels below the unscrolled point.
        if (unscrolled.equals(p)) {
            return null;
        }
        unscrolled.y += 20;
        return unscrolled;
    }

    /**
     * Returns the tool tip of the renderer component below the mouse, or the
     * header's own tool tip if there is none.
     */
    public String getToolTipText(MouseEvent e) {
        String retValue = null;
        Point p = e.getPoint();

        Rectangle r = null;
        Component component = null;
        int colIndex;
        if ((colIndex = columnModel.getColumnIndexAtX(p.x)) != -1) {
            TableColumn aColumn = columnModel.getColumn(colIndex);
            TableCellRenderer renderer = aColumn.getHeaderRenderer();
            if (renderer == null) {
                // Re-query each time since an L&F switch can cause the
                // TableHeader's default renderer to be replaced.
                renderer = DefaultRendererProvider.getDefaultRenderer(this);
            }

            component = renderer.getTableCellRendererComponent(
                this.getTable(),
                aColumn.getHeaderValue(),
                false,
                false,
                -1,
                colIndex);
            boolean wrapped = (component instanceof WrapperCellRendererPane);
            boolean jc = (component instanceof JComponent);
            if (wrapped || jc) {
                r = getHeaderRect(colIndex);

                // The event is retargeted in coordinates relative to the header cell, so the
                // renderer component can locate its child under the mouse.
                p.translate(-r.x, -r.y); // relative event coords
                MouseEvent me =
                    SwingReflectionUtil.retargetMouseEvent(e,
                    component, // the target component is the new source,
                    p.x,
                    p.y);

                // The renderer component may be shared and painted elsewhere since, so it gets the
                // cell bounds here.
                component.setBounds(r);
                if (wrapped) {
                    retValue = ((WrapperCellRendererPane) component).getToolTipText(me);
                }
                else {
                    retValue = ((JComponent) component).getToolTipText(me);
                }
            }
        }
        // usual tool tip
        if (retValue == null) {
            retValue = this.getToolTipText();
        }
        return retValue; // will be null if null
    }

    /**
     * May be overridden by subclasses. Should return <code>true</code>,
     * if a mouse event should be stopped.
     */
    protected boolean handleEvent(MouseEvent e, Component comp) {
        return false;
    }


    /**
     * Initializes this adapter's rendering wrapper chain. Is to be called
     * whenever a wrapping factory is added or removed.
     */
    protected void initFactories() {

        // get rid of old wrappers
        List oldWrappers = this.wrappers;
        if ((oldWrappers != null) && (oldWrappers.size() > 0)) {
            for (int i = 0; i < oldWrappers.size(); i++) {
                TableCellRendererWrapper oldw = (TableCellRendererWrapper)
                oldWrappers.get(i);
                // Old wrappers are detached from their inner renderers before the new chain is
                // built, so they no longer reach any column's delegate.
                oldw.setRenderer(null);
            }
        }

        // add the new ones
        // In den Treeset kommen alle RendererWrapper nach Priorität.
        Set sorter;
        // The set orders wrappers by ascending priority and breaks ties by class name. A second
        // wrapper with the same priority and the same class name compares as equal and is not
        // added, so only one of them is kept.
        sorter = new TreeSet(new Comparator() {
            public int compare(Object o1, Object o2) {
                TableCellRendererWrapper wrapper1;
                TableCellRendererWrapper wrapper2;
                wrapper1 = (TableCellRendererWrapper) o1;
                wrapper2 = (TableCellRendererWrapper) o2;
                int result = wrapper1.getPriority() - wrapper2.getPriority();
                if (result == 0) {
                    result = wrapper1.getClass().getName().compareTo(wrapper2.getClass().getName());
                }
                return result;
            }
        });

        for (int i = 0; i < factories.size(); i++) {

            TableCellRendererWrapperFactory factory = (TableCellRendererWrapperFactory)
            factories.get(i);
            TableCellRendererWrapper rw = factory.createRendererWrapper();
            sorter.add(rw);
        }

        // Each wrapper's renderer becomes the next one in order, so the lowest priority is
        // outermost. For example, priorities 10, -3 and 5 give the chain -3 -> 5 -> 10, and the
        // header wrapper sets the delegate of 10 on each render.
        TableCellRendererWrapper prev = null;
        TableCellRendererWrapper succ = null;
        List setAsList = new ArrayList(sorter);

        for (int i = 0; i < setAsList.size(); i += 1) {
            if (i == 0) {
                // first item
                if (setAsList.size() == 1) {
                    // then it is also the last item
                    prev = (TableCellRendererWrapper) setAsList.get(i);
                }
                else {
                    // it is the first item
                    prev = (TableCellRendererWrapper) setAsList.get(i);
                }
            }
            else {
                // not first item, set successor of predecessor
                succ = (TableCellRendererWrapper) setAsList.get(i);
                prev.setRenderer(succ);
                prev = succ;
            }
        }

        // The list must be replaced before the old one is cleared. Clearing happens to the old
        // list object, never to the chain that is now in use.
        this.wrappers = setAsList;

        oldWrappers.clear();
    }

    /**
     * Initializes the local vars.
     * Overlapping method of base class.
     */
    protected void initializeLocalVars() {
        super.initializeLocalVars();

        mouseMotionListener = new MouseMotionHandler();
        mouseListener = new DragStateListener();
        installListeners();
    }

    /**
     * Returns if <code>columnIndex</code> may be reordered.
     */
    public boolean isReorderingAllowed(int columnIndex) {
        if (advancedTable != null) {
            boolean notAllowed = advancedTable.isDummyColumn(columnIndex)
                || ((columnIndex == 0) && advancedTable.isFirstColumnFixed());
            return !notAllowed;
        }
        else {
            return true;
        }
    }

    /**
     * Returns if <code>p</code> may be reordered. Always <code>true</code>
     * here; may be overridden by subclasses.
     */
    public boolean isReorderingAllowed(Point p) {
        return true;
    }

    /*
     * Modifies the behavior of the method to determine the new index
     * of a column as it is being dragged so that once the adjacent column is
     * halfway underneath the dragged column, it is moved.
     */
    private boolean tryMoveDraggedColumn(MouseEvent e, int deltaX) {
        TableColumnModel columnModel = getColumnModel();
        int count = columnModel.getColumnCount();
        int last = count - 1;

        TableColumn draggedColumn = getDraggedColumn();
        int dragDist = getDraggedDistance();

        // This is the dragged column's offset from its slot after this event. A positive value
        // means it sits to the right of its slot, a negative value to the left.
        int newGapX = dragDist + deltaX;
        boolean moved = false;

        int oldIndex = indexOfColumn(draggedColumn);

        // Right drag: the move happens once the dragged column's right edge has passed half of the
        // next column. Example with margin 0: a dragged column at x=100 with width 80 and a next
        // column at x=180 with width 60 give a threshold of 30. A gap of 35 puts the right edge at
        // 215, and 215-180=35 is over 30, so the column moves. The new gap is then
        // 35-(160-100)=-25.
        if (newGapX > 0) { // dragged to the right

            Rectangle orgHeaderRect = getHeaderRect(oldIndex); // shown
            int oldNextGapX = orgHeaderRect.x; // x - gap = boundary
            int colEndX = oldNextGapX + draggedColumn.getWidth();
            int newColEndX = colEndX + newGapX;

            Point p = new Point(newColEndX, 0);
            int nextIndex = columnAtPoint(p);
            if (nextIndex < 0) {
                return false;
            }
            Rectangle nextHeaderRect = getHeaderRect(nextIndex);

            // The last column has nothing to its right to swap with.
            if (oldIndex != last) {
                // if the dragged column passed half of the next column
                if (newColEndX - nextHeaderRect.x >
                                (columnModel.getColumnMargin() + columnModel.getColumn(nextIndex).getWidth()) / 2) {

                    if ( (oldIndex != nextIndex) && canMove(oldIndex, nextIndex)) {
                        moved = true;
                        moveAllowed = true;
                        columnModel.moveColumn(oldIndex, nextIndex);
                        // After the move, the dragged column's slot starts further right, so the
                        // offset from the new slot shrinks by the distance the slot moved.
                        int newDraggedColumnGapX = newGapX - (getHeaderRect(nextIndex).x - oldNextGapX);

                        this.setDraggedDistance(newDraggedColumnGapX);
                        dragOriginX = lastMouseX - newDraggedColumnGapX + deltaX;
                    }
                }
            }
        }
        else if (newGapX < 0) { // dragged to the left

            // Left drag: the move happens once the dragged column's left edge has passed half of
            // the column under it. Example with margin 0: a previous column at x=100 with width 80
            // and a dragged column at x=180 with gap -45 give a left edge of 135. Then 180-135=45
            // is over 40, so the column moves, and the new gap is 135-100=35.
            Rectangle orgHeaderRect = getHeaderRect(oldIndex); // shown
            int oldNextGapX = orgHeaderRect.x; // x - gap = boundary

            int newColStartX = oldNextGapX + newGapX;

            Point p = new Point(newColStartX, 0);
            int nextIndex = columnAtPoint(p);

            if (nextIndex < 0) {
                return false;
            }

            // Column 0 has nothing to its left to swap with.
            if (oldIndex != 0) {
                Rectangle nextHeaderRect = getHeaderRect(nextIndex);

                Rectangle headerRectLeft = nextHeaderRect;
                int shownLeft = headerRectLeft.x + headerRectLeft.width;
                if (shownLeft - newColStartX >
                                (columnModel.getColumnMargin() + columnModel.getColumn(nextIndex).getWidth()) / 2) {

                    if ( (oldIndex != nextIndex) && canMove(oldIndex, nextIndex)) {
                        moved = true;
                        moveAllowed = true;
                        columnModel.moveColumn(oldIndex, nextIndex);
                        int newDraggedColumnGapX= newColStartX- headerRectLeft.x;

                        this.setDraggedDistance(newDraggedColumnGapX);
                        dragOriginX = lastMouseX - newDraggedColumnGapX + deltaX;
                    }
                }
            }
        }

        return moved;
    }

    /**
     * Redispatches the mouseEvent to a new component within the header.
     */
    protected void processMouseEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_PRESSED) {
            // Only presses record lastEventX here. Motion events update it in
            // processMouseMotionEvent.
            this.lastEventX = e.getX();
        }

        // -------------------------------------------------------------------
        // get real mouse event, not one on unscrolled fake column bar
        e = translateEventToScroller(e, 0);
        Point realPoint = e.getPoint();

        int index;
        if ((index = columnModel.getColumnIndexAtX(realPoint.x)) != -1) {

            TableColumn aColumn = columnModel.getColumn(index);
            TableCellRenderer renderer = aColumn.getHeaderRenderer();
            if (renderer == null) {
                // Re-query each time since an L&F switch can cause the
                // TableHeader's default renderer to be replaced.
                renderer = DefaultRendererProvider.getDefaultRenderer(this);
            }

            Component comp = renderer.getTableCellRendererComponent(
                this.getTable(),
                aColumn.getHeaderValue(),
                false,
                false,
                -1,
                index); // column known

            // The renderer component is kept with its bounds set to the header cell, so
            // getToolTipText can reuse it without building it again.
            hoverComponent = comp; // evt. wrapped pane
            // only reshape wrapped panes and JComponents
            boolean wrapped = (comp instanceof WrapperCellRendererPane);
            boolean jc = (comp instanceof JComponent);
            if (wrapped || jc) {
                comp.setBounds(getHeaderRect(index));
            }
        }
        else {
            hoverComponent = null;
        }

        // -------------------------------------------------------------------
        doProcessMouseEvent(e);

    }

    /**
     * Redispatches the mouse motion event to a new component within header.
     */
    protected void processMouseMotionEvent(MouseEvent e) {
        // get real mouse event, not one on unscrolled fake column bar

        // extra x-offset while a column is being resized
        int extraOffset = 0;
        if (this.getResizingColumn() != null) {
            // While a column is being resized, the horizontal distance since the last event is
            // handed to the scroller's conversion as an extra offset.
            extraOffset = Math.abs(e.getX() - lastEventX);
        }
        this.lastEventX = e.getX();

        e = translateEventToScroller(e, extraOffset);
        Point realPoint = e.getPoint();

        int index;
        if ((index = columnModel.getColumnIndexAtX(realPoint.x)) != -1) {

            TableColumn aColumn = columnModel.getColumn(index);
            TableCellRenderer renderer = aColumn.getHeaderRenderer();
            if (renderer == null) {
                // Re-query each time since an L&F switch can cause the
                // TableHeader's default renderer to be replaced.
                renderer = DefaultRendererProvider.getDefaultRenderer(this);
            }

            Component comp = renderer.getTableCellRendererComponent(
                this.getTable(),
                aColumn.getHeaderValue(),
                false,
                false,
                -1,
                index); // column known

            hoverComponent = comp; // evt. wrapped pane
            // only reshape wrapped panes and JComponents
            boolean wrapped = (comp instanceof WrapperCellRendererPane);
            boolean jc = (comp instanceof JComponent);
            if (wrapped || jc) {
                comp.setBounds(getHeaderRect(index));
            }
        }
        else {
            hoverComponent = null;
        }

        // -------------------------------------------------------------------
        doProcessMouseMotionEvent(e);

    }

    /**
     * Removes this header's renderer wrapper from the column and restores
     * the wrapped renderer.
     */
    private void removeRenderer(TableColumn column) {
        TableCellRenderer renderer = column.getHeaderRenderer();

        // The listener is removed first, so the restoring setHeaderRenderer below is not wrapped
        // again.
        column.removePropertyChangeListener(headerRendererListener);
        if (renderer instanceof HeaderRendererWrapper) {
            HeaderRendererWrapper hw = (HeaderRendererWrapper) renderer;
            // Only this header's own wrappers are unwrapped. A wrapper of another header stays on
            // the column.
            if (hw.getOwner() == this) {
                TableCellRenderer wrapped = hw.getRenderer();
                hw.setRenderer(null);
                column.setHeaderRenderer(wrapped);
            }
        }
    }

    /**
     * Removes the specified factory from this header.
     */
    public void removeWrapperFactory(TableCellRendererWrapperFactory factory) {
        factories.remove(factory);
        initFactories();
        repaint();
    }

    /**
     * Overwritten method to redirect repaint to the repaint of the whole
     * header.
     */
    public void repaint(Rectangle r) {
        // Every region repaint becomes a repaint of the whole header.
        this.repaint();
    }

    /*
     * Repaints the header and, if present, the table.
     */
    private void repaintAll() {
        repaint();
        if (this.table != null) {
            table.repaint();
        }
    }

    /**
     * Overridden method from {@link JTableHeader} to add header renderer
     * wrapper. Added functionality: registers and unregisters veto listener.
     */
    public void setColumnModel(TableColumnModel newModel) {
        TableColumnModel oldModel = this.columnModel;
        super.setColumnModel(newModel);
        // The veto listener and the wrappers move to the new model. The old columns get back their
        // inner renderers, and the new columns are wrapped.
        if (newModel != oldModel) {

            // vetoable listener kann nur aktuell registriert werden
            if (oldModel != null) {
                if (oldModel instanceof VetoableTableColumnModel) {
                    ( (VetoableTableColumnModel) oldModel).
                    removeVetoableColumnModelListener(this);
                }
            }
            // set the new vetoable listener
            if (newModel instanceof VetoableTableColumnModel) {
                ( (VetoableTableColumnModel) newModel).
                addVetoableColumnModelListener(this);
            }

            // renderer loeschen / neu erzeugen
            if (oldModel != null) {
                int oldCount = oldModel.getColumnCount();
                for (int i = 0; i < oldCount; i += 1) {
                    removeRenderer(oldModel.getColumn(i));
                }
            }
            // parent's newModel ist nie null
            int newCount = newModel.getColumnCount();
            for (int i = 0; i < newCount; i += 1) {
                setRenderer(newModel.getColumn(i));
            }
        }
    }

    public void setDraggedColumn(TableColumn aColumn) {
        // A non-null column triggers a repaint even when it is then ignored.
        if (aColumn != null) {
            repaintAll(); // header and table
            // After a veto, a new dragged column is ignored, and null resets the veto state.
            if (!moveAllowed) {
                // a vetoed move keeps the previous dragged column
                return;
            }
        }
        else {
            moveAllowed = true; // reset
        }

        if (advancedTable != null) {
            // The first column is never made the dragged column while it is fixed.
            if ((aColumn != null)
                && advancedTable.isFirstColumnFixed()
                && (this.indexOfColumn(aColumn) == 0)) {
                return;
            }
            else {
                super.setDraggedColumn(aColumn);
            }
        }
        else {
            super.setDraggedColumn(aColumn);
        }
    }


    /**
     * Helping method for wrapping the column's header renderer; wrappers of
     * other headers are replaced by a wrapper of this header.
     */
    private void setRenderer(TableColumn headerColumn) {
        TableCellRenderer headerRenderer = headerColumn.getHeaderRenderer();

        if (headerRenderer instanceof HeaderRendererWrapper) {
            HeaderRendererWrapper hw = (HeaderRendererWrapper) headerRenderer;
            // A wrapper owned by another header is replaced by one of this header that wraps the
            // same inner renderer. A wrapper already owned by this header is kept.
            if (hw.getOwner() != this) {
                TableCellRenderer wrapped = hw.getRenderer();
                headerColumn.setHeaderRenderer(new HeaderRendererWrapper(wrapped));
            }
        }
        else {
            headerColumn.setHeaderRenderer(new HeaderRendererWrapper(headerRenderer));
        }

        // Removing before adding keeps the listener registered exactly once per column, even when
        // a column is wrapped repeatedly.
        headerColumn.removePropertyChangeListener(headerRendererListener);
        headerColumn.addPropertyChangeListener(headerRendererListener);
    }

    /**
     * Overridden method from {@link JTableHeader}.
     */
    public void setTable(JTable table) {
        JTable oldTable = this.table;
        super.setTable(table);
        // Detaching the table unwraps every column, and attaching a table wraps them again.
        if (oldTable != table) {
            int count = columnModel.getColumnCount();
            if (table == null) {
                for (int i = 0; i < count; i += 1) {
                    removeRenderer(columnModel.getColumn(i));
                }
            }
            else {
                for (int i = 0; i < count; i += 1) {
                    setRenderer(columnModel.getColumn(i));
                }
            }
        }

        if (table == null) {
            this.advancedTable = null;
        }
        else {
            // The fixed-first-column and dummy-column rules apply only when the table is an
            // AdvancedJTable.
            if (table instanceof AdvancedJTable) {
                this.advancedTable = (AdvancedJTable) table;
            }
            else {
                this.advancedTable = null;
            }
        }
    }

    public void updateUI() {
        super.updateUI();

        // mouseMotionListener is still null when called during construction
        if (mouseMotionListener != null) {
            installListeners();
        }
    }

    // -----------------------------------------------------------------------

    /**
     * Returns the view index of the given column, or -1.
     */
    private int indexOfColumn(TableColumn theColumn) {
        TableColumnModel cm = getColumnModel();
        for (int i = 0; i < cm.getColumnCount(); i += 1) {
            // Columns are matched by identity. The result is -1 when the column is not in the
            // model.
            if (cm.getColumn(i) == theColumn) {
                return i;
            }
        }
        return -1;
    }


}
