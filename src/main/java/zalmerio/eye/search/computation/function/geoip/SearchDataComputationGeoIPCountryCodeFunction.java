/*
 * Geo-IP column function yielding the country code as a string column; a lookup with no code keeps
 * whatever result was already held instead of clearing it.
 */
package zalmerio.eye.search.computation.function.geoip;

import zalmerio.eye.data.util.geoip.GeoIPLocation;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;

public class SearchDataComputationGeoIPCountryCodeFunction extends
		SearchDataComputationGeoIPFunction {

	private static final long serialVersionUID = 201730911157072184L;

	@Override
	protected SearchDataMetaColumnInfo getMetaColumnInfo() {
		return new SearchDataMetaColumnInfo("Country Code", "string", "");
	}
	
	@Override
	protected void processLocation(GeoIPLocation location) {

		if (location != null && location.getCountryCode() != null) {
			result = location.getCountryCode();
		}
	}
}
