/*
 * Group-by function that keys events on geo-IP location fields, looked up from the first non-blank
 * value among the configured location columns. getColumnsData builds the group key, picking the
 * location field for each output column by the type codes computed in init, and stores the
 * coordinates in the latitude and longitude fields. createGroupByValue copies those coordinates
 * onto each new group value when latitude is not NaN, and createTableDataRow turns them into a geo
 * row. processEvent resets the coordinates after each event so they are not carried into the next.
 * processEvent0 is a separate entry that feeds a reused six-column location row to the inherited
 * processing.
 */
package zalmerio.eye.search.computation.function.geoip;

import zalmerio.eye.data.util.geoip.GeoIPLocation;
import zalmerio.eye.data.util.geoip.ZalmeRioGeoIPManager;
import zalmerio.eye.data.util.geoip.ZalmeRioGeoIPService;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.delegate.SearchResultGroupByFunction;
import zalmerio.eye.search.computation.function.delegate.SearchResultGroupByValue;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;

public class SearchDataGeoIPGroupByFunction extends SearchResultGroupByFunction {
	
	private static final long serialVersionUID = 660935478051118894L;
	
	/**
	 * Scanned in order for the IP text; the first value that is non-null and non-blank after
	 * trimming wins. Both lookups read its length directly, so it must be set before events
	 * arrive.
	 */
	protected transient SearchComputationColumnInfo[] locationColumns = null;
	protected transient SearchDataComputationFunctionQuery reuseQuery = null;
	protected transient SearchResultTableDataRow reuseRow = null;
	protected transient ZalmeRioGeoIPService service = null; 
	/**
	 * Type code per group-by column, sized to columns in init; it starts empty.
	 */
	protected transient int[] types = new int[0];
	
	/**
	 * Coordinates of the event being processed, NaN when unknown; written during key extraction
	 * and read by createGroupByValue.
	 */
	protected transient double latitude = Double.NaN;
	protected transient double longitude = Double.NaN;
	
	@Override
	public void init() {
		super.init();
		service = ZalmeRioGeoIPManager.getInstance().getGeoService();
		
		// Column names are mapped to type codes once here so getColumnsData switches on ints per
		// event; for example a column whose name maps to code 3 receives the city.
		if (columns != null) {
			types = new int[columns.length];
			for (int i=0; i<columns.length; i++) {
				types[i] = GeoIPLocation.getTypeByConstant(columns[i].getColumnName());
			}
		}
	}

	protected void resetLatLong() {
		latitude = Double.NaN;
		longitude = Double.NaN;
	}
	
	public void processEvent0(SearchDataComputationFunctionQuery query) throws Exception {

		// Clearing first means an event with no IP or no location leaves both coordinates at NaN.
		resetLatLong();
		
		// The wrapper query, the row and its six-column meta are built once on first use and
		// reused by every later call; only their values change per event.
		if (this.reuseQuery == null) {
			this.reuseQuery = new SearchDataComputationFunctionQuery();

			this.reuseRow = new SearchResultTableDataRow();
			
			SearchDataModelTableMeta meta = new SearchDataModelTableMeta();
			SearchDataMetaColumnInfo[] columnsInfo = new SearchDataMetaColumnInfo[] {
					new SearchDataMetaColumnInfo("country", "string", ""),
					new SearchDataMetaColumnInfo("country code", "string", ""),
					new SearchDataMetaColumnInfo("city", "string", ""),
					new SearchDataMetaColumnInfo("region", "string", ""),
					new SearchDataMetaColumnInfo("latitude", "string", ""),
					new SearchDataMetaColumnInfo("longitude", "string", "")
			};		
			meta.setColumns(columnsInfo);
			
			reuseRow.setMeta(meta);
		}
		
		// The reused query keeps this event's names and model but substitutes the geo row as its
		// event.
		reuseQuery.setNamesToValues(query.getNamesToValues());
		reuseQuery.setModel(query.getModel());
		reuseQuery.setEvent(reuseRow);

		SearchDataModelEvent event = query.getEvent();
		String ip = null;
		
		for(int i=0; i<locationColumns.length; i++) {
			SearchDataMetaQuery metaQuery = locationColumns[i].getMetaQuery();
			Object obj = event.getDataByMeta(metaQuery, true);
			if (obj != null) {
				String str = obj.toString().trim();
				if (str.length() > 0) {
					ip = str;
					break;
				}
			}
		}
		
		if (ip == null) {
			return;
		}
		
		// Slots follow the meta order: country, country code, city, region, latitude, longitude;
		// when the lookup finds nothing all six stay null.
		Object[] data = new Object[6];
		
		GeoIPLocation location = service.getLocation(ip);
		if (location != null) {
			
			data[0] = location.getCountryName();
			data[1] = location.getCountryCode();
			data[2] = location.getCity();
			data[3] = location.getRegion();
			
			double d = location.getLatitude();
			// A NaN coordinate becomes null in the row and leaves the shared field at NaN.
			data[4] = Double.isNaN(d) ? null : new Double(d);
			if (data[4] != null)
				latitude = d;
			
			d = location.getLongitude();
			data[5] = Double.isNaN(d) ? null : new Double(d);
			if (data[5] != null)
				longitude = d;
		}		
		
		reuseRow.setData(data);
		reuseRow.setStartTime(event.getStartTime());
		reuseRow.setEndTime(event.getEndTime());
		reuseRow.setTime(event.getTime());
		reuseRow.setEventsCount(event.getEventsCount());
		
		// The inherited processing then sees the geo row in place of the original event.
		super.processEvent(reuseQuery);

		// super is called directly, bypassing this class's processEvent, so the reset has to be
		// repeated here.
		resetLatLong();
	}
	
