/*
 * A JScrollPane that keeps strips at the edges of its view fixed in place (left and right columns,
 * top and bottom rows, plus matching header parts) while the middle region scrolls, with strip
 * sizes in pixels taken from a Freezable. doLayout runs the normal scroll-pane layout, then
 * layoutFrozenPanes shrinks the scrollbars to the scrolling middle, records freezableAreaCenter
 * and freezableAreaHeader, and sets the view position and paint size of fifteen helper viewports.
 * At paint time FrozenViewport, ColumnHeaderViewport and RowHeaderViewport paint those helpers at
 * offsets, and each helper's view forwards painting to the real view, column header or row header.
 * convertX, convertY and their inverses translate coordinates across the frozen strips, and
 * FrozenViewport routes scrollRectToVisible through scrollRectToVisibleFrozen.
 */
package com.obsator.component;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.peer.ComponentPeer;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.table.JTableHeader;

public class FreezableScrollPane extends JScrollPane {

	/**
	 * Supplies the frozen strip sizes; init replaces the initial null with
	 * createDefaultFreezable(), and setFreezable refuses null afterwards.
	 */
	protected Freezable freezable;
	/**
	 * When true, the split painting and frozen layout are used even if every strip size is zero.
	 */
	protected boolean containsViewable = false;

	/**
	 * Forwards property changes of the current viewport view to viewPropertyChange; it moves from
	 * the old view to the new one in setViewportView.
	 */
	private transient ViewPropertyListener viewListener;
	/**
	 * The viewport view as last recorded by setViewportView; the helper panes and proxy views read
	 * its size, bounds and painting.
	 */
	private transient JComponent mainView;
	private transient JComponent columnHeaderView;
	private transient JComponent rowHeaderView;

	/**
	 * Nine helpers for the main view: four corners, four edge strips and the scrolling middle;
	 * their view positions and paint sizes come from layoutFrozenPanes and their offsets from
	 * FrozenViewport.paint.
	 */
	private transient CenterPane topLeftCenter;
	private transient CenterPane topRightCenter;
	private transient CenterPane bottomLeftCenter;
	private transient CenterPane bottomRightCenter;
	private transient CenterPane topCenter;
	private transient CenterPane bottomCenter;
	private transient CenterPane middleLeftCenter;
	private transient CenterPane middleRightCenter;
	private transient CenterPane middleCenter;
	/**
	 * Three helpers each for the column header (left, center, right) and the row header (top,
	 * middle, bottom), set up the same way as the center panes.
	 */
	private transient ColumnHeaderPane columnHeaderLeft;
	private transient ColumnHeaderPane columnHeaderCenter;
	private transient ColumnHeaderPane columnHeaderRight;
	private transient RowHeaderPane rowHeaderTop;
	private transient RowHeaderPane rowHeaderMiddle;
	private transient RowHeaderPane rowHeaderBottom;

	/**
	 * Scrolling region in viewport coordinates: x and y are the left and top strip sizes, width
	 * and height are what remains between the strips. The getters return these rectangles
	 * themselves, and each layout rewrites them.
	 */
	private transient Rectangle freezableAreaCenter;
	private transient Rectangle freezableAreaHeader;

	/**
	 * Creates a FreezableScrollPane. By default, scrollbars are shown whenever
	 * necessary.
	 */
	public FreezableScrollPane() {
		super();
		com.obsator.core.startup.AppInitializer.initialize();
		// init must follow super(): during the JScrollPane constructor freezable is still null, so
		// the overridden setViewport and setColumnHeader skip applyViewportFreezeState, and only
		// after super() can the panes and the default Freezable be created.
		init();
	}

	/**
	 * @see JScrollPane#JScrollPane(int,int)
	 */
	public FreezableScrollPane(final int vsbPolicy, final int hsbPolicy) {
		super(vsbPolicy, hsbPolicy);
		com.obsator.core.startup.AppInitializer.initialize();
		init();
	}

	/**
	 * @see JScrollPane#JScrollPane(java.awt.Component)
	 */
	public FreezableScrollPane(final Component view) {
		super(view);
		com.obsator.core.startup.AppInitializer.initialize();
		init();
	}

	/**
	 * @see JScrollPane#JScrollPane(java.awt.Component, int, int)
	 */
	public FreezableScrollPane(final Component view, final int vsbPolicy, final int hsbPolicy) {
		super(view, vsbPolicy, hsbPolicy);
		com.obsator.core.startup.AppInitializer.initialize();
		init();
	}

