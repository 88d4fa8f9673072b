package zalmerio.eye.site.widgets.data.handler.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.DefaultAllFilter;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;

/** Log and filter gadgets: several filters without a time range run without their own date filters. */
public class LogWidgetDataHandlerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void severalFiltersResolveToTheirStrippedCopies() {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", tmp.getRoot().getAbsolutePath());
		}
		LogWidgetDataHandler handler = new LogAndFilterTableWidgetDataHandler();
		LogWidgetDataHandler.Filters filters = handler.new Filters();
		filters.filterManager = new FilterManager();
		filters.filterCollections = new ArrayList();
		for (String id : new String[] { "errors", "warnings" }) {
			FilterCollection stored = new FilterCollection();
			stored.setId(id);
			stored.addFilter(new DefaultAllFilter());
			stored.addFilter(new DateFilter());
			filters.filterManager.addFilterCollection(stored);
			FilterCollection stripped = (FilterCollection) stored.clone();
			stripped.removeFilter((Filter) stripped.getByName("DateFilter").get(0));
			filters.filterCollections.add(stripped);
		}
		WidgetDataHandlerRequest request = new WidgetDataHandlerRequest();
		request.addExtData(LogWidgetDataHandler.FILTERS_KEY, filters);

		MultiFilter multiFilter = (MultiFilter) handler.getFilterCollection(request).getFilters().get(0);
		List ids = multiFilter.getFilterCollectionList();
		assertEquals(2, ids.size());
		for (int i = 0; i < ids.size(); i++) {
			assertSame(filters.filterCollections.get(i), multiFilter.getFman().getFilterCollectionById((String) ids.get(i)));
		}
	}
}
