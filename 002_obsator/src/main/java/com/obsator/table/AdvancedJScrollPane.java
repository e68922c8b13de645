/*
 * Extends a scroll pane so a JTable can keep columns locked at the left or right and rows locked
 * at the top or bottom while the rest scrolls. Layout first places the scroll bars. It then
 * derives bodyBounds and headerBounds from CellMetrics, shortens the bars to the scrolling middle,
 * and sets view positions and clip sizes for a set of part viewports. At paint time the main,
 * column header and row header viewports each paint normally and then overlay their part
 * viewports, whose proxy views paint the single real table or header through a clipped, translated
 * Graphics. Lock-count events, column model events and the horizontal bar's setValues feed back
 * into metrics, flags and relayouts, and a text field wrapper maps editor hits and repaints
 * through the same coordinate shifts.
 */
package com.obsator.table;

import com.obsator.core.startup.AppInitializer;
import com.obsator.platform.PlatformFlags;
import com.obsator.table.locked.DefaultLockedTableModel;
import com.obsator.table.locked.LockedTableModel;
import com.obsator.table.locked.LockedTableModelEvent;
import com.obsator.table.locked.LockedTableModelListener;
import com.obsator.defaults.DefaultRendererProvider;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.peer.ComponentPeer;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Every constructor ends in AppInitializer.initialize() and init(), but JScrollPane's own
 * constructors call the setViewport and setViewportView overrides here before init has run. Those
 * overrides therefore have to cope with a missing locked model and with listeners that do not
 * exist yet.
 */
public class AdvancedJScrollPane extends JScrollPane
{

    /**
     * Read once at class load and exposed only through isCompatMode, which
     * LockedTextField.contains consults.
     */
    private static final boolean compatMode = PlatformFlags.isCompatMode();

    /**
     * Fixed width and preferred width of every DummyColumn; its setters ignore their argument and
     * apply this value instead.
     */
    private static final transient int dummyColumnWidth = 10000;

    /**
     * Base amount removed from the horizontal scroll range while a dummy column is shown;
     * setDummyColumnVisible adds one to it when PlatformFlags.useWideDummyOffset is true.
     */
    private static final int maxColumnWidth = 10000;
    private transient LockedTableModelListener lockedModelListener;
    private transient PropertyChangeListener columnModelPropertyListener;
    private transient TableColumnModelListener columnModelListener;
    /**
     * The JTable view stored by setTable; while it is null, layout and doLayout do no more than
     * the superclass.
     */
    private transient JTable table;
    /**
     * Current header components, kept so the header part viewports and proxy views can borrow
     * their size, bounds and painting.
     */
    private transient JComponent columnHeaderView;
    private transient JComponent rowHeaderView;
    /**
     * Written by HorizontalScrollBar.setValues when some range is left after removing
     * dummyColumnOffset; validateTree reads it to decide whether the bar gets its height back.
     */
    private transient boolean horizontalScrollNeeded;
    /**
     * The horizontal bar's natural preferred height, saved by init before the preferred height is
     * set to 0.
     */
    private transient int scrollBarHeight;
    /**
     * 0 when no dummy column is shown, otherwise the pixel amount hidden from the horizontal range
     * and allowed past the right boundary in repaintCellRect.
     */
    private transient int dummyColumnOffset;
    /**
     * Nine clipped windows onto the table: four corners, four edge strips between them, and the
     * scrolling center.
     */
    private transient TablePartViewport topLeftPane;
    private transient TablePartViewport topRightPane;
    private transient TablePartViewport bottomLeftPane;
    private transient TablePartViewport bottomRightPane;
    private transient TablePartViewport topMiddlePane;
    private transient TablePartViewport bottomMiddlePane;
    private transient TablePartViewport leftMiddlePane;
    private transient TablePartViewport rightMiddlePane;
    private transient TablePartViewport centerPane;
    /**
     * Three windows onto the column header: locked left, scrolling middle and locked right.
     */
    private transient ColumnHeaderPartViewport headerLeftPart;
    private transient ColumnHeaderPartViewport headerMiddlePart;
    private transient ColumnHeaderPartViewport headerRightPart;
    /**
     * Three windows onto the row header: locked top, scrolling middle and locked bottom.
     */
    private transient RowHeaderPartViewport rowHeaderTop;
    private transient RowHeaderPartViewport rowHeaderMiddle;
    private transient RowHeaderPartViewport rowHeaderBottom;
    /**
     * Row and column counts seen by the previous layout() pass; a change in either triggers a full
     * update.
     */
    private transient int rowCount;
    private transient int lastColumnCount;
    /**
     * Viewport-relative rectangle of the scrolling middle between the locked strips, written by
     * layoutScrollPanes and read when painting, converting and scrolling; getBodyBounds hands out
     * this same object.
     */
    private transient Rectangle bodyBounds;
    /**
     * Counterpart of bodyBounds for the header areas, built from the CellMetrics header sizes.
     */
    private transient Rectangle headerBounds;
    /**
     * Guard for the extra update in layout(); it is false while that update runs so a nested
     * layout() does not start another.
     */
    private transient boolean relayoutEnabled;
    /**
     * Set when a column margin changes; layout() consumes it and runs one extra update.
     */
    private transient boolean pendingRelayout;
    /**
     * Supplies the locked strip sizes in pixels; when it is a DefaultCellMetrics it is also told
     * about the table and about lock count changes.
     */
    private CellMetrics cellMetrics;
    protected LockedTableModel lockedTableModel;
    /**
     * When true, the split layout and painting run even if nothing is locked.
     */
    protected boolean containsViewable;

    public AdvancedJScrollPane()
    {
        super();
        this.horizontalScrollNeeded = false;
        this.scrollBarHeight = 0;
        this.dummyColumnOffset = 0;
        this.relayoutEnabled = true;
        this.pendingRelayout = false;
        AppInitializer.initialize();
        this.init();
    }

    private void doNothing()
    {
    }

    public AdvancedJScrollPane(int vsbPolicy, int hsbPolicy)
    {
        super(vsbPolicy, hsbPolicy);
        this.horizontalScrollNeeded = false;
        this.scrollBarHeight = 0;
        this.dummyColumnOffset = 0;
        this.relayoutEnabled = true;
        this.pendingRelayout = false;
        AppInitializer.initialize();
        this.init();
    }

    /**
     * Unlike the first two constructors this one leaves dummyColumnOffset as it is, because
     * super(view) has already gone through setViewportView, which set it from the view.
     */
    public AdvancedJScrollPane(final Component view)
    {
        super(view);
        this.horizontalScrollNeeded = false;
        this.scrollBarHeight = 0;
        this.relayoutEnabled = true;
        this.pendingRelayout = false;
        AppInitializer.initialize();
        this.init();
    }

    /**
     * Same as the constructor above: dummyColumnOffset keeps the value setViewportView gave it
     * during super(view).
     */
    public AdvancedJScrollPane(final Component view, final int vsbPolicy, final int hsbPolicy) {
        super(view, vsbPolicy, hsbPolicy);
        this.horizontalScrollNeeded = false;
        this.scrollBarHeight = 0;
        this.relayoutEnabled = true;
        this.pendingRelayout = false;
        AppInitializer.initialize();
        this.init();
    }

