/*
 * Shows a month as a Swing grid of day buttons under month and year selectors, with a time field
 * below, and keeps one optional selected date with its time. The month combo, the year field, the
 * year spinner and the day-click listeners lead into refreshSelection or getDateFromGUI, which
 * rebuild a Calendar from the widgets, and into loadDate, which lays the month out on the 42 day
 * buttons and redraws the highlight through updateSelectionDisplay. The selectedDate field is the
 * shared state: day clicks replace it, month and year changes move it only when keepSelectedDate
 * is set, and getSelectedDate folds the current time field into it. The panels are built once and
 * cached, so createPanel can rearrange them without losing their contents.
 */
package com.obsator.editors;

import com.obsator.common.gui.TableResourceManager;
import com.obsator.core.startup.AppInitializer;
import com.obsator.ui.ComboBoxFactory;
import com.obsator.util.NumberUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A panel for choosing a date and a time: month and year selectors, a grid of day buttons and a time field.
 */
public class JDateChooser extends JPanel {

  /**
   * Whether createPanel adds the time panel; setShowTimePanel changes it and rebuilds the layout
   * at once.
   */
  protected boolean showTimePanel;

  /**
   * Whether createPanel adds the day grid; the grid stays built while hidden and keeps its state.
   */
  protected boolean showDatePanel;

  /**
   * When true, changing month or year moves the selected date into the new month instead of
   * leaving it where it was; the constructor sets it to false.
   */
  protected boolean keepSelectedDate;

  private JPanel datePanel;

  private JPanel timePanel;

  private JPanel monthYearPanel;

  /**
   * Six weeks of seven days, 42 buttons, with index 0 the Monday of the first row; buttons outside
   * the shown month have empty text.
   */
  private JButton[] dayButtons;

  /**
   * Despite its name, true means month combo selections are acted on: MonthItemListener only calls
   * refreshSelection while it is true, and loadDate sets it false while it writes the combo
   * itself, so that write does not call back into refreshSelection and loadDate.
   */
  private boolean ignoreItemEvents = true;

  /**
   * The selected date and time, or null when nothing is selected; the day buttons show it only
   * when it falls in the displayed month and year.
   */
  private Calendar selectedDate;

  private JComboBox monthComboBox;

  private TimeField timeField;

  /**
   * Only set by createDialog; a double click on a day fires it, and while it is null a double
   * click does nothing.
   */
  private ActionListener okListener = null;

  /** Whether the time shows seconds. */
  private boolean showSeconds;

  /**
   * One UI shared by all day and weekday buttons; each button's setUI override installs it
   * whatever UI is offered.
   */
  private static ComponentUI buttonUI = ExtraTextButtonUI.createUI(null);

  /**
   * Create a JDateChooser.
   */

  public JDateChooser() {
    // JPanel's constructor calls updateUI before any field of this class is set, which is why
    // updateUI checks monthComboBox for null.
    super();
    AppInitializer.initialize();
    setLayout(new BorderLayout());

    showDatePanel = true;
    showTimePanel = true;
    setKeepSelectedDate(false);

    // Each build method creates and caches its panel; createPanel calls them again and gets the
    // cached panels back, and the combo, year field, day buttons and time field must all exist
    // before loadCurrentDate reads them.
    buildMonthYearPanel();
    buildDatePanel();
    buildTimePanel();
    createPanel();

    loadCurrentDate();
  }

  /**
   * @param clearDayText if true all buttons text is set to ""
   * @param clearColor   if true all buttons are reset to <code>Color.lightGray</code>
   */
  private void resetDayButtons(boolean clearDayText, boolean clearColor) {
    // Every button ends unpressed, bordered, without extra text and disabled; text and colour are
    // cleared only when asked.
    for (int i = 0; i < dayButtons.length; i++) {
      JButton btn = dayButtons[i];

      btn.getModel().setPressed(false);

      if (clearColor) {
        btn.setBackground(Color.lightGray);
        btn.setIcon(null);
      }

      if (clearDayText) {
        btn.setText("");
      }

      btn.setBorderPainted(true);

      btn.putClientProperty("extra", null);

      btn.setEnabled(false);
    }
  }

