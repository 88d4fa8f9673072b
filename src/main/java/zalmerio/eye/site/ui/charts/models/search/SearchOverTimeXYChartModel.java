/*
 * Builds a time-based XY chart from a search result. `init` creates the chart and its time axis.
 * It may switch to a zoomable line chart when there are many time slots, then calls
 * `updateDataSets` to turn each slot event into points. There is one series per value column. When
 * the total event has a rows model, there are instead split series, one per top group row (times
 * each column when there are several), stacked by category key when the row has one. Gaps between
 * slots are padded with empty points through base-class helpers. Each series keeps its own
 * last-point time for that padding. `overTimeResult` and the column settings must be set before
 * `init`.
 */
package zalmerio.eye.site.ui.charts.models.search;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zalmerio.config.Configuration;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelOverTimeMeta;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelSlotEvent;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.result.UISearchOverTimeDataResult;
import zalmerio.eye.site.ui.charts.models.OverTimeXYChartModel;
import zalmerio.eye.site.ui.charts.view.axis.TimeChartAxis;
import zalmerio.eye.site.ui.charts.view.data.XYChartDataSet;
import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartDataSet;
import zalmerio.eye.util.DateUtil;

public class SearchOverTimeXYChartModel extends OverTimeXYChartModel {
    /**
     * Source of the meta (time range, step, columns), the slot events and the total event. While
     * it is null, `initGraph` only creates an empty chart.
     */
    protected UISearchOverTimeDataResult overTimeResult;
    /**
     * When non-null, its size replaces the meta column count, and values are read by meta query
     * instead of by column index.
     */
    protected ArrayList<SearchDataMetaQuery> selectedColumns;
    protected ArrayList<SearchDataMetaQuery> groupColumns;
    /**
     * -1 means use the configured `widget.charts.xy.maxIntervalDataSets` (default 10) as the limit
     * on split series rows.
     */
    protected int groupByCount = -1;

    /**
     * When false and the total rows reach the limit, the last rows are charted instead of the
     * first ones.
     */
    protected boolean first = true;
    /**
     * Matched against lower-cased column names, so entries must be lower case. These columns form
     * the stack (category) key rather than the series key.
     */
    protected Set<String> categoryColumnsNames = null;
    protected boolean forceSendTickPositions = false;
    /**
     * Value written into padded gaps, unless skip-empty-points selects `Double.MIN_VALUE`.
     */
    protected double defaultEmptyPoints = 0.0;
    /**
     * For an empty result on a non-heatmap chart, selects the wider two-sided padding, with a step
     * computed from the range.
     */
    protected boolean noDataUseDoCalculation = true;
    /**
     * Slot count above which the chart becomes a zoomable line chart; 0 or less never switches.
     * Starts as the configured CHARTS_ZOOM_MIN_SLOTS.
     */
    protected int chartsZoomMinSlots = CHARTS_ZOOM_MIN_SLOTS;

    public SearchOverTimeXYChartModel() {
        super();
        // Default type. `initGraph` may later change the created chart to `zoomLine`.
        this.chartType = "bar";
    }

    public void setChartsZoomMinSlots(int chartsZoomMinSlots) {
        this.chartsZoomMinSlots = chartsZoomMinSlots;
    }

    @Override
    public void init() {
        // The base initialisation runs first, so the chart settings it prepares are in place
        // before the graph is built.
        super.init();
        initGraph();
    }

    protected void initGraph() {
        String chartType = this.chartType;

        // The chart is always created, even when there is no result to plot.
        setChart(createChart(chartType));

        if (overTimeResult != null) {
            SearchDataModelOverTimeMeta overTimeMeta = (SearchDataModelOverTimeMeta) overTimeResult.getSearchDataModelMeta();
            createTimeAxis(overTimeMeta.getStartTime(), overTimeMeta.getEndTime(), overTimeMeta.getStep(), getTimeZoneId());
            List<UISearchDataModelEventWrapper> overTimeEventWrappers = overTimeResult.getSearchResultEventWrappers();
            TimeChartAxis timeAxis = (TimeChartAxis) getXYChart().getxAxis();
            if (timeAxis != null) {
                // The slot count is the larger of the axis tick count and the event count. For
                // example, 48 ticks and 50 events with a limit of 40 give 50, which selects
                // `zoomLine`.
                int size = timeAxis.getTimes().size();
                if (overTimeEventWrappers.size() > size) {
                    size = overTimeEventWrappers.size();
                }

                // switch to a zoomable line chart when there are many time slots
                if (chartsZoomMinSlots > 0) {
                    if (size > chartsZoomMinSlots) {
                        getChart().setChartType("zoomLine");
                    }
                }
            }
            // Runs after the axis exists, so the points added match the axis created just above.
            updateDataSets(overTimeEventWrappers, overTimeMeta);
        }
    }

