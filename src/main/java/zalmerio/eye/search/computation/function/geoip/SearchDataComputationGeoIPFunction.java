/*
 * Base column function that looks up each non-null String value in the geo-IP service and passes
 * any location found to processLocation, which subclasses override to store one field in result.
 * Non-String data and failed lookups leave result untouched. The column value is result, replaced
 * by the default value when result is null and empty data is ignored.
 */
package zalmerio.eye.search.computation.function.geoip;

import zalmerio.eye.data.util.geoip.GeoIPLocation;
import zalmerio.eye.data.util.geoip.ZalmeRioGeoIPManager;
import zalmerio.eye.data.util.geoip.ZalmeRioGeoIPService;
import zalmerio.eye.search.computation.function.SearchDataComputationColumnFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;

public class SearchDataComputationGeoIPFunction extends SearchDataComputationColumnFunction {
	
	private static final long serialVersionUID = 4972713955783780511L;
	
	protected Object result = null;
	/**
	 * Transient, so it is null after deserialization; processData reloads it lazily from the
	 * manager for that reason.
	 */
	protected transient ZalmeRioGeoIPService service = null; 

	@Override
	public void init() {
		super.init();
		service = ZalmeRioGeoIPManager.getInstance().getGeoService();
	}
	
	@Override
	public void processData(Object data) {

		if (data == null)
			return ;
		
		if (service == null)
			service = ZalmeRioGeoIPManager.getInstance().getGeoService();
		
		if (data instanceof String) {
			GeoIPLocation location = service.getLocation((String)data);
			if (location != null) {
				processLocation(location);
			}
		}
	}

	protected void processLocation(GeoIPLocation location) {
	}
	
	@Override
	protected Object getColumnDataResult() {
		
		return result == null && isIgnoreEmptyData() ? getDefaultValue() : result;
	}

	@Override
	public boolean isMergeFunction() {
		return true;
	}
	
	@Override
	public void mergeFunction(SearchDataComputationFunction func) throws Exception {
		
		super.mergeFunction(func);
		
		if (func instanceof SearchDataComputationGeoIPFunction) {
			SearchDataComputationGeoIPFunction geoFunc = (SearchDataComputationGeoIPFunction) func;
			
			// Merging keeps this function's own result and adopts the other's only when this one
			// has found nothing.
			if (result == null && geoFunc.result != null) {
				result = geoFunc.result;
			}
		}
	}
}
