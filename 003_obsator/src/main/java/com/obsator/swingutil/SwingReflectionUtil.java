/*
 * Wraps Swing and AWT calls in reflection so each one can fail on its own, with results kept in
 * static fields. The static initializer runs first and resolves the optional pieces once: the
 * Currency class, the JFrame MAXIMIZED_BOTH constant, a Robot instance, the MouseEvent
 * screen-coordinate getters and the NOBUTTON value. The public methods then use those cached
 * values, or look up a method by name on every call. Class objects are cached lazily through
 * loadClass. On failure, some methods stay silent, some print to standard output, some go to
 * ErrorHandler, and replaceAll and splitString fall back to hand-written string code.
 */
package com.obsator.swingutil;

import com.obsator.error.ErrorHandler;
import com.obsator.defaults.DefaultRendererProvider;
import com.obsator.util.StringList;
import com.obsator.util.UnsupportedFeatureException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.event.EventListenerList;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

// Calls APIs that may be missing at runtime through reflection; failures fall back or are ignored.
public class SwingReflectionUtil {
  /**
   * Holds -1 until initMaximizedState reads JFrame.MAXIMIZED_BOTH. With -1 every bit is set, so
   * isMaximized is true only for a state of exactly -1.
   */
  private static int maximizedBothValue;
  /**
   * Created reflectively in the static initializer. It stays null if creation fails, and then
   * keyPress, keyRelease and mouseMove return without doing anything and hasRobot reports false.
   */
  private static Object robot;
  /**
   * Null when java.util.Currency cannot be loaded, which makes isCurrencyClass return false for
   * every argument.
   */
  private static Class currencyClass;
  /**
   * Read only by retargetMouseEvent. If the lookup failed it is null, invoking it throws, and
   * retargetMouseEvent then takes its fallback constructor.
   */
  private static Method getXOnScreenMethod;
  private static Method getYOnScreenMethod;
  /**
   * Boxed MouseEvent.NOBUTTON, passed as the button argument of the eleven-argument MouseEvent
   * constructor.
   */
  private static Integer noButtonValue;
  /**
   * Class cache filled on first use by the pattern "field == null ? (field = loadClass(...)) :
   * field", so each name is resolved through Class.forName at most once.
   */
  static Class mouseEventClass;
  static Class jTableHeaderClass;
  static Class classClass;
  static Class eventListenerListClass;
  static Class componentClass;
  static Class abstractTableModelClass;
  static Class jFrameClass;
  static Class jTableClass;
  static Class stringClass;
  static Class toolkitClass;
  static Class tableModelClass;
  static Class listClass;
  static Class dimensionClass;

  static {
    maximizedBothValue = -1;
    currencyClass = null;
    try {
      currencyClass = Class.forName("java.util.Currency");
    } catch (Exception exception) {
    }
    // Reads the maximize constant before any frame method can need it; a failure here leaves the
    // -1 marker in place.
    initMaximizedState();
    try {
      Class robotClass = Class.forName("java.awt.Robot");
      // Any failure, such as a Robot that cannot be built in the current environment, is swallowed
      // and leaves robot null.
      robot = robotClass.newInstance();
    } catch (Exception exception1) {
    }
    try {
      // The two getter lookups and the NOBUTTON read share one try block. If getXOnScreen is
      // missing, the getter for Y and noButtonValue are never set and stay null.
      getXOnScreenMethod =
          (mouseEventClass == null
                  ? (mouseEventClass = loadClass("java.awt.event.MouseEvent"))
                  : mouseEventClass)
              .getMethod("getXOnScreen", (Class[]) null);
      getYOnScreenMethod =
          (mouseEventClass == null
                  ? (mouseEventClass = loadClass("java.awt.event.MouseEvent"))
                  : mouseEventClass)
              .getMethod("getYOnScreen", (Class[]) null);

      noButtonValue =
          new Integer(
              (mouseEventClass == null
                      ? (mouseEventClass = loadClass("java.awt.event.MouseEvent"))
                      : mouseEventClass)
                  .getField("NOBUTTON")
                  .getInt(null));
    } catch (Exception exception2) {
    }
  }

  private SwingReflectionUtil() {}

