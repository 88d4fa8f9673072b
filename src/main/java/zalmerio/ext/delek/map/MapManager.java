/*
 * Loads map areas, stations and station-to-project/node links from three XML files under xmlsPath
 * when constructed, then turns run results into status codes for stations and areas. computeStatus
 * fills stationsStatus from the last runtime of the configured report and derives areasStatus
 * through Area.getAreaStatus. updateStationStatuForTranExpo overlays station statuses from
 * LogicApi session results for stations whose link is active. All of these work on the shared maps
 * areas, stationsStatus, areasStatus and stationToNode.
 */
package zalmerio.ext.delek.map;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.ext.delek.reports.DailyTransactionReport;
import zalmerio.eye.reports.MultiReportRuntime;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.api.LogicApi;
import zalmerio.logic.api.LogicResult;
import zalmerio.logic.api.SessionResult;

public class MapManager {

	static Logger log = Logger.getLogger(MapManager.class);
	
	/**
	 * Directory that holds areas.xml, stations.xml and generalConf.xml.
	 */
	public final String xmlsPath = Configuration.ZALMERIO_ROOT_PATH + "applications//delek";
	
	public static final int UNKNOWN_STATUS = 0;
	public static final int SUCCESS_STATUS = 1;
	public static final int FAILURE_STATUS = 2;
	
	/**
	 * Boxed forms of the status codes, used as values in the stationsStatus map.
	 */
	public static final Integer IUNKNOWN_STATUS = new Integer(UNKNOWN_STATUS);
	public static final Integer ISUCCESS_STATUS = new Integer(SUCCESS_STATUS);
	public static final Integer IFAILURE_STATUS = new Integer(FAILURE_STATUS);
	
	/**
	 * Links whose active field equals this value are left out of the LogicApi query.
	 */
	public static final int NOT_ACTIVE = 0; 
	
	/**
	 * Starting active value for each new StationNodeData; loadConfigurationData overwrites it from
	 * the first Project element's defStat attribute.
	 */
	public int DEF_STAT = 0;
	
	
	String reportId = null;
	String lastReportRuntimeId = null;
	
	public class StationNodeData {
		public String delekId;
		public String nodeId;
		public String projectId;
		
		/**
		 * Copied from DEF_STAT when the object is built, so later changes to DEF_STAT do not reach
		 * links that already exist.
		 */
		public int active = DEF_STAT;
		
		public StationNodeData(String _delekId,String _nodeId,String _projectId){
			delekId = _delekId;
			nodeId = _nodeId;
			projectId = _projectId;
		}
	}
	/**
	 * Keyed by station (delek) id, with StationNodeData values.
	 */
	HashMap stationToNode = null;
	
	HashMap areasStatus = null;
	/**
	 * Both maps hold Integer status codes, keyed by area id and by station id respectively.
	 */
	HashMap stationsStatus = null;
	
	HashMap areas = null; //key is area id
	
	public MapManager(){
		stationToNode = new HashMap();
		
		areasStatus = new HashMap();
		stationsStatus = new HashMap();
		areas = new HashMap();
		
		loadData();
	}
	
	public void loadData() {
		// Areas must load before stations, because createStationFromElement attaches each station
		// by looking up its area in the areas map.
		loadAreaData();
		loadStationsData();
		loadConfigurationData();
	}
	
