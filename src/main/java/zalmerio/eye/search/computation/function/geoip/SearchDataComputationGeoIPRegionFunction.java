/*
 * Geo-IP column function yielding the region as a string column; a lookup with no region keeps
 * whatever result was already held instead of clearing it.
 */
package zalmerio.eye.search.computation.function.geoip;

import zalmerio.eye.data.util.geoip.GeoIPLocation;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;

public class SearchDataComputationGeoIPRegionFunction extends
		SearchDataComputationGeoIPFunction {

	private static final long serialVersionUID = 4655526225495593170L;

	@Override
	protected SearchDataMetaColumnInfo getMetaColumnInfo() {
		return new SearchDataMetaColumnInfo("Region", "string", "");
	}
	
	@Override
	protected void processLocation(GeoIPLocation location) {

		if (location != null && location.getRegion() != null) {
			result = location.getRegion();
		}
	}
}