  /**
   * Obtains the header's own default renderer by calling its protected createDefaultRenderer. If
   * that call fails or returns null, it uses the provider's renderer for a fresh JTableHeader
   * instead of the given one.
   */
  public static TableCellRenderer defaultHeaderRenderer(JTableHeader header) {
    Object renderer = null;
    try {
      Method createMethod =
          (jTableHeaderClass == null
                  ? (jTableHeaderClass = loadClass("javax.swing.table.JTableHeader"))
                  : jTableHeaderClass)
              .getDeclaredMethod("createDefaultRenderer", (Class[]) null);

      // Needed because createDefaultRenderer is protected; without it the invoke throws and the
      // fallback is always taken.
      createMethod.setAccessible(true);
      renderer = (TableCellRenderer) createMethod.invoke(header, (Object[]) null);
    } catch (Exception e) {
    }
    if (renderer == null) {
      renderer = DefaultRendererProvider.getDefaultRenderer(new JTableHeader());
    }
    return (TableCellRenderer) renderer;
  }

  /**
   * Ignores its argument and always builds the renderer from a new, unconfigured header.
   */
  public static TableCellRenderer fallbackHeaderRenderer(JTableHeader header) {
    return DefaultRendererProvider.getDefaultRenderer(new JTableHeader());
  }

