/*
 * Offers one-click filters for the record mask's choice columns. initFilterColumns keeps each
 * ChoiceMask column together with its record-column position and its choices. createQuickFilter
 * turns a chosen value into a single-filter FilterCollection under a name not yet used in the
 * FilterManager. Priority columns get a PriorityFilter and other choice columns get a
 * ChoiceFilter.
 */
package zalmerio.eye.logview;

import java.util.ArrayList;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.data.filters.ChoiceFilter;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.PriorityFilter;
import zalmerio.eye.data.masks.ChoiceMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.PriorityMask;

public class LogViewQuickFilter {

  protected LinearBrowsingManager lbm;

  protected LogViewQuickFilterColumn[] quickColumns;

  public LogViewQuickFilter(LinearBrowsingManager lbm) {
    this.lbm = lbm;
    initFilterColumns();
  }

  /**
   * The record-column position i is stored because quickColumns skips non-choice columns. Example:
   * if only columns 1 and 3 are ChoiceMask, quick filter 0 targets column 1 and quick filter 1
   * targets column 3.
   */
  public void initFilterColumns() {
    ArrayList list = new ArrayList();
    MaskColumn[] columns = lbm.getRecordMask().getMaskColumns();
    for (int i = 0; i < columns.length; i++) {
      LogViewQuickFilterColumn quickFilter = getQuickFilterColumn(columns[i], i);
      if (quickFilter != null)
        list.add(quickFilter);
    }
    quickColumns = (LogViewQuickFilterColumn[]) list
        .toArray(new LogViewQuickFilterColumn[list.size()]);
  }

  protected LogViewQuickFilterColumn getQuickFilterColumn(MaskColumn column, int index) {
    String[] quickFilters = null;
    if (column instanceof ChoiceMask) {
      quickFilters = ((ChoiceMask) column).getChoices();
    }
    if (quickFilters != null) {
      return new LogViewQuickFilterColumn(column, index, quickFilters);
    }
    return null;
  }

  public int getQuickFilterCount() {
    return quickColumns == null ? 0 : quickColumns.length;
  }

  /**
   * i is a position in quickColumns, not a record column, and is not bounds-checked here.
   */
  public int getQuickFilterColumnIndexAt(int i) {
    return quickColumns[i].index;
  }

  public String getQuickFilterColumnNameAt(int i) {
    return quickColumns[i].column.getName();
  }

  public String[] getQuickFiltersAt(int i) {
    return quickColumns[i].quickFilters;
  }

  /**
   * Returns null for an empty value, an index outside the quick columns, or a column with no
   * supported filter.
   */
  public FilterCollection createQuickFilter(String quickFilter, int index) {
    if (quickFilter == null || quickFilter.length() == 0 || index < 0
        || index >= getQuickFilterCount())
      return null;
    FilterManager fman = lbm.getFilterManager();
    Filter f = getFilter(quickFilter, quickColumns[index]);
    if (f == null)
      return null;
    FilterCollection fc = new FilterCollection();
    // Removes the characters *, ? and " and then appends _1, _2 and so on until the name is free.
    // Example: "ERR*" becomes "ERR", or "ERR_1" if "ERR" already exists.
    String name = quickFilter.replaceAll("[\\*\\?\"]", "");
    String baseName = name;
    int i = 1;
    while (fman.containsFilterCollectionName(name)) {
      name = baseName + "_" + Integer.toString(i);
      i++;
    }
    fc.setName(name);
    fc.addFilter(f);
    return fc;
  }

  protected Filter getFilter(String quickFilter, LogViewQuickFilterColumn filterCol) {
    // PriorityMask is tested before ChoiceMask, so a column that matches both gets a
    // PriorityFilter.
    if (filterCol.column instanceof PriorityMask) {
      PriorityFilter filter = new PriorityFilter();
      filter.setPriorities(new String[] { quickFilter });
      filter.setColIndex(filterCol.index);
      filter.setIndexing(lbm.getRecordMask());
      return filter;
    }
    if (filterCol.column instanceof ChoiceMask) {
      ChoiceFilter filter = new ChoiceFilter();
      filter.setValues(new String[] { quickFilter });
      filter.setColIndex(filterCol.index);
      filter.setIndexing(lbm.getRecordMask());
      return filter;
    }

    //filters are supported only for priority and choice columns
    return null;
  }

  /**
   * Pairs a choice column with its position in the record mask and the values offered for it.
   */
  class LogViewQuickFilterColumn {
    MaskColumn column;

    int index;

    String[] quickFilters;

    public LogViewQuickFilterColumn(MaskColumn column, int index, String[] quickFilters) {
      this.column = column;
      this.index = index;
      this.quickFilters = quickFilters;
    }
  }
}
