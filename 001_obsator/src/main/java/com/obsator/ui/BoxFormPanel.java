package com.obsator.ui;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.obsator.core.startup.AppInitializer;

/** 
  Form panel that lays out labels and fields in two vertical box columns.

      @see com.obsator.ui.FormPanel
*/

public class BoxFormPanel
  extends FormPanel
{
   private JPanel labelPanel   = null;
   private JPanel fieldPanel   = null;
   private JPanel rowPanel     = null;
   private int rowHeight    = 25;

   /**
    * Create an empty panel.
    */
   public BoxFormPanel() 
   {
      AppInitializer.initialize();

      // Two columns side by side: labels on the left, fields on the right, each stacking its rows
      // top to bottom.
      setLayout(new BoxLayout(this,BoxLayout.X_AXIS));

      labelPanel = new JPanel();
      labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
      fieldPanel = new JPanel();
      fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.Y_AXIS));

      add(labelPanel);
      add(fieldPanel);
   }

   //
   // API Methods
   //

   /**
    * Adds a new label/field pair to the form.
    * @param labelMessage the text of the label component
    * @param rowInset the horizontal inset before the field
    * @param field the field component
    * @param rowStyle the row style
    */
   public void addIndentedRow(String labelMessage, int rowInset, 
           JComponent field, int rowStyle) 
   {
      // ROW_START opens a row in both columns. INLINE appends a label and field to the row panel
      // of the most recent ROW_START. STACKED adds to both columns without a row panel. Any other
      // style throws IllegalArgumentException.
      JLabel label = ComboBoxFactory.createLabel(labelMessage);
      if (this.styleLabels){ ComboBoxFactory.styleLabel(label); }
      // X 0.0 keeps components left-aligned in the vertical boxes, and Y 1.0 bottom-aligns them
      // within a horizontal row.
      label.setAlignmentX(0.0f);
      label.setAlignmentY(1.0f);
      field.setAlignmentX(0.0f);
      field.setAlignmentY(1.0f);

      // let label fields stretch horizontally
      if (field instanceof JLabel) 
      {
         // Widening only the maximum width lets BoxLayout stretch the label. The preferred width
         // of 100 keeps its natural text width from setting the column width.
         final int MAX_WIDTH = 3000;
         JLabel fieldLabel = (JLabel) field;
         Dimension d = fieldLabel.getMaximumSize();
         d = new Dimension(d);
         d.width = MAX_WIDTH;
         fieldLabel.setMaximumSize(d);
         d = fieldLabel.getMaximumSize();
         d = new Dimension(d);
         d.width = 100;
         fieldLabel.setPreferredSize(d);
      }

      Dimension fd = field.getPreferredSize();
      // This spacer pads each row to rowHeight. With rowHeight 25 and a field 20 high, it adds a
      // 5-pixel gap under the label and another under the field.
      int rowOffset = (this.rowHeight - fd.height);
      if (rowStyle == ROW_START) 
      {
         rowPanel = new JPanel();
         rowPanel.setAlignmentX(0.0f);
         rowPanel.setLayout(new BoxLayout(rowPanel,BoxLayout.X_AXIS));

         if (rowInset > 0) 
         {
            rowPanel.add(Box.createRigidArea(new Dimension(rowInset,0)));
         }
         rowPanel.add(field);
         fieldPanel.add(rowPanel);

         labelPanel.add(label);
         labelPanel.add(Box.createRigidArea(new Dimension(0, rowOffset)));
         fieldPanel.add(Box.createRigidArea(new Dimension(0, rowOffset)));
      } 
      else if (rowStyle == INLINE) 
      {
         // The label sits 3 pixels after the previous field, and the field sits 3 pixels plus
         // rowInset after the label.
         final int INLINE_SPACE = 3;
         int inset = INLINE_SPACE;
         rowPanel.add(Box.createRigidArea(new Dimension(inset,0)));
         rowPanel.add(label);
         if (rowInset > 0) 
         {
            inset += rowInset;
         }

         rowPanel.add(Box.createRigidArea(new Dimension(inset,0)));
         rowPanel.add(field);
      } 
      else if (rowStyle == STACKED) 
      {
         labelPanel.add(label);
         labelPanel.add(Box.createRigidArea(new Dimension(0, rowOffset)));
         if (rowInset > 0) 
         {
            fieldPanel.add(Box.createRigidArea(new Dimension(rowInset,0)));
         }
         fieldPanel.add(field);
         fieldPanel.add(Box.createRigidArea(new Dimension(0, rowOffset)));
         rowPanel = null;
      } 
      else 
      {
         throw new IllegalArgumentException();
      }
      // The label is as high as its field, so that labels and fields keep to the same rows.
      Dimension labelSize = label.getPreferredSize();
      labelSize.height = fd.height;
      label.setPreferredSize(labelSize);
      label.setMaximumSize(labelSize);
   }

   /**
    * Adds a new label/field pair to the form.
    * @param labelMessage the text of the label component
    * @param field the field component
    * @param rowStyle the row style
    */
   public void addRow(String labelMessage, JComponent field, int rowStyle) 
   {
     addIndentedRow(labelMessage,0,field,rowStyle);
   }

   /**
    * Sets the row height.
    * @param height the new row height
    */
   public void setRowHeight(int height) 
   {
      // Only rows added afterward use the new height, since offsets are computed as each row is
      // added.
      rowHeight = height;
   }
}