    /**
     * Places the scroll bars again, then sizes the scrolling middle and every locked strip from
     * CellMetrics. It returns before touching any pane when no metrics are set. The bar rectangles
     * from computeLayoutBounds size bodyBounds, and when the bars are visible they are narrowed to
     * the body.
     */
    private void layoutScrollPanes() {
        final Rectangle rectangle = new Rectangle();
        final Rectangle rectangle2 = new Rectangle();
        this.computeLayoutBounds(rectangle, rectangle2);
        final CellMetrics cellMetrics = this.getCellMetrics();
        if (cellMetrics == null) {
            return;
        }
        final Component view = this.getViewport().getView();
        final int height = view.getHeight();
        final int width = view.getWidth();
        // n and n2 are where the right and bottom locked strips begin inside the view, found as
        // the view size minus the strip size; n3 and n4 do the same for the header strips.
        final int n = width - cellMetrics.getRightWidth();
        final int n2 = height - cellMetrics.getBottomHeight();
        final int n3 = width - cellMetrics.getHeaderRightWidth();
        final int n4 = height - cellMetrics.getHeaderBottomHeight();
        this.bodyBounds.x = cellMetrics.getLeftWidth();
        this.bodyBounds.y = cellMetrics.getTopHeight();
        // A bar longer than the table is cut to the table's size so the body cannot be wider or
        // taller than the table.
        if (rectangle.width > this.table.getWidth()) {
            rectangle.width = this.table.getWidth();
        }
        final Rectangle bodyBounds = this.bodyBounds;
        // The body width is the bar width minus both locked strips, corrected by the gap between
        // view width and scroll maximum, then capped twice. Example: view 1000 wide, left strip
        // 100, right 80, bar maximum 1000, bar 600 wide gives 1000-100-80-1000+600 = 420. The caps
        // 820 and 500 leave 420, the visible 600 less both strips.
        final int n5 = width - cellMetrics.getLeftWidth() - cellMetrics.getRightWidth() - this.horizontalScrollBar.getMaximum() + rectangle.width;
        bodyBounds.width = n5;
        this.bodyBounds.width = Math.min(this.bodyBounds.width, n - cellMetrics.getLeftWidth());
        this.bodyBounds.width = Math.min(this.bodyBounds.width, rectangle.width - cellMetrics.getLeftWidth());
        if (rectangle2.height > this.table.getHeight()) {
            rectangle2.height = this.table.getHeight();
        }
        // Example: a vertical bar 400 high with a top strip of 40 and a bottom strip of 20 leaves
        // a body 340 high.
        this.bodyBounds.height = rectangle2.height - cellMetrics.getTopHeight() - cellMetrics.getBottomHeight();
        this.headerBounds.x = cellMetrics.getHeaderLeftWidth();
        this.headerBounds.y = cellMetrics.getHeaderTopHeight();
        // Same derivation as the body width, using the header strip widths from CellMetrics.
        this.headerBounds.width = rectangle.width - cellMetrics.getHeaderLeftWidth() - cellMetrics.getHeaderRightWidth() + width - this.horizontalScrollBar.getMaximum();
        this.headerBounds.width = Math.min(this.headerBounds.width, n3 - cellMetrics.getHeaderLeftWidth());
        this.headerBounds.width = Math.min(this.headerBounds.width, rectangle.width - cellMetrics.getHeaderLeftWidth());
        this.headerBounds.height = rectangle2.height - cellMetrics.getHeaderTopHeight() - cellMetrics.getHeaderBottomHeight();
        // The bars are moved to start after the locked left or top strip and shrunk to the body
        // size, so they span only the part that scrolls.
        if (this.horizontalScrollBar.isVisible()) {
            rectangle.x += this.bodyBounds.x;
            rectangle.width = this.bodyBounds.width;
            this.horizontalScrollBar.setBounds(rectangle);
        }
        if (this.verticalScrollBar.isVisible()) {
            rectangle2.y += this.bodyBounds.y;
            rectangle2.height = this.bodyBounds.height;
            this.verticalScrollBar.setBounds(rectangle2);
        }
        // Corner panes and the locked axis of each edge strip get fixed view positions (left and
        // top at 0, right at n, bottom at n2), so they keep showing the table's edges. The
        // scrolling coordinate of the middle parts is overwritten at paint time.
        this.topLeftPane.setViewPosition(new Point(0, 0));
        this.bottomLeftPane.setViewPosition(new Point(0, n2));
        this.bottomRightPane.setViewPosition(new Point(n, n2));
        this.topRightPane.setViewPosition(new Point(n, 0));
        this.topMiddlePane.setViewPosition(new Point(0, 0));
        this.bottomMiddlePane.setViewPosition(new Point(0, n2));
        this.leftMiddlePane.setViewPosition(new Point(0, 0));
        this.rightMiddlePane.setViewPosition(new Point(n, 0));
        this.centerPane.setViewPosition(new Point(0, 0));
        this.headerLeftPart.setViewPosition(new Point(0, 0));
        this.headerMiddlePart.setViewPosition(new Point(0, 0));
        this.headerRightPart.setViewPosition(new Point(n3, 0));
        this.rowHeaderTop.setViewPosition(new Point(0, 0));
        this.rowHeaderMiddle.setViewPosition(new Point(0, 0));
        this.rowHeaderBottom.setViewPosition(new Point(0, n4));
        // Each strip's clip pairs its locked size from CellMetrics with the body's size on the
        // other axis; the corners take both sizes from CellMetrics and the center takes both from
        // bodyBounds.
        this.topLeftPane.setClipSize(new Dimension(cellMetrics.getLeftWidth(), cellMetrics.getTopHeight()));
        this.bottomLeftPane.setClipSize(new Dimension(cellMetrics.getLeftWidth(), cellMetrics.getBottomHeight()));
        this.bottomRightPane.setClipSize(new Dimension(cellMetrics.getRightWidth(), cellMetrics.getBottomHeight()));
        this.topRightPane.setClipSize(new Dimension(cellMetrics.getRightWidth(), cellMetrics.getTopHeight()));
        this.topMiddlePane.setClipSize(new Dimension(this.bodyBounds.width, cellMetrics.getTopHeight()));
        this.bottomMiddlePane.setClipSize(new Dimension(this.bodyBounds.width, cellMetrics.getBottomHeight()));
        this.leftMiddlePane.setClipSize(new Dimension(cellMetrics.getLeftWidth(), this.bodyBounds.height));
        this.rightMiddlePane.setClipSize(new Dimension(cellMetrics.getRightWidth(), this.bodyBounds.height));
        this.centerPane.setClipSize(new Dimension(this.bodyBounds.width, this.bodyBounds.height));
        final int columnHeaderHeight = this.getColumnHeaderHeight();
        this.headerLeftPart.setClipSize(new Dimension(cellMetrics.getHeaderLeftWidth(), columnHeaderHeight));
        this.headerMiddlePart.setClipSize(new Dimension(this.headerBounds.width, columnHeaderHeight));
        this.headerRightPart.setClipSize(new Dimension(cellMetrics.getHeaderRightWidth(), columnHeaderHeight));
        final int rowHeaderWidth = this.getRowHeaderWidth();
        this.rowHeaderTop.setClipSize(new Dimension(rowHeaderWidth, cellMetrics.getHeaderTopHeight()));
        this.rowHeaderMiddle.setClipSize(new Dimension(rowHeaderWidth, this.headerBounds.height));
        this.rowHeaderBottom.setClipSize(new Dimension(rowHeaderWidth, cellMetrics.getHeaderBottomHeight()));
    }

    /**
     * Maps an x in table coordinates to the table x whose pixel the main viewport shows where the
     * locked copy of that column is drawn. LockedTextField.repaint uses it so an editor repaint
     * reaches the visible copy. The x is returned unchanged when no column is locked.
     */
    public int convertBackX(int x) {
        if ((!this.hasLockedLeftColumns()) && (!this.hasLockedRightColumns())) {
            return x;
        }
        int n = x;
        final int n2 = this.lockedTableModel.getLockedColumns(0);
        // getCellRect(0, n2).x is the left edge of the first unlocked column, which equals the
        // width of the locked left columns. Points left of it are shifted by the scroll offset,
        // since table.getX() is the negated view x: x 30 with the view at 200 gives 230.
        if (x < this.table.getCellRect(0, n2, true).x) {
            n = x - this.table.getX();
        }
        else {
            // Otherwise the point is tested against the right edge of the last unlocked column; a
            // trailing DummyColumn is not counted when finding that column.
            final int n3 = this.lockedTableModel.getLockedColumns(1);
            int n4 = this.table.getColumnModel().getColumnCount();
            if (this.table.getColumnModel().getColumn(n4 - 1) instanceof DummyColumn) {
                --n4;
            }
            final Rectangle cellRect = this.table.getCellRect(0, n4 - n3 - 1, true);
            final int n5 = cellRect.x + cellRect.width;
            // A point inside the locked right columns is rebased from that edge onto the right
            // edge of bodyBounds and then shifted by the scroll offset.
            if (x > n5) {
                n = -n5 + (x + this.bodyBounds.x + this.bodyBounds.width - this.table.getX());
                // With no locked right columns and a dummy column shown, this subtraction makes n
                // equal to x again, so the point is left unshifted.
                if (n3 == 0) {
                    if (this.dummyColumnOffset > 0) {
                        n -= n - x;
                    }
                }
            }
        }
        return n;
    }

    /**
     * Vertical counterpart of convertBackX for locked top and bottom rows, with no dummy case.
     */
    public int convertBackY(int y) {
        if ((!this.hasLockedTopRows()) && (!this.hasLockedBottomRows())) {
            return y;
        }
        int n = y;
        final int n2 = this.lockedTableModel.getLockedRows(2);
        // getCellRect(n2, 0).y is the top of the first unlocked row, that is, the height of the
        // locked top rows.
        if (y < this.table.getCellRect(n2, 0, true).y) {
            n = y - this.table.getY();
        }
        else {
            final int n3 = this.lockedTableModel.getLockedRows(3);
            final int rowCount = this.table.getRowCount();
            final Rectangle cellRect = this.table.getCellRect(rowCount - n3 - 1, 0, true);
            final int n4 = cellRect.y + cellRect.height;
            // A point below the last unlocked row is rebased onto the bottom edge of bodyBounds
            // and shifted by the scroll offset.
            if (y > n4) {
                n = -n4 + (y + this.bodyBounds.y + this.bodyBounds.height - this.table.getY());
            }
        }
        return n;
    }

    public int convertX(int n) {
        return this.convertX(n, 0);
    }

    /**
     * Maps x the other way. A point left of the body (after subtracting the slack n) gets the
     * table's x offset added. A point past the body's right edge also gets the maximum scroll
     * value added (bar maximum minus visible amount). Points inside come back as they are.
     * Example: body x 100, table x -200, n 0: x 250 is below 300, so 50 is returned.
     */
    public int convertX(int x, final int n) {
        if ((!this.hasLockedLeftColumns()) && (!this.hasLockedRightColumns())) {
            return x;
        }
        int n2 = x;
        if (x - n < this.bodyBounds.x - this.table.getX()) {
            n2 = x + this.table.getX();
        }
        else {
            if (x > this.bodyBounds.x + this.bodyBounds.width - 1 - this.table.getX()) {
                n2 = x + (this.getHorizontalScrollBar().getMaximum() - this.getHorizontalScrollBar().getVisibleAmount()) + this.table.getX();
            }
        }
        return n2;
    }

    /**
     * Maps y into viewport space in the top strip and back to table rows in the bottom strip.
     * Example: two 20-pixel top rows, body y 40 and height 200, table y -100, 50 rows, one bottom
     * row. y 130 gives 30. y 350 lies 10 below the body, so it gives 980 + 10 = 990, where 980 is
     * the bottom of row 48. y 200 is inside the body and comes back as 200.
     */
    public int convertY(int y) {
        if ((!this.hasLockedTopRows()) && (!this.hasLockedBottomRows())) {
            return y;
        }
        int n = y;
        final int n2 = this.lockedTableModel.getLockedRows(2);
        final Rectangle cellRect = this.table.getCellRect(n2, 0, true);
        final int y2 = y + this.table.getY();
        if (y2 < cellRect.y) {
            n = y2;
        }
        else {
            final int n3 = this.lockedTableModel.getLockedRows(3);
            final int n4 = this.table.getRowCount() - n3 - 1;
            final Rectangle cellRect2 = this.table.getCellRect(n4, 0, true);
            final int n5 = cellRect2.y + cellRect2.height;
            final int n6 = y - this.bodyBounds.y - this.bodyBounds.height + this.table.getY();
            if (n6 > 0) {
                n = n5 + n6;
            }
        }
        return n;
    }