    /**
     * Joins, separated by spaces, the names of non-function columns that appear in
     * `categoryColumnsNames`. For example, columns Host, Region, count with categories {"region"}
     * give "Region". Returns null when no category names are set, and an empty string when none
     * match.
     */
    protected String getCategoryLabel(SearchDataModelMeta meta) {
        if (categoryColumnsNames == null || categoryColumnsNames.size() == 0) {
            return null;
        }
        SearchDataMetaColumnInfo[] cols = meta.getColumns();
        if (cols != null) {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < cols.length; i++) {
                SearchDataMetaColumnInfo searchDataMetaColumnInfo = cols[i];
                boolean isKeyCol = !searchDataMetaColumnInfo.isFunctionColumn() && categoryColumnsNames != null && categoryColumnsNames.contains(searchDataMetaColumnInfo.getColumnName().toLowerCase());
                if (isKeyCol) {
                    String name = searchDataMetaColumnInfo.getColumnName();
                    if (name != null) {
                        if (buffer.length() > 0) {
                            buffer.append(" ");
                        }

                        buffer.append(name);
                    }
                }
            }

            return buffer.toString();
        }

        return null;
    }

    /**
     * The counterpart of `getCategoryLabel`: it joins the non-function, non-time columns that are
     * not category columns. With the same example it gives "Host". A null category set puts every
     * such column in the label.
     */
    protected String getGroupByLabel(SearchDataModelMeta meta) {
        SearchDataMetaColumnInfo[] cols = meta.getColumns();
        if (cols != null) {
            StringBuffer buffer = new StringBuffer();

            for (int i = 0; i < cols.length; i++) {
                SearchDataMetaColumnInfo searchDataMetaColumnInfo = cols[i];
                boolean isKeyCol = !searchDataMetaColumnInfo.isFunctionColumn() && !searchDataMetaColumnInfo.isTimeColumn() && (categoryColumnsNames == null || !categoryColumnsNames.contains(searchDataMetaColumnInfo.getColumnName().toLowerCase()));
                if (isKeyCol) {
                    String name = searchDataMetaColumnInfo.getColumnName();
                    if (name != null) {
                        if (buffer.length() > 0) {
                            buffer.append(" ");
                        }

                        buffer.append(name);
                    }
                }
            }

            return buffer.toString();
        }

        return null;
    }

    /**
     * Adds the chart's data sets in three phases. First, split series are built from the total
     * event's rows. Next, each value column is walked over every slot event, filling the column
     * series and any matching split series. Last, trailing gaps are padded and the series are
     * handed to the chart. Each key used to find a split series is built as
     * [category_][function_]eventKey, and the same rule must apply both when series are created
     * and when points are looked up.
     */
    protected void updateDataSets(List<UISearchDataModelEventWrapper> overTimeEventWrappers, SearchDataModelOverTimeMeta overTimeMeta) {
        long startTime = overTimeMeta.getStartTime();
        long endTime = overTimeMeta.getEndTime();
        // A step of zero or less is derived from the time range. A result of -1 returns at once,
        // with no data set added to the chart.
        long calStep = overTimeMeta.getStep() <= 0 ? DateUtil.getSteps(startTime, endTime, overTimeMeta.getStep(), -1L) : overTimeMeta.getStep();
        if (calStep == -1) {
            return;
        }
        int columnsCount = overTimeMeta.getColumnsCount();
        if (selectedColumns != null) {
            columnsCount = selectedColumns.size();
        }
        SearchDataMetaColumnInfo[] cols = overTimeMeta.getColumns();

        SearchDataModelSlotEvent totalEvent = (SearchDataModelSlotEvent) overTimeResult.getTotalEvent();

        HashMap splitmap = new HashMap();
        HashSet existingSet = new HashSet();

        XYChartDataSet[] splitSets = null;
        String categoryLabel = getCategoryLabel(overTimeMeta);
        String groupLabel = getGroupByLabel(overTimeMeta);
        // Substitute used in event and category keys for empty values, defaulting to "NO_VALUE".
        // Setup and lookup pass the same value, so their keys agree.
        String EMPTY_STRING_VALUE = Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.search.ui.chart.emptyStringValue", "NO_VALUE");

        if (totalEvent != null && totalEvent.getRowsModel() != null) {
            SearchResultTableDataModel rowsModel = totalEvent.getRowsModel();

            long max = groupByCount == -1 ? Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widget.charts.xy.maxIntervalDataSets", 10) : groupByCount;
            int i = 0;
            // Example: 25 rows with a limit of 10 take rows 0 to 9 while `first` is true, and rows
            // 15 to 24 otherwise. With only 6 rows, all 6 are used.
            if (rowsModel.eventsCount() < max) {
                max = rowsModel.eventsCount();
            } else {
                // get the last ones
                if (!isFirst()) {
                    i = (int) (rowsModel.eventsCount() - max);
                    max = rowsModel.eventsCount();
                }
            }

            // The labels are recomputed from the rows model's own meta, replacing the labels taken
            // from the over-time meta above.
            categoryLabel = getCategoryLabel(rowsModel.getMetaData());
            groupLabel = getGroupByLabel(rowsModel.getMetaData());

            ArrayList<XYChartDataSet> list = new ArrayList<>();
            for (; i < max; i++) {
                SearchResultTableDataRow row = rowsModel.getRowAt(i);
                String name = row.getEventKey(categoryColumnsNames, EMPTY_STRING_VALUE);
                String catName = row.getCategoryKey(categoryColumnsNames, EMPTY_STRING_VALUE);
                // Rows with a null or empty event key get no series, and their slot values are
                // dropped later.
                if (name != null && name.length() > 0) {
                    // With several value columns, each row gets one series per column, named
                    // `function_eventKey`. Time columns are skipped when reading from the meta.
                    if (columnsCount > 1) {
                        for (int j = 0; j < columnsCount; j++) {
                            String functionName = "";
                            SearchDataMetaQuery metaQuery = null;
                            if (selectedColumns != null) {
                                metaQuery = selectedColumns.get(j);

                                functionName = metaQuery.getColumnName();
                            } else {
                                SearchDataMetaColumnInfo col = overTimeMeta.getColumnInfoAt(j);
                                if (col.isTimeColumn()) {
                                    continue;
                                }

                                functionName = col.getColumnName();
                            }

                            String tmpName = functionName + "_" + name;
                            XYChartDataSet set = createXYDataSet(tmpName, null);
                            if (set != null) {
                                list.add(set);

                                set.setLegendName(groupLabel);

                                if (catName != null && catName.length() > 0) {
                                    set.setStack(catName);
                                    set.setStackLegendName(categoryLabel);

                                    // The same series name can occur under several categories. The
                                    // first occurrence gets legend flag 1 and later ones get 2.
                                    if (existingSet.contains(tmpName)) {
                                        set.setShowInLegend(2);
                                    } else {
                                        set.setShowInLegend(1);
                                        existingSet.add(tmpName);
                                    }

                                    // The map key gets the category prefix, so the same series
                                    // name in two stacks maps to two different series.
                                    tmpName = catName + "_" + tmpName;
                                }

                                splitmap.put(tmpName, set);
                            }
                        }
                    } else {
                        // With a single value column, the series name is the event key alone, with
                        // no function prefix.
                        XYChartDataSet set = createXYDataSet(name, null);
                        if (set != null) {
                            list.add(set);

                            set.setLegendName(groupLabel);

                            if (catName != null && catName.length() > 0) {
                                set.setStack(catName);
                                set.setStackLegendName(categoryLabel);

                                if (existingSet.contains(name)) {
                                    set.setShowInLegend(2);
                                } else {
                                    set.setShowInLegend(1);
                                    existingSet.add(name);
                                }

                                name = catName + "_" + name;
                            }

                            splitmap.put(name, set);
                        }

                    }
                }
            }

            if (list.size() > 0) {
                splitSets = list.toArray(new XYChartDataSet[list.size()]);
            }
        }

        long lastStartTime = -1L;
        ArrayList<XYChartDataSet> dataSetList = new ArrayList<>();
        HashMap<String, Long> spltLastStartTimes = new HashMap<>();
        Calendar calendar = Calendar.getInstance();

        // Gap value for padding. The empty-result branch below resets it to `defaultEmptyPoints`,
        // and the reset holds for every later column and for the trailing split padding.
        double emptyDataValue = isSkipEmptyPoints() ? Double.MIN_VALUE : defaultEmptyPoints;

        if (splitSets != null) {
            // Each split series starts with a previous-point time one step before the step-aligned
            // range start. Its key is stack_name, the same form as the `splitmap` keys.
            lastStartTime = DateUtil.getStartTimeByStep(startTime, calStep) - calStep;
            for (int j = 0; j < splitSets.length; j++) {
                XYChartDataSet xyChartDataSet = splitSets[j];

                String key = xyChartDataSet.getName();
                if (xyChartDataSet.getStack() != null && xyChartDataSet.getStack().length() > 0) {
                    key = xyChartDataSet.getStack() + "_" + key;
                }

                spltLastStartTimes.put(key, new Long(lastStartTime));
            }
        }

        // With `selectedColumns` null, `i` indexes meta columns, so the time column is skipped but
        // still counts toward the index used by `getValueAt(i)` and `cols[i]`.
        for (int i = 0; i < columnsCount; i++) {
            String name = "";
            SearchDataMetaQuery metaQuery = null;
            if (selectedColumns != null) {
                metaQuery = selectedColumns.get(i);

                name = metaQuery.getColumnName();
            } else {
                SearchDataMetaColumnInfo col = overTimeMeta.getColumnInfoAt(i);
                if (col.isTimeColumn()) {
                    continue;
                }

                name = col.getColumnName();
            }

            // Kept as the prefix for split keys when there are several columns. The column series
            // itself is unnamed when split series exist.
            String functionName = name;
            if (splitSets == null) {
                name = name;
            } else {
                name = "";
            }

            // Reset for every column, so each column's gap padding starts from the range start.
            lastStartTime = DateUtil.getStartTimeByStep(startTime, calStep) - calStep;

            XYChartDataSet set = createXYDataSet(name, null);
            if (set != null) {
                set.setLegendName(groupLabel);
            }

            // Without selected columns, a query is built from the meta column name, so split rows
            // can still be read by meta.
            if (metaQuery == null) {
                metaQuery = new SearchDataMetaQuery();
                metaQuery.setColumnName(cols[i].getColumnName());
            }

            // With no slot events, the series gets only padded empty points. The wider padding
            // uses the larger of the two computed step counts, applied on both sides of `endTime`.
            if (overTimeEventWrappers.size() == 0) {
                // add points for an empty graph
                if (!"heatmap".equals(getChartType()) && noDataUseDoCalculation) {
                    long time = (endTime - lastStartTime) / 2L;
                    emptyDataValue = defaultEmptyPoints;
                    long step = DateUtil.getSteps(lastStartTime, endTime);
                    long testStep = DateUtil.getSteps(startTime, endTime, calStep, -1L);
                    if (testStep > step) {
                        step = testStep;
                    }

                    addEmptyTimeData(set, endTime - step, lastStartTime, step, emptyDataValue, true, calendar);
                    addEmptyTimeData(set, endTime + step + 1, endTime, step, emptyDataValue, true, calendar);
                } else {
                    addEmptyTimeData(set, endTime - calStep, lastStartTime, calStep, emptyDataValue, true, calendar);
                }
            }

            for (int j = 0; j < overTimeEventWrappers.size(); j++) {
                SearchDataModelSlotEvent dataSlotEvent = (SearchDataModelSlotEvent) overTimeEventWrappers.get(j).getEvent();
                // Pads from the previous point up to this slot's start before the point is added,
                // so points stay in time order.
                if (!isIgnoreEmptyPoints()) {
                    addEmptyTimeData(set, dataSlotEvent.getStartTime(), lastStartTime, calStep, emptyDataValue, isCompleteAllEmptyData(), true, calendar);
                }

                lastStartTime = dataSlotEvent.getStartTime();
                Object obj;
                if (selectedColumns != null) {
                    obj = dataSlotEvent.getDataByMeta(metaQuery);
                } else {
                    obj = dataSlotEvent.getValueAt(i);
                }
                Number value = getNumberValue(obj);
                // A value that yields no number is plotted as NaN instead of being dropped.
                double total = value == null ? Double.NaN : value.doubleValue();

                addTimeData(set, lastStartTime, total, dataSlotEvent.getLinkWrapper());

                // Only rows whose key was created from the total event have a series. Other rows
                // in a slot are ignored.
                if (splitSets != null) {
                    SearchResultTableDataModel rowsModel = dataSlotEvent.getRowsModel();
                    for (int k = 0; k < rowsModel.eventsCount(); k++) {
                        SearchResultTableDataRow row = rowsModel.getRowAt(k);
                        String key = row.getEventKey(categoryColumnsNames, EMPTY_STRING_VALUE);
                        String catName = row.getCategoryKey(categoryColumnsNames, EMPTY_STRING_VALUE);

                        if (key != null) {
                            // Rebuilds the key exactly as in setup: the function prefix only with
                            // several columns, then the category prefix.
                            if (columnsCount > 1) {
                                key = functionName + "_" + key;
                            }

                            if (catName != null && catName.length() > 0) {
                                key = catName + "_" + key;
                            }

                            XYChartDataSet rowSet = (XYChartDataSet) splitmap.get(key);
                            if (rowSet != null) {
                                Long lastStartTimeL = spltLastStartTimes.get(key);
                                if (lastStartTimeL != null) {
                                    if (!isIgnoreEmptyPoints()) {
                                        addEmptyTimeData(rowSet, dataSlotEvent.getStartTime(), lastStartTimeL.longValue(), calStep, emptyDataValue, isCompleteAllEmptyData(), true, calendar);
                                    }

                                    // Reads the current column's value, so with several columns
                                    // each pass fills only that column's `function_` series.
                                    Object splitObj = row.getDataByMeta(metaQuery);
                                    Number splitValue = getNumberValue(splitObj);
                                    double splitTotal = splitValue == null ? Double.NaN : splitValue.doubleValue();

                                    addTimeData(rowSet, dataSlotEvent.getStartTime(), splitTotal, row.getLinkWrapper());

                                    // Records this slot as the series' own last point, so its next
                                    // gap is measured from here and not from the shared column
                                    // time.
                                    spltLastStartTimes.put(key, new Long(lastStartTime));
                                }
                            }
                        }
                    }
                }

                lastStartTime = dataSlotEvent.getStartTime();
            }

            // Column series are output only when there are no split series. Otherwise only the
            // split series reach the chart.
            if (splitSets == null) {
                // Pads up to `endTime` only if a whole step remains. For example, end 1000, last
                // 900 and step 60 give 1000 >= 960, so padding is added.
                if (isCompleteAllEmptyData() && !isIgnoreEmptyPoints() && endTime >= lastStartTime + calStep) {
                    // add rest of the missing data for better presentation
                    addEmptyTimeData(set, endTime, lastStartTime, calStep, emptyDataValue, true, true, calendar);
                }

                dataSetList.add(set);
            }
        }

        if (splitSets != null) {
            for (int j = 0; j < splitSets.length; j++) {
                XYChartDataSet xyChartDataSet = splitSets[j];
                dataSetList.add(xyChartDataSet);

                String key = xyChartDataSet.getName();
                if (xyChartDataSet.getStack() != null && xyChartDataSet.getStack().length() > 0) {
                    key = xyChartDataSet.getStack() + "_" + key;
                }

                Long lastStartTimeL = spltLastStartTimes.get(key);
                // Each split series pads its tail from its own last point. The shared column time
                // is only the fallback for a missing entry.
                long time = lastStartTimeL == null ? lastStartTime : lastStartTimeL.longValue();
                if (isCompleteAllEmptyData() && !isIgnoreEmptyPoints() && endTime >= time + calStep) {
                    // add rest of the missing data for better presentation
                    addEmptyTimeData(xyChartDataSet, endTime, time, calStep, emptyDataValue, true, true, calendar);
                }
            }
        }

        // One series is added directly. Several are wrapped as inner sets of one unnamed data set.
        // None adds nothing.
        if (dataSetList.size() == 1) {
            chart.addDataSet(dataSetList.get(0));
        } else if (dataSetList.size() > 1) {
            XYChartDataSet multiDataSet = createXYDataSet("", null);
            for (int i = 0; i < dataSetList.size(); i++) {
                ZalmeRioChartDataSet ds = dataSetList.get(i);
                multiDataSet.addInnerChartDataSet(ds);
            }

            chart.addDataSet(multiDataSet);
        }
    }

    public UISearchOverTimeDataResult getOverTimeResult() {
        return overTimeResult;
    }

    public void setOverTimeResult(UISearchOverTimeDataResult overTimeResult) {
        this.overTimeResult = overTimeResult;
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

    public Set<String> getCategoryColumnsNames() {
        return categoryColumnsNames;
    }

    public void setCategoryColumnsNames(Set<String> categoryColumnsNames) {
        this.categoryColumnsNames = categoryColumnsNames;
    }

    @Override
    protected boolean isMergeDataSet() {
        // Tells the base class whether to merge data sets. A null chart type gives false.
        return chartType != null && chartType != "scatter" && chartType != "heatmap";
    }

    public boolean isForceSendTickPositions() {
        return forceSendTickPositions;
    }

    public void setForceSendTickPositions(boolean forceSendTickPositions) {
        this.forceSendTickPositions = forceSendTickPositions;
    }

    public double getDefaultEmptyPoints() {
        return defaultEmptyPoints;
    }

    public void setDefaultEmptyPoints(double defaultEmptyPoints) {
        this.defaultEmptyPoints = defaultEmptyPoints;
    }

    public boolean isNoDataUseDoCalculation() {
        return noDataUseDoCalculation;
    }

    public void setNoDataUseDoCalculation(boolean noDataUseDoCalculation) {
        this.noDataUseDoCalculation = noDataUseDoCalculation;
    }
}
