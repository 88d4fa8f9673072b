package zalmerio.eye.search.query.operation.predefined.geoip;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.geoip.SearchDataComputationGeoIPLongitudeFunction;
import zalmerio.eye.search.query.operation.predefined.ColumnFunctionSearchComputationOperation;

/**
 * Longitude operation ("longitude"): builds the GeoIP longitude function over the parsed operation
 * columns.
 */
public class LongitudeFunctionSearchComputationOperation extends ColumnFunctionSearchComputationOperation{
	
	@Override
	public String getType() {		
		return "longitude";
	}	


	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchDataComputationGeoIPLongitudeFunction result = new SearchDataComputationGeoIPLongitudeFunction();
		result.setColumnsInfo(getOperationColumns());
		return result;
	}




}
