/*
 * Tests a check-box combo box in two ways: the values picked through calls and through clicks in
 * its open popup, and the text its field shows. The static helpers read the box the way Swing
 * paints it and send it raw mouse events. The filter package's check-box combo box test reuses
 * them by static import.
 */
package com.obsator.component;

import static org.junit.Assert.*;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboPopup;

import org.junit.Test;

/**
 * Its helpers serve the tests of the other check-box combo box too.
 */
public class CheckComboBoxTest {
    /**
     * The text the combo box paints in its field.
     */
    public static String shownText(JComboBox box) {
        // Index -1 asks the renderer for the closed box's field rather than a list row; the cast
        // holds only while the renderer is a JLabel.
        JLabel label = (JLabel) box.getRenderer().getListCellRendererComponent(new JList(), box.getSelectedItem(), -1, false, false);
        return label.getText();
    }

    public static JList popupList(JComboBox box) {
        // Child 0 of a Basic-derived combo UI is its popup, whose list holds the shown rows.
        return ((BasicComboPopup) box.getUI().getAccessibleChild(box, 0)).getList();
    }

    public static void clickRow(JList list, int row) {
        // The press and the release land 5 and 3 pixels inside the row's cell bounds, with no
        // clicked event between them.
        Rectangle r = list.getCellBounds(row, row);
        list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, r.x + 5, r.y + 3, 1, false, MouseEvent.BUTTON1));
        list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_RELEASED, 0, 0, r.x + 5, r.y + 3, 1, false, MouseEvent.BUTTON1));
    }

    /**
     * The state of the check box that the popup list draws in a row.
     */
    public static int checkBoxStateOf(JList list, int row) {
        Container c = (Container) list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(row), row, false, false);
        // The renderer's first child is the row's check box; the tests read state 1 as checked and
        // 0 as unchecked.
        return ((TristateCheckBox) c.getComponent(0)).getState();
    }

    /**
     * Shows the box in a frame and opens its popup.
     */
    public static JFrame showPopup(final JComboBox box) throws Exception {
        JFrame frame = new JFrame();
        frame.getContentPane().add(box, BorderLayout.NORTH);
        frame.setBounds(100, 100, 200, 200);
        // The box must be on screen before its popup can open, so the frame is shown first and the
        // popup is then opened on the event thread.
        frame.setVisible(true);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                box.showPopup();
            }
        });
        return frame;
    }

    @Test
    public void selectionRulesAndShownText() {
        CheckComboBox box = new CheckComboBox(new Object[] {"A", "B", "C"});
        box.setMultipleSelection(true);
        assertFalse(box.isEditable());

        box.addSelection("C");
        box.addSelection("A");
        box.addSelection("X");
        // X is not an item and is dropped. The values keep the order they were added in, while the
        // text lists them in item order, joined by a semicolon.
        assertEquals(Arrays.asList("C", "A"), box.getSelectedValues());
        assertEquals("A;C", shownText(box));

        box.removeSelection("C");
        assertEquals("A", shownText(box));

        box.setSelectedValues(Arrays.asList("C", "B", "Z"));
        // Setting the values drops Z and puts B before C, in item order.
        assertEquals(Arrays.asList("B", "C"), box.getSelectedValues());

        box.addItem("D");
        box.addSelection("B");
        assertEquals("B", shownText(box));
        box.selectAll();
        assertEquals("A;B;C;D", shownText(box));

        box.clearSelection();
        assertEquals("", shownText(box));
        box.setMultipleSelection(false);
        // Leaving multiple selection, the field shows A alone.
        assertEquals("A", shownText(box));
    }

    @Test
    public void checkingRowsInThePopupWithOkAndCancel() throws Exception {
        final CheckComboBox box = new CheckComboBox(new DefaultComboBoxModel(new Object[] {"A", "B", "C"}));
        box.setMultipleSelection(true);
        JFrame frame = showPopup(box);
        try {
            // The clicks and checks run on the event thread. A failed assertion there reaches the
            // test as the InvocationTargetException that invokeAndWait throws.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    JList list = popupList(box);
                    clickRow(list, 0);
                    clickRow(list, 2);
                    assertTrue(box.isPopupVisible());
                    // Each click changes the values at once, while the popup stays open.
                    assertEquals(Arrays.asList("A", "C"), box.getSelectedValues());
                    assertEquals(1, checkBoxStateOf(list, 0));
                    assertEquals(0, checkBoxStateOf(list, 1));
                    clickRow(list, 0);
                    assertEquals(0, checkBoxStateOf(list, 0));
                    box.getOkButton().doClick();
                    assertFalse(box.isPopupVisible());
                    // OK closes the popup, and the field shows C, the one row still checked.
                    assertEquals("C", shownText(box));

                    box.showPopup();
                    clickRow(list, 1);
                    box.getCancelButton().doClick();
                    assertFalse(box.isPopupVisible());
                }
            });
        } finally {
            frame.dispose();
        }
    }
}
