package com.obsator.common.gui;

/**
 * An object that is not a component but holds look-and-feel state, such as a renderer; the
 * component that owns it calls updateUI when its look and feel changes.
 */
public interface UIUpdatable
{
	void updateUI();
}