    /**
     * Called by init; a subclass may supply another model, but a null result makes setLockedModel
     * throw.
     */
    protected LockedTableModel createDefaultLockedModel() {
        return new DefaultLockedTableModel();
    }

    /**
     * Replaces the standard horizontal bar so the dummy column's width is removed from its range.
     */
    public JScrollBar createHorizontalScrollBar() {
        return new HorizontalScrollBar();
    }

    /**
     * Each listener is created once and kept, so later calls neither replace nor duplicate them.
     */
    private void installListeners() {
        if (this.columnModelListener == null) {
            this.columnModelListener = new ColumnModelListener();
        }
        if (this.columnModelPropertyListener == null) {
            this.columnModelPropertyListener = new ColumnModelPropertyListener();
        }
        if (this.lockedModelListener == null) {
            this.lockedModelListener = new LockedModelListener();
        }
    }

    /**
     * super.doLayout reaches the layout() override below through Container's doLayout, so count
     * changes and pending relayouts are handled first. Without locks or containsViewable only the
     * vertical bar is adjusted; otherwise the split layout runs.
     */
    public void doLayout() {
        super.doLayout();
        if (this.table == null) {
            return;
        }
        if ((!this.hasAnyLocked()) && (!this.containsViewable)) {
            final Rectangle bounds = this.verticalScrollBar.getBounds();
            // The vertical bar is stretched up to y 2 while its bottom edge stays put: a bar at y
            // 24 and 300 high becomes y 2 and 322 high.
            final int n = bounds.y - 2;
            bounds.y = 2;
            bounds.height += n;
            this.verticalScrollBar.setBounds(bounds);
            return;
        }
        this.layoutScrollPanes();
    }

    /**
     * Computes where the scroll bars go, writing the horizontal bar's bounds into the first
     * rectangle and the vertical bar's into the second. The usable area starts as the pane minus
     * its insets. It then loses the column header height, the row header width, the viewport
     * border and the room each shown bar takes.
     */
    private void computeLayoutBounds(final Rectangle rectangle, final Rectangle rectangle2) {
        final JScrollBar verticalScrollBar = this.verticalScrollBar;
        final JScrollBar horizontalScrollBar = this.horizontalScrollBar;
        final int verticalScrollBarPolicy = this.getVerticalScrollBarPolicy();
        final int horizontalScrollBarPolicy = this.getHorizontalScrollBarPolicy();
        final Rectangle rectangle3 = new Rectangle(this.getSize());
        final Insets insets = this.getInsets();
        rectangle3.x = insets.left;
        rectangle3.y = insets.top;
        rectangle3.width -= insets.left + insets.right;
        rectangle3.height -= insets.top + insets.bottom;
        final boolean leftToRight = this.getComponentOrientation().isLeftToRight();
        final Rectangle rectangle4 = new Rectangle(0, rectangle3.y, 0, 0);
        // The headers take their preferred height and width. In right-to-left orientation the row
        // header sits at the far side and the area's x does not move.
        final Component columnHeader = this.getColumnHeader();
        if (columnHeader != null && columnHeader.isVisible()) {
            final int height = columnHeader.getPreferredSize().height;
            rectangle4.height = height;
            rectangle3.y += height;
            rectangle3.height -= height;
        }
        final Rectangle rectangle5 = new Rectangle(rectangle3.x, 0, 0, 0);
        final Component rowHeader = this.getRowHeader();
        if (rowHeader != null && rowHeader.isVisible()) {
            final int width = rowHeader.getPreferredSize().width;
            rectangle5.width = width;
            rectangle3.width -= width;
            if (leftToRight) {
                rectangle5.x = rectangle3.x;
                rectangle3.x += width;
            }
            else {
                rectangle5.x = rectangle3.x + rectangle3.width;
            }
        }
        final Border viewportBorder = this.getViewportBorder();
        Insets borderInsets;
        if (viewportBorder != null) {
            borderInsets = viewportBorder.getBorderInsets(this);
            rectangle3.x += borderInsets.left;
            rectangle3.y += borderInsets.top;
            rectangle3.width -= borderInsets.left + borderInsets.right;
            rectangle3.height -= borderInsets.top + borderInsets.bottom;
        }
        else {
            borderInsets = new Insets(0, 0, 0, 0);
        }
        rectangle4.x = rectangle3.x;
        rectangle5.y = rectangle3.y;
        final JViewport viewport = this.getViewport();
        final Component view = (viewport != null) ? viewport.getView() : null;
        Dimension dimension = (view != null) ? view.getPreferredSize() : new Dimension(0, 0);
        // The view's preferred size is compared with the space expressed in view coordinates to
        // decide on each bar; both are recomputed after the vertical bar takes its width.
        Dimension dimension2 = (viewport != null) ? viewport.toViewCoordinates(rectangle3.getSize()) : new Dimension(0, 0);
        boolean tracksViewportHeight = false;
        Scrollable scrollable = null;
        if (view instanceof Scrollable) {
            scrollable = (Scrollable)view;
            tracksViewportHeight = scrollable.getScrollableTracksViewportHeight();
        }
        final Rectangle rectangle6 = new Rectangle(0, rectangle3.y - borderInsets.top, 0, 0);
        boolean vsbNeeded;
        // 22 and 21 are the always and never vertical policies; otherwise the bar shows only when
        // the view is taller than the space and does not track the viewport height.
        if (verticalScrollBarPolicy == 22) {
            vsbNeeded = true;
        }
        else if (verticalScrollBarPolicy == 21) {
            vsbNeeded = false;
        }
        else {
            vsbNeeded = (!tracksViewportHeight && dimension.height > dimension2.height);
        }
        if (verticalScrollBar != null) {
            final int width2 = verticalScrollBar.getPreferredSize().width;
            if (vsbNeeded) {
                rectangle3.width -= width2;
                rectangle6.width = width2;
            }
            // In left-to-right orientation the bar sits past the area's right edge and border; in
            // right-to-left orientation it sits at the left, and the area moves right by the bar
            // width when the bar is shown.
            if (leftToRight) {
                rectangle6.x = rectangle3.x + rectangle3.width + borderInsets.right;
            }
            else {
                rectangle6.x = rectangle3.x - borderInsets.left;
                if (vsbNeeded) {
                    final Rectangle rectangle7 = rectangle3;
                    rectangle7.x += width2;
                }
                rectangle4.x = rectangle3.x;
            }
            if (viewport != null) {
                dimension2 = viewport.toViewCoordinates(rectangle3.getSize());
            }
            if (view != null) {
                dimension = view.getPreferredSize();
            }
        }
        boolean tracksViewportWidth = false;
        if (scrollable != null) {
            tracksViewportWidth = scrollable.getScrollableTracksViewportWidth();
        }
        final Rectangle rectangle8 = new Rectangle(rectangle3.x - borderInsets.left, 0, 0, 0);
        boolean hsbNeeded;
        // 32 and 31 are the always and never horizontal policies; otherwise the bar shows only
        // when the view is wider than the space and does not track the viewport width.
        if (horizontalScrollBarPolicy == 32) {
            hsbNeeded = true;
        }
        else if (horizontalScrollBarPolicy == 31) {
            hsbNeeded = false;
        }
        else {
            hsbNeeded = (!tracksViewportWidth && dimension.width > dimension2.width);
        }
        if (horizontalScrollBar != null) {
            final int height2 = horizontalScrollBar.getPreferredSize().height;
            if (hsbNeeded) {
                rectangle3.height -= height2;
            }
            rectangle8.y = rectangle3.y + rectangle3.height + borderInsets.bottom;
            rectangle8.height = height2;
            // Taking the horizontal bar's height can make the view too tall after all, so an
            // as-needed vertical bar can still be added in this second pass.
            if (verticalScrollBar != null && !vsbNeeded && verticalScrollBarPolicy != 21) {
                dimension2 = viewport.toViewCoordinates(rectangle3.getSize());
                if (dimension.height > dimension2.height) {
                    final int width3 = verticalScrollBar.getPreferredSize().width;
                    rectangle3.width -= width3;
                    rectangle6.x = rectangle3.x + rectangle3.width + borderInsets.right;
                    rectangle6.width = width3;
                }
            }
        }
        // Final lengths: the vertical bar spans the area's height plus the border, and the
        // horizontal bar spans the area's width plus the border.
        rectangle6.height = rectangle3.height + borderInsets.top + borderInsets.bottom;
        rectangle8.width = rectangle3.width + borderInsets.left + borderInsets.right;
        rectangle5.height = rectangle3.height;
        rectangle4.width = rectangle3.width;
        rectangle.setBounds(rectangle8);
        rectangle2.setBounds(rectangle6);
    }

    /**
     * Reapplies viewport settings to the header, row header and main viewports, then invalidates,
     * validates and repaints. It runs after a new locked model, a lock count change, a
     * containsViewable change or a deferred column move.
     */
    private void refreshAll() {
        this.configureViewport(this.getColumnHeader());
        this.configureViewport(this.getRowHeader());
        this.configureViewport(this.getViewport());
        this.update();
    }

    /**
     * Ignores null viewports and returns while no locked model exists. Because it reads
     * PlatformFlags on each call, it follows the flag's current value.
     */
    private void configureViewport(final JViewport viewport) {
        if (viewport == null) {
            return;
        }
        if (this.lockedTableModel == null) {
            return;
        }
        if (PlatformFlags.isCompatMode()) {
            DefaultRendererProvider.setScrollMode(viewport, this.hasAnyLocked() || this.containsViewable ? 2 : 1);
        }
    }

    /**
     * Returns the live rectangle; a caller that changes it changes the layout state.
     */
    Rectangle getBodyBounds() {
        return this.bodyBounds;
    }

    Rectangle getHeaderBounds() {
        return this.headerBounds;
    }