	public void loadAreaData() {
		Area area = null;
		File source = null;
		
		Element elem = null;
		Document doc = null;
		
		// Any exception, such as a missing file or a non-numeric coordinate, ends the loop; areas
		// added before it stay loaded.
		try {
			source = new File(xmlsPath,"areas.xml");
			doc = XMLUtil.parseXML(source.getAbsolutePath());
			
			NodeList nl = doc.getElementsByTagName(Area.AREA_TAG);
			for (int i = 0; i < nl.getLength(); i++){
				elem = (Element)nl.item(i);
				createAreaFromElement(elem);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			log.error("Cannot load the areas data from xmls Path - " +xmlsPath,e);
		}
	}
	
	public void loadStationsData() {
		
		Area area = null;
		File source = null;
		
		Element elem = null;
		Document doc = null;
		
		try {
			source = new File(xmlsPath,"stations.xml");
			doc = XMLUtil.parseXML(source.getAbsolutePath());
			
			NodeList nl = doc.getElementsByTagName("Station");
			for (int i = 0; i < nl.getLength(); i++){
				elem = (Element)nl.item(i);
				createStationFromElement(elem);
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("Cannot load the stations data from xmls Path - " +xmlsPath,e);
		}
	}
	
	public void loadConfigurationData() {
		
		Area area = null;
		File source = null;
		
		Element elem = null;
		Document doc = null;
		
		try {
			source = new File(xmlsPath,"generalConf.xml");	
			doc = XMLUtil.parseXML(source.getAbsolutePath());
			
			// If there is no Report element, item(0) is null and the next line throws, so the
			// outer catch runs and no Project links are loaded.
			elem = (Element)doc.getElementsByTagName("Report").item(0);
			String reportIdStr = elem.getAttribute("reportId");
			// A DOM getAttribute returns an empty string for a missing attribute, so reportId ends
			// up empty in that case.
			setReportId((reportIdStr != null && !reportIdStr.equals(""))?reportIdStr:"");

			
			NodeList list = doc.getElementsByTagName("Project");
			Element te = null;
			for (int i=0;i<list.getLength();i++){
				
				te = (Element) list.item(i);
				
				// the first project carries the default active state
				if (i == 0 ){
					
					// DEF_STAT is set before the first link is added below, so every link read
					// from this file starts with the new default. An unparsable value leaves
					// DEF_STAT unchanged.
					String s = te.getAttribute("defStat");
					if (s != null && s.length() > 0 ){
						try {
							DEF_STAT = Integer.parseInt(s);	
						}
						catch (Exception e){
							
						}
					}
					
				}
				
				// A repeated delekId updates the existing link instead of adding a new one.
				addStationNodeData(te.getAttribute("delekId"),te.getAttribute("nodeId"),te.getAttribute("projectId"));
				
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("Cannot load the configuration from xmls Path - " +xmlsPath,e);
		}
	}
		
	/**
	 * Any stored code other than the three known ones is reported as UNKNOWN_STATUS; for example,
	 * a stored 5 gives 0.
	 */
	public int getAreaStatus(String id) {
		if (areasStatus == null) {
			return UNKNOWN_STATUS;
		}
		Integer statusStr = (Integer)areasStatus.get(id);
		
		if (statusStr == null) {
			return UNKNOWN_STATUS;
		}
		
		int status = statusStr.intValue();
		if (status == SUCCESS_STATUS){
			return SUCCESS_STATUS;
		}
		
		if (status == FAILURE_STATUS){
			return FAILURE_STATUS;
		}
		
		if (status == UNKNOWN_STATUS) {
			return UNKNOWN_STATUS;
		}
		
		return UNKNOWN_STATUS;
	}
	
	public int getStationStatus(String id) {
		if (stationsStatus == null) {
			// Zero equals UNKNOWN_STATUS.
			return 0;
		}
		
		Integer statusStr = (Integer)stationsStatus.get(id);
		
		if (statusStr == null) {
			return UNKNOWN_STATUS;
		}
		
		int status = statusStr.intValue();
		if (status == SUCCESS_STATUS){
			return SUCCESS_STATUS;
		}
		
		if (status == FAILURE_STATUS ){
			return FAILURE_STATUS;
		}
		if (status == UNKNOWN_STATUS ) {
			return UNKNOWN_STATUS;
		}
		
		return UNKNOWN_STATUS;
	}
	
	public Area getAreaById(String id) {
		if (areas == null) return null;
		
		return (Area)areas.get(id);
	}
	
	public void computeStatus() {
		
		// Statuses are computed once per instance. Once any station status is stored and at least
		// one area exists, later calls return without reading newer report runs.
		if (stationsStatus.size()>0 && areas.size() >0){
			return; //already computed
		}
		
		String reportId = getReportId();
		
		ReportsManager reportMgr = ReportsManager.getInstance();
		
		DailyTransactionReport report = (DailyTransactionReport)reportMgr.getReportById(reportId,true);
		MultiReportRuntime reportRuntime = (MultiReportRuntime)reportMgr.getLastReportRuntime(reportId);
		
		if (report != null && reportRuntime != null) {
			
			setLastReportRuntimeId(reportRuntime.getId());
			report.getStations();
			List list = reportRuntime.getReportRuntimes();
			
			ReportRuntime[] reportsRuntimes = (ReportRuntime[])list.toArray(new ReportRuntime[list.size()]);
			
			for (int i = 0; i < reportsRuntimes.length; i++){
				// Station statuses are keyed by runtime id, and Area.getAreaStatus looks them up
				// by station id, so only runtimes whose id matches a station id affect an area.
				stationsStatus.put(reportsRuntimes[i].getId(), new Integer(reportsRuntimes[i].getStatus()));
			}
			
			Area[] areas = getAllAreas();
			for (int i = 0; i < areas.length; i++){
				int status = areas[i].getAreaStatus(stationsStatus);
				
				// Area statuses are derived only here; updateStationStatuForTranExpo changes
				// station statuses without updating this map.
				areasStatus.put(areas[i].getId(), new Integer(status));
			}
			
		}
	}
	
	//set status by connecting to project\node and get corresponding node status
	protected void updateStationStatuForTranExpo(){
	
		try {
		
			if (stationToNode == null) {
					log.error("No Station to node mapping no logic status to present");
					return;
			}
			Set statIds = stationToNode.keySet();
			String[] statIdArr = (String[])statIds.toArray(new String[statIds.size()]);
			ArrayList prjIds = new ArrayList();
			ArrayList nodeIds = new ArrayList();
			ArrayList activeStatIds = new ArrayList();
			
			// The three lists grow together, so index i in prjId, nodeId and activeStatIdArr
			// always refers to the same station.
			for (int i = 0; i < statIdArr.length; i++){
				StationNodeData std = (StationNodeData)stationToNode.get(statIdArr[i]);
				if (std != null && std.active != NOT_ACTIVE){
					prjIds.add(std.projectId);
					nodeIds.add(std.nodeId);
					activeStatIds.add(statIdArr[i]);
				}
			}
			
			String[] prjId = (String[])prjIds.toArray(new String[prjIds.size()]);
			String[] nodeId = (String[])nodeIds.toArray(new String[nodeIds.size()]);
			String[] activeStatIdArr = (String[])activeStatIds.toArray(new String[activeStatIds.size()]);
		
			LogicApi lpi = new LogicApi();
			
			LogicResult lrs = lpi.getStatusResultForProjects(prjId, nodeId);
			if (lrs == null){
				log.error("Did not get reslt from LogicAPI - got null");
				return;
			}
			
			
			for (int i = 0; i < activeStatIdArr.length; i++){
				if (nodeId[i] != null) {
					SessionResult  sesRs = (SessionResult)lrs.nodeIdToSessionResult.get(nodeId[i]);
					
					if (sesRs == null){
						log.error("No Session result from API continue to next node");
					}
					else {
						Integer stat = (Integer)stationsStatus.get(activeStatIdArr[i]);
						
						// An "ok" session only upgrades a missing or unknown status to success and
						// keeps an earlier failure. Any other session status forces failure; for
						// example, a report success followed by session "error" gives FAILURE.
						if (sesRs.sessionStatus.equals("ok")){
							 if (stat == null || stat.intValue() == MapManager.UNKNOWN_STATUS){
								 stationsStatus.put(activeStatIdArr[i], MapManager.ISUCCESS_STATUS);
							 }
						}
						else {
							 stationsStatus.put(activeStatIdArr[i], MapManager.IFAILURE_STATUS);
						}
					}
				}
			}
		}
		catch (Exception e){
			// Any exception, including a null sessionStatus, ends processing of the remaining
			// stations after being printed.
			System.out.println(e);
		}
	}
	
	
	protected void createAreaFromElement(Element elem) {
		Area area = new Area();
		
		String id = elem.getAttribute("id");
		// The area is stored under the raw id attribute at the end of this method.
		area.setId((id==null?"":id));
		
		String topLeftX = elem.getAttribute("topLeftX");
		// A non-numeric value throws NumberFormatException, which reaches loadAreaData's catch and
		// stops the remaining areas.
		area.setTopLeftX((topLeftX!=null && !topLeftX.equals(""))?Integer.parseInt(topLeftX):-1);
		
		String topLeftY = elem.getAttribute("topLeftY");
		area.setTopLeftY((topLeftY!=null && !topLeftY.equals(""))?Integer.parseInt(topLeftY):-1);
		
		String bottomRightX = elem.getAttribute("bottomRightX");
		area.setBottomRightX((bottomRightX!=null && !bottomRightX.equals(""))?Integer.parseInt(bottomRightX):-1);
		
		String bottomRightY = elem.getAttribute("bottomRightY");
		area.setBottomRightY((bottomRightY!=null && !bottomRightY.equals(""))?Integer.parseInt(bottomRightY):-1);
		
		areas.put(id, area);
		
	}

	protected void createStationFromElement(Element elem) {
		Station station = new Station();
		
		String stationName = elem.getAttribute("name");
		station.setName((stationName==null)?"":stationName);
		
		String delekId = elem.getAttribute("delekId");
		// The station id comes from delekId, the same key used by stationToNode.
		station.setId((delekId==null)?"":delekId);
		
		String siteId = elem.getAttribute("siteId");
		station.setSiteId((siteId==null)?"":siteId);
		
		String location = elem.getAttribute("location");
		station.setLocation((location==null)?"":location);
		
		String area = elem.getAttribute("area");
		station.setArea((area==null)?"":area);
		
		String coordinateX = elem.getAttribute("coorX");
		station.setCoordinateX((coordinateX!=null && !coordinateX.equals(""))?Integer.parseInt(coordinateX):-1);
		
		String coordinateY = elem.getAttribute("coorY");
		station.setCoordinateY((coordinateY!=null && !coordinateY.equals(""))?Integer.parseInt(coordinateY):-1);
		
		// The station is attached through imageId, not the area attribute. When no area has that
		// id, the station is not kept anywhere.
		String areaId = elem.getAttribute("imageId");
		station.setAreaId((areaId==null)?"":areaId);
		
		if (areaId == null || areaId.length() == 0) return;
		
		Area stationArea = (Area)areas.get(areaId);
		if (stationArea != null) {
			stationArea.addStation(station);
			areas.put(areaId, stationArea);
		}
	}
	
	public Area[] getAllAreas() {
		if (areas == null) return null;
		return (Area[])areas.values().toArray(new Area[areas.values().size()]);
	}
	
	public String getStationNameById(String stationId) {
		if (this.areas == null) return null;
		
		Area[] areas = getAllAreas();
		// A linear scan over every station of every area, returning the first match. The order
		// follows HashMap iteration, so a duplicate id across areas gives either name.
		for (int i = 0; i < areas.length; i++){
			Station[] stations = areas[i].getAllStations();
			for (int j = 0; j < stations.length; j++){
				if (stations[j].getId().equals(stationId))
					return stations[j].getName();
			}
		}
		
		return null;
	}

	public String getStationIdByName(String stationName) {
		if (this.areas == null) return null;
		
		Area[] areas = getAllAreas();
		for (int i = 0; i < areas.length; i++){
			Station[] stations = areas[i].getAllStations();
			for (int j = 0; j < stations.length; j++){
				if (stations[j].getName().equals(stationName))
					return stations[j].getId();
			}
		}
		
		return null;
	}
	
	/**
	 * Prints every area's bounds and its stations' fields to standard output.
	 */
	public void test(){
		Area[] arr = (Area[])areas.values().toArray(new Area[areas.values().size()]);
		for (int i = 0; i < arr.length; i++){
			System.out.println("---START AREA---");
			System.out.println(arr[i].getId() + " , " + arr[i].getTopLeftX() + " , " + arr[i].getTopLeftY() + " , " + arr[i].getBottomRightX() + " , " + arr[i].getBottomRightY());
			Station[] arrSt = arr[i].getAllStations();
			System.out.println("-stations start-");
			for (int j = 0; j < arrSt.length; j++){
				System.out.println(arrSt[j].getName() + " , " + arrSt[j].getId() + " , " + arrSt[j].getLocation() + " , " + arrSt[j].getArea() + " , " + arrSt[j].getCoordinateX() + " , " + arrSt[j].getCoordinateY() + " , " + arrSt[j].getAreaId());
			}
			System.out.println("-stations end-");
			
			System.out.println("---END AREA---");
			System.out.println();
		}
	}
	
	protected HashMap getAreas() {
		return areas;
	}

	protected void setAreas(HashMap areas) {
		this.areas = areas;
	}

	//manage project,node for station data
	public String getProjectIdForStattion(String delekId){
		StationNodeData node = (StationNodeData)stationToNode.get(delekId);
		if (node == null) return null;
		return node.projectId;	
	}
	
	/**
	 * This setter and setNodeIdForStationId only change existing links; an unknown delekId is
	 * ignored.
	 */
	public void setProjectIdForStationId(String delekId,String _projectId){
		StationNodeData node = (StationNodeData)stationToNode.get(delekId);
		if (node != null)
			node.projectId = _projectId;
	}
	
	public String getNodeIdForStattion(String delekId){
		StationNodeData node = (StationNodeData)stationToNode.get(delekId);
		
		if (node == null) return null;
		
		return node.nodeId;
	}
	
	public void setNodeIdForStationId(String delekId,String _nodeId){
		StationNodeData node = (StationNodeData)stationToNode.get(delekId);
		if (node != null)
			node.nodeId = _nodeId;
	}
	
	/**
	 * Inserts a new link or updates an existing one in place. An update keeps the existing active
	 * value.
	 */
	public void addStationNodeData(String delekId,String nodeId,String projectId){
		StationNodeData stnode = (StationNodeData)stationToNode.get(delekId);
		if (stnode != null){
			stnode.nodeId = nodeId;
			stnode.projectId = projectId;
			stnode.delekId = delekId;
			return;
		}
		
		stnode = new StationNodeData(delekId,nodeId,projectId);
		stationToNode.put(delekId,stnode);
	}
	
	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public static void main(String[] args){
		System.out.println("start");
		
		// Building the manager loads all three XML files, after which one area and one station are
		// looked up by id.
		MapManager mgr = new MapManager();
		Area ar = mgr.getAreaById("34_35");
		if (ar == null) {
			System.out.println("ar null");
		}
		else {
			System.out.println("ar not null");
		}
		
		Station st = ar.getStationById("068");
		if (st == null) {
			System.out.println("st null");
		}
		else {
			System.out.println("st not null");
		}
		
		System.out.println("end");
	}

	public String getLastReportRuntimeId() {
		return lastReportRuntimeId;
	}

	public void setLastReportRuntimeId(String lastReportRuntimeId) {
		this.lastReportRuntimeId = lastReportRuntimeId;
	}
	
}
