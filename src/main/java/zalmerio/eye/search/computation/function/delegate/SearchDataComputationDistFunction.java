/*
 * Turns computed rows into distribution rows whose first column holds a time value and whose later
 * columns are function columns, reusing the list function's link handling and row cap. Column 0 is
 * marked as a date time column. Each row keeps the raw numeric time while showing a formatted copy
 * of it. The result meta carries the start and end time of the data result, and the row cap falls
 * back to a distribution-specific property.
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
    protected void updateColumnInfo(SearchDataMetaColumnInfo columnInfo, SearchComputationColumnInfo column, int index) {
        if (columnInfo != null) {
            // Index 0 is the time column, so it is not a function column and gets no link
            // handling. Later columns get group keys such as "dist1" or "dist2" and go through the
            // parent's link rules.
            if (index == 0) {
                columnInfo.setTimeColumn(true);
                columnInfo.setFunctionColumn(false);
                columnInfo.setColumnType("date");
            } else {
                columnInfo.setFunctionColumn(true);
                columnInfo.setGroupTypeKey("dist" + index);
                updateLinkColumnInfo(columnInfo, column, index);
            }
        }
    }

    @Override
    protected SearchResultTableDataRow getTableRow(SearchDataComputationTableEvent rowEvent) {
        Object[] data = rowEvent == null ? null : rowEvent.getData();
        if (data != null) {
            SearchResultTableDataRow row = new SearchResultTableDataRow();

            // The event's array is copied so that formatting the time changes only the row's shown
            // value and leaves the event's own data untouched.
            Object[] newData = new Object[data.length];
            System.arraycopy(data, 0, newData, 0, data.length);
            // The raw time is kept as a long on the row even when the shown value is formatted,
            // for example 5000 stays 5000L here.
            if (data[0] instanceof Number) {
                row.setTime(((Number) data[0]).longValue());
            }
            // The format is applied only when column 0 has one; otherwise newData[0] keeps the raw
            // value.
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
        // The time column is returned as it is, since getTableRow formats it; other indexes use
        // the parent's formatting.
        if (index > 0) {
            return super.formatData(index, obj, event);
        }
        return obj;
    }

    @Override
    protected SearchDataModelTableMeta createResultMeta() {
        SearchDataModelDistributionMeta meta = new SearchDataModelDistributionMeta();

        // The inherited startTime and endTime fields are also updated, and both are -1 when there
        // is no data result.
        startTime = dataResult == null ? -1 : dataResult.getResultStartTime();
        endTime = dataResult == null ? -1 : dataResult.getResultEndTime();
        meta.setStartTime(startTime);
        meta.setEndTime(endTime);

        return meta;
    }

    @Override
    protected long getMaxRows() {
        // A negative value from the parent means no cap was found there, so the dist property is
        // read. Its default of -1 keeps the result negative if that property is unset too.
        long maxRows = super.getMaxRows();
        if (maxRows < 0) {
            maxRows = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.computation.dist.maxRows", -1);
        }
        return maxRows;
    }
}
