package com.obsator.table;

import com.obsator.platform.PlatformFlags;
import com.obsator.runtime.init.AppInitializer;
import com.obsator.table.locked.DefaultLockedTableModel;
import com.obsator.table.locked.LockedTableModel;
import com.obsator.table.locked.LockedTableModelEvent;
import com.obsator.table.locked.LockedTableModelListener;
import com.obsator.ui.FilterColors;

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

public class AdvancedJScrollPane extends JScrollPane {
   /**
    * Read once when the class loads; when true, getRightLockedWidth adds no column margin and
    * LockedTextField.contains uses its other translation schedule.
    */
   private static final boolean zeroColumnMargin = PlatformFlags.isZeroColumnMarginEnabled();
   private static final transient int MAX_WIDTH = 10000;
   private static final int DUMMY_WIDTH = 10000;
   /**
    * Created lazily by ensureListeners, then registered on the locked model, the table and its
    * column model by setLockedModel and setTable.
    */
   private transient LockedTableModelListener modelListener;
   private transient PropertyChangeListener columnModelPropertyListener;
   private transient TableColumnModelListener columnModelListener;
   /**
    * Set by setTable; every LockedTable proxy reads its bounds and paints it, and the geometry
    * helpers below call into it directly.
    */
   private transient JTable table;
   /**
    * The real header and row-header components, kept so the proxy header views can mirror their
    * size and hand them the painting; set back to null when the matching view is cleared.
    */
   private transient JComponent columnHeaderComponent;
   private transient JComponent rowHeaderComponent;
   /**
    * Set by SyncScrollBar.setValues when the horizontal range exceeds the extent; validateTree
    * then gives the bar its original preferred height instead of 0.
    */
   private transient boolean scrollBarFits = false;
   /**
    * Preferred height captured in init just before it is forced to 0.
    */
   private transient int originalScrollBarHeight = 0;
   // Width taken by the dummy filler column, or 0 when it is not shown.
   private transient int dummyColumnOffset;
   /**
    * Band viewports over the table, each showing it through a LockedTable proxy; positionRegions
    * gives each a clip size and view position and MainViewport.paint draws them. Going by the
    * positions and offsets given, leftFrozenView holds the bottom-left corner and bottomLeftView
    * the bottom-right corner.
    */
   private transient LockedTableViewport topLeftView;
   private transient LockedTableViewport topRightView;
   private transient LockedTableViewport leftFrozenView;
   private transient LockedTableViewport bottomLeftView;
   private transient LockedTableViewport topCenterView;
   private transient LockedTableViewport bottomCenterView;
   private transient LockedTableViewport middleLeftView;
   private transient LockedTableViewport middleRightView;
   private transient LockedTableViewport centerView;
   /**
    * Header-row bands for the left, scrolling and right parts, drawn by
    * ColumnHeaderViewport.paint.
    */
   private transient HeaderViewport headerLeftView;
   private transient HeaderViewport headerCenterView;
   private transient HeaderViewport headerRightView;
   /**
    * Row-header bands for the top, scrolling middle and bottom parts, drawn by
    * RowHeaderViewport.paint.
    */
   private transient FooterViewport rowHeaderTopView;
   private transient FooterViewport rowHeaderMiddleView;
   private transient FooterViewport rowHeaderBottomView;
   /**
    * Row and column counts seen at the last locked layout; a difference queues a full revalidation
    * on the event queue.
    */
   private transient int rowCount;
   private transient int lastColumnCount;
   /**
    * Area between the locked bands in the main viewport's coordinates, rewritten by
    * positionRegions; its x equals the left-locked width and its y the top-locked height, and
    * paint code uses it for every band offset.
    */
   private transient Rectangle scrollRegion;
   /**
    * Cleared while an unchanged-count revalidation is queued and set again when that runnable
    * finishes, so no second one is queued while one is pending.
    */
   private transient boolean needsRevalidate = true;
   protected LockedTableModel lockedTableModel;
   /**
    * When true, band layout and painting run even with no locked rows or columns.
    */
   protected boolean containsViewable;

   public AdvancedJScrollPane() {
      AppInitializer.initialize();
      this.init();
   }

   public AdvancedJScrollPane(int vsbPolicy, int hsbPolicy) {
      super(vsbPolicy, hsbPolicy);
      AppInitializer.initialize();
      this.init();
   }

   public AdvancedJScrollPane(Component view) {
      // The superclass constructor reaches setViewportView and so setTable before init runs, which
      // is why setTable creates the listeners itself.
      super(view);
      AppInitializer.initialize();
      this.init();
   }

