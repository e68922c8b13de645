/*
 * Extends a Swing combo box so that, with multiple selection switched on, several items can be
 * checked at once and the closed box shows them joined with ';'. Each model item is mirrored as a
 * child of a hidden root in a CheckBoxTree, and that tree's selection model holds the checked
 * state. List-data additions and removals rebuild the tree, while addSelection, removeSelection,
 * selectAll and setSelectedValues change the checks and clear the cached display string. When the
 * look-and-feel popup is first reached it is rebuilt with a FreezableScrollPane, an OK/Cancel
 * panel and a check-box renderer. While keepPopupOpen is set, setPopupVisible swallows close
 * requests so the popup stays open between clicks.
 */
package com.obsator.component;

import com.obsator.core.startup.AppInitializer;
import com.obsator.common.gui.TableResourceManager;
import com.obsator.defaults.DefaultRendererProvider;
import com.obsator.platform.PlatformFlags;
import com.obsator.swingutil.SwingReflectionUtil;
import com.obsator.table.WrapperCellRendererPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Tree row i and combo index i refer to the same item because the tree is flat under an invisible
 * root, provided rebuildTree has run after the last insertion or removal in the combo model.
 */
public class CheckComboBox extends JComboBox {
    /**
     * Whether the popup hook is installed.
     */
    private static final transient boolean popupHookEnabled = PlatformFlags.isEnabled();

    /**
     * Guards against re-entrant setPopupVisible() calls.
     */
    private boolean popupGuard = false;

    /**
     * Shared by the OK and Cancel buttons; it tells them apart by comparing the event source with
     * okButton and cancelButton.
     */
    private ActionListener buttonListener;
    /**
     * installPopup sets this as the popup list's renderer, wrapping whatever renderer the list had
     * before; uninstallPopup puts that earlier renderer back.
     */
    private CheckBoxCellRenderer popupRenderer;
    /**
     * Added to the popup list by installPopup and removed by uninstallPopup; it toggles a check
     * when the press and the release land on the same row.
     */
    private PopupMouseHandler mouseHandler;
    /**
     * Set once the popup has been installed.
     */
    private boolean initialized = false;
    /**
     * The look-and-feel popup that installPopup set up; it is null before that and again after
     * uninstallPopup, which updateUI calls before replacing the UI.
     */
    private BasicComboPopup popup;
    /**
     * Used to determine if the popup should not be closed after the
     * selection of an item. This is used for multiselection.
     */
    private boolean keepPopupOpen;

    /**
     * This listener is added to the singleton MenuSelectionManager to install
     * the popup of this combo box once it shows up in the selected menu path.
     */
    private transient ChangeListener changeListener;

    /**
     * This listener gets informed about items added to or removed from the
     * dataModel. We need that information to update the {@link #checkBoxTree}.
     */
    private transient ListDataListener modelListener;

    /**
     * Will hold a cached value that represents the current Values inside the
     * checkBoxTree (i.e the selected choices), joined with ';'.
     */
    private Object cachedValue;

    /**
     * The editable state requested by setEditable().
     */
    private boolean editableFlag;

    /**
     * Created only when popupHookEnabled is true; updateUI sets its needsRefresh flag so that the
     * next opening installs the popup again.
     */
    private PopupVisibilityListener popupListener;
    /**
     * Holds one flat node per model item under an invisible root; its selection model is where
     * checks live, read by getSelectedValues, the cached text and the popup renderer.
     */
    private CheckBoxTree checkBoxTree;
    /**
     * When true, the closed box shows all checked values, editing is forced off and the popup can
     * stay open with OK and Cancel.
     */
    protected boolean multipleSelection;

    /**
     * The scroll pane that installPopup put in place of the popup's own; it is set to null if that
     * replacement throws.
     */
    private FreezableScrollPane scrollPane;

    /**
     * Added at the popup's south edge on install; if the popup hook is enabled, its visibility is
     * set to match multipleSelection each time the popup opens.
     */
    protected JPanel buttonPanel;
    /**
     * Its label comes from the UIManager key "ColorChooser.okText" and is reloaded in updateUI;
     * pressing it closes the popup and keeps the checks.
     */
    protected JButton okButton;
    /**
     * Its label comes from "ColorChooser.cancelText"; pressing it drops the cached text and closes
     * the popup.
     */
    protected JButton cancelButton;

    /**
     * Once setupComponents has run, setRenderer keeps this wrapper installed on the combo and
     * stores any renderer a caller asks for as its delegate.
     */
    private DelegatingCellRenderer wrappingRenderer;

    /**
     * True only while getPreferredSize runs, so that the display cell is measured from the plain
     * item rather than from the joined string.
     */
    private boolean computingPreferredSize;

    /**
     * The JComboBox constructor calls the overridden setModel and updateUI, and through the UI it
     * can call setRenderer, before any field of this class is set. For this reason those overrides
     * check modelListener, wrappingRenderer, buttonPanel and popupListener for null.
     */
    public CheckComboBox() {
        super();
        AppInitializer.initialize();
        initialize();
    }

