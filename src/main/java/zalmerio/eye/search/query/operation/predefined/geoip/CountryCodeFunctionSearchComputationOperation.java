/*
 * Defines the "countrycode" column operation, which produces a GeoIP country-code computation
 * function that reads the operation's parsed columns.
 */
package zalmerio.eye.search.query.operation.predefined.geoip;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.geoip.SearchDataComputationGeoIPCountryCodeFunction;
import zalmerio.eye.search.query.operation.predefined.ColumnFunctionSearchComputationOperation;

public class CountryCodeFunctionSearchComputationOperation extends ColumnFunctionSearchComputationOperation{
	
	@Override
	public String getType() {		
		return "countrycode";
	}	


	/**
	 * A fresh function is built on every call and given the current operation columns, so it
	 * should be called after the data has been parsed.
	 */
	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchDataComputationGeoIPCountryCodeFunction result = new SearchDataComputationGeoIPCountryCodeFunction();
		result.setColumnsInfo(getOperationColumns());
		return result;
	}




}
