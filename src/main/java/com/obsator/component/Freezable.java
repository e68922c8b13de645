package com.obsator.component;

/**
 * The pixel sizes of the frozen strips of a {@link FreezableScrollPane}: the left, right, top and
 * bottom strips of the view, and the strips of the column and row headers. A size of 0 freezes
 * nothing on that side.
 */
public interface Freezable {
    int getCenterWidthLeft();

    int getCenterWidthRight();

    int getCenterHeightTop();

    int getCenterHeightBottom();

    int getColumnWidthLeft();

    int getColumnWidthRight();

    int getRowHeightTop();

    int getRowHeightBottom();
}
