/*
 * Geo-IP column function yielding the country name as a string column; a lookup with no name keeps
 * whatever result was already held instead of clearing it.
 */
package zalmerio.eye.search.computation.function.geoip;

import zalmerio.eye.data.util.geoip.GeoIPLocation;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;

public class SearchDataComputationGeoIPCountryFunction extends
		SearchDataComputationGeoIPFunction {
	
	private static final long serialVersionUID = 8796175929667384634L;

	@Override
	protected SearchDataMetaColumnInfo getMetaColumnInfo() {
		return new SearchDataMetaColumnInfo("Country", "string", "");
	}
	
	@Override
	protected void processLocation(GeoIPLocation location) {

		if (location != null && location.getCountryName() != null) {
			result = location.getCountryName();
		}
	}
}