	@Override
	public void processEvent(SearchDataComputationFunctionQuery query) throws Exception {
		super.processEvent(query);
		resetLatLong();
	}
	
	@Override
	protected Object[] getColumnsData(SearchDataComputationFunctionQuery query) throws Exception {

		SearchDataModelEvent event = query.getEvent();
		String ip = null;
		
		// Same scan as in processEvent0: the first column with non-blank trimmed text supplies the
		// IP; with none, null is returned and no key data is produced.
		for(int i=0; i<locationColumns.length; i++) {
			SearchDataMetaQuery metaQuery = locationColumns[i].getMetaQuery();
			Object obj = event.getDataByMeta(metaQuery, true);
			if (obj != null) {
				String str = obj.toString().trim();
				if (str.length() > 0) {
					ip = str;
					break;
				}
			}
		}
		
		if (ip == null) {
			return null;
		}
		
		// One slot per group-by column; a type code outside 0 to 5 leaves its slot null.
		Object[] data = new Object[columns.length];
		GeoIPLocation location = service.getLocation(ip);
		if (location != null) {
			
			// Raw values are stored, NaN included; createGroupByValue copies both only when
			// latitude is not NaN.
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			
			for (int j=0; j<types.length; j++) {
				
				// type codes as returned by GeoIPLocation.getTypeByConstant
				switch (types[j]) {
					case 0:
						// Missing text fields become empty strings rather than null.
						data[j] = location.getCountryName() == null ? "" : location.getCountryName();
						break;
					case 1:
						data[j] = location.getCountryCode() == null ? "" : location.getCountryCode();
						break;
					case 2:
						data[j] = location.getRegion() == null ? "" : location.getRegion();
						break;
					case 3:
						data[j] = location.getCity() == null ? "" : location.getCity();
						break;
					case 4:
						// Coordinates are stored as Double objects, even when they are NaN.
						double dlat = location.getLatitude();
						data[j] = new Double(dlat);
						break;
					case 5:
						double dlon = location.getLongitude();
						data[j] = new Double(dlon);
						break;
				}
			}			
		}		
		else {
			// When the lookup fails, every column gets an empty string, so all such events produce
			// the same key data.
			for (int i=0; i<data.length; i++) {
				data[i] = "";
			}
		}
		return data;
	}

	@Override
	protected SearchResultTableDataRow createTableDataRow(SearchResultGroupByValue groupByValue) {
		
		SearchResultTableDataRow result = null;
		
		// A geo row with coordinates is built only for a geo group value whose latitude is not
		// NaN; longitude is not checked. Every other case falls back to the inherited row.
		if (groupByValue instanceof SearchResultGroupGeoIPByValue) {
			SearchResultGroupGeoIPByValue geoGroupByVal = (SearchResultGroupGeoIPByValue)groupByValue;
			
			if (!Double.isNaN(geoGroupByVal.getLatitude())) {
				SearchResultTableGeoIPDataRow georesult = new SearchResultTableGeoIPDataRow();
				georesult.setLatitude(geoGroupByVal.getLatitude());
				georesult.setLongitude(geoGroupByVal.getLongitude());
				
				result = georesult;
			}
		}

		if (result == null) {
			result = super.createTableDataRow(groupByValue);
		}
		
		return result;
	}
	
	@Override
	protected boolean isColumnInfoLinkable(SearchComputationColumnInfo columnInfo) {
		return false;
	}

	public SearchComputationColumnInfo[] getLocationColumns() {
		return locationColumns;
	}

	public void setLocationColumns(SearchComputationColumnInfo[] locationColumns) {
		this.locationColumns = locationColumns;
	}

	@Override
	protected SearchResultGroupByValue createNewGroupByValue(SearchResultGroupByValue oldEvent) {
		
		if (oldEvent == null)
			return null;
		
		// The cast holds because createGroupByValue here always returns a geo value. It first
		// picks up the current shared coordinates; a geo old value then overwrites both, even with
		// NaN.
		SearchResultGroupGeoIPByValue result = (SearchResultGroupGeoIPByValue) createGroupByValue(externalPrefix, oldEvent.getData());
		
		if (oldEvent instanceof SearchResultGroupGeoIPByValue) {
			SearchResultGroupGeoIPByValue oldIPEvent = (SearchResultGroupGeoIPByValue)oldEvent;
			
			result.setLatitude(oldIPEvent.getLatitude());
			result.setLongitude(oldIPEvent.getLongitude());
		}
		
		return result;
	}

	@Override
	protected SearchResultGroupByValue createGroupByValue(Object externalPrefix, Object[] data) {
		
		// A non-null prefix selects the prefix-aware subclass, so the prefix takes part in
		// equality and ordering.
		SearchResultGroupGeoIPByValue result = externalPrefix != null ? 
				new SearchResultGroupGeoIPByPrefixValue(externalPrefix, data) :
				new SearchResultGroupGeoIPByValue(data);
		
		// Longitude is copied only together with a non-NaN latitude.
		if (!Double.isNaN(latitude)) {
			result.setLatitude(latitude);
			result.setLongitude(longitude);
		}
		
		return result;
	}

	@Override
	protected Object getPrefixFromGroupValue(
			SearchResultGroupByValue groupByValue) {
		
		// Only prefix-aware values carry a prefix; every other value, and null, gives null.
		if (groupByValue != null && groupByValue instanceof SearchResultGroupGeoIPByPrefixValue)
			return ((SearchResultGroupGeoIPByPrefixValue)groupByValue).getPrefix();
		
		return null;
	}
}
