/*
 * Turns the rows of a table search result into data sets for a bar-style category chart, with a
 * linear x axis used only in a narrow case. init rebuilds the chart, then initGraph picks one of
 * three builders: group columns, selected columns, or raw rows. In stack mode, when neither column
 * list is set, it first derives both lists from the column metadata. Each builder fills
 * XYChartDataSet objects, sets the x axis, and passes its list to updateDataSets(ArrayList).
 * groupByCount and first can limit a builder to a leading or trailing window of rows.
 */
package zalmerio.eye.site.ui.charts.models.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.result.UISearchTableDataResult;
import zalmerio.eye.site.ui.charts.models.CategoriesXYChartModel;
import zalmerio.eye.site.ui.charts.view.axis.LinearChartAxis;
import zalmerio.eye.site.ui.charts.view.data.XYChartDataSet;
import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartDataSet;
import zalmerio.eye.site.ui.charts.view.types.CategoryChart;

public class SearchTableCategoriesXYChartModel extends CategoriesXYChartModel {
	
	/**
	 * Source of both the rows and the column metadata; while null, initGraph leaves the freshly
	 * created chart empty.
	 */
	protected UISearchTableDataResult tableResult;
	/**
	 * Value columns: each one yields one numeric point per row, named by the column name or a
	 * label.
	 */
	protected ArrayList<SearchDataMetaQuery> selectedColumns;
	/**
	 * Columns whose values, joined with "_", form a row's label; when set, the group builder also
	 * iterates selectedColumns, so both must be non-null.
	 */
	protected ArrayList<SearchDataMetaQuery> groupColumns;
	/**
	 * In stack mode these columns give the x categories, while the group labels name the data
	 * sets.
	 */
	protected ArrayList<SearchDataMetaQuery> categoryColumns;
	
	/**
	 * Row window size; -1, zero, or any value not below the row count means every row is used.
	 */
	protected int groupByCount = -1;
	/**
	 * With a window, true keeps the first groupByCount rows and false keeps the last ones.
	 */
	protected boolean first = true;
	/**
	 * Compared against lowercased column names, so entries must be lowercase; a non-empty set
	 * forces stack mode even without the "stack" group type.
	 */
	protected Set<String> categoryColumnsNames = null;
	/**
	 * Lets updateDataSets(List) plot two-value rows as x/y points instead of categories.
	 */
	protected boolean isLinear = false;
	
	public SearchTableCategoriesXYChartModel() {
		super();
		chartType = "bar";
	}
	
	@Override
	public void init() {
		super.init();
		// The chart is replaced on every init, so data sets never pile up across calls.
		initGraph();
	}
	
