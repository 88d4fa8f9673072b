/*
 * Turns a search event into a table row laid out by the inherited result meta. transform returns
 * the event unchanged when there is no result meta or when the event already uses it. Otherwise it
 * reads one value per column and wraps the values in a new row.
 */
package zalmerio.eye.search.data.impl.table;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.common.DefaultSearchDataEventTransformer;

public class SearchDataTableEventTransformer extends DefaultSearchDataEventTransformer {
	
	private static final long serialVersionUID = 3694571464430974254L;
	/**
	 * Columns to read, in row order. When this is null, transform fills it once from the result
	 * meta and keeps it for later calls, even if the result meta changes afterwards.
	 */
	protected SearchDataMetaColumnInfo[] columns = null;
	protected boolean useFormat = false;

	public SearchDataTableEventTransformer() {
	}
	
	public SearchDataTableEventTransformer(SearchDataMetaColumnInfo[] columns) {
		this.columns = columns;
	}

	@Override
	public SearchDataModelEvent transform(SearchDataModelEvent event) {
		if (resultMeta == null) {
			return event;
		}
		if (event.getMeta() == resultMeta) {
			return event;
		}
		SearchResultTableDataRow tableDataRow = new SearchResultTableDataRow();
		tableDataRow.setMeta(resultMeta);
		if (columns == null) {
			// default to plain string columns named after the result meta columns
			SearchDataMetaColumnInfo[] metaColumns = resultMeta.getColumns();
			columns = new SearchDataMetaColumnInfo[metaColumns.length];
			for (int i = 0; i < metaColumns.length; i++) {
				SearchDataMetaColumnInfo columnInfo = new SearchDataMetaColumnInfo();
				columnInfo.setColumnName(metaColumns[i].getColumnName());
				columnInfo.setColumnType("string");
				columnInfo.setColumnFormat(null);
				columns[i] = columnInfo;
			}
		}
		if (columns != null) {
			Object[] data = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				SearchDataMetaQuery metaQuery = columns[i].getMetaQuery();
				Object dataByMeta = event.getDataByMeta(metaQuery);
				// Formatting applies only when it is enabled and the column has a format. The
				// default columns built above have none.
				if (useFormat && columns[i].getColumnFormat() != null) {
					dataByMeta = columns[i].getColumnFormat().format(dataByMeta, event);
				}
				// Missing values become empty strings, so every cell of the new row is non-null.
				data[i] = dataByMeta == null ? "" : dataByMeta;
			}
			tableDataRow.setData(data);
		}
		return tableDataRow;
			
	}

	public SearchDataMetaColumnInfo[] getColumns() {
		return columns;
	}

	public void setColumns(SearchDataMetaColumnInfo[] columns) {
		this.columns = columns;
	}

	public boolean isUseFormat() {
		return useFormat;
	}

	public void setUseFormat(boolean useFormat) {
		this.useFormat = useFormat;
	}
	
	
}
