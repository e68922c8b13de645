package com.obsator.ui;

import java.awt.Component;
import java.awt.Point;

import com.obsator.core.startup.AppInitializer;

/** 
  Helpers for converting positions between a component and its ancestors.
*/

public class PointUtil 
{
   //
   // CONSTRUCTOR
   //

   private PointUtil() 
   {
     AppInitializer.initialize();
   }

   /**
    * Converts a point from the parent hierarchy of c to c.
    */
   public static Point convertPointFromAncestor(Point p,
                                                Component c,
                                                Component root) 
   {
      // Subtracts the locations of c's ancestors, including root's own location but not c's. With
      // a parent at (10,5) as root, p (30,20) becomes (20,15). If c is root, p comes back
      // unchanged. If root is not an ancestor, the walk goes up to the top-level container.
      int x = 0;
      int y = 0;
      Component next = c;
      while (next.getParent() != null && next != root) 
      {
         next  = next.getParent();
         y    += next.getY();
         x    += next.getX();
      }
      return new Point(p.x - x, p.y - y);
   }

   /**
    * Returns the position of c summed with the positions of its
    * ancestors up to and including root. The point p is not used.
    */
   public static Point convertPointToAncestor(Point p,
                                              Component c,
                                              Component root) 
   {
      int x = 0;
      int y = 0;
      Component next = c;
      while (next.getParent() != null && next != root) 
      {
         next  = next.getParent();
         y    += next.getY();
         x    += next.getX();
      }
      // c's own location is added after the ancestors. For example, c at (3,4) in root at (10,5)
      // gives (13,9).
      y += c.getY();
      x += c.getX();
      return new Point(x,y);
   }

   /**
    * Returns the position of c summed with the positions of its
    * ancestors, stopping before root. The point p is not used.
    */
   public static Point convertPointToAncestorExcluding(Point p,
                                                       Component c,
                                                       Component root) 
   {
      int x = 0;
      int y = 0;
      Component next = c;
      while (next.getParent() != null && next != root) 
      {
         next  = next.getParent();
         // Breaking before the sum leaves root's location out, so the same example gives (3,4).
         if (next == root) { break; }
         y    += next.getY();
         x    += next.getX();
      }
      y += c.getY();
      x += c.getX();
      return new Point(x,y);
   }
}
