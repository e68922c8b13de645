/*
 * Draws and manages a multi-row table header in which leaf columns can be nested in a tree of
 * group columns held by a GroupTableColumnModel. Each column's header renderer is wrapped, and the
 * wrapper fills one shared pane with a component per group level, built from per-level cached
 * renderer chains, plus the leaf header component beneath them. The pane then lays these out so
 * each group cell spans its columns. Column-model removals and moves are copied into the group
 * tree, and drags and resizes are checked against group edges before they are allowed. The group
 * tree can be written to and read back from a bracketed string.
 */
package com.obsator.table;

import com.obsator.core.startup.AppInitializer;
import com.obsator.common.gui.UIUpdatable;
import com.obsator.defaults.DefaultRendererProvider;
import com.obsator.event.GroupTableColumnModelEvent;
import com.obsator.event.GroupTableColumnModelListener;
import com.obsator.renderers.TableCellRendererFactory;
import com.obsator.renderers.TableCellRendererWrapper;
import com.obsator.renderers.TableCellRendererWrapperFactory;
import com.obsator.swingutil.SwingReflectionUtil;
import com.obsator.platform.PlatformFlags;
import com.obsator.util.IndexList;
import com.obsator.util.NumberUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Listens to its own group column model, so inserts and removals in the group tree re-apply column
 * margins, unwrap renderers and repaint.
 */
public class GroupTableHeader extends AdvancedTableHeader implements GroupTableColumnModelListener {
    /**
     * When false, isReorderingAllowed(int) refuses any column that belongs to a group.
     */
    protected boolean allowGroupReordering;
    /**
     * Default renderer per group level, created lazily from factory and emptied when the factory,
     * column model or look and feel changes.
     */
    private transient GroupTableHeader.DefaultGroupRendererCache defaultGroupRenderers;
    protected GroupTableColumnModel groupTableColumnModel;
    protected boolean allowGroupColumnReordering;
    /**
     * Makes the default group renderers; setFactory never stores null here and falls back to
     * defaultFactory instead.
     */
    protected transient TableCellRendererFactory factory;
    private transient TableCellRendererFactory defaultFactory;
    /**
     * Cleared by a press on a group row away from the resize cursor; while it is clear, the next
     * non-null setResizingColumn is swallowed and only re-arms it.
     */
    private transient boolean columnResizeArmed;
    /**
     * Per-level wrapper chains used to draw group cells; they are rebuilt lazily after init()
     * drops them.
     */
    private transient GroupRendererCache rendererCaches;
    /**
     * One pane shared by every header cell: each render call clears and refills it, so a returned
     * component is only valid until the next cell is rendered.
     */
    private transient GroupHeaderPane wrapperPane;
    /**
     * Read once in the static block; applyColumnMargin does nothing unless it is true.
     */
    private static final transient boolean nonLegacyPlatform;
    /**
     * Platform flag read once at class load; when set, GroupHeaderPane widens its clip by one
     * pixel before painting.
     */
    private static final transient boolean dragFixEnabled;
    /**
     * Reset to true on each handled mouse event and set false while the pointer is over an inner
     * group edge; getResizingAllowed reports false meanwhile.
     */
    private transient boolean groupResizeAllowed;
    /**
     * Supplies GroupHeaderRendererWrapper to the superclass's wrapper list; buildRendererChain
     * skips this factory so group rows are not drawn through the pane a second time.
     */
    private GroupTableHeader.DefaultWrapperFactory defaultWrapperFactory;

    public GroupTableHeader() {
        this((TableColumnModel)null);
    }

    /**
     * The order of steps matters: setFactory runs before defaultGroupRenderers exists, which its
     * null check tolerates, and the wrapper factory is registered only after the caches it draws
     * on are created.
     */
    public GroupTableHeader(TableColumnModel model) {
        super(model);
        this.wrapperPane = new GroupTableHeader.GroupHeaderPane();
        this.columnResizeArmed = true;
        this.groupResizeAllowed = true;
        this.defaultWrapperFactory = new GroupTableHeader.DefaultWrapperFactory();
        AppInitializer.initialize();
        this.defaultFactory = new DefaultRendererFactory();
        this.setFactory(this.defaultFactory);
        this.setGroupColumnModel(this.createDefaultGroupColumnModel());
        this.defaultGroupRenderers = new GroupTableHeader.DefaultGroupRendererCache();
        this.rendererCaches = new GroupTableHeader.GroupRendererCache();
        this.addWrapperFactory(this.defaultWrapperFactory);
        this.setAllowGroupReordering(true);
        this.setAllowGroupColumnReordering(true);
        int index;
        // Columns already in the model start ungrouped, so any group wrapper left on their header
        // renderer is removed.
        if(model != null) {
            for(index = 0; index < model.getColumnCount(); ++index) {
                TableColumn column = model.getColumn(index);
                this.unwrapHeaderRenderer(column);
            }
        }

        new HeaderObserver(this);
    }

    /**
     * Appends the group as the last child of the root, making it a top-level group.
     */
    public void addGroupColumn(GroupTableColumn column) {
        GroupTableColumn root = this.groupTableColumnModel.getRootGroupColumn();
        this.groupTableColumnModel.insertColumnInto(column, root, root.getTableColumnCount());
    }

    /**
     * Decides whether a drag may shift the column at fromIndex onto toIndex, then defers to the
     * superclass for its own checks. An ungrouped column may only land on the outer edge column of
     * a top-level group, so it passes whole groups rather than entering one. A grouped column may
     * move inside its own group, or step across a direct subgroup of it only at that subgroup's
     * edge.
     */
    protected boolean canMove(int fromIndex, int toIndex) {
        if(fromIndex == toIndex) {
            return false;
        } else {
            boolean allowed;
            if(!this.isGroupedColumnAt(fromIndex)) {
                if(!this.isGroupedColumnAt(toIndex)) {
                    allowed = true;
                } else {
                    // Moving right, the target must be the last leaf of its top-level group, and
                    // moving left the first; for example, a move from 2 to 5 needs column 5 to be
                    // trailing.
                    boolean movingRight = fromIndex - toIndex < 0;
                    TableColumn target = this.columnModel.getColumn(toIndex);

                    GroupTableColumn topGroup;
                    // Climbs from the target's group to the ancestor whose parent is the root.
                    for(topGroup = this.getGroupColumn(target); topGroup.getParent() != this.groupTableColumnModel.getRootGroupColumn(); topGroup = topGroup.getParent()) {
                        ;
                    }

                    if(movingRight) {
                        allowed = this.isTrailingColumnOf(target, topGroup);
                    } else {
                        allowed = this.isLeadingColumnOf(target, topGroup);
                    }
                }
            } else {
                GroupTableColumn sourceGroup = this.getGroupColumn(this.columnModel.getColumn(fromIndex));
                int sourceLevel = sourceGroup.getLevel();
                TableColumn target = this.columnModel.getColumn(toIndex);
                GroupTableColumn targetGroup = this.getGroupColumn(target);
                int targetLevel = targetGroup == null?0:targetGroup.getLevel();
                // When only one column of the source's top-level group is visible, that column
                // moves like the whole group: it may land only on an ungrouped column or on the
                // matching edge column of the target's own group.
                if(this.countVisibleTrueColumns(sourceGroup) == 1) {
                    boolean movingRight = fromIndex - toIndex < 0;
                    boolean atEdge;
                    if(movingRight) {
                        atEdge = targetGroup != null && !this.isTrailingColumnOf(target, targetGroup)?false:true;
                    } else {
                        atEdge = targetGroup != null && !this.isLeadingColumnOf(target, targetGroup)?false:true;
                    }

                    return atEdge?super.canMove(fromIndex, toIndex):false;
                }

                // A source group at a higher level than the target's is refused, and at equal
                // levels both columns must share the same group.
                if(sourceLevel > targetLevel) {
                    allowed = false;
                } else if(sourceLevel == targetLevel) {
                    allowed = sourceGroup == targetGroup;
                } else {
                    // Climbs the target's group until it sits one level below the source group;
                    // for example, source level 1 and target level 3 climbs once to level 2. That
                    // group must then be a direct child of the source group.
                    while(sourceGroup.getLevel() < targetGroup.getLevel() - 1) {
                        targetGroup = targetGroup.getParent();
                    }

                    if(targetGroup.getParent() != sourceGroup) {
                        return false;
                    }

                    if(fromIndex - toIndex < 0) {
                        allowed = this.isTrailingColumnOf(target, targetGroup);
                    } else {
                        allowed = this.isLeadingColumnOf(target, targetGroup);
                    }
                }
            }

            return allowed?super.canMove(fromIndex, toIndex):false;
        }
    }

