package com.obsator.renderers;

/**
 * Creates renderer wrappers, one for each chain that a header builds.
 */
public interface TableCellRendererWrapperFactory
{
	TableCellRendererWrapper createRendererWrapper();
}