	/**
	 * Runs after the normal layout, which is why the scrollbars already have bounds and can be
	 * narrowed here. It needs freezable and a viewport view, and returns early without either.
	 */
	private void layoutFrozenPanes() {

		final Rectangle horizontalBarBounds = new Rectangle();
		final Rectangle verticalBarBounds = new Rectangle();

		// Fills the two rectangles with the bounds ScrollPaneLayout would give the scrollbars;
		// their widths and heights give the visible extent used below.
		computeScrollBounds(horizontalBarBounds, verticalBarBounds);

		final Freezable freezable = this.getFreezable();

		if (freezable == null) return;

		final Component mainView = this.getViewport().getView();

		if (mainView == null) return;

		// Height is read from the preferred size and width from the actual size of the view.
		final int mainHeight = mainView.getPreferredSize().height;
		final int mainWidth = mainView.getWidth();

		// View coordinates where the right and bottom strips begin; for example a 1000 px wide
		// view with a 50 px right strip gives scrolledCenterX 950. The right and bottom panes are
		// positioned there.
		final int scrolledCenterX = (mainWidth - freezable.getCenterWidthRight());
		final int scrolledCenterY = (mainHeight - freezable.getCenterHeightBottom());
		final int scrolledColumnX = (mainWidth - freezable.getColumnWidthRight());
		final int scrolledRowY = (mainHeight - freezable.getRowHeightBottom());

		freezableAreaCenter.x = freezable.getCenterWidthLeft();
		freezableAreaCenter.y = freezable.getCenterHeightTop();

		if (horizontalBarBounds.width > mainWidth) horizontalBarBounds.width = mainWidth;
		// Middle width is the visible width minus both strips, kept within what the view has to
		// offer. Example: view 1000, left 100, right 50, bar maximum 1000, bar width 600: 900 - 50
		// - 1000 + 600 = 450; the next two limits give 850 and 500, so the result stays 450.
		freezableAreaCenter.width =
			(mainWidth - freezable.getCenterWidthLeft()) - freezable.getCenterWidthRight() - horizontalScrollBar.getMaximum() + horizontalBarBounds.width;
		freezableAreaCenter.width =
			Math.min(freezableAreaCenter.width, scrolledCenterX - freezable.getCenterWidthLeft());
		freezableAreaCenter.width =
			Math.min(freezableAreaCenter.width, horizontalBarBounds.width - freezable.getCenterWidthLeft());

		// The visible height is capped at the view's height first, so a short view yields a middle
		// no taller than the view minus its strips.
		if (verticalBarBounds.height > mainHeight) verticalBarBounds.height = mainHeight;
		freezableAreaCenter.height =
			verticalBarBounds.height - freezable.getCenterHeightTop() - freezable.getCenterHeightBottom();

		// Same calculation for the headers, using the column and row strip sizes, which can differ
		// from the center strip sizes.
		freezableAreaHeader.x = freezable.getColumnWidthLeft();
		freezableAreaHeader.y = freezable.getRowHeightTop();
		freezableAreaHeader.width =
			horizontalBarBounds.width - freezable.getColumnWidthLeft() - freezable.getColumnWidthRight() + mainWidth - horizontalScrollBar.getMaximum();
		freezableAreaHeader.width =
			Math.min(freezableAreaHeader.width, scrolledColumnX - freezable.getColumnWidthLeft());
		freezableAreaHeader.width =
			Math.min(freezableAreaHeader.width, horizontalBarBounds.width - freezable.getColumnWidthLeft());
		freezableAreaHeader.height =
			verticalBarBounds.height - freezable.getRowHeightTop() - freezable.getRowHeightBottom();

		// Scrollbars are moved and narrowed to span only the scrolling middle, so in the example
		// above the horizontal bar starts 100 px further right and is 450 px wide.
		if (horizontalScrollBar.isVisible()) {
			horizontalBarBounds.x = freezableAreaCenter.x + horizontalBarBounds.x;
			horizontalBarBounds.width = freezableAreaCenter.width;
			horizontalScrollBar.setBounds(horizontalBarBounds);
		}
		if (verticalScrollBar.isVisible()) {
			verticalBarBounds.y = freezableAreaCenter.y + verticalBarBounds.y;
			verticalBarBounds.height = freezableAreaCenter.height;
			verticalScrollBar.setBounds(verticalBarBounds);
		}

		// Corner and strip panes get fixed view positions here; FrozenViewport.paint later
		// overwrites the scrolling coordinate of the edge strips and of the middle on every paint.
		topLeftCenter.setViewPosition(new Point(0, 0));
		bottomLeftCenter.setViewPosition(new Point(0, scrolledCenterY));
		bottomRightCenter.setViewPosition(new Point(
			scrolledCenterX,
			scrolledCenterY));
		topRightCenter.setViewPosition(new Point(scrolledCenterX, 0));
		topCenter.setViewPosition(new Point(0, 0));
		bottomCenter.setViewPosition(new Point(0, scrolledCenterY));
		middleLeftCenter.setViewPosition(new Point(0, 0));
		middleRightCenter.setViewPosition(new Point(scrolledCenterX, 0));
		middleCenter.setViewPosition(new Point(0, 0));
		columnHeaderLeft.setViewPosition(new Point(0, 0));
		columnHeaderCenter.setViewPosition(new Point(0, 0));
		columnHeaderRight.setViewPosition(new Point(scrolledColumnX, 0));
		rowHeaderTop.setViewPosition(new Point(0, 0));
		rowHeaderMiddle.setViewPosition(new Point(0, 0));
		rowHeaderBottom.setViewPosition(new Point(0, scrolledRowY));

		// Paint sizes limit how much of each pane is drawn: strips use the Freezable sizes and the
		// middle uses freezableAreaCenter, so the nine center pieces tile the visible area.
		topLeftCenter.setPaintSize(new Dimension(
			freezable.getCenterWidthLeft(),
			freezable.getCenterHeightTop()));
		bottomLeftCenter.setPaintSize(new Dimension(
			freezable.getCenterWidthLeft(),
			freezable.getCenterHeightBottom()));
		bottomRightCenter.setPaintSize(new Dimension(
			freezable.getCenterWidthRight(),
			freezable.getCenterHeightBottom()));
		topRightCenter.setPaintSize(new Dimension(
			freezable.getCenterWidthRight(),
			freezable.getCenterHeightTop()));
		topCenter.setPaintSize(new Dimension(
			freezableAreaCenter.width,
			freezable.getCenterHeightTop()));
		bottomCenter.setPaintSize(new Dimension(
			freezableAreaCenter.width,
			freezable.getCenterHeightBottom()));
		middleLeftCenter.setPaintSize(new Dimension(
			freezable.getCenterWidthLeft(),
			freezableAreaCenter.height));
		middleRightCenter.setPaintSize(new Dimension(
			freezable.getCenterWidthRight(),
			freezableAreaCenter.height));
		middleCenter.setPaintSize(new Dimension(
			freezableAreaCenter.width,
			freezableAreaCenter.height));
		// Header helpers take their height from the recorded column header view and their width
		// from the recorded row header view, or 0 when none has been recorded.
		final int headerHeight = this.getColumnHeaderHeight();
		columnHeaderLeft.setPaintSize(new Dimension(
			freezable.getColumnWidthLeft(),
			headerHeight));
		columnHeaderCenter.setPaintSize(new Dimension(
			freezableAreaHeader.width,
			headerHeight));
		columnHeaderRight.setPaintSize(new Dimension(
			freezable.getColumnWidthRight(),
			headerHeight));
		final int rowWidth = this.getRowHeaderWidth();
		rowHeaderTop.setPaintSize(new Dimension(rowWidth, freezable.getRowHeightTop()));
		rowHeaderMiddle.setPaintSize(new Dimension(rowWidth, freezableAreaHeader.height));
		rowHeaderBottom.setPaintSize(new Dimension(rowWidth, freezable.getRowHeightBottom()));

	}

	/**
	 * Inverse of convertX. Unchanged when neither left nor right is frozen. A value inside the
	 * left strip has mainView's x subtracted. A value beyond the middle plus the scroll range (bar
	 * maximum minus visible amount) has that range and mainView's x subtracted. Example: mainView
	 * x -150 and value 50 inside a 100 px strip give 200.
	 */
	public int convertBackX(final int backX) {

		if (!hasFrozenLeft() && !hasFrozenRight()) return backX;

		int result = backX;

		if (backX < freezableAreaCenter.x)
			result -= mainView.getX();
		else {
			// The full scroll range of the horizontal bar, e.g. maximum 1000 and visible 600 give
			// 400.
			final int offset =
				getHorizontalScrollBar().getMaximum() - getHorizontalScrollBar().getVisibleAmount();
			if (backX > freezableAreaCenter.x + freezableAreaCenter.width + offset)
				result -= (offset + mainView.getX());

		}
		return result;
	}

