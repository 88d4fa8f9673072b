/*
 * Serializable base for a log's data-source settings, holding a filter query string and a
 * DateFilter. The file, listener and Windows variants extend it with their own fields.
 */
package zalmerio.eye.util.logcache;

import java.io.Serializable;

import zalmerio.eye.data.filters.DateFilter;

public class LogDataSourceInfoCache implements Serializable {
	
	private static final long serialVersionUID = 651214184621463452L;
	protected String dataFilterQuery;
	/**
	 * DateFilter is serialized with this object, so it must itself be serializable or writing the
	 * cache fails.
	 */
	protected DateFilter dataDateFilter = null;

	public String getDataFilterQuery() {
		return dataFilterQuery;
	}

	public void setDataFilterQuery(String dataFilterQuery) {
		this.dataFilterQuery = dataFilterQuery;
	}

	public DateFilter getDataDateFilter() {
		return dataDateFilter;
	}

	public void setDataDateFilter(DateFilter dataDateFilter) {
		this.dataDateFilter = dataDateFilter;
	}
	
}