	protected void initGraph() {
		setChart(createChart(chartType));
		
		if (tableResult != null) {
			List<UISearchDataModelEventWrapper> tableEventWrappers = tableResult.getSearchResultEventWrappers();
			if (tableEventWrappers != null && tableEventWrappers.size() > 0) {
				SearchDataModelMeta dataMeta = tableResult.getSearchDataModelMeta();
				if (dataMeta instanceof SearchDataModelTableMeta) {
					// Stack mode holds when the group type is "stack" or category column names are
					// given; updateGroupColumnsDataSets recomputes it the same way.
					boolean isStack = (getChartGroupType() != null && getChartGroupType().equals("stack")) ;
					if (!isStack) {
						isStack = (categoryColumnsNames != null && !categoryColumnsNames.isEmpty());
					}
					// Derivation runs only when the caller set neither list, so explicit lists
					// always win.
					if (isStack && groupColumns == null && selectedColumns == null) {
						SearchDataMetaColumnInfo[] columns = dataMeta.getColumns();
						ArrayList<SearchDataMetaQuery> cols = new ArrayList<SearchDataMetaQuery>();
						ArrayList<SearchDataMetaQuery> catCols = new ArrayList<SearchDataMetaQuery>();
						// i is kept outside the loop so the second loop resumes at the column
						// where the first one stopped.
						int i = 0;
						boolean addGroup = false;
						for (i = 0; i < columns.length; i++) {
							SearchDataMetaColumnInfo searchDataMetaColumnInfo = columns[i];
							boolean isCategory = searchDataMetaColumnInfo.isCategoryColumn() || (categoryColumnsNames != null && categoryColumnsNames.contains(searchDataMetaColumnInfo.getColumnName().toLowerCase()));
							boolean isGroup = searchDataMetaColumnInfo.isGroupColumn() || isCategory;
							// If the first column is neither a group nor a category, every column
							// but the last is promoted to a group. For columns [a, b, c] with no
							// flags, a and b become groups and the loop stops at c. For
							// [region(group), month, sum], the loop stops at month because cols is
							// already non-empty.
							if (!addGroup && !isGroup && isStack && cols.size() == 0) {
								addGroup = true;
							}
							if (isGroup || (addGroup && i < (columns.length - 1))) {
								if (isCategory) {					
									catCols.add(searchDataMetaColumnInfo.getOutputMetaQuery());
									if (addGroup) {
										// This changes the shared column metadata itself, so the
										// promoted column reads as a group column for any later
										// code too.
										searchDataMetaColumnInfo.setGroupColumn(true);
										searchDataMetaColumnInfo.setFunctionColumn(false);
									}
								} else {
									if (addGroup) {
										searchDataMetaColumnInfo.setGroupColumn(true);
										searchDataMetaColumnInfo.setFunctionColumn(false);
									}	
									cols.add(searchDataMetaColumnInfo.getOutputMetaQuery());				
								}
							} else {
								break;
							}
						}
						// Only columns from the stop point onward are scanned for function
						// columns; category columns are excluded even when they are flagged as
						// functions.
						if (cols.size() > 0 || catCols.size() > 0) {
							ArrayList<SearchDataMetaQuery> functions = new ArrayList<SearchDataMetaQuery>();
							for (; i < columns.length; i++) {
								SearchDataMetaColumnInfo searchDataMetaColumnInfo = columns[i];							
								boolean isCategory = searchDataMetaColumnInfo.isCategoryColumn() || (categoryColumnsNames != null && categoryColumnsNames.contains(searchDataMetaColumnInfo.getColumnName().toLowerCase()));
								if (searchDataMetaColumnInfo.isFunctionColumn() && !isCategory) {
									functions.add(searchDataMetaColumnInfo.getOutputMetaQuery());
								}
							}
							
							// If no function column is found, all three lists stay null and the
							// raw-row builder runs.
							if (functions.size() > 0) {
								groupColumns = new ArrayList<SearchDataMetaQuery>(cols);
								if (catCols.size() > 0) {
									categoryColumns = new ArrayList<SearchDataMetaQuery>(catCols);
								}
								selectedColumns = new ArrayList<SearchDataMetaQuery>(functions);
							}
						}
					}
					
					if (groupColumns != null) {
						updateGroupColumnsDataSets(tableEventWrappers, (SearchDataModelTableMeta) dataMeta);
					} else if (selectedColumns != null) {
						updateSelectedColumnsDataSets(tableEventWrappers, (SearchDataModelTableMeta) dataMeta);
					} else {
						updateDataSets(tableEventWrappers, (SearchDataModelTableMeta) dataMeta);
					}
					
				}
			}
		}
	}
	
