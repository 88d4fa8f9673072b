/*
 * Builds a table of per-log search hit counts from an IndexSearchResults that must be set before
 * init runs. init fixes five columns, then turns each log result, or each of its over-time slices
 * when isOverTime is set, into a row that carries a start time. Host and application names come
 * from a lookup keyed by log id. The per-row counts are summed, and the sum is handed to
 * setTotalRowsEvent as a separate totals row.
 */
package zalmerio.eye.search.data.impl.table;

import java.util.HashMap;

import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.search.SearchResultLogInfo;
import zalmerio.eye.search.common.IndexSearchResults;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;

public class SearchResultIndexTableDataModel extends SearchResultTableDataModel {

	private static final long serialVersionUID = -7685018426296420806L;
	
	protected transient IndexSearchResults indexSearchResults = null;
	
	protected boolean isOverTime = false;
	
	public SearchResultIndexTableDataModel() {
		setName("searchSummary");
	}

	@Override
	protected void init() {
		super.init();
		// Metadata is set before rows are built because each row array is sized from
		// meta.getColumnsCount().
		updateMetaData();
		updateLogResults();
	}
	
	protected void updateMetaData() {
		// The column order here fixes the data indices 0 to 4 used in updateLogResults.
		SearchDataMetaColumnInfo[] columns = new SearchDataMetaColumnInfo[] {new SearchDataMetaColumnInfo("Host" , "string", ""), new SearchDataMetaColumnInfo("Apps" , "string", ""),
				new SearchDataMetaColumnInfo("Log" , "string", ""), new SearchDataMetaColumnInfo("Log ID" , "string", ""), new SearchDataMetaColumnInfo("Total" , "number", "")};
		setMeta(columns);
	}
	
	protected void updateLogResults() {
		// With no results set, no rows and no totals row are produced.
		if (indexSearchResults != null) {
			HashMap logsToSearchInfo = indexSearchResults.getLogsToSearchInfo();
			LogSearchResult[] logResults = indexSearchResults.getLogsResults();
			long total = 0;
			if (logResults != null) {
				for (int i = 0; i < logResults.length; i++) {
					LogSearchResult[] logSearchResults = new LogSearchResult[] { logResults[i] };
					// In over-time mode a log yields one row per time slice instead of one row for
					// the whole log.
					if (isOverTime()) {
						logSearchResults = logResults[i].getResultsOverTime();
					}
					for (int j = 0; j < logSearchResults.length; j++) {
						LogSearchResult logSearchResult = logSearchResults[j];
						Object[] data = new Object[meta.getColumnsCount()];
						String hostName = ""; String appNames = "";
						if (logsToSearchInfo != null) {
							SearchResultLogInfo logInfo = (SearchResultLogInfo)logsToSearchInfo.get(logSearchResult.getLogId());
							if (logInfo != null) {
								hostName = logInfo.getHostName();
								appNames = logInfo.getApplicationNamesStr();
							}
						}
						// A missing lookup entry or an empty host name falls back to localhost.
						if (hostName == null || hostName.length() == 0) {
							hostName = "localhost";
						}
						data[0] = hostName;
						data[1] = appNames;
						data[2] = logSearchResult.getLogName();
						data[3] = logSearchResult.getLogId();
						data[4] = new Long(logSearchResult.getSearchTermFrequency());
						// Example: slices with counts 3 and 4 give a totals row of 7.
						total += logSearchResult.getSearchTermFrequency();
						SearchResultTableDataRow row = new SearchResultTableDataRow();
						row.setData(data);
						row.setStartTime(logSearchResult.getStartTime());
						addRow(row);
					}
				}
			}

			// The totals row leaves the text columns empty and carries only the summed count.
			Object [] data = new Object[meta.getColumnsCount()];
			data[0] = "";
			data[1] = "";
			data[2] = "";
			data[3] = "";
			data[4] = new Long(total);
			SearchResultTableDataRow row = new SearchResultTableDataRow();
			row.setData(data);
			
			setTotalRowsEvent(row);
		}
	}

	public IndexSearchResults getIndexSearchResults() {
		return indexSearchResults;
	}

	public void setIndexSearchResults(IndexSearchResults indexSearchResults) {
		this.indexSearchResults = indexSearchResults;
	}

	@Override
	public boolean isOverTime() {
		return isOverTime;
	}

	@Override
	public void setOverTime(boolean isOverTime) {
		this.isOverTime = isOverTime;
	}
	
	@Override
	public Object clone() {
		SearchResultIndexTableDataModel result = null;

		try {
			result = (SearchResultIndexTableDataModel) super.clone();
		} catch (Exception e) {}

		return result;
	}

}