	/**
	 * Vertical counterpart of convertBackX, using the top strip, the middle height and the
	 * vertical bar's range.
	 */
	public int convertBackY(final int backY) {

		if (!hasFrozenTop() && !hasFrozenBottom()) return backY;

		int result = backY;

		if (backY < freezableAreaCenter.y)
			result -= mainView.getY();
		else {
			final int offset =
				getVerticalScrollBar().getMaximum() - getVerticalScrollBar().getVisibleAmount();
			if (backY > freezableAreaCenter.y + freezableAreaCenter.height + offset)
				result -= offset + mainView.getY();

		}
		return result;
	}

	/**
	 * Same as convertX with no tolerance at the left strip edge.
	 */
	public int convertX(final int x) {

		return convertX(x, 0);
	}

	/**
	 * Adds mainView's x to x. Results that fall in the left strip are returned as they are,
	 * results past the middle region get the scroll range added, and middle values are returned
	 * unchanged. Example: x 200 with mainView x -150 gives 50, which lies in a 100 px left strip,
	 * so 50 is returned. Unchanged when neither side is frozen.
	 */
	public int convertX(final int x, final int threshold) {

		if (!hasFrozenLeft() && !hasFrozenRight()) return x;

		int result = x;

		final int mainX = x + mainView.getX();

		// threshold widens the left strip test, so values up to threshold pixels past its edge
		// still count as left.
		if (mainX - threshold < freezableAreaCenter.x)
			result = mainX;
		else if (mainX > freezableAreaCenter.x + freezableAreaCenter.width) {
			final int offset =
				getHorizontalScrollBar().getMaximum() - getHorizontalScrollBar().getVisibleAmount();
			result = mainX + offset;
		}

		return result;
	}

	/**
	 * Vertical counterpart of convertX without a threshold: top strip values are returned after
	 * adding mainView's y, and values below the middle get the vertical scroll range added.
	 */
	public int convertY(final int y) {

		if (!hasFrozenTop() && !hasFrozenBottom()) return y;

		int result = y;

		final int mainY = y + mainView.getY();

		if (mainY < freezableAreaCenter.y)
			result = mainY;
		else if (mainY > freezableAreaCenter.y + freezableAreaCenter.height) {
			final int offset =
				getVerticalScrollBar().getMaximum() - getVerticalScrollBar().getVisibleAmount();
			result = mainY + offset;
		}

		return result;
	}

	/**
	 * Container.doLayout reaches the overridden layout(), so the scrollbar shift below may already
	 * have been applied; a second application is harmless because diff becomes 0 once y is 2.
	 */
	@Override
	public void doLayout() {

		super.doLayout();

		// Nothing is frozen before a JComponent view has been set.
		if (mainView == null) return;

		if (hasFrozenArea() || containsViewable)
			layoutFrozenPanes();
		else {
			// Without frozen areas the vertical bar is moved up to y 2 while its bottom edge stays
			// put: y 20 and height 300 become y 2 and height 318.
			final Rectangle vBounds = verticalScrollBar.getBounds();
			final int diff = vBounds.y - 2;
			vBounds.y = 2;
			vBounds.height = vBounds.height + diff;
			verticalScrollBar.setBounds(vBounds);
		}

	}

