package com.obsator.renderers;

import java.text.DateFormat;

/**
 * Shows dates in the default locale's date format.
 */
public class DateRenderer extends DefaultRenderer
{
	private final DateFormat format = DateFormat.getDateInstance();

	protected void setValue(Object value)
	{
		setText(value == null ? "" : format.format(value));
	}
}
