package zalmerio.eye.search.computation.function.geoip;

import zalmerio.eye.search.computation.function.delegate.SearchResultGroupByValue;

/**
 * Group-by key of a geo IP group: the group values plus the location of the group. Latitude and
 * longitude are NaN until known; they take no part in equality or ordering.
 */
public class SearchResultGroupGeoIPByValue extends SearchResultGroupByValue {

	private static final long serialVersionUID = -1185932761548003274L;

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
