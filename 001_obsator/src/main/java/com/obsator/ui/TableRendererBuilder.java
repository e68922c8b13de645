/*
 * Gives reflective access to JDK classes and methods, with a fallback when a lookup or call fails.
 * The static initializer runs once and sets three things the later methods read: the Currency
 * class, the frame's maximized-state constant and a Robot instance. Each of these stays at its
 * default when its setup fails. Class objects for the JDK classes are cached in static fields on
 * first use through loadClass, so later calls skip the lookup. Failures are handled in one of
 * three ways: swallowed, passed to ErrorHandler, or answered by a hand-written fallback such as
 * the ones in replaceAll and splitString.
 */
package com.obsator.ui;

import com.obsator.defaults.DefaultRendererProvider;
import com.obsator.error.ErrorHandler;
import com.obsator.util.UnsupportedFeatureException;
import com.obsator.util.StringList;

import java.awt.Toolkit;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/** TableRendererBuilder is a facade providing reflective access to optional JDK features.<p> 
 */
public class TableRendererBuilder 
{
   //
   // ATTRIBUTES
   //

   private static int maximizedState = -1;
   /**
    * Held as Object and used only through reflection; it stays null when construction fails, and
    * keyPress, keyRelease and mouseMove then return without acting.
    */
   private static Object robot;
   private static Class currencyClass = null;
   /**
    * Each cache is filled by an assignment inside a ternary at its first use, so the field is null
    * until some method needs that class.
    */
   static Class jTableHeaderClass;
   static Class jFrameClass;
   static Class jTableClass;
   static Class stringClass;
   static Class toolkitClass;

   static 
   {
      try
      {
         // Left null when the lookup throws, which makes isCurrencyClass return false for every
         // argument.
         currencyClass = Class.forName("java.util.Currency");
      }
      catch (Exception e)
      {
      }

      // Must run in the static block so that isMaximized and setMaximized see the loaded constant;
      // on failure maximizedState keeps its initial -1.
      loadMaximizedState();
      try
      {
         robot = Class.forName("java.awt.Robot").newInstance();
      }
      catch (Exception e)
      {
      }
   }

   //
   // CONSTRUCTORS
   //

   private TableRendererBuilder() 
   {
   }

   //
   // API
   //

   public static TableCellRenderer createDefaultHeaderRenderer(JTableHeader header)
   {
      TableCellRenderer thr = null;
      try
      {
         // getDeclaredMethod is needed because createDefaultRenderer is protected, which is also
         // why setAccessible(true) follows.
         Method method = 
           (jTableHeaderClass == null ? 
             (jTableHeaderClass = loadClass("javax.swing.table.JTableHeader")) :
                jTableHeaderClass).getDeclaredMethod("createDefaultRenderer",(Class[]) null);
         method.setAccessible(true);
         thr = (TableCellRenderer) method.invoke(header,(Object[]) null);
      }
      catch (Exception e)
      {
      }
      
      // Reached when the reflective call throws or returns null; the fallback renderer is built
      // for a fresh JTableHeader, not the header passed in.
      if (thr == null)
      {
         thr = DefaultRendererProvider.getDefaultRenderer(new JTableHeader());
      }
      
      return thr;
   }

    private static void loadMaximizedState()
    {
        try
         {
            Field field = 
               (jFrameClass == null ? 
                  (jFrameClass = loadClass("javax.swing.JFrame")) : 
                     jFrameClass).getField("MAXIMIZED_BOTH");
            maximizedState = field.getInt(null);
         }
         catch (Exception e)
         {
         }
    }

   public static int getExtendedState(JFrame frame)
   {
      int state = 0;	
      try
      {
         Method method = 
           (jFrameClass == null ? (jFrameClass = loadClass("javax.swing.JFrame")) :
                jFrameClass).getMethod("getExtendedState",(Class[]) null);
         // On any failure state keeps its initial 0 and the exception goes to ErrorHandler.handle.
         state = ((Integer) method.invoke(frame, (Object[]) null)).intValue();
      }
      catch (Exception e)
      {
         ErrorHandler.handle(e);
      }
      return state;
   }

   public static boolean isCurrencyClass(Class cls)
   {
     return (currencyClass == null ? false : currencyClass.equals(cls));
   }

   public static boolean isMaximized(JFrame frame)
   {
      boolean isMaximized = false;   
      try
      {
         // The mask test is true only when every bit of maximizedState is set. MAXIMIZED_BOTH
         // combines the horizontal and vertical bits, so a frame maximized in one direction only
         // gives false. When getExtendedState fails and returns 0, the result is false.
         isMaximized = (getExtendedState(frame) & maximizedState) == maximizedState;
      }
      catch (Exception e)
      {
         ErrorHandler.handle(e);
      }
      return isMaximized;
   }
   
    public static void keyPress(int key)
    {
        if (robot == null) { return; }
        try
         {
            // The method is looked up again on each call, and any failure is silently ignored.
            Method method = robot.getClass().getMethod("keyPress", 
                new Class[] {Integer.TYPE});
            method.invoke(robot, new Object[] {new Integer(key)});
         }
         catch (Exception e)
         {
            
         }
    }

    public static void keyRelease(int key)
    {
        if (robot == null) { return; }
        try
         {
            Method method = robot.getClass().getMethod("keyRelease", 
                new Class[] {Integer.TYPE});
            method.invoke(robot, new Object[] {new Integer(key)});
         }
         catch (Exception e)
         {
            
         }
    }

