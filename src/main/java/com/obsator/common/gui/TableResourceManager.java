package com.obsator.common.gui;

import java.util.ResourceBundle;

/**
 * Gives the texts that the library's components show, from the bundle
 * <code>com.obsator.common.gui.table</code> of the default locale.
 */
public final class TableResourceManager
{
	private static final String BUNDLE = "com.obsator.common.gui.table";

	private TableResourceManager()
	{
	}

	public static String getString(String key)
	{
		return ResourceBundle.getBundle(BUNDLE).getString(key);
	}

	/**
	 * Tells components to read their texts again when their look and feel changes. The texts
	 * follow the default locale, which may have changed since, so the answer is always yes.
	 */
	public static boolean updateComponents()
	{
		return true;
	}
}
