/*
 * Turns a tabular search result into the data sets and x axis of a category or XY chart, which is
 * a bar chart unless chartType is changed. init() creates the chart, then initGraph picks one of
 * three builders: per-group series when groupColumns is set, a single "Functions" series when only
 * selectedColumns is set, or a plain label/value series otherwise. In stacked mode the column
 * lists are derived from the table metadata when both are null; once derived they stay in the
 * fields, so later calls skip the derivation. Each builder collects points with addCategoryData or
 * addLinearData, installs an axis, and hands its list to updateDataSets(ArrayList). groupByCount
 * and first together limit the rows read to a leading or trailing window.
 */
package zalmerio.eye.site.ui.charts.models.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.json.simple.JSONObject;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.format.units.UnitSearchDataFormat;
import zalmerio.eye.search.data.format.units.UnitSearchDataFormatResult;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.search.ui.model.result.UISearchTableDataResult;
import zalmerio.eye.site.ui.charts.models.CategoriesXYChartModel;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartQuery;
import zalmerio.eye.site.ui.charts.view.axis.LinearChartAxis;
import zalmerio.eye.site.ui.charts.view.data.XYChartDataSet;
import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartDataSet;
import zalmerio.eye.site.ui.charts.view.types.CategoryChart;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;

public class SearchTableCategoriesXYChartModel extends CategoriesXYChartModel {

	/**
	 * Source rows and metadata; when null, initGraph only creates an empty chart.
	 */
	protected UISearchTableDataResult tableResult;
	// Meta Query for selectedColumns & groupColumns
	protected ArrayList<SearchDataMetaQuery> selectedColumns, groupColumns, categoryColumns;
	/**
	 * Row window size; zero or below, or a value not below the row count, means every row is read.
	 */
	protected int groupByCount = -1;
	/**
	 * With a window active, true reads the first groupByCount rows and false reads the last
	 * groupByCount rows.
	 */
	protected boolean first = true;
	/**
	 * Compared against getColumnName().toLowerCase(), so only lowercase entries can match; a
	 * non-empty set also turns stacking on.
	 */
	protected Set<String> categoryColumnsNames = null;
	/**
	 * Requests a numeric x axis in updateDataSets; it is only honoured for two-value rows whose
	 * first value is numeric.
	 */
	protected boolean isLinear = false;

	public SearchTableCategoriesXYChartModel() {
		super();
		// Default type passed to createChart by initGraph.
		chartType = "bar";
	}

	@Override
	public void updateZalmeRioChartQuery(ZalmeRioChartQuery chartQuery) {
		super.updateZalmeRioChartQuery(chartQuery);
		// Hands pending UI prefs to the query only when it has no external chart JSON yet, then
		// clears them so a later call does not pass them again.
		if (getUiPrefsJson() != null && chartQuery.getExternalChartJson() == null) {
			chartQuery.setExternalChartJson(getUiPrefsJson());
			setUiPrefsJson(null);
		}
	}

	@Override
	public void init() {
		// Each init replaces the chart through setChart in initGraph, after the superclass init
		// has run.
		super.init();
		initGraph();
	}