	/**
	 * Encodes how the scrollpane scrollbars may be visible. The extent of
	 * each bar is returned in the first two arguments.
	 *
	 * @param hBar output parameter, scrollbar preferred bounds (horizontal)
	 * @param vBar output parameter, scrollbar preferred bounds (vertical)
	 *
	 * @see JScrollPane#layout()
	 */
	private void computeScrollBounds(final Rectangle hBar, final Rectangle vBar) {

		// We repeat much of the logic of JScrollPane.layout() here.

		final JScrollBar vsb = verticalScrollBar;
		final JScrollBar hsb = horizontalScrollBar;

		final int vsbPolicy = getVerticalScrollBarPolicy();
		final int hsbPolicy = getHorizontalScrollBarPolicy();
		// Starts from the full size inside the pane's insets; headers, the viewport border and the
		// scrollbars then take space from it in that order.
		final Rectangle available = new Rectangle(getSize());
		final Insets insets = getInsets();
		available.x = insets.left;
		available.y = insets.top;
		available.width -= insets.left + insets.right;
		available.height -= insets.top + insets.bottom;

		final boolean leftToRight = getComponentOrientation().isLeftToRight();

		// The column header takes its preferred height from the top of the available area.
		final Rectangle colHead = new Rectangle(0, available.y, 0, 0);

		final Component ch = getColumnHeader();

		if (ch != null && ch.isVisible()) {
			final int ph = ch.getPreferredSize().height;
			colHead.height = ph;
			available.y += ph;
			available.height -= ph;
		}

		final Rectangle rowHead = new Rectangle(available.x, 0, 0, 0);

		final Component rh = getRowHeader();

		// The row header's preferred width comes off the left side in left-to-right orientation
		// and off the right side otherwise.
		if (rh != null && rh.isVisible()) {
			final int pw = rh.getPreferredSize().width;
			rowHead.width = pw;
			available.width -= pw;

			if (leftToRight) {
				rowHead.x = available.x;
				available.x += pw;
			}
			else
				rowHead.x = available.x + available.width;
		}

		// Viewport border insets also shrink the area, and a missing border counts as zero insets.
		final Border viewportBorder = getViewportBorder();
		Insets vpbInsets;
		if (viewportBorder != null)
			vpbInsets = viewportBorder.getBorderInsets(this);
		else
			vpbInsets = new Insets(0, 0, 0, 0);

		available.x += vpbInsets.left;
		available.y += vpbInsets.top;
		available.width -= vpbInsets.left + vpbInsets.right;
		available.height -= vpbInsets.top + vpbInsets.bottom;

		colHead.x = available.x;
		rowHead.y = available.y;

		Component view = null;
		Dimension viewPrefSize = null;
		Dimension viewSize = null;
		// viewSize is the available area in view coordinates; with no viewport both sizes are
		// zero, so an AS_NEEDED bar is judged unnecessary.
		if (viewport != null) {
			view = viewport.getView();
			viewPrefSize = (view != null) ? view.getPreferredSize() : new Dimension(0, 0);
			viewSize = viewport.toViewCoordinates(available.getSize());
		}
		else {
			viewPrefSize = new Dimension(0, 0);
			viewSize = new Dimension(0, 0);
		}

		// A Scrollable view that tracks the viewport height never needs a vertical bar under the
		// AS_NEEDED policy.
		boolean canScrollViewHeight = false;
		Scrollable scrollable = null;
		if (view instanceof Scrollable) {
			scrollable = (Scrollable) view;
			canScrollViewHeight = scrollable.getScrollableTracksViewportHeight();
		}

		final Rectangle vsbR = new Rectangle(0, available.y - vpbInsets.top, 0, 0);

		// ALWAYS and NEVER decide outright; otherwise the bar is needed when the preferred height
		// exceeds the visible height.
		boolean vsbNeeded;
		if (vsbPolicy == ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS)
			vsbNeeded = true;
		else if (vsbPolicy == ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER)
			vsbNeeded = false;
		else
			vsbNeeded = !canScrollViewHeight && viewPrefSize.height > viewSize.height;

		// The bar's x is set even when it is not needed, in which case its width stays 0.
		if (vsb != null) {
			final int vsbWidth = vsb.getPreferredSize().width;
			if (vsbNeeded) {
				available.width -= vsbWidth;
				vsbR.width = vsbWidth;
			}

			// In right-to-left orientation the bar sits at the left edge and the content and
			// column header move right by its width.
			if (leftToRight)
				vsbR.x = available.x + available.width + vpbInsets.right;
			else {
				vsbR.x = available.x - vpbInsets.left;

				if (vsbNeeded) available.x += vsbWidth;
				colHead.x = available.x;
			}

			// The visible size is recomputed after the vertical bar took its width, so the
			// horizontal decision sees the narrower area.
			if (viewport != null) viewSize = viewport.toViewCoordinates(available.getSize());

			if (view != null) viewPrefSize = view.getPreferredSize();
		}

		boolean canScrollViewWidth = false;
		if (scrollable != null) canScrollViewWidth = scrollable.getScrollableTracksViewportWidth();
		final Rectangle hsbR = new Rectangle(available.x - vpbInsets.left, 0, 0, 0);

		// Same decision for the horizontal bar, using width and the Scrollable's width tracking.
		boolean hsbNeeded;
		if (hsbPolicy == ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS)
			hsbNeeded = true;
		else if (hsbPolicy == ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER)
			hsbNeeded = false;
		else
			hsbNeeded = !canScrollViewWidth && viewPrefSize.width > viewSize.width;

		if (hsb != null) {
			final int hsbHeight = hsb.getPreferredSize().height;
			if (hsbNeeded) available.height -= hsbHeight;

			hsbR.y = available.y + available.height + vpbInsets.bottom;
			hsbR.height = hsbHeight;

			// When the horizontal bar took height and the vertical bar was not yet needed under a
			// non-NEVER policy, the shorter area is checked again and may now require the vertical
			// bar.
			if (vsb != null && !vsbNeeded && vsbPolicy != ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER) {
				final Dimension vsbPrefSize =
					viewport.toViewCoordinates(available.getSize());
				final boolean canScrollViewHeightNow = viewPrefSize.height > vsbPrefSize.height;

				if (canScrollViewHeightNow) {
					final int vsbWidth = vsb.getPreferredSize().width;
					available.width -= vsbWidth;
					vsbR.x = available.x + available.width + vpbInsets.right;
					vsbR.width = vsbWidth;
				}
			}
		}

		// Final bar lengths span the border insets as well, matching the area next to the viewport
		// border.
		vsbR.height = available.height + vpbInsets.top + vpbInsets.bottom;
		hsbR.width = available.width + vpbInsets.left + vpbInsets.right;
		rowHead.height = available.height;
		colHead.width = available.width;

		hBar.setBounds(hsbR);
		vBar.setBounds(vsbR);
	}

	/**
	 * Must be called after changes that affect freezing: it pushes the current state to the three
	 * viewports and then forces a new layout and repaint.
	 */
	public void updateFreezePane() {

		applyViewportFreezeState(getColumnHeader());
		applyViewportFreezeState(getRowHeader());
		applyViewportFreezeState(getViewport());
		update();
	}

	/**
	 * Does nothing without a viewport or a freezable, and also outside compat mode. Otherwise
	 * passes 2 when frozen areas exist or containsViewable is set, and 1 when not.
	 */
	private void applyViewportFreezeState(final JViewport view) {

		if (view == null || freezable == null) return;
		if (com.obsator.platform.PlatformFlags.isCompatMode())
			com.obsator.defaults.DefaultRendererProvider.setScrollMode(view, (hasFrozenArea() || containsViewable) ? 2 : 1);
	}

	public boolean getContainsViewable() {

		return containsViewable;
	}

	private int getColumnHeaderHeight() {

		return columnHeaderView == null ? 0 : columnHeaderView.getHeight();
	}

	protected Freezable createDefaultFreezable() {

		return new DefaultFreezable();
	}

	public Freezable getFreezable() {

		return freezable;
	}

	/**
	 * Swapping in a different Freezable triggers updateFreezePane. Changing the sizes inside the
	 * same instance triggers nothing here, so updateFreezePane has to be called afterwards.
	 */
	public void setFreezable(final Freezable freezable) {

		if (freezable == null) throw new NullPointerException("Cannot assign a null freezable.");
		// Setting the same instance again is a no-op.
		if (freezable != this.freezable) {
			this.freezable = freezable;
			updateFreezePane();
		}
	}

	public Rectangle getFreezableAreaCenter() {

		return freezableAreaCenter;
	}

	public Rectangle getFreezableAreaHeader() {

		return freezableAreaHeader;
	}

	private int getRowHeaderWidth() {

		return rowHeaderView == null ? 0 : rowHeaderView.getWidth();
	}

	/**
	 * The hasFrozen checks treat a strip as frozen only when its center size is above 0; the row
	 * and column header sizes are not consulted.
	 */
	private boolean hasFrozenBottom() {

		return freezable.getCenterHeightBottom() > 0;
	}

	private boolean hasFrozenLeft() {

		return freezable.getCenterWidthLeft() > 0;
	}

