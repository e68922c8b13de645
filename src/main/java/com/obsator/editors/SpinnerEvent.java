package com.obsator.editors;

import java.util.EventObject;

/**
 * Tells a SpinnerListener which arrow of a spinner was pressed.
 */
public class SpinnerEvent extends EventObject {

  /** The id of a step up. */
  public static final int UP = 0;

  /** The id of a step down. */
  public static final int DOWN = 1;

  private int id;

  /**
   * @param source the spinner
   * @param id     UP (0) or DOWN (1)
   */
  public SpinnerEvent(Object source, int id) {
    super(source);
    this.id = id;
  }

  /** @return UP (0) for a step up, DOWN (1) for a step down */
  public int getID() {
    return id;
  }
}