    /**
     * Cell rectangle of the first locked bottom row at the last locked left column, nudged up one
     * pixel; its y is the line below which rows count as locked. With no locked bottom rows the
     * row index equals the row count, which JTable places at the table's bottom edge.
     */
    private Rectangle getLockedBottomRect() {
        final int lockedRows = this.lockedTableModel.getLockedRows(3);
        final int lockedColumns = this.lockedTableModel.getLockedColumns(0);
        final int n = this.table.getRowCount() - lockedRows;
        // Inter-cell spacing is included only while no dummy column is shown.
        final Rectangle cellRect = this.table.getCellRect(n, lockedColumns - 1, this.dummyColumnOffset == 0);
        final Rectangle rectangle = cellRect;
        --rectangle.y;
        return cellRect;
    }

    public boolean getContainsViewable() {
        return this.containsViewable;
    }

    private int getColumnHeaderHeight() {
        return (this.columnHeaderView == null) ? 0 : this.columnHeaderView.getHeight();
    }

    private void update() {
        this.invalidate();
        this.validate();
        this.repaint();
    }

    CellMetrics getCellMetrics() {
        return this.cellMetrics;
    }

    public LockedTableModel getLockedModel() {
        return this.lockedTableModel;
    }

    /**
     * Cell rectangle of the first locked right column in the last locked top row, moved left one
     * pixel; a trailing dummy column is skipped when counting from the right.
     */
    private Rectangle getLockedRightRect() {
        final int lockedRows = this.lockedTableModel.getLockedRows(2);
        final int lockedColumns = this.lockedTableModel.getLockedColumns(1);
        final boolean b = this.dummyColumnOffset > 0;
        final Rectangle cellRect = this.table.getCellRect(lockedRows - 1, this.table.getColumnCount() - ((b ? 1 : 0) + lockedColumns), !b);
        final Rectangle rectangle = cellRect;
        --rectangle.x;
        return cellRect;
    }

    private int getRowHeaderWidth() {
        return (this.rowHeaderView == null) ? 0 : this.rowHeaderView.getWidth();
    }

    /**
     * The locked model's direction codes are 0 left and 1 right for columns, and 2 top and 3
     * bottom for rows, matching the cases in LockedModelListener.
     */
    private boolean hasLockedBottomRows() {
        return this.lockedTableModel.getLockedRows(3) > 0;
    }

    boolean isDummyColumnShown() {
        return this.dummyColumnOffset != 0;
    }

    private boolean hasLockedLeftColumns() {
        return this.lockedTableModel.getLockedColumns(0) > 0;
    }

    private boolean hasAnyLocked() {
        return this.hasLockedLeftColumns() || this.hasLockedRightColumns() || this.hasLockedTopRows() || this.hasLockedBottomRows();
    }

    private boolean hasLockedRightColumns() {
        return this.lockedTableModel.getLockedColumns(1) > 0;
    }

    private boolean hasLockedTopRows() {
        return this.lockedTableModel.getLockedRows(2) > 0;
    }

    /**
     * Listeners are created before setLockedModel registers the locked model listener. cellMetrics
     * is built last, from whatever table setViewportView may already have stored during the
     * superclass constructor, and stays table-less otherwise until setTable runs.
     */
    private void init() {
        this.installListeners();
        // The bar's natural height is saved and its preferred height set to 0, so it takes no room
        // until validateTree gives the height back.
        final Dimension preferredSize = this.horizontalScrollBar.getPreferredSize();
        this.scrollBarHeight = preferredSize.height;
        final Dimension dimension = preferredSize;
        dimension.height = 0;
        this.horizontalScrollBar.setPreferredSize(dimension);
        this.bodyBounds = new Rectangle();
        this.headerBounds = new Rectangle();
        this.setLockedModel(this.createDefaultLockedModel());
        this.topLeftPane = new TablePartViewport();
        this.topRightPane = new TablePartViewport();
        this.bottomLeftPane = new TablePartViewport();
        this.bottomRightPane = new TablePartViewport();
        this.topMiddlePane = new TablePartViewport();
        this.bottomMiddlePane = new TablePartViewport();
        this.leftMiddlePane = new TablePartViewport();
        this.rightMiddlePane = new TablePartViewport();
        this.centerPane = new TablePartViewport();
        this.headerLeftPart = new ColumnHeaderPartViewport();
        this.headerMiddlePart = new ColumnHeaderPartViewport();
        this.headerRightPart = new ColumnHeaderPartViewport();
        this.rowHeaderTop = new RowHeaderPartViewport();
        this.rowHeaderMiddle = new RowHeaderPartViewport();
        this.rowHeaderBottom = new RowHeaderPartViewport();
        this.cellMetrics = new DefaultCellMetrics(this.table);
    }

    /**
     * Turns row or column count changes and pending margin changes into a full invalidate,
     * validate and repaint.
     */
    public void layout() {
        super.layout();
        if (this.table == null) {
            return;
        }
        if ((!this.hasAnyLocked()) && (!this.containsViewable)) {
            final Rectangle bounds = this.verticalScrollBar.getBounds();
            final int n = bounds.y - 2;
            bounds.y = 2;
            bounds.height += n;
            this.verticalScrollBar.setBounds(bounds);
            return;
        }
        // The counts are stored before update() runs, so the nested layout pass inside it sees no
        // change and does not update again.
        final int rowCount = this.table.getRowCount();
        final int columnCount = this.table.getColumnCount();
        final int rowCount2 = this.rowCount;
        final int lastColumnCount = this.lastColumnCount;
        final boolean b = rowCount2 != rowCount || lastColumnCount != columnCount;
        this.rowCount = rowCount;
        this.lastColumnCount = columnCount;
        if (b) {
            this.update();
        }
        else if (this.pendingRelayout) {
            this.pendingRelayout = false;
            if (this.relayoutEnabled) {
                this.relayoutEnabled = false;
                this.update();
                this.relayoutEnabled = true;
            }
        }
    }

