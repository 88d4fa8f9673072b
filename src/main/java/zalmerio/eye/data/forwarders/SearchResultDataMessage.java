/*
 * Carries a search data model event as a data message; this class never sets the inherited message
 * text.
 */
package zalmerio.eye.data.forwarders;

import com.zalmerio.plugins.common.interfaces.forwarders.DataMessage;

import zalmerio.eye.search.data.SearchDataModelEvent;

public class SearchResultDataMessage extends DataMessage {
	protected SearchDataModelEvent event;

	public SearchResultDataMessage(SearchDataModelEvent event) {
		this.event = event;
	}

	public SearchDataModelEvent getEvent() {
		return event;
	}
	
	public void setEvent(SearchDataModelEvent event) {
		this.event = event;
	}
}
