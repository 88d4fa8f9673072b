/*
 * Carries a request for support information: the key that picks the handler, optional named data
 * objects, a display name, and two flags that default to true.
 */
package zalmerio.support;

import java.io.Serializable;
import java.util.HashMap;

public class SupportQuery implements Serializable {

	private static final long serialVersionUID = -4403004683802863624L;
	public static final String SIMPLE_SUPPORT_QUERY_TYPE = "SimpleSupportQuery";
	public static final String SUPPORT_QUERY_PROP_NAME = "supportQuery";
	/**
	 * Key used by SupportManager to find the handler; it may list several keys separated by
	 * commas.
	 */
	protected String queryKey;
	protected HashMap queryData;
	protected String name;
	protected boolean addLogs = true;
	protected boolean addHosts = true;

	public SupportQuery() {
	}

	/**
	 * The map is kept as given, not copied.
	 */
	public SupportQuery(String queryKey, HashMap queryData) {
		this();
		this.queryKey = queryKey;
		this.queryData = queryData;

	}

	public Object getQueryObject(String key) {
		if (queryData == null)
			return null;
		return queryData.get(key);
	}

	public String getType() {
		return SIMPLE_SUPPORT_QUERY_TYPE;
	}

	/**
	 * A query whose data is null or empty counts as default.
	 */
	public boolean isDefault() {
		return queryData == null || queryData.isEmpty();
	}

	public HashMap getQueryData() {
		return queryData;
	}

	public void setQueryData(HashMap queryData) {
		this.queryData = queryData;
	}

	/**
	 * Creates the map on first use, so data can be added to a query built with the no-argument
	 * constructor.
	 */
	public void addQueryData(String key, Object obj) {
		if (queryData == null)
			queryData = new HashMap();
		queryData.put(key, obj);
	}

	public String getQueryKey() {
		return queryKey;
	}

	public void setQueryKey(String queryKey) {
		this.queryKey = queryKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isAddLogs() {
		return addLogs;
	}

	public void setAddLogs(boolean addLogs) {
		this.addLogs = addLogs;
	}

	public boolean isAddHosts() {
		return addHosts;
	}

	public void setAddHosts(boolean addHosts) {
		this.addHosts = addHosts;
	}
}
