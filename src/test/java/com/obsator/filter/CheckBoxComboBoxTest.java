/*
 * Tests the check mode of the filter package's check-box combo box, using the component package
 * test's helpers and an override that marks each value's text.
 */
package com.obsator.filter;

import static com.obsator.component.CheckComboBoxTest.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class CheckBoxComboBoxTest {
    @Test
    public void checkModeInThePopupAndShownText() throws Exception {
        final CheckBoxComboBox box = new CheckBoxComboBox() {
            public String toText(Object value) {
                // The expected texts below show where this override is applied: in check mode
                // only.
                return "<" + value + ">";
            }
        };
        box.setModel(new DefaultComboBoxModel(new Vector(Arrays.asList("Alice", "Bob", "Carol"))));
        box.setCheckMode(true);
        box.checkItem("Alice");
        box.checkItem("Carol");
        assertEquals("<Alice>;<Carol>", shownText(box));
        box.uncheckItem("Alice");
        assertEquals("<Carol>", shownText(box));

        JFrame frame = showPopup(box);
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    JList list = popupList(box);
                    clickRow(list, 1);
                    // Row 1 checks Bob, and row 2 unchecks Carol, who was checked before, leaving
                    // Bob alone.
                    clickRow(list, 2);
                    assertTrue(box.isPopupVisible());
                    assertEquals(Arrays.asList("Bob"), box.getSelectedValues());
                    box.getOkButton().doClick();
                    assertFalse(box.isPopupVisible());
                    assertEquals("<Bob>", shownText(box));

                    box.showPopup();
                    box.getCancelButton().doClick();
                    assertFalse(box.isPopupVisible());
                }
            });
            box.setCheckMode(false);
            // Out of check mode, the field shows Carol without the override's marks.
            assertEquals("Carol", shownText(box));
        } finally {
            frame.dispose();
        }
    }
}
