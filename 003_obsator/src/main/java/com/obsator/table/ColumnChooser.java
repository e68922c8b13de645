package com.obsator.table;

import com.obsator.common.gui.TableResourceManager;
import com.obsator.component.CheckBoxTree;
import com.obsator.component.CheckBoxTreeSelectionModel;
import com.obsator.component.TristateCheckBox;
import com.obsator.renderers.DefaultRenderer;
import com.obsator.core.startup.AppInitializer;
import com.obsator.ui.ComboBoxFactory;
import com.obsator.table.styles.Style;
import com.obsator.treetable.DefaultTreeTableReorder;
import com.obsator.treetable.TreeTable;
import com.obsator.treetable.TreeTableModel;
import com.obsator.treetable.TreeTableModelAdapter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The ColumnChooser is a panel that controls which columns are visible in the
 * table view. It also controls the order that the columns are visible in the
 * table. The panel also display a hierarchy structure. Users can create new
 * groups which are nodes that can contain other nodes.
 * <P>
 * The ColumnChooser can be embedded in a JDialog, but it can also just be used
 * as a JPanel.
 */
public class ColumnChooser {
    /**
     * Filled in lazily the first time initComponents() registers the String renderer, then reused
     * by later instances.
     */
    static Class stringClass;

    /**
     * Stays null until bindModel() runs; every getModel(this) call, and setAllowEditing(), needs
     * it to be set.
     */
    private ColumnTreeModel model;

    // Which rows are selected.
    // This is a snapshot that was copied out when the
    // selection changed.
    private int[] selectedRows;

    // When set to true the ItemListener of the checkbox
    // that controls all the nodes reacts to its events.
    // While the state is set from code this is false.
    private transient boolean itemListenerEnabled = true;

    // selectionSyncEnabled is used to toggle on and off
    // the code that keeps the JTree selection
    // synchronized with the JTable's row selection.
    private transient boolean selectionSyncEnabled = true;

    // Components of the panel.
    //
    protected JPanel panel;
    
	/**
	 * Null until getDialog() creates it. The cancel listener and the OK button use it directly, so
	 * the panel must be shown through getDialog() for them to work.
	 */
	protected JDialog dialog;

    protected JScrollPane scrollPane;
    protected TreeTable table;
    protected JButton moveUpButton;
    protected JButton moveDownButton;
    protected JButton showButton;
    protected JButton hideButton;
    protected JTextField widthField;
    protected JButton groupButton;
    protected JButton unGroupButton;

    protected JButton okButton;
    protected JButton cancelButton;
    protected JButton resetButton;

    protected JLabel prefaceLabel;
    protected JLabel tableLabel;
    protected JLabel widthLabel;

    protected JCheckBox selectCheckBox;

    protected boolean showGroup = true;

    protected boolean showMove = true;
    
	protected boolean allowEditing = true;


    /**
     * Construct the Column Chooser without binding to a model yet.
     * The model is bound later through bindModel().
     */
    public ColumnChooser() {
        // Runs before install(). All components exist once the constructor returns, so the getters
        // never return null for them.
        AppInitializer.initialize();
        this.install();
    }

    /**
     * Only the move and group buttons can be hidden. Show, hide and the width field are always
     * visible.
     */
    private void updateButtonVisibility() {
        moveUpButton.setVisible(showMove);
        moveDownButton.setVisible(showMove);
        groupButton.setVisible(showGroup);
        unGroupButton.setVisible(showGroup);
    }

    protected JPanel createButtonPanel() {
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(resetButton);

        return buttonPanel;
    }

    /**
     * Builds a modal dialog owned by the table's frame, with OK as the default button so Enter
     * triggers it. Building the content here also creates the panel through getPanel().
     */
    protected JDialog createDialog(TableAssistant tableAssistant) {
        Component parent = tableAssistant.getTable();

        String dialogTitle =
                TableResourceManager.getString("TABLE_ASSISTANT_MORE_TITLE");

        JDialog dialog = new JDialog(
        		JOptionPane.getFrameForComponent(parent),
                dialogTitle, true);

        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        dialog.getRootPane().setDefaultButton(okButton);

        Container dialogContentPane = dialog.getContentPane();

        dialogContentPane.setLayout(new BorderLayout());

        dialogContentPane.add(this.getPanel());

        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setResizable(false);
		// Disposing frees the native window but keeps its packed size and location, so the
		// caller's later setVisible(true) shows it as laid out here.
		dialog.dispose();

        return dialog;
    }

    /**
     * Layout: the preface label on top, then the table with the select-all box above it, the
     * button column to its right and the width editor below.
     */
    protected JPanel createMainPanel() {

        // Stack them with BoxLayout.
        JPanel temp1 = new JPanel();
        temp1.setLayout(new BoxLayout(temp1, BoxLayout.Y_AXIS));
        Border emptyBorder = new EmptyBorder(5, 5, 5, 5);
        temp1.setBorder(emptyBorder);

        // Left-align the top label.
        prefaceLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        temp1.add(prefaceLabel);

        // Add some space.
        temp1.add(Box.createRigidArea(new Dimension(0, 10)));

        // The label and checkbox use a horizontal BoxLayout
        // as well.
        JPanel temp2 = new JPanel();
        temp2.setLayout(new BoxLayout(temp2,
                BoxLayout.X_AXIS));
        temp2.setAlignmentX(Component.LEFT_ALIGNMENT);
        tableLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Stack them with a glue in between and the
        // check box on the right.
        temp2.add(tableLabel);
        temp2.add(Box.createHorizontalGlue());
        selectCheckBox.setAlignmentX(Component.RIGHT_ALIGNMENT);
        temp2.add(selectCheckBox);

        // An empty label after the check box; it is sized along
        // with the buttons.
        JLabel alignLabel = new JLabel();
        temp2.add(alignLabel);

        // The scroll pane is in a vertical BoxLayout as well.
        JPanel temp2_1 = new JPanel();
        temp2_1.setLayout(new BoxLayout(temp2_1,
                BoxLayout.Y_AXIS));

        scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        temp2_1.add(scrollPane);

        // Add a little space above the edit box.
        temp2_1.add(Box.createRigidArea(new Dimension(0, 5)));

        int flow = FlowLayout.LEFT;
        int hgap = 0;
        int vgap = 5;

        JPanel temp3 = new JPanel(new FlowLayout(flow, hgap, vgap));
        temp3.setAlignmentX(Component.LEFT_ALIGNMENT);

        widthLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        temp3.add(widthLabel);
        temp3.add(widthField);

        // Create the button box.
        JPanel buttonBox = new JPanel();

        // Stack the buttons vertically with BoxLayout
        buttonBox.setLayout(new BoxLayout(buttonBox,
                BoxLayout.Y_AXIS));
        // Left padding only, to separate the buttons from the scroll pane.
        final int matteThickness = 5;
        buttonBox.setBorder(new EmptyBorder(0, matteThickness, 0, 0));

        // Give the buttons and the empty label the same width.
        List buttons = new ArrayList();
        buttons.add(moveUpButton);
        buttons.add(moveDownButton);
        buttons.add(showButton);
        buttons.add(hideButton);
        buttons.add(groupButton);
        buttons.add(unGroupButton);
        buttons.add(alignLabel);
        this.equalizeButtonWidths(buttons);

        buttonBox.add(moveUpButton);
        buttonBox.add(moveDownButton);
        buttonBox.add(showButton);
        buttonBox.add(hideButton);

        // Some spacing between the groups of buttons.
        buttonBox.add(Box.createRigidArea(new Dimension(0, 10)));
        buttonBox.add(groupButton);
        buttonBox.add(unGroupButton);

        JPanel flowPanel = new JPanel(new BorderLayout(0, 0));
        flowPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        flowPanel.add(temp2, BorderLayout.NORTH);
        flowPanel.add(temp2_1, BorderLayout.CENTER);
        flowPanel.add(buttonBox, BorderLayout.EAST);
        flowPanel.add(temp3, BorderLayout.SOUTH);

        temp1.add(Box.createRigidArea(new Dimension(0, 5)));
        temp1.add(flowPanel);

        return temp1;
    }