	/**
	 * One data set, named after the first column. A row with a single value is filed under the
	 * first column's name, or "Value" when the metadata has no columns. A wider row uses its last
	 * value as y and joins the earlier values with "_", e.g. ["EU", 2023, 5] becomes category
	 * "EU_2023" with y 5.
	 */
	protected void updateDataSets(List<UISearchDataModelEventWrapper> tableEventWrappers, SearchDataModelTableMeta tableMeta) {
		String name = tableMeta.getColumnInfoAt(0).getColumnName();
		XYChartDataSet set = createXYDataSet(name, null);
		ArrayList dataSetList = new ArrayList();
		// Sized to the row count; rows that add no category leave null slots in the axis labels.
		String[] categories = new String[tableEventWrappers.size()];
		// The local copy starts from the field and is cleared by any category point, so a single
		// category row forces a category axis.
		boolean isLinear = isLinear();
		for (int i = 0; i < tableEventWrappers.size(); i++) {
			SearchResultTableDataRow tableEvent = (SearchResultTableDataRow) tableEventWrappers.get(i).getEvent();
			if (tableEvent instanceof SearchResultTableDataRow) {
				Object[] data = tableEvent.getRealData();
				if (data.length == 1) {
					String label = "";
					SearchDataModelMeta meta = tableResult.getSearchDataModelMeta();
					if (meta != null && meta.getColumnsCount() > 0) {
						SearchDataMetaColumnInfo column = meta.getColumnInfoAt(0);
						if (column != null) {
							label = column.getColumnName();
						}
					} else {
						label = "Value";
					}
					categories[i] = label;
					Number value = getNumberValue(data[0]);
					if (value != null) {
						addCategoryData(set, label, value.doubleValue(), tableEvent.getLinkWrapper());
						isLinear = false;
					}
				} else if (data.length > 1) {
					 Number value = getNumberValue(data[data.length - 1]);
					 if (value != null) {
						 // Rows give linear points only when linear mode is on and the row has
						 // exactly two values, x then y; a row with a null x falls back to a category.
						 Number x = isLinear() && data.length == 2 ? getNumberValue(data[0]) : null;
						 if (x != null) {
							 addLinearData(set, x.doubleValue(), value.doubleValue(), tableEvent.getLinkWrapper());
						 } else {
							 isLinear = false;
							 String label = "";
							 for (int j = 0; j < data.length - 1; j++) {
								if (j > 0) {
									label += "_";
								}
								label += (data[j] == null ? "" : data[j].toString());
							 }
							 categories[i] = label;
							
							addCategoryData(set, label, value.doubleValue(), tableEvent.getLinkWrapper());
						 }
					 }
				}
			}
		}
		// A linear axis is used only when every plotted row gave an x/y pair.
		if (!isLinear) {
			createCategoriesAxis(categories);
		} else {
			createLinearAxis();
		}
		dataSetList.add(set);
		updateDataSets(dataSetList);
	}
	
	/**
	 * Sets the new axis on whichever view the chart is, category chart or XY chart.
	 */
	protected void createLinearAxis() {
		LinearChartAxis linearAxis = new LinearChartAxis();
		if (getChart() instanceof CategoryChart) {
			getCategoryChart().setxAxis(linearAxis);
		} else {
			getXYChart().setxAxis(linearAxis);
		}
	}
	
	/**
	 * All rows feed one set named "Functions", with one point per selected column per row,
	 * categorised by column name. The categories array is rebuilt for each row, so the axis gets
	 * the selected column names, or stays empty when the window holds no rows.
	 */
	protected void updateSelectedColumnsDataSets(List<UISearchDataModelEventWrapper> tableEventWrappers, SearchDataModelTableMeta tableMeta) {
		String name = "Functions";
		XYChartDataSet set = createXYDataSet(name, null);
		ArrayList dataSetList = new ArrayList();
		
		
		int i = 0;
		int length = tableEventWrappers.size();
		// Example: with 10 rows and groupByCount 3, first gives rows 0 to 2 and not first gives
		// rows 7 to 9.
		if (groupByCount > 0 && groupByCount < length) {
			if (!isFirst()) {
				i = length - groupByCount;
			} else {
				length = groupByCount;
			}
		}
		String[] categories = new String[0];
		for (; i < length; i++) {	
			SearchResultTableDataRow tableEvent = (SearchResultTableDataRow) tableEventWrappers.get(i).getEvent();
			if (tableEvent instanceof SearchResultTableDataRow) {
				categories = new String[selectedColumns.size()];
				Object[] data = new Object[selectedColumns.size()];
				for (int j = 0; j < selectedColumns.size(); j++) {
					SearchDataMetaQuery query = selectedColumns.get(j);
					Object obj = tableEvent.getDataByMeta(query);
					String colName = query.getColumnName();
					categories[j] = colName;
					Number value = getNumberValue(obj);
					if (value != null) {
						addCategoryData(set, colName, value.doubleValue(), tableEvent.getLinkWrapper());
					}
				}

			}
		}
		createCategoriesAxis(categories);
		dataSetList.add(set);
		updateDataSets(dataSetList);
	}
	