    public CheckComboBox(ComboBoxModel dataModel) {
        super(dataModel);
        AppInitializer.initialize();
        initialize();
    }

    public CheckComboBox(final Vector items) {
        super(items);
        AppInitializer.initialize();
        initialize();
    }

    public CheckComboBox(Object[] items) {
        super(items);
        AppInitializer.initialize();
        initialize();
    }

    /**
     * The order matters: the listeners are created first, setupComponents then creates
     * checkBoxTree and the buttons, rebuildTree fills the tree, and only then can a popup be
     * installed using buttonPanel and popupRenderer.
     */
    private void initialize() {
        if (popupHookEnabled) {
            popupListener = new PopupVisibilityListener();
            // Registers through DefaultRendererProvider so that opening the popup can trigger
            // installation and set keepPopupOpen.
            DefaultRendererProvider.addPopupMenuListener(this, popupListener);
        }

        changeListener = new MenuChangeListener();
        buttonListener = new ButtonActionListener();
        modelListener = new ModelChangeListener();
        // Attached here because modelListener was still null when the JComboBox constructor called
        // setModel.
        dataModel.addListDataListener(modelListener);
        setupComponents();
        rebuildTree();

        // initialize the Popup reference
        try {
            // With Basic-derived UIs, accessible child 0 of the combo is its popup. If anything
            // else is returned, or something throws, popup stays null and initialized stays false,
            // so installation happens later through the popup and menu listeners.
            Accessible accessible = getUI().getAccessibleChild(this, 0);
            if (accessible instanceof BasicComboPopup) {
                installPopup((BasicComboPopup) accessible);
            }
        } catch (Exception e) {
            // catch any exception that occurs here
        }
    }

    /**
     * Looks up the first tree child whose user object equals the item and adds the path from root
     * to that child to the check selection; an item that is not in the tree is ignored.
     */
    public void addSelection(Object selectedItem) {
        CheckBoxTreeSelectionModel selectionModel = checkBoxTree.getCheckBoxSelectionModel();

        Object o = findChildNode(selectionModel.getModel(), selectedItem);

        if (o != null) {
            TreeModel model = selectionModel.getModel();
            TreePath parentPath = new TreePath(model.getRoot());

            selectionModel.addSelectionPath(parentPath.pathByAddingChild(o));
            // The cached text is cleared rather than rebuilt here; getCachedValue recomputes it on
            // the next render of the closed box.
            clearCachedValue();
        }
    }

    /**
     * Builds the display string in model order; for example, checked items "b" and "d" give "b;d".
     * With nothing checked the result is "", which is non-null and so is not recomputed until the
     * next change.
     */
    protected void updateCachedValue() {
        String tmpCachedValue = "";
        List selectedValues = getSortedSelectedValues();

        if (selectedValues != null) {
            for (int i = 0; i < selectedValues.size(); i++) {
                // A separator is added only once the accumulated text is non-empty, so a value
                // whose getValue returns "" is not followed by one.
                if (!tmpCachedValue.equals("")) {
                    tmpCachedValue += ";";
                }
                Object val = selectedValues.get(i);
                // getValue is overridable, so subclasses decide how each checked item appears in
                // the joined text.
                tmpCachedValue += getValue(val);
            }
        }

        cachedValue = tmpCachedValue;
    }

    /**
     * Runs on every MenuSelectionManager change while the listener is registered, scanning the
     * selected menu path for a BasicComboPopup that belongs to this combo.
     */
    private void handleMenuChange(ChangeEvent e) {
        MenuSelectionManager manager = (MenuSelectionManager) e.getSource();
        MenuElement[] menuSelection = manager.getSelectedPath();
        for (int i = 0; i < menuSelection.length; i++) {
            MenuElement comp = menuSelection[i];
            if (comp instanceof BasicComboPopup) {
                BasicComboPopup pop = (BasicComboPopup) comp;

                // The manager is shared by every component, so popups of other combo boxes show up
                // here too; a shared list model identifies this combo's popup.
                if ((pop.getList().getModel() != this.getModel())) {
                    // ignore popups of other combo boxes
                    continue;
                } else if (popupHookEnabled) {
                    // refreshPopup does the install only while initialized is false.
                    refreshPopup(pop);
                }

                // The scan stops at the first popup that matches this combo's model.
                break;
            }
        }
    }

    /**
     * Unchecks everything but leaves the combo's own selected item untouched.
     */
    public void clearSelection() {
        checkBoxTree.getCheckBoxSelectionModel().clearSelection();
        clearCachedValue();
    }