	/**
	 * True when any of the four center strips has a positive size.
	 */
	public boolean hasFrozenArea() {

		return hasFrozenLeft() || hasFrozenRight() || hasFrozenTop() || hasFrozenBottom();
	}

	private boolean hasFrozenRight() {

		return freezable.getCenterWidthRight() > 0;
	}

	private boolean hasFrozenTop() {

		return freezable.getCenterHeightTop() > 0;
	}

	/**
	 * Creates the rectangles and all fifteen helper panes before setFreezable, because
	 * updateFreezePane leads to a layout that uses them.
	 */
	private void init() {

		freezableAreaCenter = new Rectangle();
		freezableAreaHeader = new Rectangle();

		topLeftCenter = new CenterPane();
		topRightCenter = new CenterPane();
		bottomLeftCenter = new CenterPane();
		bottomRightCenter = new CenterPane();
		topCenter = new CenterPane();
		bottomCenter = new CenterPane();
		middleLeftCenter = new CenterPane();
		middleRightCenter = new CenterPane();
		middleCenter = new CenterPane();
		columnHeaderLeft = new ColumnHeaderPane();
		columnHeaderCenter = new ColumnHeaderPane();
		columnHeaderRight = new ColumnHeaderPane();
		rowHeaderTop = new RowHeaderPane();
		rowHeaderMiddle = new RowHeaderPane();
		rowHeaderBottom = new RowHeaderPane();

		setFreezable(createDefaultFreezable());
	}

	/**
	 * Same vertical bar shift as doLayout, applied only when nothing is frozen and
	 * containsViewable is off.
	 */
	@Override
	public void layout() {

		super.layout();

		if (mainView == null) return;

		if (!hasFrozenArea() && !containsViewable) {
			final Rectangle vBounds = verticalScrollBar.getBounds();
			final int diff = vBounds.y - 2;
			vBounds.y = 2;
			vBounds.height = vBounds.height + diff;
			verticalScrollBar.setBounds(vBounds);
		}
	}

	/**
	 * Gives how far the view must move so a span of length used, starting at offset was from the
	 * start of a region of length fullSpace, becomes visible; callers apply only positive results.
	 */
	private int computeScrollCorrection(final int fullSpace, final int used, final int was) {

		// Spans already inside the region, or covering all of it, need no move; e.g. full 450,
		// used 50, was 100 gives 0.
		if (was >= 0 && used + was <= fullSpace) return 0;
		if (was <= 0 && used + was >= fullSpace) return 0;
		// Spans that run past the region's end give a negative value: was 420 and used 50 give
		// -420 + 450 - 50 = -20, which callers ignore.
		if (was > 0 && used <= fullSpace) return -was + fullSpace - used;
		if (was >= 0 && used >= fullSpace) return -was;
		// Spans that start before the region give -was: was -30 and used 50 give 30.
		if (was <= 0 && used <= fullSpace) return -was;
		if (was < 0 && used >= fullSpace) return -was + fullSpace - used;
		return 0;
	}

	/**
	 * Replaces JViewport scrolling when something is frozen: each of the four sides is corrected
	 * against the middle region unless the rectangle lies in the frozen strip on that side.
	 */
	private void scrollRectToVisibleFrozen(final Rectangle aRect, final FrozenViewport viewport) {

		boolean aFlag;
		boolean bFlag;
		boolean cFlag;
		boolean dFlag;

		// Layout must be valid so freezableAreaCenter and the view sizes are current before they
		// are used.
		if (!isValid()) validate();

		final Point viewPosition = viewport.getViewPosition();

		final int centerHeightTop = freezable.getCenterHeightTop();
		final int centerWidthLeft = freezable.getCenterWidthLeft();
		final Point viewAfterScrollPosition = new Point(viewPosition);

		// rectangle position in view coordinates, taken before any correction
		final int rectViewX = aRect.x + viewPosition.x;
		// A rectangle starting inside the left strip is always visible, so no leftward correction
		// is made.
		aFlag = rectViewX < centerWidthLeft;
		if (!aFlag) {
			// The offset is measured from the middle's left edge; a positive correction moves the
			// view position left.
			final int toScrollLeft = computeScrollCorrection(
				freezableAreaCenter.width,
				aRect.width,
				aRect.x - centerWidthLeft);
			if (toScrollLeft > 0) viewPosition.x -= toScrollLeft;
		}

		// View x where the right strip begins, plus 1 when a right strip exists.
		int viewRight = mainView.getWidth() - freezable.getCenterWidthRight();
		if (hasFrozenRight()) viewRight++;

		// Only when a right strip exists can the rectangle lie in it; otherwise the right-side
		// correction always runs.
		bFlag = rectViewX + aRect.width > viewRight && hasFrozenRight();
		if (!bFlag) {
			// was is the negated overrun past the middle's right end: a rectangle ending 20 px
			// past it gives was -20 and a correction of 20 to the right.
			final int toScrollRight = computeScrollCorrection(
				freezableAreaCenter.width,
				aRect.width,
				-(aRect.x + aRect.width - freezableAreaCenter.width - centerWidthLeft));
			if (toScrollRight > 0) viewPosition.x += toScrollRight;
		}

		// Vertical checks follow the same pattern with the top strip, the middle height and the
		// bottom strip.
		final int rectViewY = aRect.y + viewPosition.y;
		cFlag = rectViewY < centerHeightTop;
		if (!cFlag) {
			final int toScrollBottom = computeScrollCorrection(
				freezableAreaCenter.height,
				aRect.height,
				aRect.y - centerHeightTop);
			if (toScrollBottom > 0) viewPosition.y -= toScrollBottom;
		}

		int viewBottom = mainView.getHeight() - freezable.getCenterHeightBottom();
		if (hasFrozenBottom()) viewBottom++;

		// Any rectangle ending below viewBottom skips the bottom correction.
		dFlag = rectViewY + aRect.height > viewBottom;
		if (!dFlag) {
			final int toScrollTop = computeScrollCorrection(
				freezableAreaCenter.height,
				aRect.height,
				-(aRect.y + aRect.height - freezableAreaCenter.height - centerHeightTop));
			if (toScrollTop > 0) viewPosition.y += toScrollTop;
		}

		// The viewport is moved only when a correction changed the position, after validating
		// again.
		if (!viewAfterScrollPosition.equals(viewPosition)) {
			validate();
			viewport.setViewPosition(viewPosition);
		}

		if (!cFlag || !dFlag || !aFlag || !bFlag || viewAfterScrollPosition.equals(viewPosition))
			return;

	}

