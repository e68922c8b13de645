/*
 * Shows a tree inside column 0 of a table. setModel builds a fresh JTree for each TreeTableModel
 * and binds it to that model. The shared TreeCellHost then paints one tree row per cell, with the
 * ordinary renderer's component drawn to its right. Aggregate rows pick renderers by value class,
 * header rows span the row and pass clicks on to the tree, and row height and look-and-feel
 * changes are copied onto the tree. The renderer objects are created lazily by setModel, before
 * the tree needs them.
 */
package com.obsator.tree;

import com.obsator.core.startup.AppInitializer;
import com.obsator.defaults.DefaultRendererProvider;
import com.obsator.platform.PlatformFlags;
import com.obsator.renderers.BooleanRenderer;
import com.obsator.renderers.DateRenderer;
import com.obsator.renderers.DefaultAggregateRenderer;
import com.obsator.renderers.DefaultRenderer;
import com.obsator.renderers.NumberRenderer;
import com.obsator.renderers.TableCellRendererWrapper;
import com.obsator.table.AdvancedJTable;
import com.obsator.table.BlankIcon;
import com.obsator.table.ListTableModel;
import com.obsator.table.ObjectTableModel;
import com.obsator.table.ReorderModel;
import com.obsator.table.TableReorder;
import com.obsator.table.span.CellSpan;
import com.obsator.table.span.DefaultSpanModel;
import com.obsator.table.span.SpanDrawer;
import com.obsator.table.styles.DefaultStyleModel;
import com.obsator.table.styles.StyleModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.LookAndFeel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

