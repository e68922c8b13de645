package com.obsator.editors;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * A dialog holding a JDateChooser with OK and Cancel buttons. Both buttons only hide the dialog,
 * so it can be shown again.
 */
public class DateChooserDialog extends JDialog {

  /**
   * @param parent         the component the dialog is displayed for; its frame owns the dialog
   * @param title          the title of the dialog
   * @param modal          true for a modal dialog
   * @param chooser        the chooser shown in the dialog
   * @param okListener     notified with command "OK" when OK is pressed
   * @param cancelListener notified with command "Cancel" when Cancel is pressed; may be null
   */
  public DateChooserDialog(
      Component parent, String title, boolean modal, JDateChooser chooser,
      ActionListener okListener, ActionListener cancelListener) {
    super(JOptionPane.getFrameForComponent(parent), title, modal);

    JButton ok = createButton(UIManager.getString("ColorChooser.okText"), "OK", okListener);
    JButton cancel =
        createButton(UIManager.getString("ColorChooser.cancelText"), "Cancel", cancelListener);

    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttonPanel.add(ok);
    buttonPanel.add(cancel);

    getContentPane().add(chooser, BorderLayout.CENTER);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    getRootPane().setDefaultButton(ok);

    pack();
    setLocationRelativeTo(parent);
  }

  private JButton createButton(String text, String command, final ActionListener listener) {
    JButton button = new JButton(text);
    button.setActionCommand(command);
    button.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            if (listener != null) {
              listener.actionPerformed(e);
            }
            setVisible(false);
          }
        });
    return button;
  }
}