	/**
	 * Whatever viewport is passed in, a fresh ColumnHeaderViewport is installed so header painting
	 * can be split.
	 */
	@Override
	public void setColumnHeader(final JViewport viewport) {

		final ColumnHeaderViewport valid = new ColumnHeaderViewport();
		applyViewportFreezeState(valid);
		super.setColumnHeader(valid);
	}

	/**
	 * Records the header view for the header helpers, which take its size and bounds from it.
	 */
	@Override
	public void setColumnHeaderView(final Component view) {

		super.setColumnHeaderView(view);

		// Double buffering is turned off on the recorded view. A non-null view that is not a
		// JComponent leaves the earlier recorded view in place.
		if (view instanceof JComponent) {

			columnHeaderView = (JComponent) view;
			if (columnHeaderView != null) columnHeaderView.setDoubleBuffered(false);
		}
		if (view == null) columnHeaderView = null;
	}

	/**
	 * updateFreezePane runs only when the value actually changes.
	 */
	public void setContainsViewable(final boolean newVal) {

		if (containsViewable ^ newVal) {
			containsViewable = newVal;
			updateFreezePane();
		}
	}

	/**
	 * Installs a fresh RowHeaderViewport in place of the one passed in.
	 */
	@Override
	public void setRowHeader(final JViewport viewport) {

		final RowHeaderViewport valid = new RowHeaderViewport();
		applyViewportFreezeState(valid);
		super.setRowHeader(valid);

	}

