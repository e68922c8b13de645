/*
 * Base for comparators over tree table rows: it keeps the TreeTableModel the rows come from and
 * leaves subclasses to say which columns group them.
 */
package com.obsator.tree;

import com.obsator.core.startup.AppInitializer;

import java.util.Comparator;

public abstract class TreeTableComparator
  implements Comparator
{
  protected TreeTableModel model;

  public abstract boolean isGroupedByColumn(int column);

  public TreeTableComparator(TreeTableModel model)
  {
    AppInitializer.initialize();

    setModel(model);
  }

  public TreeTableModel getModel() {
    return this.model;
  }

  public void setModel(TreeTableModel model) {
    this.model = model;
  }
}
