package com.obsator.ui;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.obsator.core.startup.AppInitializer;

/** 
  Base class for panels that lay out labeled form fields.
*/

public abstract class FormPanel 
  extends JPanel
{
   /**
    * Row styles accepted by addRow. Subclasses throw IllegalArgumentException for any other value.
    */
   public final static int ROW_START = 0;
   public final static int STACKED   = 1;
   public final static int INLINE    = 2;

   protected boolean styleLabels = true;

   //
   //  CONSTRUCTORS
   //

   public FormPanel() 
   {
     AppInitializer.initialize();
   }

   //
   // API
   //

   public void addRow(String messageLabel,
                      JComponent field) 
   {
      // Rows added without a style are stacked.
      addRow(messageLabel, field, STACKED);
   }

   public abstract void addRow(String messageLabel,
                               JComponent field,
                               int rowStyle);

   /**
    * Sets up a new labeled text field and
    * positions it on the form by leveraging addRow().
    */
   public JTextField addTextField(String l) 
   {
      return addTextFieldAligned(l, STACKED);
   }

   /**
    * Sets up a new labeled text field and
    * positions it on the form by leveraging addRow().
    */
   public JTextField addTextFieldAligned(String l, int align) 
   {
      // The returned field is the caller's handle for reading or changing the entered text.
      JTextField tf = ComboBoxFactory.createTextField(10, false);
      addRow(l,tf,align);
      return tf;
   }

   /**
    * Show labels in a different format.
    * @return true iff labels are to be styled with ComboBoxFactory 
    */
   public boolean getStyleLabels(){ return styleLabels; }

   /**
    * Show labels in a different format.
    * @param b true iff labels are to be styled with ComboBoxFactory 
    */
   public void setStyleLabels(boolean b){ styleLabels = b; }
}