   public AdvancedJScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
      super(view, vsbPolicy, hsbPolicy);
      AppInitializer.initialize();
      this.init();
   }

   /**
    * Runs only for a JTable view. Example: a horizontal bar area 800 wide with 150 of left-locked
    * columns and 100 of right-locked columns gives scrollRegion x 150 and width 550, and the bar
    * is moved to x + 150 and narrowed to 550 so it spans only the scrolling columns.
    */
   private void positionRegions() {
      Component view = this.getViewport().getView();
      if (view instanceof JTable) {
         JTable table = (JTable)view;
         Rectangle viewBounds = new Rectangle();
         Rectangle verticalBounds = new Rectangle();
         this.computeBounds(viewBounds, verticalBounds);
         int leftLockedWidth = this.getLeftLockedWidth();
         int rightLockedWidth = this.getRightLockedWidth();
         int topLockedHeight = this.getLockedTopHeight();
         int bottomLockedHeight = this.getLockedBottomHeight();
         Rectangle lockedBottomRect = this.getBottomLockedRect();
         Rectangle lockedRightRect = this.getRightLockedRect();
         Rectangle tableRect = table.getVisibleRect();
         int trailingGap = 0;
         // With right-locked columns, measure how far the visible part of the table reaches past
         // its last column; when the dummy column is shown its start x is used, which is where the
         // real columns end. E.g. visible width 700 with the last column ending at 640 gives a gap
         // of 60 that is taken off the horizontal bar width.
         if (this.lockedTableModel.getLockedColumns(1) != 0) {
            Rectangle lastCell = table.getCellRect(0, table.getColumnCount() - 1, false);
            int lastCellEnd = lastCell.x;
            if (this.dummyColumnOffset == 0) {
               lastCellEnd += lastCell.width;
            }

            trailingGap = tableRect.width - lastCellEnd;
            if (trailingGap > 0) {
               viewBounds.width -= trailingGap;
            } else {
               trailingGap = 0;
            }
         }

         // One extra pixel on every right-hand clip width set below; the paint code places those
         // bands one pixel left of the scroll region's end.
         ++trailingGap;
         this.scrollRegion.x = leftLockedWidth;
         this.scrollRegion.y = topLockedHeight;
         // Clamp to the table's own size so the scroll region never extends past the table.
         if (viewBounds.width > table.getWidth()) {
            viewBounds.width = table.getWidth();
         }

         this.scrollRegion.width = viewBounds.width - leftLockedWidth - rightLockedWidth;
         if (verticalBounds.height > table.getHeight()) {
            verticalBounds.height = table.getHeight();
         }

         // E.g. a vertical bar area 400 high with a 60-high top band and a 41-high bottom band
         // leaves a scroll region 299 high.
         this.scrollRegion.height = verticalBounds.height - topLockedHeight - bottomLockedHeight;
         // Scroll bars are moved so they cover only the scrolling part, not the locked bands.
         if (this.horizontalScrollBar.isVisible()) {
            viewBounds.x += this.scrollRegion.x;
            viewBounds.width = this.scrollRegion.width;
            this.horizontalScrollBar.setBounds(viewBounds);
         }

         if (this.verticalScrollBar.isVisible()) {
            verticalBounds.y += this.scrollRegion.y;
            verticalBounds.height = this.scrollRegion.height;
            this.verticalScrollBar.setBounds(verticalBounds);
         }

         // Fixed view positions: right-hand bands start at lockedRightRect.x and bottom bands at
         // lockedBottomRect.y; the coordinate along which a band scrolls is set again at each
         // paint from the main view position.
         this.topLeftView.setViewPosition(new Point(0, 0));
         this.leftFrozenView.setViewPosition(new Point(0, lockedBottomRect.y));
         this.bottomLeftView.setViewPosition(new Point(lockedRightRect.x, lockedBottomRect.y));
         this.topRightView.setViewPosition(new Point(lockedRightRect.x, 0));
         this.topCenterView.setViewPosition(new Point(0, 0));
         this.bottomCenterView.setViewPosition(new Point(0, lockedBottomRect.y));
         this.middleLeftView.setViewPosition(new Point(0, 0));
         this.middleRightView.setViewPosition(new Point(lockedRightRect.x, 0));
         this.centerView.setViewPosition(new Point(0, 0));
         this.headerLeftView.setViewPosition(new Point(0, 0));
         this.headerCenterView.setViewPosition(new Point(0, 0));
         // Adds back the pixel that getRightLockedRect takes off, so the header's right band
         // starts at the column's own x.
         this.headerRightView.setViewPosition(new Point(lockedRightRect.x + 1, 0));
         this.rowHeaderTopView.setViewPosition(new Point(0, 0));
         this.rowHeaderMiddleView.setViewPosition(new Point(0, 0));
         this.rowHeaderBottomView.setViewPosition(new Point(0, lockedBottomRect.y));
         // Left bands are leftLockedWidth wide, right bands rightLockedWidth plus trailingGap,
         // scrolling bands scrollRegion.width; heights follow the top, middle and bottom bands the
         // same way.
         this.topLeftView.setClipSize(new Dimension(leftLockedWidth, this.scrollRegion.y));
         this.leftFrozenView.setClipSize(new Dimension(leftLockedWidth, bottomLockedHeight));
         this.bottomLeftView.setClipSize(new Dimension(rightLockedWidth + trailingGap, bottomLockedHeight));
         this.topRightView.setClipSize(new Dimension(rightLockedWidth + trailingGap, this.scrollRegion.y));
         this.topCenterView.setClipSize(new Dimension(this.scrollRegion.width, topLockedHeight));
         this.bottomCenterView.setClipSize(new Dimension(this.scrollRegion.width, bottomLockedHeight));
         this.middleLeftView.setClipSize(new Dimension(leftLockedWidth, this.scrollRegion.height));
         this.middleRightView.setClipSize(new Dimension(rightLockedWidth + trailingGap, this.scrollRegion.height));
         this.centerView.setClipSize(new Dimension(this.scrollRegion.width, this.scrollRegion.height));
         // Header band heights follow the real header component and row-header band widths the
         // real row header; both are 0 when that component is absent.
         int headerHeight = this.getColumnHeaderHeight();
         this.headerLeftView.setClipSize(new Dimension(leftLockedWidth, headerHeight));
         this.headerCenterView.setClipSize(new Dimension(this.scrollRegion.width, headerHeight));
         this.headerRightView.setClipSize(new Dimension(rightLockedWidth + trailingGap, headerHeight));
         int width = this.getRowHeaderWidth();
         this.rowHeaderTopView.setClipSize(new Dimension(width, topLockedHeight));
         this.rowHeaderMiddleView.setClipSize(new Dimension(width, this.scrollRegion.height));
         this.rowHeaderBottomView.setClipSize(new Dimension(width, bottomLockedHeight));
      }
   }

   /**
    * Variant of positionRegions for a shown dummy column: the real columns' end is taken one pixel
    * left of the dummy's x, a non-positive gap takes one pixel off the horizontal bar instead, a
    * positive gap is subtracted after clamping to the table width, the extra pixel is added only
    * after the view positions are set, and headerRightView gets no extra pixel.
    */
   private void positionRegionsWithDummy() {
      Component view = this.getViewport().getView();
      if (view instanceof JTable) {
         JTable table = (JTable)view;
         Rectangle viewBounds = new Rectangle();
         Rectangle verticalBounds = new Rectangle();
         this.computeBounds(viewBounds, verticalBounds);
         int leftLockedWidth = this.getLeftLockedWidth();
         int rightLockedWidth = this.getRightLockedWidth();
         int topLockedHeight = this.getLockedTopHeight();
         int bottomLockedHeight = this.getLockedBottomHeight();
         Rectangle lockedBottomRect = this.getBottomLockedRect();
         Rectangle lockedRightRect = this.getRightLockedRect();
         Rectangle tableRect = table.getVisibleRect();
         int trailingGap = 0;
         if (this.lockedTableModel.getLockedColumns(1) != 0) {
            Rectangle lastCell = table.getCellRect(0, table.getColumnCount() - 1, false);
            int lastCellEnd = lastCell.x;
            if (this.dummyColumnOffset == 0) {
               lastCellEnd += lastCell.width;
            } else {
               --lastCellEnd;
            }

            trailingGap = tableRect.width - lastCellEnd;
            if (trailingGap <= 0) {
               trailingGap = 0;
               --viewBounds.width;
            }
         }

         this.scrollRegion.x = leftLockedWidth;
         this.scrollRegion.y = topLockedHeight;
         int tableWidth = table.getWidth();
         if (viewBounds.width > tableWidth) {
            viewBounds.width = tableWidth;
         }

         if (trailingGap > 0) {
            viewBounds.width -= trailingGap;
         }

         this.scrollRegion.width = viewBounds.width - leftLockedWidth - rightLockedWidth;
         if (verticalBounds.height > table.getHeight()) {
            verticalBounds.height = table.getHeight();
         }

         this.scrollRegion.height = verticalBounds.height - topLockedHeight - bottomLockedHeight;
         if (this.horizontalScrollBar.isVisible()) {
            viewBounds.x += this.scrollRegion.x;
            viewBounds.width = this.scrollRegion.width;
            this.horizontalScrollBar.setBounds(viewBounds);
         }

         if (this.verticalScrollBar.isVisible()) {
            verticalBounds.y += this.scrollRegion.y;
            verticalBounds.height = this.scrollRegion.height;
            this.verticalScrollBar.setBounds(verticalBounds);
         }

         this.topLeftView.setViewPosition(new Point(0, 0));
         this.leftFrozenView.setViewPosition(new Point(0, lockedBottomRect.y));
         this.bottomLeftView.setViewPosition(new Point(lockedRightRect.x, lockedBottomRect.y));
         this.topRightView.setViewPosition(new Point(lockedRightRect.x, 0));
         this.topCenterView.setViewPosition(new Point(0, 0));
         this.bottomCenterView.setViewPosition(new Point(0, lockedBottomRect.y));
         this.middleLeftView.setViewPosition(new Point(0, 0));
         this.middleRightView.setViewPosition(new Point(lockedRightRect.x, 0));
         this.centerView.setViewPosition(new Point(0, 0));
         this.headerLeftView.setViewPosition(new Point(0, 0));
         this.headerCenterView.setViewPosition(new Point(0, 0));
         this.headerRightView.setViewPosition(new Point(lockedRightRect.x, 0));
         this.rowHeaderTopView.setViewPosition(new Point(0, 0));
         this.rowHeaderMiddleView.setViewPosition(new Point(0, 0));
         this.rowHeaderBottomView.setViewPosition(new Point(0, lockedBottomRect.y));
         ++trailingGap;
         this.topLeftView.setClipSize(new Dimension(leftLockedWidth, this.scrollRegion.y));
         this.leftFrozenView.setClipSize(new Dimension(leftLockedWidth, bottomLockedHeight));
         this.bottomLeftView.setClipSize(new Dimension(rightLockedWidth + trailingGap, bottomLockedHeight));
         this.topRightView.setClipSize(new Dimension(rightLockedWidth + trailingGap, this.scrollRegion.y));
         this.topCenterView.setClipSize(new Dimension(this.scrollRegion.width, topLockedHeight));
         this.bottomCenterView.setClipSize(new Dimension(this.scrollRegion.width, bottomLockedHeight));
         this.middleLeftView.setClipSize(new Dimension(leftLockedWidth, this.scrollRegion.height));
         this.middleRightView.setClipSize(new Dimension(rightLockedWidth + trailingGap, this.scrollRegion.height));
         this.centerView.setClipSize(new Dimension(this.scrollRegion.width, this.scrollRegion.height));
         int headerHeight = this.getColumnHeaderHeight();
         this.headerLeftView.setClipSize(new Dimension(leftLockedWidth, headerHeight));
         this.headerCenterView.setClipSize(new Dimension(this.scrollRegion.width, headerHeight));
         this.headerRightView.setClipSize(new Dimension(rightLockedWidth + trailingGap, headerHeight));
         int rowHeaderWidth = this.getRowHeaderWidth();
         this.rowHeaderTopView.setClipSize(new Dimension(rowHeaderWidth, topLockedHeight));
         this.rowHeaderMiddleView.setClipSize(new Dimension(rowHeaderWidth, this.scrollRegion.height));
         this.rowHeaderBottomView.setClipSize(new Dimension(rowHeaderWidth, bottomLockedHeight));
      }
   }

   // Maps an x coordinate from the locked layout back into table space.
   public int convertBackX(int x) {
      // With nothing locked left or right the layout matches the table, so x is returned as is.
      if (!this.hasLockedLeftColumns() && !this.hasLockedRightColumns()) {
         return x;
      } else {
         // Points within the scrollable columns come back unchanged.
         int result = x;
         int lockedLeft = this.lockedTableModel.getLockedColumns(0);
         // Left of the first unlocked column (x 150 with two 75-wide locked columns) the point
         // lies in the left band, and only the table's own x offset is removed.
         if (x < this.table.getCellRect(0, lockedLeft, true).x) {
            result = x - this.table.getX();
         } else {
            int lockedRight = this.lockedTableModel.getLockedColumns(1);
            int columnCount = this.table.getColumnModel().getColumnCount();
            // A trailing FixedWidthColumn is skipped so that the last scrollable column is counted
            // before it.
            if (this.table.getColumnModel().getColumn(columnCount - 1) instanceof AdvancedJScrollPane.FixedWidthColumn) {
               --columnCount;
            }

            Rectangle cellRect = this.table.getCellRect(0, columnCount - lockedRight - 1, false);
            int scrollableEnd = cellRect.x + cellRect.width;
            if (x > scrollableEnd) {
               // Right of the scrollable columns the point is measured from the scroll region's
               // right edge: scrollableEnd 1000, region x 150 width 400, table x 0 and x 1020 give
               // 20 + 550 = 570.
               result = -scrollableEnd + (x + this.scrollRegion.x + this.scrollRegion.width - this.table.getX());
               if (lockedRight == 0 && this.dummyColumnOffset > 0) {
                  // With no right-locked columns and the dummy shown, this sets result back to x.
                  result -= result - x;
               }
            }
         }

         return result;
      }
   }

   // Maps a y coordinate from the locked layout back into table space.
   public int convertBackY(int y) {
      // With no top or bottom rows locked, y is returned as is; points inside the scrollable rows
      // also come back unchanged.
      if (!this.hasLockedTopRows() && !this.hasLockedBottomRows()) {
         return y;
      } else {
         int result = y;
         int lockedTop = this.lockedTableModel.getLockedRows(2);
         // Above the first scrollable row (y 60 with three 20-high locked rows) only the table's
         // own y offset is removed.
         if (y < this.table.getCellRect(lockedTop, 0, true).y) {
            result = y - this.table.getY();
         } else {
            int lockedBottom = this.lockedTableModel.getLockedRows(3);
            int lastScrollableRow = this.table.getRowCount() - lockedBottom - 1;
            Rectangle cellRect = this.table.getCellRect(lastScrollableRow, 0, false);
            int scrollableEnd = cellRect.y + cellRect.height;
            if (y > scrollableEnd) {
               // Below the scrollable rows the point is measured from the scroll region's bottom
               // edge: last scrollable row ending at 1960, region y 60 height 300, table y 0 and y
               // 1970 give 10 + 360 = 370.
               result = -scrollableEnd + (y + this.scrollRegion.y + this.scrollRegion.height - this.table.getY());
            }
         }

         return result;
      }
   }

   public int convertX(int x) {
      return this.convertX(x, 0);
   }

   // Maps an x coordinate from table space into the locked layout.
   public int convertX(int x, int offset) {
      // The offset shifts only the left-band test; points inside the scroll region come back
      // unchanged.
      if (!this.hasLockedLeftColumns() && !this.hasLockedRightColumns()) {
         return x;
      } else {
         int result = x;
         // Points left of the scroll region, in table coordinates, get the table's x offset added.
         if (x - offset < this.scrollRegion.x - this.table.getX()) {
            result = x + this.table.getX();
         } else if (x > this.scrollRegion.x + this.scrollRegion.width - 1 - this.table.getX()) {
            // Points right of the scroll region move by the horizontal bar's full scroll range:
            // region x 100 width 400, table x 0, maximum 1000, visible amount 400 and x 550 give
            // 550 + 600 = 1150.
            result = x + this.getHorizontalScrollBar().getMaximum() - this.getHorizontalScrollBar().getVisibleAmount() + this.table.getX();
         }

         return result;
      }
   }

   // Maps a y coordinate from table space into the locked layout.
   public int convertY(int y) {
      // Above the first scrollable row the table's y offset is added; below the scroll region the
      // distance past it is added to the end of the last scrollable row. E.g. region y 40 height
      // 200, table y 0, last scrollable row ending at 2000 and y 250 give 2000 + 10 = 2010.
      if (!this.hasLockedTopRows() && !this.hasLockedBottomRows()) {
         return y;
      } else {
         int result = y;
         int lockedTop = this.lockedTableModel.getLockedRows(2);
         Rectangle firstScrollableCell = this.table.getCellRect(lockedTop, 0, true);
         int tableY = y + this.table.getY();
         if (tableY < firstScrollableCell.y) {
            result = tableY;
         } else {
            int lockedBottom = this.lockedTableModel.getLockedRows(3);
            int lastScrollableRow = this.table.getRowCount() - lockedBottom - 1;
            Rectangle lastScrollableCell = this.table.getCellRect(lastScrollableRow, 0, false);
            int scrollableEnd = lastScrollableCell.y + lastScrollableCell.height;
            int belowRegion = y - this.scrollRegion.y - this.scrollRegion.height + this.table.getY();
            if (belowRegion > 0) {
               result = scrollableEnd + belowRegion;
            }
         }

         return result;
      }
   }

   /**
    * Factory that init passes to setLockedModel; as a protected method it can be overridden to
    * start with another model.
    */
   protected LockedTableModel createDefaultLockedModel() {
      return new DefaultLockedTableModel();
   }

   /**
    * Called by the JScrollPane constructor, so the pane's horizontal bar is always a SyncScrollBar
    * that hides the dummy column's width.
    */
   public JScrollBar createHorizontalScrollBar() {
      return new SyncScrollBar();
   }

   /**
    * Called from init and from setTable, because setTable can run from the superclass constructor
    * before init.
    */
   private void ensureListeners() {
      if (this.columnModelListener == null) {
         this.columnModelListener = new AdvancedJScrollPane.ColumnModelListener();
      }

      if (this.columnModelPropertyListener == null) {
         this.columnModelPropertyListener = new AdvancedJScrollPane.ColumnModelPropertyListener();
      }

      if (this.modelListener == null) {
         this.modelListener = new AdvancedJScrollPane.LockedModelListener();
      }

   }

   public void doLayout() {
      // super.doLayout reaches the overridden layout below through Container.doLayout, so that
      // method's steps have already run once when these run.
      super.doLayout();
      if (this.table != null) {
         // Plain mode: the vertical bar's top moves to y 2 and its bottom edge stays put; e.g. y
         // 24 height 300 becomes y 2 height 322.
         if (!this.hasLockedRegions() && !this.containsViewable) {
            Rectangle bounds = this.verticalScrollBar.getBounds();
            int shift = bounds.y - 2;
            bounds.y = 2;
            bounds.height += shift;
            this.verticalScrollBar.setBounds(bounds);
         } else {
            int rows = this.table.getRowCount();
            int columns = this.table.getColumnCount();
            // A changed row or column count always queues invalidate, validateTree and repaint on
            // the event queue after the bands are placed.
            int changed = this.rowCount != rows || this.lastColumnCount != columns ? 1 : 0;
            this.rowCount = rows;
            this.lastColumnCount = columns;
            this.positionRegions();
            if (changed != 0) {
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     AdvancedJScrollPane.this.invalidate();
                     AdvancedJScrollPane.this.validateTree();
                     AdvancedJScrollPane.this.repaint();
                  }
               });
            } else if (this.needsRevalidate) {
               this.needsRevalidate = false;
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     try {
                        AdvancedJScrollPane.this.invalidate();
                        AdvancedJScrollPane.this.validate();
                        AdvancedJScrollPane.this.repaint();
                     } finally {
                        AdvancedJScrollPane.this.needsRevalidate = true;
                     }

                  }
               });
            }

         }
      }
   }

   /**
    * Places the two scroll bars: subtracts the insets, a visible column header's height, a visible
    * row header's width (left or right by orientation) and the viewport border, then decides each
    * bar from its policy or from the view's preferred size against the extent. Results are written
    * into the two rectangles passed in; positionRegions then narrows them to the scroll region.
    */
   private void computeBounds(Rectangle hsbBounds, Rectangle vsbBounds) {
      JScrollBar vsb = this.verticalScrollBar;
      JScrollBar hsb = this.horizontalScrollBar;
      int vsbPolicy = this.getVerticalScrollBarPolicy();
      int hsbPolicy = this.getHorizontalScrollBarPolicy();
      Insets insets = this.getInsets();
      Rectangle available = new Rectangle(this.getSize());
      available.x = insets.left;
      available.y = insets.top;
      available.width -= insets.left + insets.right;
      available.height -= insets.top + insets.bottom;
      boolean leftToRight = this.getComponentOrientation().isLeftToRight();
      Rectangle colHeadBounds = new Rectangle(0, available.y, 0, 0);
      Component colHead = this.getColumnHeader();
      if (colHead != null && colHead.isVisible()) {
         int colHeadHeight = colHead.getPreferredSize().height;
         colHeadBounds.height = colHeadHeight;
         available.y += colHeadHeight;
         available.height -= colHeadHeight;
      }

      Rectangle rowHeadBounds = new Rectangle(available.x, 0, 0, 0);
      Component rowHead = this.getRowHeader();
      if (rowHead != null && rowHead.isVisible()) {
         int rowHeadWidth = rowHead.getPreferredSize().width;
         rowHeadBounds.width = rowHeadWidth;
         available.width -= rowHeadWidth;
         if (leftToRight) {
            rowHeadBounds.x = available.x;
            available.x += rowHeadWidth;
         } else {
            rowHeadBounds.x = available.x + available.width;
         }
      }

      Border viewportBorder = this.getViewportBorder();
      Insets borderInsets;
      if (viewportBorder != null) {
         borderInsets = viewportBorder.getBorderInsets(this);
         available.x += borderInsets.left;
         available.y += borderInsets.top;
         available.width -= borderInsets.left + borderInsets.right;
         available.height -= borderInsets.top + borderInsets.bottom;
      } else {
         borderInsets = new Insets(0, 0, 0, 0);
      }

      colHeadBounds.x = available.x;
      rowHeadBounds.y = available.y;
      Component view = this.viewport != null ? this.viewport.getView() : null;
      Dimension viewPrefSize = view != null ? view.getPreferredSize() : new Dimension(0, 0);
      Dimension extentSize = this.viewport != null ? this.viewport.toViewCoordinates(available.getSize()) : new Dimension(0, 0);
      boolean viewTracksHeight = false;
      Scrollable scrollable = null;
      if (view instanceof Scrollable) {
         scrollable = (Scrollable)view;
         viewTracksHeight = scrollable.getScrollableTracksViewportHeight();
      }

      boolean vsbNeeded = false;
      Rectangle vsbRect = new Rectangle(0, available.y - borderInsets.top, 0, 0);
      // 22 and 21 are ScrollPaneConstants' VERTICAL_SCROLLBAR_ALWAYS and VERTICAL_SCROLLBAR_NEVER;
      // otherwise the bar is needed when the view does not track the viewport height and is taller
      // than the extent.
      if (vsbPolicy == 22) {
         vsbNeeded = true;
      } else if (vsbPolicy == 21) {
         vsbNeeded = false;
      } else {
         vsbNeeded = !viewTracksHeight && viewPrefSize.height > extentSize.height;
      }

      if (vsb != null) {
         int vsbWidth = vsb.getPreferredSize().width;
         if (vsbNeeded) {
            available.width -= vsbWidth;
            vsbRect.width = vsbWidth;
         }

         if (leftToRight) {
            vsbRect.x = available.x + available.width + borderInsets.right;
         } else {
            vsbRect.x = available.x - borderInsets.left;
            if (vsbNeeded) {
               available.x += vsbWidth;
            }

            colHeadBounds.x = available.x;
         }

         // The extent is measured again after the vertical bar takes its width, since the
         // horizontal test below depends on it.
         if (this.viewport != null) {
            extentSize = this.viewport.toViewCoordinates(available.getSize());
         }

         if (view != null) {
            viewPrefSize = view.getPreferredSize();
         }
      }

      boolean viewTracksWidth = false;
      if (scrollable != null) {
         viewTracksWidth = scrollable.getScrollableTracksViewportWidth();
      }

      Rectangle hsbRect = new Rectangle(available.x - borderInsets.left, 0, 0, 0);
      boolean hsbNeeded;
      // 32 and 31 are HORIZONTAL_SCROLLBAR_ALWAYS and HORIZONTAL_SCROLLBAR_NEVER.
      if (hsbPolicy == 32) {
         hsbNeeded = true;
      } else if (hsbPolicy == 31) {
         hsbNeeded = false;
      } else {
         hsbNeeded = !viewTracksWidth && viewPrefSize.width > extentSize.width;
      }

      if (hsb != null) {
         // This preferred height is 0 while the bar has nothing to scroll (see init and
         // validateTree), so hsbRect can come out 0 high.
         int hsbHeight = hsb.getPreferredSize().height;
         if (hsbNeeded) {
            available.height -= hsbHeight;
         }

         hsbRect.y = available.y + available.height + borderInsets.bottom;
         hsbRect.height = hsbHeight;
         // Once the horizontal bar takes its height, an as-needed vertical bar is checked again
         // against the shorter extent.
         if (vsb != null && !vsbNeeded && vsbPolicy != 21) {
            extentSize = this.viewport.toViewCoordinates(available.getSize());
            if (viewPrefSize.height > extentSize.height) {
               int vsbWidth = vsb.getPreferredSize().width;
               available.width -= vsbWidth;
               vsbRect.x = available.x + available.width + borderInsets.right;
               vsbRect.width = vsbWidth;
            }
         }
      }

      // Each bar spans the remaining area plus the viewport border on its long side.
      vsbRect.height = available.height + borderInsets.top + borderInsets.bottom;
      hsbRect.width = available.width + borderInsets.left + borderInsets.right;
      rowHeadBounds.height = available.height;
      colHeadBounds.width = available.width;
      hsbBounds.setBounds(hsbRect);
      vsbBounds.setBounds(vsbRect);
   }

   /**
    * Re-applies the color mode to the header, row header and main viewports, then revalidates and
    * repaints at once; reached from locked-model events, a new locked model, containsViewable
    * changes and column moves.
    */
   private void refreshLayout() {
      this.configureViewport(this.getColumnHeader());
      this.configureViewport(this.getRowHeader());
      this.configureViewport(this.getViewport());
      this.invalidate();
      this.validate();
      this.repaint();
   }

   /**
    * Acts only once a locked model exists and the platform flag is on, passing mode 1 for a plain
    * pane and 2 when locked regions or containsViewable apply. When setViewport runs from the
    * superclass constructor, lockedTableModel is still null and nothing happens.
    */
   private void configureViewport(JViewport viewport) {
      if (viewport != null && this.lockedTableModel != null) {
         if (PlatformFlags.isZeroColumnMarginEnabled()) {
            FilterColors.setColorMode(viewport, !this.hasLockedRegions() && !this.containsViewable ? 1 : 2);
         }

      }
   }

   /**
    * Returns the live rectangle that positionRegions rewrites, so callers see later changes.
    */
   Rectangle getScrollRegion() {
      return this.scrollRegion;
   }

   /**
    * Cell rectangle of the first bottom-locked row, moved up one pixel; callers here read only its
    * y. Spacing is included only when the dummy column is hidden.
    */
   private Rectangle getBottomLockedRect() {
      int lockedBottomRows = this.lockedTableModel.getLockedRows(3);
      int lockedColumns = this.lockedTableModel.getLockedColumns(0);
      int row = this.table.getRowCount() - lockedBottomRows;
      Rectangle cellRect = this.table.getCellRect(row, lockedColumns - 1, this.dummyColumnOffset == 0);
      cellRect.y--;
      return cellRect;
   }

   public boolean getContainsViewable() {
      return this.containsViewable;
   }

   /**
    * Height of the bottom band plus one pixel. E.g. 100 rows of 20 with 2 locked: row 98 starts at
    * 1960, moved to 1959, united with row 99 ending at 2000 gives 41.
    */
   private int getLockedBottomHeight() {
      int lockedBottomRows = this.lockedTableModel.getLockedRows(3);
      if (lockedBottomRows == 0) {
         return 0;
      } else {
         Rectangle cellRect = this.table.getCellRect(this.table.getRowCount() - lockedBottomRows, 0, true);
         cellRect.y--;
         return cellRect.union(this.table.getCellRect(this.table.getRowCount() - 1, 0, true)).height;
      }
   }

   /**
    * Bottom edge of the last top-locked row; three 20-high rows give 40 + 20 = 60.
    */
   private int getLockedTopHeight() {
      int lockedTopRows = this.lockedTableModel.getLockedRows(2);
      if (lockedTopRows == 0) {
         return 0;
      } else {
         Rectangle cellRect = this.table.getCellRect(lockedTopRows - 1, 0, true);
         return cellRect.height + cellRect.y;
      }
   }

   private int getColumnHeaderHeight() {
      return this.columnHeaderComponent == null ? 0 : this.columnHeaderComponent.getHeight();
   }

   public LockedTableModel getLockedModel() {
      return this.lockedTableModel;
   }

   /**
    * Cell rectangle of the first right-locked column, counted from the end with the dummy column
    * included when shown, in the last top-locked row, moved one pixel left; callers read only its
    * x. E.g. 6 columns with the dummy and 2 locked gives column 3.
    */
   private Rectangle getRightLockedRect() {
      int lockedTopRows = this.lockedTableModel.getLockedRows(2);
      int lockedRightColumns = this.lockedTableModel.getLockedColumns(1);
      boolean hasDummy = this.dummyColumnOffset > 0;
      if (hasDummy) {
         ++lockedRightColumns;
      }

      int row = lockedTopRows - 1;
      int column = this.table.getColumnCount() - lockedRightColumns;
      Rectangle cellRect = this.table.getCellRect(row, column, !hasDummy);
      cellRect.x--;
      return cellRect;
   }

   /**
    * x of the first unlocked column with spacing, i.e. the width of the left band; two 75-wide
    * locked columns give 150, none gives 0.
    */
   private int getLeftLockedWidth() {
      int lockedLeftColumns = this.lockedTableModel.getLockedColumns(0);
      if (lockedLeftColumns == 0) {
         return 0;
      } else {
         Rectangle cellRect = this.table.getCellRect(0, lockedLeftColumns, true);
         return cellRect.x;
      }
   }

   private int getRowHeaderWidth() {
      return this.rowHeaderComponent == null ? 0 : this.rowHeaderComponent.getWidth();
   }

   /**
    * Sums widths plus margin from the first right-locked column to the last. With the dummy shown
    * the loop starts one column earlier so the dummy is included, and its offset is subtracted:
    * two 80-wide locked columns plus a 10000-wide dummy, no margin and offset 10000 give 10160 -
    * 10000 = 160.
    */
   int getRightLockedWidth() {
      int lockedRightColumns = this.lockedTableModel.getLockedColumns(1);
      if (lockedRightColumns == 0) {
         return 0;
      } else {
         int firstColumn = this.table.getColumnCount() - lockedRightColumns;
         boolean hasDummy = this.dummyColumnOffset > 0;
         if (hasDummy) {
            --firstColumn;
         }

         int width = 0;
         int margin = zeroColumnMargin ? 0 : this.table.getColumnModel().getColumnMargin();

         for(int column = firstColumn; column < this.table.getColumnCount(); ++column) {
            width += this.table.getColumnModel().getColumn(column).getWidth() + margin;
         }

         if (hasDummy) {
            width -= this.dummyColumnOffset;
         }

         return width;
      }
   }

   private boolean hasLockedBottomRows() {
      return this.lockedTableModel.getLockedRows(3) > 0;
   }

   private boolean hasLockedLeftColumns() {
      return this.lockedTableModel.getLockedColumns(0) > 0;
   }

   /**
    * Any locked left, right, top or bottom count turns on the band layout and painting.
    */
   private boolean hasLockedRegions() {
      return this.hasLockedLeftColumns() || this.hasLockedRightColumns() || this.hasLockedTopRows() || this.hasLockedBottomRows();
   }

   private boolean hasLockedRightColumns() {
      return this.lockedTableModel.getLockedColumns(1) > 0;
   }

   private boolean hasLockedTopRows() {
      return this.lockedTableModel.getLockedRows(2) > 0;
   }

   /**
    * Listeners must exist before setLockedModel registers modelListener, and scrollRegion before
    * any layout places regions. The horizontal bar's preferred height is saved and then forced to
    * 0, so the bar takes no room until validateTree gives it back.
    */
   private void init() {
      this.ensureListeners();
      Dimension size = this.horizontalScrollBar.getPreferredSize();
      this.originalScrollBarHeight = size.height;
      size.height = 0;
      this.horizontalScrollBar.setPreferredSize(size);
      this.scrollRegion = new Rectangle();
      this.setLockedModel(this.createDefaultLockedModel());
      this.topLeftView = new LockedTableViewport();
      this.topRightView = new LockedTableViewport();
      this.leftFrozenView = new LockedTableViewport();
      this.bottomLeftView = new LockedTableViewport();
      this.topCenterView = new LockedTableViewport();
      this.bottomCenterView = new LockedTableViewport();
      this.middleLeftView = new LockedTableViewport();
      this.middleRightView = new LockedTableViewport();
      this.centerView = new LockedTableViewport();
      this.headerLeftView = new HeaderViewport();
      this.headerCenterView = new HeaderViewport();
      this.headerRightView = new HeaderViewport();
      this.rowHeaderTopView = new FooterViewport();
      this.rowHeaderMiddleView = new FooterViewport();
      this.rowHeaderBottomView = new FooterViewport();
   }

   /**
    * Same steps as doLayout, except that the count-change runnable calls validate rather than
    * validateTree; it runs inside Container.doLayout during validation.
    */
   public void layout() {
      super.layout();
      if (this.table != null) {
         if (!this.hasLockedRegions() && !this.containsViewable) {
            Rectangle bounds = this.verticalScrollBar.getBounds();
            int shift = bounds.y - 2;
            bounds.y = 2;
            bounds.height += shift;
            this.verticalScrollBar.setBounds(bounds);
         } else {
            int rows = this.table.getRowCount();
            int columns = this.table.getColumnCount();
            int dirty = this.rowCount != rows || this.lastColumnCount != columns ? 1 : 0;
            this.rowCount = rows;
            this.lastColumnCount = columns;
            this.positionRegions();
            if (dirty != 0) {
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     AdvancedJScrollPane.this.invalidate();
                     AdvancedJScrollPane.this.validate();
                     AdvancedJScrollPane.this.repaint();
                  }
               });
            } else if (this.needsRevalidate) {
               this.needsRevalidate = false;
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     try {
                        AdvancedJScrollPane.this.invalidate();
                        AdvancedJScrollPane.this.validate();
                        AdvancedJScrollPane.this.repaint();
                     } finally {
                        AdvancedJScrollPane.this.needsRevalidate = true;
                     }

                  }
               });
            }

         }
      }
   }

   /**
    * Ignores moves when nothing is locked and events whose from and to indexes match; otherwise
    * queues refreshLayout on the event queue instead of running it inside the column model's
    * notification.
    */
   private void onColumnMoved(TableColumnModelEvent event) {
      if(!this.hasLockedRegions()) {
         return;
      } else if(event.getFromIndex() == event.getToIndex()) {
         return;
      } else {
         boolean doLayout = true;
         if(doLayout) {
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  AdvancedJScrollPane.this.refreshLayout();
               }
            });
         }

      }
   }

   // Scroll correction for a span of the given size placed at the given offset within the extent.
   private int computeScrollDelta(int extent, int size, int offset) {
      // Returns 0 when the span lies inside the extent or covers it entirely, otherwise a signed
      // shift. ensureRectVisible acts only on positive results: offset -20, size 50, extent 300
      // gives 20, while offset 280 gives -280 + 300 - 50 = -30; offset -150, size 400, extent 300
      // gives 150 + 300 - 400 = 50.
      if (offset >= 0 && size + offset <= extent) {
         return 0;
      } else if (offset <= 0 && size + offset >= extent) {
         return 0;
      } else if (offset > 0 && size <= extent) {
         return -offset + extent - size;
      } else if (offset >= 0 && size >= extent) {
         return -offset;
      } else if (offset <= 0 && size <= extent) {
         return -offset;
      } else {
         return offset < 0 && size >= extent ? -offset + extent - size : 0;
      }
   }

   /**
    * Text-field editors are wrapped in a LockedTextField that mirrors the field's text and border;
    * other components are returned as given.
    */
   public Component prepareEditorComponent(TableCellEditor editor, Component component, int row, int column) {
      if (component instanceof JTextField) {
         component = new AdvancedJScrollPane.LockedTextField((JTextField)component);
      }

      return component;
   }

   /**
    * Scrolls so rect, which is relative to the visible area (hence the added view position), is
    * not left under a locked band. It tries left, right, top and bottom in turn, changes one axis
    * per call and returns after the first positive correction.
    */
   private void ensureRectVisible(Rectangle rect, MainViewport viewport) {
      Point viewPosition = viewport.getViewPosition();
      int topLockedHeight = this.getLockedTopHeight();
      int leftLockedWidth = this.getLeftLockedWidth();
      boolean inLeft = false;
      boolean inRight = false;
      boolean inTop = false;
      boolean inBottom = false;
      int absoluteX = rect.x + viewPosition.x;
      if (absoluteX < leftLockedWidth) {
         inLeft = true;
      }

      if (!inLeft) {
         // E.g. left band 150 and rect.x 130 give offset -20 and delta 20, so the view moves left
         // 20 and the rect's left edge meets the band's edge.
         int delta = this.computeScrollDelta(viewport.getBounds().width, rect.width, rect.x - leftLockedWidth);
         if (delta > 0) {
            viewPosition.x -= delta;
            viewport.setViewPosition(viewPosition);
            return;
         }
      }

      Rectangle region = this.scrollRegion;
      Rectangle rightLockedRect = this.getRightLockedRect();
      if (absoluteX + rect.width > rightLockedRect.x) {
         inRight = true;
      }

      if (!inRight) {
         // Offset is the negated overshoot past the scroll region's right edge: region width 400,
         // left band 150, rect.x 540 and width 50 give -40, so the view moves right 40 and one
         // pixel more.
         int delta = this.computeScrollDelta(viewport.getBounds().width, rect.width, -(rect.x + rect.width - region.width - leftLockedWidth));
         if (delta > 0) {
            viewPosition.x += delta;
            ++viewPosition.x;
            viewport.setViewPosition(viewPosition);
            return;
         }
      }

      int absoluteY = rect.y + viewPosition.y;
      if (absoluteY < topLockedHeight) {
         inTop = true;
      }

      if (!inTop) {
         int delta = this.computeScrollDelta(viewport.getBounds().height, rect.height, rect.y - topLockedHeight);
         if (delta > 0) {
            viewPosition.y -= delta;
            viewport.setViewPosition(viewPosition);
            return;
         }
      }

      Rectangle bottomLockedRect = this.getBottomLockedRect();
      if (absoluteY + rect.height > bottomLockedRect.y) {
         inBottom = true;
      }

      if (!inBottom) {
         int delta = this.computeScrollDelta(viewport.getBounds().height, rect.height, -(rect.y + rect.height - region.height - topLockedHeight));
         if (delta > 0) {
            viewPosition.y += delta;
            viewport.setViewPosition(viewPosition);
            return;
         }
      }

      // Only a rect clear of every band falls through to the stock scroll; one touching a band
      // that needed no correction is left where it is.
      if (!inTop && !inBottom && !inLeft && !inRight) {
         viewport.scrollRectDirect(rect);
      }
   }

   /**
    * Takes a rect in table coordinates and changes it in place. When it touches a locked band it
    * is widened over that band, shifted past the row header width and the column header height
    * plus one, and repainted on the pane, since bands are drawn at fixed places; otherwise the
    * table offset is removed again and the table repaints it itself.
    */
   void repaintRegion(Rectangle rect) {
      Point viewPosition = this.getViewport().getViewPosition();
      rect.x += this.table.getX();
      rect.y += this.table.getY();
      int topLockedHeight = this.getLockedTopHeight();
      int leftLockedWidth = this.getLeftLockedWidth();
      boolean inLeft = false;
      boolean inRight = false;
      boolean inTop = false;
      boolean inBottom = false;
      int absoluteX = rect.x + viewPosition.x;
      if (absoluteX < leftLockedWidth) {
         inLeft = true;
      }

      Rectangle region = this.scrollRegion;
      Rectangle rightLockedRect = this.getRightLockedRect();
      // The right-band test adds dummyColumnOffset to the band's x.
      if (absoluteX + rect.width > rightLockedRect.x + this.dummyColumnOffset) {
         inRight = true;
      }

      int absoluteY = rect.y + viewPosition.y;
      if (absoluteY < topLockedHeight) {
         inTop = true;
      }

      Rectangle bottomLockedRect = this.getBottomLockedRect();
      if (absoluteY + rect.height > bottomLockedRect.y) {
         inBottom = true;
      }

      if (inTop || inBottom || inLeft || inRight) {
         if (inLeft) {
            rect.x = 0;
            rect.width += leftLockedWidth;
         }

         if (inRight) {
            region = this.scrollRegion;
            rect.x = region.x + region.width;
            rect.width += this.getRightLockedWidth();
         }

         if (inTop) {
            rect.y = 0;
            rect.height += topLockedHeight;
         }

         if (inBottom) {
            rect.y = region.y + region.height;
            rect.height += this.getLockedBottomHeight();
         }

         rect.x += this.getRowHeaderWidth();
         rect.y += this.getColumnHeaderHeight() + 1;
         this.repaint(rect);
      } else {
         rect.x -= this.table.getX();
         rect.y -= this.table.getY();
         this.table.repaint(rect);
      }

   }

   /**
    * The supplied viewport is ignored; a ColumnHeaderViewport is installed instead so the header
    * bands can be painted over it.
    */
   public void setColumnHeader(JViewport columnHeader) {
      ColumnHeaderViewport headerViewport = new ColumnHeaderViewport();
      this.configureViewport(headerViewport);
      super.setColumnHeader(headerViewport);
   }

   /**
    * Double buffering is turned off on the real header, which the header bands' proxies also
    * paint.
    */
   public void setColumnHeaderView(Component view) {
      super.setColumnHeaderView(view);
      if (view instanceof JComponent) {
         this.columnHeaderComponent = (JComponent)view;
         if (this.columnHeaderComponent != null) {
            this.columnHeaderComponent.setDoubleBuffered(false);
         }
      }

      // Clearing the view drops the cached component so the proxies fall back to their own sizes.
      if (view == null) {
         this.columnHeaderComponent = null;
      }

   }

   /**
    * Exclusive or: only an actual change triggers refreshLayout.
    */
   public void setContainsViewable(boolean containsViewable) {
      if(this.containsViewable ^ containsViewable) {
         this.containsViewable = containsViewable;
         this.refreshLayout();
      }

   }

   /**
    * Offset 10000, or 10001 when the platform's padding flag is set; 0 makes SyncScrollBar,
    * getRightLockedWidth and the placement code treat the dummy column as absent.
    */
   void setShowDummyColumn(boolean show) {
      boolean padded = PlatformFlags.hasDummyColumnPadding();
      int offset = 10000;
      if (padded) {
         offset = 10001;
      }

      this.dummyColumnOffset = show ? offset : 0;
   }

   /**
    * Rejects null, ignores the model already set, and otherwise moves modelListener from the old
    * model to the new one before refreshing the layout.
    */
   public void setLockedModel(LockedTableModel lockedTableModel) {
      if (lockedTableModel == null) {
         throw new IllegalArgumentException("lockedTableModel cannot be null");
      } else if (this.lockedTableModel == lockedTableModel) {
         ;
      } else {
         if (this.lockedTableModel != null) {
            this.lockedTableModel.removeLockedTableModelListener(this.modelListener);
         }

         this.lockedTableModel = lockedTableModel;
         lockedTableModel.addLockedTableModelListener(this.modelListener);
         this.refreshLayout();
      }
   }

   /**
    * The supplied viewport is ignored; a RowHeaderViewport is installed so the row-header bands
    * can be painted over it.
    */
   public void setRowHeader(JViewport rowHeader) {
      RowHeaderViewport headerViewport = new RowHeaderViewport();
      this.configureViewport(headerViewport);
      super.setRowHeader(headerViewport);
   }

   /**
    * Double buffering is turned off on the real row header, which the row-header bands' proxies
    * also paint.
    */
   public void setRowHeaderView(Component view) {
      super.setRowHeaderView(view);
      if (view instanceof JComponent) {
         this.rowHeaderComponent = (JComponent)view;
         if (this.rowHeaderComponent != null) {
            this.rowHeaderComponent.setDoubleBuffered(false);
         }
      }

      if (view == null) {
         this.rowHeaderComponent = null;
      } else {
         // A non-null view is laid out now and again once queued events have run, each time
         // invalidating the header and repainting the pane.
         final Component header = view;
         this.doLayout();
         header.invalidate();
         this.repaint();
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               AdvancedJScrollPane.this.doLayout();
               header.invalidate();
               AdvancedJScrollPane.this.repaint();
            }
         });
      }

   }

   /**
    * The same table again changes nothing. Otherwise listeners leave the old table and its column
    * model; the column listener is removed before it is added so the new model never holds it
    * twice.
    */
   private void setTable(JTable table) {
      this.ensureListeners();
      if (table == this.table) {
         ;
      } else {
         if (this.table != null) {
            this.table.getColumnModel().removeColumnModelListener(this.columnModelListener);
            this.table.removePropertyChangeListener("columnModel", this.columnModelPropertyListener);
         }

         // Watching the columnModel property lets the column listener follow a later model swap.
         table.addPropertyChangeListener("columnModel", this.columnModelPropertyListener);
         table.getColumnModel().removeColumnModelListener(this.columnModelListener);
         table.getColumnModel().addColumnModelListener(this.columnModelListener);
         this.table = table;
      }
   }

   /**
    * The supplied viewport is ignored; a MainViewport is installed so scrolling and painting can
    * account for the bands.
    */
   public void setViewport(JViewport viewport) {
      MainViewport mainViewport = new MainViewport();
      this.configureViewport(mainViewport);
      super.setViewport(mainViewport);
   }

   public void setViewportView(Component view) {
      super.setViewportView(view);
      // Only an AdvancedJTable can show the dummy column; any other view turns it off, and a view
      // that is not a JTable leaves the previous table in place.
      if (view instanceof AdvancedJTable) {
         this.setShowDummyColumn(((AdvancedJTable)view).getShowDummyColumn());
      } else {
         this.setShowDummyColumn(false);
      }

      if (view != null && view instanceof JTable) {
         this.setTable((JTable)view);
      }

   }

   /**
    * After normal validation, the horizontal bar gets its original preferred height when
    * SyncScrollBar found something to scroll and 0 otherwise; it is revalidated only when that
    * height changed, so an unchanged pass queues no further work.
    */
   public void validateTree() {
      super.validateTree();
      Dimension size = this.horizontalScrollBar.getPreferredSize();
      boolean heightChanged = false;
      int height;
      if (this.scrollBarFits) {
         height = this.originalScrollBarHeight;
      } else {
         height = 0;
      }

      if (height != size.height) {
         heightChanged = true;
      }

      size.height = height;
      this.horizontalScrollBar.setPreferredSize(size);
      if (heightChanged) {
         this.horizontalScrollBar.revalidate();
      }

   }

   private class ColumnHeaderComponent extends JTableHeader {
      private ColumnHeaderComponent() {
         super();
      }

      public Rectangle getBounds() {
         return AdvancedJScrollPane.this.columnHeaderComponent == null ? super.getBounds() : AdvancedJScrollPane.this.columnHeaderComponent.getBounds();
      }

      public int getHeight() {
         return AdvancedJScrollPane.this.columnHeaderComponent == null ? super.getHeight() : AdvancedJScrollPane.this.columnHeaderComponent.getHeight();
      }

      public int getWidth() {
         return AdvancedJScrollPane.this.columnHeaderComponent == null ? super.getWidth() : AdvancedJScrollPane.this.columnHeaderComponent.getWidth();
      }

      public boolean isVisible() {
         return true;
      }

      public ComponentPeer getPeer() {
         return AdvancedJScrollPane.this.columnHeaderComponent == null ? null : AdvancedJScrollPane.this.columnHeaderComponent.getPeer();
      }

      public void paint(Graphics graphics) {
         AdvancedJScrollPane.this.columnHeaderComponent.paint(graphics);
      }
   }

   /**
    * Header band viewport: reports the real header's size and paints through a Graphics moved to
    * offset and clipped to size; positionRegions sets size and view position,
    * ColumnHeaderViewport.paint sets offset.
    */
   private class HeaderViewport extends JViewport {
      Component view;
      Dimension size;
      Point offset;

      public HeaderViewport() {
         super();
         this.size = new Dimension();
         this.offset = new Point();
         this.view = new AdvancedJScrollPane.ColumnHeaderComponent();
         this.setView(this.view);
      }

      public int getHeight() {
         return AdvancedJScrollPane.this.columnHeaderComponent == null ? super.getHeight() : AdvancedJScrollPane.this.columnHeaderComponent.getHeight();
      }

      public int getWidth() {
         return AdvancedJScrollPane.this.columnHeaderComponent == null ? super.getWidth() : AdvancedJScrollPane.this.columnHeaderComponent.getWidth();
      }

      void setClipSize(Dimension size) {
         this.size = size;
      }

      void setOffset(Point offset) {
         this.offset = offset;
      }

      public void paint(Graphics graphics) {
         Graphics clipped = graphics.create(this.offset.x, this.offset.y, this.size.width, this.size.height);
         super.paint(clipped);
         clipped.dispose();
      }
   }

   /**
    * Only column moves lead to action; the other column-model events are ignored.
    */
   private class ColumnModelListener implements TableColumnModelListener {
      private ColumnModelListener() {
         super();
      }

      public void columnAdded(TableColumnModelEvent event) {
      }

      public void columnMarginChanged(ChangeEvent event) {
      }

      public void columnMoved(TableColumnModelEvent event) {
         AdvancedJScrollPane.this.onColumnMoved(event);
      }

      public void columnRemoved(TableColumnModelEvent event) {
      }

      public void columnSelectionChanged(ListSelectionEvent event) {
      }
   }

   private class ColumnModelPropertyListener implements PropertyChangeListener {
      private ColumnModelPropertyListener() {
         super();
      }

      public void propertyChange(PropertyChangeEvent event) {
         // When the table gets a new column model, the column listener moves to it; it is removed
         // first so it is never registered twice.
         if (event.getPropertyName().equals("columnModel")) {
            if (event.getOldValue() != null) {
               ((TableColumnModel)event.getOldValue()).removeColumnModelListener(AdvancedJScrollPane.this.columnModelListener);
            }

            ((TableColumnModel)event.getNewValue()).removeColumnModelListener(AdvancedJScrollPane.this.columnModelListener);
            ((TableColumnModel)event.getNewValue()).addColumnModelListener(AdvancedJScrollPane.this.columnModelListener);
         }

      }
   }

   /**
    * Paints the header normally, then, when side columns are locked or containsViewable is set,
    * paints over it the left band at 0, the scrolling band at scrollRegion.x and the right band
    * after the scroll region.
    */
   private class ColumnHeaderViewport extends JViewport {
      private ColumnHeaderViewport() {
         super();
      }

      public void paint(Graphics graphics) {
         super.paint(graphics);
         boolean hasLeft = AdvancedJScrollPane.this.hasLockedLeftColumns();
         boolean hasRight = AdvancedJScrollPane.this.hasLockedRightColumns();
         if (hasLeft || hasRight || AdvancedJScrollPane.this.containsViewable) {
            Point viewPosition = this.getViewPosition();
            if (hasLeft) {
               AdvancedJScrollPane.this.headerLeftView.setOffset(new Point(0, 0));
               AdvancedJScrollPane.this.headerLeftView.paint(graphics);
            }

            AdvancedJScrollPane.this.headerCenterView.setOffset(new Point(AdvancedJScrollPane.this.scrollRegion.x, 0));
            // The scrolling band's x follows this viewport's position plus the region's x, e.g.
            // 300 + 150 = 450; its y comes from topCenterView, which positionRegions sets to 0.
            AdvancedJScrollPane.this.headerCenterView.setViewPosition(new Point(viewPosition.x + AdvancedJScrollPane.this.scrollRegion.x, AdvancedJScrollPane.this.topCenterView.getViewPosition().y));
            AdvancedJScrollPane.this.headerCenterView.paint(graphics);
            if (hasRight) {
               AdvancedJScrollPane.this.headerRightView.setOffset(new Point(AdvancedJScrollPane.this.scrollRegion.x + AdvancedJScrollPane.this.scrollRegion.width, 0));
               AdvancedJScrollPane.this.headerRightView.paint(graphics);
            }

         }
      }
   }

   /**
    * Row-header band viewport with the same clipped painting as HeaderViewport;
    * RowHeaderViewport.paint sets offset and positionRegions sets size and view position.
    */
   private class FooterViewport extends JViewport {
      Component view;
      Dimension size;
      Point offset;

      public FooterViewport() {
         super();
         this.size = new Dimension();
         this.offset = new Point();
         this.view = new AdvancedJScrollPane.RowHeaderComponent();
         this.setView(this.view);
      }

      public int getHeight() {
         return AdvancedJScrollPane.this.rowHeaderComponent == null ? super.getHeight() : AdvancedJScrollPane.this.rowHeaderComponent.getHeight();
      }

      public int getWidth() {
         return AdvancedJScrollPane.this.rowHeaderComponent == null ? super.getWidth() : AdvancedJScrollPane.this.rowHeaderComponent.getWidth();
      }

      void setClipSize(Dimension size) {
         this.size = size;
      }

      void setOffset(Point offset) {
         this.offset = offset;
      }

      public void paint(Graphics graphics) {
         Graphics clipped = graphics.create(this.offset.x, this.offset.y, this.size.width, this.size.height);
         super.paint(clipped);
         clipped.dispose();
      }
   }

   /**
    * Column with model index 10000 whose width and preferred width are forced to 10000 whatever
    * value is requested, including the 1 the constructor passes; convertBackX skips one that ends
    * the column model.
    */
   static class FixedWidthColumn extends TableColumn {
      FixedWidthColumn() {
         super(10000);
         this.setWidth(1);
         this.setPreferredWidth(1);
      }

      public void setPreferredWidth(int preferredWidth) {
         super.setPreferredWidth(10000);
      }

      public void setWidth(int width) {
         super.setWidth(10000);
      }
   }

   /**
    * Any change of locked counts re-lays out the pane at once.
    */
   private class LockedModelListener implements LockedTableModelListener {
      private LockedModelListener() {
         super();
      }

      public void lockedChanged(LockedTableModelEvent event) {
         AdvancedJScrollPane.this.refreshLayout();
      }
   }

   private class LockedTable extends JTable {
      private LockedTable() {
         super();
      }

      public Rectangle getBounds() {
         return AdvancedJScrollPane.this.table == null ? super.getBounds() : AdvancedJScrollPane.this.table.getBounds();
      }

      public int getHeight() {
         return AdvancedJScrollPane.this.table == null ? super.getHeight() : AdvancedJScrollPane.this.table.getHeight();
      }

      public int getWidth() {
         return AdvancedJScrollPane.this.table == null ? super.getWidth() : AdvancedJScrollPane.this.table.getWidth();
      }

      public boolean isVisible() {
         return true;
      }

      public ComponentPeer getPeer() {
         return AdvancedJScrollPane.this.table == null ? null : AdvancedJScrollPane.this.table.getPeer();
      }

      public void paint(Graphics graphics) {
         AdvancedJScrollPane.this.table.paint(graphics);
      }
   }

   /**
    * Editor text field placed over a cell that may lie in a locked band. Selected hit tests and
    * mouse events are shifted by the difference between the field's pane position and its convertX
    * and convertY image, and repaint requests are mapped through convertBackX and convertBackY to
    * the parent.
    */
   public class LockedTextField extends JTextField implements PropertyChangeListener {
      /**
       * The counters start at -1 and are reset to 0 in addNotify; they decide which calls get
       * translated.
       */
      private int firstX;
      private int firstY;
      private int containsCalls;
      private int eventCount;
      private JTextField sourceField;

      /**
       * Public form with no source field: no listeners, no text mirroring and no border.
       */
      public LockedTextField() {
         super();
         this.firstX = -1;
         this.firstY = -1;
         this.containsCalls = -1;
         this.eventCount = -1;
         this.sourceField = null;
         this.setBorder((Border)null);
      }

      /**
       * Copies every document change into the source field, stops the table's cell editor when the
       * action fires on Enter, and follows the source's border property.
       */
      private LockedTextField(JTextField source) {
         this.firstX = -1;
         this.firstY = -1;
         this.containsCalls = -1;
         this.eventCount = -1;
         this.sourceField = null;
         this.sourceField = source;
         this.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               AdvancedJScrollPane.this.table.getCellEditor().stopCellEditing();
            }
         });
         this.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent event) {
               this.syncText();
            }

            public void insertUpdate(DocumentEvent event) {
               this.syncText();
            }

            public void removeUpdate(DocumentEvent event) {
               this.syncText();
            }

            private void syncText() {
               LockedTextField.this.sourceField.setText(LockedTextField.this.getText());
            }
         });
         source.addPropertyChangeListener("border", this);
         this.setBorder(source.getBorder());
         this.setText(source.getText());
      }

      /**
       * Counting restarts each time the field is added to a container.
       */
      public void addNotify() {
         super.addNotify();
         this.containsCalls = 0;
         this.eventCount = 0;
      }

      /**
       * Stops listening to the source's border, drops the source, then repaints the whole pane.
       */
      public void removeNotify() {
         super.removeNotify();
         this.setBorder((Border)null);
         if (this.sourceField != null) {
            this.sourceField.removePropertyChangeListener("border", this);
            this.sourceField = null;
         }

         AdvancedJScrollPane.this.repaint();
      }

      /**
       * With zeroColumnMargin, the first call and every call from the fourth on are translated,
       * and the second and third only when they repeat the first call's point; otherwise every
       * call but the first is translated.
       */
      public boolean contains(int x, int y) {
         int testX = x;
         int testY = y;

         if(this.containsCalls == 0) {
            this.firstX = x;
            this.firstY = y;
         }

         boolean translate;
         if(AdvancedJScrollPane.zeroColumnMargin) {
            if(this.containsCalls == 0 || this.containsCalls > 2) {
               translate = true;
            } else {
               translate = x == this.firstX && y == this.firstY;
            }
         } else {
            translate = this.containsCalls > 0;
         }

         if(translate) {
            Point translated = this.translateToParent(x, y);
            testX = translated.x;
            testY = translated.y;
         }

         boolean contains = super.contains(testX, testY);
         ++this.containsCalls;
         return contains;
      }

      /**
       * Adds the pane's position to the field's bounds, maps that point with convertX and
       * convertY, and shifts (x, y) by how far the mapping moved it; a point the mapping leaves
       * alone comes back unchanged.
       */
      private Point translateToParent(int x, int y) {
         Rectangle bounds = this.getBounds();
         Rectangle paneBounds = AdvancedJScrollPane.this.getBounds();
         int absoluteX = bounds.x + paneBounds.x;
         int absoluteY = bounds.y + paneBounds.y;
         int convertedX = AdvancedJScrollPane.this.convertX(absoluteX);
         int convertedY = AdvancedJScrollPane.this.convertY(absoluteY);
         return new Point(x - (absoluteX - convertedX), y - (absoluteY - convertedY));
      }

      /**
       * Copies the source's new border and repaints the pane.
       */
      public void propertyChange(PropertyChangeEvent event) {
         this.setBorder(this.sourceField.getBorder());
         AdvancedJScrollPane.this.repaint();
      }

      /**
       * Of mouse events counted since addNotify, the second and every one from the fourth on are
       * translated, while the first and third pass unchanged; other events are not counted. A new
       * MouseEvent is built only when translation moved the point.
       */
      protected void processEvent(AWTEvent event) {
         if(event instanceof MouseEvent) {
            boolean translate = this.eventCount == 1 || this.eventCount > 2;
            if(translate) {
               MouseEvent mouseEvent = (MouseEvent)event;
               Point translated = this.translateToParent(mouseEvent.getX(), mouseEvent.getY());
               int x = translated.x;
               int y = translated.y;
               if(x != mouseEvent.getX() || y != mouseEvent.getY()) {
                  event = new MouseEvent((Component)event.getSource(), event.getID(), mouseEvent.getWhen(), mouseEvent.getModifiers(), x, y, mouseEvent.getClickCount(), mouseEvent.isPopupTrigger());
               }
            }

            ++this.eventCount;
         }

         super.processEvent(event);
      }

      /**
       * Repaints the matching area on the parent, mapped through convertBackX and convertBackY;
       * with no parent nothing is repainted.
       */
      public void repaint(int x, int y, int width, int height) {
         Component parent = this.getParent();
         if(parent != null) {
            Rectangle rect = SwingUtilities.convertRectangle(this, new Rectangle(x, y, width, height), parent);
            rect.x = AdvancedJScrollPane.this.convertBackX(rect.x);
            rect.y = AdvancedJScrollPane.this.convertBackY(rect.y);
            parent.repaint(rect.x, rect.y, rect.width, rect.height);
         }

      }
   }

   /**
    * Table band viewport: reports the real table's size and paints through a Graphics moved to
    * offset and clipped to size; positionRegions sets size and view position, MainViewport.paint
    * sets offset.
    */
   private class LockedTableViewport extends JViewport {
      Component view;
      Dimension size;
      Point offset;

      public LockedTableViewport() {
         super();
         this.size = new Dimension();
         this.offset = new Point();
         this.view = new AdvancedJScrollPane.LockedTable();
         this.setView(this.view);
      }

      public int getHeight() {
         return AdvancedJScrollPane.this.table == null ? super.getHeight() : AdvancedJScrollPane.this.table.getHeight();
      }

      public int getWidth() {
         return AdvancedJScrollPane.this.table == null ? super.getWidth() : AdvancedJScrollPane.this.table.getWidth();
      }

      void setClipSize(Dimension size) {
         this.size = size;
      }

      void setOffset(Point offset) {
         this.offset = offset;
      }

      public void paint(Graphics graphics) {
         Graphics clipped = graphics.create(this.offset.x, this.offset.y, this.size.width, this.size.height);
         super.paint(clipped);
         clipped.dispose();
      }
   }

   private class MainViewport extends JViewport {
      private MainViewport() {
         super();
      }

      /**
       * With locked regions, scroll requests go through ensureRectVisible so targets are not left
       * under a band.
       */
      public void scrollRectToVisible(Rectangle rect) {
         if (!AdvancedJScrollPane.this.hasLockedRegions()) {
            super.scrollRectToVisible(rect);
         } else {
            AdvancedJScrollPane.this.ensureRectVisible(rect, this);
         }

      }

      /**
       * Gives ensureRectVisible the stock behaviour, bypassing the override.
       */
      void scrollRectDirect(Rectangle rect) {
         super.scrollRectToVisible(rect);
      }

      /**
       * Paints the table normally, then paints each present band over it: top-left corner, left
       * band, bottom-left corner, bottom band, top band, center, bottom-right corner, right band,
       * top-right corner. Bands that scroll along one axis take that coordinate from this
       * viewport's position plus the scroll region's origin at each paint.
       */
      public void paint(Graphics graphics) {
         super.paint(graphics);
         if (AdvancedJScrollPane.this.hasLockedRegions() || AdvancedJScrollPane.this.containsViewable) {
            Point viewPosition = this.getViewPosition();
            boolean hasLeft = AdvancedJScrollPane.this.hasLockedLeftColumns();
            boolean hasRight = AdvancedJScrollPane.this.hasLockedRightColumns();
            boolean hasTop = AdvancedJScrollPane.this.hasLockedTopRows();
            boolean hasBottom = AdvancedJScrollPane.this.hasLockedBottomRows();
            if (hasLeft && hasTop) {
               AdvancedJScrollPane.this.topLeftView.paint(graphics);
            }

            if (hasLeft) {
               AdvancedJScrollPane.this.middleLeftView.setOffset(new Point(0, AdvancedJScrollPane.this.scrollRegion.y));
               AdvancedJScrollPane.this.middleLeftView.setViewPosition(new Point(AdvancedJScrollPane.this.middleLeftView.getViewPosition().x, viewPosition.y + AdvancedJScrollPane.this.scrollRegion.y));
               AdvancedJScrollPane.this.middleLeftView.paint(graphics);
            }

            if (hasLeft && hasBottom) {
               AdvancedJScrollPane.this.leftFrozenView.setOffset(new Point(0, AdvancedJScrollPane.this.scrollRegion.y + AdvancedJScrollPane.this.scrollRegion.height));
               AdvancedJScrollPane.this.leftFrozenView.paint(graphics);
            }

            if (hasBottom) {
               AdvancedJScrollPane.this.bottomCenterView.setOffset(new Point(AdvancedJScrollPane.this.scrollRegion.x, AdvancedJScrollPane.this.scrollRegion.y + AdvancedJScrollPane.this.scrollRegion.height));
               AdvancedJScrollPane.this.bottomCenterView.setViewPosition(new Point(viewPosition.x + AdvancedJScrollPane.this.scrollRegion.x, AdvancedJScrollPane.this.bottomCenterView.getViewPosition().y));
               AdvancedJScrollPane.this.bottomCenterView.paint(graphics);
            }

            if (hasTop) {
               AdvancedJScrollPane.this.topCenterView.setOffset(new Point(AdvancedJScrollPane.this.scrollRegion.x, 0));
               AdvancedJScrollPane.this.topCenterView.setViewPosition(new Point(viewPosition.x + AdvancedJScrollPane.this.scrollRegion.x, AdvancedJScrollPane.this.topCenterView.getViewPosition().y));
               AdvancedJScrollPane.this.topCenterView.paint(graphics);
            }

            // The center is always painted here; e.g. view position (300, 500) with region origin
            // (150, 60) shows the table from (450, 560) at offset (150, 60).
            AdvancedJScrollPane.this.centerView.setOffset(new Point(AdvancedJScrollPane.this.scrollRegion.x, AdvancedJScrollPane.this.scrollRegion.y));
            AdvancedJScrollPane.this.centerView.setViewPosition(new Point(viewPosition.x + AdvancedJScrollPane.this.scrollRegion.x, viewPosition.y + AdvancedJScrollPane.this.scrollRegion.y));
            AdvancedJScrollPane.this.centerView.paint(graphics);
            if (hasRight && hasBottom) {
               // Right-hand bands sit one pixel left of the scroll region's end, matching the
               // extra pixel in their clip widths.
               AdvancedJScrollPane.this.bottomLeftView.setOffset(new Point(AdvancedJScrollPane.this.scrollRegion.x + AdvancedJScrollPane.this.scrollRegion.width - 1, AdvancedJScrollPane.this.scrollRegion.y + AdvancedJScrollPane.this.scrollRegion.height));
               AdvancedJScrollPane.this.bottomLeftView.paint(graphics);
            }

            if (hasRight) {
               AdvancedJScrollPane.this.middleRightView.setOffset(new Point(AdvancedJScrollPane.this.scrollRegion.x + AdvancedJScrollPane.this.scrollRegion.width - 1, AdvancedJScrollPane.this.scrollRegion.y));
               AdvancedJScrollPane.this.middleRightView.setViewPosition(new Point(AdvancedJScrollPane.this.middleRightView.getViewPosition().x, viewPosition.y + AdvancedJScrollPane.this.scrollRegion.y));
               AdvancedJScrollPane.this.middleRightView.paint(graphics);
            }

            if (hasRight && hasTop) {
               AdvancedJScrollPane.this.topRightView.setOffset(new Point(AdvancedJScrollPane.this.scrollRegion.x + AdvancedJScrollPane.this.scrollRegion.width - 1, 0));
               AdvancedJScrollPane.this.topRightView.paint(graphics);
            }

         }
      }
   }

   private class RowHeaderComponent extends JTableHeader {
      private RowHeaderComponent() {
         super();
      }

      public Rectangle getBounds() {
         return AdvancedJScrollPane.this.rowHeaderComponent == null ? super.getBounds() : AdvancedJScrollPane.this.rowHeaderComponent.getBounds();
      }

      public int getHeight() {
         return AdvancedJScrollPane.this.rowHeaderComponent == null ? super.getHeight() : AdvancedJScrollPane.this.rowHeaderComponent.getHeight();
      }

      public int getWidth() {
         return AdvancedJScrollPane.this.rowHeaderComponent == null ? super.getWidth() : AdvancedJScrollPane.this.rowHeaderComponent.getWidth();
      }

      public boolean isVisible() {
         return true;
      }

      public ComponentPeer getPeer() {
         return AdvancedJScrollPane.this.rowHeaderComponent == null ? null : AdvancedJScrollPane.this.rowHeaderComponent.getPeer();
      }

      public void paint(Graphics graphics) {
         AdvancedJScrollPane.this.rowHeaderComponent.paint(graphics);
      }
   }

   /**
    * When top or bottom rows are locked, paints over the row header a top band, a middle band
    * whose y follows this viewport's position plus the region's y, and a bottom band.
    */
   private class RowHeaderViewport extends JViewport {
      private RowHeaderViewport() {
         super();
      }

      public void paint(Graphics graphics) {
         super.paint(graphics);
         boolean hasTop = AdvancedJScrollPane.this.hasLockedTopRows();
         boolean hasBottom = AdvancedJScrollPane.this.hasLockedBottomRows();
         if (hasTop || hasBottom) {
            Point viewPosition = this.getViewPosition();
            if (hasTop) {
               AdvancedJScrollPane.this.rowHeaderTopView.paint(graphics);
            }

            AdvancedJScrollPane.this.rowHeaderMiddleView.setOffset(new Point(0, AdvancedJScrollPane.this.scrollRegion.y));
            // The middle band's x comes from middleLeftView's view position, which positionRegions
            // sets to 0.
            AdvancedJScrollPane.this.rowHeaderMiddleView.setViewPosition(new Point(AdvancedJScrollPane.this.middleLeftView.getViewPosition().x, viewPosition.y + AdvancedJScrollPane.this.scrollRegion.y));
            AdvancedJScrollPane.this.rowHeaderMiddleView.paint(graphics);
            if (hasBottom) {
               AdvancedJScrollPane.this.rowHeaderBottomView.setOffset(new Point(0, AdvancedJScrollPane.this.scrollRegion.y + AdvancedJScrollPane.this.scrollRegion.height));
               AdvancedJScrollPane.this.rowHeaderBottomView.paint(graphics);
            }

         }
      }
   }

   /**
    * Horizontal bar (orientation 0) created by createHorizontalScrollBar for this pane.
    */
   private class SyncScrollBar extends JScrollPane.ScrollBar {
      private SyncScrollBar() {
         super(0);
      }

      // Hides the dummy column's width from the scrollable range.
      public void setValues(int value, int extent, int min, int max) {
         // E.g. max 10600, offset 10000 and extent 400 leave max 600 and a top value of 200, so
         // scrollBarFits is true and larger values are clamped to 200; with extent 700 the top
         // value is -100, scrollBarFits is false and the value is reset to 0.
         max = max - AdvancedJScrollPane.this.dummyColumnOffset;
         int maxValue = max - extent;
         AdvancedJScrollPane.this.scrollBarFits = maxValue > 0;
         if (value > maxValue) {
            if (AdvancedJScrollPane.this.scrollBarFits) {
               value = maxValue;
            } else {
               value = 0;
            }
         }

         super.setValues(value, extent, min, max);
      }
   }
}
