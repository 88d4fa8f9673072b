/*
 * Turns the list computation into a distribution table: column 0 is the time column and the rest
 * are function columns keyed "dist" plus the index. Each row copies the event's data, takes its
 * time from a numeric first cell, and formats that cell with the first column's format. The result
 * meta carries the data result's start and end time, and the row limit falls back to a
 * dist-specific configuration property.
 */
package zalmerio.eye.search.computation.function.delegate;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.table.SearchDataModelDistributionMeta;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;

public class SearchDataComputationDistFunction extends SearchDataComputationListFunction {

    private static final long serialVersionUID = 6894843199116758446L;

    @Override
    protected void updateColumnInfo(SearchDataMetaColumnInfo columnInfo, SearchComputationColumnInfo column, int i) {
        if (columnInfo != null) {
            // Index 0 is never linkable; only the other columns go through the list link rules.
            if (i == 0) { //local-time
                columnInfo.setTimeColumn(true);
                columnInfo.setFunctionColumn(false);
            } else { //dist
                columnInfo.setFunctionColumn(true);
                columnInfo.setGroupTypeKey("dist" + i);
                updateLinkColumnInfo(columnInfo, column, i);
            }
        }
    }

    @Override
    protected SearchResultTableDataRow getTableRow(SearchDataComputationTableEvent rowEvent) {
        Object[] data = (rowEvent == null) ? null : rowEvent.getData();
        if (data != null) {
            SearchResultTableDataRow row = new SearchResultTableDataRow();
            // A copy is made so that formatting cell 0 leaves the event's own array unchanged.
            Object newData[] = new Object[data.length];
            System.arraycopy(data, 0, newData, 0, data.length);
            // The time is read from the raw value before cell 0 is replaced by its formatted text.
            if (data[0] instanceof Number) {
                row.setTime(((Number) data[0]).longValue());
            }
            if (metaCols[0] != null && metaCols[0].getColumnFormat() != null) {
                newData[0] = metaCols[0].getColumnFormat().format(data[0], null);
            }
            row.setData(newData);
            return row;
        }
        return null;
    }

    @Override
    protected Object formatData(int index, Object obj, SearchDataModelEvent event) {
        // Cell 0 is returned as is because getTableRow formats it.
        if(index>0) {
            return super.formatData(index, obj, event);
        }
        return obj;
    }

    @Override
    protected SearchDataModelTableMeta createResultMeta() {
        SearchDataModelDistributionMeta meta = new SearchDataModelDistributionMeta();
        // The fields are refreshed too, with -1 when there is no data result.
        startTime = (dataResult == null) ? -1 : dataResult.getResultStartTime();
        endTime = (dataResult == null) ? -1 : dataResult.getResultEndTime();
        meta.setStartTime(startTime);
        meta.setEndTime(endTime);
        return meta;
    }
    @Override
    protected long getMaxRows() {
        long maxRows = super.getMaxRows();
        // A negative superclass value means no limit was given there; the property default of -1
        // keeps it unset.
        if (maxRows < 0) {
            maxRows = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.computation.dist.maxRows", -1);
        }
        return maxRows;
    }    
    

}
