package zalmerio.eye.search.computation.function.geoip;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Merging two parts of a GeoIP column function, the way the framework merges a part it receives. */
public class SearchDataComputationGeoIPFunctionTest {

	@Test
	public void mergeTakesTheOtherPartsResultWhenThisHasNone() throws Exception {
		SearchDataComputationGeoIPFunction first = new SearchDataComputationGeoIPFunction();
		SearchDataComputationGeoIPFunction second = new SearchDataComputationGeoIPFunction();
		second.result = "France";
		first.updateFromFunctionSerialiaze(second);
		assertEquals("France", first.getColumnDataResult());

		SearchDataComputationGeoIPFunction third = new SearchDataComputationGeoIPFunction();
		third.result = "Spain";
		first.updateFromFunctionSerialiaze(third);
		assertEquals("France", first.getColumnDataResult());
	}
}
