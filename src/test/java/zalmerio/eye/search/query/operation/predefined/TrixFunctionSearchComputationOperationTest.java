package zalmerio.eye.search.query.operation.predefined;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import zalmerio.eye.TwoLogsFixture;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.site.SystemUserConext;

/**
 * Trix: the trix function of a search over the two indexed logs reads its keys through the
 * shipped mappings and takes what the query leaves out from the default trix configuration.
 */
public class TrixFunctionSearchComputationOperationTest {

	@BeforeClass
	public static void indexedLogs() throws Exception {
		TwoLogsFixture.create("TrixFunctionSearchComputationOperationTest-root").addCollectAndIndex();
	}

	@Test
	public void trixQueryIsConfiguredFromTheQueryAndTheDefaults() throws Exception {
		SearchDataRequest request = new SearchDataRequest();
		request.setUserContext(SystemUserConext.getSystemUserContext());
		request.setQuery("* in log.applog | trix trix.uniqueIds.fields = (Thread) timeframe.limit = (5 minutes)");
		request.updateComplexQuery();
		ComputationComplexQuery query = request.getComplexQuery().getComputationQueries().get(0);
		TrixFunctionSearchComputationOperation trix = (TrixFunctionSearchComputationOperation) query.getOperationByType("trix");

		assertEquals("[Thread]", trix.getComplexEventInfo().getStrongColumnNameQueries().toString());
		assertEquals(5 * 60 * 1000L, trix.getComplexEventInfo().getLimitTime());
		assertEquals("maxEventLimit of defaultTrixConfig.json", 1000, trix.getComplexEventInfo().getMaxEventsPerNode());
	}
}