  /**
   * Builds a new instance of whatever class the provider returns for this header. A no-argument
   * constructor is called with no arguments; any other constructor gets header.getUI() as its only
   * argument. A mismatch throws, and the method then returns null.
   */
  public static TableCellRenderer instantiateHeaderRenderer(JTableHeader header) {
    Object rendererClass = DefaultRendererProvider.getDefaultRenderer(header).getClass();
    try {
      // The order of getDeclaredConstructors is unspecified, so for a class with several
      // constructors, which one is used here is not fixed.
      Constructor constructor = ((Class) rendererClass).getDeclaredConstructors()[0];
      constructor.setAccessible(true);
      TableCellRenderer renderer;
      if (constructor.getParameterTypes().length == 0)
        renderer = (TableCellRenderer) constructor.newInstance((Object[]) null);
      else renderer = (TableCellRenderer) constructor.newInstance(header.getUI());
      return renderer;
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Invokes EventListenerList.getListeners(Class) for the given type. On any failure, including a
   * ClassCastException from the cast inside the try, it prints the exception and returns null
   * rather than an empty array.
   */
  public static EventListener[] getEventListeners(Class listenerType, EventListenerList listenerList) {
    Object listeners = null;
    try {
      Object result =
          (eventListenerListClass == null
                  ? (eventListenerListClass = loadClass("javax.swing.event.EventListenerList"))
                  : eventListenerListClass)
              .getMethod(
                  "getListeners",
                  new Class[] {
                    (classClass == null ? (classClass = loadClass("java.lang.Class")) : classClass)
                  })
              .invoke(listenerList, new Object[] {listenerType});

      listeners = (EventListener[]) result;
    } catch (Exception e) {
      System.out.println(e);
    }
    return (EventListener[]) listeners;
  }

  /**
   * Returns every MouseListener registered on the component, or null after printing the exception
   * if the call fails.
   */
  public static MouseListener[] getMouseListeners(Component component) {
    Object listeners = null;
    try {
      Object result;
      result =
          (componentClass == null ? (componentClass = loadClass("java.awt.Component")) : componentClass)
              .getMethod("getMouseListeners", (Class[]) null)
              .invoke(component, (Object[]) null);

      listeners = (MouseListener[]) result;
    } catch (Exception e) {
      System.out.println(e);
    }
    return (MouseListener[]) listeners;
  }

  /**
   * Same pattern as getEventListeners, but it calls AbstractTableModel.getListeners on the model.
   */
  public static EventListener[] getTableModelListeners(Class listenerType, AbstractTableModel model) {
    Object listeners = null;
    try {
      Object result =
          (abstractTableModelClass == null
                  ? (abstractTableModelClass = loadClass("javax.swing.table.AbstractTableModel"))
                  : abstractTableModelClass)
              .getMethod(
                  "getListeners",
                  new Class[] {
                    (classClass == null ? (classClass = loadClass("java.lang.Class")) : classClass)
                  })
              .invoke(model, new Object[] {listenerType});

      listeners = (EventListener[]) result;
    } catch (Exception e) {
      System.out.println(e);
    }
    return (EventListener[]) listeners;
  }

  private static void initMaximizedState() {
    try {
      // The null argument to getInt works because MAXIMIZED_BOTH is a static field.
      maximizedBothValue =
          (jFrameClass == null ? (jFrameClass = loadClass("javax.swing.JFrame")) : jFrameClass)
              .getField("MAXIMIZED_BOTH")
              .getInt(null);
    } catch (Exception e) {
    }
  }

  /**
   * Unboxes the Integer that getExtendedState returns. On failure it hands the exception to
   * ErrorHandler.handle and returns 0, which is the normal state.
   */
  public static int getExtendedState(JFrame frame) {
    int state = 0;
    try {
      state =
          ((Integer)
                  (jFrameClass == null
                          ? (jFrameClass = loadClass("javax.swing.JFrame"))
                          : jFrameClass)
                      .getMethod("getExtendedState", (Class[]) null)
                      .invoke(frame, (Object[]) null))
              .intValue();
    } catch (Exception e) {
      ErrorHandler.handle(e);
    }
    return state;
  }

  public static boolean isCurrencyClass(Class type) {
    // An exact Class match: true only for java.util.Currency itself.
    return currencyClass == null ? false : currencyClass.equals(type);
  }

  public static boolean isMaximized(JFrame frame) {
    boolean maximized = false;
    try {
      // A mask test rather than equality. With the standard MAXIMIZED_BOTH of 6, a state of 6
      // gives 6 & 6 = 6, which is true, while a state of 2 (maximized horizontally only) gives 2 &
      // 6 = 2, which is false.
      maximized = (getExtendedState(frame) & maximizedBothValue) == maximizedBothValue;
    } catch (Exception e) {
      ErrorHandler.handle(e);
    }
    return maximized;
  }

  /**
   * Finds Robot.keyPress by name on every call and boxes the key code. Failures are ignored.
   */
  public static void keyPress(int keyCode) {
    if (robot == null) return;
    try {
      robot.getClass().getMethod("keyPress", new Class[] {Integer.TYPE})
          .invoke(robot, new Object[] {new Integer(keyCode)});
    } catch (Exception e) {
    }
  }

  public static void keyRelease(int keyCode) {
    if (robot == null) return;
    try {
      robot.getClass().getMethod("keyRelease", new Class[] {Integer.TYPE})
          .invoke(robot, new Object[] {new Integer(keyCode)});
    } catch (Exception e) {
    }
  }

  /**
   * setExtendedState replaces the whole state with the cached constant, so other state bits such
   * as the iconified bit are cleared.
   */
  public static void setMaximized(JFrame frame) {
    try {
      (jFrameClass == null ? (jFrameClass = loadClass("javax.swing.JFrame")) : jFrameClass)
          .getMethod("setExtendedState", new Class[] {Integer.TYPE})
          .invoke(frame, new Object[] {new Integer(maximizedBothValue)});
    } catch (Exception e) {
      ErrorHandler.handle(e);
    }
  }

  /**
   * Moves the pointer to screen coordinates x and y through Robot; it does nothing when no robot
   * exists.
   */
  public static void mouseMove(int x, int y) {
    if (robot == null) return;
    try {
      robot.getClass().getMethod("mouseMove", new Class[] {Integer.TYPE, Integer.TYPE})
          .invoke(robot, new Object[] {new Integer(x), new Integer(y)});
    } catch (Exception e) {
    }
  }

  /**
   * Calls the no-argument JTable.print(), which shows a print dialog. Its boolean result is
   * discarded, and any thrown exception goes to ErrorHandler.report.
   */
  public static void printTable(JTable table) {
    try {
      Method printMethod = null;
      (printMethod =
              (jTableClass == null
                      ? (jTableClass = loadClass("javax.swing.JTable"))
                      : jTableClass)
                  .getMethod("print", (Class[]) null))
          .invoke(table, (Object[]) null);
    } catch (Exception e) {
      ErrorHandler.report(e, 3);
    }
  }

  /**
   * First tries String.replaceAll, where pattern is a regular expression. If the reflective call
   * fails, it uses the literal fallback below.
   */
  public static String replaceAll(String text, String pattern, String replacement) {
    String result;
    try {
      Class[] parameterTypes =
          new Class[] {
            (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass),
            (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass)
          };

      Method replaceMethod = (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass)
          .getMethod("replaceAll", parameterTypes);
      result = (String) replaceMethod.invoke(text, new Object[] {pattern, replacement});
    } catch (Exception e) {
      int start = 0;

      // Without regex support only a pattern in brackets is handled, as a literal substring.
      result = "";
      // Here the brackets are stripped and the rest is matched literally, not as a character
      // class. For example, text "xabyab" with pattern "[ab]" and replacement "-" finds "ab" at 1,
      // giving "x-" with start 3, then at 4, giving "x-y-" with start 6. The loop ends there
      // because start reached the length.
      if ((pattern.startsWith("[")) && (pattern.endsWith("]"))) {
        pattern = pattern.substring(1, pattern.length() - 1);
        // An empty literal would match at start forever, because start would never advance, so the
        // text is returned unchanged.
        if (pattern.equals("")) return text;

        while (start < text.length()) {
          int index = text.indexOf(pattern, start);
          if (index == -1) {
            result = result + text.substring(start);
            break;
          }
          result = result + text.substring(start, index) + replacement;
          // Skips past the whole match, so overlapping occurrences are not replaced twice.
          start = index + pattern.length();
        }
        return result;
      }
      // Patterns without surrounding brackets cannot be emulated here.
      throw new UnsupportedFeatureException();
    }
    return result;
  }

  /**
   * Turns on Toolkit dynamic layout for the default toolkit, so containers lay out again while
   * being resized. Failures go to ErrorHandler.handle.
   */
  public static void enableDynamicLayout() {
    Object toolkit = Toolkit.getDefaultToolkit();
    try {
      (toolkitClass == null
              ? (toolkitClass = loadClass("java.awt.Toolkit"))
              : toolkitClass)
          .getMethod("setDynamicLayout", new Class[] {Boolean.TYPE})
          .invoke(toolkit, new Object[] {Boolean.TRUE});
    } catch (Exception e) {
      ErrorHandler.handle(e);
    }
  }

  /**
   * Sets whether the component can take focus; failures are silently ignored.
   */
  public static void setComponentFocusable(Component component, boolean focusable) {
    try {
      (componentClass == null
              ? (componentClass = loadClass("java.awt.Component"))
              : componentClass)
          .getMethod("setFocusable", new Class[] {Boolean.TYPE})
          .invoke(component, new Object[] {new Boolean(focusable)});
    } catch (Exception e) {
    }
  }

  /**
   * First tries String.split, where delimiter is a regular expression. The StringTokenizer
   * fallback treats delimiter as a set of single characters and drops empty tokens, so "a,,b" with
   * "," gives ["a","","b"] from split but ["a","b"] from the fallback.
   */
  public static String[] splitString(String text, String delimiter) {
    String[] parts;

    try {
      Object result =
          (stringClass == null
                  ? (stringClass = loadClass("java.lang.String"))
                  : stringClass)
              .getMethod(
                  "split",
                  new Class[] {
                    stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass
                  })
              .invoke(text, new Object[] {delimiter});

      parts = (String[]) result;
    } catch (Exception e) {
      StringTokenizer tokenizer = new StringTokenizer(text, delimiter);
      StringList tokens = new StringList();
      while (tokenizer.hasMoreTokens()) tokens.add(tokenizer.nextToken());
      parts = tokens.toArray();
    }
    return parts;
  }

  public static boolean hasRobot() {
    return robot != null;
  }

  /**
   * Copies the event onto the given component at new coordinates x and y. It keeps the ID, time,
   * modifiers, click count, popup flag and the original screen coordinates, and sets the button to
   * NOBUTTON.
   */
  public static MouseEvent retargetMouseEvent(
      MouseEvent event, Component component, int x, int y) {
    try {
      // A null getter throws NullPointerException, which the catch turns into the fallback path.
      Object xOnScreen = getXOnScreenMethod.invoke(event, (Object[]) null);
      Object yOnScreen = getYOnScreenMethod.invoke(event, (Object[]) null);

      Class[] parameterTypes =
          new Class[] {
            (componentClass == null ? (componentClass = loadClass("java.awt.Component")) : componentClass),
            Integer.TYPE,
            Long.TYPE,
            Integer.TYPE,
            Integer.TYPE,
            Integer.TYPE,
            Integer.TYPE,
            Integer.TYPE,
            Integer.TYPE,
            Boolean.TYPE,
            Integer.TYPE
          };

      // The parameter list matches the MouseEvent constructor that takes screen coordinates and a
      // button. A missing constructor sends control to the fallback below.
      Constructor constructor = (mouseEventClass == null ? (mouseEventClass = loadClass("java.awt.event.MouseEvent")) : mouseEventClass)
          .getDeclaredConstructor(parameterTypes);

      return (MouseEvent)
          constructor.newInstance(
              new Object[] {
                component,
                new Integer(event.getID()),
                new Long(event.getWhen()),
                new Integer(event.getModifiers()),
                new Integer(x),
                new Integer(y),
                xOnScreen,
                yOnScreen,
                new Integer(event.getClickCount()),
                new Boolean(event.isPopupTrigger()),
                noButtonValue
              });
    } catch (Exception e) {
    }
    // The eight-argument constructor carries no screen coordinates or button argument, so those
    // come from the class's own defaults.
    return new MouseEvent(
        component,
        event.getID(),
        event.getWhen(),
        event.getModifiers(),
        x,
        y,
        event.getClickCount(),
        event.isPopupTrigger());
  }

  /**
   * Builds a synthetic event stamped with the current time. It has no modifiers, screen
   * coordinates of 0, a click count of 0, no popup trigger and NOBUTTON. The fallback below uses a
   * click count of 1 and popupTrigger true instead.
   */
  public static MouseEvent createMouseEvent(Component component, int id, int x, int y) {
    try {
      Class[] parameterTypes =
          new Class[] {
            (componentClass == null ? (componentClass = loadClass("java.awt.Component")) : componentClass),
            Integer.TYPE,
            Long.TYPE,
            Integer.TYPE,
            Integer.TYPE,
            Integer.TYPE,
            Integer.TYPE,
            Integer.TYPE,
            Integer.TYPE,
            Boolean.TYPE,
            Integer.TYPE
          };

      Constructor constructor =
          ((mouseEventClass == null ? (mouseEventClass = loadClass("java.awt.event.MouseEvent")) : mouseEventClass)
                  .getDeclaredConstructor(parameterTypes));

      return (MouseEvent)
          constructor.newInstance(
              new Object[] {
                component,
                new Integer(id),
                new Long(System.currentTimeMillis()),
                new Integer(0),
                new Integer(x),
                new Integer(y),
                new Integer(0),
                new Integer(0),
                new Integer(0),
                new Boolean(false),
                noButtonValue
              });
    } catch (Exception e) {
    }
    return new MouseEvent(
        component,
        id,
        System.currentTimeMillis(),
        0,
        x,
        y,
        1,
        true);
  }

  /**
   * Creates a TableRowSorter and installs it on the table, returning it as Object so callers never
   * need the class at compile time. It returns null after printing the exception if any step
   * fails.
   */
  public static Object createRowSorter(JTable table) {
    Object sorter = null;
    try {
      // The no-argument constructor leaves the sorter without a model; setSorterModel attaches one
      // afterwards.
      sorter = Class.forName("javax.swing.table.TableRowSorter").newInstance();

      Method setSorterMethod = (jTableClass == null ? (jTableClass = loadClass("javax.swing.JTable")) : jTableClass)
          .getMethod("setRowSorter", new Class[] {Class.forName("javax.swing.RowSorter")});

      setSorterMethod.invoke(table, new Object[] {sorter});
    } catch (Exception e) {
      System.out.println(e);
      sorter = null;
    }
    return sorter;
  }

  /**
   * Looks up TableRowSorter.setModel(TableModel) and applies it to the sorter from
   * createRowSorter. Failures are printed.
   */
  public static void setSorterModel(Object sorter, TableModel model) {
    try {
      Class.forName("javax.swing.table.TableRowSorter")
          .getMethod("setModel", new Class[] {
            (tableModelClass == null
                    ? (tableModelClass = loadClass("javax.swing.table.TableModel"))
                    : tableModelClass)
          })
          .invoke(sorter, new Object[] {model});
    } catch (Exception e) {
      System.out.println(e);
    }
  }

  /**
   * Replaces the sorter's keys with a single SortKey for column, ascending or descending.
   */
  public static void setSortKey(Object sorter, int column, boolean ascending) {
    try {
      // A column of -1 clears the sort keys.
      Object sortKeys = null;
      if (column != -1) {
        sortKeys = new ArrayList();
        // Takes the first public constructor of RowSorter.SortKey and calls it with (column,
        // order).
        Constructor sortKeyConstructor = Class.forName("javax.swing.RowSorter$SortKey").getConstructors()[0];
        Field[] orderFields = Class.forName("javax.swing.SortOrder").getFields();
        Field orderField = null;
        // Finds the SortOrder constant by name among the public fields. If neither name matches,
        // orderField stays null and the get below throws, which is caught and printed.
        for (int i = 0; i < orderFields.length; i++) {
          if ((orderFields[i].getName().equals("ASCENDING")) && (ascending)) {
            orderField = orderFields[i];
            break;
          }
          if ((orderFields[i].getName().equals("DESCENDING")) && (!ascending)) {
            orderField = orderFields[i];
            break;
          }
        }
        Object sortOrder = orderField.get(null);
        ((List) sortKeys).add(
            sortKeyConstructor.newInstance(
                new Object[] {new Integer(column), sortOrder}));
      }

      // The same setSortKeys call handles both cases; a null list clears the sort.
      Method setKeysMethod = Class.forName("javax.swing.RowSorter")
          .getMethod("setSortKeys",
              new Class[] {(listClass == null ? (listClass = loadClass("java.util.List")) : listClass)});

      setKeysMethod.invoke(sorter, new Object[] {sortKeys});
    } catch (Exception e) {
      System.out.println(e);
    }
  }

  /**
   * Calls the static setDefaultLookup of the internal sun.swing.DefaultLookup class, with null as
   * the receiver. The parameter type is that class itself, so lookup must be one of its instances
   * or the invoke fails and is printed.
   */
  public static void setDefaultLookup(Object lookup) {
    try {
      Class lookupClass = Class.forName("sun.swing.DefaultLookup");
      lookupClass.getMethod("setDefaultLookup", new Class[] {lookupClass})
          .invoke(null, new Object[] {lookup});
    } catch (Exception e) {
      System.out.println(e);
    }
  }

  /**
   * Sets the component's preferred size through Component.setPreferredSize(Dimension); failures
   * are printed.
   */
  public static void setPreferredSize(Component component, Dimension size) {
    try {
      Method setSizeMethod = (componentClass == null ? (componentClass = loadClass("java.awt.Component")) : componentClass)
          .getMethod(
              "setPreferredSize",
              new Class[] {
                (dimensionClass == null ? (dimensionClass = loadClass("java.awt.Dimension")) : dimensionClass)
              });
      setSizeMethod.invoke(component, new Object[] {size});
    } catch (Exception e) {
      System.out.println(e);
    }
  }

  /**
   * Uses the two-argument JTable.setRowHeight, which sets the height of one row only. Failures are
   * printed.
   */
  public static void setRowHeight(JTable table, int row, int height) {
    try {
      Method setHeightMethod = null;
      setHeightMethod =
          (jTableClass == null
                  ? (jTableClass = loadClass("javax.swing.JTable"))
                  : jTableClass)
              .getMethod("setRowHeight", new Class[] {Integer.TYPE, Integer.TYPE});

      setHeightMethod.invoke(
          table, new Object[] {new Integer(row), new Integer(height)});
    } catch (Exception e) {
      System.out.println(e);
    }
  }

  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError. That is an Error, so the
   * catch (Exception) blocks around callers do not catch it, and a missing class reaches the
   * caller.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
