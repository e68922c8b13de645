package com.obsator.component;

/**
 * Freezes nothing: every strip has size 0. Subclasses override the getters of the strips they
 * freeze.
 */
public class DefaultFreezable implements Freezable {
    public int getCenterWidthLeft() {
        return 0;
    }

    public int getCenterWidthRight() {
        return 0;
    }

    public int getCenterHeightTop() {
        return 0;
    }

    public int getCenterHeightBottom() {
        return 0;
    }

    public int getColumnWidthLeft() {
        return 0;
    }

    public int getColumnWidthRight() {
        return 0;
    }

    public int getRowHeightTop() {
        return 0;
    }

    public int getRowHeightBottom() {
        return 0;
    }
}
