package com.obsator.editors;

import javax.swing.JTextField;

/**
 * A text field holding a time of day as "HH:mm", or "HH:mm:ss" when seconds are shown.
 */
public class TimeField extends JTextField {

  public TimeField() {
    // wide enough for "00:00:00"
    super(8);
  }

  /** @return the hours, or -1 when the field is empty or holds no time */
  public int getHours() {
    return getPart(0);
  }

  /** @return the minutes, or -1 when the field is empty or holds no time */
  public int getMinutes() {
    return getPart(1);
  }

  /** @return the seconds, or -1 when the field is empty or holds no time or no seconds */
  public int getSeconds() {
    return getPart(2);
  }

  /**
   * Returns one colon-separated part of the text when every part present is a number in range;
   * otherwise -1.
   */
  private int getPart(int index) {
    String[] parts = getText().trim().split(":");
    if (parts.length < 2 || parts.length > 3 || index >= parts.length) {
      return -1;
    }
    int ret = -1;
    for (int i = 0; i < parts.length; i++) {
      int value;
      try {
        value = Integer.parseInt(parts[i]);
      } catch (NumberFormatException e) {
        return -1;
      }
      if (value < 0 || value > (i == 0 ? 23 : 59)) {
        return -1;
      }
      if (i == index) {
        ret = value;
      }
    }
    return ret;
  }

  /** Sets the time shown until a day is chosen, as "HH:mm" or "HH:mm:ss". */
  public void setDefaultTime(String time) {
    setText(time);
  }

  /** Drops the seconds from the time in the field when they are hidden. */
  public void setShowSeconds(boolean show) {
    if (!show && getSeconds() != -1) {
      String text = getText().trim();
      setText(text.substring(0, text.lastIndexOf(':')));
    }
  }
}
