/*
 * Keeps a saved search's term and time range as strings, alongside the id, name and description
 * from PlainModel.
 */
package zalmerio.middleware.bl.manager.administration.pojo;

import zalmerio.middleware.bl.commons.PlainModel;

public class SavedSearchModel extends PlainModel{

	private static final long serialVersionUID = -232772170994167911L;
	private String searchTerm;
	private String timeRange;
	
	public SavedSearchModel() {
	}
	
	/**
	 * Sets only the term and range, leaving the inherited fields as PlainModel's no-argument
	 * constructor sets them.
	 */
	public SavedSearchModel(String searchTerm, String timeRange) {
		this.searchTerm = searchTerm;
		this.timeRange	= timeRange;
	}

	public String getSearchTerm() {
		return searchTerm;
	}

	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}

	public String getTimeRange() {
		return timeRange;
	}

	public void setTimeRange(String timeRange) {
		this.timeRange = timeRange;
	}
 
}
