/*
 * Extends the Swing table header so that each column's header renderer is wrapped, and the wrapper
 * sends rendering through a shared, priority-sorted chain of wrappers built from registered
 * factories. Column drags are checked against the AdvancedJTable's fixed first column and dummy
 * columns through the vetoable column model listener. Mouse x positions are converted through an
 * enclosing AdvancedJScrollPane before the default handling sees them. The reorderAllowed flag,
 * lastMouseX and dragStartX are shared by columnWillBeMoved, doProcessMouseMotionEvent,
 * moveDraggedColumn, getDraggedDistance and setDraggedColumn; while the flag is false, the header
 * moves the dragged column itself. Tool tips and hit tests are delegated to the component rendered
 * for the column under the mouse.
 */
package com.obsator.table;

import com.obsator.core.init.AppInitializer;
import com.obsator.renderers.TableCellRendererWrapper;
import com.obsator.renderers.TableCellRendererWrapperFactory;
import com.obsator.util.ComponentUtils;

import java.awt.Component;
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
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class AdvancedTableHeader extends javax.swing.table.JTableHeader
	implements com.obsator.table.VetoableTableColumnModelListener
{

	/**
	 * Installed as the header renderer of each column and holds that column's own renderer;
	 * getOwner lets a header tell its own wrappers apart from those of another header that shares
	 * the column.
	 */
	private class HeaderRendererWrapper
		implements com.obsator.renderers.TableCellRendererWrapper
	{

		public com.obsator.table.AdvancedTableHeader getOwner()
		{
			return AdvancedTableHeader.this;
		}

		public javax.swing.table.TableCellRenderer getRenderer()
		{
			return renderer;
		}

		public void setRenderer(javax.swing.table.TableCellRenderer renderer1)
		{
			renderer = renderer1;
		}

		protected HeaderRendererWrapper(javax.swing.table.TableCellRenderer renderer1)
		{
			setRenderer(renderer1);
		}

		public java.awt.Component getTableCellRendererComponent(javax.swing.JTable jtable, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			javax.swing.table.TableCellRenderer renderer1 = renderer;
			if(renderer1 == null)
				renderer1 = ComponentUtils.getDefaultHeaderRenderer(jtable.getTableHeader());
			// route the call through the wrapper chain, which ends in the column's own renderer
			if(getWrappers(AdvancedTableHeader.this).size() > 0)
			{
				// One chain serves every column, so its tail is re-pointed on each call; with
				// wrappers A then B, rendering column 3 sets B's renderer to column 3's renderer
				// and starts at A.
				javax.swing.table.TableCellRenderer first = (com.obsator.renderers.TableCellRendererWrapper)getWrappers(AdvancedTableHeader.this).get(0);
				((com.obsator.renderers.TableCellRendererWrapper)getWrappers(AdvancedTableHeader.this).get(getWrappers(AdvancedTableHeader.this).size() - 1)).setRenderer(renderer1);
				renderer1 = first;
			}
			return renderer1.getTableCellRendererComponent(jtable, value, isSelected, hasFocus, row, column);
		}

		/**
		 * This priority is not used for sorting, because initFactories builds its sorted list only
		 * from factory output.
		 */
		public int getPriority()
		{
			return -20;
		}

		javax.swing.table.TableCellRenderer renderer;
	}

	private static class WeakRendererRef extends WeakReference
		implements javax.swing.table.TableCellRenderer
	{

		public Component getTableCellRendererComponent(JTable jtable, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			javax.swing.table.TableCellRenderer renderer = (javax.swing.table.TableCellRenderer)get();
			if(renderer == null)
				renderer = ComponentUtils.getDefaultHeaderRenderer(jtable.getTableHeader());
			return renderer.getTableCellRendererComponent(jtable, value, isSelected, hasFocus, row, column);
		}

		private WeakRendererRef(javax.swing.table.TableCellRenderer renderer)
		{
			super(renderer);
		}

	}

	/**
	 * Keeps each listened column wrapped: when a header renderer is replaced by one that is not a
	 * HeaderRendererWrapper, the new renderer is wrapped in one owned by this header.
	 */
	private class RendererChangeListener
		implements PropertyChangeListener
	{

		public void propertyChange(PropertyChangeEvent propertychangeevent)
		{
			if(isWrapping && propertychangeevent.getPropertyName().equals("headerRenderer"))
			{
				Object source = propertychangeevent.getSource();
				if((source instanceof javax.swing.table.TableColumn) && !(propertychangeevent.getNewValue() instanceof HeaderRendererWrapper))
				{
					javax.swing.table.TableColumn tablecolumn = (javax.swing.table.TableColumn)source;
					// Cleared during the update because setHeaderRenderer fires another
					// headerRenderer event into this same listener; the finally block restores the
					// flag even if the setter throws.
					isWrapping = false;
					try
					{
						tablecolumn.setHeaderRenderer(new HeaderRendererWrapper((javax.swing.table.TableCellRenderer)propertychangeevent.getNewValue()));
					}
					finally
					{
						isWrapping = true;
					}
				}
			}
		}

		boolean isWrapping;

		private RendererChangeListener()
		{
			isWrapping = true;
		}

	}

	/**
	 * Moving the mouse shows the resize cursor near the bottom edge; dragging changes the header
	 * height only after a press in that zone has set the dragging flag.
	 */
	private class HeaderMouseMotionListener extends MouseMotionAdapter
	{

		public void mouseMoved(MouseEvent mouseevent)
		{
			AdvancedTableHeader.handleMouseMoved(AdvancedTableHeader.this, mouseevent);
		}

		private boolean acceptsPoint(Point point)
		{
			return true;
		}

		public void mouseDragged(MouseEvent mouseevent)
		{
			if(!isDragging(AdvancedTableHeader.this))
			{
				return;
			} else
			{
				AdvancedTableHeader.handleMouseDragged(AdvancedTableHeader.this, mouseevent);
				return;
			}
		}

		private HeaderMouseMotionListener()
		{
		}

	}

	/**
	 * A press inside the resize zone records its y and starts a height drag; any release ends it.
	 */
	private class HeaderMouseListener extends MouseAdapter
	{

		public void mousePressed(MouseEvent mouseevent)
		{
			if(isPointInResizeZone(AdvancedTableHeader.this, mouseevent.getPoint()))
			{
				setPressY(AdvancedTableHeader.this, mouseevent.getY());
				setDragging(AdvancedTableHeader.this, true);
				return;
			} else
			{
				return;
			}
		}

		public void mouseReleased(MouseEvent mouseevent)
		{
			setDragging(AdvancedTableHeader.this, false);
		}

		private HeaderMouseListener()
		{
		}

	}


	public AdvancedTableHeader()
	{
		// With a null model, JTableHeader calls createDefaultColumnModel, so the header starts
		// with a vetoable model.
		this(((javax.swing.table.TableColumnModel) (null)));
	}

	/**
	 * The JTableHeader constructor already calls the overridden setColumnModel,
	 * initializeLocalVars and updateUI, so those run before the assignments below.
	 */
	public AdvancedTableHeader(javax.swing.table.TableColumnModel tablecolumnmodel)
	{
		super(tablecolumnmodel);
		factories = new ArrayList();
		reorderingEnabled = true;
		isDragging = false;
		wrappers = new ArrayList();
		AppInitializer.initialize();
		reorderAllowed = true;
		rendererListener = new RendererChangeListener();

	}

	private void installListeners()
	{
	}

	/**
	 * The header normally sits in a scroll pane's column-header viewport, so its grandparent is
	 * the scroll pane; an AdvancedJScrollPane found there is kept for converting event x
	 * positions.
	 */
	public void addNotify()
	{
		super.addNotify();
		java.awt.Component component = getParent();
		if(component != null)
		{
			java.awt.Container container = component.getParent();
			if(container instanceof AdvancedJScrollPane)
				scroller = (AdvancedJScrollPane)container;
		}
	}

	/**
	 * Each change rebuilds the whole wrapper chain from the factory list and repaints so that
	 * headers render through the new chain.
	 */
	public void addWrapperFactory(com.obsator.renderers.TableCellRendererWrapperFactory tablecellrendererwrapperfactory)
	{
		factories.add(tablecellrendererwrapperfactory);
		initFactories();
		repaint();
	}

	/**
	 * Only the target index matters: every move is allowed except one landing on index 0 while the
	 * AdvancedJTable keeps its first column fixed.
	 */
	protected boolean canMove(int i, int j)
	{
		if(advancedTable == null)
			return true;
		if(j != 0)
			return true;
		return !advancedTable.isFirstColumnFixed();
	}

	/**
	 * Wraps the renderer of the newly added column; a target index at or beyond the column count
	 * raises IndexOutOfBoundsException.
	 */
	public void columnAdded(javax.swing.event.TableColumnModelEvent tablecolumnmodelevent)
	{
		super.columnAdded(tablecolumnmodelevent);
		int i = tablecolumnmodelevent.getToIndex();
		int j = columnModel.getColumnCount();
		if(j > i)
			setRenderer(getColumnModel().getColumn(i));
		else
			throw new IndexOutOfBoundsException((new StringBuffer()).append("column added at an invalid position: ").append(i).toString());
	}

	public void columnWillBeAdded(javax.swing.event.TableColumnModelEvent tablecolumnmodelevent)
		throws com.obsator.table.ColumnModelVetoException
	{
	}

	/**
	 * Veto hook called before the model moves a column; while reorderAllowed is false, every move
	 * with differing indices is vetoed.
	 */
	public void columnWillBeMoved(javax.swing.event.TableColumnModelEvent tablecolumnmodelevent)
		throws com.obsator.table.ColumnModelVetoException
	{
		int i = tablecolumnmodelevent.getFromIndex();
		int j = tablecolumnmodelevent.getToIndex();
		if(i == j)
			return;
		if(!reorderAllowed)
		{
			repaintHeader();
			throw new ColumnModelVetoException(tablecolumnmodelevent);
		}
		// With no dragged column the move does not come from a header drag, so it is allowed and
		// reordering is re-enabled.
		if(draggedColumn == null)
		{
			reorderAllowed = true;
			return;
		}
		boolean movable = canMove(i, j);
		if(!movable)
		{
			reorderAllowed = false;
			repaintHeader();
		} else
		{
			reorderAllowed = true;
			// Rebases dragStartX so that lastMouseX - dragStartX in getDraggedDistance equals the
			// current dragged distance.
			dragStartX = lastMouseX - draggedDistance;
		}
		if(draggedColumn == null)
			reorderAllowed = true;
		if(!movable)
			throw new ColumnModelVetoException(tablecolumnmodelevent);
		else
			return;
	}

	public void columnWillBeRemoved(javax.swing.event.TableColumnModelEvent tablecolumnmodelevent)
		throws com.obsator.table.ColumnModelVetoException
	{
	}

	/**
	 * Translates the given event in place by the gap between its x and the scroller's converted x,
	 * so the same object comes back; without an AdvancedJScrollPane the event is left as it is.
	 * The second argument is the movement handed to convertX.
	 */
	private MouseEvent adjustEventForScroll(MouseEvent mouseevent, int i)
	{
		MouseEvent mouseevent1 = mouseevent;
		if(scroller != null)
		{
			int j = scroller.convertX(mouseevent.getX(), i);
			int k = j-mouseevent.getX();
			if(k != 0)
				mouseevent1.translatePoint(k, 0);
		}
		return mouseevent1;
	}

	/**
	 * Reverse of adjustEventForScroll using convertBackX; it also changes the given event in
	 * place.
	 */
	private MouseEvent adjustEventBackForScroll(MouseEvent mouseevent)
	{
		MouseEvent mouseevent1 = mouseevent;
		if(scroller != null)
		{
			int i = scroller.convertBackX(mouseevent.getX());
			int j = i - mouseevent.getX();
			if(j != 0)
				mouseevent1.translatePoint(j, 0);
		}
		return mouseevent1;
	}

	/**
	 * A vetoable model lets setColumnModel register this header, so columnWillBeMoved can veto
	 * drags.
	 */
	protected javax.swing.table.TableColumnModel createDefaultColumnModel()
	{
		return new DefaultVetoableColumnModel();
	}

	/**
	 * Sets the preferred height of the component rendered for column 0 to the mouse y, so
	 * releasing at y 30 gives height 30 whatever pressY was. Needs at least one column with a
	 * non-null header renderer, and the new size lasts only if that renderer returns the same
	 * component each time.
	 */
	private void updateHeaderHeight(MouseEvent e)
	{
		javax.swing.table.TableColumn c = getColumnModel().getColumn(0);
		javax.swing.table.TableCellRenderer renderer = c.getHeaderRenderer();

		Component com = renderer.getTableCellRendererComponent(table, "de", true, true, -1, -1);

		if (com instanceof JComponent) {
			Dimension newPrefSize = ((JComponent) com).getPreferredSize();
			int deltaY = e.getY() - pressY;
			newPrefSize.height = e.getY();
			((JComponent) com).setPreferredSize(newPrefSize);
			resizeAndRepaint();
		}
	}

	/**
	 * Predefined cursors are shared instances, so the identity check avoids setting an unchanged
	 * cursor again.
	 */
	private void updateCursor(MouseEvent e)
	{
		if (isInResizeZone(e.getPoint())) {
			Cursor c = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
			if (getCursor() != c) {
				setCursor(c);
			}
		} else {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Runs after processMouseEvent has converted the event and chosen hoveredComponent; a
	 * handleEvent override returning true consumes the event. 501 is MOUSE_PRESSED.
	 */
	protected void doProcessMouseEvent(MouseEvent mouseevent)
	{
		if(handleEvent(mouseevent, hoveredComponent))
		{
			return;
		} else
		{
			int i = mouseevent.getID();
			if(i == 501)
			{
				java.awt.Point point = mouseevent.getPoint();
				dragStartX = point.x;
				int j = columnAtPoint(point);
				if(j >= 0)
				{
					boolean notAllowed = isReorderingAllowed(j) && isReorderingAllowed(point);
					notAllowed = !notAllowed;
					boolean rightButton = javax.swing.SwingUtilities.isRightMouseButton(mouseevent);
					// let the default handling run without starting a column drag
					if(notAllowed || rightButton)
					{
						// getReorderingAllowed reads reorderingEnabled, so the UI delegate
						// handling this press sees reordering as off and picks no dragged column;
						// the flag is restored right after.
						reorderingEnabled = false;
						super.processMouseEvent(mouseevent);
						reorderingEnabled = true;
						return;
					}
				}
			}
			super.processMouseEvent(mouseevent);
			return;
		}
	}

	/**
	 * 506 is MOUSE_DRAGGED. The step k is measured from lastMouseX, and a zero step goes straight
	 * to the default handling.
	 */
	protected void doProcessMouseMotionEvent(MouseEvent mouseevent)
	{
		if(handleEvent(mouseevent, hoveredComponent))
		{
			return;
		} else
		{
			int i = mouseevent.getID();
			if(i == 506)
			{
				int j = mouseevent.getX();
				int k = j-lastMouseX;
				if(k == 0)
				{
					super.processMouseMotionEvent(mouseevent);
					return;
				}
				// While reorderAllowed is false the default move logic is vetoed, so the header
				// moves the column itself; moveDraggedColumn sets the flag to let its own move
				// through, and the flag is cleared again so the default handling that follows
				// stays vetoed. lastMouseX is updated only afterwards.
				if(!reorderAllowed && draggedColumn != null && moveDraggedColumn(mouseevent, k))
				{
					reorderAllowed = false;
					super.processMouseMotionEvent(mouseevent);
					lastMouseX = j;
					return;
				} else
				{
					lastMouseX = j;
					super.processMouseMotionEvent(mouseevent);
					return;
				}
			}
			super.processMouseMotionEvent(mouseevent);
			return;
		}
	}

	/**
	 * Renders the header of the column under the point, sizes it to that column's rectangle and
	 * returns its getComponentAt result for the point shifted into its coordinates: point (150,
	 * 10) over a column starting at x 120 is looked up at (30, 10). Returns null when no column is
	 * there.
	 */
	public java.awt.Component getComponentAtPoint(java.awt.Point point)
	{
		Object result = null;
		int i = columnAtPoint(point);
		if(i >= 0)
		{
			javax.swing.table.TableColumn tablecolumn = columnModel.getColumn(i);
			javax.swing.table.TableCellRenderer tablecellrenderer = tablecolumn.getHeaderRenderer();
			if(tablecellrenderer == null)
				tablecellrenderer = ComponentUtils.getDefaultHeaderRenderer(this);
			java.awt.Component component = tablecellrenderer.getTableCellRendererComponent(table, tablecolumn.getHeaderValue(), false, false, -1, i);
			if(component.getParent() != null)
				component.getParent().remove(component);
			Rectangle rectangle = getHeaderRect(i);
			component.setBounds(rectangle);
			result = component.getComponentAt(point.x - rectangle.x, point.y - rectangle.y);
		}
		return ((java.awt.Component) (result));
	}

	/**
	 * While reorderAllowed is false, the distance comes from the mouse instead of the stored
	 * field: lastMouseX 150 and dragStartX 100 give 50. When this matches the stored
	 * draggedDistance, reordering is turned back on.
	 */
	public int getDraggedDistance()
	{
		if(reorderAllowed)
			return super.getDraggedDistance();
		int i = lastMouseX - dragStartX;
		if(draggedDistance == i)
			reorderAllowed = true;
		return i;
	}

	/**
	 * reorderingEnabled is cleared only briefly in doProcessMouseEvent, so this normally equals
	 * the inherited setting.
	 */
	public boolean getReorderingAllowed()
	{
		return reorderingEnabled && super.getReorderingAllowed();
	}

	public java.awt.Point getToolTipLocation(MouseEvent mouseevent)
	{
		MouseEvent mouseevent1 = adjustEventBackForScroll(mouseevent);
		if(mouseevent1 != mouseevent && getToolTipText(mouseevent) != null)
			return new java.awt.Point(mouseevent1.getX(), mouseevent1.getY() + 20);
		else
			return null;
	}

	/**
	 * Asks the component rendered for the column under the mouse for its tip, passing a new event
	 * whose point is shifted into that component: x 150 over a column starting at 120 arrives as
	 * 30. getPoint returns a copy, so the original event is not moved. Other renderer types are
	 * not asked, and a null answer falls back to the header's own tip.
	 */
	public String getToolTipText(MouseEvent mouseevent)
	{
		String s = null;
		java.awt.Point point = mouseevent.getPoint();
		Rectangle rectangle = null;
		Object component = null;
		int i;
		if((i = columnModel.getColumnIndexAtX(point.x)) != -1)
		{
			javax.swing.table.TableColumn tablecolumn = columnModel.getColumn(i);
			javax.swing.table.TableCellRenderer tablecellrenderer = tablecolumn.getHeaderRenderer();
			if(tablecellrenderer == null)
				tablecellrenderer = ComponentUtils.getDefaultHeaderRenderer(this);
			component = tablecellrenderer.getTableCellRendererComponent(getTable(), tablecolumn.getHeaderValue(), false, false, -1, i);
			boolean isPane = component instanceof WrapperCellRendererPane;
			boolean isJComponent = component instanceof JComponent;
			if(isPane || isJComponent)
			{
				rectangle = getHeaderRect(i);
				point.translate(-rectangle.x, -rectangle.y);
				MouseEvent mouseevent1 = new MouseEvent(((java.awt.Component) (component)), mouseevent.getID(), mouseevent.getWhen(), mouseevent.getModifiers(), point.x, point.y, mouseevent.getClickCount(), mouseevent.isPopupTrigger());
				((java.awt.Component) (component)).setBounds(rectangle);
				if(isPane)
					s = ((WrapperCellRendererPane)component).getToolTipText(mouseevent1);
				else
					s = ((JComponent)component).getToolTipText(mouseevent1);
			}
		}
		if(s == null)
			s = getToolTipText();
		return s;
	}

	/**
	 * Hook for subclasses: returning true stops mouse and motion processing; it receives the
	 * component rendered under the mouse, or null.
	 */
	protected boolean handleEvent(MouseEvent mouseevent, java.awt.Component component)
	{
		return false;
	}

	/**
	 * Rebuilds the chain shared by every HeaderRendererWrapper; the old wrappers are first
	 * unlinked from their renderers.
	 */
	protected void initFactories()
	{
		List wrappers2 = wrappers;
		if(wrappers2 != null && wrappers2.size() > 0)
		{
			for(int i = 0; i < wrappers2.size(); i++)
			{
				TableCellRendererWrapper wrapper = (TableCellRendererWrapper)wrappers2.get(i);
				wrapper.setRenderer(null);
			}

		}
		// wrappers ordered by priority, then by class name
		Set set = new TreeSet(new Comparator() {

			public int compare(Object obj, Object obj1)
			{
				TableCellRendererWrapper wrapper = (TableCellRendererWrapper)obj;
				TableCellRendererWrapper wrapper1 = (TableCellRendererWrapper)obj1;
				// Ascending, so priorities 10, -5 and 10 put the -5 wrapper first; equal priority
				// and equal class name give 0, and the TreeSet then keeps only the first of those
				// wrappers.
				int i = wrapper.getPriority() - wrapper1.getPriority();
				if(i == 0)
					return wrapper.getClass().getName().compareTo(wrapper1.getClass().getName());
				else
					return i;
			}
		}
		);
		for(int i = 0; i < factories.size(); i++)
		{
			TableCellRendererWrapperFactory wrapperfactory = (TableCellRendererWrapperFactory)factories.get(i);
			set.add(wrapperfactory.createRendererWrapper());
		}

		// each wrapper delegates to the next one in the list
		TableCellRendererWrapper previous = null;
		// The last wrapper's renderer stays unset here; HeaderRendererWrapper points it at the
		// column's renderer on each call.
		List list = new ArrayList(set);
		for(int j = 0; j < list.size(); j++)
		{
			TableCellRendererWrapper wrapper1 = (TableCellRendererWrapper)list.get(j);
			if(previous == null)
			{
				previous = wrapper1;
				continue;
			}
			previous.setRenderer(wrapper1);
			previous = wrapper1;
		}

		wrappers = list;

		// wrappers2 still refers to the previous list, so clearing it leaves the new chain intact.
		wrappers2.clear();
	}

	/**
	 * Called from the JTableHeader constructor, so these listeners exist before this class's
	 * constructor body runs.
	 */
	protected void initializeLocalVars()
	{
		super.initializeLocalVars();
		mouseMotionListener = new HeaderMouseMotionListener();
		mouseListener = new HeaderMouseListener();
		installListeners();
	}

	/**
	 * A column cannot start a drag when the AdvancedJTable marks it as a dummy column, or when it
	 * is column 0 and the first column is fixed; without an AdvancedJTable every column may.
	 */
	public boolean isReorderingAllowed(int i)
	{
		if(advancedTable != null)
			return !advancedTable.isDummyColumn(i) && (i != 0 || !advancedTable.isFirstColumnFixed());
		else
			return true;
	}

	public boolean isReorderingAllowed(java.awt.Point point)
	{
		return true;
	}

	// the bottom 4 pixels of the header are used to resize its height
	private boolean isInResizeZone(Point p) {
		// With a header height of 24, only y values above 20 count.
		if (p.getY() > (getHeight() - 4)) {
			return true;
		}
		return false;
	}

	/**
	 * Moves the dragged column one slot when its leading edge, shifted by the pending distance
	 * plus delta, passes the middle of the column under that edge, then rebases the distance so
	 * the column stays drawn in place. Returns false when the edge is over no column, the column
	 * is already at the end it moves towards, the target is itself, or canMove refuses.
	 */
	private boolean moveDraggedColumn(MouseEvent mouseevent, int delta)
	{
		javax.swing.table.TableColumnModel tablecolumnmodel = getColumnModel();
		int lastIndex = tablecolumnmodel.getColumnCount() - 1;
		javax.swing.table.TableColumn tablecolumn = getDraggedColumn();
		int distance = getDraggedDistance() + delta;
		int draggedIndex = indexOfColumn(tablecolumn);
		int headerX;
		int edgeX;
		int idx;
		// Dragging right, the leading edge is the dragged column's right side; dragging left, it
		// is the left side.
		if(distance > 0)
		{
			headerX = getHeaderRect(draggedIndex).x;
			edgeX = headerX + distance;
			edgeX += tablecolumn.getWidth();
			idx = columnAtPoint(new java.awt.Point(edgeX, 0));
			if(idx < 0)
				return false;

			tablecolumnmodel.getColumn(idx);
		} else
		{
			headerX = getHeaderRect(draggedIndex).x;
			edgeX = headerX + distance;
			idx = columnAtPoint(new java.awt.Point(edgeX, 0));
			if(idx < 0)
				return false;
			tablecolumnmodel.getColumn(idx);
		}
		// Example: index 2 at x 200, width 100, moved by -60, gives edgeX 140 over index 1 (x 100,
		// width 100, margin 0); 200 - 140 = 60 exceeds 50, so the column moves to index 1 with new
		// distance 140 - 100 = 40 and is still drawn at x 140.
		if(distance < 0 && draggedIndex != 0)
		{

			java.awt.Rectangle rectangle = getHeaderRect(idx);

			if(rectangle.x + rectangle.width - edgeX > (tablecolumnmodel.getColumnMargin() + tablecolumnmodel.getColumn(idx).getWidth()) / 2)
			{


				if(draggedIndex != idx && canMove(draggedIndex, idx))
				{
					// Set before moveColumn so that columnWillBeMoved lets this move through.
					reorderAllowed = true;
					tablecolumnmodel.moveColumn(draggedIndex, idx);
					int newDistance = edgeX - rectangle.x;
					setDraggedDistance(newDistance);
					// After lastMouseX advances by delta, lastMouseX - dragStartX equals
					// newDistance.
					dragStartX = (lastMouseX - newDistance) + delta;
					return true;
				}
			}
		} else if(distance > 0 && draggedIndex != lastIndex)
		{

			// Example: index 0 at x 0, width 100, moved by 60, gives edgeX 160 over index 1 at x
			// 100; 160 - 100 = 60 exceeds 50, so the column moves to index 1, now at x 100, and
			// the new distance is 60 - (100 - 0) = -40, keeping it drawn at x 60.
			int targetX = getHeaderRect(idx).x;

			if(edgeX - targetX > (tablecolumnmodel.getColumnMargin() + tablecolumnmodel.getColumn(idx).getWidth()) / 2 )
			{
				if(draggedIndex != idx  && canMove(draggedIndex, idx))
				{
					reorderAllowed = true;
					tablecolumnmodel.moveColumn(draggedIndex, idx);
					int newDistance = getHeaderRect(idx).x;
					newDistance = (distance - (newDistance - headerX));
					setDraggedDistance(newDistance);
					dragStartX = (lastMouseX - newDistance) + delta;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Records the unconverted press x as the baseline for processMouseMotionEvent, converts the
	 * event, then renders and sizes the header component under it as hoveredComponent before
	 * doProcessMouseEvent.
	 */
	protected void processMouseEvent(MouseEvent mouseevent)
	{
		if(mouseevent.getID() == 501)
				lastEventX = mouseevent.getX();
		mouseevent = adjustEventForScroll(mouseevent, 0);
		java.awt.Point point = mouseevent.getPoint();
		int i;
		if((i = columnModel.getColumnIndexAtX(point.x)) != -1)
		{
			javax.swing.table.TableColumn tablecolumn = columnModel.getColumn(i);
			javax.swing.table.TableCellRenderer tablecellrenderer = tablecolumn.getHeaderRenderer();
			if(tablecellrenderer == null)
				tablecellrenderer = ComponentUtils.getDefaultHeaderRenderer(this);
			java.awt.Component component = tablecellrenderer.getTableCellRendererComponent(getTable(), tablecolumn.getHeaderValue(), false, false, -1, i);
			hoveredComponent = component;
			boolean isPane = component instanceof WrapperCellRendererPane;
			boolean isJComponent = component instanceof JComponent;
			if(isPane || isJComponent)
				component.setBounds(getHeaderRect(i));
		} else
		{
			hoveredComponent = null;
		}
		doProcessMouseEvent(mouseevent);
	}

	protected void processMouseMotionEvent(MouseEvent mouseevent)
	{
		int diffx = 0;

		// While a column is being resized, the absolute x step since the last event is passed to
		// convertX as the movement.
		if (getResizingColumn() != null) {
			diffx = Math.abs(mouseevent.getX() - lastEventX);
		}

		// Read before adjustEventForScroll, which translates this same event in place, so
		// lastEventX keeps unconverted positions.
		lastEventX = mouseevent.getX();

		mouseevent = adjustEventForScroll(mouseevent, diffx);
		java.awt.Point point = mouseevent.getPoint();
		int i;
		if((i = columnModel.getColumnIndexAtX(point.x)) != -1)
		{
			javax.swing.table.TableColumn tablecolumn = columnModel.getColumn(i);
			javax.swing.table.TableCellRenderer tablecellrenderer = tablecolumn.getHeaderRenderer();
			if(tablecellrenderer == null)
				tablecellrenderer = ComponentUtils.getDefaultHeaderRenderer(this);
			java.awt.Component component = tablecellrenderer.getTableCellRendererComponent(getTable(), tablecolumn.getHeaderValue(), false, false, -1, i);
			hoveredComponent = component;
			boolean isPane = component instanceof WrapperCellRendererPane;
			boolean isJComponent = component instanceof JComponent;
			if(isPane || isJComponent)
				component.setBounds(getHeaderRect(i));
		} else
		{
			hoveredComponent = null;
		}
		doProcessMouseMotionEvent(mouseevent);
	}

	/**
	 * The listener is removed first so that restoring the inner renderer is not wrapped again;
	 * wrappers owned by another header are left alone.
	 */
	private void removeRenderer(javax.swing.table.TableColumn tablecolumn)
	{
		javax.swing.table.TableCellRenderer tablecellrenderer = tablecolumn.getHeaderRenderer();
		tablecolumn.removePropertyChangeListener(rendererListener);
		if(tablecellrenderer instanceof HeaderRendererWrapper)
		{
			HeaderRendererWrapper headerrendererwrapper = (HeaderRendererWrapper)tablecellrenderer;
			if(headerrendererwrapper.getOwner() == this)
			{
				javax.swing.table.TableCellRenderer tablecellrenderer1 = headerrendererwrapper.getRenderer();
				headerrendererwrapper.setRenderer(null);
				tablecolumn.setHeaderRenderer(tablecellrenderer1);
			}
		}
	}

	/**
	 * Removes the first equal entry, then rebuilds the chain and repaints.
	 */
	public void removeWrapperFactory(TableCellRendererWrapperFactory tablecellrendererwrapperfactory)
	{
		factories.remove(tablecellrendererwrapperfactory);
		initFactories();
		repaint();
	}

	private void repaintHeader()
	{
		repaint();
		if(table != null)
			table.repaint();
	}

	/**
	 * Also runs from the JTableHeader constructor. On a real change, the vetoable listener moves
	 * to the new model, the old model's columns get their own renderers back and every new column
	 * is wrapped.
	 */
	public void setColumnModel(javax.swing.table.TableColumnModel tablecolumnmodel)
	{
		javax.swing.table.TableColumnModel tablecolumnmodel1 = columnModel;
		super.setColumnModel(tablecolumnmodel);
		if(tablecolumnmodel != tablecolumnmodel1)
		{
			if(tablecolumnmodel1 != null && (tablecolumnmodel1 instanceof VetoableTableColumnModel))
				((VetoableTableColumnModel)tablecolumnmodel1).removeVetoableColumnModelListener(this);
			if(tablecolumnmodel instanceof VetoableTableColumnModel)
				((VetoableTableColumnModel)tablecolumnmodel).addVetoableColumnModelListener(this);
			if(tablecolumnmodel1 != null)
			{
				int i = tablecolumnmodel1.getColumnCount();
				for(int j = 0; j < i; j++)
					removeRenderer(tablecolumnmodel1.getColumn(j));

			}
			int k = tablecolumnmodel.getColumnCount();
			for(int i1 = 0; i1 < k; i1++)
				setRenderer(tablecolumnmodel.getColumn(i1));

		}
	}

   /**
    * A non-null column is ignored while reorderAllowed is false, so the current drag keeps its
    * column; null ends the drag and re-enables reordering. With a fixed first column, column 0 is
    * never taken as the dragged column.
    */
   public void setDraggedColumn(TableColumn aColumn) {
		   if (aColumn != null) {
				  repaintHeader();
				  if (!reorderAllowed) {
						 return;
				  }
		   } else {
				  reorderAllowed = true;
		   }
		   if (advancedTable != null) {
				  if (aColumn == null || !(advancedTable.isFirstColumnFixed() && indexOfColumn(aColumn) == 0)) {
						 super.setDraggedColumn(aColumn);
				  }
		   } else {
				  super.setDraggedColumn(aColumn);
		   }
	}

	/**
	 * Another header's wrapper is replaced by one around the same inner renderer, this header's
	 * own wrapper is kept, and anything else, null included, is wrapped. Removing the listener
	 * before adding it leaves one registration after repeated calls.
	 */
	private void setRenderer(javax.swing.table.TableColumn tablecolumn)
	{
		javax.swing.table.TableCellRenderer tablecellrenderer = tablecolumn.getHeaderRenderer();
		if(tablecellrenderer instanceof HeaderRendererWrapper)
		{
			HeaderRendererWrapper headerrendererwrapper = (HeaderRendererWrapper)tablecellrenderer;
			if(headerrendererwrapper.getOwner() != this)
			{
				javax.swing.table.TableCellRenderer tablecellrenderer1 = headerrendererwrapper.getRenderer();
				tablecolumn.setHeaderRenderer(new HeaderRendererWrapper(tablecellrenderer1));
			}
		} else
		{
			tablecolumn.setHeaderRenderer(new HeaderRendererWrapper(tablecellrenderer));
		}
		tablecolumn.removePropertyChangeListener(rendererListener);
		tablecolumn.addPropertyChangeListener(rendererListener);
	}

	/**
	 * A new table rewraps every column, which keeps this header's own wrappers; advancedTable is
	 * set only for an AdvancedJTable and is null otherwise.
	 */
	public void setTable(javax.swing.JTable jtable)
	{
		javax.swing.JTable jtable1 = table;
		super.setTable(jtable);
		if(jtable1 != jtable)
		{
			int i = columnModel.getColumnCount();
			for(int j = 0; j < i; j++)
				setRenderer(columnModel.getColumn(j));

		}
		if(jtable == null)
			advancedTable = null;
		else
			if((jtable instanceof AdvancedJTable))
				advancedTable = (AdvancedJTable)jtable;
			else
				advancedTable = null;
	}

	/**
	 * installListeners is skipped while mouseMotionListener has not yet been created.
	 */
	public void updateUI()
	{
		super.updateUI();
		if(mouseMotionListener == null)
		{
			return;
		} else
		{
			installListeners();
			return;
		}
	}

	 /**
	  * Matches by identity and returns -1 when the column is absent, which setDraggedColumn treats
	  * as not column 0.
	  */
	 private int indexOfColumn(TableColumn aColumn) {
		 TableColumnModel colModel = getColumnModel();

		 for(int i = 0; i < colModel.getColumnCount(); i++) {
			 if (colModel.getColumn(i) == aColumn) {
				 return i;
			 }
		 }

		 return -1;
	}

	/**
	 * While false, columnWillBeMoved vetoes moves and the header moves the dragged column itself.
	 */
	private transient boolean reorderAllowed;
	/**
	 * Point from which getDraggedDistance measures while reorderAllowed is false; it is set on a
	 * press and rebased after each move.
	 */
	private transient int dragStartX;
	/**
	 * Component rendered for the column under the latest mouse event, or null; it is passed to
	 * handleEvent.
	 */
	private transient java.awt.Component hoveredComponent;
	private transient boolean reorderingEnabled;
	protected List factories;
	private transient MouseMotionListener mouseMotionListener;
	private transient MouseListener mouseListener;
	private transient int pressY;
	private transient boolean isDragging;
	/**
	 * Set in addNotify; while null, event x positions are not converted.
	 */
	private transient AdvancedJScrollPane scroller;
	private transient AdvancedJTable advancedTable;
	/**
	 * Sorted chain read by HeaderRendererWrapper through getWrappers; initFactories replaces it
	 * with a new list.
	 */
	private List wrappers;
	/**
	 * Unconverted x of the last mouse event.
	 */
	private transient int lastEventX;
	private PropertyChangeListener rendererListener;
	/**
	 * x of the last drag event after conversion; the next drag's step is measured from it.
	 */
	private transient int lastMouseX;

	/**
	 * Static bridges that give the inner listeners access to this header's private state.
	 */
	static boolean isPointInResizeZone(AdvancedTableHeader header, Point p) { return header.isInResizeZone(p); }
	static boolean setDragging(AdvancedTableHeader header, boolean b) { return header.isDragging = b; }
	static int setPressY(AdvancedTableHeader header, int y) { return header.pressY = y; }
	static void handleMouseMoved(AdvancedTableHeader header, MouseEvent e) { header.updateCursor(e); }
	static boolean isDragging(AdvancedTableHeader header) { return header.isDragging; }
	static void handleMouseDragged(AdvancedTableHeader header, MouseEvent e) { header.updateHeaderHeight(e); }

	static List getWrappers(AdvancedTableHeader header) { return header.wrappers; }
}