    /**
     * Keeps the group tree in step with the column model by detaching every leaf in the tree that
     * is no longer in the model. It takes all tree leaves and removes the model's columns from
     * that set, so several columns removed at once are handled together.
     */
    public void columnRemoved(TableColumnModelEvent event) {
        super.columnRemoved(event);
        HashSet removed = new HashSet();

        // Collects every leaf under the root into the set.
        for(Enumeration columns = this.groupTableColumnModel.getRootGroupColumn().getTrueTableColumns(); columns.hasMoreElements(); removed.add((TableColumn)columns.nextElement())) {
            ;
        }

        for(int index = 0; index < this.columnModel.getColumnCount(); ++index) {
            removed.remove(this.columnModel.getColumn(index));
        }

        Iterator iterator = removed.iterator();

        while(iterator.hasNext()) {
            TableColumn column = (TableColumn)iterator.next();
            this.groupTableColumnModel.removeColumnFromParent(column);
        }

    }

    public void columnWillBeMoved(TableColumnModelEvent event) throws ColumnModelVetoException {
        super.columnWillBeMoved(event);
        int fromIndex = event.getFromIndex();
        int toIndex = event.getToIndex();
        if(fromIndex == toIndex) {
            return;
        }
    }

    /**
     * After the model moves a column, the moved one sits at toIndex and the column it passed sits
     * at fromIndex; the same move is then replayed in the group tree.
     */
    public void columnMoved(TableColumnModelEvent event) {
        super.columnMoved(event);
        int fromIndex = event.getFromIndex();
        int toIndex = event.getToIndex();
        if(fromIndex != toIndex) {
            this.moveGroupedColumn(toIndex, fromIndex);
        }

    }

    /**
     * Builds a new chain with one wrapper from each registered wrapper factory except the group
     * wrapper factory, ordered by ascending priority and then by class name. The comparator treats
     * two wrappers of the same class and priority as equal, so the TreeSet keeps only one of them.
     * Each wrapper's renderer is set to the next wrapper, and the last one is left open for
     * RendererWrapperChain to fill at draw time.
     */
    private RendererWrapperChain buildRendererChain(int level) {
        TreeSet wrappers = new TreeSet(new Comparator() {
            public int compare(Object first, Object second) {
                TableCellRendererWrapper firstWrapper = (TableCellRendererWrapper)first;
                TableCellRendererWrapper secondWrapper = (TableCellRendererWrapper)second;
                int difference = firstWrapper.getPriority() - secondWrapper.getPriority();
                return difference == 0?firstWrapper.getClass().getName().compareTo(secondWrapper.getClass().getName()):difference;
            }
        });

        for(int index = 0; index < super.factories.size(); ++index) {
            TableCellRendererWrapperFactory wrapperFactory = (TableCellRendererWrapperFactory)super.factories.get(index);
            if(!(wrapperFactory instanceof GroupTableHeader.DefaultWrapperFactory)) {
                wrappers.add(wrapperFactory.createRendererWrapper());
            }
        }

        TableCellRendererWrapper previous = null;
        ArrayList ordered = new ArrayList(wrappers);

        for(int index = 0; index < ordered.size(); ++index) {
            TableCellRendererWrapper wrapper = (TableCellRendererWrapper)ordered.get(index);
            if(previous == null) {
                previous = wrapper;
            } else {
                previous.setRenderer(wrapper);
                previous = wrapper;
            }
        }

        RendererWrapperChain chain = new RendererWrapperChain(ordered);
        return chain;
    }

    /**
     * Subclasses may return another model type; the constructor installs whatever this returns.
     */
    protected GroupTableColumnModel createDefaultGroupColumnModel() {
        return new DefaultGroupTableColumnModel();
    }

    /**
     * Every level gets a new renderer from the current factory.
     */
    protected TableCellRenderer createDefaultGroupRenderer(int level) {
        return this.factory.createRenderer();
    }

    /**
     * Mirrors a column-model move inside the moved column's group. The moved column takes the
     * position of the displaced column when both are in the same group, or else the position of
     * the direct child subgroup that holds the displaced column. Nothing happens when either
     * column is ungrouped or when the displaced column lies outside the moved column's group.
     */
    private void moveGroupedColumn(int movedIndex, int displacedIndex) {
        TableColumn moved = this.columnModel.getColumn(movedIndex);
        TableColumn displaced = this.columnModel.getColumn(displacedIndex);
        GroupTableColumn movedGroup = this.getGroupColumn(moved);
        GroupTableColumn displacedGroup = this.getGroupColumn(displaced);
        if(movedGroup != null && displacedGroup != null) {
            int fromPosition = movedGroup.indexOfColumn(moved);
            int toPosition;
            if(movedGroup != displacedGroup) {
                GroupTableColumn child;
                GroupTableColumn parent;
                // Walks up from the displaced column's group to the ancestor whose parent is the
                // moved column's group; child ends as null if no such ancestor exists.
                for(child = displacedGroup; child != null; child = parent) {
                    parent = child.getParent();
                    if(parent == movedGroup) {
                        break;
                    }
                }

                if(child == null) {
                    return;
                }

                toPosition = movedGroup.indexOfColumn(child);
            } else {
                toPosition = movedGroup.indexOfColumn(displaced);
            }

            movedGroup.moveColumn(fromPosition, toPosition);
        }
    }

    public boolean getAllowGroupColumnReordering() {
        return this.allowGroupColumnReordering;
    }

    public boolean getAllowGroupReordering() {
        return this.allowGroupReordering;
    }

    /**
     * Counts the leaves of group's top-level ancestor that have a view index, meaning they are
     * currently shown by the table; a null group counts as one column.
     */
    private int countVisibleTrueColumns(GroupTableColumn group) {
        if(group == null) {
            return 1;
        } else {
            while(group.getParent() != this.groupTableColumnModel.getRootGroupColumn()) {
                group = group.getParent();
            }

            int count = 0;
            Enumeration columns = group.getTrueTableColumns();

            while(columns.hasMoreElements()) {
                TableColumn column = (TableColumn)columns.nextElement();
                if(this.table.convertColumnIndexToView(column.getModelIndex()) >= 0) {
                    ++count;
                }
            }

            return count;
        }
    }

    public TableCellRenderer getDefaultGroupRenderer(int level) {
        return this.defaultGroupRenderers.getGroupRenderer(level);
    }

    public TableCellRendererFactory getFactory() {
        return this.factory;
    }

    /**
     * Innermost group holding column, or null when the column is ungrouped; isGroupedColumn relies
     * on that null.
     */
    public GroupTableColumn getGroupColumn(TableColumn column) {
        return this.groupTableColumnModel.getGroupColumn(column);
    }

    public GroupTableColumnModel getGroupColumnModel() {
        return this.groupTableColumnModel;
    }

