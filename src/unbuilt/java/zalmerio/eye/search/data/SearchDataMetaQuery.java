/*
 * Names the column an event lookup targets, with optional host, application, log and result names,
 * plus nested or-queries and and-queries that SearchDataModelEvent.getDataByMeta walks; the
 * lowercased column name is cached on demand.
 */
package zalmerio.eye.search.data;

import java.io.Serializable;

public class SearchDataMetaQuery implements Serializable {
	private static final long serialVersionUID = -7903010134883891540L;
	
	protected String columnName = null;
	protected String hostName = null;
	protected String appsName = null;
	protected String logName = null;
	protected String resultName = null;
	/**
	 * Tried in order only when the main lookup yields null; the first non-null result wins.
	 */
	protected SearchDataMetaQuery[] orMetaQueries = null;
	/**
	 * When set, SearchDataModelEvent.getDataByMeta resolves each entry and joins the non-null
	 * values with "#" instead of looking up columnName.
	 */
	protected SearchDataMetaQuery[] andMetaQueries = null;
	
	/**
	 * Transient, so after deserialization it is rebuilt on the next getColumnNameLowerCase call.
	 */
	protected transient String columnNameLowerCase = null;

	public SearchDataMetaQuery() {
	}
	
	
	public SearchDataMetaQuery(String columnName) {
		this.columnName = columnName;
	}


	public String getColumnName() {
		return columnName;
	}


	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}


	public String getHostName() {
		return hostName;
	}


	public void setHostName(String hostName) {
		this.hostName = hostName;
	}


	public String getAppsName() {
		return appsName;
	}


	public void setAppsName(String appsName) {
		this.appsName = appsName;
	}


	public String getLogName() {
		return logName;
	}


	public void setLogName(String logName) {
		this.logName = logName;
	}


	public SearchDataMetaQuery[] getOrMetaQueries() {
		return orMetaQueries;
	}


	public void setOrMetaQueries(SearchDataMetaQuery[] orMetaQueries) {
		this.orMetaQueries = orMetaQueries;
	}


	public SearchDataMetaQuery[] getAndMetaQueries() {
		return andMetaQueries;
	}


	public void setAndMetaQueries(SearchDataMetaQuery[] andMetaQueries) {
		this.andMetaQueries = andMetaQueries;
	}


	public String getResultName() {
		return resultName;
	}


	public void setResultName(String resultName) {
		this.resultName = resultName;
	}

	public String getColumnNameLowerCase() {
		// Computed on the first call with a non-null name; setColumnName does not clear it, so
		// later calls keep the first result.
		if (columnNameLowerCase == null && getColumnName() != null) {
			columnNameLowerCase = getColumnName().toLowerCase();
		}
		return columnNameLowerCase;
	}
}
