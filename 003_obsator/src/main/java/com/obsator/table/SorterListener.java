/*
 * Listener for SorterEvent notifications delivered through sorterChanged.
 */
package com.obsator.table;

import java.util.EventListener;

public interface SorterListener extends EventListener {
	void sorterChanged(SorterEvent event);
}