    /**
     * Serialises the tree below the root. For example, a group Sales holding model columns 0 and
     * 1, followed by a group Misc holding 3, gives [5:Sales]:[0,1],[4:Misc]:[3].
     */
    public String getGroupColumnState() {
        GroupTableColumn root = this.groupTableColumnModel.getRootGroupColumn();
        StringBuffer buffer = new StringBuffer();
        this.appendGroupState(root, buffer);
        return buffer.toString();
    }

    /**
     * Reads a component's level from its slot in the shared header pane, where group rows fill the
     * slots from 0 down and the leaf comes last. Returns -1 when the component is not in that
     * pane.
     */
    public int getGroupLevel(Component component) {
        if(component == null) {
            throw new NullPointerException("component cannot be null");
        } else {
            Container parent = component.getParent();
            if(parent instanceof GroupTableHeader.GroupHeaderPane) {
                GroupTableHeader.GroupHeaderPane pane = (GroupTableHeader.GroupHeaderPane)parent;

                for(int index = 0; index < pane.getComponentCount(); ++index) {
                    if(pane.getComponent(index) == component) {
                        return index;
                    }
                }
            }

            return -1;
        }
    }

    // Parses the format written by appendGroupState: "[nameLength:name]:[children]" with model indexes separated by commas.
    private int parseGroupState(String state, int position, GroupTableColumn parent) {
        // Reads from position onward, adding each group it meets under parent, and returns the
        // position just after what it consumed. Because every name carries a length prefix, a name
        // may itself contain brackets, colons or commas.
        int length = state.length();

        try {
            while(true) {
                if(position >= length) {
                    return position;
                }

                char current = state.charAt(position);
                // 91 is '[' and starts a group; further down, 93 is ']', 58 is ':' and 44 is ','.
                if(current == 91) {
                    int colon = state.indexOf(58, position);
                    String lengthText = state.substring(position + 1, colon);
                    int nameLength = NumberUtils.parseStringToInt(lengthText);
                    // A length that parses to -1 is reported as a format error at the current
                    // position.
                    if(nameLength == -1) {
                        throw new RuntimeException(state + ".You have an error in your group state at position " + position + ".");
                    }

                    // For [5:Sales]:[0,1] the colon is at 2, the name is the five characters after
                    // it, and position then lands on the bracket that closes the name.
                    String name = state.substring(colon + 1, colon + nameLength + 1);
                    GroupTableColumn group = new GroupTableColumn(name);
                    parent.addColumn(group);
                    position = colon + nameLength + 1;
                    // Steps over the three characters ]:[ that separate the name from the child
                    // list.
                    state.charAt(position++);
                    state.charAt(position++);
                    state.charAt(position++);

                    // Inside the child list, a nested group recurses, ']' ends this group, and
                    // anything else up to the next ',' or ']' is a model index.
                    while(position < length) {
                        char next = state.charAt(position);
                        if(next == 91) {
                            position = this.parseGroupState(state, position, group);
                        } else {
                            if(next == 93) {
                                ++position;
                                return position;
                            }

                            if(next != 44) {
                                int comma = state.indexOf(44, position);
                                boolean lastInGroup = true;
                                int closing = state.indexOf(93, position);
                                // A comma found only after the closing bracket belongs to an outer
                                // list, so this index is the last in the group and position stops
                                // on the ']' to close the group on the next pass.
                                if(comma != -1 && comma < closing) {
                                    lastInGroup = false;
                                }

                                if(comma == -1) {
                                    comma = closing;
                                }

                                int end = Math.min(comma, closing);
                                String indexText = state.substring(position, end);
                                int modelIndex = NumberUtils.parseStringToInt(indexText);
                                if(modelIndex == -1) {
                                    throw new RuntimeException(state + ".You have an error in your group state at position " + position + ".");
                                }

                                // A hidden column has no view index; for an AdvancedJTable the
                                // assistant is asked for it by model index, and otherwise the
                                // index is dropped.
                                int viewIndex = this.table.convertColumnIndexToView(modelIndex);
                                TableColumn column = null;
                                if(viewIndex == -1) {
                                    if(this.table instanceof AdvancedJTable) {
                                        column = ((AdvancedJTable)this.table).getTableAssistant().getColumn(modelIndex);
                                    }
                                } else {
                                    column = this.table.getColumnModel().getColumn(viewIndex);
                                }

                                if(column != null) {
                                    group.addColumn(column);
                                }

                                if(lastInGroup) {
                                    position = end;
                                } else {
                                    position = end + 1;
                                }
                            } else {
                                ++position;
                            }
                        }
                    }
                } else {
                    // Between groups only ']' and ',' may appear, and any other character is a
                    // format error.
                    if(current == 93) {
                        ++position;
                        continue;
                    }

                    if(current != 44) {
                        throw new RuntimeException(state + ".You have an error in your group state at position " + position + ".");
                    }

                    ++position;
                }
            }
        } catch (Exception e) {
            // Any failure, including index errors from a truncated string, is rethrown as the same
            // format error with the position reached.
            throw new RuntimeException(state + ".You have an error in your group state at position " + position + ".");
        }
    }

    /**
     * Writes group's children in order, comma-separated: leaves as their model index and groups as
     * [length:name]:[children]. A null header value is written as an empty name.
     */
    private void appendGroupState(GroupTableColumn group, StringBuffer buffer) {
        int childCount = this.groupTableColumnModel.getChildColumnCount(group);

        for(int index = 0; index < childCount; ++index) {
            TableColumn child = this.groupTableColumnModel.getChildColumn(group, index);
            if(!(child instanceof GroupTableColumn)) {
                if(index != 0) {
                    buffer.append(",");
                }

                int modelIndex = child.getModelIndex();
                buffer.append(modelIndex);
            } else {
                GroupTableColumn childGroup = (GroupTableColumn)child;
                if(index != 0) {
                    buffer.append(",");
                }

                Object headerValue = childGroup.getHeaderValue();
                String name = headerValue == null?"":headerValue.toString();
                buffer.append("[" + name.length() + ":" + name + "]:");
                buffer.append("[");
                this.appendGroupState(childGroup, buffer);
                buffer.append("]");
            }
        }

    }

    /**
     * Recursively collects the groups from column up to, but not including, the root, with the
     * top-level group first. depth counts the frames, the array is sized at the top, and each
     * frame fills its own slot on the way back. For C inside B inside top-level A, the result is
     * A, B, C; passing the root itself yields a one-element array.
     */
    protected GroupTableColumn[] getPathToRoot(GroupTableColumn column, int depth) {
        ++depth;

        GroupTableColumn[] path;
        if(column == this.groupTableColumnModel.getRootGroupColumn()) {
            path = new GroupTableColumn[depth];
        } else if(column.getParent() == this.groupTableColumnModel.getRootGroupColumn()) {
            path = new GroupTableColumn[depth];
        } else {
            path = this.getPathToRoot(column.getParent(), depth);
        }

        path[path.length - depth] = column;
        return path;
    }

    /**
     * Returns null for an ungrouped column, which callers read as having no group rows.
     */
    public GroupTableColumn[] getPathToRoot(TableColumn column) {
        GroupTableColumn group = this.getGroupColumn(column);
        return group == null?null:this.getPathToRoot(group, 0);
    }

    /**
     * Height of one stacked row, used both by layout and by preferred size; subclasses can
     * override it, and the default is the component's preferred height.
     */
    protected int getPreferredHeight(Component component, TableColumn column, int level, int columnIndex) {
        return component.getPreferredSize().height;
    }

    /**
     * Vetoed while the pointer is over an inner group edge; see handleEvent.
     */
    public boolean getResizingAllowed() {
        return this.groupResizeAllowed?super.getResizingAllowed():this.groupResizeAllowed;
    }

