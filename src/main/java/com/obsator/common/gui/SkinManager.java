package com.obsator.common.gui;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Follows the look and feel: whenever a new one is set through UIManager, the main component and
 * all that it contains take it on.
 */
public final class SkinManager {
    private static SkinManager instance;

    private Component mainComponent;

    private SkinManager() {
        UIManager.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if ("lookAndFeel".equals(evt.getPropertyName()) && mainComponent != null) {
                    SwingUtilities.updateComponentTreeUI(mainComponent);
                }
            }
        });
    }

    public static synchronized SkinManager instance() {
        if (instance == null) {
            instance = new SkinManager();
        }
        return instance;
    }

    public void setMainComponent(Component mainComponent) {
        this.mainComponent = mainComponent;
    }
}