	/**
	 * Records the row header view like setColumnHeaderView does.
	 */
	@Override
	public void setRowHeaderView(final Component view) {

		super.setRowHeaderView(view);

		if (view instanceof JComponent) {
			rowHeaderView = (JComponent) view;
			if (rowHeaderView != null) rowHeaderView.setDoubleBuffered(false);
		}
		if (view == null)
			rowHeaderView = null;
		else {
			// Layout, invalidation and repaint run now and once more later on the event dispatch
			// thread via invokeLater.
			doLayout();
			view.invalidate();
			this.repaint();
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {

					doLayout();
					view.invalidate();
					FreezableScrollPane.this.repaint();
				}
			});
		}
	}

	/**
	 * Installs a FrozenViewport in place of the given viewport.
	 */
	@Override
	public void setViewport(final JViewport viewport) {

		final FrozenViewport vp = new FrozenViewport();
		applyViewportFreezeState(vp);

		super.setViewport(vp);
	}

	@Override
	public void setViewportView(final Component view) {

		// Created on first use, which can happen inside the JScrollPane constructor when a view is
		// passed to it.
		if (viewListener == null) viewListener = new ViewPropertyListener();

		// The listener moves from the old view to the new one, so only the current view reports to
		// viewPropertyChange.
		if (getViewport() != null) {

			final Component oldView = getViewport().getView();
			if (oldView != null) oldView.removePropertyChangeListener(viewListener);
		}

		super.setViewportView(view);

		if (view != null) view.addPropertyChangeListener(viewListener);

		// mainView changes only for JComponent views; a null or non-JComponent view leaves the
		// previous one in place.
		if (view instanceof JComponent) mainView = (JComponent) view;
	}

	/**
	 * invalidate followed by validate makes doLayout, and with it layoutFrozenPanes, run before
	 * the repaint.
	 */
	private void update() {

		invalidate();
		validate();
		repaint();
	}

	/**
	 * Receives every property change of the current view through ViewPropertyListener; the body is
	 * empty and it is public, so subclasses can override it.
	 */
	public void viewPropertyChange(final PropertyChangeEvent evt) {

	}

	private class ViewPropertyListener implements PropertyChangeListener {

		@Override
		public void propertyChange(final PropertyChangeEvent evt) {

			viewPropertyChange(evt);
		}
	}

	/**
	 * Helper viewport for one piece of the main view. It reports mainView's size and is painted
	 * directly by FrozenViewport with its paint offset and paint size.
	 */
	private class CenterPane extends JViewport {

		Component view;
		Dimension paintSize;
		Point paintOffset;

		public CenterPane() {

			paintSize = new Dimension();
			paintOffset = new Point();
			view = new MainTableView();
			this.setView(view);
		}

		@Override
		public int getHeight() {

			return mainView == null ? super.getHeight() : mainView.getHeight();
		}

		@Override
		public int getWidth() {

			return mainView == null ? super.getWidth() : mainView.getWidth();
		}

		void setPaintOffset(final Point point) {

			paintOffset = point;
		}

		void setPaintSize(final Dimension aSize) {

			paintSize = aSize;
		}

		@Override
		public void paint(final Graphics g) {

			// Graphics.create moves the origin to paintOffset and clips to paintSize, so the pane
			// draws only its own rectangle; the copy is disposed afterwards.
			final Graphics sub = g.create(paintOffset.x, paintOffset.y, paintSize.width, paintSize.height);
			super.paint(sub);
			sub.dispose();
		}
	}

	/**
	 * Same as CenterPane for the column header, reporting the recorded column header's size.
	 */
	private class ColumnHeaderPane extends JViewport {

		Component view;
		Dimension paintSize;
		Point paintOffset;

		public ColumnHeaderPane() {

			paintSize = new Dimension();
			paintOffset = new Point();
			view = new ColumnHeaderView();
			this.setView(view);
		}

		@Override
		public int getHeight() {

			return columnHeaderView == null ? super.getHeight() : columnHeaderView.getHeight();
		}

		@Override
		public int getWidth() {

			return columnHeaderView == null ? super.getWidth() : columnHeaderView.getWidth();
		}

		void setPaintOffset(final Point point) {

			paintOffset = point;
		}

		void setPaintSize(final Dimension aSize) {

			paintSize = aSize;
		}

		@Override
		public void paint(final Graphics g) {

			final Graphics sub = g.create(paintOffset.x, paintOffset.y, paintSize.width, paintSize.height);
			super.paint(sub);
			sub.dispose();
		}
	}

	/**
	 * Same as CenterPane for the row header, reporting the recorded row header's size.
	 */
	private class RowHeaderPane extends JViewport {

		Component view;
		Dimension paintSize;
		Point paintOffset;

		public RowHeaderPane() {

			paintSize = new Dimension();
			paintOffset = new Point();
			view = new RowHeaderView();
			this.setView(view);
		}

		@Override
		public int getHeight() {

			return rowHeaderView == null ? super.getHeight() : rowHeaderView.getHeight();
		}

		@Override
		public int getWidth() {

			return rowHeaderView == null ? super.getWidth() : rowHeaderView.getWidth();
		}

		void setPaintOffset(final Point point) {

			paintOffset = point;
		}

		void setPaintSize(final Dimension aSize) {

			paintSize = aSize;
		}

		@Override
		public void paint(final Graphics g) {

			final Graphics sub = g.create(paintOffset.x, paintOffset.y, paintSize.width, paintSize.height);
			super.paint(sub);
			sub.dispose();
		}
	}

	/**
	 * Main viewport. It paints through the helper panes when something is frozen and scrolls with
	 * scrollRectToVisibleFrozen.
	 */
	private class FrozenViewport extends JViewport {

		@Override
		public void scrollRectToVisible(final Rectangle aRect) {

			// Empty rectangles are ignored.
			if (aRect.width == 0 || aRect.height == 0) return;
			if (!hasFrozenArea())
				super.scrollRectToVisible(aRect);
			else
				scrollRectToVisibleFrozen(aRect, this);
		}

		/**
		 * Plain JViewport scrolling, skipping the frozen handling.
		 */
		void scrollRectToVisibleDirect(final Rectangle aRect) {

			super.scrollRectToVisible(aRect);
		}

		@Override
		protected boolean computeBlit(final int dx, final int dy, final Point blitFrom, final Point blitTo, final Dimension blitSize, final Rectangle clip) {

			return super.computeBlit(dx, dy, blitFrom, blitTo, blitSize, clip);
		}

		/**
		 * Painting order: left strip pieces, bottom, top, middle, then the right strip pieces.
		 * Anything left over beyond the summed sizes is painted normally.
		 */
		@Override
		public void paint(final Graphics g) {

			// With nothing frozen and containsViewable off, the viewport paints normally.
			if (!hasFrozenArea() && !containsViewable) {
				super.paint(g);
				return;
			}
			int viewWidth, viewHeight;
			int paintHeightBase;
			int paintWidthBase;

			paintHeightBase = 0;
			paintWidthBase = 0;
			final Point viewPoint = this.getViewPosition();

			final boolean frozenLeft = hasFrozenLeft();
			final boolean frozenRight = hasFrozenRight();
			final boolean frozenTop = hasFrozenTop();
			final boolean frozenBottom = hasFrozenBottom();

			// The top-left corner keeps its initial offset (0,0) and its fixed view position.
			if (frozenLeft && frozenTop) topLeftCenter.paint(g);
			// The left strip keeps its view x and follows the vertical scroll, offset below the
			// top strip.
			if (frozenLeft) {
				middleLeftCenter.setPaintOffset(new Point(0, freezableAreaCenter.y));
				middleLeftCenter.setViewPosition(new Point(
					middleLeftCenter.getViewPosition().x,
					viewPoint.y + freezableAreaCenter.y));
				middleLeftCenter.paint(g);
				paintWidthBase += middleLeftCenter.paintSize.width;
			}
			if (frozenLeft && frozenBottom) {
				bottomLeftCenter.setPaintOffset(new Point(0, freezableAreaCenter.y + freezableAreaCenter.height));
				bottomLeftCenter.paint(g);
			}
			// The top and bottom strips keep their view y and follow the horizontal scroll plus
			// the left strip width.
			if (frozenBottom) {
				bottomCenter.setPaintOffset(new Point(freezableAreaCenter.x, freezableAreaCenter.y + freezableAreaCenter.height));
				bottomCenter.setViewPosition(new Point(
					viewPoint.x + freezableAreaCenter.x,
					bottomCenter.getViewPosition().y));
				bottomCenter.paint(g);
				paintHeightBase += bottomCenter.paintSize.height;
			}
			if (frozenTop) {
				topCenter.setPaintOffset(new Point(freezableAreaCenter.x, 0));
				topCenter.setViewPosition(new Point(
					viewPoint.x + freezableAreaCenter.x,
					topCenter.getViewPosition().y));
				topCenter.paint(g);
				paintHeightBase += topCenter.paintSize.height;
			}
			// The middle follows both scroll directions: scroll x 150 with a 100 px left strip
			// shows view x 250 at viewport x 100.
			middleCenter.setPaintOffset(new Point(freezableAreaCenter.x, freezableAreaCenter.y));
			middleCenter.setViewPosition(new Point(
				viewPoint.x + freezableAreaCenter.x,
				viewPoint.y + freezableAreaCenter.y));
			middleCenter.paint(g);
			// Running totals of the heights and widths painted by the helpers decide what
			// super.paint still has to fill.
			paintHeightBase += middleCenter.paintSize.height;
			paintWidthBase += middleCenter.paintSize.width;

			if (frozenRight && frozenBottom) {
				bottomRightCenter.setPaintOffset(new Point(
					freezableAreaCenter.x + freezableAreaCenter.width,
					freezableAreaCenter.y + freezableAreaCenter.height));
				bottomRightCenter.paint(g);
			}
			if (frozenRight) {
				middleRightCenter.setPaintOffset(new Point(
					freezableAreaCenter.x + freezableAreaCenter.width,
					freezableAreaCenter.y));
				middleRightCenter.setViewPosition(new Point(
					middleRightCenter.getViewPosition().x,
					viewPoint.y + freezableAreaCenter.y));
				middleRightCenter.paint(g);
				paintWidthBase += middleRightCenter.paintSize.width;
			}
			if (frozenRight && frozenTop) {
				topRightCenter.setPaintOffset(new Point(freezableAreaCenter.x + freezableAreaCenter.width, 0));
				topRightCenter.paint(g);
			}
			// Rows below the painted helpers are filled by normal painting: height 400 with 30 +
			// 300 + 40 painted leaves 370 to 400.
			if ((viewHeight = this.getHeight()) > paintHeightBase) {
				g.setClip(0, paintHeightBase, this.getWidth(), viewHeight - paintHeightBase);
				super.paint(g);
			}

			// Columns right of the painted helpers are filled the same way.
			if ((viewWidth = this.getWidth()) > paintWidthBase) {
				g.setClip(paintWidthBase, 0, viewWidth - paintWidthBase, viewHeight);
				super.paint(g);
			}
		}
	}

	/**
	 * Column header viewport that splits painting into left, center and right header pieces.
	 */
	private class ColumnHeaderViewport extends JViewport {

		@Override
		public void paint(final Graphics g) {

			final boolean frozenLeft = hasFrozenLeft();
			final boolean frozenRight = hasFrozenRight();
			// Only left and right freezing and containsViewable matter here; top and bottom do not
			// affect the column header.
			if (!(frozenLeft || frozenRight || containsViewable)) {
				super.paint(g);
				return;
			}
			int viewWidth;
			int paintWidthBase;

			paintWidthBase = 0;
			final Point viewPoint = this.getViewPosition();

			if (frozenLeft) {
				columnHeaderLeft.setPaintOffset(new Point(0, 0));
				columnHeaderLeft.paint(g);
				paintWidthBase += columnHeaderLeft.paintSize.width;
			}
			// The center header piece follows the horizontal scroll from the header strip's left
			// edge.
			columnHeaderCenter.setPaintOffset(new Point(freezableAreaHeader.x, 0));
			columnHeaderCenter.setViewPosition(new Point(viewPoint.x + freezableAreaHeader.x, 0));
			columnHeaderCenter.paint(g);
			paintWidthBase += columnHeaderCenter.paintSize.width;
			if (frozenRight) {
				columnHeaderRight.setPaintOffset(new Point(freezableAreaHeader.x + freezableAreaHeader.width, 0));
				columnHeaderRight.paint(g);
				paintWidthBase += columnHeaderRight.paintSize.width;
			}
			// Width left over to the right is painted normally. Otherwise any height below the
			// center piece's paint height is painted normally across the painted width.
			if ((viewWidth = this.getWidth()) > paintWidthBase) {
				g.setClip(paintWidthBase, 0, viewWidth - paintWidthBase, this.getHeight());
				super.paint(g);
			}
			else {
				final int remainderHeight = getHeight() - columnHeaderCenter.paintSize.height;
				if (remainderHeight > 0) {
					g.setClip(0, columnHeaderCenter.paintSize.height, paintWidthBase, remainderHeight);
					super.paint(g);
				}
			}
		}

		/**
		 * After the look and feel changes, a repaint is queued on the event dispatch thread.
		 */
		@Override
		public void updateUI() {

			super.updateUI();
			SwingUtilities
				.invokeLater(new Runnable() {

					@Override
					public void run() {

						repaint();
					}
				});
		}
	}

	/**
	 * Proxy view for the center panes: it reports mainView's bounds, size and peer and paints by
	 * calling mainView.paint, so painting requires mainView to be set.
	 */
	private class MainTableView extends JTable {

		@Override
		public Rectangle getBounds() {

			return mainView == null ? super.getBounds() : mainView.getBounds();
		}

		@Override
		public int getHeight() {

			return mainView == null ? super.getHeight() : mainView.getHeight();
		}

		@Override
		public int getWidth() {

			return mainView == null ? super.getWidth() : mainView.getWidth();
		}

		/**
		 * Always visible, so the helper viewport paints it whatever its own state is.
		 */
		@Override
		public boolean isVisible() {

			return true;
		}

		@Override
		public ComponentPeer getPeer() {

			return mainView == null ? null : mainView.getPeer();
		}

		@Override
		public void paint(final Graphics g) {

			mainView.paint(g);
		}
	}

	/**
	 * Proxy for the column header panes; it forwards bounds, size, peer and painting to the
	 * recorded column header view.
	 */
	private class ColumnHeaderView extends JTableHeader {

		@Override
		public Rectangle getBounds() {

			return columnHeaderView == null ? super.getBounds() : columnHeaderView.getBounds();
		}

		@Override
		public int getHeight() {

			return columnHeaderView == null ? super.getHeight() : columnHeaderView.getHeight();
		}

		@Override
		public int getWidth() {

			return columnHeaderView == null ? super.getWidth() : columnHeaderView.getWidth();
		}

		@Override
		public boolean isVisible() {

			return true;
		}

		@Override
		public ComponentPeer getPeer() {

			return columnHeaderView == null ? null : columnHeaderView.getPeer();
		}

		@Override
		public void paint(final Graphics g) {

			columnHeaderView.paint(g);
		}
	}

	/**
	 * Row header viewport that splits painting into top, middle and bottom pieces.
	 */
	private class RowHeaderViewport extends JViewport {

		@Override
		public void paint(final Graphics g) {

			final boolean frozenTop = hasFrozenTop();
			final boolean frozenBottom = hasFrozenBottom();
			// Only top and bottom freezing matter here; containsViewable alone does not split row
			// header painting.
			if (!frozenTop && !frozenBottom) {
				super.paint(g);
				return;
			}
			int viewHeight;
			int paintHeightBase;

			paintHeightBase = 0;
			final Point viewPoint = this.getViewPosition();

			// The top piece keeps its initial offset (0,0); the middle piece follows the vertical
			// scroll from the header strip's top.
			if (frozenTop) {
				rowHeaderTop.paint(g);
				paintHeightBase += rowHeaderTop.paintSize.height;
			}
			rowHeaderMiddle.setPaintOffset(new Point(0, freezableAreaHeader.y));
			rowHeaderMiddle.setViewPosition(new Point(
				0,
				viewPoint.y + freezableAreaHeader.y));
			rowHeaderMiddle.paint(g);
			paintHeightBase += rowHeaderMiddle.paintSize.height;
			if (frozenBottom) {
				rowHeaderBottom.setPaintOffset(new Point(0, freezableAreaHeader.y + freezableAreaHeader.height));
				rowHeaderBottom.paint(g);
				paintHeightBase += rowHeaderBottom.paintSize.height;
			}
			// Height left over below the painted pieces is painted normally.
			if ((viewHeight = this.getHeight()) > paintHeightBase) {
				g.setClip(0, paintHeightBase, this.getWidth(), viewHeight - paintHeightBase);
				super.paint(g);
			}
		}
	}

	/**
	 * Proxy for the row header panes; it forwards bounds, size, peer and painting to the recorded
	 * row header view.
	 */
	private class RowHeaderView extends JTableHeader {

		@Override
		public Rectangle getBounds() {

			return rowHeaderView == null ? super.getBounds() : rowHeaderView.getBounds();
		}

		@Override
		public int getHeight() {

			return rowHeaderView == null ? super.getHeight() : rowHeaderView.getHeight();
		}

		@Override
		public int getWidth() {

			return rowHeaderView == null ? super.getWidth() : rowHeaderView.getWidth();
		}

		@Override
		public boolean isVisible() {

			return true;
		}

		@Override
		public ComponentPeer getPeer() {

			return rowHeaderView == null ? null : rowHeaderView.getPeer();
		}

		@Override
		public void paint(final Graphics g) {

			rowHeaderView.paint(g);
		}
	}
}