public class TreeTable
    extends AdvancedJTable
{
  /**
   * Maps a value class to its aggregate-row renderer; lookups walk up superclasses, so an Integer
   * finds the Number entry.
   */
  protected transient Hashtable defaultAggregateRenderers;
  private transient TreeIconRenderer treeIconRenderer;
  private JTree tree;
  private transient TreeCellHost treeCellHost;
  /**
   * Computed once per class; when true, TreeCellHost leaves the tree's row height alone and sizes
   * the tree to the whole table height.
   */
  private static final transient boolean compatMode = !PlatformFlags.hasVariableRowHeights();

  public TreeTable(TreeTableModel model)
  {
    super(model);

    AppInitializer.initialize();
    setShowGrid(true);
  }

  /**
   * A list model that is already a TreeTableModel is used as is; any other list model is wrapped
   * in a new one.
   */
  public TreeTable(ListTableModel model)
  {
    this((model instanceof TreeTableModel) ? (TreeTableModel)model : createDefaultTreeTableModel(model));
  }

  /**
   * Starts with a zero-column model whose cells all read as null.
   */
  public TreeTable()
  {
    this(createDefaultTreeTableModel(new TreeTable.PlaceholderTableModel()));
  }

  protected TableReorder createReorder() {
    return new TreeTableReorder(this);
  }

  protected SpanDrawer createSpanDrawer() {
    SpanDrawer spanDrawer = new SpanDrawer(this);
    spanDrawer.setSpanModel(new DefaultTreeSpanModel());
    return spanDrawer;
  }

  protected static TreeTableModel createDefaultTreeTableModel(ListTableModel model) {
    return new TreeTableModel(model);
  }

  public void addNotify() {
    super.addNotify();

    getTree().updateUI();
  }

  /**
   * Rows at or beyond the row count are refused before the editor is set up. For column 0, the
   * editor is moved right to where the node's text starts, and it is narrowed by the same amount
   * so its right edge stays put.
   */
  public boolean editCellAt(int row, int column, EventObject event) {
    if (row >= getRowCount()) {
      return false;
    }
    boolean editing = super.editCellAt(row, column, event);

    forwardHeaderClick(row, column, event, editing);

    int realRow = getRealEditingRow();
    int editColumn = getEditingColumn();

    if ((editing) && (editColumn == 0))
    {
      int treeRow = this.tree.isRootVisible() ? realRow : realRow - 1;
      int pathRow = realRow;

      // The row's x is the node's indentation plus its handle area.
      int textX = this.tree.getRowBounds(pathRow).x;

      TreeCellRenderer cellRenderer = this.tree.getCellRenderer();

      // shift the editor past the tree node's icon
      if ((cellRenderer instanceof DefaultTreeCellRenderer))
      {
        Object node = this.tree.getPathForRow(pathRow).getLastPathComponent();
        Object icon;
        if (this.tree.getModel().isLeaf(node)) {
          icon = ((DefaultTreeCellRenderer)cellRenderer).getLeafIcon();
        }
        else if (this.tree.isExpanded(pathRow)) {
          icon = ((DefaultTreeCellRenderer)cellRenderer).getOpenIcon();
        }
        else {
          icon = ((DefaultTreeCellRenderer)cellRenderer).getClosedIcon();
        }
        if (icon != null) {
          // The node icon and the gap after it are skipped as well. Example: row x 32, icon width
          // 16, gap 4 gives textX 52.
          textX += ((DefaultTreeCellRenderer)cellRenderer).getIconTextGap() + ((Icon)icon).getIconWidth();
        }
      }

      Rectangle bounds = this.editorComp.getBounds();
      // Math.max keeps the editor from moving left. Example: bounds x 0, width 200, textX 52 gives
      // x 52 and width 148.
      int x = Math.max(bounds.x, textX);

      this.editorComp.setBounds(x, bounds.y, bounds.width - (x - bounds.x), bounds.height);
      repaint(getCellRect(realRow, editColumn, false));
    }

    return editing;
  }

  /**
   * A null value uses the String renderer. The result is null when no class in the chain is
   * mapped, and getCellRenderer then falls back to the normal renderer.
   */
  public TableCellRenderer getAggregateCellRenderer(int row, int column)
  {
    Object value = getValueAt(row, column);

    TableCellRenderer renderer = value == null ? getDefaultAggregateRenderer(String.class) : getDefaultAggregateRenderer(value.getClass());

    return renderer;
  }

  public TableCellRenderer getCellRenderer(int row, int column) {
    Object renderer = null;

    if (getTreeTableModel().isAggregate(row)) {
      renderer = getAggregateCellRenderer(row, column);

      if (renderer == null)
        renderer = super.getCellRenderer(row, column);
    }
    else {
      renderer = super.getCellRenderer(row, column);
    }

    // Every column 0 cell goes through the single treeCellHost, whose wrapped renderer is replaced
    // on each call.
    if (column == 0) {
      this.treeCellHost.setRenderer((TableCellRenderer)renderer);
      renderer = this.treeCellHost;
    }

    return (TableCellRenderer)renderer;
  }

  public int getEditingRow() {
    // While column 0 is being edited, this reports no editing row; editCellAt reads the row
    // through getRealEditingRow instead.
    return this.editingColumn == 0 ? -1 : super.getEditingRow();
  }

  public JTree getTree() {
    return this.tree;
  }

  private TreeTableModel getTreeTableModel() {
    return (TreeTableModel)getModel();
  }

  public void setDefaultAggregateRenderer(Class columnClass, TableCellRenderer renderer)
  {
    if (renderer != null)
      this.defaultAggregateRenderers.put(columnClass, renderer);
    else
      this.defaultAggregateRenderers.remove(columnClass);
  }

  /**
   * Recurses through getSuperclass until a match is found. It returns null for interfaces and
   * primitives once the chain ends, and for any class with no mapped ancestor.
   */
  public TableCellRenderer getDefaultAggregateRenderer(Class columnClass)
  {
    if (columnClass == null) {
      return null;
    }
    Object renderer = this.defaultAggregateRenderers.get(columnClass);

    if (renderer != null) {
      return (TableCellRenderer)renderer;
    }
    return getDefaultAggregateRenderer(columnClass.getSuperclass());
  }

  /**
   * ensureRenderers runs first so the new tree gets a non-null icon renderer. A model that is not
   * a TreeTableModel is rejected after that step.
   */
  public void setModel(TableModel model)
  {
    ensureRenderers();

    if (!(model instanceof TreeTableModel)) {
      throw new IllegalArgumentException("model must be an instance of TreeTableModel");
    }
    TreeTableModel oldModel = (TreeTableModel)this.dataModel;

    // The old model stops listening to its list model, so that list model no longer drives a table
    // it has left.
    if ((oldModel != null) && (oldModel != model)) {
      ListTableModel listModel = oldModel.getModel();
      listModel.removeTableModelListener(oldModel);
      if ((listModel instanceof ReorderModel)) {
        ((ReorderModel)listModel).removeReorderListener(oldModel);
      }
    }

    TreeTableModel newModel = (TreeTableModel)model;

    // A new tree is made for each model, with the root hidden and handles shown.
    this.tree = new JTree();
    newModel.setTree(this.tree);
    this.tree.setRootVisible(false);
    this.tree.setShowsRootHandles(true);
    this.tree.setCellRenderer(this.treeIconRenderer);
    this.tree.updateUI();

    super.setModel(model);

    // The tree's row height is set to the table's once the table holds the model.
    this.tree.setRowHeight(getRowHeight());
  }

  public void setRowHeight(int rowHeight)
  {
    super.setRowHeight(rowHeight);

    // The tree is null until setModel has run; the check also skips a set when the heights already
    // match.
    if ((this.tree != null) && (this.tree.getRowHeight() != rowHeight))
      this.tree.setRowHeight(getRowHeight());
  }

  public void updateUI()
  {
    super.updateUI();

    if (this.tree != null) {
      this.tree.updateUI();
    }
    // The table takes the tree's colors and font from the look and feel.
    LookAndFeel.installColorsAndFont(this, "Tree.background", "Tree.foreground", "Tree.font");
  }

  static TreeTableModel modelOf(TreeTable table) {
    return table.getTreeTableModel();
  }

  static boolean isCompatMode() {
    return compatMode;
  }

  private Component superPrepareRenderer(TableCellRenderer renderer, int row, int column)
  {
    return super.prepareRenderer(renderer, row, column);
  }

  // passes a click on a header row's tree cell on to the tree so it can expand or collapse
  private void forwardHeaderClick(int row, int column, EventObject event, boolean editing) {
    this.tree.isExpanded(row);

    // This acts only on a mouse event in column 0 of a header row that did not start an edit.
    if ((column == 0) && (!editing) && (((TreeTableModel)this.dataModel).isHeader(row)) && ((event instanceof MouseEvent)))
    {
      MouseEvent mouseEvent = (MouseEvent)event;
      Point point = mouseEvent.getPoint();

      int clickedColumn = columnAtPoint(point);
      // Converts x into tree coordinates by subtracting the left edge of the clicked column; row 0
      // is used because a column's x is the same in every row.
      int treeX = mouseEvent.getX() - getCellRect(0, clickedColumn, true).x;

      MouseEvent treeEvent = new MouseEvent(this.tree, mouseEvent.getID(), mouseEvent.getWhen(), mouseEvent.getModifiers(), treeX, mouseEvent.getY(), mouseEvent.getClickCount(), mouseEvent.isPopupTrigger());

      this.tree.dispatchEvent(treeEvent);
    }

    this.tree.isExpanded(row);
  }

  /**
   * Each object is created only once; leaf, closed and open nodes all share one BlankIcon.
   */
  private void ensureRenderers()
  {
    if (this.treeCellHost == null) {
      this.treeCellHost = new TreeCellHost();
    }

    if (this.treeIconRenderer == null) {
      this.treeIconRenderer = new TreeIconRenderer();
      BlankIcon blankIcon = new BlankIcon();
      this.treeIconRenderer.setLeafIcon(blankIcon);
      this.treeIconRenderer.setClosedIcon(blankIcon);
      this.treeIconRenderer.setOpenIcon(blankIcon);
    }
  }

  protected void createDefaultRenderers() {
    super.createDefaultRenderers();

    // Because lookups follow superclasses, Integer and Double use the Number entry, and Date
    // subclasses use the Date entry.
    this.defaultAggregateRenderers = new Hashtable();
    DefaultAggregateRenderer stringRenderer = new DefaultAggregateRenderer(new DefaultRenderer());
    setDefaultAggregateRenderer(String.class, stringRenderer);

    DefaultAggregateRenderer objectRenderer = new DefaultAggregateRenderer(new DefaultRenderer());
    setDefaultAggregateRenderer(Object.class, objectRenderer);

    DefaultAggregateRenderer booleanRenderer = new DefaultAggregateRenderer(new BooleanRenderer());
    setDefaultAggregateRenderer(Boolean.class, booleanRenderer);

    DefaultAggregateRenderer numberRenderer = new DefaultAggregateRenderer(new NumberRenderer());
    setDefaultAggregateRenderer(Number.class, numberRenderer);

    DefaultAggregateRenderer dateRenderer = new DefaultAggregateRenderer(new DateRenderer());
    setDefaultAggregateRenderer(java.util.Date.class, dateRenderer);
  }

  protected StyleModel createDefaultStyleModel()
  {
    return new DefaultStyleModel()
    {
      public void applyStyles(Component component, JTable table, int row, int column)
      {
        // In column 0 the host only wraps the real component, so styles go onto that component,
        // and the tree takes the resulting background so the node area matches the cell.
        if (column == 0) {
          super.applyStyles(TreeTable.getTreeCellHost(TreeTable.this).comp, table, row, column);
          TreeTable.this.getTree().setBackground(TreeTable.getTreeCellHost(TreeTable.this).comp.getBackground());
        }
        else
        {
          super.applyStyles(component, table, row, column);
        }
      }
    };
  }

  static TreeCellHost getTreeCellHost(TreeTable table) {
    return table.treeCellHost;
  }

  /**
   * Has no columns; its reads return null and its writes do nothing.
   */
  private static class PlaceholderTableModel extends ObjectTableModel
  {
    PlaceholderTableModel() {
      super(new String[0]);
    }

    public Object getValueAt(Object rowObject, int column) {
      return null;
    }

    public void setValueAt(Object value, Object rowObject, int column)
    {
    }
  }

  /**
   * One component, reused for every column 0 cell. getTableCellRendererComponent records the row
   * and the wrapped component, and the later setBounds and paint calls for that cell rely on both.
   */
  private class TreeCellHost extends JComponent
    implements TableCellRendererWrapper
  {
    protected TableCellRenderer cellRenderer;
    protected Dimension preferredSize;
    protected int row;
    protected Component comp;

    public int getPriority()
    {
      return 0;
    }

    public String getToolTipText(MouseEvent event)
    {
      String text = null;

      if ((this.comp != null) && ((this.comp instanceof JComponent))) {
        text = ((JComponent)this.comp).getToolTipText(event);
      }
      return text;
    }

    public void setRenderer(TableCellRenderer renderer)
    {
      this.cellRenderer = renderer;
    }

    public TableCellRenderer getRenderer()
    {
      return this.cellRenderer;
    }

    public void setBackground(Color color)
    {
      super.setBackground(color);

      if (this.comp != null)
        this.comp.setBackground(color);
    }

    public void setForeground(Color color)
    {
      super.setForeground(color);

      if (this.comp != null)
        this.comp.setForeground(color);
    }

    TreeCellHost()
    {
      this.preferredSize = new Dimension();

      this.comp = new JLabel();
    }

    /**
     * Width is the tree's full preferred width plus the component's width; height is the
     * component's.
     */
    public Dimension getPreferredSize() {
      Dimension treeSize = TreeTable.this.getTree().getPreferredSize();
      Dimension compSize = this.comp.getPreferredSize();

      this.preferredSize.setSize(treeSize.width + compSize.width, compSize.height);

      return this.preferredSize;
    }

    // paints the tree shifted so that only this row shows, then the cell component after the node
    public void paint(Graphics graphics) {
      JTree tree = TreeTable.this.getTree();
      Rectangle rowBounds;
      // With no bounds for the row, its offset is estimated from the fixed row height. Example:
      // row 3 at y 48 shifts the drawing up 48, so that row lands at the top of the cell.
      int offsetY = (rowBounds = tree.getRowBounds(this.row)) != null ? -rowBounds.y : -this.row * tree.getRowHeight();

      graphics.translate(0, offsetY);
      tree.paint(graphics);

      if (rowBounds != null) {
        // The origin moves to the right of the node and back down, so the component is drawn after
        // the node. Without bounds it is drawn at the shifted origin.
        graphics.translate(rowBounds.x + rowBounds.width, -offsetY);
      }

      this.comp.paint(graphics);
    }

    public void setBounds(int x, int y, int width, int height)
    {
      JTree tree = TreeTable.this.getTree();
      Rectangle rowBounds = tree.getRowBounds(this.row);

      if (!TreeTable.isCompatMode()) {
        // Outside compat mode the tree's row height follows this row's height, so rows of
        // different heights line up.
        tree.setRowHeight(DefaultRendererProvider.getRowHeight(TreeTable.this, this.row));
      }

      if (rowBounds != null) {
        // The component's width leaves out the node's indent and width.
        this.comp.setBounds(x, y, width - rowBounds.width - rowBounds.x, height);
      }

      int treeHeight = TreeTable.this.getHeight();

      if (!TreeTable.isCompatMode()) {
        treeHeight = tree.getPreferredSize().height;
      }

      tree.setBounds(x, y, width, treeHeight);

      super.setBounds(x, y, width, height);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      // row is stored here and used later by setBounds and paint.
      this.row = row;
      this.comp = this.cellRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      JTree tree = TreeTable.this.getTree();
      tree.setBackground(this.comp.getBackground());

      // The tree is made a child of the host each time, so it takes part in the host's layout and
      // painting.
      add(tree);

      super.setBackground(this.comp.getBackground());

      return this;
    }

    /**
     * The host stands in for every column 0 cell, so any repaint it requests repaints the whole
     * table.
     */
    public void repaint(int x, int y, int width, int height)
    {
      super.repaint(x, y, width, height);

      TreeTable.this.repaint();
    }
  }

  /**
   * Drops the node value and takes selection from the table row, so tree highlighting follows the
   * table's selection.
   */
  private class TreeIconRenderer extends DefaultTreeCellRenderer
  {
    private TreeIconRenderer()
    {
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
      boolean rowSelected = TreeTable.this.isRowSelected(row);
      value = null;

      return super.getTreeCellRendererComponent(tree, value, rowSelected, expanded, leaf, row, hasFocus);
    }
  }

  /**
   * For header rows it returns one shared CellSpan, retargeted on each call, so a returned span is
   * valid only until the next header lookup.
   */
  public class DefaultTreeSpanModel extends DefaultSpanModel
  {
    private CellSpan cellSpan;

    public DefaultTreeSpanModel()
    {
      this.cellSpan = new CellSpan(0, 0, 0, -2);
    }

    public CellSpan getCellSpanAt(int row, int column) {
      if (TreeTable.modelOf(TreeTable.this).isHeader(row)) {
        this.cellSpan.setSpannedRow(row);

        return this.cellSpan;
      }

      return super.getCellSpanAt(row, column);
    }
  }
}
