/*
 * Resizes the chooser table's first two columns to fit their contents each time a node in its tree
 * expands or collapses. Both handlers defer the resize with invokeLater, so it runs after the
 * event now being handled. The anonymous Runnables reach the owning chooser through the static
 * getOwner accessor.
 */
package com.obsator.table;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;

class ColumnChooserExpansionListener  implements TreeExpansionListener {

    private final ColumnChooser owner;

    ColumnChooserExpansionListener(ColumnChooser owner) {
        this.owner = owner;
    }

    public void treeExpanded(TreeExpansionEvent event) {
		// Resize the columns later on the event thread.
		SwingUtilities.invokeLater(new Runnable( ) {

            public void run( ) {
				// Resize the columns.
				getOwner( ColumnChooserExpansionListener.this ).table.getTableAssistant( ).resizeColumnToContents( 0 );
				getOwner( ColumnChooserExpansionListener.this ).table.getTableAssistant( ).resizeColumnToContents( 1 );
			}
        });
    }

    public void treeCollapsed(TreeExpansionEvent event) {
		// Resize the columns later on the event thread.
		SwingUtilities.invokeLater(new Runnable( ) {

            public void run( ) {
				// Resize the columns.
				getOwner(ColumnChooserExpansionListener.this).table.getTableAssistant().resizeColumnToContents( 0 );
				getOwner(ColumnChooserExpansionListener.this).table.getTableAssistant().resizeColumnToContents( 1 );
			}
        } );
    }


	/**
	 * Static accessor that lets the anonymous Runnables read the private owner field.
	 */
	static ColumnChooser getOwner(ColumnChooserExpansionListener listener) {
		return listener.owner;
	}
}
