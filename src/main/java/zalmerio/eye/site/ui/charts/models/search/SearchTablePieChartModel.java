/*
 * Builds a pie chart from the rows of a search result table, using one of three ways to make
 * slices. init runs the parent setup and then initGraph. initGraph uses grouped slices when group
 * columns are set, one slice per selected column when only selected columns are set, and otherwise
 * slices from the raw cells of each row. Every slice keeps the link wrapper of the row it came
 * from, and each builder adds one data set to the chart. The table result and column lists must be
 * set before init.
 */
package zalmerio.eye.site.ui.charts.models.search;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.result.UISearchTableDataResult;
import zalmerio.eye.site.ui.charts.models.PieChartModel;
import zalmerio.eye.site.ui.charts.view.data.PieChartData;
import zalmerio.eye.site.ui.charts.view.data.PieChartDataSet;

public class SearchTablePieChartModel extends PieChartModel
{
    protected UISearchTableDataResult tableResult;
    /**
     * Columns whose numeric values become slices; each row gives one slice for each selected
     * column that yields a number. The list is also required when group columns are set, because
     * the grouped builder iterates it.
     */
    protected ArrayList<SearchDataMetaQuery> selectedColumns;
    /**
     * Columns whose values, joined with "_", label a row's slices; a non-null list selects the
     * grouped builder.
     */
    protected ArrayList<SearchDataMetaQuery> groupColumns;
    /**
     * Row window for the grouped builder; -1, zero, or a value not below the row count means all
     * rows are read.
     */
    protected int groupByCount = -1;
    
    /**
     * When a window is set, true takes the first groupByCount rows and false takes the last ones.
     */
    protected boolean first = true;
    
    public SearchTablePieChartModel()
    {
        super();
        chartType = "pie";
    }
    
    @Override
    public void init()
    {
        super.init();
        initGraph();
    }
    
    protected void initGraph()
    {
        this.setChart(createChart(chartType));
        // With no table result or no rows, no data set is added at all.
        if (tableResult != null) {
            List<UISearchDataModelEventWrapper> tableEventWrappers = tableResult.getSearchResultEventWrappers();
            if (tableEventWrappers != null && tableEventWrappers.size() > 0) {
                 // The metadata must be a SearchDataModelTableMeta here; the cast throws for a
                 // non-null metadata of any other kind.
                 SearchDataModelMeta dataMeta =  tableResult.getSearchDataModelMeta();
                 if (groupColumns != null) {
                     updateGroupColumnsDataSets(tableEventWrappers, (SearchDataModelTableMeta)dataMeta);
                 } else if (selectedColumns != null) {
                     updateSelectedColumnsDataSets(tableEventWrappers, (SearchDataModelTableMeta)dataMeta);
                 } else {
                     updateDataSets(tableEventWrappers, (SearchDataModelTableMeta)dataMeta);
                 }
            }
        }
    }
    
    /**
     * Makes one slice per row and doesn't merge equal labels; rows whose value gives null from
     * getNumberValue are skipped.
     */
    protected void updateDataSets(List<UISearchDataModelEventWrapper> tableEventWrappers, SearchDataModelTableMeta tableMeta)
    {
       
        PieChartDataSet dataSet = new PieChartDataSet();
        SearchResultTableDataRow tableEvent = null;
        Object[] data = null;
        for (int i = 0; i < tableEventWrappers.size(); i++) {
            tableEvent = (SearchResultTableDataRow)tableEventWrappers.get(i).getEvent();
            data = tableEvent.getRealData();
            if (data == null)
                continue;
            
            if (data.length == 1) {
                // A one-cell row is labelled with the first column's name, or "Value" when there
                // is no metadata or it has no columns; a null column info leaves the label empty.
                String label = "";
                SearchDataModelMeta meta =  tableResult.getSearchDataModelMeta();
                if (meta != null && meta.getColumnsCount() > 0) {
                    SearchDataMetaColumnInfo column = meta.getColumnInfoAt(0);
                    if (column != null)
                        label = column.getColumnName();
                } else {
                    label = "Value";
                }
                
                Number value = getNumberValue(data[0]);
                if (value == null)
                    continue;
                
                PieChartData pieData = new PieChartData();
                pieData.setLabel(label);
                pieData.setValue(value);
                pieData.setLinkWrapper(tableEvent.getLinkWrapper());
                
                dataSet.addChartData(pieData);
            } else if (data.length > 1) {
                
                // In multi-cell rows the last cell is the value and the other cells, joined with
                // "_", form the label. A null cell there becomes an empty string.
                Number value = getNumberValue(data[data.length-1]);
                if (value == null)
                    continue;
                
                String label = "";
                for (int j = 0; j < data.length-1; j++) {
                    if (j > 0)
                        label += "_";
                    label += (data[j] == null ? "" : data[j].toString());
                }
                
                PieChartData pieData = new PieChartData();
                pieData.setLabel(label);
                pieData.setValue(value);
                pieData.setLinkWrapper(tableEvent.getLinkWrapper());
                
                dataSet.addChartData(pieData);
            }
        }
        
        chart.addDataSet(dataSet);
    }
    
