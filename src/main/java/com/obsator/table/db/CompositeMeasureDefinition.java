/*
 * Serves a pivot table's total-row measures from the array given to the constructor; the count and
 * each lookup read that one array.
 */
package com.obsator.table.db;

/**
 * A PivotMeasureSource over an array of measure definitions.
 */
public class CompositeMeasureDefinition implements PivotMeasureSource {

	protected MeasureDefinition[] measures;

	public CompositeMeasureDefinition(MeasureDefinition[] measures) {
		// Stores the array reference, so later changes to its elements show through.
		this.measures = measures;
	}

	public int getMeasureCount() {
		return measures.length;
	}

	public MeasureDefinition getMeasure(int index) {
		return measures[index];
	}
}
