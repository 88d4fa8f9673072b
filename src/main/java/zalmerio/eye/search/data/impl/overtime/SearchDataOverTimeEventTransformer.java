/*
 * Turns incoming search events into table rows under the inherited result meta, with one cell per
 * column, and stamps each row with a time taken from an optional time column. When no columns were
 * given, they are derived from the result meta on first use and kept in the field. The date parser
 * built from the pattern is kept the same way, so both persist across calls.
 */
package zalmerio.eye.search.data.impl.overtime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.common.DefaultSearchDataEventTransformer;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.util.StringUtil;

public class SearchDataOverTimeEventTransformer extends DefaultSearchDataEventTransformer {

	private static final long serialVersionUID = 3694571464430974254L;

	protected SearchDataMetaColumnInfo columns[] = null;

	protected SearchDataMetaColumnInfo timeColumn = null;

	protected boolean useFormat = false;

	protected String dateFormatPattern = null;

	protected SimpleDateFormat dateFormat = null;

	public SearchDataOverTimeEventTransformer() {

	}

	public SearchDataOverTimeEventTransformer(SearchDataMetaColumnInfo columns[]) {
		this.columns = columns;
	}

	@Override
	public SearchDataModelEvent transform(SearchDataModelEvent event) {

		// Without a result meta there is nothing to map to, so the event passes through untouched.
		if (resultMeta == null) {
			return event;
		}

		// This is an identity check: an event already built against this meta is returned as is
		// rather than copied again.
		if (event.getMeta() == resultMeta) {
			return event;
		}

		SearchResultTableDataRow tableDataRow = new SearchResultTableDataRow();
		tableDataRow.setMeta(resultMeta);

		// Derived columns copy only the names from the result meta, typed as string with no
		// format. Every later call reuses them.
		if (columns == null) {
			SearchDataMetaColumnInfo metaColumns[] = resultMeta.getColumns();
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

			Object data[] = new Object[columns.length];

			for (int i = 0; i < columns.length; i++) {
				SearchDataMetaQuery metaQuery = columns[i].getMetaQuery();
				Object dataByMeta = event.getDataByMeta(metaQuery);

				// Formatting applies only when useFormat is set and the column has a format. The
				// format also receives the whole event.
				if (useFormat && (columns[i].getColumnFormat() != null))
					dataByMeta = columns[i].getColumnFormat().format(dataByMeta, event);


				// Nulls become empty strings, so every cell in the row is non-null.
				data[i] = (dataByMeta == null) ? "" : dataByMeta;
			}
			tableDataRow.setData(data);

			// A String time is parsed with dateFormatPattern and a Date is used directly. Any
			// other type leaves the row time unset.
			if (timeColumn != null) {
				SearchDataMetaQuery metaQuery = timeColumn.getMetaQuery();
				Object dataByMeta = event.getDataByMeta(metaQuery);
				if(dataByMeta instanceof String){
					// The parser is built only once, so changing dateFormatPattern after that does
					// not replace it.
					if(dateFormat==null&&StringUtil.isNotEmpty(dateFormatPattern)){
						dateFormat=new SimpleDateFormat(dateFormatPattern);
					}

					if(dateFormat!=null){
						try {
							Date d=dateFormat.parse(dataByMeta.toString());
							if(d!=null){
								tableDataRow.setTime(d.getTime());
							}

						} catch (ParseException e) {
							// unparseable time values leave the row time unset
						}
					}
				}else if (dataByMeta instanceof Date) {
					Date d=(Date) dataByMeta;
					tableDataRow.setTime(d.getTime());
				}
			}
		}

		return tableDataRow;
	}

	public SearchDataMetaColumnInfo[] getColumns() {
		return columns;
	}

	public void setColumns(SearchDataMetaColumnInfo columns[]) {
		this.columns = columns;
	}

	public boolean isUseFormat() {
		return useFormat;
	}

	public void setUseFormat(boolean useFormat) {
		this.useFormat = useFormat;
	}

	public String getDateFormatPattern() {
		return dateFormatPattern;
	}

	public void setDateFormatPattern(String dateFormatPattern) {
		this.dateFormatPattern = dateFormatPattern;
	}

	public SearchDataMetaColumnInfo getTimeColumn() {
		return timeColumn;
	}

	public void setTimeColumn(SearchDataMetaColumnInfo timeColumn) {
		this.timeColumn = timeColumn;
	}




}
