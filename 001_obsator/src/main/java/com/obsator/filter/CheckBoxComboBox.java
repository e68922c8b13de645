/*
 * Extends JComboBox with a check mode in which the drop-down list shows a tri-state check box
 * beside each item, so several items can be checked and then confirmed or cancelled with buttons.
 * The model's items are mirrored as children of a hidden root in a CheckBoxTree, whose check box
 * selection model records which items are checked. On the popup's first showing a menu selection
 * listener finds the Swing popup and installs the buttons, a wrapping renderer and a mouse
 * listener. While the popup is open in check mode, hideSuppressed keeps it from closing and turns
 * on the check boxes; the combo then shows the checked values joined by semicolons.
 */
package com.obsator.filter;

import com.obsator.core.startup.AppInitializer;
import com.obsator.common.gui.TableResourceManager;
import com.obsator.component.CheckBoxTree;
import com.obsator.component.CheckBoxTreeSelectionModel;
import com.obsator.component.TristateCheckBox;
import com.obsator.defaults.DefaultRendererProvider;
import com.obsator.platform.PlatformFlags;
import com.obsator.table.WrapperCellRendererPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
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
import javax.swing.tree.TreePath;

class CheckBoxComboBox extends JComboBox {

    /**
     * Read once for the class; when false no popup listener is added, so the popup is never
     * installed and setPopupVisible passes every call straight to the superclass.
     */
    private static final transient boolean popupFixEnabled = PlatformFlags.isEnabled();
    /**
     * Set while setPopupVisible handles a hide, so a nested call made during super.setPopupVisible
     * goes straight to the superclass instead of repeating the checks.
     */
    private boolean closingPopup = false;

    public CheckBoxComboBox() {
        AppInitializer.initialize();
        if (popupFixEnabled)
            DefaultRendererProvider.addPopupMenuListener(this, popupListener = new PopupVisibilityListener());
        // The listeners exist before the model listener is attached and before initComponents, so
        // later setModel calls can move modelListener to the new model and rebuild the tree.
        changeListener = new MenuChangeListener();
        buttonListener = new ButtonActionListener();
        modelListener = new ModelListener();
        dataModel.addListDataListener(modelListener);
        initComponents();
        // Fills the tree from the current model, since any setModel call made before modelListener
        // existed skipped the rebuild.
        rebuildTree();
    }

    /**
     * Hides get the extra checks only when the fix is on, no hide is already in progress, the
     * popup is showing and has been installed. In check mode a hide is dropped while
     * hideSuppressed is set; the popup listener sets it on each showing in check mode, and the OK
     * and Cancel buttons clear it before hiding.
     */
    public void setPopupVisible(boolean visible) {
        if (popupFixEnabled && !closingPopup && !visible && isPopupVisible() && initialized) {
            closingPopup = true;
            try {
                if (checkMode) {
                    // keep the popup open while the user is checking items
                    if (hideSuppressed) return;
                    super.setPopupVisible(visible);
                    return;
                }
                super.setPopupVisible(false);
            } finally {
                closingPopup = false;
            }
        } else {
            super.setPopupVisible(visible);
        }
    }

    private void initComponents() {
        buttonPanel = new JPanel();
        // The captions reuse the look and feel's colour chooser OK and Cancel strings; updateUI
        // can reload them.
        okButton = new JButton(UIManager.getString("ColorChooser.okText"));
        cancelButton = new JButton(UIManager.getString("ColorChooser.cancelText"));
        okButton.addActionListener(buttonListener);
        cancelButton.addActionListener(buttonListener);
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        checkBoxRenderer = new CheckBoxCellRenderer(null);
        itemMouseListener = new ItemMouseListener();
        buttonListener = new ButtonActionListener();

        tree = new CheckBoxTree();
        tree.setRootVisible(false);
        // delegatingRenderer must exist before setRenderer is called, so that setRenderer wraps
        // the look and feel's current renderer as its delegate instead of replacing it.
        delegatingRenderer = new DelegatingCellRenderer();
        setRenderer(delegatingRenderer);
        // Runs with checkMode false, so the combo starts editable and editable records true for
        // later setCheckMode calls.
        setEditable(true);
    }

