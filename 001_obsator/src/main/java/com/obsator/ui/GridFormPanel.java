package com.obsator.ui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;

import com.obsator.core.startup.AppInitializer;

/** 
  The <code>GridFormPanel</code> class is a class for flexible layout of forms.

    @see com.obsator.ui.FormPanel
*/

public class GridFormPanel
  extends FormPanel
{

   private GridBagLayout gridLayout = null;
   private GridBagConstraints constraints = null;
   private Component lastField = null;
   private JLabel lastLabel = null;
   private Component prevField = null;
   private JLabel prevLabel = null;

   /**
    * Create an empty panel.
    */
   public GridFormPanel() 
   {
      AppInitializer.initialize();

      // These defaults are shared by every cell: top-left anchoring, 5 pixels of right inset,
      // equal horizontal weight and horizontal fill.
      gridLayout = new GridBagLayout();
      constraints = new GridBagConstraints();
      constraints.anchor        = GridBagConstraints.NORTHWEST;
      constraints.insets.top    = 0;
      constraints.insets.right  = 5;
      constraints.weightx       = 1.0;
      constraints.gridx         = 0;
      constraints.gridy         = 0;
      constraints.fill          = GridBagConstraints.HORIZONTAL;
      setLayout(gridLayout);
   }

   //
   // API Methods
   //

   /**
    * Adds a new label/field pair to the form.
    * @param labelMessage the text of the label, or null for a field without label
    * @param field the field component
    * @param rowStyle the row style (ROW_START, STACKED, or INLINE)
    */
   public void addRow(String labelMessage,
                      JComponent field,
                      int rowStyle) 
   {
      // A null label adds just the field, through addFieldOnly.
      if (labelMessage == null) 
      {
         addFieldOnly(field, rowStyle);
         return;
      }

      JLabel label;
      if (styleLabels) 
      {
        label = ComboBoxFactory.createStyledLabel(labelMessage);
      } 
      else 
      {
        label = ComboBoxFactory.createLabel(labelMessage);
      }

      label.setAlignmentX(1.0f);
      label.setAlignmentY(1.0f);
      field.setAlignmentX(0.0f);
      field.setAlignmentY(1.0f);

      // STACKED and ROW_START place components the same way. The label takes its own grid row and
      // the field the next one, both spanning the remaining columns. If the last field sat at
      // gridy 3, the label goes to 4 and the field to 5.
      if (rowStyle == STACKED) 
      {
         // add label, then field
         // next row
         constraints.gridwidth = GridBagConstraints.REMAINDER;
         if (lastField == null) 
         {
            // first row, first component
            addToGrid(label);
            constraints.gridy = 1;
            addToGrid(field);
         } 
         else 
         {
            GridBagConstraints lastC = gridLayout.getConstraints(lastField);
            // gridx is reset because an INLINE entry leaves it advanced.
            constraints.gridx = 0;
            constraints.gridy = lastC.gridy + 1;
            addToGrid(label);
            constraints.gridy++;
            addToGrid(field);
         }
      } 
      else if (rowStyle == ROW_START) 
      {
         // next row
         constraints.gridwidth = GridBagConstraints.REMAINDER;
         if (lastField == null) 
         {
            // first row, first component
            addToGrid(label);
            constraints.gridy = 1;
            addToGrid(field);
         } 
         else 
         {
            GridBagConstraints lastC = gridLayout.getConstraints(lastField);
            constraints.gridx = 0;
            constraints.gridy = lastC.gridy + 1;
            addToGrid(label);
            constraints.gridy++;
            addToGrid(field);
         }
      } 
      else if (rowStyle == INLINE) 
      {
         // pop out the last one, add label, then field
         // same row
         GridBagConstraints lastC = gridLayout.getConstraints(lastLabel);
         // INLINE needs an earlier row, since it reads the cells of lastLabel and lastField. The
         // new label goes one column right of the last label on that grid row, and the new field
         // one column right of the last field.
         constraints.gridx = lastC.gridx + 1;
         constraints.gridy = lastC.gridy;
         // The previous label changes from REMAINDER to RELATIVE, which makes it next-to-last in
         // its row so the new label can end the row. getConstraints returns a copy, so the change
         // only takes effect through setConstraints.
         lastC.gridwidth   = GridBagConstraints.RELATIVE;
         gridLayout.setConstraints(lastLabel, lastC);

         constraints.gridwidth = GridBagConstraints.REMAINDER;
         addToGrid(label);

         GridBagConstraints lastCF = gridLayout.getConstraints(lastField);
         constraints.gridx       = lastCF.gridx + 1;
         constraints.gridy       = lastCF.gridy;
         lastCF.gridwidth        = GridBagConstraints.RELATIVE;
         gridLayout.setConstraints(lastField, lastCF);

         addToGrid(field);

         // With three or more inline entries, the pair two back is narrowed to one cell. That way
         // only the last two cells in a row use RELATIVE and REMAINDER.
         if (prevLabel != null) 
         {
            GridBagConstraints pl = gridLayout.getConstraints(prevLabel);
            pl.gridwidth          = 1;
            gridLayout.setConstraints(prevLabel, pl);

            GridBagConstraints pf = gridLayout.getConstraints(prevField);
            pf.gridwidth   = 1;
            gridLayout.setConstraints(prevField, pf);
         }

         // Shift the history, so the pair that was last becomes the pair two back.
         prevLabel = lastLabel;
         prevField = lastField;
      } 
      else 
      {
         throw new IllegalArgumentException();
      }
      lastField = field;
      lastLabel = label;
   }

   /**
    * Adds a field without label to the form.
    * @param field the field component
    * @param rowStyle the row style (ROW_START, STACKED, or INLINE)
    */
   private void addFieldOnly(JComponent field, int rowStyle) 
   {
      field.setAlignmentX(0.0f);
      field.setAlignmentY(1.0f);

      if (rowStyle == STACKED) 
      {
         // add field
         // next row
         constraints.gridwidth = GridBagConstraints.REMAINDER;
         if (lastField == null) 
         {
            // first row, first component
            addToGrid(field);
         } 
         else 
         {
            GridBagConstraints lastC = gridLayout.getConstraints(lastField);
            constraints.gridx = 0;
            constraints.gridy = lastC.gridy + 1;
            addToGrid(field);
         }
      } 
      else if (rowStyle == ROW_START) 
      {
         // next row
         constraints.gridwidth = GridBagConstraints.REMAINDER;
         if (lastField == null) 
         {
            // first row, first component
            addToGrid(field);
         } 
         else 
         {
            GridBagConstraints lastC = gridLayout.getConstraints(lastField);
            constraints.gridx = 0;
            constraints.gridy = lastC.gridy + 1;
            addToGrid(field);
         }
      } 
      else if (rowStyle == INLINE) 
      {
         GridBagConstraints lastC = gridLayout.getConstraints(lastField);
         constraints.gridx        = lastC.gridx + 1;
         constraints.gridy        = lastC.gridy;
         lastC.gridwidth       = GridBagConstraints.RELATIVE;
         gridLayout.setConstraints(lastField, lastC);

         addToGrid(field);

         if (prevLabel != null) 
         {
            GridBagConstraints pl = gridLayout.getConstraints(prevLabel);
            pl.gridwidth          = 1;
            gridLayout.setConstraints(prevLabel, pl);

            GridBagConstraints pf = gridLayout.getConstraints(prevField);
            pf.gridwidth          = 1;
            gridLayout.setConstraints(prevField, pf);
         }

         prevLabel = lastLabel;
         prevField = lastField;
      } 
      else 
      {
         throw new IllegalArgumentException();
      }
      lastField = field;
      // The placeholder is never added to the panel. It stands in for the missing label when a
      // later row is INLINE.
      lastLabel = new JLabel(); // placeholder label
   }

   /**
    * Convenience method for adding components to the grid.
    */
   private void addToGrid(Component c) 
   {
      // setConstraints stores a copy. The shared constraints object can then be changed for the
      // next component without moving this one.
      gridLayout.setConstraints(c, constraints);
      add(c);
   }

   //
   // PUBLIC METHODS
   //

   /**
    * Returns the grid constraints.
    */
   public GridBagConstraints getConstraints() 
   {
      // Returns the live shared constraints, so changes apply to every component added afterward.
      return constraints;
   }

   /**
    * Returns the grid insets.
    */
   public Insets getInsets() 
   {
      // Overrides the panel's insets with the constraints' insets: 5 pixels on the right and 0
      // elsewhere, unless changed through getConstraints.
      return constraints.insets;
   }
}