    /**
     * Finds the header row under point by adding up the stored group heights from the top. With
     * heights 20 and 18, y 25 falls in the second group, and y 40, below both, returns the leaf
     * column. Groups record their heights during pane layout, so the answer follows the last
     * layout.
     */
    public TableColumn groupColumnAtPoint(Point point) {
        int columnIndex = this.columnAtPoint(point);
        if(columnIndex < 0) {
            return null;
        } else {
            TableColumn column = this.columnModel.getColumn(columnIndex);
            GroupTableColumn[] path = this.getPathToRoot(column);
            if(path == null) {
                return column;
            } else {
                int bottom = 0;

                for(int index = 0; index < path.length; ++index) {
                    GroupTableColumn group = path[index];
                    bottom += group.getHeight();
                    if(point.y < bottom) {
                        return group;
                    }
                }

                return column;
            }
        }
    }

    public void groupColumnsChanged(GroupTableColumnModelEvent event) {
    }

    /**
     * New groups need the column margin and a relayout.
     */
    public void groupColumnsInserted(GroupTableColumnModelEvent event) {
        this.applyColumnMargin(event.getGroupColumn());
        this.resizeAndRepaint();
    }

    /**
     * On non-legacy platforms, copies the column model's margin to the group of each leaf under
     * group and to every ancestor of that group.
     */
    private void applyColumnMargin(GroupTableColumn group) {
        if(nonLegacyPlatform) {
            Enumeration columns = group.getTrueTableColumns();

            while(columns.hasMoreElements()) {
                TableColumn column = (TableColumn)columns.nextElement();
                GroupTableColumn columnGroup = this.getGroupColumn(column);
                if(columnGroup != null) {
                    columnGroup.setColumnMargin(this.getColumnModel().getColumnMargin());

                    while(columnGroup.getParent() != null) {
                        columnGroup = columnGroup.getParent();
                        columnGroup.setColumnMargin(this.getColumnModel().getColumnMargin());
                    }
                }
            }
        }
    }

    /**
     * Leaves removed from the tree, either directly or inside a removed group, get their group
     * wrapper stripped from their renderer.
     */
    public void groupColumnsRemoved(GroupTableColumnModelEvent event) {
        TableColumn[] children = event.getChildren();
        int index;
        if(children != null) {
            for(index = 0; index < children.length; ++index) {
                TableColumn child = children[index];
                this.restoreHeaderRenderers(child);
            }
        }

        this.resizeAndRepaint();
    }

    private void restoreHeaderRenderers(TableColumn column) {
        if(column instanceof GroupTableColumn) {
            Enumeration columns = ((GroupTableColumn)column).getTrueTableColumns();

            while(columns.hasMoreElements()) {
                TableColumn trueColumn = (TableColumn)columns.nextElement();
                this.unwrapHeaderRenderer(trueColumn);
            }
        } else {
            this.unwrapHeaderRenderer(column);
        }

    }

    /**
     * Row index under point: a group reports its level minus one and a grouped leaf the number of
     * groups above it. An ungrouped leaf and a point outside any column both give -1.
     */
    public int groupLevelAtPoint(Point point) {
        TableColumn column = this.groupColumnAtPoint(point);
        if(column == null) {
            return -1;
        } else if(column instanceof GroupTableColumn) {
            return ((GroupTableColumn)column).getLevel() - 1;
        } else {
            GroupTableColumn[] path = this.getPathToRoot(column);
            return path == null?-1:path.length;
        }
    }

    public void groupStructureChanged(GroupTableColumnModelEvent event) {
    }

    /**
     * Updates the resize state from each header mouse event and always returns false. Over a group
     * row, a press away from the resize cursor disarms the next column resize. A move checks
     * whether the column edge under the pointer is also the outer edge of both groups that meet
     * there.
     */
    protected boolean handleEvent(MouseEvent event, Component component) {
        Point point = event.getPoint();
        TableColumn column = this.groupColumnAtPoint(point);
        this.groupResizeAllowed = true;
        // 501, 506 and 505 are MOUSE_PRESSED, MOUSE_DRAGGED and MOUSE_EXITED, and each re-arms
        // column resizing.
        if(event.getID() == 501 || event.getID() == 506 || event.getID() == 505) {
            this.columnResizeArmed = true;
        }

        if(column instanceof GroupTableColumn) {
            if(event.getID() == 501) {
                // Cursor type 11 is E_RESIZE_CURSOR; a press without it disarms resizing, so the
                // resize start that follows is ignored once.
                if(this.getCursor().getType() != 11) {
                    this.columnResizeArmed = false;
                } else {
                    this.columnResizeArmed = true;
                }
            } else if(event.getID() == 503) {
                // a group header may only be resized at the outer edges of the group
                boolean blockResize = false;
                GroupTableColumn group = (GroupTableColumn)column;
                int columnIndex = this.columnAtPoint(point);
                // Probes 3 pixels to the left; if that point is still in the same column, the
                // pointer is not at its left edge, so the right side is probed next.
                point.translate(-3, 0);
                int leftIndex = this.columnAtPoint(point);
                if(leftIndex != -1) {
                    if(leftIndex == columnIndex) {
                        // Adding 6 to the earlier -3 puts the probe 3 pixels to the right of the
                        // pointer.
                        point.translate(6, 0);
                        int rightIndex = this.columnAtPoint(point);
                        // At the right edge, resizing is allowed only if this column ends its
                        // group and the neighbour starts its own group or is not a group row.
                        if(rightIndex != -1 && rightIndex != columnIndex) {
                            boolean trailing = this.isTrailingColumn(columnIndex, group);
                            boolean neighbourLeading = true;
                            TableColumn neighbour = this.groupColumnAtPoint(point);
                            if(neighbour instanceof GroupTableColumn) {
                                neighbourLeading = this.isLeadingColumn(rightIndex, (GroupTableColumn)neighbour);
                            }

                            blockResize = !(trailing && neighbourLeading);
                        }
                    } else {
                        // At the left edge the check is mirrored: this column must start its group
                        // and the neighbour must end its own.
                        boolean leading = this.isLeadingColumn(columnIndex, group);
                        boolean neighbourTrailing = true;
                        TableColumn neighbour = this.groupColumnAtPoint(point);
                        if(neighbour instanceof GroupTableColumn) {
                            neighbourTrailing = this.isTrailingColumn(leftIndex, (GroupTableColumn)neighbour);
                        }

                        blockResize = !(neighbourTrailing && leading);
                    }
                }

                // If the resize cursor is already showing on a blocked edge, a synthetic mouse
                // move is posted to this header.
                if(blockResize && this.getCursor().getType() == 11) {
                    this.dispatchDragEvent(event);
                }

                this.groupResizeAllowed = !blockResize;
                return false;
            }
        }

        return false;
    }

    /**
     * Dropping the cached chains makes them rebuild from the current wrapper factory list on their
     * next use.
     */
    protected void initFactories() {
        super.initFactories();
        this.rendererCaches.init();
    }

    boolean isLeadingColumn(int columnIndex, GroupTableColumn group) {
        TableColumn column = this.columnModel.getColumn(columnIndex);
        return this.isLeadingColumnOf(column, group);
    }

    /**
     * Follows the first child down through nested groups to the first leaf and compares that leaf
     * with column.
     */
    boolean isLeadingColumnOf(TableColumn column, GroupTableColumn group) {
        GroupTableColumn current = group;
        TableColumn first = null;

        boolean leading;
        do {
            first = current.getTableColumnAt(0);
            if(!(first instanceof GroupTableColumn)) {
                leading = first == column;
                return leading;
            }

            current = (GroupTableColumn)first;
        } while(true);
    }

