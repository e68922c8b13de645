/*
 * Delays the OK button's action by one event-queue round, so that focus-lost handlers run before
 * any action listener sees the event. The first fireActionPerformed requests focus and reposts the
 * same event with invokeLater. The reposted call then fires to listeners and re-arms the flag.
 */
package com.obsator.table;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

class ColumnChooserOkButton extends JButton {
    boolean actionPending;
    
	private final ColumnChooser owner;
    
	ColumnChooserOkButton(ColumnChooser owner, String s) {
        super(s);

        this.owner = owner;
        actionPending = true;
    }

    public void fireActionPerformed(final ActionEvent event) {
        this.requestFocus();

        // Trace: first click sees true, sets false and reposts; the reposted call sees false,
        // fires and sets true.
        if(actionPending) {
            actionPending = false;

            // Create a runnable to re-send this event,
            // it will be processed once the focus
            // events run through the queue.
            //
            SwingUtilities.invokeLater(new Runnable( ) {

                private final ActionEvent savedEvent;
                private final ColumnChooserOkButton button;
                {
                    button = ColumnChooserOkButton.this;
                    savedEvent = event;
                }

                public void run( ) {
                    button.fireActionPerformed(savedEvent);
                }
            } );
        }
        else {
            super.fireActionPerformed(event);
            actionPending = true;
        }

        // Runs on both passes.
        owner.dialog.dispose();
        owner.dialog.setVisible(false);
    }

}
