/*
 * Serializable snapshot of two lookups between column names and log ids, each a map of sets, plus
 * a modification stamp. Every field starts unset (null maps, stamp -1) and is filled only through
 * the setters, which keep the given map objects themselves, so later edits to those maps show
 * through.
 */
package zalmerio.eye.search;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;

public class LogColumnNamesCacheSer implements Serializable
{
	private static final long serialVersionUID = -6273220336540155865L;
	protected HashMap<String, HashSet<String>> columnNamesToLogIds = null;
	protected HashMap<String, HashSet<String>> logIdsToColumnNames = null;
	/**
	 * -1 marks a snapshot whose stamp was never set.
	 */
	protected long lastModified = -1;
	
	public LogColumnNamesCacheSer()
	{
		
	}

	public HashMap<String, HashSet<String>> getColumnNamesToLogIds() {
		return columnNamesToLogIds;
	}

	public void setColumnNamesToLogIds(
			HashMap<String, HashSet<String>> columnNamesToLogIds) {
		this.columnNamesToLogIds = columnNamesToLogIds;
	}

	public HashMap<String, HashSet<String>> getLogIdsToColumnNames() {
		return logIdsToColumnNames;
	}

	public void setLogIdsToColumnNames(
			HashMap<String, HashSet<String>> logIdsToColumnNames) {
		this.logIdsToColumnNames = logIdsToColumnNames;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
}
