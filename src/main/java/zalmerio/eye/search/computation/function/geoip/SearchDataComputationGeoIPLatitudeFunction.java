/*
 * Geo-IP column function yielding latitude as a number column; a NaN latitude from the lookup is
 * skipped, so any earlier result stays in place.
 */
package zalmerio.eye.search.computation.function.geoip;

import zalmerio.eye.data.util.geoip.GeoIPLocation;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;

public class SearchDataComputationGeoIPLatitudeFunction extends
		SearchDataComputationGeoIPFunction {

	private static final long serialVersionUID = 460348133737036432L;

	@Override
	protected SearchDataMetaColumnInfo getMetaColumnInfo() {
		return new SearchDataMetaColumnInfo("Latitude", "number", "");
	}
	
	@Override
	protected void processLocation(GeoIPLocation location) {

		if (location != null && !Double.isNaN(location.getLatitude())) {
			result = new Double(location.getLatitude());
		}		
	}
}
