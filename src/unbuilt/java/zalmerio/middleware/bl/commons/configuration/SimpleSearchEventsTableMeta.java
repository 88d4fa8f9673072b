/*
 * Extends TableMeta with column lists keyed by a string and a flag saying whether more events
 * exist beyond those returned.
 */
package zalmerio.middleware.bl.commons.configuration;

import java.util.List;
import java.util.Map;

import zalmerio.middleware.bl.search.pojo.ColumnInfo;

public class SimpleSearchEventsTableMeta extends TableMeta{
	
	/**
	 * Null until set; each key maps to its own ordered list of column descriptions.
	 */
	protected Map<String, List<ColumnInfo>> schemes;
	protected boolean hasMoreEvents;
	
	public Map<String, List<ColumnInfo>> getSchemes() {
		return schemes;
	}
	public void setSchemes(Map<String, List<ColumnInfo>> schemes) {
		this.schemes = schemes;
	}
	public boolean isHasMoreEvents() {
		return hasMoreEvents;
	}
	public void setHasMoreEvents(boolean hasMoreEvents) {
		this.hasMoreEvents = hasMoreEvents;
	}

}