    /**
     * Each row gives one slice per selected column, labelled with the column name, so the same
     * name repeats once per row; columns for which getNumberValue returns null are skipped.
     */
    protected void updateSelectedColumnsDataSets(List<UISearchDataModelEventWrapper> tableEventWrappers, SearchDataModelTableMeta tableMeta)
    {
        PieChartDataSet dataSet = new PieChartDataSet();
        
        for (int i = 0; i < tableEventWrappers.size(); i++) {
            SearchResultTableDataRow tableEvent = (SearchResultTableDataRow)tableEventWrappers.get(i).getEvent();
            
            for (int j = 0; j < selectedColumns.size(); j++) {
                SearchDataMetaQuery query = selectedColumns.get(j);
                Object obj = tableEvent.getDataByMeta(query);
                String colName = query.getColumnName();
                
                String label = colName;
                Number value = getNumberValue(obj);
                if (value == null)
                    continue;
                
                PieChartData pieData = new PieChartData();
                pieData.setLabel(label);
                pieData.setValue(value);
                pieData.setLinkWrapper(tableEvent.getLinkWrapper());
                
                dataSet.addChartData(pieData);
            }
            
        }
        
        chart.addDataSet(dataSet);
    }
    
    protected void updateGroupColumnsDataSets(List<UISearchDataModelEventWrapper> tableEventWrappers, SearchDataModelTableMeta tableMeta)
    {
        PieChartDataSet dataSet = new PieChartDataSet();
        int i = 0;
        int length = tableEventWrappers.size();
        
        // The window limits which rows are read. With 10 rows and groupByCount 3, rows 0 to 2 are
        // read when first is true, and rows 7 to 9 otherwise.
        if (groupByCount > 0 && groupByCount < length) {
            if (!isFirst())
                i = length-groupByCount;
            else
                length = groupByCount;
        }
        
        for (; i < length; i++) {
            
            SearchResultTableDataRow tableEvent = (SearchResultTableDataRow)tableEventWrappers.get(i).getEvent();
            if (tableEvent instanceof SearchResultTableDataRow) {
                
                Object[] data = new Object[groupColumns.size()];
                for (int j = 0; j < groupColumns.size(); j++) {
                    SearchDataMetaQuery query = groupColumns.get(j);
                    data[j] = tableEvent.getDataByMeta(query);
                }
                
                // Null group values become empty strings, so the values A and null give the label
                // "A_".
                String label = "";
                
                for (int j = 0; j < data.length; j++) {
                    if (j > 0)
                        label += "_";
                    label += (data[j] == null ? "" : data[j].toString());
                }
                
                // All selected columns of a row share the group label, so one row can give several
                // slices with the same label.
                for (int j = 0; j < selectedColumns.size(); j++) {
                    SearchDataMetaQuery query = selectedColumns.get(j);
                    Object obj = tableEvent.getDataByMeta(query);
                    
                    Number value = getNumberValue(obj);
                    if (value == null)
                        continue;
                    
                    PieChartData pieData = new PieChartData();
                    pieData.setLabel(label);
                    pieData.setValue(value);
                    pieData.setLinkWrapper(tableEvent.getLinkWrapper());
                    
                    dataSet.addChartData(pieData);
                }
            }
        }
        
        chart.addDataSet(dataSet);
    }
    
    public UISearchTableDataResult getTableResult()
    {
        return tableResult;
    }

    public void setTableResult(UISearchTableDataResult tableResult)
    {
        this.tableResult = tableResult;
    }

    public ArrayList<SearchDataMetaQuery> getSelectedColumns()
    {
        return selectedColumns;
    }

    public void setSelectedColumns(ArrayList<SearchDataMetaQuery> selectedColumns)
    {
        this.selectedColumns = selectedColumns;
    }

    public ArrayList<SearchDataMetaQuery> getGroupColumns()
    {
        return groupColumns;
    }

    public void setGroupColumns(ArrayList<SearchDataMetaQuery> groupColumns)
    {
        this.groupColumns = groupColumns;
    }

    public int getGroupByCount()
    {
        return groupByCount;
    }

    public void setGroupByCount(int groupByCount)
    {
        this.groupByCount = groupByCount;
    }

    public boolean isFirst()
    {
        return first;
    }

    public void setFirst(boolean first)
    {
        this.first = first;
    }
}
