/*
 * Opens a demo window holding a CheckBoxComboBox over three names, with a skin panel above it and
 * a "show" check box that switches the combo in and out of check mode.
 */
package com.obsator.filter;

import com.obsator.ui.ComboBoxFactory;
import com.obsator.common.gui.SkinManager;
import com.obsator.common.gui.SkinPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

class ComboBoxDemo {
    public static void main(String[] args) {
        SkinPanel skinPanel = new SkinPanel();
        CheckBoxComboBox combo = new CheckBoxComboBox();

        Vector items = new Vector();
        items.add("Alice");
        items.add("Bob");
        items.add("Carol");

        // Replacing the model makes the combo rebuild its tree with the three names.
        combo.setModel(new DefaultComboBoxModel(items));

        JPanel panel = new JPanel(new BorderLayout());

        JCheckBox showBox = new JCheckBox("show");
        showBox.addActionListener(new ActionListener() {
            private final CheckBoxComboBox comboBox;
            private final JCheckBox checkBox;

            {
                comboBox = combo;
                checkBox = showBox;
            }
            public void actionPerformed(ActionEvent e) {
                comboBox.setCheckMode(checkBox.isSelected());
            }
        });

        panel.add(showBox, "East");
        panel.add(combo, "South");
        panel.add(skinPanel, "North");

        ComboBoxFactory.DemoFrame frame = ComboBoxFactory.createFrame();
        frame.setContent(panel);

        // The frame is registered with SkinManager before it is shown.
        SkinManager.instance().setMainComponent(frame);
        frame.setVisible(true);
    }
}