    boolean isTrailingColumn(int columnIndex, GroupTableColumn group) {
        TableColumn column = this.columnModel.getColumn(columnIndex);
        return this.isTrailingColumnOf(column, group);
    }

    /**
     * Follows the last child down to the last leaf; an empty group met on the way counts as
     * trailing for any column.
     */
    boolean isTrailingColumnOf(TableColumn column, GroupTableColumn group) {
        GroupTableColumn current = group;
        TableColumn last = null;

        boolean trailing;
        do {
            int count = current.getTableColumnCount();
            if(count == 0) {
                trailing = true;
                return trailing;
            }

            last = current.getTableColumnAt(count - 1);
            if(!(last instanceof GroupTableColumn)) {
                trailing = last == column;
                return trailing;
            }

            current = (GroupTableColumn)last;
        } while(true);
    }

    private boolean isGroupedColumnAt(int columnIndex) {
        return this.isGroupedColumn(this.columnModel.getColumn(columnIndex));
    }

    private boolean isGroupedColumn(TableColumn column) {
        return this.getGroupColumn(column) != null;
    }

    /**
     * With group reordering off, a column the superclass allows is still refused when it belongs
     * to a group.
     */
    public boolean isReorderingAllowed(int columnIndex) {
        boolean allowed = super.isReorderingAllowed(columnIndex);
        return this.allowGroupReordering?allowed:(allowed?!this.isGroupedColumnAt(columnIndex):false);
    }

    /**
     * A drag starting on a group row never reorders; a point on a leaf row or outside every column
     * is allowed.
     */
    public boolean isReorderingAllowed(Point point) {
        TableColumn column = this.groupColumnAtPoint(point);
        boolean allowed;
        if(column != null && column instanceof GroupTableColumn) {
            allowed = false;
        } else {
            allowed = true;
        }

        return allowed;
    }

    /**
     * Hook for subclasses; group is null for the leaf row, and the default passes the rest
     * straight to the renderer.
     */
    protected Component prepareHeaderRendererComponent(TableCellRenderer renderer, Object value, GroupTableColumn group, boolean isSelected, boolean hasFocus, int row, int column) {
        return renderer.getTableCellRendererComponent(this.table, value, isSelected, hasFocus, row, column);
    }

    protected Component prepareRenderer(TableCellRenderer renderer, Object value, GroupTableColumn group, int row, int column) {
        return this.prepareHeaderRendererComponent(renderer, value, group, false, false, row, column);
    }

    public void removeGroupColumn(GroupTableColumn column) {
        this.groupTableColumnModel.removeColumnFromParent(column);
    }

    /**
     * For an ungrouped column, removes one GroupHeaderRendererWrapper from its header renderer. If
     * the wrapper is the renderer itself, the wrapped renderer is reinstalled; otherwise the
     * wrapper chain is walked and the first group wrapper found inside it is bypassed. Grouped
     * columns are left alone.
     */
    private void unwrapHeaderRenderer(TableColumn column) {
        if(!this.isGroupedColumn(column)) {
            TableCellRenderer renderer = column.getHeaderRenderer();
            if(renderer instanceof GroupTableHeader.GroupHeaderRendererWrapper) {
                column.setHeaderRenderer(((GroupTableHeader.GroupHeaderRendererWrapper)renderer).getRenderer());
                return;
            }

            while(renderer instanceof TableCellRendererWrapper) {
                TableCellRendererWrapper wrapper = (TableCellRendererWrapper)renderer;
                if(wrapper.getRenderer() instanceof GroupTableHeader.GroupHeaderRendererWrapper) {
                    wrapper.setRenderer(((TableCellRendererWrapper)wrapper.getRenderer()).getRenderer());
                    break;
                }

                renderer = wrapper.getRenderer();
            }
        }

    }

    /**
     * Brings the whole tree into the table's current column order.
     */
    void reorderRootGroup() {
        this.reorderChildrenByView(this.groupTableColumnModel.getRootGroupColumn());
    }

    /**
     * Orders group's children by the view index of each child's first leaf, sorting deeper groups
     * first; empty subgroups get -1. The check starts below any real index (-10), so a leading -1
     * still counts as ordered, but any repeat or decrease triggers a rebuild. For example, view
     * indexes 4 then 1 fail at the second child, and the group is cleared and refilled in the
     * order getSortedOrder gives, skipping negative entries.
     */
    void reorderChildrenByView(GroupTableColumn group) {
        int childCount = group.getTableColumnCount();
        int index;
        if(childCount > 0) {
            TableColumn[] firstColumns = new TableColumn[childCount];

            for(index = 0; index < childCount; ++index) {
                TableColumn child = group.getTableColumnAt(index);
                if(child instanceof GroupTableColumn) {
                    GroupTableColumn childGroup = (GroupTableColumn)child;
                    this.reorderChildrenByView(childGroup);
                    if(childGroup.getTrueTableColumnsArray().size() > 0) {
                        child = (TableColumn)childGroup.getTrueTableColumnsArray().get(0);
                    } else {
                        child = null;
                    }
                }

                firstColumns[index] = child;
            }

            int[] viewIndexes = new int[firstColumns.length];

            for(int position = 0; position < firstColumns.length; ++position) {
                TableColumn column = firstColumns[position];
                viewIndexes[position] = column == null?-1:this.table.convertColumnIndexToView(column.getModelIndex());
            }

            int previous = -10;
            boolean inOrder = true;

            for(int position = 0; position < viewIndexes.length; ++position) {
                if(viewIndexes[position] <= previous) {
                    inOrder = false;
                    break;
                }

                previous = viewIndexes[position];
            }

            if(!inOrder) {
                int[] order = IndexList.fromArray(viewIndexes).getSortedOrder();
                ArrayList reordered = new ArrayList();

                for(int position = 0; position < order.length; ++position) {
                    if(order[position] >= 0) {
                        reordered.add(group.getTableColumnAt(order[position]));
                    }
                }

                group.clear();

                for(index = 0; index < reordered.size(); ++index) {
                    group.addColumn((TableColumn)reordered.get(index));
                }
            }

        }
    }

    public void setAllowGroupColumnReordering(boolean allowGroupColumnReordering) {
        this.allowGroupColumnReordering = allowGroupColumnReordering;
    }

    public void setAllowGroupReordering(boolean allowGroupReordering) {
        this.allowGroupReordering = allowGroupReordering;
    }

    /**
     * A different column model invalidates the shared pane's children, the per-level group
     * renderers and the wrapper chains. The null checks let this run before the constructor has
     * assigned those fields.
     */
    public void setColumnModel(TableColumnModel model) {
        if(model != this.columnModel && this.wrapperPane != null) {
            if(this.wrapperPane != null) {
                GroupTableHeader.resetPane(this.wrapperPane);
            }

            if(this.defaultGroupRenderers != null) {
                this.defaultGroupRenderers.clearGroupRenderers();
            }

            if(this.rendererCaches != null) {
                this.rendererCaches.init();
            }
        }

        super.setColumnModel(model);
    }

    public void setDefaultGroupRenderer(TableCellRenderer renderer, int level) {
        this.defaultGroupRenderers.setGroupRenderer(renderer, level);
    }

    /**
     * A null factory restores the built-in one. Cached group renderers are dropped so the next
     * request builds them from the new factory, and a groupFactory property change is fired.
     */
    public void setFactory(TableCellRendererFactory factory) {
        TableCellRendererFactory oldFactory = this.factory;
        if(factory != oldFactory) {
            if(factory == null) {
                factory = this.defaultFactory;
            }

            if(this.defaultGroupRenderers != null) {
                this.defaultGroupRenderers.clearGroupRenderers();
            }

            this.factory = factory;
            this.firePropertyChange("groupFactory", oldFactory, factory);
        }
    }

