/*
 * Geo-IP column function yielding longitude as a number column; a NaN longitude from the lookup is
 * skipped, so any earlier result stays in place.
 */
package zalmerio.eye.search.computation.function.geoip;

import zalmerio.eye.data.util.geoip.GeoIPLocation;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;

public class SearchDataComputationGeoIPLongitudeFunction extends
		SearchDataComputationGeoIPFunction {

	private static final long serialVersionUID = 6117763301052745672L;

	@Override
	protected SearchDataMetaColumnInfo getMetaColumnInfo() {
		return new SearchDataMetaColumnInfo("Longitude", "number", "");
	}
	
	@Override
	protected void processLocation(GeoIPLocation location) {

		if (location != null && !Double.isNaN(location.getLongitude())) {
			result = new Double(location.getLongitude());
		}	
	}
}
