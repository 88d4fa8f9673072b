package zalmerio.eye.search.data.impl.enhancements.bridge.analyticsstream;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import zalmerio.eye.search.data.SearchDataMetaQuery;

/** An analytics stream event gives its issue's values by column name, in any case. */
public class SearchDataModeAnalyticsStreamEventTest {

	@Test
	public void eventGivesRiskAndConfidenceOfItsIssue() {
		AnalyticsStreamWrapper wrapper = new AnalyticsStreamWrapper();
		wrapper.setRisk(70);
		wrapper.setConfidence(40);
		SearchDataModeAnalyticsStreamEvent event = new SearchDataModeAnalyticsStreamEvent(wrapper);
		assertEquals(70, event.getDataBySimpleMeta(new SearchDataMetaQuery("Analytics Risk")));
		assertEquals(40, event.getDataBySimpleMeta(new SearchDataMetaQuery("Analytics Confidence")));
	}
}