	/**
	 * Without stack mode, there is one set per selected column and each row's group label is a
	 * category, duplicates included. In stack mode, group labels name the sets and categories come
	 * from the category columns, or from the selected column names when there are none.
	 */
	protected void updateGroupColumnsDataSets(List<UISearchDataModelEventWrapper> tableEventWrappers, SearchDataModelTableMeta tableMeta) {
		boolean isStack = (getChartGroupType() != null && getChartGroupType().equals("stack")) ;
		if (!isStack) {
			isStack = (categoryColumnsNames != null && !categoryColumnsNames.isEmpty());
		}
		ArrayList dataSetList = new ArrayList();
		HashMap<String, XYChartDataSet> setsMap = new HashMap<String, XYChartDataSet>();
		ArrayList<String> categoriesList = new ArrayList<String>();
		HashSet<String> categoriesSet = new HashSet<String>();
	
		if (isStack) {
			if (categoryColumns == null) {
				for (int j = 0; j < selectedColumns.size(); j++) {
					SearchDataMetaQuery query = selectedColumns.get(j);
					categoriesList.add(query.getColumnName());
				}
			}
		} else {
			for (int j = 0; j < selectedColumns.size(); j++) {
				SearchDataMetaQuery query = selectedColumns.get(j);
				XYChartDataSet set = createXYDataSet(query.getColumnName(), null);
				setsMap.put(query.getColumnName(), set);
				dataSetList.add(set);
			}
		}
		int i = 0;
		int length = tableEventWrappers.size();
		if (groupByCount > 0 && groupByCount < length) {
			if (!isFirst()) {
				i = length - groupByCount;
			} else {
				length = groupByCount;
			}
		}
		// Records "set*;*category" pairs that received a real value, so the gap filling below can
		// tell which pairs are missing.
		HashSet<String> completeValuesSet = isCompleteAllEmptyData() ? new HashSet<String>() : null;
		for (; i < length; i++) {	
			SearchResultTableDataRow tableEvent = (SearchResultTableDataRow) tableEventWrappers.get(i).getEvent();
			if (tableEvent instanceof SearchResultTableDataRow) {
				Object[] data = new Object[groupColumns.size()];
				for (int j = 0; j < groupColumns.size(); j++) {
					SearchDataMetaQuery query = groupColumns.get(j);
					data[j] = tableEvent.getDataByMeta(query);
				}
				
				Object[] categoryData = categoryColumns == null ? null : new Object[categoryColumns.size()];
				String categoryLabel = null;
				if (categoryColumns != null) {
					for (int j = 0; j < categoryColumns.size(); j++) {
						SearchDataMetaQuery query = categoryColumns.get(j);
						categoryData[j] = tableEvent.getDataByMeta(query);
					}
					categoryLabel = "";
					for (int j = 0; j < categoryData.length; j++) {
						if (j > 0) {
							categoryLabel += "_";
						}
						categoryLabel += (categoryData[j] == null ? "" : categoryData[j].toString());
					}
				}
				
				// A separator is added only after a non-empty label, so null values collapse:
				// [null, "x"] gives "x", while the category label above gives "_x".
				String label = "";
				for (int j = 0; j < data.length; j++) {
					if (label.length() > 0) {
						label += "_";
					}
					label += (data[j] == null ? "" : data[j].toString());
				}
	
				if (isStack) {
					if (categoryColumns != null) {
						// Sets and categories are de-duplicated here, so rows sharing a group
						// label add to one set.
						if (!setsMap.containsKey(label)) {
							XYChartDataSet set = createXYDataSet(label, null);
							setsMap.put(label, set);
							dataSetList.add(set);
						}
						if (!categoriesSet.contains(categoryLabel)) {
							categoriesList.add(categoryLabel);
							categoriesSet.add(categoryLabel);
						}
					} else {
						// Without category columns, each row adds its own set; a repeated label
						// replaces the map entry, so later values go to the newest set while the
						// earlier set stays in the list.
						XYChartDataSet set = createXYDataSet(label, null);
						setsMap.put(label, set);
						dataSetList.add(set);
					}
				} else {
					categoriesList.add(label);
				}
							
				

				for (int j = 0; j < selectedColumns.size(); j++) {
					SearchDataMetaQuery query = selectedColumns.get(j);
					Object obj = tableEvent.getDataByMeta(query);
					String colName = query.getColumnName();
					Number value = getNumberValue(obj);
					if (value != null) {
						// Stack mode looks sets up by row label and otherwise by column name; rows
						// with nulls or non-numbers are skipped.
						XYChartDataSet set = setsMap.get(isStack ? label : colName);
						if (set != null) {
							// In stack mode the point goes under the row's category label, or
							// under the column name when there are no category columns; otherwise
							// it goes under the group label.
							String name = isStack ? (categoryLabel == null ? colName : categoryLabel) : label;
							if (completeValuesSet != null) {
								completeValuesSet.add(set.getName() + "*;*" + name);
							}
							addCategoryData(set, name, value.doubleValue(), tableEvent.getLinkWrapper());
						}
					}
				}
			}
		}
		createCategoriesAxis(categoriesList.toArray(new String[categoriesList.size()]));
		
		// Each set gets a NaN point for every category it lacks, so several sets line up on one
		// axis. For example, sets A and B with categories X and Y, where A holds only X, give A an
		// extra (Y, NaN). These points are appended after the real ones.
		if (isCompleteAllEmptyData() && dataSetList.size() > 1) {
			for (int j = 0; j < dataSetList.size(); j++) {
				XYChartDataSet set = (XYChartDataSet) dataSetList.get(j);
				String name = set.getName();
				ArrayList list = set.getDataset();
				// Sets whose dataset list is null get no filler points.
				if (list != null) {	
					for (int k = 0; k < categoriesList.size(); k++) {
						String cat = categoriesList.get(k);
						if (!completeValuesSet.contains(name + "*;*" + cat)) {
							addCategoryData(set, cat, Double.NaN, null);
						}
					}
				}
			}
		}
		
		updateDataSets(dataSetList);
	}
	
	
	/**
	 * Builds sets only for the columns named rangeLowColumn (data type 1) and rangeHighColumn
	 * (data type 2). Each row's first value is its category, and the rest are read by column
	 * index.
	 */
	protected void updateRangeDataSets(List<UISearchDataModelEventWrapper> tableEventWrappers, SearchDataModelTableMeta tableMeta) {
		ArrayList dataSetList = new ArrayList();
		HashMap<String, XYChartDataSet> setsMap = new HashMap<String, XYChartDataSet>();
		
		SearchDataMetaColumnInfo[] columns = tableMeta.getColumns();		
		
		for (int j = 0; j < columns.length; j++) {
			String columnName = columns[j].getColumnName();
			// The set is created before the name test and dropped by the continue when the column
			// is neither bound.
			XYChartDataSet set = createXYDataSet(columnName, null);
			if (columnName.equals(rangeLowColumn)) {
				set.setDataType(1);
			} else if (columnName.equals(rangeHighColumn)) {
				set.setDataType(2);
			} else {
				continue;
			}
			setsMap.put(columnName, set);
			dataSetList.add(set);
		}
					
		ArrayList<String> categoriesList = new ArrayList<String>();
		int i = 0;
		int length = tableEventWrappers.size();
		// Same row window as the other builders.
		if (groupByCount > 0 && groupByCount < length) {
			if (!isFirst()) {
				i = length - groupByCount;
			} else {
				length = groupByCount;
			}
		}
		for (; i < length; i++) {	
			SearchResultTableDataRow tableEvent = (SearchResultTableDataRow) tableEventWrappers.get(i).getEvent();
			if (tableEvent instanceof SearchResultTableDataRow) {
				
				Object[] data = tableEvent.getAllColumnsData();
				String label = data[0].toString(); //first column is the group name
				
				categoriesList.add(label);
								
				//starting from 1: first column is the group name
				for (int j = 1; j < columns.length; j++) {
					Object obj = tableEvent.getValueAt(j);
					String colName = columns[j].getColumnName();
					Number value = getNumberValue(obj);
					if (value != null) {
						XYChartDataSet set = setsMap.get(colName);
						if (set != null) {
							addCategoryData(set, label, value.doubleValue(), tableEvent.getLinkWrapper());
						}
					}
				}
			}
		}
		createCategoriesAxis(categoriesList.toArray(new String[categoriesList.size()]));
		
		updateDataSets(dataSetList);
	}
	