    /**
     * Moves the popup's existing first child into the centre of a BorderLayout with the OK/Cancel
     * panel below it. The list's renderer is wrapped unless it already is, so repeated installs
     * never nest wrappers. Menu listening stops here, so only the first matching popup is
     * installed until uninstallPopup clears initialized.
     */
    private void installPopup(BasicComboPopup comboPopup) {
        popup = comboPopup;
        Component content = comboPopup.getComponent(0);
        comboPopup.setLayout(new BorderLayout());
        comboPopup.add(content);
        comboPopup.add(buttonPanel, "South");
        JList list = comboPopup.getList();
        ListCellRenderer renderer = list.getCellRenderer();
        if (renderer != checkBoxRenderer) {
            checkBoxRenderer.setCellRenderer(renderer);
            list.setCellRenderer(checkBoxRenderer);
        }

        list.addMouseListener(itemMouseListener);
        setListeningToMenu(false);

        initialized = true;
    }

    /**
     * Reverses installPopup: it removes the button panel and mouse listener and puts back the
     * wrapped renderer, or a new DefaultListCellRenderer when none was wrapped. Clearing
     * initialized lets the next showing install the new popup.
     */
    private void uninstallPopup() {
        if (popup != null) {
            popup.remove(buttonPanel);
            JList list = popup.getList();
            if (list.getCellRenderer() == checkBoxRenderer) {
                ListCellRenderer renderer = checkBoxRenderer.delegate;
                if (renderer == null) renderer = new DefaultListCellRenderer();
                list.setCellRenderer(renderer);
                checkBoxRenderer.delegate = null;
            }
            list.removeMouseListener(itemMouseListener);
            initialized = false;
            popup = null;
        }
    }

    /**
     * Builds a flat tree with one child per model element under an empty root, in model order.
     * Because the root is hidden, tree row i matches list index i, which the renderer and mouse
     * listener rely on. For a model Alice, Bob, Carol, row 1 is the path root to Bob.
     */
    private void rebuildTree() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        ComboBoxModel model = getModel();
        int i;
        for (i = 0; i < model.getSize(); ++i) {
            Object element = model.getElementAt(i);
            root.add(new DefaultMutableTreeNode(element));
        }