    /**
     * Gives every component the widest preferred width. Minimum and maximum are set too, because
     * BoxLayout would otherwise stretch or shrink each one differently. Example: widths 60, 85 and
     * 72 all become 85, and each keeps its own height.
     */
    private void equalizeButtonWidths(List buttons) {
        // Pass 1 get the max width.
        int maxWidth = 0;
        for (int i = 0; i < buttons.size(); i++) {
            JComponent b = (JComponent) buttons.get(i);
            maxWidth = Math.max(b.getPreferredSize().width, maxWidth);
        }

        // Pass 2 change the width of all the buttons
        // to be the same size. Change the preferred,
        // maximum and minimum size also.
        for (int i = 0; i < buttons.size(); i++) {
            JComponent b = (JComponent) buttons.get(i);
            Dimension d = b.getPreferredSize();
            d.width = maxWidth;
            b.setSize(d);

            b.setPreferredSize(d);
            b.setMinimumSize(d);
            b.setMaximumSize(d);
        }
    }

    protected JPanel createPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        panel.add(this.createMainPanel(), BorderLayout.CENTER);
        panel.add(this.createButtonPanel(), BorderLayout.SOUTH);

        // Runs when the look and feel changes. The null check skips the refresh if the buttons
        // were not created yet.
        panel.addPropertyChangeListener("UI", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (ColumnChooser.this.moveUpButton == null) {
                    return;
                }
                // Texts and visibility are only refreshed when updateComponents() returns true.
                if (TableResourceManager.updateComponents()) {
                    // Refresh the button visibility and the localized texts.
                    refreshButtonVisibility(ColumnChooser.this);

                    ColumnChooser.this.moveUpButton.setText(
                            TableResourceManager.getString("TABLE_ASSISTANT_MOVEUP_BUTTON"));
                    ColumnChooser.this.moveDownButton.setText(
                            TableResourceManager.getString("TABLE_ASSISTANT_MOVEDOWN_BUTTON"));
                    ColumnChooser.this.showButton.setText(
                            TableResourceManager.getString("TABLE_ASSISTANT_SHOW_BUTTON"));
                    ColumnChooser.this.hideButton.setText(
                            TableResourceManager.getString("TABLE_ASSISTANT_HIDE_BUTTON"));
                    ColumnChooser.this.groupButton.setText(
                            TableResourceManager.getString("TABLE_ASSISTANT_GROUP_BUTTON"));
                    ColumnChooser.this.unGroupButton.setText(
                            TableResourceManager.getString("TABLE_ASSISTANT_UNGROUP_BUTTON"));
                    ColumnChooser.this.selectCheckBox.setText(
                            TableResourceManager.getString("TABLE_ASSISTANT_SELECT_BOX"));
                }
            }
        });
        return panel;
    }

    /**
     * Group needs a selection of adjacent siblings. Ungroup needs exactly one selected node that
     * has children. With an empty table the buttons are left as they are, because
     * refreshFromSelection() disables them in that case.
     */
    private void updateGroupButtons() {
        // Need rows in the view.
        if (this.table.getRowCount() == 0) {
            return;
        }

        // Assume it will be valid.
        boolean valid = true;

        // Assume it will be enabled.
        boolean groupEnabled = true;

        // No selection disables all the buttons.
        if (this.table.getSelectedRow() < 0) {
            this.groupButton.setEnabled(false);
            this.unGroupButton.setEnabled(false);
            return;
        }

        // Ungrouping needs exactly one selected node that has children.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) this.table.getTreeTableModelAdapter().nodeForRow(this.table.getSelectedRow());

        // Does the selection have only one single row?
        boolean singleRow = this.table.getSelectedRowCount() == 1;

        // A node without children cannot be ungrouped.
        if (singleRow && (node.getDepth() < 1)) {
            singleRow = false;
        }

        // If grouping is not valid, disable the group() button.
        int[] rows = this.table.getSelectedRows();

        // The key component is the parent node.
        TreeNode parent = null;

        // Keep track of the last row visited.
        int lastRow = -1;

        // For each row in the selection...
        for (int i = 0; i < rows.length; i++) {
            // Make sure the rows are all next to one another
            // and all of them have the same parent.
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)
                    this.table.getTreeTableModelAdapter().nodeForRow(rows[i]);

            // Pick up the parent the first time through
            // the loop.
            if (parent == null) {
                parent = treeNode.getParent();
            }

            // Find its index in the parent.
            int index = parent.getIndex(treeNode);

            // Setup "lastRow"
            if (lastRow == -1) {
                // Seeding lastRow with index - 1 lets the first row pass the adjacency check.
                // Example: the first sibling index is 3, so lastRow is 2, and 3 == 2 + 1 passes.
                lastRow = index - 1;
            }

            // Check it's parent and it's relationship to
            // the previous row.
            if ((parent != treeNode.getParent())
                    || index != (lastRow + 1)) {
                valid = false;
                break;
            }

            // Update the lastRow for the next round.
            lastRow = index;
        }

        // An empty selection cannot be grouped.
        if (valid) {
            valid = rows.length > 0;
        }

        // Enable/disable the group button.
        groupEnabled = valid;
        groupButton.setEnabled(groupEnabled);
        unGroupButton.setEnabled(singleRow);
    }

    /**
     * Moving needs the same contiguous sibling range as grouping. Up is disabled when the range
     * starts at the first child, and down when it ends at the last child. Example: with siblings A
     * B C D, selecting B and C enables both buttons, while selecting A and B disables up.
     */
    private void updateMoveButtons() {
        // If there are no rows, the caller should disable all buttons.
        if (this.table.getRowCount() == 0) {
            return;
        }

        // Disable buttons if nothing is selected.
        if (this.table.getSelectedRow() < 0) {
            this.moveUpButton.setEnabled(false);
            this.moveDownButton.setEnabled(false);
            return;
        }

        // Be optimistic that the selected range can be moved as
        // a group.
        boolean canBeMoved = true;

        // Disable buttons if the range isn't contiguous.
        // The range cannot be moved, if one of the rows
        // doesn't have the same parent as another one
        // of the rows. Gaps aren't allowed either.
        int[] rows = this.table.getSelectedRows();

        // The key component is the parent node.
        TreeNode parent = null;

        // This is the last index used.
        int lastRow = -1;

        // Go through the selection set, to check for move validity.
        for (int i = 0; i < rows.length; i++) {
            // Get a reference to the DefaultMutableTreeNode.
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)
                    this.table.getTreeTableModelAdapter().nodeForRow(rows[i]);

            // Pick up the parent the first time through the loop.
            if (parent == null) {
                // The first selected row sets the parent that every other row must share.
                parent = treeNode.getParent();
            }

            int index = parent.getIndex(treeNode);

            // Setup lastRow.
            if (lastRow == -1) {
                lastRow = index - 1;
            }

            // Make sure it's parent node is also the same parent of the
            // other ranges.
            // Make sure it's on the previous index.
            if ((parent != treeNode.getParent())
                    || index != (lastRow + 1)) {
                canBeMoved = false;
                break;
            }

            // Update lastRow for the next round.
            lastRow = index;
        }

        if (!canBeMoved) {
            this.moveUpButton.setEnabled(false);
            this.moveDownButton.setEnabled(false);
            return;
        }

        // Check the first and last node to determine if the selected
        // range can move up/down.
        Object firstNode = this.table.getTreeTableModelAdapter().nodeForRow(rows[0]);
        Object lastNode = this.table.getTreeTableModelAdapter().nodeForRow(rows[rows.length - 1]);
        DefaultMutableTreeNode firstTreeNode = (DefaultMutableTreeNode) firstNode;
        // grandParent holds the parent of the first selected node, which the loop above has shown
        // is shared by every selected row.
        TreeNode grandParent = firstTreeNode.getParent();

        // Can't move up the first node.
        boolean canUp = grandParent.getChildAt(0) != firstNode;

        // Can't move down the last node.
        boolean canDown = grandParent.getChildAt(grandParent.getChildCount()
                - 1) != lastNode;

        this.moveUpButton.setEnabled(canUp);
        this.moveDownButton.setEnabled(canDown);
    }

    /**
     * The field shows a width only when every selected node is a plain column and all widths
     * match. If the widths differ, the field stays enabled but empty. Example: widths 80 and 80
     * show "80", while 80 and 95 show "" and typing a value sets both. Any group column disables
     * the field.
     */
    private void updateWidthField() {
        boolean enabled = false;
        String widthText = "";

        // No rows in the view? Then the selection must be empty
        // and the width doesn't apply in that case.
        if (this.table.getRowCount() == 0) {
            // Set the field disabled, and don't show the value.
            this.widthField.setText(widthText);
            this.widthField.setEnabled(enabled);
            return;
        }

        // No selection? Then the width doesn't apply.
        int[] rows = this.table.getSelectedRows();
        if (rows.length == 0) {
            // Set the field disabled, and don't show the value.
            this.widthField.setText(widthText);
            this.widthField.setEnabled(enabled);
            return;
        }

        TreeTableModelAdapter adapter = this.table.getTreeTableModelAdapter();

        // Check to see if nodes are attached to groups.
        // If so then disable the widthField.
        TableColumn column = getModel(this).getColumn(adapter.nodeForRow(rows[0]));
        if (column instanceof GroupTableColumn) {
            // Set the field disabled, and don't show the value.
            this.widthField.setText(widthText);
            this.widthField.setEnabled(enabled);
            return;
        }

        // The width of the first row is shown and the field is enabled.
        int wantedWidth =
                getModel(this).getWidth(adapter.nodeForRow(rows[0]));

        widthText = String.valueOf(wantedWidth);
        enabled = true;

        // Starts at 1 because the first row set wantedWidth.
        for (int i = 1; i < rows.length; i++) {
            column = getModel(this).getColumn(adapter.nodeForRow(rows[i]));
            if (column instanceof GroupTableColumn) {
                // Set the field disabled, and don't show the value.
                // Abort check on the first Group column.
                enabled = false;
                widthText = "";
                break;
            }

            // If the widths differ the text is cleared; if they
            // are all the same size, then the widthText
            // remains unchanged.
            int width =
                    getModel(this).getWidth(adapter.nodeForRow(
                            rows[i]));
            if (width != wantedWidth) {
                widthText = "";
            }
        }

        this.widthField.setText(widthText);
        this.widthField.setEnabled(enabled);
    }

    /**
     * The show and hide buttons follow the selected nodes' visibility. The select-all check box
     * follows the checkbox selection state of the tree root.
     */
    private void updateShowAndSelectState() {
        boolean showEnabled = false;
        boolean hideEnabled = false;

        // With no rows or no selection the "show" and "hide" buttons
        // stay disabled.
        if (this.table.getRowCount() != 0) {
            int[] rows = this.table.getSelectedRows();
            if (rows.length != 0) {
                // Check the selection state of each row. The show/hide
                // state is controlled by the first row though.
                TreeTableModelAdapter adapter = this.table.getTreeTableModelAdapter();
                Object node = adapter.nodeForRow(rows[0]);
                TreePath path = TableAssistant.findColumnPath(getModel(this).getColumn(node), getModel(this));
                boolean isVisible = getModel(this).isVisible(path);

                // The "show" button should go enabled if the first node is
                // not visible.
                // The "hide" button should go enabled if the first node
                // is visible.
                showEnabled = !isVisible;
                hideEnabled = isVisible;

                // But if the rest of the nodes in the selection
                // don't match the state of the first selected value,
                // the states are indeterminate and both buttons are
                // enabled.
                for (int i = 1; i < rows.length; i++) {
                    node = adapter.nodeForRow(rows[i]);
                    path = TableAssistant.findColumnPath(getModel(this).getColumn(node), getModel(this));
                    isVisible = getModel(this).isVisible(path);

                    // True when this row's visibility differs from the first row's. Example: the
                    // first row is visible, so show=false and hide=true. A hidden row then gives
                    // false ^ true, which enables both buttons. Until a mismatch is found the two
                    // terms are always equal.
                    if ((showEnabled ^ !isVisible) || (hideEnabled ^ isVisible)) {
                        showEnabled = true;
                        hideEnabled = true;
                        break;
                    }
                }
            }
        }

        this.showButton.setEnabled(showEnabled);
        this.hideButton.setEnabled(hideEnabled);

        CheckBoxTree tree = (CheckBoxTree) this.table.getTree();
        CheckBoxTreeSelectionModel selectModel =
                tree.getCheckBoxSelectionModel();
        TreePath rootTreePath = new TreePath(tree.getModel().getRoot());

        int state = selectModel.getPathSelectionState(rootTreePath);

        // The listener is muted so that setState() does not write back into the tree's selection
        // model. The finally block re-enables it even if setState() throws.
        this.itemListenerEnabled = false;
        try {
            TristateCheckBox checkBox =
                    (TristateCheckBox) this.selectCheckBox;

            // Map the root's selection state to the check box state.
            if (state == 0) {
                checkBox.setState(1);
            }
            else {
                if (state == 1) {
                    checkBox.setState(0);
                }
                else {
                    if (state == 2) {
                        checkBox.setState(2);
                    }
                }
            }
        }
        finally {
            this.itemListenerEnabled = true;
        }
    }

    /**
     * Uses the snapshot taken at the last selection refresh, not the current selection, so the
     * width goes to the rows the field was showing. Text that does not parse, including the empty
     * text shown for mixed widths, changes nothing. The event argument is not read.
     */
    private void applyWidthFromField(FocusEvent e) {
        // No rows. Then the width makes no sense.
        if (this.table.getRowCount() == 0) {
            return;
        }

        // No selection. Then the width make no sense.
        int[] rows = this.selectedRows;
        if (rows.length == 0) {
            return;
        }

        // Ignore text that is not a number.
        int width = -1;
        try {
            width = Integer.parseInt(this.widthField.getText());
        }
        catch (NumberFormatException ex) {
            return;
        }

        TableColumn column;
        TreeTableModelAdapter adapter = this.table.getTreeTableModelAdapter();

        // For each row in the selection set...
        for (int i = 0; i < rows.length; i++) {
            Object node = adapter.nodeForRow(rows[i]);
            // Group columns are skipped, so a mixed selection only resizes its plain columns.
            column = getModel(this).getColumn(node);

            // Skip group columns.
            if (column instanceof GroupTableColumn) {
                continue;
            }

            // A TableColumn so we can change it's width.
            getModel(this).setWidth(width, node);
        }
    }

    public boolean getAllowEditing() {
        return allowEditing;
    }

    public JButton getCancelButton() {
        return cancelButton;
    }

	/**
	 * Creates the dialog on the first call. After that it only rebuilds it when it is owned by the
	 * shared root frame and the table has since been placed in a real frame. The returned dialog
	 * is packed but not visible.
	 */
	public JDialog getDialog(final TableAssistant tableAssistant) {
		if (dialog == null) {
			dialog = createDialog(tableAssistant);

		} else {
			// The dialog may have been created without a real owner,
			// so check the table's frame on each call.
			if (dialog.getOwner() == JOptionPane.getRootFrame()) {
				JTable table = tableAssistant.getTable();
				JDialog maybeNewDialog = null;

				boolean needsNewDialog = false;

				// The table now has a real frame: move the content
				// into a new dialog owned by that frame.
				if (JOptionPane.getFrameForComponent(table) != JOptionPane.getRootFrame()) {
					needsNewDialog = true;
					
	              String dialogTitle =
	                      TableResourceManager.getString("TABLE_ASSISTANT_MORE_TITLE");

	              maybeNewDialog = new JDialog(JOptionPane.getFrameForComponent(table),
	            		  dialogTitle, true);

	              maybeNewDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
          
	              maybeNewDialog.getRootPane().setDefaultButton(okButton);

					// The same content pane, with this chooser's panel in it, moves to the new
					// dialog instead of being built again.
					maybeNewDialog.setContentPane(dialog.getContentPane());
					
					dialog.dispose();
						
					maybeNewDialog.pack();
					
					ComboBoxFactory.positionWindow(maybeNewDialog);
					
					// Copies the resizable flag from the old dialog, which createDialog() sets to
					// false.
					maybeNewDialog.setResizable(dialog.isResizable());
					maybeNewDialog.dispose();
				}

				if (needsNewDialog) {
					dialog = maybeNewDialog;
				}
			} 
		}
		return dialog;
	}

    public JButton getGroupButton() {
        return groupButton;
    }

    public JButton getHideButton() {
        return hideButton;
    }

    /**
     * Returns null until bindModel() has run.
     */
    TreeTableModel getTreeTableModel() {
        return model;
    }

    public JButton getMoveDownButton() {
        return moveDownButton;
    }

    public JButton getMoveUpButton() {
        return moveUpButton;
    }

    public JButton getOkButton() {
        return okButton;
    }

    /**
     * The panel is built once and then reused; createDialog() and getDialog() rely on this.
     */
    public JPanel getPanel() {
        if (this.panel == null) {
            this.panel = this.createPanel();
        }
        return this.panel;
    }

    public JLabel getPrefaceLabel() {
        return prefaceLabel;
    }

    public JButton getResetButton() {
        return resetButton;
    }

    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    public JCheckBox getSelectCheckBox() {
        return selectCheckBox;
    }

    public JButton getShowButton() {
        return showButton;
    }

    public boolean getShowGroup() {
        return showGroup;
    }

    public boolean getShowMove() {
        return showMove;
    }

    public TreeTable getTable() {
        return table;
    }

    public JLabel getTableLabel() {
        return tableLabel;
    }

    public JButton getUnGroupButton() {
        return unGroupButton;
    }

    public JTextField getWidthField() {
        return widthField;
    }

    public JLabel getWidthLabel() {
        return widthLabel;
    }

    /**
     * Selects the first row, fits the first two columns to their contents, then refreshes the
     * buttons and the width field as if the selection had changed.
     */
    void selectFirstRow() {
        table.getSelectionModel().setSelectionInterval(0, 0);

        // Autosize the columns.
        table.getTableAssistant().resizeColumnToContents(0);
        table.getTableAssistant().resizeColumnToContents(1);

        refreshFromSelection(null);
    }

    /**
     * Checks the contiguity rule again, asks for a group name, and wraps the selected siblings in
     * a new group node at the place of the first one. A cancelled or empty name leaves the tree
     * unchanged.
     */
    private void groupSelectedColumns() {
        int[] rows = table.getSelectedRows();

        // The key component is the parent node.
        TreeNode parent = null;

        // To keep track of each iteration in the loop.
        int lastRow = -1;

        // Is the grouping valid?
        boolean valid = true;

        List temp = new ArrayList();

        // For each row in the selection set ensure the
        // rows are sequential (no gaps in-between the rows in
        // the selection range).
        // Also ensure that each row is a child of the
        // same parent.
        for (int i = 0; i < rows.length; i++) {
            // Get a reference to the DefaultMutableTreeNode.
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)
                    table.getTreeTableModelAdapter().nodeForRow(rows[i]);

            if (parent == null) {
                parent = treeNode.getParent();
            }

            int index = parent.getIndex(treeNode);

            if (lastRow == -1) {
                lastRow = index - 1;
            }

            // Ensure same parent, and adjacent to one another.
            if ((parent != treeNode.getParent())
                    || index != (lastRow + 1)) {
                valid = false;
                break;
            }

            lastRow = index;

            temp.add(treeNode);
        }

        if (valid) {
            valid = rows.length > 0;
        }

        // Invalid group selection: nothing to do.
        if (!valid) {
            return;
        }

        // This row is expanded once the group is built.
        int firstRow = rows[0];

        String groupName =
                JOptionPane.showInputDialog(this.getPanel(),
                    TableResourceManager.getString("TABLE_ASSISTANT_GROUP_NAME"));
        if ((groupName == null) || groupName.equals("")) {
            return;
        }

        // Create the group.
        GroupTableColumn groupColumn = new GroupTableColumn(groupName);

        // Construct the node.
        Vector userObjects = new Vector();
        userObjects.add(new Boolean(true));
        userObjects.add(groupColumn.getHeaderValue());
        userObjects.add(new Integer(0));
        userObjects.add(groupColumn);

        DefaultMutableTreeNode groupNode =
                new DefaultMutableTreeNode(userObjects);

        // Move each selected node into the group node.
        int insertPoint = -1;

        // Keep track of which columns are visible.
        List visibleGroupColumns = new ArrayList();

        for (int i = 0; i < temp.size(); i++) {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) temp.get(
                    i);

            // Use the first node as the insertion point.
            if (insertPoint == -1) {
                // The first node's index is taken before it is removed. Example: with siblings A B
                // C D E, grouping B C D gives insertPoint 1, so after removal A E becomes A [B C
                // D] E.
                insertPoint = parent.getIndex(treeNode);
            }

            TableColumn column =
                    getModel(this).getColumn(treeNode);

            if (column instanceof GroupTableColumn) {
                GroupTableColumn gc = (GroupTableColumn) column;

                // Pick up the columns from the GroupTableColumn
                Enumeration children = gc.getTrueTableColumns();
                while (children.hasMoreElements()) {
                    TableColumn realColumn = (TableColumn) children.nextElement();

                    TreePath realColumnPath =
                            TableAssistant.findColumnPath(realColumn,
                                    getModel(this));

                    boolean isVisibleColumn =
                            getModel(this).isVisible(realColumnPath);
                    if (isVisibleColumn) {
                        visibleGroupColumns.add(realColumn);
                    }
                }
            }
            else {
                // Check to see which are visible
                TreePath realColumnPath =
                        TableAssistant.findColumnPath(column,
                                getModel(this));

                boolean isVisibleColumn =
                        getModel(this).isVisible(realColumnPath);
                if (isVisibleColumn) {
                    visibleGroupColumns.add(column);
                }
            }

            // Remove the node from the view.
            getModel(this).removeNodeFromParent(treeNode);

            TableColumn liveColumn = (TableColumn)
                    ((Vector) treeNode.getUserObject()).get(3);

            // Only a negative model index is replaced, so the first child that supplies one sets
            // it.
            if (groupColumn.getModelIndex() < 0) {
                // The group takes the model index of its first child.
                groupColumn.setModelIndex(liveColumn.getModelIndex());
            }

            groupNode.add(treeNode);
        }

        // Insert the group node in place of the first node removed.
        getModel(this).insertNodeInto(groupNode,
            (MutableTreeNode) parent, insertPoint);

        // Make the group node visible.
        TreePath path = TableAssistant.findColumnPath(groupColumn,
                getModel(this));

        getModel(this).setVisible(path, true);

        // Expand the node.
        table.getTree().expandPath(path);

        // Select the group row.
        int row = table.getTree().getRowForPath(path);

        table.getSelectionModel().addSelectionInterval(row, row);

        // Make the previously visible columns visible again.
        for (int i = 0; i < visibleGroupColumns.size(); ++i) {
            TreePath columnPath = TableAssistant.findColumnPath((TableColumn)
                    visibleGroupColumns.get(i), getModel(this));

            if (columnPath != null) {
                getModel(this).setVisible(columnPath, true);
            }
        }

        // Show the expanded node.
        table.getTree().expandRow(firstRow);

        // Autosize the columns.
        table.getTableAssistant().resizeColumnToContents(0);
        table.getTableAssistant().resizeColumnToContents(1);

        updateGroupButtons();
        updateMoveButtons();

        // Show the checkbox state on this group node.
        updateShowAndSelectState();

        updateWidthField();
    }

    protected void initComponents() {
        moveUpButton = createButton(TableResourceManager.getString("TABLE_ASSISTANT_MOVEUP_BUTTON"));

        moveDownButton = createButton(TableResourceManager.getString("TABLE_ASSISTANT_MOVEDOWN_BUTTON"));

        showButton = createButton(TableResourceManager.getString("TABLE_ASSISTANT_SHOW_BUTTON"));

        hideButton = createButton(TableResourceManager.getString("TABLE_ASSISTANT_HIDE_BUTTON"));

        groupButton = createButton(TableResourceManager.getString("TABLE_ASSISTANT_GROUP_BUTTON"));

        unGroupButton = createButton(TableResourceManager.getString("TABLE_ASSISTANT_UNGROUP_BUTTON"));

        int widthFieldColumns = 4;
        boolean integerField = true;
        widthField = ComboBoxFactory.createTextField(widthFieldColumns,
                integerField);

        // A final reference that the anonymous table class can capture.
        final ColumnChooser owner = this;

        // Tree whose focus state can be forced while it handles
        // key events passed on by the table.
        class MyTree extends CheckBoxTree {
            /**
             * While set, hasFocus() reports true, so the tree handles a key event forwarded by the
             * table as if it had the keyboard focus.
             */
            boolean focusOverride;

            private final ColumnChooser chooser;

            MyTree(ColumnChooser chooser) {
            	this.chooser = chooser;
            }

            public boolean hasFocus() {
                if (focusOverride) {
                    return true;
                }
                else {
                    return super.hasFocus();
                }
            }

            public void setFocusOverride(boolean focusOverride) {
                this.focusOverride = focusOverride;
            }

            /**
             * Once a model is bound, each node's label is its value in model column 0. A null node
             * gives null text.
             */
            public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                // Until a model is bound use the default text.
                if (chooser != null && ColumnChooser.getModel(chooser) != null) {
                    String text = null;
                    DefaultMutableTreeNode node =
                            (DefaultMutableTreeNode) value;

                    if (node != null) {
                        // The text is the value of the model's first column.
                        Object columnValue = ColumnChooser.getModel(chooser).getValueAt(node, 0);
                        text = (columnValue == null ? null : columnValue.toString());
                    }
                    return text;
                }
                return super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
            }
        }
        
		table = new TreeTable() {
            public Component prepareEditor(final TableCellEditor editor, final int row, final int column) {
                Component component = super.prepareEditor(editor, row, column);
                if (component instanceof JCheckBox) {
                    JCheckBox checkBox = (JCheckBox) component;
                    checkBox.setHorizontalAlignment(JCheckBox.LEFT);
                }
                return component;
            }

            // Left and right keys are handled by the table only, with tree-to-table sync turned
            // off for that time. Every other key goes to the table and is then forwarded to the
            // tree.
            protected void processKeyEvent(KeyEvent e) {
                boolean left_right = false;

                if ((e.getKeyCode() == KeyEvent.VK_LEFT)
                        || (e.getKeyCode() == KeyEvent.VK_RIGHT)) {
                    left_right = true;
                }

                // Disable the selection mapping when left/right are pressed.
                if (left_right) {
                    ColumnChooser.setSelectionSyncEnabled(owner, false);
                }

                super.processKeyEvent(e);

                if (left_right) {
                    ColumnChooser.setSelectionSyncEnabled(owner, true);
                }

                // Other keys are also passed on to the tree.
                if (!left_right) {
                    MyTree tree = (MyTree) this.getTree();
                    tree.setFocusOverride(true);
                    tree.dispatchEvent(e);
                    tree.setFocusOverride(false);
                }
            }

            // Key events never start an edit; only mouse and programmatic edits get through.
            public boolean editCellAt(int row, int column, EventObject e) {
                if (e instanceof KeyEvent) {
                    return false;
                }
                return super.editCellAt(row, column, e);
            }
        };

        final CheckBoxTree tree = new MyTree(this);

        // Partial selection for the tristate check boxes.
        tree.setPartialSelection(true);

        tree.addTreeSelectionListener(new TreeSelectionListener() {
            final private ColumnChooser owner;
            final private CheckBoxTree checkBoxTree;

            {
				owner = ColumnChooser.this;
                checkBoxTree = tree;
            }

            // Mirrors the tree's lead selection as a single selected table row.
            public void valueChanged(TreeSelectionEvent e) {
                // Skip while the selection sync is off.
                if (!ColumnChooser.isSelectionSyncEnabled(owner)) {
                    return;
                }

                TreePath lead = e.getNewLeadSelectionPath();
                int row = checkBoxTree.getRowForPath(lead);
                owner.table.getSelectionModel().setSelectionInterval(row, row);
            }
        });

        // Pass the tree to the table's ModelAdapter.
        table.getTreeTableModelAdapter().setTree(tree);

        DefaultRenderer renderer = new DefaultRenderer();

        // Left-align the String cells.
        renderer.setHorizontalAlignment(JLabel.LEFT);

        // The String class is looked up once and cached in stringClass.
        table.setDefaultRenderer((stringClass == null ?
                (stringClass = loadClass("java.lang.String")) :
                stringClass),
            renderer);

        table.setShowGrid(false);

        table.setIntercellSpacing(new Dimension(0, 0));

        final DefaultTreeTableReorder reorder = new DefaultTreeTableReorder(table);
        table.setTableReorder(reorder);

        // Setup the rules.
        table.getStyleModel().addStyle(new Style() {
			// Selected rows use the table's selection colors, and all other rows use its normal
			// colors.
			public void apply(Component component, JTable table, int row, int column) {
                if( table.isRowSelected( row ) ) {
                    // Selected rows use the selection colors.
                    component.setBackground( table.getSelectionBackground( ) );
                    component.setForeground( table.getSelectionForeground( ) );
                }
                else {
                    component.setBackground( table.getBackground( ) );
                    component.setForeground( table.getForeground( ) );
                }
			}}
		);

        // End editing when the table loses the focus.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        // Remove the icons.
        DefaultTreeCellRenderer jTreeRenderer =
                (DefaultTreeCellRenderer) tree.getRealRenderer();
        // One blank icon is shared by leaf, open and closed nodes, so no folder or leaf icons
        // appear.
        BlankIcon icon = new BlankIcon(null, 1);
        jTreeRenderer.setLeafIcon(icon);
        jTreeRenderer.setClosedIcon(icon);
        jTreeRenderer.setOpenIcon(icon);

        // A scroll pane that never shows a column header.
        this.scrollPane = new AdvancedJScrollPane() {
            final private ColumnChooser owner;

            {
                owner = ColumnChooser.this;
            }

            public void setColumnHeaderView(Component v) {
                // Ignore the caller.
            }
        };

        scrollPane.setPreferredSize(new Dimension(200, 140));

        scrollPane.setColumnHeaderView(null);

        scrollPane.setViewportView(table);

        prefaceLabel = new JLabel(TableResourceManager.getString("TABLE_ASSISTANT_PREFACE"));

        tableLabel = new JLabel(TableResourceManager.getString("TABLE_ASSISTANT_TABLE_TEXT"));
        widthLabel = new JLabel(TableResourceManager.getString("TABLE_ASSISTANT_WIDTH_TEXT"));

        // The dialog button texts are the look and feel's color chooser labels.
        String okString = UIManager.getString("ColorChooser.okText");
        String cancelString = UIManager.getString("ColorChooser.cancelText");
        String resetString = UIManager.getString("ColorChooser.resetText");
        
        // The OK button takes the focus first, so the width field's
        // focus listener runs before the action.
        okButton = new ColumnChooserOkButton(this, okString);
        okButton.setActionCommand("OK");

        // Cancel
        cancelButton = new JButton(cancelString);
        cancelButton.setActionCommand("cancel");

        // Reset
        resetButton = new JButton(resetString);

        // The select-all box, kept in step with the tree root by updateShowAndSelectState().
        selectCheckBox = new TristateCheckBox(TableResourceManager.getString("TABLE_ASSISTANT_SELECT_BOX")) {
            private final ColumnChooser owner;

            {
				owner = ColumnChooser.this;
            }

            // A click cycles 0 to 1, 1 to 0, and 2 to 1, so state 2 can only be set from code.
            // Other values are left unchanged.
            public void nextState() {
                switch (getState()) {
                case 0:
                    setState(1);
                    break;
                case 1:
                    setState(0);
                    break;
                case 2:
                    setState(1);
                    break;
                default:
                }
            }
        };
    }

    /**
     * Order matters: the listeners and actions refer to the components created by
     * initComponents().
     */
    protected void install() {
        this.initComponents();
        this.installListeners();
        this.installActions();
    }

    protected void installActions() {
        // Escape clicks the cancel button.
        ActionListener actionListener = new ActionListener() {
			final private ColumnChooser owner;
        	{
        		owner = ColumnChooser.this;
        	}
			public void actionPerformed(ActionEvent e) {
				owner.cancelButton.doClick();
			}
        };

        KeyStroke stroke = KeyStroke.getKeyStroke('\u001b');

        // WHEN_IN_FOCUSED_WINDOW lets Escape work from any component in the dialog, not just the
        // button.
        this.cancelButton.registerKeyboardAction(actionListener, stroke,
            JComponent.WHEN_IN_FOCUSED_WINDOW);

        final ColumnChooser owner = this;

        // Requires the dialog from getDialog() to exist.
        this.cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                owner.dialog.dispose();
                owner.dialog.setVisible(false);
            }
        });
    }

    protected void installListeners() {
        // The buttons react to mouse clicks. Disabled Swing components still deliver mouse events,
        // so each handler checks isEnabled() first.
        groupButton.addMouseListener(new MouseAdapter() {
			final private ColumnChooser owner;
        	{
        		owner = ColumnChooser.this;
        	}
            public void mouseClicked(MouseEvent e) {
                if (!owner.groupButton.isEnabled()) {
                    return;
                }
                int row = owner.table.getSelectedRow();
                if ((row >= 0) && (owner.table.getRowCount() != 0)) {
                    groupSelected(owner);
                }
            }
        });

        unGroupButton.addMouseListener(new MouseAdapter() {
			final private ColumnChooser owner;
        	{
        		owner = ColumnChooser.this;
        	}
            public void mouseClicked(MouseEvent e) {
                if (!owner.unGroupButton.isEnabled()) {
                    return;
                }
                int row = owner.table.getSelectedRow();
                if ((row >= 0) && (owner.table.getRowCount() != 0)) {
                    DefaultMutableTreeNode node = 
                    	(DefaultMutableTreeNode) owner.table.getTreeTableModelAdapter().nodeForRow(row);
                    ungroupNodeFor(owner, node);
                }
            }
        });

        showButton.addMouseListener(new MouseAdapter() {
        	final private ColumnChooser owner;
        	{
        		owner = ColumnChooser.this;
        	}
        	public void mouseClicked(MouseEvent e) {
        		if (!owner.showButton.isEnabled()) {
        			return;
        		}
        		int row = owner.table.getSelectedRow();
        		if ((row >= 0) && (owner.table.getRowCount() != 0)) {
        			int[] rows = owner.table.getSelectedRows();
        			for (int i = 0; i < rows.length; i++) {
        				Object node = owner.table.getTreeTableModelAdapter().nodeForRow(rows[i]);
        				TreePath path = TableAssistant.findColumnPath(getModel(owner).getColumn(node), getModel(owner));
        				getModel(owner).updateVisibility(path, true, true);
        			}
        			refreshShowAndSelectState(owner);
        		}
        	}
        }
        );

        hideButton.addMouseListener(new MouseAdapter() {
        	final private ColumnChooser owner;
        	{
        		owner = ColumnChooser.this;
        	}
        	public void mouseClicked(MouseEvent e) {
        		if (!owner.hideButton.isEnabled()) {
        			return;
        		}
        		int row = owner.table.getSelectedRow();
        		if ((row >= 0) && (owner.table.getRowCount() != 0)) {
        			int[] rows = owner.table.getSelectedRows();
        			for (int i = 0; i < rows.length; i++) {
        				Object node = owner.table.getTreeTableModelAdapter().nodeForRow(rows[i]);
        				TreePath path = TableAssistant.findColumnPath(getModel(owner).getColumn(node), getModel(owner));
        				getModel(owner).updateVisibility(path, false, true);
        			}

        			// Need to update the select check box state based on the
        			// new state of the tree check box selection model...
        			refreshShowAndSelectState(owner);
        		}
        	}
        }
        );

        moveUpButton.addMouseListener(new MouseAdapter() {
        	final private ColumnChooser owner;
        	{
        		owner = ColumnChooser.this;
        	}
        	public void mouseClicked(MouseEvent e) {
        		if (!owner.moveUpButton.isEnabled()) {
        			return;
        		}
        		int row = owner.table.getSelectedRow();
        		if ((row >= 0) && (owner.table.getRowCount() != 0)) {
        			int[] rows = owner.table.getSelectedRows();
        			// row is the lowest selected row, which is the same as rows[0]. The enabled
        			// button means updateMoveButtons() has accepted the range as adjacent
        			// siblings.
        			Object firstNode = owner.table.getTreeTableModelAdapter().nodeForRow(row);
        			Object lastNode = owner.table.getTreeTableModelAdapter().nodeForRow(rows[rows.length - 1]);
        			MutableTreeNode firstTreeNode = (MutableTreeNode) firstNode;
        			int firstIndex = firstTreeNode.getParent().getIndex(firstTreeNode);
        			int lastIndex = firstTreeNode.getParent().getIndex((MutableTreeNode) lastNode);

        			getModel(owner).fireRowsMapped(null);

        			// Example: siblings at indexes 2 to 4 move so that the range starts at index
        			// 1.
        			getModel(owner).moveNode((MutableTreeNode) firstTreeNode.getParent(),
        					firstIndex,
        					lastIndex,
        					firstIndex - 1);

        			// Update the move buttons.
        			refreshMoveButtons(owner);
        		}
        	}
        }
        );

        moveDownButton.addMouseListener(new MouseAdapter() {
        	final private ColumnChooser owner;
        	{
        		owner = ColumnChooser.this;
        	}
        	public void mouseClicked(MouseEvent e) {
        		if (!owner.moveDownButton.isEnabled()) {
        			return;
        		}
        		int row = owner.table.getSelectedRow();
        		if ((row >= 0) && (owner.table.getRowCount() != 0)) {
        			int[] rows = owner.table.getSelectedRows();
        			Object firstNode = owner.table.getTreeTableModelAdapter().nodeForRow(row);
        			Object lastNode = owner.table.getTreeTableModelAdapter().nodeForRow(rows[rows.length - 1]);
        			MutableTreeNode firstTreeNode = (MutableTreeNode) firstNode;
        			int firstIndex = firstTreeNode.getParent().getIndex(firstTreeNode);

        			int lastIndex = firstTreeNode.getParent().getIndex((MutableTreeNode)
        					lastNode);

        			getModel(owner).fireRowsMapped(null);

        			// Example: siblings at indexes 2 to 4 move so that the range starts at index
        			// 3.
        			getModel(owner).moveNode((MutableTreeNode) firstTreeNode.getParent(),
        					firstIndex,
        					lastIndex,
        					firstIndex + 1);

        			// Update the move buttons.
        			refreshMoveButtons(owner);
        		}
        	}
        }
        );

        widthField.addFocusListener(new FocusListener() {
        	final private ColumnChooser owner;
        	{
        		owner = ColumnChooser.this;
        	}
            public void focusLost(final FocusEvent e) {
                // Leaving the field applies the width. The OK button relies on this, since it
                // takes the focus before its action runs.
                applyWidthFromFieldFor(owner, e);
            }

            public void focusGained(FocusEvent e) {
            }
        });

        // Enter applies the width as well.
        widthField.addKeyListener(new KeyAdapter() {
			final private ColumnChooser owner;
        	{
        		owner = ColumnChooser.this;
        	}
            public void keyTyped(final KeyEvent e) {
                // VK_ENTER equals '\n', the character that a typed Enter delivers.
                if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                applyWidthFromFieldFor(owner, null);
                }
            }
        });

        // Resize the columns when a node expands or collapses.
        table.getTree().addTreeExpansionListener(new ColumnChooserExpansionListener(this));

        // Track the selection of the rows to determine the width of the
        // currently selected range, the nodes that are visible, and if the
        // move up/down can occur.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            private final ColumnChooser owner;

            {
                owner = ColumnChooser.this;
            }

            public void valueChanged(final ListSelectionEvent e) {
                // Don't care about "adjusting" type events.
                if (e.getValueIsAdjusting()) {
                    return;
                }
                onSelectionChangedFor(owner, e);
            }
        });

        // Refresh the buttons on every click in the table.
        table.addMouseListener(new MouseAdapter() {
            private final ColumnChooser owner;

            {
                owner = ColumnChooser.this;
            }

            public void mouseClicked(MouseEvent e) {
                onSelectionChangedFor(owner, null);
            }
        });

        // Process the check box when it is selected or cleared.
        selectCheckBox.addItemListener(new ItemListener() {
            private final ColumnChooser owner;

            {
                owner = ColumnChooser.this;
            }

            public void itemStateChanged(ItemEvent e) {
                // Ignore changes made from code.
                if (!isItemListenerEnabled(owner)) {
                    return;
                }

                // Get the selection model.
                CheckBoxTree tree = (CheckBoxTree) owner.table.getTree();
                CheckBoxTreeSelectionModel selectModel =
                        tree.getCheckBoxSelectionModel();

                int stateChange = e.getStateChange();

                // Checking the box selects the root path in the checkbox model, and clearing it
                // removes that path.
                if (stateChange == ItemEvent.SELECTED) {
                    Object rootNode = tree.getModel().getRoot();
                    TreePath rootTreePath = new TreePath(rootNode);
                    selectModel.setSelectionPath(rootTreePath);
                }
                else {
                    if (stateChange == ItemEvent.DESELECTED) {
                        Object rootNode = tree.getModel().getRoot();
                        TreePath rootTreePath = new TreePath(rootNode);
                        selectModel.removeSelectionPath(rootTreePath);
                    }
                }
            }
        });
    }

    private JButton createButton(String title) {
        return new JButton(title);
    }

    /**
     * Needs a bound model, so call it after bindModel().
     */
    public void setAllowEditing(boolean allowEditing) {
        this.allowEditing = allowEditing;
        getModel(this).setAllowEditing(allowEditing);
    }

    /**
     * Binds the column tree model to the chooser and its table.
     */
    void bindModel(ColumnTreeModel model) {
        this.model = model;
        table.setTreeTableModel(model);

        // Keep the table assistant off this table's column model.
        table.getTableAssistant().unregister(table.getColumnModel());

        CheckBoxTree tree = (CheckBoxTree) table.getTree();
        tree.setCheckBoxSelectionModel(model.getCheckBoxSelectionModel());
    }

    public void setShowGroup(boolean showGroup) {
        this.showGroup = showGroup;
        updateButtonVisibility();
    }

    public void setShowMove(boolean showMove) {
        this.showMove = showMove;
        updateButtonVisibility();
    }

    /**
     * Moves a group's children up into the group's parent and then removes the group node. A node
     * without children is left in place, but the buttons and columns are still refreshed.
     */
    private void ungroupNode(DefaultMutableTreeNode node) {
        // Only a node with children can be ungrouped.
        if (node.getDepth() >= 1) {
            // parent could be a group.
            int parentIndex = node.getParent().getIndex(node);

            int childCount = getModel(this).getChildCount(node);

            // Pick up the columns that were visible.
            List temp = new ArrayList();

            // Move the children out of the group one-by-one.
            while (childCount-- > 0) {
                DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)
                        getModel(this).getChild(node, (childCount));

                //
                // If the column is visible, then revive it later on.
                //
                TableColumn column = getModel(this).getColumn(childNode);
                if (column instanceof GroupTableColumn) {
                    // Revive anything that was really visible.
                    Enumeration children =
                            ((GroupTableColumn) column).getTrueTableColumns();
                    while (children.hasMoreElements()) {
                        TableColumn realColumn = (TableColumn)
                                children.nextElement();
                        TreePath realColumnPath =
                                TableAssistant.findColumnPath(realColumn,
                                    getModel(this));
                        boolean isVisibleColumn =
                                getModel(this).isVisible(realColumnPath);
                        if (isVisibleColumn) {
                            temp.add(realColumn);
                        }
                    }
                }
                else {
                    TreePath childPath = TableAssistant.findColumnPath(column, getModel(this));
                    boolean isVisibleColumn =
                            getModel(this).isVisible(childPath);
                    if (isVisibleColumn) {
                        temp.add(column);
                    }
                }

                getModel(this).insertNodeInto(childNode,
                        (MutableTreeNode)
                        node.getParent(), parentIndex);
            }

            // Remove the group node.
            getModel(this).removeNodeFromParent(node);

            // Their child nodes that were visible need revive.
            for (int i = 0; i < temp.size(); ++i) {
                TableColumn column = (TableColumn) temp.get(i);
                TreePath liveColumnPath = TableAssistant.findColumnPath(column,
                        getModel(this));
                if (liveColumnPath != null) {
                    getModel(this).setVisible(liveColumnPath, true);
                }
            }
        }

        // Resize the columns.
        table.getTableAssistant().resizeColumnToContents(0);
        table.getTableAssistant().resizeColumnToContents(1);

        updateGroupButtons();
        updateMoveButtons();

        updateShowAndSelectState();

        updateWidthField();
    }

    /**
     * Whenever the selection model changes, the buttons and the width field
     * are updated based on the new selection state. If there is no selection
     * all of them are disabled.
     */
    private void onSelectionChanged(ListSelectionEvent e) {
        refreshFromSelection(e);
    }

    /**
     * With no rows or no selection every control is disabled. selectedRows is only replaced while
     * something is selected.
     */
    private void refreshFromSelection(final ListSelectionEvent e) {
        // Nothing selected? Disable everything and clear the width field.
        if ((table.getRowCount() == 0)
                || (table.getSelectedRow() == -1)) {
            showButton.setEnabled(false);
            hideButton.setEnabled(false);
            moveUpButton.setEnabled(false);
            moveDownButton.setEnabled(false);
            groupButton.setEnabled(false);
            unGroupButton.setEnabled(false);
            widthField.setEnabled(false);
            widthField.setText("");
            return;
        }

        int row = table.getSelectedRow();
        selectedRows = table.getSelectedRows();

        // No selection? No changes necessary.
        if (row < 0) {
            return;
        }

        updateWidthField();

        // Is the selection range still contiguous?
        updateMoveButtons();

        // Is the grouping valid?
        updateGroupButtons();

        // Update the show/hide buttons and the select check box.
        updateShowAndSelectState();
    }

    //
    // Accessor for the button visibility update.
    //
    static void refreshButtonVisibility(ColumnChooser cc) {
        cc.updateButtonVisibility();
    }

    //
    // Make the model accessible for the code in the inner-class.
    //
    static ColumnTreeModel getModel(ColumnChooser cc) {
        return cc.model;
    }

    //
    // Bridge for access to selectionSyncEnabled.
    //
    static boolean setSelectionSyncEnabled(ColumnChooser cc, boolean b) {
        cc.selectionSyncEnabled = b;
        return b;
    }

    static boolean isSelectionSyncEnabled(ColumnChooser cc) {
        return cc.selectionSyncEnabled;
    }

    //
    // Loads a class by name.
    //
    static Class loadClass(String staticName) {
        try {
            return Class.forName(staticName);
        }
        catch (ClassNotFoundException e) {
            // Turns a missing class into an Error, so callers need no checked exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    //
    // Accessor gateway for grouping.
    //
    static void groupSelected(ColumnChooser cc) {
        cc.groupSelectedColumns();
    }

    static void ungroupNodeFor(ColumnChooser cc, DefaultMutableTreeNode node) {
        cc.ungroupNode(node);
    }

    //
    // Accessor gateway for show/hide.
    //
    static void refreshShowAndSelectState(ColumnChooser cc) {
        cc.updateShowAndSelectState();
    }

    //
    // Accessor gateway for move up/down.
    //
    static void refreshMoveButtons(ColumnChooser cc) {
        cc.updateMoveButtons();
    }

    //
    // Accessor gateway for Width.
    //
    static void applyWidthFromFieldFor(ColumnChooser cc, FocusEvent e) {
        cc.applyWidthFromField(e);
    }

    //
    // Accessor gateway for
    // valueChanged
    //
    static void onSelectionChangedFor(ColumnChooser cc, ListSelectionEvent e) {
        cc.onSelectionChanged(e);
    }

    //
    // itemListenerEnabled
    //
    static boolean isItemListenerEnabled(ColumnChooser cc) {
        return cc.itemListenerEnabled;
    }
}
