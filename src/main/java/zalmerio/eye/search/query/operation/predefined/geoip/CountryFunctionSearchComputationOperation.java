/*
 * Defines the "country" column operation, which turns its parsed columns into a GeoIP country
 * computation function.
 */
package zalmerio.eye.search.query.operation.predefined.geoip;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.geoip.SearchDataComputationGeoIPCountryFunction;
import zalmerio.eye.search.query.operation.predefined.ColumnFunctionSearchComputationOperation;

public class CountryFunctionSearchComputationOperation extends ColumnFunctionSearchComputationOperation{
	
	@Override
	public String getType() {		
		return "country";
	}	


	/**
	 * Each call returns a new function configured with the columns held at that moment, so it
	 * should be called only after parsing has filled them.
	 */
	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchDataComputationGeoIPCountryFunction result = new SearchDataComputationGeoIPCountryFunction();
		result.setColumnsInfo(getOperationColumns());
		return result;
	}




}