        DefaultTreeModel treeModel = new DefaultTreeModel(root);
        tree.setModel(treeModel);
    }

    public boolean isCheckMode() {
        return checkMode;
    }

    public JButton getOkButton() {
        return okButton;
    }

    /**
     * In check mode the requested value is only stored and the combo is kept non-editable;
     * setCheckMode calls this again with the stored value, so leaving check mode restores it.
     */
    public void setEditable(boolean editable) {
        if (checkMode) {
            this.editable = editable;
            super.setEditable(false);
        } else {
            this.editable = editable;
            super.setEditable(editable);
        }
    }

    public JButton getCancelButton() {
        return cancelButton;
    }

    /**
     * Joins toText of each checked value with semicolons, in the order getSelectedValues returns
     * them. With Alice and Carol checked the text is "Alice;Carol"; with none it is empty. In
     * check mode the combo shows this text in its own cell.
     */
    public void updateDisplayValue() {
        String text = "";
        List values = getSelectedValues();
        if (values != null) {
            int i;
            for (i = 0; i < values.size(); ++i) {
                if (!text.equals("")) text = text + ";";
                Object value = values.get(i);
                text = text + toText(value);
            }
        }
        displayValue = text;
        repaint();
    }

    protected int getCheckBoxState(TreePath path) {
        return tree.getCheckBoxState(path);
    }

    /**
     * Overridable text for one checked value; a null value would throw here, but getSelectedValues
     * drops null user objects.
     */
    public String toText(Object value) {
        return value.toString();
    }

    /**
     * Used only for the combo's own display cell: in check mode the selected item is replaced by
     * the joined text from updateDisplayValue.
     */
    private Object resolveValue(Object value) {
        if (checkMode) value = displayValue;
        return value;
    }

    /**
     * Once delegatingRenderer exists it stays installed: any other renderer becomes its delegate.
     * Passing a DelegatingCellRenderer wraps whatever renderer is current, unless the delegating
     * one is already current. Before initComponents creates it, renderers go straight to the
     * superclass.
     */
    public void setRenderer(ListCellRenderer renderer) {
        if (delegatingRenderer == null) {
            super.setRenderer(renderer);
        } else if ((renderer instanceof DelegatingCellRenderer)) {
            ListCellRenderer current = getRenderer();
            if (current != delegatingRenderer) {
                delegatingRenderer.delegate = current;
                super.setRenderer(delegatingRenderer);
            }
        } else {
            delegatingRenderer.delegate = renderer;
            super.setRenderer(delegatingRenderer);
        }
    }

    /**
     * Moves modelListener to the new model and rebuilds the tree only when the model object
     * actually changes; setting the same model again just calls the superclass. While
     * modelListener is null the tree is not touched.
     */
    public void setModel(ComboBoxModel model) {
        ComboBoxModel oldModel = dataModel;
        int changed = 0;
        if (oldModel != model) changed = 1;
        if (changed != 0) {
            if (oldModel != null && modelListener != null)
                oldModel.removeListDataListener(modelListener);
            if (modelListener != null)
                model.addListDataListener(modelListener);
        }
        super.setModel(model);
        if (changed != 0 && modelListener != null)
            rebuildTree();
    }

    /**
     * Collects the user objects at the end of the checked paths and skips nulls. The result is
     * null, not empty, when the selection model returns no paths array.
     */
    public List getSelectedValues() {
        TreePath[] paths = tree.getCheckBoxSelectionModel().getSelectionPaths();
        List values = null;
        if (paths != null) {
            values = new ArrayList();
            int i;
            for (i = 0; i < paths.length; ++i) {
                Object userObject = ((DefaultMutableTreeNode) paths[i].getLastPathComponent()).getUserObject();
                if (userObject != null)
                    values.add(userObject);
            }
        }
        return values;
    }

    /**
     * Checks the first child whose user object equals value, through the path root to child, and
     * refreshes the display text; a value with no matching item is ignored.
     */
    public void checkItem(Object value) {
        CheckBoxTreeSelectionModel selectionModel = tree.getCheckBoxSelectionModel();
        Object node = findNode(selectionModel.getModel(), value);
        if (node != null) {
            selectionModel.addSelectionPath(new TreePath(selectionModel.getModel().getRoot()).pathByAddingChild(node));
            updateDisplayValue();
        }
    }

    /**
     * Mirror of checkItem: removes the root-to-item path from the check selection, and ignores
     * unknown values.
     */
    public void uncheckItem(Object value) {
        CheckBoxTreeSelectionModel selectionModel = tree.getCheckBoxSelectionModel();
        Object node = findNode(selectionModel.getModel(), value);
        if (node != null) {
            selectionModel.removeSelectionPath(new TreePath(selectionModel.getModel().getRoot()).pathByAddingChild(node));
            updateDisplayValue();
        }
    }

    /**
     * Replaces the checked set. The selection is cleared, then each child is checked if its user
     * object is still in a working copy of values, and that copy loses its first equal entry. The
     * scan stops early once every value is matched. Example: values Bob and Zed over Alice, Bob,
     * Carol check only Bob, and all three children are scanned because Zed never matches. Null or
     * empty values just clear the selection.
     */
    public void setSelectedValues(List values) {
        CheckBoxTreeSelectionModel selectionModel = tree.getCheckBoxSelectionModel();
        if (values != null && values.size() != 0) {
            selectionModel.clearSelection();
            ArrayList remaining = new ArrayList(values);
            TreeModel model = selectionModel.getModel();
            Object root = model.getRoot();
            int childCount = model.getChildCount(root);
            int i;
            for (i = 0; i < childCount && remaining.size() != 0; ++i) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode) model.getChild(root, i);
                if (remaining.remove(child.getUserObject()))
                    selectionModel.addSelectionPath(new TreePath(new Object[]{root, child}));
            }

            updateDisplayValue();
        } else {
            selectionModel.clearSelection();
            updateDisplayValue();
        }
    }

    /**
     * Linear search over the root's direct children with null-safe equality, so a null value
     * matches a child whose user object is null; returns the first match or null.
     */
    private Object findNode(TreeModel model, Object value) {
        Object root = model.getRoot();
        int childCount = model.getChildCount(root);
        int i;
        for (i = 0; i < childCount; ++i) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) model.getChild(root, i);
            Object userObject = child.getUserObject();
            if (userObject == null && value == null || userObject != null && userObject.equals(value)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Reapplies the stored editable flag, which makes the combo non-editable in check mode and
     * restores it afterwards, then recomputes the display text. In the popup the new mode takes
     * effect from its next showing, which is when the button panel and hideSuppressed are set.
     */
    public void setCheckMode(boolean checkMode) {
        this.checkMode = checkMode;
        setEditable(editable);
        updateDisplayValue();
    }

    /**
     * Unhooks the old popup before the superclass replaces the UI, so the old list keeps no
     * wrapped renderer or mouse listener. The null checks below cover calls made before the
     * constructor has created these parts.
     */
    public void updateUI() {
        uninstallPopup();
        super.updateUI();
        // the new UI's popup is installed on its first showing
        if (popupListener != null) popupListener.firstShow = true;
        if (buttonPanel != null)
            SwingUtilities.updateComponentTreeUI(buttonPanel);
        if (TableResourceManager.updateComponents()) {
            if (okButton != null)
                okButton.setText(UIManager.getString("ColorChooser.okText"));
            if (cancelButton != null)
                cancelButton.setText(UIManager.getString("ColorChooser.cancelText"));
        }
    }

    /**
     * Adds or removes the listener on the shared MenuSelectionManager. It is added on the first
     * showing of a popup that is not installed, and installPopup removes it.
     */
    private void setListeningToMenu(boolean listening) {
        if (listening) {
            MenuSelectionManager.defaultManager().addChangeListener(changeListener);
        } else {
            MenuSelectionManager.defaultManager().removeChangeListener(changeListener);
        }
    }

    // Finds this combo box's popup in the current menu path and installs the check box UI into it
    private void handleMenuChange(ChangeEvent event) {
        MenuSelectionManager manager = (MenuSelectionManager) event.getSource();
        MenuElement[] selectedPath = manager.getSelectedPath();
        int i;
        for (i = 0; i < selectedPath.length; ++i) {
            MenuElement element = selectedPath[i];
            if ((element instanceof BasicComboPopup)) {
                BasicComboPopup comboPopup = (BasicComboPopup) element;
                // The popup is recognised by its list sharing this combo's model, so popups of
                // other combo boxes in the same menu path are passed over.
                if (comboPopup.getList().getModel() == getModel() && popupFixEnabled) {
                    installPopup(comboPopup);
                    break;
                }
            }
        }
    }

    /**
     * Both buttons clear hideSuppressed before hiding; otherwise setPopupVisible would drop the
     * hide in check mode. OK leaves the checks as they are, while Cancel marks the close as
     * cancelled and recomputes the display text before hiding.
     */
    private class ButtonActionListener implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            Object source = event.getSource();
            if (source == okButton) {
                hideSuppressed = false;
                cancelled = false;
                setPopupVisible(false);
            } else if (source == cancelButton) {
                hideSuppressed = false;
                cancelled = true;
                updateDisplayValue();
                setPopupVisible(false);
            }
        }
    }

    /**
     * Wraps the list's original renderer. While hideSuppressed is false it returns the delegate's
     * component as it is; otherwise it lays out a tri-state check box on the left with the
     * delegate's component to its right.
     */
    private class CheckBoxCellRenderer extends WrapperCellRendererPane implements ListCellRenderer {
        /**
         * The renderer that was on the list before wrapping; uninstallPopup restores it.
         */
        protected ListCellRenderer delegate;

        protected Component comp;
        protected TristateCheckBox checkBox;
        /**
         * Both start at 0: checkBoxInset is taken off the check box's preferred width, and
         * checkBoxGap is the space between the check box and the item.
         */
        protected int checkBoxInset;
        int checkBoxGap;

        private CheckBoxCellRenderer(ListCellRenderer renderer) {
            delegate = renderer;
            checkBox = new TristateCheckBox();
            checkBox.setMargin(new Insets(0, 0, 0, 0));
            checkBoxInset = 0;
            checkBoxGap = 0;
        }

        public void setCellRenderer(ListCellRenderer renderer) {
            delegate = renderer;
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            if (!hideSuppressed) {
                comp = delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                return comp;
            } else {
                removeAll();
                comp = delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                add(checkBox);
                add(comp);

                // The row index equals the list index because the tree is flat with a hidden root;
                // a row without a path leaves the shared check box in its last state.
                TreePath path = tree.getPathForRow(index);
                if (path != null) {
                    int state = getCheckBoxState(path);
                    checkBox.setState(state);
                }

                // Copying the item's background carries a selected row's highlight across the
                // check box too.
                Color background = comp.getBackground();
                if (background != null) {
                    checkBox.setBackground(background);
                    setBackground(background);
                }

                return this;
            }
        }

        /**
         * Example: a check box 20 wide, inset 0, gap 0 and an item 80 by 18 give 100 by 18; the
         * height follows the item alone.
         */
        public Dimension getPreferredSize() {
            if (!hideSuppressed) return comp.getPreferredSize();
            Dimension checkBoxSize = checkBox.getPreferredSize();

            Dimension compSize = comp.getPreferredSize();

            checkBoxSize.width -= checkBoxInset;

            return new Dimension(checkBoxSize.width + compSize.width + checkBoxGap, compSize.height);
        }

        /**
         * For a cell 150 wide and a check box 20 wide, the box covers x 0 to 20 and, with gap 0,
         * the item starts at x 20 with width 130.
         */
        public void setBounds(int x, int y, int width, int height) {
            if (!hideSuppressed) {
                comp.setBounds(x, y, width, height);
            } else {
                super.setBounds(x, y, width, height);
                int checkBoxWidth = checkBox.getPreferredSize().width - checkBoxInset;

                checkBox.setBounds(0, 0, checkBoxWidth, height);
                comp.setBounds(checkBoxWidth + checkBoxGap, 0, width - checkBoxWidth, height);
            }
        }
    }

    /**
     * Installed as the combo's renderer for both list cells and the display cell; it changes the
     * value only for the display cell and hands every call to delegate.
     */
    private class DelegatingCellRenderer implements ListCellRenderer {
        ListCellRenderer delegate;

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // index < 0 means the value is rendered in the combo box itself
            if (index < 0) value = resolveValue(value);
            return delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
    }

    private class ItemMouseListener implements MouseListener, MouseMotionListener {
        /**
         * Row under the last non-right press while check boxes are shown, or -1; a release toggles
         * only when it lands on that same row.
         */
        int pressedRow;

        private ItemMouseListener() {
            pressedRow = -1;
        }

        public void mouseEntered(MouseEvent event) {
        }

        public void mouseExited(MouseEvent event) {
        }

        public void mouseDragged(MouseEvent event) {
        }

        public void mouseMoved(MouseEvent event) {
        }

        public void mouseClicked(MouseEvent event) {
        }

        public void mousePressed(MouseEvent event) {
            if (SwingUtilities.isRightMouseButton(event)) return;

            if (hideSuppressed)
                pressedRow = ((JList) event.getSource()).locationToIndex(event.getPoint());
        }

        /**
         * Looks up the tree path for the released row and acts on its selection state: 0 unchecks
         * the item, 1 checks it, and any other value leaves it. The popup is repainted so the new
         * check states show at once.
         */
        public void mouseReleased(MouseEvent event) {
            Object userObject;
            int previousRow = pressedRow;

            int row = ((JList) event.getSource()).locationToIndex(event.getPoint());

            if (row != -1 && pressedRow == row) {
                TreePath path = tree.getPathForRow(row);
                userObject = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();

                int state = tree.getCheckBoxSelectionModel().getPathSelectionState(path);
                if (state == 0) {
                    uncheckItem(userObject);
                } else if (state == 1) {
                    checkItem(userObject);
                }

                popup.repaint();
            }

            // Reset after every release, so a later release without a matching press changes
            // nothing.
            pressedRow = -1;
        }
    }

    /**
     * Adding or removing items rebuilds the tree so tree rows stay aligned with list indexes;
     * contentsChanged events leave the tree alone.
     */
    private class ModelListener implements ListDataListener {
        public void contentsChanged(ListDataEvent event) {
        }

        public void intervalAdded(ListDataEvent event) {
            rebuildTree();
        }

        public void intervalRemoved(ListDataEvent event) {
            rebuildTree();
        }
    }

    private class MenuChangeListener implements ChangeListener {
        public void stateChanged(ChangeEvent event) {
            handleMenuChange(event);
        }
    }

    /**
     * Triggers the install on the first showing and sets the check-mode state again on each
     * showing.
     */
    private class PopupVisibilityListener implements PopupMenuListener {
        boolean firstShow;

        private PopupVisibilityListener() {
            firstShow = true;
        }

        public void popupMenuCanceled(PopupMenuEvent event) {
        }

        public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
            // Clearing this returns the renderer to plain items and lets later hides through.
            hideSuppressed = false;
        }

        public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
            if (!initialized && firstShow) {
                // reopen once so the popup is found through the menu selection manager and installed
                setListeningToMenu(true);
                firstShow = false;
                setPopupVisible(false);
                setPopupVisible(true);
            }

            // In check mode each showing starts with hides suppressed and the close marked as
            // cancelled; only the OK button sets cancelled back to false.
            if (checkMode) {
                hideSuppressed = true;
                cancelled = true;
            }

            // Snapshot of the checked values taken as the popup opens.
            selectedValues = getSelectedValues();

            // The OK/Cancel panel is shown only in check mode.
            buttonPanel.setVisible(checkMode);
        }
    }

    private transient ChangeListener changeListener;
    private PopupVisibilityListener popupListener;
    private transient ListDataListener modelListener;

    /**
     * One child per model item under a hidden root; its check box selection model is the record of
     * which items are checked.
     */
    protected CheckBoxTree tree;

    private boolean checkMode;
    /**
     * True between installPopup and uninstallPopup; until then setPopupVisible does not intercept
     * hides.
     */
    private boolean initialized = false;
    private boolean editable;

    private JPanel buttonPanel;
    private JButton okButton;
    private JButton cancelButton;
    private boolean cancelled;
    /**
     * True while the popup is open in check mode; it blocks closing and switches the list renderer
     * to check box cells.
     */
    private boolean hideSuppressed;

    private BasicComboPopup popup;
    private CheckBoxCellRenderer checkBoxRenderer;
    private ActionListener buttonListener;
    private List selectedValues;
    private ItemMouseListener itemMouseListener;

    /**
     * Joined text from updateDisplayValue, shown in the combo's own cell in check mode; null until
     * updateDisplayValue first runs.
     */
    private Object displayValue;

    /**
     * Null until initComponents creates it, which lets setRenderer tell early calls apart.
     */
    private DelegatingCellRenderer delegatingRenderer;
}