    /**
     * Moves this header's listener from the old model to the new one, strips group wrappers from
     * the old tree's leaves, applies margins to the new tree, then fires groupColumnModel and
     * relays out.
     */
    public void setGroupColumnModel(GroupTableColumnModel groupTableColumnModel) {
        if(groupTableColumnModel == null) {
            throw new IllegalArgumentException("groupModel cannot be null");
        }

        GroupTableColumnModel oldModel = this.groupTableColumnModel;
        if(oldModel != groupTableColumnModel) {
            if(oldModel != null) {
                oldModel.removeGroupColumnModelListener(this);
            }

            groupTableColumnModel.addGroupColumnModelListener(this);
            this.groupTableColumnModel = groupTableColumnModel;
            GroupTableColumn root;
            int count;
            // Every direct child of the root is cast to GroupTableColumn, so each top-level entry
            // must be a group.
            if(oldModel != null) {
                root = oldModel.getRootGroupColumn();
                count = root.getTableColumnCount();

                while(count-- > 0) {
                    TableColumn child = root.getTableColumnAt(count);
                    this.restoreHeaderRenderers((GroupTableColumn)child);
                }
            }

            root = groupTableColumnModel.getRootGroupColumn();
            count = root.getTableColumnCount();

            while(count-- > 0) {
                GroupTableColumn child = (GroupTableColumn)root.getTableColumnAt(count);
                this.applyColumnMargin(child);
            }

            this.firePropertyChange("groupColumnModel", oldModel, groupTableColumnModel);
            this.resizeAndRepaint();
        }
    }

    /**
     * Applies the parsed state twice; the second pass parses the same string again against the
     * table as the first pass left it.
     */
    public void setGroupColumnState(String state) {
        this.applyGroupState(state);
        this.applyGroupState(state);
    }

    /**
     * Parses the whole string into a new root, calling parseGroupState until the string is used
     * up, then installs it as a new DefaultGroupTableColumnModel and orders the tree by the view.
     * For an AdvancedJTable, it reads the assistant's invisible column list before the switch,
     * then deselects each listed entry and reapplies the assistant's own table state.
     */
    private void applyGroupState(String state) {
        GroupTableColumn root = new GroupTableColumn(null);

        int index;
        for(index = 0; index < state.length(); index = this.parseGroupState(state, index, root)) {
            ;
        }

        TableAssistant assistant = null;
        if(this.table instanceof AdvancedJTable) {
            assistant = ((AdvancedJTable)this.table).getTableAssistant();
        }

        IndexList invisibleColumns = null;
        if(assistant != null) {
            invisibleColumns = assistant.selectInvisibleColumns();
        }

        this.setGroupColumnModel(new DefaultGroupTableColumnModel(root));
        this.reorderRootGroup();
        if(assistant != null && invisibleColumns != null) {
            for(index = 0; index < invisibleColumns.size(); ++index) {
                assistant.deselect(invisibleColumns.get(index));
            }

            assistant.setTableState(assistant.getTableState());
        }

    }

    /**
     * While disarmed, one non-null request is dropped and re-arms resizing; null always reaches
     * the superclass.
     */
    public void setResizingColumn(TableColumn column) {
        if(column != null && !this.columnResizeArmed) {
            this.columnResizeArmed = true;
        } else {
            super.setResizingColumn(column);
        }
    }

    /**
     * When detached from a table, stops listening for vetoable changes on a
     * VetoableTableColumnModel.
     */
    public void setTable(JTable table) {
        super.setTable(table);
        if(table == null) {
            if(this.columnModel != null && this.columnModel instanceof VetoableTableColumnModel) {
                ((VetoableTableColumnModel)this.columnModel).removeVetoableColumnModelListener(this);
            }
        }

    }