    /**
     * Ignored while nothing is locked and for moves whose from and to indexes are equal, since
     * those leave the order unchanged.
     */
    private void onColumnMoved(final TableColumnModelEvent tableColumnModelEvent) {
        if (!this.hasAnyLocked()) {
            return;
        }
        if (tableColumnModelEvent.getFromIndex() == tableColumnModelEvent.getToIndex()) {
            return;
        }
        final boolean b = true;
        if (b) {
            // The refresh is queued with invokeLater so it runs after the column model has
            // finished handling the move.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    AdvancedJScrollPane.this.refreshAll();
                }
            });
        }
    }

    /**
     * n is the viewport extent, n2 the target's size, n3 the target's offset from the start of the
     * unlocked area. It returns 0 when the target fits or covers the whole extent. It returns a
     * positive shift when the target starts before the area and a negative one when it runs past
     * the end. With extent 300 and size 50: offset -30 gives 30, offset 280 gives -30, offset 100
     * gives 0.
     */
    private int computeScrollDelta(final int n, final int n2, final int n3) {
        if (n3 >= 0 && n2 + n3 <= n) {
            return 0;
        }
        if (n3 <= 0 && n2 + n3 >= n) {
            return 0;
        }
        if (n3 > 0 && n2 <= n) {
            return -n3 + n - n2;
        }
        if (n3 >= 0 && n2 >= n) {
            return -n3;
        }
        if (n3 <= 0 && n2 <= n) {
            return -n3;
        }
        if (n3 < 0 && n2 >= n) {
            return -n3 + n - n2;
        }
        return 0;
    }

    /**
     * Text field editors are swapped for a LockedTextField that mirrors its text into the
     * original; any other component is returned unchanged, whatever editor, row or column is
     * passed.
     */
    public Component prepareEditorComponent(final TableCellEditor tableCellEditor, Component component, final int n, final int n2) {
        if (component instanceof JTextField) {
            component = new LockedTextField((JTextField)component);
        }
        return component;
    }

    /**
     * Repaints a cell given in table coordinates. A cell in a locked strip is repainted on the
     * pane over that strip, because the strip shows it somewhere other than where the table does;
     * other cells are repainted on the table. The rectangle passed in is modified.
     */
    void repaintCellRect(final Rectangle rectangle) {
        final Point viewPosition = this.getViewport().getViewPosition();
        final Rectangle rectangle2 = rectangle;
        rectangle2.x += this.table.getX();
        final Rectangle rectangle3 = rectangle;
        rectangle3.y += this.table.getY();
        final int topHeight = this.cellMetrics.getTopHeight();
        final int leftWidth = this.cellMetrics.getLeftWidth();
        // n and n2 are the cell's position in table space, the viewport position plus the view
        // offset, which is then tested against the strip sizes and the lock boundary rectangles.
        final int n = rectangle.x + viewPosition.x;
        final boolean b = n < leftWidth;
        final Rectangle bodyBounds = this.bodyBounds;
        final Rectangle lockedRightRect = this.getLockedRightRect();
        // The right-side test allows dummyColumnOffset beyond the boundary rectangle's right edge.
        final boolean b2 = n + rectangle.width > lockedRightRect.x + lockedRightRect.width + this.dummyColumnOffset;
        final int n2 = rectangle.y + viewPosition.y;
        final boolean b3 = n2 < topHeight;
        final Rectangle lockedBottomRect = this.getLockedBottomRect();
        final boolean b4 = n2 + rectangle.height > lockedBottomRect.y;
        // Each locked axis moves the rectangle to that strip's screen position and widens it by
        // the strip size, so one repaint covers the strip's copy of the cell.
        if (b3 || b4 || b || b2) {
            if (b) {
                rectangle.x = 0;
                final Rectangle rectangle4 = rectangle;
                rectangle4.width += leftWidth;
            }
            if (b2) {
                rectangle.x = bodyBounds.x + bodyBounds.width;
                final Rectangle rectangle5 = rectangle;
                rectangle5.width += this.cellMetrics.getRightWidth();
            }
            if (b3) {
                rectangle.y = 0;
                final Rectangle rectangle6 = rectangle;
                rectangle6.height += topHeight;
            }
            if (b4) {
                rectangle.y = bodyBounds.y + bodyBounds.height;
                final Rectangle rectangle7 = rectangle;
                rectangle7.height += this.cellMetrics.getBottomHeight();
            }
            // The rectangle is then shifted by the row header width and by the column header
            // height plus one, into the pane's own coordinates.
            final Rectangle rectangle8 = rectangle;
            rectangle8.x += this.getRowHeaderWidth();
            final Rectangle rectangle9 = rectangle;
            rectangle9.y += this.getColumnHeaderHeight() + 1;
            this.repaint(rectangle);
        }
        else {
            final Rectangle rectangle10 = rectangle;
            rectangle10.x -= this.table.getX();
            final Rectangle rectangle11 = rectangle;
            rectangle11.y -= this.table.getY();
            this.table.repaint(rectangle);
        }
    }

    /**
     * Scrolls so a rectangle in viewport coordinates is not hidden under a locked strip. It
     * adjusts at most one axis per call, checking left, right, top, then bottom. Only when the
     * rectangle lies in no locked strip and no check scrolled does it fall back to the viewport's
     * normal scrolling.
     */
    private void scrollRectWithLocks(final Rectangle rectangle, final MainViewport mainViewport) {
        final Point viewPosition = mainViewport.getViewPosition();
        final int topHeight = this.cellMetrics.getTopHeight();
        final int leftWidth = this.cellMetrics.getLeftWidth();
        final int n = rectangle.x + viewPosition.x;
        final boolean b = n < leftWidth;
        if (!b) {
            // A target starting right of the left strip but partly under it gives a positive delta
            // and scrolls left. Example: left strip 100, target x 60 and width 50, view x 200. The
            // offset -40 gives 40, so the view moves to 160 and the target starts at 100, just
            // right of the strip.
            final int computeScrollDelta = this.computeScrollDelta(mainViewport.getBounds().width, rectangle.width, rectangle.x - leftWidth);
            if (computeScrollDelta > 0) {
                final Point point = viewPosition;
                point.x -= computeScrollDelta;
                mainViewport.setViewPosition(viewPosition);
                return;
            }
        }
        final Rectangle bodyBounds = this.bodyBounds;
        final Rectangle lockedRightRect = this.getLockedRightRect();
        final boolean b2 = n + rectangle.width > lockedRightRect.x;
        if (!b2) {
            // The offset passed is the body's right edge minus the target's right edge, so
            // overflow past the body gives a positive delta; the view moves right by it plus one
            // pixel.
            final int computeScrollDelta2 = this.computeScrollDelta(mainViewport.getBounds().width, rectangle.width, -(rectangle.x + rectangle.width - bodyBounds.width - leftWidth));
            if (computeScrollDelta2 > 0) {
                final Point point2 = viewPosition;
                point2.x += computeScrollDelta2;
                final Point point3 = viewPosition;
                ++point3.x;
                mainViewport.setViewPosition(viewPosition);
                return;
            }
        }
        // The vertical checks mirror the horizontal ones, using the top strip height and the
        // locked bottom boundary.
        final int n2 = rectangle.y + viewPosition.y;
        final boolean b3 = n2 < topHeight;
        if (!b3) {
            final int computeScrollDelta3 = this.computeScrollDelta(mainViewport.getBounds().height, rectangle.height, rectangle.y - topHeight);
            if (computeScrollDelta3 > 0) {
                final Point point4 = viewPosition;
                point4.y -= computeScrollDelta3;
                mainViewport.setViewPosition(viewPosition);
                return;
            }
        }
        final Rectangle lockedBottomRect = this.getLockedBottomRect();
        final boolean b4 = n2 + rectangle.height > lockedBottomRect.y;
        if (!b4) {
            final int computeScrollDelta4 = this.computeScrollDelta(mainViewport.getBounds().height, rectangle.height, -(rectangle.y + rectangle.height - bodyBounds.height - topHeight));
            if (computeScrollDelta4 > 0) {
                final Point point5 = viewPosition;
                point5.y += computeScrollDelta4;
                mainViewport.setViewPosition(viewPosition);
                return;
            }
        }
        if (!b3 && !b4 && !b && !b2) {
            mainViewport.scrollRectDirect(rectangle);
        }
    }

    /**
     * Ignores the given viewport and installs a new ColumnHeaderViewport. JScrollPane's
     * setColumnHeaderView creates its header viewport through this method, so the header always
     * gets the split painting.
     */
    public void setColumnHeader(final JViewport viewport) {
        final ColumnHeaderViewport columnHeaderViewport = new ColumnHeaderViewport();
        this.configureViewport(columnHeaderViewport);
        super.setColumnHeader(columnHeaderViewport);
    }

    /**
     * Keeps a reference to the header component for the part viewports and proxies. A
     * non-JComponent header leaves the previous reference in place, while null clears it.
     */
    public void setColumnHeaderView(final Component component) {
        super.setColumnHeaderView(component);
        if (component instanceof JComponent) {
            this.columnHeaderView = (JComponent)component;
            if (this.columnHeaderView != null) {
                this.columnHeaderView.setDoubleBuffered(false);
            }
        }
        if (component == null) {
            this.columnHeaderView = null;
        }
    }

    /**
     * XOR makes a call with the current value a no-op; a real change refreshes all viewports.
     */
    public void setContainsViewable(final boolean containsViewable) {
        if (this.containsViewable ^ containsViewable) {
            this.containsViewable = containsViewable;
            this.refreshAll();
        }
    }

    /**
     * HorizontalScrollBar.setValues subtracts the chosen offset from the bar's maximum, and hiding
     * sets it to 0 so the full range returns.
     */
    void setDummyColumnVisible(final boolean b) {
        final int offset = PlatformFlags.useWideDummyOffset() ? (AdvancedJScrollPane.maxColumnWidth + 1) : AdvancedJScrollPane.maxColumnWidth;
        this.dummyColumnOffset = b ? offset : 0;
    }

    /**
     * Moves the locked model listener from the old model to the new one, copies the new counts
     * into DefaultCellMetrics and refreshes. Null is rejected with an exception, and passing the
     * current model again does nothing.
     */
    public void setLockedModel(final LockedTableModel model) {
        if (model == null) {
            throw new IllegalArgumentException("lockedTableModel cannot be null");
        }
        final LockedTableModel lockedTableModel = this.lockedTableModel;
        if (lockedTableModel == model) {
            return;
        }
        if (lockedTableModel != null) {
            lockedTableModel.removeLockedTableModelListener(this.lockedModelListener);
        }
        (this.lockedTableModel = model).addLockedTableModelListener(this.lockedModelListener);
        if (this.cellMetrics instanceof DefaultCellMetrics) {
            ((DefaultCellMetrics)this.cellMetrics).setLockedCounts(model);
        }
        this.refreshAll();
    }

    /**
     * Ignores the given viewport and installs a new RowHeaderViewport, so row header creation
     * through JScrollPane also gets the split painting.
     */
    public void setRowHeader(final JViewport viewport) {
        final RowHeaderViewport rowHeaderViewport = new RowHeaderViewport();
        this.configureViewport(rowHeaderViewport);
        super.setRowHeader(rowHeaderViewport);
    }

    /**
     * Keeps the row header reference like setColumnHeaderView does. A new header also triggers an
     * immediate layout and repaint, plus a second round queued with invokeLater that runs after
     * pending events.
     */
    public void setRowHeaderView(final Component component) {
        super.setRowHeaderView(component);
        if (component instanceof JComponent) {
            this.rowHeaderView = (JComponent)component;
            if (this.rowHeaderView != null) {
                this.rowHeaderView.setDoubleBuffered(false);
            }
        }
        if (component == null) {
            this.rowHeaderView = null;
        }
        else {
            final Component headerView = component;
            this.doLayout();
            component.invalidate();
            this.repaint();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    AdvancedJScrollPane.this.doLayout();
                    headerView.invalidate();
                    AdvancedJScrollPane.this.repaint();
                }
            });
        }
    }

    /**
     * Moves the column model listener and the columnModel property listener from the previous
     * table to the new one, then points the default metrics at the new table. Passing the current
     * table only makes sure the listeners exist.
     */
    private void setTable(final JTable table) {
        // JScrollPane's constructors reach setViewportView before init, so the listeners are
        // created here if they do not exist yet.
        this.installListeners();
        if (table == this.table) {
            return;
        }
        final JTable table2 = this.table;
        if (table2 != null) {
            table2.getColumnModel().removeColumnModelListener(this.columnModelListener);
            table2.removePropertyChangeListener("columnModel", this.columnModelPropertyListener);
        }
        table.addPropertyChangeListener("columnModel", this.columnModelPropertyListener);
        // Removing before adding keeps the listener registered once, even if that column model
        // already carries it.
        table.getColumnModel().removeColumnModelListener(this.columnModelListener);
        table.getColumnModel().addColumnModelListener(this.columnModelListener);
        this.table = table;
        if (this.cellMetrics instanceof DefaultCellMetrics) {
            ((DefaultCellMetrics)this.cellMetrics).setTable(this.table);
        }
    }

    /**
     * Ignores the given viewport and installs a new MainViewport, whose scrolling and painting
     * handle locked strips; the superclass constructors also go through this.
     */
    public void setViewport(final JViewport viewport) {
        final MainViewport mainViewport = new MainViewport();
        this.configureViewport(mainViewport);
        super.setViewport(mainViewport);
    }

    /**
     * The dummy offset is set only for an AdvancedJTable that reports a dummy column and is
     * cleared for any other view. Only a JTable view replaces the tracked table; other views leave
     * it in place.
     */
    public void setViewportView(final Component component) {
        super.setViewportView(component);
        if (component instanceof AdvancedJTable) {
            this.setDummyColumnVisible(((AdvancedJTable)component).getShowDummyColumn());
        }
        else {
            this.setDummyColumnVisible(false);
        }
        if (component != null && (component instanceof JTable)) {
            this.setTable((JTable)component);
        }
    }

    /**
     * Gives the horizontal bar its saved height when setValues found range left or the policy is
     * always (32), and 0 otherwise, revalidating only when the height changes. Example: saved
     * height 17, content fits, as-needed policy: the preferred height becomes 0.
     */
    public void validateTree() {
        super.validateTree();
        final Dimension preferredSize = this.horizontalScrollBar.getPreferredSize();
        final int scrollBarHeight = (this.horizontalScrollNeeded || this.getHorizontalScrollBarPolicy() == 32) ? this.scrollBarHeight : 0;
        final boolean b = scrollBarHeight != preferredSize.height;
        preferredSize.height = scrollBarHeight;
        this.horizontalScrollBar.setPreferredSize(preferredSize);
        if (b) {
            this.horizontalScrollBar.revalidate();
        }
    }

    /**
     * This value is read once when the class loads, while configureViewport reads PlatformFlags on
     * each call.
     */
    static boolean isCompatMode() {
        return AdvancedJScrollPane.compatMode;
    }

    /**
     * Passes the event's amount to the DefaultCellMetrics adjuster for the event's direction and
     * refreshes. Unknown directions only refresh, and with any other CellMetrics type nothing
     * happens at all.
     */
    private class LockedModelListener implements LockedTableModelListener
    {

        public void lockedChanged(final LockedTableModelEvent lockedTableModelEvent) {
            if (!(AdvancedJScrollPane.this.cellMetrics instanceof DefaultCellMetrics)) {
                return;
            }
            final DefaultCellMetrics defaultCellMetrics = (DefaultCellMetrics)AdvancedJScrollPane.this.cellMetrics;
            final int amount = lockedTableModelEvent.getAmount();
            switch (lockedTableModelEvent.getDirection()) {
                case 0: {
                    defaultCellMetrics.adjustLeftColumns(amount);
                    break;
                }
                case 1: {
                    defaultCellMetrics.adjustRightColumns(amount);
                    break;
                }
                case 2: {
                    defaultCellMetrics.adjustTopRows(amount);
                    break;
                }
                case 3: {
                    defaultCellMetrics.adjustBottomRows(amount);
                    break;
                }
            }
            AdvancedJScrollPane.this.refreshAll();
        }
    }

    /**
     * Only margin changes and moves have an effect; column count changes are caught by layout()
     * comparing counts instead.
     */
    private class ColumnModelListener implements TableColumnModelListener
    {

        public void columnAdded(final TableColumnModelEvent tableColumnModelEvent) {
            AdvancedJScrollPane.this.doNothing();
        }

        public void columnMarginChanged(final ChangeEvent changeEvent) {
            AdvancedJScrollPane.this.pendingRelayout = true;
        }

        public void columnMoved(final TableColumnModelEvent tableColumnModelEvent) {
            AdvancedJScrollPane.this.onColumnMoved(tableColumnModelEvent);
        }

        public void columnRemoved(final TableColumnModelEvent tableColumnModelEvent) {
            AdvancedJScrollPane.this.doNothing();
        }

        public void columnSelectionChanged(final ListSelectionEvent listSelectionEvent) {
        }
    }

    /**
     * Keeps the column model listener on whatever column model the table currently has.
     */
    private class ColumnModelPropertyListener implements PropertyChangeListener
    {

        public void propertyChange(final PropertyChangeEvent propertyChangeEvent) {
            if (!propertyChangeEvent.getPropertyName().equals("columnModel")) {
                return;
            }
            // The listener leaves the old model, if any, and is removed from the new one before
            // being added so it is registered only once.
            if (propertyChangeEvent.getOldValue() != null) {
                ((TableColumnModel)propertyChangeEvent.getOldValue()).removeColumnModelListener(AdvancedJScrollPane.this.columnModelListener);
            }
            ((TableColumnModel)propertyChangeEvent.getNewValue()).removeColumnModelListener(AdvancedJScrollPane.this.columnModelListener);
            ((TableColumnModel)propertyChangeEvent.getNewValue()).addColumnModelListener(AdvancedJScrollPane.this.columnModelListener);
        }
    }

    /**
     * Paints the header normally, then, when columns are locked or containsViewable is set, paints
     * it again in clipped parts: locked left at 0, the scrolling middle from headerBounds.x, and
     * locked right after headerBounds.
     */
    private class ColumnHeaderViewport extends JViewport
    {

        public void paint(final Graphics graphics) {
            super.paint(graphics);
            final boolean hasLockedLeftColumns = AdvancedJScrollPane.this.hasLockedLeftColumns();
            final boolean hasLockedRightColumns = AdvancedJScrollPane.this.hasLockedRightColumns();
            if ((!hasLockedLeftColumns) && (!hasLockedRightColumns) && (!AdvancedJScrollPane.this.containsViewable)) {
                return;
            }
            final Point viewPosition = this.getViewPosition();
            if (hasLockedLeftColumns) {
                AdvancedJScrollPane.this.headerLeftPart.setClipOrigin(new Point(0, 0));
                AdvancedJScrollPane.this.headerLeftPart.paint(graphics);
            }
            AdvancedJScrollPane.this.headerMiddlePart.setClipOrigin(new Point(AdvancedJScrollPane.this.headerBounds.x, 0));
            // The middle part's view x is the scroll position plus its clip origin, so header
            // pixel scroll + headerBounds.x lands at headerBounds.x, where it would be without the
            // split.
            AdvancedJScrollPane.this.headerMiddlePart.setViewPosition(new Point(viewPosition.x + AdvancedJScrollPane.this.headerBounds.x, 0));
            AdvancedJScrollPane.this.headerMiddlePart.paint(graphics);
            if (hasLockedRightColumns) {
                AdvancedJScrollPane.this.headerRightPart.setClipOrigin(new Point(AdvancedJScrollPane.this.headerBounds.x + AdvancedJScrollPane.this.headerBounds.width, 0));
                AdvancedJScrollPane.this.headerRightPart.paint(graphics);
            }
        }

        /**
         * The repaint is queued so it runs after the UI change has been handled.
         */
        public void updateUI() {
            super.updateUI();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    AdvancedJScrollPane.ColumnHeaderViewport.this.repaint();
                }
            });
        }
    }

    /**
     * Clipped window onto the real column header. Its proxy view paints the header, getWidth and
     * getHeight report the header's size, and paint draws at clipOrigin within clipSize.
     * layoutScrollPanes sets the clip sizes and view positions; the owning viewport sets origins
     * before painting.
     */
    private class ColumnHeaderPartViewport extends JViewport
    {

        Component view;
        Dimension clipSize;
        Point clipOrigin;

        public ColumnHeaderPartViewport() {
            super();
            this.clipSize = new Dimension();
            this.clipOrigin = new Point();
            this.view = new ColumnHeaderView();
            this.setView(this.view);
        }

        public int getHeight() {
            return (AdvancedJScrollPane.this.columnHeaderView == null) ? super.getHeight() : AdvancedJScrollPane.this.columnHeaderView.getHeight();
        }

        public int getWidth() {
            return (AdvancedJScrollPane.this.columnHeaderView == null) ? super.getWidth() : AdvancedJScrollPane.this.columnHeaderView.getWidth();
        }

        void setClipSize(final Dimension clipSize) {
            this.clipSize = clipSize;
        }

        void setClipOrigin(final Point clipOrigin) {
            this.clipOrigin = clipOrigin;
        }

        /**
         * The sub-Graphics is translated to clipOrigin and clipped to clipSize, so this part draws
         * only into its own area of the parent Graphics; it is disposed after use.
         */
        public void paint(final Graphics graphics) {
            final Graphics create = graphics.create(this.clipOrigin.x, this.clipOrigin.y, this.clipSize.width, this.clipSize.height);
            super.paint(create);
            create.dispose();
        }
    }

    /**
     * Column whose width and preferred width stay at dummyColumnWidth whatever value is set;
     * convertBackX leaves one in the last position out of its column count.
     */
    static class DummyColumn extends TableColumn
    {

        /**
         * The single-int TableColumn constructor takes a model index, so the constant becomes the
         * model index too; the following setter calls go through the overrides and apply the fixed
         * width.
         */
        DummyColumn() {
            super(AdvancedJScrollPane.dummyColumnWidth);
            this.setWidth(1);
            this.setPreferredWidth(1);
        }

        public void setWidth(final int n) {
            super.setWidth(AdvancedJScrollPane.dummyColumnWidth);
        }

        public void setPreferredWidth(final int n) {
            super.setPreferredWidth(AdvancedJScrollPane.dummyColumnWidth);
        }
    }

    /**
     * Row header counterpart of ColumnHeaderViewport, split by locked top and bottom rows only;
     * containsViewable alone does not split it, and the top part keeps its default origin of 0,0.
     */
    private class RowHeaderViewport extends JViewport
    {

        public void paint(final Graphics graphics) {
            super.paint(graphics);
            final boolean hasLockedTopRows = AdvancedJScrollPane.this.hasLockedTopRows();
            final boolean hasLockedBottomRows = AdvancedJScrollPane.this.hasLockedBottomRows();
            if ((!hasLockedTopRows) && (!hasLockedBottomRows)) {
                return;
            }
            final Point viewPosition = this.getViewPosition();
            if (hasLockedTopRows) {
                AdvancedJScrollPane.this.rowHeaderTop.paint(graphics);
            }
            // The middle part follows the header's vertical scroll, offset by headerBounds.y, like
            // the column header middle does horizontally.
            AdvancedJScrollPane.this.rowHeaderMiddle.setClipOrigin(new Point(0, AdvancedJScrollPane.this.headerBounds.y));
            AdvancedJScrollPane.this.rowHeaderMiddle.setViewPosition(new Point(0, viewPosition.y + AdvancedJScrollPane.this.headerBounds.y));
            AdvancedJScrollPane.this.rowHeaderMiddle.paint(graphics);
            if (hasLockedBottomRows) {
                AdvancedJScrollPane.this.rowHeaderBottom.setClipOrigin(new Point(0, AdvancedJScrollPane.this.headerBounds.y + AdvancedJScrollPane.this.headerBounds.height));
                AdvancedJScrollPane.this.rowHeaderBottom.paint(graphics);
            }
        }
    }

    /**
     * Same clipped window as ColumnHeaderPartViewport, over the real row header.
     */
    private class RowHeaderPartViewport extends JViewport
    {

        Component view;
        Dimension clipSize;
        Point clipOrigin;

        public RowHeaderPartViewport() {
            super();
            this.clipSize = new Dimension();
            this.clipOrigin = new Point();
            this.view = new RowHeaderView();
            this.setView(this.view);
        }

        public int getHeight() {
            return (AdvancedJScrollPane.this.rowHeaderView == null) ? super.getHeight() : AdvancedJScrollPane.this.rowHeaderView.getHeight();
        }

        public int getWidth() {
            return (AdvancedJScrollPane.this.rowHeaderView == null) ? super.getWidth() : AdvancedJScrollPane.this.rowHeaderView.getWidth();
        }

        void setClipSize(final Dimension clipSize) {
            this.clipSize = clipSize;
        }

        void setClipOrigin(final Point clipOrigin) {
            this.clipOrigin = clipOrigin;
        }

        public void paint(final Graphics graphics) {
            final Graphics create = graphics.create(this.clipOrigin.x, this.clipOrigin.y, this.clipSize.width, this.clipSize.height);
            super.paint(create);
            create.dispose();
        }
    }

    /**
     * Proxy that borrows the real column header's bounds, size and peer and paints that header, so
     * each part viewport can show its own window onto one header.
     */
    private class ColumnHeaderView extends JTableHeader
    {

        public Rectangle getBounds() {
            return (AdvancedJScrollPane.this.columnHeaderView == null) ? super.getBounds() : AdvancedJScrollPane.this.columnHeaderView.getBounds();
        }

        public int getHeight() {
            return (AdvancedJScrollPane.this.columnHeaderView == null) ? super.getHeight() : AdvancedJScrollPane.this.columnHeaderView.getHeight();
        }

        public int getWidth() {
            return (AdvancedJScrollPane.this.columnHeaderView == null) ? super.getWidth() : AdvancedJScrollPane.this.columnHeaderView.getWidth();
        }

        public boolean isVisible() {
            return true;
        }

        public ComponentPeer getPeer() {
            return (AdvancedJScrollPane.this.columnHeaderView == null) ? null : AdvancedJScrollPane.this.columnHeaderView.getPeer();
        }

        /**
         * Painting goes to the stored header component, so a column header view must be set before
         * the parts paint.
         */
        public void paint(final Graphics graphics) {
            AdvancedJScrollPane.this.columnHeaderView.paint(graphics);
        }
    }

    private class RowHeaderView extends JTableHeader
    {

        public Rectangle getBounds() {
            return (AdvancedJScrollPane.this.rowHeaderView == null) ? super.getBounds() : AdvancedJScrollPane.this.rowHeaderView.getBounds();
        }

        public int getHeight() {
            return (AdvancedJScrollPane.this.rowHeaderView == null) ? super.getHeight() : AdvancedJScrollPane.this.rowHeaderView.getHeight();
        }

        public int getWidth() {
            return (AdvancedJScrollPane.this.rowHeaderView == null) ? super.getWidth() : AdvancedJScrollPane.this.rowHeaderView.getWidth();
        }

        public boolean isVisible() {
            return true;
        }

        public ComponentPeer getPeer() {
            return (AdvancedJScrollPane.this.rowHeaderView == null) ? null : AdvancedJScrollPane.this.rowHeaderView.getPeer();
        }

        public void paint(final Graphics graphics) {
            AdvancedJScrollPane.this.rowHeaderView.paint(graphics);
        }
    }

    /**
     * Clipped window onto the real table used for the nine table regions; its reported size is the
     * table's once a table is set.
     */
    private class TablePartViewport extends JViewport
    {

        Component view;
        Dimension clipSize;
        Point clipOrigin;

        public TablePartViewport() {
            super();
            this.clipSize = new Dimension();
            this.clipOrigin = new Point();
            this.view = new TableView();
            this.setView(this.view);
        }

        public int getHeight() {
            return (AdvancedJScrollPane.this.table == null) ? super.getHeight() : AdvancedJScrollPane.this.table.getHeight();
        }

        public int getWidth() {
            return (AdvancedJScrollPane.this.table == null) ? super.getWidth() : AdvancedJScrollPane.this.table.getWidth();
        }

        void setClipSize(final Dimension clipSize) {
            this.clipSize = clipSize;
        }

        void setClipOrigin(final Point clipOrigin) {
            this.clipOrigin = clipOrigin;
        }

        public void paint(final Graphics graphics) {
            final Graphics create = graphics.create(this.clipOrigin.x, this.clipOrigin.y, this.clipSize.width, this.clipSize.height);
            super.paint(create);
            create.dispose();
        }
    }

    /**
     * Proxy that reports the real table's bounds, size and peer and paints the table, so each part
     * viewport shows the same table at its own view position.
     */
    private class TableView extends JTable
    {

        public Rectangle getBounds() {
            return (AdvancedJScrollPane.this.table == null) ? super.getBounds() : AdvancedJScrollPane.this.table.getBounds();
        }

        public int getHeight() {
            return (AdvancedJScrollPane.this.table == null) ? super.getHeight() : AdvancedJScrollPane.this.table.getHeight();
        }

        public int getWidth() {
            return (AdvancedJScrollPane.this.table == null) ? super.getWidth() : AdvancedJScrollPane.this.table.getWidth();
        }

        public boolean isVisible() {
            return true;
        }

        public ComponentPeer getPeer() {
            return (AdvancedJScrollPane.this.table == null) ? null : AdvancedJScrollPane.this.table.getPeer();
        }

        public void paint(final Graphics graphics) {
            AdvancedJScrollPane.this.table.paint(graphics);
        }
    }

    private class MainViewport extends JViewport
    {

        /**
         * With any lock the rectangle goes through scrollRectWithLocks, which may still end in
         * scrollRectDirect for the ordinary behaviour.
         */
        public void scrollRectToVisible(final Rectangle rectangle) {
            if (!AdvancedJScrollPane.this.hasAnyLocked()) {
                super.scrollRectToVisible(rectangle);
            }
            else {
                AdvancedJScrollPane.this.scrollRectWithLocks(rectangle, this);
            }
        }

        void scrollRectDirect(final Rectangle rectangle) {
            super.scrollRectToVisible(rectangle);
        }

        /**
         * Paints the table as usual, then overlays each present locked region and the center
         * through its part viewport. Corners keep the view positions set in layout, edge strips
         * follow the scroll on their free axis only, and the center follows both. Example: body x
         * 100 and view x 250 put the center's view x at 350, so table pixel 350 shows at 100.
         */
        public void paint(final Graphics graphics) {
            super.paint(graphics);
            if ((!AdvancedJScrollPane.this.hasAnyLocked()) && (!AdvancedJScrollPane.this.containsViewable)) {
                return;
            }
            final Point viewPosition = this.getViewPosition();
            final boolean hasLockedLeftColumns = AdvancedJScrollPane.this.hasLockedLeftColumns();
            final boolean hasLockedRightColumns = AdvancedJScrollPane.this.hasLockedRightColumns();
            final boolean hasLockedTopRows = AdvancedJScrollPane.this.hasLockedTopRows();
            final boolean hasLockedBottomRows = AdvancedJScrollPane.this.hasLockedBottomRows();
            if (hasLockedLeftColumns && hasLockedTopRows) {
                AdvancedJScrollPane.this.topLeftPane.paint(graphics);
            }
            if (hasLockedLeftColumns) {
                AdvancedJScrollPane.this.leftMiddlePane.setClipOrigin(new Point(0, AdvancedJScrollPane.this.bodyBounds.y));
                AdvancedJScrollPane.this.leftMiddlePane.setViewPosition(new Point(AdvancedJScrollPane.this.leftMiddlePane.getViewPosition().x, viewPosition.y + AdvancedJScrollPane.this.bodyBounds.y));
                AdvancedJScrollPane.this.leftMiddlePane.paint(graphics);
            }
            if (hasLockedLeftColumns && hasLockedBottomRows) {
                AdvancedJScrollPane.this.bottomLeftPane.setClipOrigin(new Point(0, AdvancedJScrollPane.this.bodyBounds.y + AdvancedJScrollPane.this.bodyBounds.height));
                AdvancedJScrollPane.this.bottomLeftPane.paint(graphics);
            }
            if (hasLockedBottomRows) {
                AdvancedJScrollPane.this.bottomMiddlePane.setClipOrigin(new Point(AdvancedJScrollPane.this.bodyBounds.x, AdvancedJScrollPane.this.bodyBounds.y + AdvancedJScrollPane.this.bodyBounds.height));
                AdvancedJScrollPane.this.bottomMiddlePane.setViewPosition(new Point(viewPosition.x + AdvancedJScrollPane.this.bodyBounds.x, AdvancedJScrollPane.this.bottomMiddlePane.getViewPosition().y));
                AdvancedJScrollPane.this.bottomMiddlePane.paint(graphics);
            }
            if (hasLockedTopRows) {
                AdvancedJScrollPane.this.topMiddlePane.setClipOrigin(new Point(AdvancedJScrollPane.this.bodyBounds.x, 0));
                AdvancedJScrollPane.this.topMiddlePane.setViewPosition(new Point(viewPosition.x + AdvancedJScrollPane.this.bodyBounds.x, AdvancedJScrollPane.this.topMiddlePane.getViewPosition().y));
                AdvancedJScrollPane.this.topMiddlePane.paint(graphics);
            }
            AdvancedJScrollPane.this.centerPane.setClipOrigin(new Point(AdvancedJScrollPane.this.bodyBounds.x, AdvancedJScrollPane.this.bodyBounds.y));
            AdvancedJScrollPane.this.centerPane.setViewPosition(new Point(viewPosition.x + AdvancedJScrollPane.this.bodyBounds.x, viewPosition.y + AdvancedJScrollPane.this.bodyBounds.y));
            AdvancedJScrollPane.this.centerPane.paint(graphics);
            if (hasLockedRightColumns && hasLockedBottomRows) {
                AdvancedJScrollPane.this.bottomRightPane.setClipOrigin(new Point(AdvancedJScrollPane.this.bodyBounds.x + AdvancedJScrollPane.this.bodyBounds.width, AdvancedJScrollPane.this.bodyBounds.y + AdvancedJScrollPane.this.bodyBounds.height));
                AdvancedJScrollPane.this.bottomRightPane.paint(graphics);
            }
            if (hasLockedRightColumns) {
                AdvancedJScrollPane.this.rightMiddlePane.setClipOrigin(new Point(AdvancedJScrollPane.this.bodyBounds.x + AdvancedJScrollPane.this.bodyBounds.width, AdvancedJScrollPane.this.bodyBounds.y));
                AdvancedJScrollPane.this.rightMiddlePane.setViewPosition(new Point(AdvancedJScrollPane.this.rightMiddlePane.getViewPosition().x, viewPosition.y + AdvancedJScrollPane.this.bodyBounds.y));
                AdvancedJScrollPane.this.rightMiddlePane.paint(graphics);
            }
            if (hasLockedRightColumns && hasLockedTopRows) {
                AdvancedJScrollPane.this.topRightPane.setClipOrigin(new Point(AdvancedJScrollPane.this.bodyBounds.x + AdvancedJScrollPane.this.bodyBounds.width, 0));
                AdvancedJScrollPane.this.topRightPane.paint(graphics);
            }
        }
    }

    private class HorizontalScrollBar extends JScrollPane.ScrollBar
    {

        private HorizontalScrollBar() {
            // 0 is the horizontal orientation constant of JScrollBar.
            super(0);
        }

        // Keeps the dummy column's width out of the scrollable range.
        public void setValues(int value, final int n, final int n2, final int n3) {
            // n is the extent, n2 the minimum and n3 the maximum. The maximum loses
            // dummyColumnOffset, and the value is clamped to the new largest value (computed as if
            // the minimum were 0), or set to 0 when nothing is left to scroll. Example: maximum
            // 10600, offset 10000, extent 400: largest value 200, so 350 becomes 200; with extent
            // 700, 350 becomes 0.
            final int n4 = n3 - AdvancedJScrollPane.this.dummyColumnOffset;
            final int n5 = n4 - n;
            AdvancedJScrollPane.this.horizontalScrollNeeded = (n5 > 0);
            if (value > n5) {
                if (AdvancedJScrollPane.this.horizontalScrollNeeded) {
                    value = n5;
                }
                else {
                    value = 0;
                }
            }
            super.setValues(value, n, n2, n4);
        }
    }

    /**
     * Text field put into the table in place of a JTextField editor. It copies every text change
     * into the wrapped field, stops editing on action, and mirrors the wrapped field's border. It
     * also maps hit tests, mouse events and repaints through the pane's locked strip conversions.
     */
    public class LockedTextField extends JTextField implements PropertyChangeListener
    {

        private int firstX;
        private int firstY;
        private int containsCount;
        private int eventCount;
        private JTextField editorField;

        /**
         * This public form wraps nothing: it attaches no listeners and clears the border.
         */
        public LockedTextField() {
            super();
            this.firstX = -1;
            this.firstY = -1;
            this.containsCount = -1;
            this.eventCount = -1;
            this.editorField = null;
            this.setBorder(null);
        }

        private LockedTextField(final JTextField editorField) {
            super();
            this.firstX = -1;
            this.firstY = -1;
            this.containsCount = -1;
            this.eventCount = -1;
            this.editorField = null;
            this.editorField = editorField;
            // An action event, such as Enter in a text field, ends editing on the table's current
            // cell editor.
            this.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent actionEvent) {
                    AdvancedJScrollPane.this.table.getCellEditor().stopCellEditing();
                }
            });
            // Every insert, remove or attribute change rewrites the wrapped field's whole text
            // from this field.
            this.getDocument().addDocumentListener(new DocumentListener() {
                public void changedUpdate(final DocumentEvent documentEvent) {
                    this.updateEditor();
                }

                public void insertUpdate(final DocumentEvent documentEvent) {
                    this.updateEditor();
                }

                public void removeUpdate(final DocumentEvent documentEvent) {
                    this.updateEditor();
                }

                private void updateEditor() {
                    LockedTextField.this.editorField.setText(LockedTextField.this.getText());
                }
            });
            // Later border changes on the wrapped field are copied here through propertyChange;
            // removeNotify detaches this listener again.
            editorField.addPropertyChangeListener("border", this);
            this.setBorder(editorField.getBorder());
            this.setText(editorField.getText());
        }

        /**
         * Both counters restart at 0 each time the field joins a hierarchy; contains and
         * processEvent count their calls from there.
         */
        public void addNotify() {
            super.addNotify();
            this.containsCount = 0;
            this.eventCount = 0;
        }

        /**
         * Clears the border, detaches the border listener, forgets the wrapped field and repaints
         * the pane.
         */
        public void removeNotify() {
            super.removeNotify();
            this.setBorder(null);
            if (this.editorField != null) {
                this.editorField.removePropertyChangeListener("border", this);
                this.editorField = null;
            }
            AdvancedJScrollPane.this.repaint();
        }

        /**
         * Decides on each call whether to test the raw point or the point mapped by toOuterPoint,
         * based on how many calls came since addNotify. The first call's point is remembered for
         * the compat mode rule.
         */
        public boolean contains(final int n, final int n2) {
            int checkX = n;
            int checkY = n2;
            if (this.containsCount == 0) {
                this.firstX = n;
                this.firstY = n2;
            }
            int n3;
            // Compat mode maps the first call and every call after the third; the second and third
            // are mapped only when they repeat the first point.
            if (AdvancedJScrollPane.isCompatMode()) {
                n3 = ((this.containsCount == 0 || this.containsCount > 2) ? 1 : ((n == this.firstX && n2 == this.firstY) ? 1 : 0));
            }
            else {
                // Otherwise the first call after addNotify, and any call before addNotify, tests
                // the raw point and later calls test the mapped one.
                n3 = (this.containsCount > 0) ? 1 : 0;
            }
            if (n3 != 0) {
                final Point outerPoint = this.toOuterPoint(n, n2);
                checkX = outerPoint.x;
                checkY = outerPoint.y;
            }
            final boolean b = super.contains(checkX, checkY);
            ++this.containsCount;
            return b;
        }

        // Maps a point through the locked-area coordinate shift of the enclosing pane.
        private Point toOuterPoint(final int n, final int n2) {
            // The shift is found by passing the field's position plus the pane's position through
            // convertX and convertY, and the point moves by the difference. With no locks both
            // conversions return their input and the point is unchanged; when convertX subtracts
            // 200, x 10 becomes -190.
            final Rectangle bounds = this.getBounds();
            final Rectangle bounds2 = AdvancedJScrollPane.this.getBounds();
            final int n3 = bounds.x + bounds2.x;
            final int n4 = bounds.y + bounds2.y;
            final int convertX = AdvancedJScrollPane.this.convertX(n3);
            final int convertY = AdvancedJScrollPane.this.convertY(n4);
            return new Point(n - (n3 - convertX), n2 - (n4 - convertY));
        }

        /**
         * Registered only for the wrapped field's border property; it copies the new border and
         * repaints the pane.
         */
        public void propertyChange(final PropertyChangeEvent propertyChangeEvent) {
            this.setBorder(this.editorField.getBorder());
            AdvancedJScrollPane.this.repaint();
        }

        /**
         * Mouse events are remapped through toOuterPoint on the second event after addNotify and
         * from the fourth on; the first and third pass unchanged. A new MouseEvent is built only
         * when the mapping moves the point, keeping source, id, time, modifiers, click count and
         * popup flag.
         */
        protected void processEvent(AWTEvent awtEvent) {
            if (awtEvent instanceof MouseEvent) {
                final boolean b = this.eventCount == 1 || this.eventCount > 2;
                if (b) {
                    final MouseEvent mouseEvent = (MouseEvent)awtEvent;
                    final Point outerPoint = this.toOuterPoint(mouseEvent.getX(), mouseEvent.getY());
                    final int x = outerPoint.x;
                    final int y = outerPoint.y;
                    if (x != mouseEvent.getX() || y != mouseEvent.getY()) {
                        awtEvent = new MouseEvent((Component)awtEvent.getSource(), awtEvent.getID(), mouseEvent.getWhen(), mouseEvent.getModifiers(), x, y, mouseEvent.getClickCount(), mouseEvent.isPopupTrigger());
                    }
                }
                ++this.eventCount;
            }
            super.processEvent(awtEvent);
        }

        /**
         * Sends the field's repaint to its parent at the spot where the locked copy is drawn: the
         * area is converted into parent coordinates and then through convertBackX and
         * convertBackY. Nothing is repainted while the field has no parent.
         */
        public void repaint(final int n, final int n2, final int n3, final int n4) {
            final Component parent = this.getParent();
            if (parent == null) {
                return;
            }
            final Rectangle convertRectangle = SwingUtilities.convertRectangle(this, new Rectangle(n, n2, n3, n4), parent);
            convertRectangle.x = AdvancedJScrollPane.this.convertBackX(convertRectangle.x);
            convertRectangle.y = AdvancedJScrollPane.this.convertBackY(convertRectangle.y);
            parent.repaint(convertRectangle.x, convertRectangle.y, convertRectangle.width, convertRectangle.height);
        }
    }
}
