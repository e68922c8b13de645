package com.obsator.table.group;

/**
 * Makes the renderers that a {@link TreeTableHeader} draws its cells with, one per header level.
 */
public interface TreeTableHeaderRendererFactory
{
    TreeTableHeaderRenderer createTreeRenderer();
}