   public static void setMaximized(JFrame frame)
   {
      try
      {
         Method method = 
            (jFrameClass == null ? 
               (jFrameClass = loadClass("javax.swing.JFrame")) : 
                  jFrameClass).getMethod("setExtendedState",
                                    new Class[] {Integer.TYPE});
         method.invoke(frame, new Object[] {new Integer(maximizedState)});
      }
      catch (Exception e)
      {
         ErrorHandler.handle(e);
      }
   }

    public static void mouseMove(int x, int y)
    {
        if (robot == null) { return; }
        
        try
         {
            Method method = robot.getClass().getMethod("mouseMove", 
                new Class[] {Integer.TYPE, Integer.TYPE});
            method.invoke(robot, new Object[] {new Integer(x), new Integer(y)});
         }
         catch (Exception e)
         {
         }
    }

   public static void printTable(JTable table)
   {
      try
      {
         Method method = (jTableClass == null ? 
            (jTableClass = loadClass("javax.swing.JTable")) : jTableClass)
              .getMethod("print",(Class[]) null);
         method.invoke(table,(Object[]) null);
      }
      catch (Exception e)
      {
         // Failures here go to ErrorHandler.report with a level argument, unlike the handle calls
         // elsewhere.
         ErrorHandler.report(e,3);
      }
   }    

    /** pattern may be one character. Replaces all strings matching the pattern */
    public static String replaceAll(	
      String message, String pattern, String replacement)
    {
        int pointer = 0;
        String result = "";
        try
        {
           // Calls String.replaceAll(String, String), so the pattern is treated as a regular
           // expression.
           return (String) (stringClass == null ? 
              (stringClass = loadClass("java.lang.String")) : stringClass).getMethod("replaceAll",
                  new Class[] {(stringClass == null ? 
                    (stringClass = loadClass("java.lang.String")) : stringClass),
                        (stringClass == null ? 
                          (stringClass = loadClass("java.lang.String")) : stringClass)})
                    .invoke(message,new Object[] {pattern,replacement});
       }
       catch (Exception e)
       {
          // replicate pattern "[<pattern>]" as used in replaceAll...
          if (pattern.startsWith("[") && pattern.endsWith("]"))
          {
             int start = pointer;
             // The fallback strips the brackets and replaces the enclosed text as a literal
             // substring, left to right without overlap. For example, "a-b-c" with "[-]" and "+"
             // gives "a+b+c". Empty brackets leave the message unchanged, and patterns without
             // brackets throw UnsupportedFeatureException.
             pattern = pattern.substring(1, pattern.length() - 1);
             if (pattern.equals(""))
             {
                return message;
             }
             
             // The loop returns early at the first missing match. The return after the loop is
             // reached only when a match ends exactly at the end of the message. For example, "a-"
             // with "[-]" and "+" gives "a+".
             while (pointer < message.length())
             {
                start = pointer;
                int end = message.indexOf(pattern, pointer);
                if (end == -1)
                {
                   return result + message.substring(pointer);
                }
                
                // The search restarts past the whole match, which keeps matches from overlapping.
                pointer = end + pattern.length();
                result += message.substring(start, end);
                result += replacement;
             }

             return result;
          }   
          else
          {
             throw new UnsupportedFeatureException();
          }
       }            
    }

   public static void enableDynamicLayout()
   {
      Toolkit t = Toolkit.getDefaultToolkit();
      try
      {
         (toolkitClass == null ? (toolkitClass = 
               loadClass("java.awt.Toolkit")) : toolkitClass)
                 .getMethod("setDynamicLayout",new Class[] {Boolean.TYPE})
                   .invoke(t,new Object[] {Boolean.TRUE});
                
      }
      catch (Exception e)
      {
         ErrorHandler.handle(e);
      }
   }    

   /** Splits with String.split when available, else with a StringTokenizer on the pattern's characters. */
   public static String[] splitString(String message, String pattern)
   {
      String[] s = null;

      try
      {
         // String.split treats the pattern as a regular expression and keeps empty tokens between
         // adjacent matches.
         s = (String[]) (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass)
         .getMethod("split",new Class[]{(stringClass == null ? 
            (stringClass = loadClass("java.lang.String")) : stringClass)}).
              invoke(message,new Object[] {pattern});
      }
      catch (Exception e)
      {
         // StringTokenizer treats each character of the pattern as a separate delimiter and drops
         // empty tokens. For example, "a,,b" with "," gives ["a","b"] here, whereas split gives
         // ["a","","b"].
         StringTokenizer st = new StringTokenizer(message, pattern);
         StringList tokens = new StringList();
         while (st.hasMoreTokens())
         {
            tokens.add(st.nextToken());
         }
         
        s = tokens.toArray();
      }
      return s;
   }

   /**
    * True only when Robot creation in the static block succeeded.
    */
   public static boolean hasRobot(){ return robot != null; }

    // 
    // PRIVATE
    //
        
   static Class loadClass(String name)
   {
      Class cls = null;
      try
      {
         cls = Class.forName(name);
      }
      catch (ClassNotFoundException ce)
      {
         // NoClassDefFoundError is an Error, not an Exception, so it propagates past the catch
         // (Exception) blocks in the calling methods.
         throw new NoClassDefFoundError(ce.getMessage());
      }
      return cls;
   }

}
