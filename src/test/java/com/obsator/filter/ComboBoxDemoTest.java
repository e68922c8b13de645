/*
 * Runs the demo's main method and drives its window on the event thread. It finds the demo's
 * CheckBoxComboBox and controls with a depth-first search of the component tree. A first step
 * turns check mode on, switches the look and feel through the skin panel and reopens the popup. A
 * second step checks that clicking a popup row still checks an item. The finally block disposes
 * the frame and restores the look and feel that was active before the run.
 */
package com.obsator.filter;

import static com.obsator.component.CheckComboBoxTest.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Test;

import com.obsator.common.gui.SkinPanel;

public class ComboBoxDemoTest {
    /**
     * Searches depth-first in child order and returns the first match, or null if nothing matches.
     * A child that is itself of the type is returned without looking inside it.
     */
    static Component find(Container c, Class type) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component child = c.getComponent(i);
            Component found = type.isInstance(child) ? child : child instanceof Container ? find((Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The demo's window: the "show" box turns check mode on, and a look and feel picked in the
     * skin panel reaches the combo box, whose popup, shown before, still checks items.
     */
    @Test
    public void showBoxAndSkinPanel() throws Exception {
        // Saved before the demo runs so the finally block can put it back; without that, Nimbus
        // would stay installed for later tests.
        final LookAndFeel lookAndFeel = UIManager.getLookAndFeel();
        ComboBoxDemo.main(new String[0]);
        // Assumes the demo's window is the last frame in the list once main has returned.
        final JFrame frame = (JFrame) Frame.getFrames()[Frame.getFrames().length - 1];
        final CheckBoxComboBox box = (CheckBoxComboBox) find(frame, CheckBoxComboBox.class);
        try {
            assertEquals(Arrays.asList("Alice", "Bob", "Carol"), Arrays.asList(box.getItemAt(0), box.getItemAt(1), box.getItemAt(2)));
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    ((JCheckBox) find(frame, JCheckBox.class)).doClick();
                    assertTrue(box.isCheckMode());
                    box.showPopup();
                    // Closes the popup through OK before the look and feel changes.
                    box.getOkButton().doClick();
                    JComboBox skins = (JComboBox) find((Container) find(frame, SkinPanel.class), JComboBox.class);
                    skins.setSelectedItem("Nimbus");
                    assertEquals("Nimbus", UIManager.getLookAndFeel().getName());
                    // Nimbus is built on Synth, so a Synth UI class shows that the combo box was
                    // updated to the newly picked look and feel.
                    assertTrue(box.getUI().getClass().getName().indexOf("Synth") >= 0);
                    box.showPopup();
                }
            });
            // This is a separate invokeAndWait, so any events queued by the showPopup call above
            // have run before the row is clicked.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // popupList, clickRow and checkBoxStateOf are helpers statically imported from
                    // CheckComboBoxTest.
                    JList list = popupList(box);
                    clickRow(list, 1);
                    // In check mode, a row click keeps the popup open and makes Bob the only
                    // selected value.
                    assertTrue(box.isPopupVisible());
                    assertEquals(Arrays.asList("Bob"), box.getSelectedValues());
                    assertEquals(1, checkBoxStateOf(list, 1));
                }
            });
        } finally {
            // Runs on the event thread, and runs even when an assertion above failed.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    frame.dispose();
                    try {
                        UIManager.setLookAndFeel(lookAndFeel);
                    } catch (Exception e) {
                        // Runnable.run cannot throw checked exceptions, so the look-and-feel
                        // failure is wrapped.
                        throw new RuntimeException(e);
                    }
                }
            });
        }
    }
}
