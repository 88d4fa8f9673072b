package zalmerio.eye.search.savedsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.savedsearch.core.SavedSearchDataRequest;
import zalmerio.eye.search.savedsearch.data.computation.builder.SavedSearchMainExecuterBuilder;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuter;
import zalmerio.eye.search.shredder.models.ExternalSearchDataModel;

/** Saved searches: the REST form round trip keeps the search, and the visibility tag of a name comes off again. */
public class SavedSearchBuilderTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	@Test
	public void savedSearchSurvivesThePojoRoundTrip() {
		SavedSearch search = new SavedSearch();
		search.setId("ss1");
		search.setName("errors");
		search.setSearchTerm("error and not debug");
		search.setFixedInterval("last 24 hours");
		search.setGenerateResults(true);
		search.setDataGenerationInterval("1h");

		SavedSearchPojo pojo = SavedSearchBuilder.convertFromSavedSearchToPojo(search);
		assertEquals("last 24 hours", pojo.getTimeRange());

		SavedSearch copy = SavedSearchBuilder.convertFromPojoToSavedSearch(pojo);
		assertEquals("ss1", copy.getId());
		assertEquals("error and not debug", copy.getSearchTerm());
		assertEquals("last 24 hours", copy.getFixedInterval());
		assertTrue(copy.isGenerateResults());
		assertEquals("1h", copy.getDataGenerationInterval());
	}

	@Test
	public void visibilitySuffixNamesTheUnitsAndIsRemovedAgain() {
		String units = "g" + SavedSearch.VISIBILITY_SEPARATOR + "ops" + SavedSearch.VISIBILITY_UNITS_SEPARATOR + "dev";
		String suffix = SavedSearch.getSavedSearchSuffix(units);
		assertEquals("(private - ops, dev)", suffix);
		assertEquals("errors", SavedSearch.removeSavedSearchSuffix("errors " + suffix));
		assertEquals("errors", SavedSearch.removeSavedSearchSuffix("errors " + SavedSearch.getSavedSearchSuffix(null)));
	}

	@Test
	public void theMainModuleRunsOnItsOwnCopyOfTheRequestWithTheExternalData() {
		SearchDataRequest dataRequest = new SearchDataRequest();
		dataRequest.setQuery("ERROR");
		ExternalSearchDataModel external = new ExternalSearchDataModel();
		dataRequest.setExternalDataModel(external);
		SavedSearchDataRequest request = new SavedSearchDataRequest();
		request.setSearchDataRequest(dataRequest);

		SavedSearchModuleExecuter executer = new SavedSearchMainExecuterBuilder(request).build();

		assertNull(dataRequest.getExternalDataModel());
		assertSame(external, executer.getSavedSearchRequest().getSearchDataRequest().getExternalDataModel());
		assertSame(executer.getQueryExecuter().getDataRequest(), executer.getSavedSearchRequest().getSearchDataRequest());
	}
}
