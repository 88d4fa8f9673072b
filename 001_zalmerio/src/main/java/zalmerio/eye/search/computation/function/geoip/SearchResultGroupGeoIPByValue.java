package zalmerio.eye.search.computation.function.geoip;

import zalmerio.eye.search.computation.function.delegate.SearchResultGroupByValue;

/**
 * Group value that also carries the location of the group; NaN latitude and longitude mean the
 * location is unknown.
 */
public class SearchResultGroupGeoIPByValue extends SearchResultGroupByValue {

	private static final long serialVersionUID = 8126009432845126683L;

	protected double latitude = Double.NaN;
	protected double longitude = Double.NaN;

	public SearchResultGroupGeoIPByValue() {
	}

	public SearchResultGroupGeoIPByValue(Object[] data) {
		super(data);
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