    /**
     * Populates the {@link #checkBoxTree} with the items from the combo box model.
     */
    private void rebuildTree() {
        ComboBoxModel model = getModel();
        // Fresh nodes are built on every call, so check paths kept from before refer to nodes that
        // are no longer in the tree.
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();

        for (int i = 0; i < model.getSize(); i++) {
            Object o = model.getElementAt(i);
            DefaultMutableTreeNode curNode = new DefaultMutableTreeNode(o);
            root.add(curNode);
        }
        DefaultTreeModel treeModel = new DefaultTreeModel(root);
        // Above 1000 items the tree is switched to large-model mode; this is the only place that
        // setting is touched, so a later, smaller model keeps the earlier setting.
        if (model.getSize() > 1000) {
            checkBoxTree.setLargeModel(true);
        }
        checkBoxTree.setModel(treeModel);
        clearCachedValue();
    }

    private void clearCachedValue() {
        cachedValue = null;
    }

    /**
     * A linear scan of the root's direct children that compares user objects with equals and
     * treats two nulls as a match. It returns the first match, or null if none, so each add or
     * remove costs time proportional to the item count.
     */
    private Object findChildNode(TreeModel model, Object o) {
        Object parent = model.getRoot();

        int childCount = model.getChildCount(parent);

        for (int i = 0; i < childCount; i++) {
            Object child = model.getChild(parent, i);
            // The cast holds for trees built by rebuildTree, which creates only
            // DefaultMutableTreeNode children.
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) child;

            Object userObject = node.getUserObject();
            if ((userObject == null && o == null) || (userObject != null && userObject.equals(o))) {
                return child;
            }
        }
        return null;
    }

    public JButton getCancelButton() {
        return cancelButton;
    }

    /**
     * The popup renderer uses this to set the tri-state box for a row.
     */
    protected int getCheckBoxState(TreePath path) {
        return checkBoxTree.getCheckBoxState(path);
    }

    /**
     * Recomputes the joined string only after some change has cleared it.
     */
    private Object getCachedValue() {
        if (cachedValue == null) {
            updateCachedValue();
        }
        return cachedValue;
    }

    public boolean getMultipleSelection() {
        return multipleSelection;
    }

    public JButton getOkButton() {
        return okButton;
    }

    /**
     * Returns the renderer the caller set, not the wrapper that is actually installed on the
     * combo.
     */
    public ListCellRenderer getRealRenderer() {
        return wrappingRenderer.delegate;
    }

    /**
     * Only the closed-box cell reaches here. In multiple mode the selected item is replaced by the
     * joined checked values, such as "a;c"; otherwise the item is shown as it is.
     */
    private Object resolveValue(Object renderingValue) {
        if (multipleSelection) {
            return getCachedValue();
        } else {
            return renderingValue;
        }
    }

    /**
     * Returns the checked user objects in selection-path order and skips null ones, which includes
     * the root path added by selectAll. It returns null, not an empty list, when the selection
     * model returns no path array.
     */
    public List getSelectedValues() {
        TreePath[] selectionPaths =
                checkBoxTree.getCheckBoxSelectionModel().getSelectionPaths();
        List list = null;
        if (selectionPaths != null) {
            list = new ArrayList();
            for (int i = 0; i < selectionPaths.length; i++) {
                Object val =
                        ((DefaultMutableTreeNode) selectionPaths[i].getLastPathComponent()).getUserObject();
                if (val != null) {
                    list.add(val);
                }
            }
        }

        return list;
    }

    /**
     * Gives the same values as getSelectedValues, but ordered by each node's position under the
     * root through a TreeSet keyed on child index.
     */
    private List getSortedSelectedValues() {
        TreePath[] selectionPaths =
                checkBoxTree.getCheckBoxSelectionModel().getSelectionPaths();
        List list = null;
        if (selectionPaths != null) {
            TreeSet set = new TreeSet(new Comparator() {
                public int compare(Object o, Object o1) {
                    DefaultMutableTreeNode n1 = (DefaultMutableTreeNode) o;
                    DefaultMutableTreeNode n2 = (DefaultMutableTreeNode) o1;
                    TreeNode parent1 = n1.getParent();

                    // Both indexes are looked up under the first node's parent; in this flat tree
                    // every item node has the root as its parent.
                    int ind1 = checkBoxTree.getModel().getIndexOfChild(parent1, n1);
                    int ind2 = checkBoxTree.getModel().getIndexOfChild(parent1, n2);

                    return ind1 - ind2;
                }
            });
            for (int i = 0; i < selectionPaths.length; i++) {
                // The root node was built without a user object, so a root path in the selection
                // is filtered out here.
                if (((DefaultMutableTreeNode) selectionPaths[i].getLastPathComponent()).getUserObject() != null) {
                    set.add(selectionPaths[i].getLastPathComponent());
                }
            }
            list = new ArrayList(set.size());
            java.util.Iterator iter = set.iterator();
            while (iter.hasNext()) {
                DefaultMutableTreeNode node =
                        (DefaultMutableTreeNode) iter.next();
                list.add(node.getUserObject());
            }

        }

        return list;
    }

    /**
     * Overridable method that allows subclasses to return custom String-representations for
     * objects.
     *
     * @param o The object whose String-representation should be returned.
     */
    public String getValue(Object o) {
        // Within this class it is called only from updateCachedValue, after null items have been
        // filtered out.
        return o.toString();
    }

    private void setupComponents() {
        // The space key toggles the check of the combo's current selected index, using the same
        // mapping of index to tree row as the popup does.
        addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                if (e.getKeyChar() == ' ') {
                    int selectedIndex = getSelectedIndex();
                    if (selectedIndex != -1) {
                        TreePath tp = checkBoxTree.getPathForRow(selectedIndex);
                        Object val =
                                ((DefaultMutableTreeNode) tp.getLastPathComponent()).getUserObject();
                        // The selection state of the row decides the action: state 0 removes the
                        // check, state 1 adds it, and any other value changes nothing.
                        int state = checkBoxTree.getCheckBoxSelectionModel().getPathSelectionState(tp);
                        if (state == 0) {
                            // remove
                            removeSelection(val);
                            // Both the closed box, which shows the joined text, and the open
                            // popup, which shows the check boxes, depend on the check state, so
                            // both are repainted.
                            repaint();
                            if (popup != null) {
                                popup.repaint();
                            }
                        } else if (state == 1) {
                            // add
                            addSelection(val);
                            repaint();
                            if (popup != null) {
                                popup.repaint();
                            }
                        }
                    }
                } else if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                    // just do nothing
                }
            }
        });

        buttonPanel = new JPanel();

        // OK Button
        okButton = new JButton(UIManager.getString("ColorChooser.okText"));
        SwingReflectionUtil.setComponentFocusable(okButton, false);

        // Cancel Button
        cancelButton = new JButton(UIManager.getString("ColorChooser.cancelText"));
        SwingReflectionUtil.setComponentFocusable(cancelButton, false);

        // The buttons are registered with the listener instance that exists at this point.
        okButton.addActionListener(buttonListener);
        cancelButton.addActionListener(buttonListener);
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        // renderer that wraps the popup list's renderer with a check box
        popupRenderer = new CheckBoxCellRenderer(null);
        mouseHandler = new PopupMouseHandler();
        buttonListener = new ButtonActionListener();
        // Created here because rebuildTree, which initialize calls next, fills it.
        checkBoxTree = new CheckBoxTree();
        // A hidden root keeps tree rows aligned with combo indexes, so row 0 is item 0.
        checkBoxTree.setRootVisible(false);
        wrappingRenderer = new DelegatingCellRenderer();
        // This takes the branch in setRenderer that adopts the UI-installed renderer as the
        // delegate and puts the wrapper in its place.
        setRenderer(wrappingRenderer);
        // This goes through the overridden setEditable; multipleSelection is still false, so
        // editableFlag becomes true and the combo is editable.
        setEditable(true);
    }

    /**
     * Initalizes the popup to look the way we want it.
     */
    private void installPopup(BasicComboPopup pop) {
        // Takes over the look-and-feel popup. Its first child, if it is a scroll pane, is swapped
        // for a FreezableScrollPane showing the same view; the layout becomes BorderLayout with
        // the button panel at the south.
        popup = pop;

        // Configure the popup to hold a JScrollPane 
        Component comp = popup.getComponent(0);

        FreezableScrollPane scroll = createScrollPane();
        scroll.setContainsViewable(true);

        if (comp instanceof JScrollPane) {
            JScrollPane sp = (JScrollPane) comp;

            try {
                Component origin = sp.getViewport().getView();
                // The original list moves into the new pane; the old pane, which the UI still
                // refers to, gets a fresh JList on the same model.
                scroll.setViewportView(origin);
                if (origin instanceof JList) {
                    JList list = (JList) origin;
                    // give the original scroll pane a new list on the same model
                    // and keep the sizes of both scroll panes in sync
                    JList replacement = new JList(list.getModel());
                    sp.setViewportView(replacement);
                    // Size changes the look-and-feel makes on its own scroll pane are forwarded,
                    // so the visible pane gets the same maximum, preferred and minimum sizes.
                    sp.addPropertyChangeListener(new PropertyChangeListener() {
                        public void propertyChange(PropertyChangeEvent evt) {
                            if (evt.getPropertyName().equals("maximumSize")) {
                                scroll.setMaximumSize((Dimension) evt.getNewValue());
                            } else if (evt.getPropertyName().equals("preferredSize")) {
                                scroll.setPreferredSize((Dimension) evt.getNewValue());
                            } else if (evt.getPropertyName().equals("minimumSize")) {
                                scroll.setMinimumSize((Dimension) evt.getNewValue());
                            }
                        }
                    });
                    // The current sizes are copied once, because the listener sees only later
                    // changes.
                    scroll.setMaximumSize(sp.getMaximumSize());
                    scroll.setPreferredSize(sp.getPreferredSize());
                    scroll.setMinimumSize(sp.getMinimumSize());
                }

                // From here on, comp refers to the new pane, which is what gets added back below.
                comp = scroll;

                popup.remove(sp);
                scrollPane = scroll;
            } catch (Exception exc) {
                // On failure only scrollPane is reset; the component added below is whichever one
                // comp held when the exception occurred.
                scrollPane = null;
            }
        }

        popup.setLayout(new BorderLayout());

        popup.add(comp);
        popup.add(buttonPanel, BorderLayout.SOUTH);

        JList opt = popup.getList();

        ListCellRenderer org = opt.getCellRenderer();

        // This guard keeps the wrapper from wrapping itself if the same list is installed again.
        if (org != popupRenderer) {
            popupRenderer.setCellRenderer(org);
            opt.setCellRenderer(popupRenderer);
        }

        // listener is removed in #uninstallPopup
        opt.addMouseListener(mouseHandler);

        // Once the popup is installed the global menu listener is no longer needed, so it is
        // detached.
        updateMenuListener(false);
        initialized = true;
    }

    /**
     * Installs the popup if that has not happened yet and shows it again.
     */
    private void refreshPopup(BasicComboPopup popup) {
        // Hiding and showing again makes the popup appear with its new scroll pane, buttons and
        // renderer.
        if (initialized) {
            return;
        } else {
            installPopup(popup);
            popup.hide();
            popup.show();
        }
    }

    private FreezableScrollPane createScrollPane() {
        FreezableScrollPane scroll = new FreezableScrollPane();
        SwingReflectionUtil.setComponentFocusable(scroll, false);
        SwingReflectionUtil.setComponentFocusable(scroll.getVerticalScrollBar(), false);

        scroll.setBorder(null);
        scroll.setName("ComboBox.scrollPane");
        return scroll;
    }

    /**
     * The mirror of addSelection: it removes the path from root to the first equal child, and does
     * nothing if no child matches.
     */
    public void removeSelection(final Object selectedItem) {
        CheckBoxTreeSelectionModel selectionModel = checkBoxTree.getCheckBoxSelectionModel();

        Object o = findChildNode(selectionModel.getModel(), selectedItem);

        if (o != null) {
            TreeModel model = selectionModel.getModel();
            TreePath parentPath = new TreePath(model.getRoot());
            selectionModel.removeSelectionPath(parentPath.pathByAddingChild(o));
            clearCachedValue();
        }
    }

    /**
     * Forces the selection of all maintained choices beneath the hidden root node.
     * <p>
     * The root is selected with partial selection enabled, then the first choice
     * is deselected and selected again with partial selection disabled.
     * </p>
     */
    public void selectAll() {
        CheckBoxTreeSelectionModel selectedModel = checkBoxTree.getCheckBoxSelectionModel();
        selectedModel.setPartialSelection(true);

        // The root path added here has a null user object, so getSelectedValues and the cached
        // text ignore it.
        TreeModel model = selectedModel.getModel();
        TreePath rootPath = new TreePath(model.getRoot());
        selectedModel.addSelectionPath(rootPath);

        // With no items only the root path is added; in both branches partial selection ends up
        // switched off.
        if (model.getChildCount(model.getRoot()) > 0) {
            TreePath t = rootPath.pathByAddingChild(model.getChild(model.getRoot(), 0));
            selectedModel.removeSelectionPath(t);
            selectedModel.setPartialSelection(false);
            selectedModel.addSelectionPath(t);
        }

        selectedModel.setPartialSelection(false);
        clearCachedValue();
        repaint();
    }

    /**
     * Keeps the popup as wide as the combo whenever the combo is resized, while keeping the
     * popup's height. Nothing is done until the popup is installed and has a parent.
     */
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        if (popup != null) {
            Dimension s = popup.getSize();
            s.width = width;
            if (popup.getParent() != null) {
                popup.getParent().setSize(s);
                popup.setSize(s);
                // Lays out the scroll pane and button panel again at the new width.
                popup.layout();
            }
        }
    }

    /**
     * Changes the bindings to the global MenuSelectionManager to track ChangeEvents.
     *
     * @param b If this value is true then the listener is added, otherwise it is removed.
     */
    private void updateMenuListener(boolean b) {
        // The default manager is a single shared instance, so while it is registered the listener
        // is told of menu changes from every component.
        if (b) {
            MenuSelectionManager.defaultManager().addChangeListener(changeListener);
        } else {
            MenuSelectionManager.defaultManager().removeChangeListener(changeListener);
        }
    }

    /**
     * Sets whether the CheckComboBox is editable or not. If multiSelection is TRUE then
     * the CheckComboBox is implicitly not editable all other cases depend directly on b.
     *
     * @param b If true then the CheckComboBox is editable, if false then not.
     */
    public void setEditable(boolean b) {
        // editableFlag records every request so that setMultipleSelection can restore it later.
        // For example, setEditable(true) in multiple mode leaves the box non-editable, and
        // switching multiple mode off then makes it editable.
        if (multipleSelection) {
            editableFlag = b;
            super.setEditable(false);
        } else {
            editableFlag = b;
            super.setEditable(b);
        }
    }

    /**
     * Moves the list-data listener from the old model to the new one and rebuilds the tree
     * afterwards. Passing the current model changes nothing, and while modelListener is null only
     * the super call runs.
     */
    public void setModel(ComboBoxModel model) {
        boolean changed = dataModel != model;
        if (changed) {
            if ((dataModel != null) && (modelListener != null)) {
                dataModel.removeListDataListener(modelListener);
            }
            if (modelListener != null) {
                model.addListDataListener(modelListener);
            }
        }
        super.setModel(model);
        if (changed && (modelListener != null)) {
            rebuildTree();
        }
    }

    /**
     * The remembered editable request is applied again because setEditable forces the box to be
     * non-editable in multiple mode. The cached text is dropped because resolveValue switches
     * between joined text and the plain item.
     */
    public void setMultipleSelection(boolean multipleSelection) {
        this.multipleSelection = multipleSelection;
        setEditable(editableFlag);
        clearCachedValue();
    }

    /**
     * Only a request to close a visible, installed popup, with the hook enabled and outside a
     * nested call, is handled here. In multiple mode such a close is swallowed while keepPopupOpen
     * is set, so clicks on rows, after which the Basic UI asks to close, leave the popup open. OK
     * and Cancel clear the flag first so that their close goes through.
     */
    public void setPopupVisible(boolean v) {
        if (!popupHookEnabled || popupGuard || v || !isPopupVisible() || !initialized) {
            super.setPopupVisible(v);
            return;
        }
        // popupGuard makes nested calls made from inside super.setPopupVisible go straight to
        // JComboBox.
        popupGuard = true;
        try {
            if (multipleSelection) {
                if (keepPopupOpen) {
                    // nothing to do, we leave the popup open
                    return;
                } else {
                    super.setPopupVisible(v);
                }
            } else {
                // always close the popup
                super.setPopupVisible(false);
            }
        } finally {
            popupGuard = false;
        }
    }

    public void setRenderer(ListCellRenderer renderer) {
        // wrappingRenderer is null only while the JComboBox constructor runs; the renderer set
        // then is adopted as the delegate later, when setupComponents installs the wrapper.
        if (wrappingRenderer == null) {
            // while in constructor
            super.setRenderer(renderer);
            return;
        }
        // Passing another DelegatingCellRenderer copies its delegate, so wrappers never nest.
        // Passing the wrapper itself adopts the current renderer unless the wrapper is already the
        // current one.
        if (renderer instanceof DelegatingCellRenderer) {
            if (renderer == wrappingRenderer) {
                ListCellRenderer delegate = getRenderer();
                if (delegate != wrappingRenderer) {
                    wrappingRenderer.delegate = delegate;
                    super.setRenderer(wrappingRenderer);
                }
            } else {
                wrappingRenderer.delegate = ((DelegatingCellRenderer) renderer).delegate;
                super.setRenderer(wrappingRenderer);
            }
            return;
        }
        wrappingRenderer.delegate = renderer;
        super.setRenderer(wrappingRenderer);
    }

    /**
     * Replaces all checks with the given values, matched with equals against the items in model
     * order. Values not found in the model are ignored.
     */
    public void setSelectedValues(List selectedValues) {
        CheckBoxTreeSelectionModel selectedModel = checkBoxTree.getCheckBoxSelectionModel();
        if ((selectedValues == null) || (selectedValues.size() == 0)) {
            selectedModel.clearSelection();
            clearCachedValue();
        } else {
            // set all values as selected
            selectedModel.clearSelection();

            // Working on a copy means the caller's list is not modified; each found value is
            // removed from the copy, so a value listed once checks at most one equal item.
            List containedValues = new ArrayList(selectedValues);
            TreeModel model = selectedModel.getModel();

            Object root = model.getRoot();
            int count = model.getChildCount(root);
            // The loop stops early once every requested value has been found.
            for (int i = 0; (i < count) && (containedValues.size() != 0); i++) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) model.getChild(root, i);

                if (containedValues.remove(node.getUserObject())) {
                    // Builds the same root-to-node path that addSelection creates.
                    Object[] obj = {root, node};
                    TreePath path = new TreePath(obj);
                    selectedModel.addSelectionPath(path);
                }
            }

            clearCachedValue();
        }
    }

    /**
     * Undoes installPopup's renderer wrap, mouse listener and button panel, and resets initialized
     * so that the popup of the new UI is installed again.
     */
    private void uninstallPopup() {
        if (popup != null) {
            popup.remove(buttonPanel);
            // restore the original renderer
            JList opt = popup.getList();
            if (opt.getCellRenderer() == popupRenderer) {
                ListCellRenderer delegate = popupRenderer.delegate;
                if (delegate == null) {
                    // If no earlier renderer was recorded, a default list renderer is put back so
                    // the list is not left without one.
                    delegate = new DefaultListCellRenderer();
                }
                opt.setCellRenderer(delegate);
                popupRenderer.delegate = null;
            }
            opt.removeMouseListener(mouseHandler);
            initialized = false;
            popup = null;
        }
    }

    /**
     * The JComboBox constructor also calls this, at a point where buttonPanel, popupListener and
     * popupRenderer are still null; that is why each of them is checked.
     */
    public void updateUI() {
        uninstallPopup();
        super.updateUI();

        //Texts Buttons...
        if (buttonPanel != null) {
            SwingUtilities.updateComponentTreeUI(buttonPanel);
        }

        // The button texts are reloaded from UIManager only when
        // TableResourceManager.updateComponents() returns true.
        if (TableResourceManager.updateComponents()) {
            if (okButton != null) {
                okButton.setText(UIManager.getString("ColorChooser.okText"));
            }
            if (cancelButton != null) {
                cancelButton.setText(UIManager.getString("ColorChooser.cancelText"));
            }
        }

        // mark the popup as not installed

        initialized = false;
        // This lets the next popup opening register the menu listener and install the popup again
        // on the new UI.
        if (popupListener != null) {
            popupListener.needsRefresh = true;
        }
        // update the ui delegate of our renderers too
        if (popupRenderer != null) {
            // popupRenderer is not part of the combo's component tree, so its check box has to be
            // updated to the new look-and-feel separately.
            SwingUtilities.updateComponentTreeUI(popupRenderer);
        }
    }

    private FreezableScrollPane getScrollPane() {
        return scrollPane;
    }

    /**
     * The flag makes the display renderer measure with the raw item, so the combo's width is not
     * taken from the joined text.
     */
    public Dimension getPreferredSize() {
        try {
            computingPreferredSize = true;
            return super.getPreferredSize();
        } finally {
            computingPreferredSize = false;
        }
    }

    /**
     * OK keeps the checks and closes the popup; Cancel drops the cached text and closes it.
     * Neither one undoes checks made while the popup was open, and clearing keepPopupOpen first
     * lets the close pass setPopupVisible.
     */
    private class ButtonActionListener implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
            Object node = ae.getSource();

            if (node == okButton) {
                keepPopupOpen = false;
                setPopupVisible(false);
            } else if (node == cancelButton) {
                keepPopupOpen = false;
                clearCachedValue();
                setPopupVisible(false);
            }
        }
    }

    /**
     * Draws a popup row either as the wrapped renderer's component alone or, while keepPopupOpen
     * is set, as a tri-state check box followed by that component and laid out by this pane's
     * setBounds.
     */
    private class CheckBoxCellRenderer
            extends WrapperCellRendererPane
            implements ListCellRenderer {
        /**
         * The one that is actually wrapped, may be null
         */
        protected ListCellRenderer delegate;
        /**
         * The component last returned by the wrapped renderer.
         */
        protected Component comp;
        /**
         * The actual checkbox.
         */
        protected TristateCheckBox checkBox;
        /**
         * The default overlap of the checkbox on the actual component.
         */
        protected int checkBoxOverlap;
        /**
         * The default gap between the checkbox and the actual component.
         */
        int checkBoxGap;

        /**
         * Created with a null delegate; installPopup supplies the list's own renderer before the
         * renderer is used.
         */
        private CheckBoxCellRenderer(ListCellRenderer delegate) {
            super();
            this.delegate = delegate;
            checkBox = new TristateCheckBox();
            checkBox.setMargin(new Insets(0, 0, 0, 0));
            this.checkBoxOverlap = 0;
            this.checkBoxGap = 0;
            add(checkBox);
        }

        public void setCellRenderer(ListCellRenderer delegate) {
            this.delegate = delegate;
        }

        public Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus) {
            // Unless the popup was opened in multiple-selection mode, the row looks just as the
            // wrapped renderer draws it.
            if (!keepPopupOpen) {
                comp = delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                return comp;
            } else {
                //remove all components
                removeAll();
                // The children are added again on every call because the wrapped renderer may
                // return one shared component for every row.
                comp = delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                add(checkBox);
                add(comp);

                // The row index equals the tree row because the root is hidden; an index with no
                // tree row leaves the box showing whatever state it had before.
                TreePath tp = checkBoxTree.getPathForRow(index);

                if (tp != null) {
                    int checkBoxState = getCheckBoxState(tp);
                    checkBox.setState(checkBoxState);
                }

                // Copies the row background, so on a highlighted row the check box sits on the
                // same color.
                Color color = comp.getBackground();

                if (color != null) {
                    checkBox.setBackground(color);
                    setBackground(color);
                }

                return this;
            }
        }

        /**
         * Relies on comp from the last getListCellRendererComponent call. The width is the check
         * box width minus the overlap, plus the gap, plus the component width, and the height
         * comes from the component; for example, a 20-pixel box with overlap 0 and gap 0 next to
         * an 80x18 label gives 100x18.
         */
        public Dimension getPreferredSize() {
            if (!keepPopupOpen) {
                return comp.getPreferredSize();
            } else {
                Dimension checkBoxPs = checkBox.getPreferredSize();
                Dimension compPs = comp.getPreferredSize();

                // take into account the overlap
                checkBoxPs.width -= checkBoxOverlap;
                Dimension d = new Dimension(checkBoxPs.width + compPs.width + checkBoxGap,
                        compPs.height);

                return d;
            }
        }

        public void setBounds(int x, int y, int width, int height) {
            if (!keepPopupOpen) {
                comp.setBounds(x, y, width, height);

                return;
            } else {
                super.setBounds(x, y, width, height);
                int checkBoxWidth = checkBox.getPreferredSize().width - checkBoxOverlap;
                // The check box takes a full-height strip on the left, and the component starts
                // after that strip plus the gap.
                checkBox.setBounds(0, 0, checkBoxWidth, height);
                comp.setBounds(checkBoxWidth + checkBoxGap,
                        0,
                        width - checkBoxWidth,
                        height);
            }
        }
    }

    /**
     * Installed as the combo's renderer; it changes only the value shown in the closed-box cell.
     */
    private class DelegatingCellRenderer
            implements ListCellRenderer {
        ListCellRenderer delegate;

        public Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus) {
            // JComboBox draws the closed display with index -1, while popup rows have an index of
            // 0 or more and are passed through unchanged.
            if ((index < 0) && !computingPreferredSize) {
                value = resolveValue(value);
            }
            return delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
    }

    private class MenuChangeListener
            implements ChangeListener {
        public void stateChanged(ChangeEvent evt) {
            handleMenuChange(evt);
        }
    }

    /**
     * Additions and removals rebuild the tree, but contentsChanged does not. A
     * DefaultComboBoxModel reports changes to the selected item that way, so checks survive when
     * the combo's selected item changes.
     */
    private class ModelChangeListener
            implements ListDataListener {
        public void contentsChanged(ListDataEvent e) {
        }

        public void intervalAdded(ListDataEvent e) {
            // rebuild
            rebuildTree();
        }

        public void intervalRemoved(ListDataEvent e) {
            rebuildTree();
        }
    }

    /**
     * Toggles an item only when the press and the release fall on the same row. Presses are
     * recorded only for non-right buttons while keepPopupOpen is set; otherwise pressedRow stays
     * -1 and releases do nothing.
     */
    private class PopupMouseHandler
            implements MouseListener, MouseMotionListener {
        int pressedRow;

        {
            pressedRow = -1;
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        public void mouseDragged(MouseEvent e) {
        }

        public void mouseMoved(MouseEvent e) {
        }

        public void mouseClicked(MouseEvent e) {
        }

        public void mousePressed(MouseEvent e) {
            if (SwingUtilities.isRightMouseButton(e)) {
                return;
            }
            if (!keepPopupOpen) {
                return;
            } else {
                JList list = (JList) e.getSource();
                pressedRow = list.locationToIndex(e.getPoint());
            }
        }

        public void mouseReleased(MouseEvent e) {
            JList list = (JList) e.getSource();
            int listIndex = list.locationToIndex(e.getPoint());

            // The release row must match the pressed row, so dragging from one row to another
            // checks nothing.
            if ((listIndex != -1) && (pressedRow == listIndex)) {
                TreePath tp = checkBoxTree.getPathForRow(listIndex);
                Object val =
                        ((DefaultMutableTreeNode) tp.getLastPathComponent()).getUserObject();
                int state =
                        checkBoxTree.getCheckBoxSelectionModel().getPathSelectionState(tp);

                // Uses the same rule as the space key: state 0 removes the check, state 1 adds it,
                // and any other state changes nothing.
                if (state == 0) {
                    // remove
                    removeSelection(val);
                    repaint();
                } else if (state == 1) {
                    // add
                    addSelection(val);
                    repaint();
                }

                // repaint the popup
                popup.repaint();
            }

            // Reset so that a later release with no recorded press does nothing.
            pressedRow = -1;
        }
    }

    private class PopupVisibilityListener
            implements PopupMenuListener {
        /**
         * True until the first opening after creation or after updateUI; that opening registers
         * the menu listener and shows the popup again so it gets installed.
         */
        boolean needsRefresh;

        {
            needsRefresh = true;
        }

        public void popupMenuCanceled(PopupMenuEvent e) {
        }

        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            // Clearing the flag here puts the renderer and mouse handler back to plain behavior
            // for the next opening.
            keepPopupOpen = false;
        }

        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            // initialized is false here, so both calls go straight to JComboBox; showing the popup
            // again puts it into the menu selection path, where handleMenuChange installs it.
            if (!initialized && needsRefresh) {
                updateMenuListener(true);
                needsRefresh = false;
                // reopen the popup so that it gets installed
                setPopupVisible(false);
                setPopupVisible(true);
            }

            if (multipleSelection) {
                keepPopupOpen = true;
            }

            // keepPopupOpen ends up equal to multipleSelection on every opening.
            keepPopupOpen = multipleSelection;

            // The OK/Cancel panel is shown only when the popup is opened in multiple-selection
            // mode.
            buttonPanel.setVisible(multipleSelection);
        }
    }
}
