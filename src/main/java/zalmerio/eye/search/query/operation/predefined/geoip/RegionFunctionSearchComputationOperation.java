package zalmerio.eye.search.query.operation.predefined.geoip;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.geoip.SearchDataComputationGeoIPRegionFunction;
import zalmerio.eye.search.query.operation.predefined.ColumnFunctionSearchComputationOperation;

/**
 * Region operation ("region"): builds the GeoIP region function over the parsed operation columns.
 */
public class RegionFunctionSearchComputationOperation extends ColumnFunctionSearchComputationOperation{
	
	@Override
	public String getType() {		
		return "region";
	}	


	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchDataComputationGeoIPRegionFunction result = new SearchDataComputationGeoIPRegionFunction();
		result.setColumnsInfo(getOperationColumns());
		return result;
	}




}