	/**
	 * Creates the chart, derives column roles when stacking and none were set, then dispatches to
	 * a builder; nothing is plotted when the result has no rows or its metadata is not table
	 * metadata.
	 */
	protected void initGraph() {
		setChart(createChart(chartType));
		if (tableResult != null) {
			List<UISearchDataModelEventWrapper> tableEventWrappers = tableResult.getSearchResultEventWrappers();
			if (tableEventWrappers != null && tableEventWrappers.size() > 0) {
				SearchDataModelMeta dataMeta = tableResult.getSearchDataModelMeta();
				if (dataMeta instanceof SearchDataModelTableMeta) {
					// Stacking is on when the group type is "stack" or any category column names
					// were given.
					boolean isStack = getChartGroupType() != null && getChartGroupType().equals("stack");
					if (!isStack)
						isStack = categoryColumnsNames != null && !categoryColumnsNames.isEmpty();
					// Derivation runs only when neither column list was set, so lists given
					// through the setters are used as they are.
					if (isStack && groupColumns == null && selectedColumns == null) {
						SearchDataMetaColumnInfo[] columns = dataMeta.getColumns();
						ArrayList<SearchDataMetaQuery> cols = new ArrayList<>();
						ArrayList<SearchDataMetaQuery> catCols = new ArrayList<>();
						int i = 0;
						// Set when a column that is neither group nor category comes while no
						// plain group column has been collected; from then on every column except
						// the last is promoted to a group column with its flags changed to group,
						// non-function. Example: unflagged columns a, b, c give groups a and b and
						// leave c as the only value candidate.
						boolean addGroup = false;
						// leading group/category columns; the remaining columns hold the functions
						for (i = 0; i < columns.length; i++) {

							SearchDataMetaColumnInfo searchDataMetaColumnInfo = columns[i];
							// Category columns count as group columns too, but are collected
							// separately so they can label the stack categories.
							boolean isCategory = searchDataMetaColumnInfo.isCategoryColumn()
									|| (categoryColumnsNames != null && categoryColumnsNames
											.contains(searchDataMetaColumnInfo.getColumnName().toLowerCase()));
							boolean isGroup = searchDataMetaColumnInfo.isGroupColumn() || isCategory;
							if (!addGroup && !isGroup && isStack && cols.size() == 0) {
								addGroup = true;
							}
							// The loop stops at the first column that is neither group nor
							// promoted, and i keeps that index so the value scan below starts
							// there.
							if (isGroup || (addGroup && i < columns.length - 1)) {
								if (isCategory) {
									catCols.add(searchDataMetaColumnInfo.getOutputMetaQuery());
									if (addGroup) {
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
							} else
								break;
						}
						// Only columns from the stop index onward that are function columns and
						// not category columns become values. Example: host (group), cpu and mem
						// (functions) give groupColumns [host] and selectedColumns [cpu, mem].
						if (cols.size() > 0 || catCols.size() > 0) {
							ArrayList<SearchDataMetaQuery> functions = new ArrayList<>();
							for (; i < columns.length; i++) {
								SearchDataMetaColumnInfo searchDataMetaColumnInfo = columns[i];
								boolean isCategory = searchDataMetaColumnInfo.isCategoryColumn()
										|| (categoryColumnsNames != null && categoryColumnsNames
												.contains(searchDataMetaColumnInfo.getColumnName().toLowerCase()));
								if (searchDataMetaColumnInfo.isFunctionColumn() && !isCategory) {
									functions.add(searchDataMetaColumnInfo.getOutputMetaQuery());
								}
							}

							// Without any value column the fields stay null and a later builder is
							// chosen, while flags already changed on promoted columns remain
							// changed.
							if (functions.size() > 0) {
								groupColumns = new ArrayList<>(cols);
								if (catCols.size() > 0)
									categoryColumns = new ArrayList<>(catCols);
								selectedColumns = new ArrayList<>(functions);
							}

						}
					}

					// groupColumns may be an empty list when only category columns were found; it
					// still selects the group builder, where every row label is then empty.
					if (groupColumns != null)
						updateGroupColumnsDataSets(tableEventWrappers, (SearchDataModelTableMeta) dataMeta);
					else if (selectedColumns != null)
						updateSelectedColumnsDataSets(tableEventWrappers, (SearchDataModelTableMeta) dataMeta);
					else
						updateDataSets(tableEventWrappers, (SearchDataModelTableMeta) dataMeta);
				}
			}
		}
	}

	/**
	 * Formats the first cell of the first row with the request's UnitSearchDataFormat and records
	 * the result as gauge prefs. Returns without changes when the format, a result with metadata,
	 * a non-empty table result, a table data row or a non-empty first row is absent.
	 */
	public static void addUIPrefsJsonFromWidgetDataHandlerParams(WidgetDataHandlerRequest widgetDataHandlerRequest,
			UIDataResult uiResult) {
		if (widgetDataHandlerRequest.getExtData("dataFormat") instanceof UnitSearchDataFormat) {
			UnitSearchDataFormat dataFormat = (UnitSearchDataFormat) widgetDataHandlerRequest.getExtData("dataFormat");
			if (uiResult instanceof UISearchDataResult) {
				UISearchDataResult dataResult = (UISearchDataResult) uiResult;
				SearchDataModelMeta dataMeta = dataResult.getSearchDataModelMeta();
				if (dataMeta == null)
					return;
				if (uiResult instanceof UISearchTableDataResult) {
					UISearchTableDataResult searchTableDataResult = (UISearchTableDataResult) uiResult;
					List<UISearchDataModelEventWrapper> searchResultEventWrappers = searchTableDataResult
							.getSearchResultEventWrappers();
					if (!CollectionUtils.isNotEmpty(searchResultEventWrappers))
						return;
					// Only the first row is inspected; later rows are left as they are.
					if (searchResultEventWrappers.get(0).getEvent() instanceof SearchResultTableDataRow) {
						SearchResultTableDataRow searchResultTableDataRow = (SearchResultTableDataRow) searchResultEventWrappers
								.get(0).getEvent();
						Object[] allColumnsData = searchResultTableDataRow.getRealData();
						if (!ArrayUtils.isNotEmpty(allColumnsData))
							return;
						Object data = allColumnsData[0];

						UnitSearchDataFormatResult formatResult = dataFormat.formatAsStructure(data,
								searchResultTableDataRow);
						String formattedValue = formatResult.getValue();
						String unit = formatResult.getUnit();
						if (formattedValue != null) {
							JSONObject uiPrefsJson = uiResult.getUIPrefsJson();
							if (uiPrefsJson == null)
								uiPrefsJson = new JSONObject();
							// Existing prefs are extended rather than replaced, and the unit key
							// is written only when the format returned a unit.
							uiPrefsJson.put("gauge.formattedValue", formattedValue);
							if (unit != null)
								uiPrefsJson.put("gauge.unit", unit);
							uiResult.addUIPrefs(uiPrefsJson, true);
						}
						// Writes the formatted string into element 0 of the array getRealData
						// returned.
						allColumnsData[0] = formattedValue;
					}

				}

			}
		}
	}

	/**
	 * Builds one series named after the first column; each row adds one point whose y is its last
	 * value, and rows whose y is not numeric add nothing.
	 */
	protected void updateDataSets(List<UISearchDataModelEventWrapper> tableEventWrappers,
			SearchDataModelTableMeta tableMeta) {
		String name = tableMeta.getColumnInfoAt(0).getColumnName();
		XYChartDataSet set = createXYDataSet(name, null);
		ArrayList dataSetList = new ArrayList<>();
		String[] categories = new String[tableEventWrappers.size()];
		// Local copy of the linear flag; any category point clears it, so a single category row
		// switches the whole axis to categories.
		boolean isLinear = isLinear();
		for (int i = 0; i < tableEventWrappers.size(); i++) {
			SearchResultTableDataRow tableEvent = (SearchResultTableDataRow) tableEventWrappers.get(i).getEvent();
			if (tableEvent instanceof SearchResultTableDataRow) {
				Object[] data = tableEvent.getRealData();
				// Single-value rows all share the first column's name as label, or "Value" when
				// the metadata has no columns.
				if (data.length == 1) {
					String label = "";
					SearchDataModelMeta meta = tableResult.getSearchDataModelMeta();
					if (meta != null && meta.getColumnsCount() > 0) {
						SearchDataMetaColumnInfo column = meta.getColumnInfoAt(0);
						if (column != null)
							label = column.getColumnName();
					} else
						label = "Value";
					categories[i] = label;
					Number value = getNumberValue(data[0]);
					if (value != null) {
						addCategoryData(set, label, value.doubleValue(), tableEvent.getLinkWrapper());
						isLinear = false;
					}
				} else if (data.length > 1) {
					Number value = getNumberValue(data[data.length - 1]);
					if (value != null) {
						// Linear points need the linear flag, exactly two values and a numeric
						// first value; for example [3, 7.5] plots at x 3, y 7.5.
						Number x = isLinear() && data.length == 2 ? getNumberValue(data[0]) : null;
						if (x != null) {
							addLinearData(set, x.doubleValue(), value.doubleValue(), tableEvent.getLinkWrapper());
						} else {
							isLinear = false;
							String label = "";
							// The label joins every value but the last with "_": ["eu", "web", 12]
							// becomes category "eu_web" with value 12, and a null part contributes
							// an empty string.
							for (int j = 0; j < data.length - 1; j++) {
								if (j > 0)
									label += "_";
								label += (data[j] == null ? "" : data[j].toString());
							}
							categories[i] = label;
							addCategoryData(set, label, value.doubleValue(), tableEvent.getLinkWrapper());
						}
					}
				}
			}
		}

		// The numeric axis is kept only when every plotted row became a linear point.
		if (!isLinear)
			createCategoriesAxis(categories);
		else
			createLinearAxis();
		dataSetList.add(set);
		updateDataSets(dataSetList);
	}

	/**
	 * Replaces the x axis with a numeric one on whichever chart kind is current.
	 */
	protected void createLinearAxis() {
		LinearChartAxis linearAxis = new LinearChartAxis();
		if (getChart() instanceof CategoryChart)
			getCategoryChart().setxAxis(linearAxis);
		else
			getXYChart().setxAxis(linearAxis);
	}

	/**
	 * Plots every value column of each windowed row into one "Functions" series, categorised by
	 * column name, so several rows add repeated points under the same categories.
	 */
	protected void updateSelectedColumnsDataSets(List<UISearchDataModelEventWrapper> tableEventWrappers,
			SearchDataModelTableMeta tableMeta) {
		String name = "Functions";
		XYChartDataSet set = createXYDataSet(name, null);
		ArrayList dataSetList = new ArrayList<>();
		int i = 0;
		int length = tableEventWrappers.size();
		// Window example: 10 rows with groupByCount 3 read rows 0 to 2 when first is true and rows
		// 7 to 9 otherwise; a count of 10 or more reads all rows.
		if (groupByCount > 0 && groupByCount < length) {
			if (!isFirst())
				i = length - groupByCount;
			else
				length = groupByCount;
		}
		String[] categories = new String[0];
		for (; i < length; i++) {
			SearchResultTableDataRow tableEvent = (SearchResultTableDataRow) tableEventWrappers.get(i).getEvent();
			if (tableEvent instanceof SearchResultTableDataRow) {
				// Rebuilt for each row but always holding the value column names; it stays empty
				// when no row is read.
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
	 * Without stacking, one series per value column is built and categorised by each row's group
	 * label. With stacking, series are keyed by group label: without category columns the
	 * categories are the value column names and each row starts a new series; with category
	 * columns there is one series per distinct group label and one category per distinct category
	 * label, in first-seen order.
	 */
	protected void updateGroupColumnsDataSets(List<UISearchDataModelEventWrapper> tableEventWrappers,
			SearchDataModelTableMeta tableMeta) {
		boolean isStack = getChartGroupType() != null && getChartGroupType().equals("stack");
		if (!isStack)
			isStack = categoryColumnsNames != null && !categoryColumnsNames.isEmpty();
		ArrayList dataSetList = new ArrayList<>();
		HashMap<String, XYChartDataSet> setsMap = new HashMap<>();
		ArrayList<String> categoriesList = new ArrayList<>();
		HashSet<String> categoriesSet = new HashSet<>();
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
			if (!isFirst())
				i = length - groupByCount;
			else
				length = groupByCount;
		}
		// keys are "<data set name>*;*<category>" for every point that got a value
		HashSet<String> completeValuesSet = isCompleteAllEmptyData() ? new HashSet<>() : null;
		for (; i < length; i++) {
			SearchResultTableDataRow tableEvent = (SearchResultTableDataRow) tableEventWrappers.get(i).getEvent();
			if (tableEvent instanceof SearchResultTableDataRow) {
				// Row label parts come from the group columns, looked up by meta query rather than
				// by position.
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
						if (j > 0)
							categoryLabel += "_";
						categoryLabel += (categoryData[j] == null ? "" : categoryData[j].toString());
					}
				}
				String label = "";
				for (int j = 0; j < data.length; j++) {
					// The separator depends on the label so far, not the index, so leading null or
					// empty parts add no underscore: [null, "db"] gives "db" here, whereas the
					// category label join above gives "_db".
					if (label.length() > 0)
						label += "_";
					label += (data[j] == null ? "" : data[j].toString());
				}

				if (isStack) {
					if (categoryColumns != null) {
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
						// Each row gets its own series here, even for a repeated label; the map
						// then points at the newest one, so that row's values go to it.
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
						// Stacked mode looks the series up by row label and names the point by
						// category label, falling back to the column name; otherwise it looks up
						// by column name and names the point by row label.
						XYChartDataSet set = setsMap.get((isStack ? label : colName));
						if (set != null) {
							String name = isStack ? (categoryLabel == null ? colName : categoryLabel) : label;
							if (completeValuesSet != null)
								completeValuesSet.add(set.getName() + "*;*" + name);
							addCategoryData(set, name, value.doubleValue(), tableEvent.getLinkWrapper());
						}
					}
				}
			}
		}

		createCategoriesAxis(categoriesList.toArray(new String[categoriesList.size()]));
		// With more than one series, each series lacking a point for a category gets a NaN point,
		// appended after its real ones, so all series cover the same categories. Example: series A
		// with only x and series B with x and y add (y, NaN) to A.
		if (isCompleteAllEmptyData() && dataSetList.size() > 1) {
			for (int j = 0; j < dataSetList.size(); j++) {
				XYChartDataSet set = (XYChartDataSet) dataSetList.get(j);
				String name = set.getName();
				ArrayList list = set.getDataset();
				if (list != null) {
					for (int k = 0; k < categoriesList.size(); k++) {
						String cat = categoriesList.get(k);
						if (!completeValuesSet.contains(name + "*;*" + cat))
							addCategoryData(set, cat, Double.NaN, null);
					}
				}
			}
		}
		updateDataSets(dataSetList);
	}

	/**
	 * Builds low and high series from the columns named rangeLowColumn and rangeHighColumn, tagged
	 * with data types 1 and 2; other columns get no series. The first cell of each windowed row is
	 * its category label, and numeric cells of range columns from index 1 onward become points.
	 */
	protected void updateRangeDataSets(List<UISearchDataModelEventWrapper> tableEventWrappers,
			SearchDataModelTableMeta tableMeta) {
		ArrayList dataSetList = new ArrayList<>();
		HashMap<String, XYChartDataSet> setsMap = new HashMap<>();
		SearchDataMetaColumnInfo[] columns = tableMeta.getColumns();
		for (int j = 0; j < columns.length; j++) {
			String columnName = columns[j].getColumnName();
			XYChartDataSet set = createXYDataSet(columnName, null);
			if (columnName.equals(rangeLowColumn))
				set.setDataType(1);
			else if (columnName.equals(rangeHighColumn))
				set.setDataType(2);
			else
				continue;
			setsMap.put(columnName, set);
			dataSetList.add(set);
		}

		ArrayList<String> categoriesList = new ArrayList<>();

		int i = 0;
		int length = tableEventWrappers.size();
		if (groupByCount > 0 && groupByCount < length) {
			if (!isFirst())
				i = length - groupByCount;
			else
				length = groupByCount;
		}
		for (; i < length; i++) {
			SearchResultTableDataRow tableEvent = (SearchResultTableDataRow) tableEventWrappers.get(i).getEvent();
			if (tableEvent instanceof SearchResultTableDataRow) {
				Object[] data = tableEvent.getAllColumnsData();
				String label = data[0].toString();
				categoriesList.add(label);
				for (int j = 1; j < columns.length; j++) {
					Object obj = tableEvent.getValueAt(j);
					String colName = columns[j].getColumnName();
					Number value = getNumberValue(obj);
					if (value != null) {
						XYChartDataSet set = setsMap.get(colName);
						if (set != null)
							addCategoryData(set, label, value.doubleValue(), tableEvent.getLinkWrapper());
					}
				}
			}
		}
		createCategoriesAxis(categoriesList.toArray(new String[categoriesList.size()]));
		updateDataSets(dataSetList);
	}

	/**
	 * An empty list adds nothing, one set is added directly, and several are wrapped as inner sets
	 * of one unnamed set.
	 */
	protected void updateDataSets(ArrayList dataSetList) {
		if (dataSetList.size() == 1)
			chart.addDataSet((ZalmeRioChartDataSet) dataSetList.get(0));
		else if (dataSetList.size() > 1) {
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

	/**
	 * Zero or a negative count turns off the row window used by the builders.
	 */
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

	/**
	 * Names must be lowercase to match, and a non-empty set turns stacking on in initGraph.
	 */
	public void setCategoryColumnsNames(Set<String> categoryColumnsNames) {
		this.categoryColumnsNames = categoryColumnsNames;
	}

	public boolean isLinear() {
		return isLinear;
	}

	public void setLinear(boolean isLinear) {
		this.isLinear = isLinear;
	}

}
