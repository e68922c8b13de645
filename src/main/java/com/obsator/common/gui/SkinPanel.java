package com.obsator.common.gui;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.UIManager;

import com.obsator.error.ErrorHandler;

/**
 * Lets the user pick the look and feel from those installed. The choice is set through UIManager,
 * so a {@link SkinManager} brings it to its main component.
 */
public class SkinPanel extends JPanel {
    public SkinPanel() {
        super(new FlowLayout(FlowLayout.LEFT));
        final UIManager.LookAndFeelInfo[] infos = UIManager.getInstalledLookAndFeels();
        final JComboBox box = new JComboBox();
        for (int i = 0; i < infos.length; i++) {
            box.addItem(infos[i].getName());
            if (infos[i].getClassName().equals(UIManager.getLookAndFeel().getClass().getName())) {
                box.setSelectedIndex(i);
            }
        }
        box.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    UIManager.setLookAndFeel(infos[box.getSelectedIndex()].getClassName());
                } catch (Exception ex) {
                    ErrorHandler.handle(ex);
                }
            }
        });
        add(box);
    }
}
