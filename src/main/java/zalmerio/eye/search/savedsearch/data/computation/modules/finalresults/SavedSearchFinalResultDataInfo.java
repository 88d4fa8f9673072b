/*
 * Serializable data info for a final result that adds a result id and an event count to the base
 * module data info. eventsCount stays -1 until set, which is what getDataInfo leaves when there is
 * no result model.
 */
package zalmerio.eye.search.savedsearch.data.computation.modules.finalresults;

import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterResultDataInfo;

public class SavedSearchFinalResultDataInfo extends
		SavedSearchModuleExecuterResultDataInfo {
	
	

	private static final long serialVersionUID = -2994430082198537943L;


	
	protected String dataResultId = null;
	
	protected long eventsCount = -1;

	public long getEventsCount() {
		return eventsCount;
	}

	public void setEventsCount(long eventsCount) {
		this.eventsCount = eventsCount;
	}

	public String getDataResultId() {
		return dataResultId;
	}

	public void setDataResultId(String dataResultId) {
		this.dataResultId = dataResultId;
	}

	
	
	
	
	

}
