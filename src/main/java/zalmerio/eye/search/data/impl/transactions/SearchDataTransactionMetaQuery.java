/*
 * Meta query wrapper that passes its names, its and/or sub-queries, equals, hashCode and toString
 * through to a delegate query. It adds flags recording how a routine event answered the query.
 * SearchDataModelRoutineEvent.isContainsDataBySimpleMeta sets these flags during its check, so
 * callers read them after that check. The delegate must be set before any forwarded call, or that
 * call throws NullPointerException.
 */
package zalmerio.eye.search.data.impl.transactions;

import zalmerio.eye.search.data.SearchDataMetaQuery;

public class SearchDataTransactionMetaQuery extends SearchDataMetaQuery {
	
	private static final long serialVersionUID = 2405354314609510219L;
	
	/**
	 * Target of every forwarded call; the forwarded accessors ignore the fields this class
	 * inherits.
	 */
	protected SearchDataMetaQuery delgateMetaQuery = null;
	/**
	 * Set when a routine event reports that it holds data for this query.
	 */
	protected boolean nodeUsed = false;
	/**
	 * Set when the data comes from the routine's source event, including the case of a node-named
	 * column.
	 */
	protected boolean nodeSourceUsed = false;
	/**
	 * Set when the column names the node itself, so all source columns are joined.
	 */
	protected boolean nodeSourceAll = false;
	protected SearchDataModelNodeEvent externalEvent = null;

	
	public SearchDataMetaQuery getDelgateMetaQuery() {
		return delgateMetaQuery;
	}

	public void setDelgateMetaQuery(SearchDataMetaQuery delgateMetaQuery) {
		this.delgateMetaQuery = delgateMetaQuery;
	}

	/**
	 * Equality and hash are the delegate's, so this wrapper compares and hashes as its delegate
	 * would.
	 */
	public boolean equals(Object obj) {
		return delgateMetaQuery.equals(obj);
	}



	public SearchDataMetaQuery[] getAndMetaQueries() {
		return delgateMetaQuery.getAndMetaQueries();
	}

	public String getAppsName() {
		return delgateMetaQuery.getAppsName();
	}

	public String getColumnName() {
		return delgateMetaQuery.getColumnName();
	}

	public String getHostName() {
		return delgateMetaQuery.getHostName();
	}

	public String getLogName() {
		return delgateMetaQuery.getLogName();
	}

	public SearchDataMetaQuery[] getOrMetaQueries() {
		return delgateMetaQuery.getOrMetaQueries();
	}

	public String getResultName() {
		return delgateMetaQuery.getResultName();
	}

	public int hashCode() {
		return delgateMetaQuery.hashCode();
	}

	public void setAndMetaQueries(SearchDataMetaQuery[] andMetaQueries) {
		delgateMetaQuery.setAndMetaQueries(andMetaQueries);
	}

	public void setAppsName(String appsName) {
		delgateMetaQuery.setAppsName(appsName);
	}

	public void setColumnName(String columnName) {
		delgateMetaQuery.setColumnName(columnName);
	}

	public void setHostName(String hostName) {
		delgateMetaQuery.setHostName(hostName);
	}

	public void setLogName(String logName) {
		delgateMetaQuery.setLogName(logName);
	}

	public void setOrMetaQueries(SearchDataMetaQuery[] orMetaQueries) {
		delgateMetaQuery.setOrMetaQueries(orMetaQueries);
	}

	public void setResultName(String resultName) {
		delgateMetaQuery.setResultName(resultName);
	}

	public String toString() {
		return delgateMetaQuery.toString();
	}

	public boolean isNodeUsed() {
		return nodeUsed;
	}

	public void setNodeUsed(boolean nodeUsed) {
		this.nodeUsed = nodeUsed;
	}

	public boolean isNodeSourceUsed() {
		return nodeSourceUsed;
	}

	public void setNodeSourceUsed(boolean nodeSourceUsed) {
		this.nodeSourceUsed = nodeSourceUsed;
	}

	public boolean isNodeSourceAll() {
		return nodeSourceAll;
	}

	public void setNodeSourceAll(boolean nodeSourceAll) {
		this.nodeSourceAll = nodeSourceAll;
	}

	public SearchDataModelNodeEvent getExternalEvent() {
		return externalEvent;
	}

	public void setExternalEvent(SearchDataModelNodeEvent externalEvent) {
		this.externalEvent = externalEvent;
	}

}
