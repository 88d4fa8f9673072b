/*
 * Holds one map area's rectangle bounds and the stations placed in it, keyed by station id.
 * getAreaStatus folds a map of per-station status codes into one area status, where any failure
 * wins over any success and anything else gives unknown.
 */
package zalmerio.ext.delek.map;

import java.util.HashMap;

public class Area {

	public static final String AREA_TAG = "Area";
	
	int status = -1;
	String id = null;
	/**
	 * A value of -1 means the coordinate was never set; MapManager.createAreaFromElement also
	 * stores -1 when the XML attribute is empty.
	 */
	int topLeftX = -1;
	int topLeftY = -1;
	int bottomRightX = -1;
	int bottomRightY = -1;
	
	HashMap stations = null;
	
	public Area(){
		stations = new HashMap();
	}
	
	public int getBottomRightX() {
		return bottomRightX;
	}
	
	public void setBottomRightX(int bottomRightX) {
		this.bottomRightX = bottomRightX;
	}
	
	public int getBottomRightY() {
		return bottomRightY;
	}
	
	public void setBottomRightY(int bottomRightY) {
		this.bottomRightY = bottomRightY;
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public int getTopLeftX() {
		return topLeftX;
	}
	
	public void setTopLeftX(int topLeftX) {
		this.topLeftX = topLeftX;
	}
	
	public int getTopLeftY() {
		return topLeftY;
	}
	
	public void setTopLeftY(int topLeftY) {
		this.topLeftY = topLeftY;
	}
	
	public Station getStationById(String id) {
		if (stations == null) return null;
		return (Station)stations.get(id);
	}
	
	public Station[] getAllStations() {
		if (stations == null) return null;
		return (Station[])stations.values().toArray(new Station[stations.values().size()]);
	}
	
	public void addStation(Station station) {
		// Stations with a null or empty id are dropped silently, and a second station with the
		// same id replaces the first.
		if (station == null || station.getId() == null || station.getId().length()<=0) return;
		
		stations.put(station.getId(), station);
	}
	
	/**
	 * For example, statuses {A:1, B:absent} give SUCCESS, while any station mapped to FAILURE
	 * stops the loop and gives FAILURE; an area with no stations gives UNKNOWN.
	 */
	public int getAreaStatus(HashMap stationsStatuses) {
		boolean erorrStatus = false;
		boolean okStatus = false;
		boolean unknownStatus = false;
		
		Station[] stations = getAllStations();
		for (int i = 0; i < stations.length; i++){
			try {
				// A station missing from the map makes the cast yield null and intValue throw,
				// which the catch below turns into an unknown mark.
				int stationsStatus = ((Integer)stationsStatuses.get(stations[i].getId())).intValue();
				if (stationsStatus == MapManager.FAILURE_STATUS) {
					erorrStatus = true;
					break;
				}
				else if (stationsStatus == MapManager.SUCCESS_STATUS)
					okStatus = true;
			} catch (Exception e){
				unknownStatus = true;
			}
		}
		
		if (erorrStatus)
			return MapManager.FAILURE_STATUS;
		
		if (okStatus)
			return MapManager.SUCCESS_STATUS;
		
		return MapManager.UNKNOWN_STATUS;
	}
	
}