  /** Removes the highlight of the selected day and clears the selection. */
  public void clearSelectionDate() {
    // No selection means nothing to unhighlight and nothing to clear.
    if (selectedDate == null) {
      return;
    }

    // Only the displayed month has a button for the selected day; when another month is shown
    // there is no highlight to remove and only the field is cleared.
    Calendar selectedGuiDate = getDateFromGUI();

    if (selectedGuiDate.get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR)
        && selectedGuiDate.get(Calendar.MONTH) == selectedDate.get(Calendar.MONTH)) {
      String day = String.valueOf(selectedDate.get(Calendar.DAY_OF_MONTH));

      for (int i = 0; i < dayButtons.length; i++) {
        JButton btn = dayButtons[i];

        // Blank buttons have empty text and each day number appears once in a month, so the first
        // text match is the selected day's button.
        if (btn.getText().equals(day)) {
          btn.setBackground(Color.lightGray);
          btn.setBorderPainted(true);
          break;
        }
      }
    }

    selectedDate = null;
  }

  /**
   * Creates a button that always uses the shared ExtraTextButtonUI; without a mouse listener it
   * becomes a disabled weekday header.
   */
  private JButton createDayButton(
      String text, MouseListener mouseListener, MouseMotionListener motionListener) {
    JButton ret =
        new JButton(text) {
          public void setUI(ButtonUI ui) {
            // Ignores the UI passed in, so updateUI and look-and-feel changes keep the shared
            // buttonUI.
            super.setUI(buttonUI);
          }
        };

    if (mouseListener != null) {
      ret.addMouseListener(mouseListener);
    }

    if (motionListener != null) {
      ret.addMouseMotionListener(motionListener);
    }

    // buttons without a mouse listener (the weekday headers) are disabled
    if (mouseListener == null) {
      ret.setEnabled(false);
    }

    ret.setMargin(new Insets(2, 2, 2, 2));
    return ret;
  }

  /**
   * Fills the 7 by 7 grid: one row of weekday initials, then 42 day buttons whose initial index
   * text loadDate overwrites.
   */
  private void createButtons() {
    datePanel.removeAll();
    dayButtons = new JButton[42];

    // getShortWeekdays is indexed by the Calendar day constants, SUNDAY being 1 and SATURDAY 7,
    // with an empty entry at 0; the loop keeps one letter of each non-empty name and leaves the
    // empty one alone.
    String[] dayCharNames = new DateFormatSymbols().getShortWeekdays();

    for (int i = 0; i < dayCharNames.length; i++) {
      if (dayCharNames[i].length() > 1) {
        dayCharNames[i] = dayCharNames[i].substring(0, 1);
      }
    }

    // ---------------------------------------------------
    // ---- Mon
    JButton mon = createDayButton(dayCharNames[2], null, null);
    datePanel.add(mon);

    // ---- Tue
    JButton tue = createDayButton(dayCharNames[3], null, null);
    datePanel.add(tue);

    // ---- Wed
    JButton wed = createDayButton(dayCharNames[4], null, null);
    datePanel.add(wed);

    // ---- Thu
    JButton thu = createDayButton(dayCharNames[5], null, null);
    datePanel.add(thu);

    // ---- Fri
    JButton fri = createDayButton(dayCharNames[6], null, null);
    datePanel.add(fri);

    // ---- Sat
    JButton sat = createDayButton(dayCharNames[7], null, null);
    datePanel.add(sat);

    // ---- Sun
    JButton sun = createDayButton(dayCharNames[1], null, null);
    // Sunday is index 1 in the symbols but goes last, because the grid's weeks start on Monday,
    // matching the column mapping in loadDate.
    datePanel.add(sun);

    // ---- Day buttons
    for (int i = 0; i < 42; i++) {
      // Every day button shares one mouse listener and one motion listener; the content is aligned
      // to the top left, leaving room below for the extra text that ExtraTextButtonUI paints.
      final JButton dayButton = createDayButton(String.valueOf(i), dayMouseListener, dayMouseMotionListener);
      dayButton.setVerticalTextPosition(JButton.TOP);
      dayButton.setHorizontalTextPosition(JButton.CENTER);
      dayButton.setHorizontalAlignment(JButton.LEFT);
      dayButton.setVerticalAlignment(JButton.TOP);

      dayButtons[i] = dayButton;
      datePanel.add(dayButton);
    }
  }

  /**
   * Creates a new dialog containing the given JDateChooser object.
   *
   * @param parent         the component the dialog is displayed for
   * @param title          the String to display in the dialog's title bar
   * @param modal          true for a modal dialog, false for one that allows other windows to be active at the same time
   * @param chooser        JDateChooser object that the dialog contains
   * @param okListener     notified when the date is confirmed, also on a double click on a day
   * @param cancelListener passed on to the dialog
   * @return the new JDialog containing the JDateChooser component
   */
  public static JDialog createDialog(
      Component parent, String title, boolean modal, JDateChooser chooser, ActionListener okListener, ActionListener cancelListener) {
    // Stored on the chooser so handleDayClick can fire it on a double click; a later call replaces
    // it.
    chooser.okListener = okListener;
    DateChooserDialog dlg =
        new DateChooserDialog(parent, title, modal, chooser, okListener, cancelListener);
    return dlg;
  }

  private void createPanel() {
    // Removes and re-adds the cached panels so setShowDatePanel and setShowTimePanel can rearrange
    // them; hidden panels keep their state and come back when shown again.
    this.removeAll();

    add(buildMonthYearPanel(), BorderLayout.NORTH);
    if (showDatePanel) {
      add(buildDatePanel(), BorderLayout.CENTER);
    }

    if (showTimePanel) {
      add(buildTimePanel(), BorderLayout.SOUTH);
    }
  }

  /**
   * The new GregorianCalendar uses the default time zone and locale of the JVM.
   */
  private Calendar toCalendar(Date date) {
    Calendar c = new GregorianCalendar();
    c.setTime(date);

    return c;
  }

  /**
   * Builds the panel with the weekday headers and the day buttons.
   *
   * @return the date panel
   */
  private JPanel buildDatePanel() {
    // Created once; later calls, including those from createPanel and updateUI, return the same
    // panel.
    if (datePanel == null) {
      datePanel = new JPanel(new GridLayout(7, 7));
      datePanel.setBorder(new TitledBorder(TableResourceManager.getString("DATE_CHOOSER_DATE_TITLE")));

      createButtons();
    }
    return datePanel;
  }

  /** Parses a date in the short format; returns null if it cannot be parsed. */
  private Date parseDate(String strDate) {
    try {
      // The short date style of the default locale; text in any other format yields null.
      DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
      Date date = df.parse(strDate);
      return date;
    } catch (ParseException pe) {
      return null;
    }
  }

  /**
   * @return current JDateChooser date as a Calendar
   */
  public Calendar getDateFromGUI() {
    // The month index is 0-based, as Calendar.MONTH expects, because the combo holds exactly the
    // twelve month names.
    int monthIndex = monthComboBox.getSelectedIndex();
    int year = NumberUtils.parseStringToInt(yearField.getText());
    Calendar c = new GregorianCalendar();
    // clear leaves every field unset, so the day of month reads as 1 and the seconds as 0 unless
    // set below.
    c.clear();
    c.set(Calendar.YEAR, year);
    c.set(Calendar.MONTH, monthIndex);

    int hours = timeField.getHours();
    int mins = timeField.getMinutes();
    int secs = timeField.getSeconds();
    // A time part of -1 leaves that field at its cleared value; seconds are taken only while the
    // time field shows them.
    if (hours != -1) {
      c.set(Calendar.HOUR_OF_DAY, hours);
    }
    if (mins != -1) {
      c.set(Calendar.MINUTE, mins);
    }
    if (secs != -1 && showSeconds) {
      c.set(Calendar.SECOND, secs);
    }

    return c;
  }

  public boolean getKeepSelectedDate() {
    return keepSelectedDate;
  }

  /** @return the selected date as a Calendar object or <code>null</code> if no selection */
  public Calendar getSelectedDate() {
    if (selectedDate == null) {
      return selectedDate;
    }


    // the private selectedDate field gets only updated when a new date is clicked
    // but not if only the time changes, so we need to update it here
    int hours = timeField.getHours();
    int mins = timeField.getMinutes();
    int secs = timeField.getSeconds();
    if (hours != -1) {
      selectedDate.set(Calendar.HOUR_OF_DAY, hours);
    }
    if (mins != -1) {
      selectedDate.set(Calendar.MINUTE, mins);
    }
    if (secs != -1 && showSeconds) {
      selectedDate.set(Calendar.SECOND, secs);
    }

    // The internal Calendar itself is returned, so changes the caller makes to it change the
    // selection.
    return selectedDate;
  }

  /** Builds the month and year panel. */
  private JPanel buildMonthYearPanel() {
    // Built once; the combo, the year field and the spinner are fields that other methods use, so
    // this must run before loadDate or getDateFromGUI.
    if (monthYearPanel == null) {
      JPanel monthYearPanel1 = new JPanel();
      monthYearPanel1.setLayout(new BoxLayout(monthYearPanel1, BoxLayout.X_AXIS));

      String[] months = new java.text.DateFormatSymbols().getMonths();
      // getMonths may give a thirteenth, empty name; it is dropped so the combo index matches
      // Calendar.MONTH from 0 to 11.
      if (months[months.length - 1].trim().equals("")) {
        String[] temp = new String[12];
        System.arraycopy(months, 0, temp, 0, 12);
        months = temp;
      }

      monthComboBox = ComboBoxFactory.createComboBox(months);
      monthComboBox.addItemListener(new MonthItemListener());

      // enterKeyListener is declared further down, but field initializers run before the
      // constructor body, so it is already set here.
      yearField = ComboBoxFactory.createTextField(10, "", true, enterKeyListener);

      // the year field accepts digits only
      yearField.setDocument(
          new PlainDocument() {
            // Accepts or rejects the whole inserted string: any character other than a digit or
            // '.' beeps and drops it, '-' included at any offset, and with maxdots at 0 any '.' is
            // rejected too, so only digits reach the document; pasting 20x4 inserts nothing.
            public void insertString(int offset, String str, AttributeSet attr)
                throws BadLocationException {
              if (str == null) {
                return;
              }
              char[] newString = str.toCharArray();
              int dots = 0;
              int maxdots = 0;
              for (int i = 0; i < newString.length; i++) {
                // no - after the start
                if (offset > 0 && newString[i] == '-') {
                  Toolkit.getDefaultToolkit().beep();
                  return;
                }
                if (!Character.isDigit(newString[i]) && newString[i] != '.') {
                  Toolkit.getDefaultToolkit().beep();
                  return;
                }
                if (newString[i] == '.') {
                  dots++;
                  if (dots > maxdots) {
                    Toolkit.getDefaultToolkit().beep();
                    return;
                  }
                }
                newString[i] = Character.toUpperCase(newString[i]);
              }
              int totLength = getLength();
              if (totLength > 0) {
                String currentString = getText(0, totLength);
                char[] currentChar = currentString.toCharArray();
                for (int i = 0; i < currentChar.length; i++) {
                  if (currentChar[i] == '.') {
                    dots++;
                  }
                }
                if (dots > maxdots) {
                  Toolkit.getDefaultToolkit().beep();
                  return;
                }
              }
              super.insertString(offset, new String(newString), attr);
            }
          });

      yearField.addFocusListener(
          new FocusListener() {
            public void focusGained(FocusEvent arg0) {}

            // Leaving the year field commits a typed year by reloading the month.
            public void focusLost(FocusEvent arg0) {
              refreshSelection();
            }
          });

      // Up and down events from the spinner change the year field and reload the month through
      // SpinnerChangeListener.
      yearSpinner = new YearSpinner();
      yearSpinner.addSpinnerListener(
          new SpinnerChangeListener());

      Dimension monthCombo = monthComboBox.getPreferredSize();
      monthComboBox.setMaximumSize(monthComboBox.getPreferredSize());

      Dimension yearSize = yearField.getPreferredSize();
      // The year field takes the combo's height so both line up in the box layout, and the maximum
      // sizes stop BoxLayout from stretching them.
      yearSize.height = monthCombo.height;
      yearField.setPreferredSize(yearSize);
      yearField.setMaximumSize(yearSize);

      monthYearPanel1.add(monthComboBox);
      monthYearPanel1.add(Box.createRigidArea(new Dimension(10, 10)));
      monthYearPanel1.add(yearField);
      monthYearPanel1.add(yearSpinner);

      // The glue takes the spare width, keeping the selectors at the left.
      monthYearPanel1.add(Box.createHorizontalGlue());

      monthYearPanel = monthYearPanel1;
    }
    return monthYearPanel;
  }

  /**
   * These listeners are created in field initializers, which run before the constructor body, so
   * the build methods can already attach them.
   */
  private EnterKeyListener enterKeyListener = new EnterKeyListener();

  private DayMouseListener dayMouseListener = new DayMouseListener();

  private DayMouseMotionListener dayMouseMotionListener = new DayMouseMotionListener();

  /**
   * Package-visible; read by getDateFromGUI and the spinner listener, written by loadDate.
   */
  JTextField yearField;

  /** Reloads the month when Enter is typed in the year field. */
  private class EnterKeyListener extends KeyAdapter {
    public void keyTyped(KeyEvent keyEvent) {
      // keyTyped reports Enter as the character '\n', whose value 10 equals VK_ENTER.
      if (keyEvent.getKeyChar() == KeyEvent.VK_ENTER) {
        refreshSelection();
      }
    }
  }

  public boolean getShowDatePanel() {
    return showDatePanel;
  }

  public boolean getShowSeconds() {
    return showSeconds;
  }

  public boolean getShowTimePanel() {
    return showTimePanel;
  }

  /** Builds the time panel. */
  private JPanel buildTimePanel() {
    // Built once; timeField is read by getDateFromGUI, getSelectedDate and updateSelectionDisplay,
    // so it must exist before any of them run.
    if (timePanel == null) {
      JPanel timePanel1 = new JPanel();
      BoxLayout layout = new BoxLayout(timePanel1, BoxLayout.X_AXIS);
      timePanel1.setLayout(layout);
      timePanel1.setBorder(new TitledBorder(TableResourceManager.getString("DATE_CHOOSER_TIME_TITLE")));

      timeField = new TimeField();
      Dimension sizeHourSpinner = timeField.getPreferredSize();
      // The preferred, current and maximum widths are all set to 10 while the height stays the
      // field's own.
      sizeHourSpinner.width = 10;
      timeField.setPreferredSize(sizeHourSpinner);
      timeField.setSize(sizeHourSpinner);
      timeField.setMaximumSize(sizeHourSpinner);

      timePanel1.add(timeField);
      timePanel1.add(Box.createHorizontalBox());

      timePanel1.add(Box.createHorizontalGlue());
      timePanel = timePanel1;
    }
    return timePanel;
  }

  /**
   * Shows the current month; selectedDate stays as it was.
   */
  public void loadCurrentDate() {
    Date date = new Date();
    loadDate(date);
  }

  /** Loads the month of a date given in the short format. */
  private void loadDateFromString(String strDate) {
    // A string that fails to parse leaves the display unchanged.
    Date date = null;
    try {
      DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
      date = dateFormat.parse(strDate);
    } catch (ParseException pe) {
      return;
    }
    loadDate(date);
  }

  /** Load a specific date and set the corresponding buttons. */
  public void loadDate(Calendar cal) {
    // The Calendar passed in is changed: its day is set to 1 here and put back at the end.
    int selectedDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
    cal.set(Calendar.DAY_OF_MONTH, 1);
    // Day 1 is needed to read the weekday on which the month starts.
    int nbDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    resetDayButtons(true, true);

    // column of the first day of the month, weeks start on Monday
    int index = -1;
    // Maps the first weekday to a Monday-based column; DAY_OF_WEEK always lies between SUNDAY and
    // SATURDAY, so index ends between 0 and 6. For a month starting on a Wednesday index is 2 and
    // its 31 days take buttons 2 to 32; the last used button is at most 6 + 31 - 1 = 36, inside
    // the 42.
    switch (cal.get(Calendar.DAY_OF_WEEK)) {
      case Calendar.SUNDAY:
        index = 6;
        break;
      case Calendar.MONDAY:
        index = 0;
        break;
      case Calendar.TUESDAY:
        index = 1;
        break;
      case Calendar.WEDNESDAY:
        index = 2;
        break;
      case Calendar.THURSDAY:
        index = 3;
        break;
      case Calendar.FRIDAY:
        index = 4;
        break;
      case Calendar.SATURDAY:
        index = 5;
        break;
    }

    // Buttons before index and after the last day keep the empty text set by resetDayButtons,
    // which the click handlers test for.
    for (int i = 0; i < nbDays; i++) {
      JButton day = dayButtons[i + index];
      String str = "";
      day.setText(str + (i + 1));
    }

    // Blocks MonthItemListener while the combo is set, so this write does not re-enter
    // refreshSelection.
    ignoreItemEvents = false;
    int monthInt = cal.get(Calendar.MONTH);
    int yearInt = cal.get(Calendar.YEAR);

    monthComboBox.setSelectedIndex(monthInt);
    yearField.setText(String.valueOf(yearInt));

    ignoreItemEvents = true;
    // Restores the caller's day; the highlight is drawn only if selectedDate lies in the month
    // just shown.
    cal.set(Calendar.DAY_OF_MONTH, selectedDayOfMonth);
    updateSelectionDisplay();
  }

  /**
   * Load a specific date and set the corresponding buttons.
   *
   * @param date represents the date as a Date object
   */
  public void loadDate(Date date) {
    GregorianCalendar cal = new GregorianCalendar();
    cal.setTime(date);
    loadDate(cal);
  }

  /** Reloads the month given by the month and year fields; called when month or year has changed. */
  private void refreshSelection() {
    // Reads month, year and time from the widgets; the day is 1 because getDateFromGUI clears the
    // calendar.
    Calendar cal = this.getDateFromGUI();
    loadDate(cal);

    if (keepSelectedDate) {
      if (selectedDate != null) {
        int oldDate = selectedDate.get(Calendar.DAY_OF_MONTH);
        int oldMonthInt = selectedDate.get(Calendar.MONTH);
        int oldYearInt = selectedDate.get(Calendar.YEAR);

        int yearInt = cal.get(Calendar.YEAR);
        int monthInt = cal.get(Calendar.MONTH);

        // The day is set to 1 before year and month change so a day past the new month's end
        // cannot roll into the following month; the old day is then capped at the new month's
        // length, so day 31 moved into a 30-day month becomes 30.
        selectedDate.set(Calendar.DAY_OF_MONTH, 1);
        if (oldYearInt != yearInt) {
          selectedDate.set(Calendar.YEAR, yearInt);
        }
        if (oldMonthInt != monthInt) {
          selectedDate.set(Calendar.MONTH, monthInt);
        }
        int maxNumDays = selectedDate.getActualMaximum(Calendar.DAY_OF_MONTH);
        int newDate = Math.min(maxNumDays, oldDate);
        selectedDate.set(Calendar.DAY_OF_MONTH, newDate);
        // Passing a Date makes setSelectedDate store a fresh Calendar and draw the highlight in
        // the month loadDate just laid out.
        setSelectedDate(selectedDate.getTime());
      }
    }
  }

  /** On a double click on a day, notifies the OK listener. */
  private void handleDayClick(MouseEvent e) {
    Object source = e.getSource();
    if (source instanceof JButton) {
      JButton btn = (JButton) source;
      // Only a double click on a button with a day number fires the listener, with the clicked
      // button as source and OK as command; the chooser is then handed to
      // ComboBoxFactory.closeWindow.
      if (e.getClickCount() == 2) {
        String str = btn.getText();
        if (!str.equals("") && okListener != null) {
          ActionEvent evt = new ActionEvent(e.getSource(), e.getID(), "OK");
          okListener.actionPerformed(evt);
          ComboBoxFactory.closeWindow(this);
        }
      }
    }
  }

  /**
   * Does nothing without a selection or when the fields show another month; otherwise paints the
   * day green without a border and writes the selected time into the time field.
   */
  private void updateSelectionDisplay() {
    if (selectedDate == null) {
      return;
    }
    Calendar selectedGuiDate = getDateFromGUI();

    if (selectedGuiDate.get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR)
        && selectedGuiDate.get(Calendar.MONTH) == selectedDate.get(Calendar.MONTH)) {
      String day = String.valueOf(selectedDate.get(Calendar.DAY_OF_MONTH));

      for (int i = 0; i < dayButtons.length; i++) {
        JButton btn = dayButtons[i];

        if (btn.getText().equals(day)) {
          btn.setBackground(Color.green);
          btn.setBorderPainted(false);
          break;
        }
      }

      // Each part is padded to two digits: 9 hours, 5 minutes and 3 seconds give 09:05:03, or
      // 09:05 when seconds are hidden.
      int hours = selectedDate.get(Calendar.HOUR_OF_DAY);
      int mins = selectedDate.get(Calendar.MINUTE);
      int secs = selectedDate.get(Calendar.SECOND);

      String hourStr;
      if (hours >= 0 && hours < 10) {
        hourStr = "0" + hours;
      } else {
        hourStr = String.valueOf(hours);
      }
      String minStr;
      if (mins >= 0 && mins < 10) {
        minStr = "0" + mins;
      } else {
        minStr = String.valueOf(mins);
      }
      String secStr;
      if (secs >= 0 && secs < 10) {
        secStr = "0" + secs;
      } else {
        secStr = String.valueOf(secs);
      }

      String time = hourStr + ":" + minStr;
      if (showSeconds) {
        time = time + ":" + secStr;
      }
      timeField.setText(time);
    }
  }

  /** Sets the default time of the time field. */

  public void setDefaultTime(String time) {
    timeField.setDefaultTime(time);
  }

  public void setKeepSelectedDate(boolean keepSelectedDate) {
    this.keepSelectedDate = keepSelectedDate;
  }

  /** Select a date from string. */
  private void selectDateFromString(String strDate) {
    // Uses the short date style of the default locale; an unparsable string leaves the selection
    // as it was.
    Date date = parseDate(strDate);
    if (date != null) {
      setSelectedDate(date);
    }
  }

  /** Select a date from a Date object. */
  public void setSelectedDate(Date date) {
    // The old highlight goes even when date is null, and null then leaves no selection, because
    // clearSelectionDate has already set selectedDate to null.
    clearSelectionDate();

    if (date != null) {
      selectedDate = toCalendar(date);
    }

    updateSelectionDisplay();
  }

  public void setShowDatePanel(boolean show) {
    showDatePanel = show;
    this.createPanel();
  }

  public void setShowSeconds(boolean show) {
    showSeconds = show;
    // timeField exists once the constructor has run; the flag also decides whether getDateFromGUI
    // and getSelectedDate read the seconds.
    timeField.setShowSeconds(showSeconds);
  }

  public void setShowTimePanel(boolean show) {
    showTimePanel = show;
    this.createPanel();
  }

  /** Button UI drawing the button text and the optional "extra" client property text. */
  private static class ExtraTextButtonUI extends BasicButtonUI {
    /** shared instance */
    private static final ExtraTextButtonUI defaultInstance = new ExtraTextButtonUI();

    public ExtraTextButtonUI() {}

    /**
     * Returns the one shared instance for every component.
     */
    public static ComponentUI createUI(JComponent c) {
      return defaultInstance;
    }

    protected void installDefaults(AbstractButton b) {
      super.installDefaults(b);
      // No focus rectangle is drawn on the buttons.
      b.setFocusPainted(false);
    }

    /** No pressed look. */
    protected void paintButtonPressed(Graphics g, AbstractButton b) {
    }

    /**
     * Draws the text in the foreground colour in both enabled and disabled states, so disabled day
     * buttons look like enabled ones, then draws the button's extra client property, if any, below
     * it.
     */
    protected void paintText(
        Graphics g, JComponent c, Rectangle textRect, String text) {
      AbstractButton button = (AbstractButton) c;
      ButtonModel model = button.getModel();
      FontMetrics fm = g.getFontMetrics();
      Insets i = c.getInsets();
      // The button's inner area, within which the extra text is laid out.
      Rectangle viewRect = new Rectangle();

      viewRect.x = i.left;
      viewRect.y = i.top;
      viewRect.width = button.getWidth() - (i.right + viewRect.x);
      viewRect.height = button.getHeight() - (i.bottom + viewRect.y);

      /* Draw the Text */
      if (model.isEnabled()) {
        g.setColor(button.getForeground());
        BasicGraphicsUtils.drawString(
            g,
            text,
            model.getMnemonic(),
            textRect.x + getTextShiftOffset(),
            textRect.y + fm.getAscent() + getTextShiftOffset());
      } else /* Disabled State */ {
        g.setColor(button.getForeground());
        BasicGraphicsUtils.drawString(
            g,
            text,
            model.getMnemonic(),
            textRect.x + getTextShiftOffset(),
            textRect.y + fm.getAscent() + getTextShiftOffset());
      }

      /* Draw the optional text */
      Object extra = button.getClientProperty("extra");

      // layoutCompoundLabel is evaluated before the x and y arguments, so it first rewrites
      // textRect for the extra text and returns it clipped to fit; the line is then drawn two text
      // heights plus 6 pixels lower. With textRect.y 2, ascent 11 and height 14 the baseline is at
      // 2 + 11 + 28 + 6 = 47.
      if (extra != null) {
        BasicGraphicsUtils.drawString(
            g,
            SwingUtilities.layoutCompoundLabel(
                c,
                fm,
                extra.toString(),
                button.getIcon(),
                button.getVerticalAlignment(),
                button.getHorizontalAlignment(),
                button.getVerticalTextPosition(),
                button.getHorizontalTextPosition(),
                viewRect,
                new Rectangle(),
                textRect,
                0),
            model.getMnemonic(),
            textRect.x,
            textRect.y + fm.getAscent() + (textRect.height * 2) + 6);
      }
    }
  }

  /**
   * JPanel's constructor calls this before the combo exists, hence the null check; later calls,
   * such as on a look-and-feel change, refresh sizes, titles, weekday names and month names.
   */
  public void updateUI() {
    super.updateUI();

    if (monthComboBox != null) {
      {
        Dimension combo = monthComboBox.getPreferredSize();
        monthComboBox.setMaximumSize(combo);
        monthComboBox.setMinimumSize(combo);

        Dimension p = yearField.getPreferredSize();
        yearField.setMaximumSize(p);
        yearField.setMinimumSize(p);
      }

      // --- update text for the new Locale
      if (TableResourceManager.updateComponents()) {
        // buildDatePanel and buildTimePanel only return the cached panels here.
        Border bd = buildDatePanel().getBorder();
        if (bd instanceof TitledBorder) {
          ((TitledBorder) bd).setTitle(TableResourceManager.getString("DATE_CHOOSER_DATE_TITLE"));
        }

        bd = buildTimePanel().getBorder();
        if (bd instanceof TitledBorder) {
          ((TitledBorder) bd).setTitle(TableResourceManager.getString("DATE_CHOOSER_TIME_TITLE"));
        }
      }

      // --- day buttons and month combo
      Calendar shown = getDateFromGUI();
      // The shown month is read first, then the grid is rebuilt with weekday initials of the
      // current locale and the month reloaded, so the view stays on the same month.
      createButtons();

      String[] months = new java.text.DateFormatSymbols().getMonths();
      if (months[months.length - 1].trim().equals("")) {
        String[] temp = new String[12];
        System.arraycopy(months, 0, temp, 0, 12);
        months = temp;
      }
      // The new model holds the month names of the current locale; loadDate then sets the combo
      // index again.
      monthComboBox.setModel(new DefaultComboBoxModel<>(months));
      loadDate(shown);
    }
  }

  /** Selects the day of the clicked button. */
  private class DayMouseListener extends MouseAdapter {
    /**
     * A click arrives after the press and release, so the selection is already set when a double
     * click fires the OK listener.
     */
    public void mouseClicked(MouseEvent e) {
      handleDayClick(e);
    }

    public void mousePressed(MouseEvent e) {
      // Reloads the month from the fields first, so a year typed but not yet committed takes
      // effect before the day is read.
      refreshSelection();

      JButton btn = (JButton) (e.getSource());
      // A blank button outside the month selects nothing.
      if (btn.getText().equals("")) {
        return;
      }
      // The new selection takes the shown month and year and the time field's time, with the day
      // from the button text.
      Calendar c = getDateFromGUI();
      c.set(Calendar.DAY_OF_MONTH, NumberUtils.parseStringToInt(btn.getText()));

      // With seconds hidden getDateFromGUI leaves them at 0, so the previous selection's seconds
      // are kept instead.
      if (!showSeconds) {
        if (selectedDate != null) {
          c.set(Calendar.SECOND, selectedDate.get(Calendar.SECOND));
        }
      }

      // The old highlight goes before the field is replaced, since clearSelectionDate finds its
      // button from selectedDate.
      clearSelectionDate();
      selectedDate = c;
      updateSelectionDisplay();
    }

    /**
     * Swing delivers the release to the pressed button, so this repeats the selection from
     * mousePressed without reloading the month or clearing a highlight.
     */
    public void mouseReleased(MouseEvent e) {
      JButton btn = (JButton) (e.getSource());
      if (btn.getText().equals("")) {
        return;
      }

      Calendar c = getDateFromGUI();
      c.set(Calendar.DAY_OF_MONTH, NumberUtils.parseStringToInt(btn.getText()));

      if (!showSeconds) {
        if (selectedDate != null) {
          c.set(Calendar.SECOND, selectedDate.get(Calendar.SECOND));
        }
      }

      selectedDate = c;
      updateSelectionDisplay();
    }

    public void mouseExited(MouseEvent e) {
    }
  }

  /**
   * Attached to every day button; it does nothing on a drag.
   */
  private class DayMouseMotionListener extends MouseMotionAdapter {
    public void mouseDragged(MouseEvent e) {
    }
  }

  /**
   * Its events are handled by SpinnerChangeListener.
   */
  private YearSpinner yearSpinner;

  /** Changes the year when the spinner is used. */
  private class SpinnerChangeListener
      implements SpinnerListener {
    /**
     * A negative year is set to 0 before the step, so stepping down from -1 gives -1 again and
     * stepping up from -1 gives 1; each step reloads the month through refreshSelection, and other
     * ids are ignored.
     */
    public void onSpinnerChanged(SpinnerEvent evt) {
      // id 0 increments the year, id 1 decrements it
      if (evt.getID() == 0) {
        int year = NumberUtils.parseStringToInt(yearField.getText());
        if (year < 0) {
          year = 0;
        }
        year++;
        yearField.setText(String.valueOf(year));
        refreshSelection();
      } else if (evt.getID() == 1) {
        int year = NumberUtils.parseStringToInt(yearField.getText());
        if (year < 0) {
          year = 0;
        }
        year--;
        yearField.setText(String.valueOf(year));
        refreshSelection();
      }
    }
  }

  /** Reloads the month when another month is selected. */
  private class MonthItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent evt) {
      // Only the selection event counts, not the matching deselection, so each change reloads
      // once.
      if (evt.getStateChange() == ItemEvent.SELECTED) {
        // False only while loadDate sets the combo itself.
        if (ignoreItemEvents) {

          // month has changed
          if (evt.getSource() == monthComboBox) {
            refreshSelection();
          }
        }
      }
    }
  }

}
