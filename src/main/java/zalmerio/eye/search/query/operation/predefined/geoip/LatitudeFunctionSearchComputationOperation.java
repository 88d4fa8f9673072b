package zalmerio.eye.search.query.operation.predefined.geoip;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.geoip.SearchDataComputationGeoIPLatitudeFunction;
import zalmerio.eye.search.query.operation.predefined.ColumnFunctionSearchComputationOperation;

/**
 * Latitude operation ("latitude"): builds the GeoIP latitude function over the parsed operation
 * columns.
 */
public class LatitudeFunctionSearchComputationOperation extends ColumnFunctionSearchComputationOperation{
	
	@Override
	public String getType() {		
		return "latitude";
	}	


	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchDataComputationGeoIPLatitudeFunction result = new SearchDataComputationGeoIPLatitudeFunction();
		result.setColumnsInfo(getOperationColumns());
		return result;
	}




}
