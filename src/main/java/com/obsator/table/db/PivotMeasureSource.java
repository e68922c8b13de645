package com.obsator.table.db;

/**
 * The measures of the total rows of a pivot table, one row per measure
 * definition.
 */
public interface PivotMeasureSource {

	public int getMeasureCount();

	public MeasureDefinition getMeasure(int index);
}
