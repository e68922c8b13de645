package com.obsator.component;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A check box with a third, partial state. The states are 0 unchecked, 1 checked and 2 partial.
 * A partial box is not selected, so a click that checks it reports SELECTED to item listeners,
 * and it shows a square in its box.
 */
public class TristateCheckBox extends JCheckBox {
    private int state;

    /**
     * True while setState changes the button model, so that the change is not taken for a click.
     */
    private boolean settingState;

    public TristateCheckBox() {
        this(null);
    }

    public TristateCheckBox(String text) {
        super(text);
        // A click toggles the model's selection; the box moves to its next state instead.
        setModel(new JToggleButton.ToggleButtonModel() {
            public void setSelected(boolean b) {
                if (settingState) {
                    super.setSelected(b);
                } else {
                    nextState();
                }
            }
        });
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        settingState = true;
        try {
            getModel().setSelected(state == 1);
        } finally {
            settingState = false;
        }
        repaint();
    }

    /**
     * Code sets the state it asks for; only a click moves the box to its next state.
     */
    public void setSelected(boolean b) {
        setState(b ? 1 : 0);
    }

    /**
     * Called on a click: 0 goes to 1, 1 to 2 and 2 to 0.
     */
    public void nextState() {
        setState((state + 1) % 3);
    }

    /**
     * In the partial state a square is drawn over the unchecked box.
     */
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Icon icon = UIManager.getIcon("CheckBox.icon");
        if (state != 2 || icon == null) {
            return;
        }
        Insets insets = getInsets();
        Rectangle view = new Rectangle(insets.left, insets.top,
                getWidth() - insets.left - insets.right, getHeight() - insets.top - insets.bottom);
        Rectangle iconRect = new Rectangle();
        SwingUtilities.layoutCompoundLabel(this, getFontMetrics(getFont()), getText(), icon,
                getVerticalAlignment(), getHorizontalAlignment(), getVerticalTextPosition(),
                getHorizontalTextPosition(), view, iconRect, new Rectangle(), getIconTextGap());
        int size = Math.min(iconRect.width, iconRect.height) / 2 - 1;
        g.setColor(getForeground());
        g.fillRect(iconRect.x + (iconRect.width - size) / 2, iconRect.y + (iconRect.height - size) / 2, size, size);
    }
}
