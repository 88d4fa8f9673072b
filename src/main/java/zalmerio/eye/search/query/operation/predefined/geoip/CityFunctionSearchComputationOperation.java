/*
 * Defines the "city" column operation, which builds a GeoIP city computation function and hands it
 * the columns this operation was parsed with.
 */
package zalmerio.eye.search.query.operation.predefined.geoip;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.geoip.SearchDataComputationGeoIPCityFunction;
import zalmerio.eye.search.query.operation.predefined.ColumnFunctionSearchComputationOperation;

public class CityFunctionSearchComputationOperation extends ColumnFunctionSearchComputationOperation{
	
	@Override
	public String getType() {		
		return "city";
	}	


	/**
	 * Builds a new function on each call, so changes to the operation's columns after one call do
	 * not affect the functions already returned.
	 */
	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchDataComputationGeoIPCityFunction result = new SearchDataComputationGeoIPCityFunction();
		result.setColumnsInfo(getOperationColumns());
		return result;
	}




}