	/**
	 * A single set is added as is, and several are wrapped as inner sets of one unnamed set; an
	 * empty list adds nothing to the chart.
	 */
	protected void updateDataSets(ArrayList dataSetList) {
		if (dataSetList.size() == 1) {
			chart.addDataSet((ZalmeRioChartDataSet) dataSetList.get(0));
		} else if (dataSetList.size() > 1) {
			XYChartDataSet multiDataSet = createXYDataSet("", null);
			for (int i = 0; i < dataSetList.size(); i++) {
				ZalmeRioChartDataSet ds = (ZalmeRioChartDataSet) dataSetList.get(i);
				multiDataSet.addInnerChartDataSet(ds);
			}
			chart.addDataSet(multiDataSet);
		}
	}

	public UISearchTableDataResult getTableResult() {
		return tableResult;
	}

	public void setTableResult(UISearchTableDataResult tableResult) {
		this.tableResult = tableResult;
	}

	public ArrayList<SearchDataMetaQuery> getSelectedColumns() {
		return selectedColumns;
	}

	/**
	 * Setting this without group columns makes initGraph use the selected-columns builder and
	 * skips the stack derivation.
	 */
	public void setSelectedColumns(ArrayList<SearchDataMetaQuery> selectedColumns) {
		this.selectedColumns = selectedColumns;
	}

	public ArrayList<SearchDataMetaQuery> getGroupColumns() {
		return groupColumns;
	}

	public void setGroupColumns(ArrayList<SearchDataMetaQuery> groupColumns) {
		this.groupColumns = groupColumns;
	}

	public int getGroupByCount() {
		return groupByCount;
	}

	public void setGroupByCount(int groupByCount) {
		this.groupByCount = groupByCount;
	}

	public boolean isFirst() {
		return first;
	}

	public void setFirst(boolean first) {
		this.first = first;
	}

	public Set<String> getCategoryColumnsNames() {
		return categoryColumnsNames;
	}

	public void setCategoryColumnsNames(Set<String> categoryColumnsNames) {
		this.categoryColumnsNames = categoryColumnsNames;
	}

	public boolean isLinear() {
		return isLinear;
	}

	/**
	 * Read only by updateDataSets(List), and only when no group or selected columns are active.
	 */
	public void setLinear(boolean isLinear) {
		this.isLinear = isLinear;
	}
	
}
