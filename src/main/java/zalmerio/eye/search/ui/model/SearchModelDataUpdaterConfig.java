/*
 * Holds configuration strings for an updater; only the type has accessors.
 */
package zalmerio.eye.search.ui.model;

public class SearchModelDataUpdaterConfig {

	protected String type = null;
	
	protected String updaterKey = null;
	
	protected String updaterClass = null;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	
}
