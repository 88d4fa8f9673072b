/*
 * Table row that also exposes latitude and longitude as extension data under case-insensitive
 * keys; both default to NaN.
 */
package zalmerio.eye.search.computation.function.geoip;

import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;

public class SearchResultTableGeoIPDataRow extends SearchResultTableDataRow {

	private static final long serialVersionUID = 5051954420026117786L;
	
	protected double latitude = Double.NaN;
	protected double longitude = Double.NaN;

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
	
	@Override
	public boolean isContainsExtEventData0(String extKey) {
		// Both keys count as present even when the value is NaN; getExtEventData0 then returns
		// null for them.
		if (extKey.equalsIgnoreCase("latitude"))
			return true;
		
		if (extKey.equalsIgnoreCase("longitude"))
			return true;
		
		return super.isContainsExtEventData0(extKey);
	}
	
	@Override
	protected Object getExtEventData0(String extKey) {

		if (extKey.equalsIgnoreCase("latitude")) {
			return Double.isNaN(getLatitude()) ? null : new Double(getLatitude());
		}

		if (extKey.equalsIgnoreCase("longitude")) {
			return Double.isNaN(getLongitude()) ? null : new Double(getLongitude());
		}
		
		return super.getExtEventData0(extKey);
	}
}
