package com.obsator.editors;

import java.util.EventListener;

/**
 * Notified when an arrow of a spinner is pressed.
 */
public interface SpinnerListener extends EventListener {

  void onSpinnerChanged(SpinnerEvent evt);
}
