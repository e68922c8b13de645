package com.obsator.table.span;

import javax.swing.JTable;

/**
 * Holds the span model of a table; spans are in use once a span model is set.
 */
public class SpanDrawer
{
	private final JTable table;
	private SpanModel spanModel;

	public SpanDrawer(JTable table)
	{
		this.table = table;
	}

	public SpanModel getSpanModel()
	{
		return spanModel;
	}

	public void setSpanModel(SpanModel spanModel)
	{
		this.spanModel = spanModel;
		table.repaint();
	}

	public boolean getUseSpan()
	{
		return spanModel != null;
	}
}
