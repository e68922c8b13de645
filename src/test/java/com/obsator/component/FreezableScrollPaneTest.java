/*
 * Checks that a freezable scroll pane keeps its edge strips fixed while its centre scrolls.
 * Scrolling to a rectangle brings that rectangle into the centre area. The painted viewport shows
 * the view's own edges in the strips and the scrolled part in the middle.
 */
package com.obsator.component;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class FreezableScrollPaneTest {
    /**
     * The colour of a view pixel: one per 50 x 50 cell.
     */
    static int colorAt(int x, int y) {
        // Each 50 by 50 cell gets its own colour. For example, x 620 and y 510 give red 12 * 12 =
        // 144 and green 10 * 12 = 120, and the last cell, 19, stays within 255 at 228.
        return new Color(x / 50 * 12, y / 50 * 12, 100).getRGB();
    }

    @Test
    public void edgeStripsStayPutWhileTheCentreScrolls() throws Exception {
        final JPanel view = new JPanel() {
            protected void paintComponent(Graphics g) {
                for (int x = 0; x < 1000; x += 50) {
                    for (int y = 0; y < 1000; y += 50) {
                        g.setColor(new Color(colorAt(x, y)));
                        g.fillRect(x, y, 50, 50);
                    }
                }
            }
        };
        view.setPreferredSize(new Dimension(1000, 1000));
        final FreezableScrollPane pane = new FreezableScrollPane(view);
        // These are the four sizes the pane asks of the freezable. Each pixel probed below sits
        // within the matching size from its edge: 10 of 50 at the left, 5 of 30 at the top, 5 of
        // 40 at the right and 5 of 20 at the bottom.
        pane.setFreezable(new DefaultFreezable() {
            public int getCenterWidthLeft() {
                return 50;
            }

            public int getCenterWidthRight() {
                return 40;
            }

            public int getCenterHeightTop() {
                return 30;
            }

            public int getCenterHeightBottom() {
                return 20;
            }
        });
        final JFrame frame = new JFrame();
        frame.getContentPane().add(pane);
        // The frame is far smaller than the 1000 by 1000 view, so there is room to scroll both
        // ways.
        frame.setBounds(100, 100, 420, 340);
        frame.setVisible(true);
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    pane.updateFreezePane();
                    view.scrollRectToVisible(new Rectangle(600, 500, 40, 40));
                }
            });
            // This second pass on the event thread runs after anything the first pass queued, so
            // the scroll has settled before it is measured.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // The view position plus the centre's offset and size gives the centre's far
                    // edge in view coordinates: 600 + 40 = 640 across and 500 + 40 = 540 down.
                    JViewport viewport = pane.getViewport();
                    Rectangle center = pane.getFreezableAreaCenter();
                    Point p = viewport.getViewPosition();
                    // the rectangle ends at the right and bottom edges of the scrolling cell
                    assertEquals(640, p.x + center.x + center.width);
                    assertEquals(540, p.y + center.y + center.height);

                    BufferedImage image = new BufferedImage(viewport.getWidth(), viewport.getHeight(), BufferedImage.TYPE_INT_RGB);
                    // Painting the viewport into an image lets the test read its pixels without
                    // using the screen.
                    viewport.paint(image.getGraphics());
                    int w = viewport.getWidth();
                    int h = viewport.getHeight();
                    // the frozen strips show the view's edges, the centre the scrolled part
                    assertEquals(colorAt(10, 10), image.getRGB(10, 10));
                    assertEquals(colorAt(10, p.y + 100), image.getRGB(10, 100));
                    assertEquals(colorAt(999, p.y + 100), image.getRGB(w - 5, 100));
                    assertEquals(colorAt(p.x + 100, 5), image.getRGB(100, 5));
                    assertEquals(colorAt(p.x + 100, 995), image.getRGB(100, h - 5));
                    assertEquals(colorAt(999, 999), image.getRGB(w - 5, h - 5));
                    assertEquals(colorAt(p.x + 100, p.y + 100), image.getRGB(100, 100));
                }
            });
        } finally {
            frame.dispose();
        }
    }
}
