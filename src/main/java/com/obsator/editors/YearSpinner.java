package com.obsator.editors;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.EventListenerList;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * Two small arrow buttons, up above down, that step the year of a JDateChooser. The spinner holds
 * no value itself: each press is passed on to the SpinnerListeners.
 */
public class YearSpinner extends JPanel {

  private EventListenerList spinnerListeners = new EventListenerList();

  public YearSpinner() {
    super(new GridLayout(2, 1));
    add(createArrow(SwingConstants.NORTH, SpinnerEvent.UP));
    add(createArrow(SwingConstants.SOUTH, SpinnerEvent.DOWN));
  }

  private BasicArrowButton createArrow(int direction, final int id) {
    BasicArrowButton arrow = new BasicArrowButton(direction);
    arrow.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            fireSpinnerChanged(id);
          }
        });
    return arrow;
  }

  public void addSpinnerListener(SpinnerListener l) {
    spinnerListeners.add(SpinnerListener.class, l);
  }

  private void fireSpinnerChanged(int id) {
    SpinnerEvent evt = new SpinnerEvent(this, id);
    SpinnerListener[] listeners = spinnerListeners.getListeners(SpinnerListener.class);
    for (int i = 0; i < listeners.length; i++) {
      listeners[i].onSpinnerChanged(evt);
    }
  }
}
