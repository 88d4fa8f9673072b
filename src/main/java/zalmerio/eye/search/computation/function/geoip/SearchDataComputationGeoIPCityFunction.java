/*
 * Geo-IP column function yielding the city name as a string column; a lookup with no city keeps
 * whatever result was already held instead of clearing it.
 */
package zalmerio.eye.search.computation.function.geoip;

import zalmerio.eye.data.util.geoip.GeoIPLocation;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;

public class SearchDataComputationGeoIPCityFunction extends
		SearchDataComputationGeoIPFunction {

	private static final long serialVersionUID = 5825887873900680996L;

	@Override
	protected SearchDataMetaColumnInfo getMetaColumnInfo() {
		return new SearchDataMetaColumnInfo("City", "string", "");
	}
	
	@Override
	protected void processLocation(GeoIPLocation location) {

		if (location != null && location.getCity() != null) {
			result = location.getCity();
		}
	}
}