    /**
     * Posts a MOUSE_MOVED event (id 503) to this header, 10 pixels right of the original point;
     * invokeLater runs it after the current event has been handled.
     */
    private void dispatchDragEvent(MouseEvent event) {
        final MouseEvent movedEvent = new MouseEvent(this, 503, System.currentTimeMillis(), 0, event.getX() + 10, event.getY(), 1, false);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                GroupTableHeader.this.dispatchEvent(movedEvent);
            }
        });
    }

    /**
     * Cached group renderers are refreshed and then discarded, so they are recreated under the new
     * look and feel; the cursor is reset to the default.
     */
    public void updateUI() {
        super.updateUI();
        if(this.table != null) {
            this.defaultGroupRenderers.update();
        }

        this.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Renderers that are not UIUpdatable are refreshed by rendering an empty value at row and
     * column -1 and updating that component tree; any failure is printed and ignored.
     */
    private void updateRendererUI(TableCellRenderer renderer) {
        if(renderer != null) {
            try {
                if(renderer instanceof UIUpdatable) {
                    ((UIUpdatable)renderer).updateUI();
                } else {
                    SwingUtilities.updateComponentTreeUI(renderer.getTableCellRendererComponent(this.table, "", false, false, -1, -1));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void updateHeaderUI(TableColumn column, int columnIndex) {
        TableCellRenderer renderer = column.getHeaderRenderer();
        if(renderer != null) {
            SwingUtilities.updateComponentTreeUI(renderer.getTableCellRendererComponent(this.table, column.getHeaderValue(), false, false, -1, columnIndex));
        }

    }

    /**
     * True when the row at level is the leaf row of the column. Level -1, a header that is not a
     * GroupTableHeader and an ungrouped column all count as normal; otherwise level must equal the
     * number of groups above the column, for example 2 for a column nested two groups deep.
     */
    public static boolean isNormalColumn(JTable table, int level, int columnIndex) {
        if(level != -1 && table.getTableHeader() instanceof GroupTableHeader) {
            GroupTableHeader header = (GroupTableHeader)table.getTableHeader();
            GroupTableColumn[] path = header.getPathToRoot(table.getColumnModel().getColumn(columnIndex));
            return path == null?true:level == path.length;
        } else {
            return true;
        }
    }

    static boolean isDragFixEnabled() {
        return dragFixEnabled;
    }

    /**
     * Static bridges the inner classes use to reach the header's private state and methods.
     */
    static GroupTableHeader.GroupHeaderPane getWrapperPane(GroupTableHeader header) {
        return header.wrapperPane;
    }

    static GroupTableHeader.GroupRendererCache getRendererCaches(GroupTableHeader header) {
        return header.rendererCaches;
    }

    static RendererWrapperChain buildGroupRendererChain(GroupTableHeader header, int level) {
        return header.buildRendererChain(level);
    }

    static void updateRendererTree(GroupTableHeader header, TableCellRenderer renderer) {
        header.updateRendererUI(renderer);
    }

    static void resetPane(GroupTableHeader.GroupHeaderPane pane) {
        pane.clean();
    }

    static {
        // Both platform flags are read once, when the class loads.
        nonLegacyPlatform = !PlatformFlags.isLegacyPlatform();
        dragFixEnabled = PlatformFlags.hasDragFix();
    }

    /**
     * Each call yields a new GroupHeaderRendererWrapper that holds no renderer yet.
     */
    private class DefaultWrapperFactory implements TableCellRendererWrapperFactory {
        private DefaultWrapperFactory() {
        }

        public TableCellRendererWrapper createRendererWrapper() {
            return GroupTableHeader.this.new GroupHeaderRendererWrapper((TableCellRenderer)null);
        }
    }

    /**
     * Presents a list of already linked wrappers as a single renderer around wrappedRenderer.
     */
    private class RendererWrapperChain implements TableCellRendererWrapper {
        TableCellRenderer wrappedRenderer;
        List wrappers;

        protected RendererWrapperChain(List wrappers) {
            this.wrappers = wrappers;
        }

        public TableCellRenderer getRenderer() {
            return this.wrappedRenderer;
        }

        public void setRenderer(TableCellRenderer renderer) {
            this.wrappedRenderer = renderer;
        }

        /**
         * On each call, the last wrapper is pointed at the current wrappedRenderer, because one
         * cached chain per level serves every group at that level with different renderers. With
         * no wrappers, the wrapped renderer draws directly.
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            TableCellRenderer renderer = this.wrappedRenderer;
            if(this.wrappers.size() > 0) {
                TableCellRendererWrapper first = (TableCellRendererWrapper)this.wrappers.get(0);
                ((TableCellRendererWrapper)this.wrappers.get(this.wrappers.size() - 1)).setRenderer(renderer);
                renderer = first;
            }

            return renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }

        public int getPriority() {
            return -20;
        }
    }

    /**
     * Array indexed by level and grown on demand; a null slot means that level is built on its
     * next request.
     */
    private class DefaultGroupRendererCache {
        TableCellRenderer[] groupRenderers;

        DefaultGroupRendererCache() {
            this.groupRenderers = new TableCellRenderer[0];
        }

        /**
         * Asking for level 3 with an empty array creates renderers for levels 0 to 3, and a slot
         * emptied by clearGroupRenderers is recreated here.
         */
        TableCellRenderer getGroupRenderer(int level) {
            if(level >= this.groupRenderers.length) {
                TableCellRenderer[] grown = new TableCellRenderer[level + 1];
                System.arraycopy(this.groupRenderers, 0, grown, 0, this.groupRenderers.length);

                for(int index = this.groupRenderers.length; index <= level; ++index) {
                    grown[index] = GroupTableHeader.this.createDefaultGroupRenderer(index);
                }

                this.groupRenderers = grown;
            }

            TableCellRenderer renderer = this.groupRenderers[level];
            if(renderer == null) {
                renderer = GroupTableHeader.this.createDefaultGroupRenderer(level);
                this.groupRenderers[level] = renderer;
            }

            return renderer;
        }

        /**
         * Growing fills the levels below with defaults and leaves the requested slot to renderer,
         * which may be null so that it is recreated on the next request.
         */
        void setGroupRenderer(TableCellRenderer renderer, int level) {
            if(level >= this.groupRenderers.length) {
                TableCellRenderer[] grown = new TableCellRenderer[level + 1];
                System.arraycopy(this.groupRenderers, 0, grown, 0, this.groupRenderers.length);

                for(int index = this.groupRenderers.length; index < level; ++index) {
                    grown[index] = GroupTableHeader.this.createDefaultGroupRenderer(index);
                }

                this.groupRenderers = grown;
            }

            this.groupRenderers[level] = renderer;
        }

        /**
         * Refreshes the UI of each cached renderer, then empties every slot so later requests
         * build new ones.
         */
        void update() {
            int index = 0;

            for(int length = this.groupRenderers.length; index < length; ++index) {
                TableCellRenderer renderer = this.groupRenderers[index];
                GroupTableHeader.updateRendererTree(GroupTableHeader.this, renderer);
            }

            this.clearGroupRenderers();
        }

        void clearGroupRenderers() {
            if(this.groupRenderers != null) {
                int index = 0;

                for(int length = this.groupRenderers.length; index < length; ++index) {
                    this.groupRenderers[index] = null;
                }
            }

        }
    }

    /**
     * Level-indexed wrapper chains built by buildRendererChain, grown and refilled like
     * DefaultGroupRendererCache.
     */
    private class GroupRendererCache {
        RendererWrapperChain[] rendererArray;

        GroupRendererCache() {
            this.rendererArray = new RendererWrapperChain[0];
        }

        RendererWrapperChain getRendererChain(int level) {
            if(level >= this.rendererArray.length) {
                RendererWrapperChain[] grown = new RendererWrapperChain[level + 1];
                System.arraycopy(this.rendererArray, 0, grown, 0, this.rendererArray.length);

                for(int index = this.rendererArray.length; index <= level; ++index) {
                    grown[index] = GroupTableHeader.buildGroupRendererChain(GroupTableHeader.this, index);
                }

                this.rendererArray = grown;
            }

            RendererWrapperChain chain = this.rendererArray[level];
            if(chain == null) {
                chain = GroupTableHeader.buildGroupRendererChain(GroupTableHeader.this, level);
                this.rendererArray[level] = chain;
            }

            return chain;
        }

        /**
         * Unlinks every wrapper from its successor and from the group renderer, empties each chain
         * and nulls its slot, so each level is rebuilt on next use; the array keeps its length.
         */
        void init() {
            if(this.rendererArray != null) {
                for(int index = 0; index < this.rendererArray.length; ++index) {
                    RendererWrapperChain chain = this.rendererArray[index];
                    if(chain != null) {
                        if(chain.wrappers != null) {
                            for(int position = 0; position < chain.wrappers.size(); ++position) {
                                TableCellRendererWrapper wrapper = (TableCellRendererWrapper)chain.wrappers.get(position);
                                wrapper.setRenderer((TableCellRenderer)null);
                            }

                            chain.wrappers.clear();
                        }

                        chain.setRenderer((TableCellRenderer)null);
                    }

                    this.rendererArray[index] = null;
                }
            }

        }
    }

    /**
     * The single component returned for every header cell. It holds one child per drawn group
     * level, top to bottom, and, unless a group hides its children, the leaf header component
     * last.
     */
    private class GroupHeaderPane extends WrapperCellRendererPane {
        GroupTableColumn[] pathColumns;
        TableColumn lastColumn;
        int column;
        Component comp;

        protected GroupHeaderPane() {
        }

        /**
         * When the platform flag is set, the clip is one pixel wider before the children are
         * painted.
         */
        public void paint(Graphics graphics) {
            if(GroupTableHeader.isDragFixEnabled()) {
                boolean noDraggedColumn = GroupTableHeader.this.getDraggedColumn() == null;
                // the clip is widened whether or not a column is being dragged
                if(true) {
                    Rectangle clip = graphics.getClipBounds();
                    ++clip.width;
                    graphics.setClip(clip);
                }
            }

            super.paint(graphics);
        }

        /**
         * Forwards the tooltip query to the child under the pointer, with the event retargeted
         * into the child's own coordinates; children of other types give no tooltip.
         */
        public String getToolTipText(MouseEvent event) {
            String text = null;
            boolean useLeafComponent = false;
            Component component = this.getComponentAt(event.getPoint());
            if(component == null) {
                return null;
            } else {
                int x = event.getX() - component.getX();
                int y = event.getY() - component.getY();
                if(useLeafComponent) {
                    int groupLevel = GroupTableHeader.this.getGroupLevel(component);
                    int count = this.getComponentCount();
                    if(groupLevel < count - 1) {
                        component = this.getComponent(count - 1);
                        y = 0;
                        x = event.getX() - component.getX();
                    }
                }

                if(component != null) {
                    if(component instanceof JComponent) {
                        JComponent jComponent = (JComponent)component;
                        text = jComponent.getToolTipText(SwingReflectionUtil.retargetMouseEvent(event, jComponent, x, y));
                    } else if(component instanceof WrapperCellRendererPane) {
                        WrapperCellRendererPane pane = (WrapperCellRendererPane)component;
                        text = pane.getToolTipText(SwingReflectionUtil.retargetMouseEvent(event, pane, x, y));
                    }
                }

                return text;
            }
        }

        /**
         * Lays the children out as stacked rows; a bound of zero width and zero height collapses
         * every child to that bound.
         */
        public void setBounds(int x, int y, int width, int height) {
            super.setBounds(x, y, width, height);
            int count = this.getComponentCount();
            int index;
            if(width == 0 && height == 0) {
                for(index = 0; index < count; ++index) {
                    Component component = this.getComponent(index);
                    component.setBounds(x, y, width, height);
                }

            } else {
                int top = 0;
                int left = 0;
                index = 0;
                boolean showChildren = true;
                int lastWidth = 0;
                int lastTop = 0;
                if(this.pathColumns != null) {
                    for(index = 0; index < this.pathColumns.length && index < count; ++index) {
                        GroupTableColumn group = this.pathColumns[index];
                        // left is minus the sum, at each level from this group down, of getWidth
                        // for the position of the path's next element in its group. The group's
                        // full-width component therefore starts that far to the left of this cell,
                        // and the cell shows only its own part of the group header.
                        left = -group.getWidth(group.indexOfColumn(index + 1 == this.pathColumns.length?this.lastColumn:this.pathColumns[index + 1]));

                        for(int deeper = index + 1; deeper < this.pathColumns.length; ++deeper) {
                            GroupTableColumn child = this.pathColumns[deeper];
                            left -= child.getWidth(child.indexOfColumn(deeper + 1 == this.pathColumns.length?this.lastColumn:this.pathColumns[deeper + 1]));
                        }

                        int groupWidth = group.getWidth();
                        Component component = this.getComponent(index);
                        // Each group row takes its preferred height, and the group records it so
                        // groupColumnAtPoint can read it back.
                        int preferredHeight = GroupTableHeader.this.getPreferredHeight(component, group, index, this.column);
                        group.setHeight(preferredHeight);
                        component.setBounds(left, top, groupWidth, preferredHeight);
                        lastWidth = groupWidth;
                        lastTop = top;
                        top += preferredHeight;
                        // A group that hides its children ends the rows, and index is left
                        // pointing at that group's own component.
                        if(!group.getShowChildren()) {
                            showChildren = false;
                            break;
                        }
                    }
                }

                // The leaf component takes the remaining height. If a group hid its children, that
                // group's component is stretched instead, from its top to the bottom.
                if(index < count) {
                    Component component = this.getComponent(index);
                    if(showChildren) {
                        component.setBounds(0, top, width, height - top);
                    } else {
                        component.setBounds(left, lastTop, lastWidth, height - lastTop);
                    }
                }

            }
        }

        public Component getMainComponent() {
            return this.comp;
        }

        /**
         * Height is the sum of every row's preferred height; width is the largest preferred width
         * among the leaf and the groups with exactly one child.
         */
        public Dimension getPreferredSize() {
            int width = 0;
            int height = 0;
            int last = this.getComponentCount() - 1;
            int rowHeight = 0;

            for(int index = 0; index < last; ++index) {
                Component component = this.getComponent(index);
                GroupTableColumn group = this.pathColumns[index];
                rowHeight = GroupTableHeader.this.getPreferredHeight(component, group, index, this.column);
                height += rowHeight;
                if(group.getTableColumnCount() == 1) {
                    width = Math.max(width, component.getPreferredSize().width);
                }
            }

            if(last >= 0) {
                try {
                    Component component = this.getComponent(last);
                    width = Math.max(width, component.getPreferredSize().width);
                    rowHeight = GroupTableHeader.this.getPreferredHeight(component, this.lastColumn, last, this.column);
                    height += rowHeight;
                } catch (Exception e) {
                    height += rowHeight;
                }
            }

            return new Dimension(width, height);
        }

        /**
         * Drops every reference to the last rendered column so a new column model starts from an
         * empty pane.
         */
        private void clean() {
            this.pathColumns = null;
            this.lastColumn = null;
            this.comp = null;
            this.removeAll();
        }

        /**
         * Refills the pane for the header cell at columnIndex. There is one component per group on
         * the column's path, each drawn through that level's cached chain with the group's
         * renderer or the level default, stopping after a group that hides its children. Then,
         * only if no group on the path hides its children, the leaf component is added from
         * renderer or the default header renderer. Returns the pane itself.
         */
        public Component renderHeaderChain(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int columnIndex, TableCellRenderer renderer) {
            this.removeAll();
            if(table == null) {
                table = GroupTableHeader.this.getTable();
            }

            if(table == null) {
                // Without a table, the column is looked up in this header's own column model.
                this.lastColumn = GroupTableHeader.this.getColumnModel().getColumn(columnIndex);
            } else {
                this.lastColumn = table.getTableHeader().getColumnModel().getColumn(columnIndex);
            }

            this.pathColumns = GroupTableHeader.this.getPathToRoot(this.lastColumn);
            this.column = columnIndex;
            boolean showChildren = true;
            int level = 0;
            if(this.pathColumns != null) {
                for(int index = 0; index < this.pathColumns.length; ++index) {
                    if(!this.pathColumns[index].getShowChildren()) {
                        showChildren = false;
                        break;
                    }
                }

                for(level = 0; level < this.pathColumns.length; ++level) {
                    GroupTableColumn group = this.pathColumns[level];
                    RendererWrapperChain chain = GroupTableHeader.getRendererCaches(GroupTableHeader.this).getRendererChain(level);
                    TableCellRenderer groupRenderer = group.getHeaderRenderer();
                    if(groupRenderer == null) {
                        groupRenderer = GroupTableHeader.this.getDefaultGroupRenderer(level);
                    }

                    // The shared chain for this level is pointed at this group's renderer just
                    // before it draws, and the level is passed as the row.
                    chain.setRenderer(groupRenderer);
                    this.comp = GroupTableHeader.this.prepareHeaderRendererComponent(chain, group.getHeaderValue(), group, isSelected, hasFocus, level, columnIndex);
                    this.add(this.comp);
                    if(!group.getShowChildren()) {
                        break;
                    }
                }
            }

            if(showChildren) {
                if(renderer == null) {
                    renderer = DefaultRendererProvider.getDefaultRenderer(GroupTableHeader.this);
                }

                // The leaf row is -1 for an ungrouped column and otherwise the number of groups
                // above it, which matches what isNormalColumn expects.
                int columnRow = level == 0?-1:level;
                this.comp = GroupTableHeader.this.prepareHeaderRendererComponent(renderer, value, (GroupTableColumn)null, isSelected, hasFocus, columnRow, columnIndex);
                this.add(this.comp);
            }

            return this;
        }
    }

    /**
     * Installed around a column's header renderer; drawing goes through the shared pane, so the
     * group rows are stacked above the column's own header.
     */
    private class GroupHeaderRendererWrapper implements TableCellRendererWrapper {
        TableCellRenderer wrappedRenderer;

        protected GroupHeaderRendererWrapper(TableCellRenderer renderer) {
            this.setRenderer(renderer);
        }

        public TableCellRenderer getRenderer() {
            return this.wrappedRenderer;
        }

        public void setRenderer(TableCellRenderer renderer) {
            this.wrappedRenderer = renderer;
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            return GroupTableHeader.getWrapperPane(GroupTableHeader.this).renderHeaderChain(table, value, isSelected, hasFocus, row, column, this.wrappedRenderer);
        }

        public int getPriority() {
            return -15;
        }
    }

    /**
     * On legacy platforms uses a fallback header renderer, and elsewhere whatever header renderer
     * a newly constructed TableColumn reports.
     */
    private class DefaultRendererFactory implements TableCellRendererFactory {
        private DefaultRendererFactory() {
        }

        public TableCellRenderer createRenderer() {
            TableCellRenderer renderer;
            if(PlatformFlags.isLegacyPlatform()) {
                renderer = SwingReflectionUtil.fallbackHeaderRenderer(GroupTableHeader.this);
            } else {
                renderer = (new TableColumn()).getHeaderRenderer();
            }

            return renderer;
        }
    }
}
