package zalmerio.eye.site.widgets.data.handler.search;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import zalmerio.eye.TwoLogsFixture;
import zalmerio.eye.data.Record;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.search.ui.model.UISearchDataModelRecordEventWrapper;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;

/** Events gadget: with a zoom, an event's link narrows the log's query to the event's zoomed values. */
public class SearchResultEventsWidgetDataHandlerTest {

	@Test
	public void linkCarriesTheZoomedValues() throws Exception {
		TwoLogsFixture logs = TwoLogsFixture.create("SearchResultEventsWidgetDataHandlerTest-root");
		logs.addLogs();
		SearchResultRecord record = new SearchResultRecord();
		record.setLogId(logs.webLog);
		record.setRecord(new Record(new Object[] { new java.util.Date(), "host1", "/page3", "404" }));
		SearchDataModelRecordEvent event = new SearchDataModelRecordEvent(record);
		UISearchDataModelRecordEventWrapper wrapper = new UISearchDataModelRecordEventWrapper();
		wrapper.setEvent(event);
		UISearchDataResult result = new UISearchDataResult();
		result.addSearchResultEventWrapper(wrapper);
		WidgetDataHandlerRequest request = new WidgetDataHandlerRequest();
		request.setGadgetId("events");
		request.addParam("xplg_searchQuery", "Status = 404 | zoom with Host");

		new SearchResultEventsWidgetDataHandler().populateResultLinks(request, result);

		String link = event.getLinkWrapper().getLinks()[0];
		assertTrue(link, link.contains("Host=&quot;host1&quot;"));
	}
}
